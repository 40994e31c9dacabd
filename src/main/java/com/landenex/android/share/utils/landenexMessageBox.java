/*
 * Shows a one- or two-button message dialog as a DialogFragment and reports the user's choice
 * through a MessageBoxCallback. alert and confirm both check that the activity is alive, then on
 * the UI thread build an instance through newInstance, attach the callback and show it. They
 * differ only in the cancelable flag and the fragment tag. Title, message and that flag travel in
 * the fragment arguments and are read back in onCreateDialog, while the callback is kept only in a
 * field that is cleared in onDestroy.
 */
package com.landenex.android.share.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.landenex.android.share.R;
import com.landenex.android.share.callback.MessageBoxCallback;

public class landenexMessageBox extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";
    private MessageBoxCallback callback;

    public static void alert(Activity activity, String title, String msg, MessageBoxCallback callback) {
        // Nothing is shown, and the callback is never called, when the activity is null, finishing
        // or destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            // The activity must be a FragmentActivity; any other Activity fails this cast on the
            // UI thread.
            FragmentActivity fragmentActivity = (FragmentActivity) activity;

            landenexMessageBox box = newInstance(title, msg, false);
            box.setCallback(callback);
            box.show(fragmentActivity.getSupportFragmentManager(), "landenexMessageBox_alert");
        });
    }

    /**
     * Same as alert, but a Cancel button is shown. Cancel dismisses, then calls the callback's
     * cancel.
     */
    public static void confirm(Activity activity, String title, String msg, MessageBoxCallback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;

            landenexMessageBox box = newInstance(title, msg, true);
            box.setCallback(callback);
            box.show(fragmentActivity.getSupportFragmentManager(), "landenexMessageBox_confirm");
        });
    }

    private static landenexMessageBox newInstance(String title, String msg, boolean cancelable) {
        landenexMessageBox fragment = new landenexMessageBox();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, msg);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the title and message are empty and the box is not cancelable; a
        // missing key can still give a null string.
        String title = getArguments() != null ? getArguments().getString(ARG_TITLE) : "";
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : "";
        boolean cancelable = getArguments() != null && getArguments().getBoolean(ARG_CANCELABLE, false);

        // Plain dialog showing the custom message box layout
        Dialog dialog = new Dialog(requireContext());
        View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.landenex_messagebox, null);

        // Fill in title and message
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        TextView tvMessage = dialogView.findViewById(R.id.tv_message);
        tvMessage.setText(message);

        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        btnConfirm.setText(R.string.messageBoxButtonTitleOk);
        // The dialog is dismissed before confirm is called; with a null callback the button just
        // closes the box.
        btnConfirm.setOnClickListener(v -> {
            dialog.dismiss();

            if (callback != null) {
                callback.confirm();
            }
        });

        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        // cancelable only decides whether the Cancel button shows; it is not passed to
        // setCancelable.
        if (cancelable) {
            btnCancel.setText(R.string.messageBoxButtonTitleCancel);
            btnCancel.setOnClickListener(v -> {
                dialog.dismiss();

                if (callback != null) {
                    callback.cancel();
                }
            });
        } else {
            btnCancel.setVisibility(View.GONE);
        }

        dialog.setContentView(dialogView);

        // Transparent window background
        Window window = dialog.getWindow();
        // getWindow can return null, so the check guards the transparent background that leaves
        // only the inflated layout visible.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The callback lives only in this field and not in the arguments, so a box the system
        // rebuilds after destruction has none and its buttons only dismiss it.
        callback = null;
    }

    public void setCallback(MessageBoxCallback callback) {
        this.callback = callback;
    }
}
