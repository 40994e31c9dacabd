/*
 * Lets the user pick a region when settings allow it: the current region is remembered, the
 * selector dialog is shown, and when the dialog reports success the callback learns whether the
 * stored region now differs. If selection is disabled or showing the dialog throws, onFailed gets
 * the reason.
 */
package com.landenex.android.regionselector;

import android.app.Activity;

import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;

public class landenexRegionSelector {
    public static void execute(Activity activity, Callback callback) {
        try {
            if (!landenexSetting.canSelectZone) {
                callback.onFailed("can not select zone");
                return;
            }
            String oldRegion = landenexSetting.getRegion();
            // showDialog returns without showing anything for a finishing, destroyed or
            // non-FragmentActivity activity, so neither callback method fires then.
            landenexRegionSelectorDialog.showDialog(activity, (dialog) -> {
                try {
                    landenexLog.i("landenexRegionSelector.onSuccess, region: " +
                            landenexSetting.getRegion());
                    // Case-sensitive comparison; an exception here is only logged, and the
                    // callback is then not called.
                    boolean changed = !oldRegion.equals(landenexSetting.getRegion());
                    callback.onSuccess(changed);
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            });
        } catch (Exception e) {
            landenexLog.exception(e);
            callback.onFailed(e.getLocalizedMessage());
        }
    }
    public interface Callback {
        void onSuccess(boolean changedZone);
        void onFailed(String error);
    }
}
