/*
 * Hosts the router-driven user-center views in a full-screen dialog and runs one pending action
 * the first time it starts. newInstance links dialog and router both ways, and dismiss and
 * onDestroy unlink the router so it does not keep a dead fragment. onDestroy also calls the
 * listener, which landenexUserCenterActivity uses to finish itself.
 */
package com.landenex.android.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.landenex.android.share.Constants.RealNameInfo;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexWindow;

public class landenexUserCenterDialog extends DialogFragment {
    public static final String TAG = "landenexUserCenterDialog";
    private landenexViewRouter router;
    /**
     * Kept only in a field, not in fragment arguments, so an instance recreated by the system
     * starts at NONE.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private OnDestroyListener onDestroyListener;

    public enum PendingAction {
        NONE,
        SHOW_LOGIN,
        SHOW_USER_MANAGE,
        SHOW_ANTI
    }

    public interface OnDestroyListener {
        void onDestroy();
    }

    /**
     * The router must be attached here, before show(), because onStart pushes views through it.
     */
    public static landenexUserCenterDialog newInstance(PendingAction pendingAction, landenexViewRouter router) {
        landenexUserCenterDialog dialog = new landenexUserCenterDialog();
        dialog.pendingAction = pendingAction;
        dialog.router = router;
        if (router != null) {
            router.setDialogFragment(dialog);
        }
        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (router != null) {
            router.setDialogFragment(null);
        }
    }

    public void showLogin() {
        // Assumes landenexUserManager.instance is non-null. A logged-in user gets the historyLogin
        // view and anyone else gets login.
        landenexUser user = landenexUserManager.instance.currentUser;
        if (user != null && user.isLogin()) {
            router.pushView("historyLogin", null);
        } else {
            router.pushView("login", null);
        }
    }

    public void showUserManage() {
        router.pushView("userCenter", null);
    }

    public void showAnti() {
        landenexUser user = landenexUserManager.instance.currentUser;
        if (user != null && user.isLogin()) {
            // STATE_NO_NEED needs no form, so the dialog only toasts and closes. Other values open
            // realName.
            if (user.real_name_state == RealNameInfo.STATE_NO_NEED) {
                landenexToast.show(requireContext(), requireContext().getString(R.string.real_name_submit_succeed));
                dismiss();
            } else {
                router.pushView("realName", null);
            }
        } else {
            // Without a logged-in user there is nothing to verify, so the dialog closes, and
            // through its destroy listener so does the hosting activity.
            landenexToast.show(requireContext(), "has not login");
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.landenex_dialog_style);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            landenexWindow.hideSystemUI(window);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (router != null) {
            router.setDialogFragment(null);
        }

        if (onDestroyListener != null) {
            onDestroyListener.onDestroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, so the action is cleared after it runs
        // to keep views from being pushed again. With no router it is dropped and logged instead.
        if (pendingAction != PendingAction.NONE) {
            if (router != null) {
                executePendingAction();
            } else {
                landenexLog.e("landenexUserCenterDialog.onStart, router is null, skip pendingAction: " + pendingAction);
                pendingAction = PendingAction.NONE;
            }
        }
    }

    private void executePendingAction() {
        switch (pendingAction) {
            case SHOW_LOGIN: {
                showLogin();
                break;
            }
            case SHOW_USER_MANAGE: {
                showUserManage();
                break;
            }
            case SHOW_ANTI: {
                showAnti();
                break;
            }
        }

        pendingAction = PendingAction.NONE;
    }

    public void setOnDestroyListener(OnDestroyListener onDestroyListener) {
        this.onDestroyListener = onDestroyListener;
    }
}
