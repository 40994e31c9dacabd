/*
 * Regions are built into items shared with the list adapter; ping callbacks change those items in
 * place and ask the adapter to redraw, and also recolour the current-region label when the pinged
 * item is the checked row. Tapping a row only moves the check and the label. Cancelling is allowed
 * only when a region is already stored, and a cancel reports success with that region unchanged.
 */
package com.landenex.android.regionselector;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.landenex.android.agreement.R;
import com.landenex.android.share.http.HttpRequest;
import com.landenex.android.share.http.HttpRequestCallBack;
import com.landenex.android.share.landenexSetting;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists landenexSetting.regionList and pings each sdkUrl to show its latency. Only the confirm button
 * stores the chosen region.
 */
public class landenexRegionSelectorDialog extends DialogFragment {

    /**
     * Set by setCallback before show; if it stays null, confirm and cancel close the dialog
     * without notifying anyone.
     */
    landenexRegionSelectorDialogCallback mCallback;
    /**
     * The same list instance is handed to the adapter, so index i here, the list position i and
     * landenexSetting.regionList index i all name one region.
     */
    private List<landenexRegionViewItem> mRegionViewItems;
    private ListView lvRegions;
    private TextView tvCurrentRegion;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.landenex_dialog_style);
        dialog.setContentView(R.layout.landenex_regionselector_dialog);

        Window window = dialog.getWindow();
        if (window != null) {
            landenexWindow.hideSystemUI(window);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        String region = landenexSetting.getRegion();
        // With no stored region the dialog cannot be backed out of; the user must confirm a
        // choice.
        setCancelable(!region.isEmpty());

        lvRegions = dialog.findViewById(R.id.lv_regions);
        tvCurrentRegion = dialog.findViewById(R.id.tv_current_region);

        // Stays -1 when no region id matches the stored one, which leaves confirm disabled until a
        // row is tapped.
        int currentRegionIndex = -1;
        // ListView
        {
            mRegionViewItems = new ArrayList<>();
            for (int i = 0; i < landenexSetting.regionList.size(); i++) {
                landenexRegionViewItem item = new landenexRegionViewItem();
                item.id = landenexSetting.regionList.get(i).id;
                item.name = landenexSetting.regionList.get(i).name;
                if (item.id.equalsIgnoreCase(landenexSetting.getRegion())) {
                    currentRegionIndex = i;
                }
                if (landenexSetting.getRegion().equals(item.id)) {
                    tvCurrentRegion.setText(item.name);
                }
                // pingRegion sets item.state before returning; its callbacks cast lv.getAdapter(),
                // so they rely on the adapter set below being in place when they run.
                pingRegion(lvRegions, item, landenexSetting.regionList.get(i).sdkUrl);
                mRegionViewItems.add(item);
            }
            lvRegions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            lvRegions.setAdapter(new landenexRegionViewItemAdapter(requireContext(), mRegionViewItems));

            if (currentRegionIndex >= 0) {
                // Preselects the stored region, so getView draws it with the selected frame and
                // icon.
                lvRegions.setItemChecked(currentRegionIndex, true);
            }
        }

        // 按钮
        MaterialButton btnConfirm = dialog.findViewById(R.id.btn_confirm);
        btnConfirm.setEnabled(currentRegionIndex >=0);
        btnConfirm.setOnClickListener((v)->{
            try {
                // Uses the list's checked position, not the label, so confirm saves whichever row
                // was last checked.
                int item = lvRegions.getCheckedItemPosition();
                if( item < 0) {
                    return;
                }

                landenexRegionViewItem selectedItem = mRegionViewItems.get(item);
                // The region is saved before onSuccess, so callbacks reading
                // landenexSetting.getRegion see the new value.
                landenexSetting.setRegion(getContext(), selectedItem.id);
                if( mCallback != null) {
                    mCallback.onSuccess(this);
                }
                // Runs after the callback; an exception from setRegion or the callback is logged
                // and leaves the dialog open.
                dismiss();
            } catch (Exception e) {
                landenexLog.exception(e);
            }
        });
        lvRegions.setOnItemClickListener((parent, view, position, id)->{
            try {
                landenexRegionViewItem item = (landenexRegionViewItem)lvRegions.getItemAtPosition(position);

                tvCurrentRegion.setText(item.name);
                // The label takes the row's latency colour; ping callbacks keep updating it while
                // this row stays checked.
                tvCurrentRegion.setTextColor(item.getDescTextColor());

                // The checked position decides the frame and icon getView draws, hence the redraw
                // request that follows.
                lvRegions.setItemChecked(position, true);
                ((landenexRegionViewItemAdapter)lvRegions.getAdapter()).notifyDataSetChanged();
                // Any tap enables confirm, even when no region was stored when the dialog opened.
                btnConfirm.setEnabled(true);
            } catch (Exception ex) {
                landenexLog.exception(ex);
            }
        });

        landenexLog.d("landenexRegionSelectorDialog construct.");
        return dialog;
    }
    /**
     * Leaves out the DialogFragment base handling; onCancel below invokes super.onDismiss itself
     * once a stored region is confirmed.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        try {
            String region = landenexSetting.getRegion();
            // This re-check of the stored region returns before the callback and before
            // super.onDismiss when the region is now null or empty.
            if( region == null || region.isEmpty()) {
                return;
            }

            if( mCallback != null) {
                // Reports success with the stored region unchanged, so landenexRegionSelector
                // computes changed as false.
                mCallback.onSuccess(this);
            }
            super.onDismiss(dialog);
        } catch (Exception e) {
            landenexLog.exception(e);
        }
    }

    public void setCallback(landenexRegionSelectorDialogCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Marks the item connecting and sends a GET to sdkUrl: a reply sets it connected with the
     * measured time, an error sets it failed. An empty or null URL marks it failed without any
     * request.
     */
    private void pingRegion(ListView lv, landenexRegionViewItem item, String sdkUrl) {
        if(sdkUrl == null || sdkUrl.isEmpty()) {
            landenexLog.e("pingRegion, sdkUrl is null");
            if( item != null) {
                item.state = "failed";
            }
            return;
        }
        landenexLog.d("pingRegion," + item.id + ", sdkUrl: " + sdkUrl);
        item.state = "connecting";
        HttpRequest.get(sdkUrl, null, null, new HttpRequestCallBack() {
            @Override
            protected void onError(int errcode, String errmsg) {
                try {
                    item.state = "failed";
                    ((landenexRegionViewItemAdapter)lv.getAdapter()).notifyDataSetChanged();
                    int selectedPos = lv.getCheckedItemPosition();
                    if( selectedPos >= 0 ) {
                        Object checkedItem = lv.getItemAtPosition(selectedPos);
                        // Identity comparison works because the adapter holds the very item
                        // objects created in onCreateDialog.
                        if( checkedItem == item) {
                            tvCurrentRegion.setTextColor(item.getDescTextColor());
                        }
                    }
                    landenexLog.d("pingRegion," + item.id + " failed, " + errmsg);
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }
            @Override
            protected void onResponse(String resp) {
                try {
                    // costTime comes from HttpRequestCallBack and is truncated to int; getDescText
                    // shows it with an ms suffix, e.g. 85.7 becomes 85ms.
                    item.ping = (int)costTime;
                    item.state = "connected";
                    ((landenexRegionViewItemAdapter)lv.getAdapter()).notifyDataSetChanged();
                    int selectedPos = lv.getCheckedItemPosition();
                    if( selectedPos >= 0 ) {
                        Object checkedItem = lv.getItemAtPosition(selectedPos);
                        if( checkedItem == item) {
                            tvCurrentRegion.setTextColor(item.getDescTextColor());
                        }
                    }
                    landenexLog.d("pingRegion," + item.id + " succeed, ping:" + item.ping);
                } catch (Exception e) {
                    landenexLog.exception(e);
                }
            }
        });
    }

    public static void showDialog(Activity activity, landenexRegionSelectorDialogCallback callback) {
        // Returns silently when the activity cannot host a DialogFragment, so the callback is
        // never invoked.
        if(activity == null || activity.isFinishing() || activity.isDestroyed() ||
                !(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity fragmentActivity = (FragmentActivity)activity;
        landenexRegionSelectorDialog regionSelector = new landenexRegionSelectorDialog();
        regionSelector.setCallback(callback);
        regionSelector.show(fragmentActivity.getSupportFragmentManager(), "landenexRegionSelectorDialog");
    }
}
