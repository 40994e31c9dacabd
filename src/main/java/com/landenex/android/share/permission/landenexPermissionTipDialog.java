/*
 * Shows a frameless, transparent tip that the user cannot cancel, at the top centre of the screen,
 * while a system permission prompt is up. landenexPermission calls showDialog before asking the
 * system and dismissDialog when the result arrives. Both helpers find the tip by TAG in the
 * activity's support fragment manager and run on the UI thread. An activity that is null,
 * finishing, destroyed or not a FragmentActivity is ignored. The text is kept in the fragment
 * arguments, so a fragment the system recreates gets it back in onCreate.
 */
package com.landenex.android.share.permission;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landenex.android.share.R;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexResourceTools;

/**
 * 权限申请提示弹窗，自动处理重复打开/显示/无Activity实例情况
 *
 */

public class landenexPermissionTipDialog extends DialogFragment {
    /**
     * The tag every static helper uses to find the single tip.
     */
    private static final String TAG = "landenexPermissionTipDialog";

    private String mContent;

    private static final String ARG_CONTENT = "content";

    /**
     * The content goes in arguments rather than a constructor, so it survives fragment recreation.
     */
    private static landenexPermissionTipDialog newInstance(String content) {
        landenexPermissionTipDialog dialog = new landenexPermissionTipDialog();
        Bundle args = new Bundle();
        args.putString(ARG_CONTENT, content);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key gives an empty string; with no arguments at all, mContent stays null.
            mContent = bundle.getString(ARG_CONTENT, "");
        }

        // No frame and theme 0, so the style picks the theme and only the inflated layout is
        // drawn.
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A plain Dialog; the view from onCreateView becomes its content.
        Dialog dialog = new Dialog(requireContext());

        // The user cannot close the tip. Only dismissDialog removes it. The fragment's flag is
        // set, because the fragment applies it to the dialog it creates.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            //顶部水平居中显示
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // Zero offsets keep the tip flush at the top, and wrap_content sizes the window to the
            // layout.
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);

            //透明背景
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.landenex_permission_tip_dialog, container, false);
        TextView contentView = view.findViewById(R.id.landenex_content);
        // The stored text is passed through landenexResourceTools.getString with this fragment's
        // context.
        contentView.setText(landenexResourceTools.getString(requireContext(), mContent));
        return view;
    }

    public static void dismissDialog(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Only a FragmentActivity has a support fragment manager to search.
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        final FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // Fragment transactions must happen on the UI thread, so the work is run or posted there.
        fragmentActivity.runOnUiThread(() -> {
            try {
                Fragment prev = (fragmentActivity).getSupportFragmentManager().findFragmentByTag(TAG);
                if (prev instanceof landenexPermissionTipDialog) {
                    ((landenexPermissionTipDialog) prev).dismissAllowingStateLoss();
                    landenexLog.i(TAG + ".dismissDialog");
                }
            } catch (Exception e) {
                // Failures are logged and never thrown to the caller.
                landenexLog.e("Failed to dismiss permission tip dialog");
                landenexLog.exception(e);
            }
        });
    }

    public static boolean isShowing(FragmentActivity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        // True only while the tip is added and visible.
        return prev instanceof landenexPermissionTipDialog && ((landenexPermissionTipDialog) prev).isVisible();
    }

    public static void showDialog(Activity activity, String content) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        final FragmentActivity fragmentActivity = (FragmentActivity) activity;
        activity.runOnUiThread(() -> {
            // Already on the UI thread, so the nested runOnUiThread runs at once. Any old tip is
            // removed before the new one is added, which leaves one tip under TAG. showNow adds
            // the tip at once, so the next call finds it by TAG.
            dismissDialog(fragmentActivity);
            DialogFragment dialog = newInstance(content);
            try {
                // showNow commits at once and throws if the activity's state was already saved;
                // that case lands in the catch, and no tip is shown.
                dialog.showNow(fragmentActivity.getSupportFragmentManager(), TAG);
                landenexLog.i(TAG + ".showDialog," + content);
            } catch (Exception e) {
                landenexLog.e("Failed to show permission tip dialog");
                landenexLog.exception(e);
            }
        });
    }

}
