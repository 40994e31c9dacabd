/*
 * Shows a full-screen, undimmed loading overlay with a spinning view and an optional title, as a
 * DialogFragment. The static show methods resolve the title, pack it and the cancelable flag into
 * the fragment's arguments, and add the fragment on the UI thread. onCreateView reads them back
 * and builds the rotation, which onStart starts and onStop clears. Callers keep the returned
 * instance and call dismiss, which also works after the activity's state was saved.
 */
package com.landenex.android.share.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.landenex.android.share.R;

public class landenexLoadingDialog extends DialogFragment {
    private View loadingView;
    private Animation animation;
    private TextView titleView;

    private static final String TAG = "landenexLoadingDialog";
    private static final String ARG_TITLE = "title";
    private static final String ARG_CANCELABLE = "cancelable";

    /**
     * Hides the status bar on the inflated view; the sticky immersive flag lets bars that were
     * swiped in hide again by themselves.
     */
    private void fullScreenImmersive(View view) {
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        view.setSystemUiVisibility(uiOptions);
    }

    /**
     * Arguments are used instead of fields, so the title and cancelable flag survive when the
     * system recreates the fragment.
     */
    private static landenexLoadingDialog newInstance(String title, boolean cancelable) {
        final landenexLoadingDialog dialog = new landenexLoadingDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Treats the title first as the name of a string resource: "loading" yields the text of
     * R.string.loading if that resource exists. getIdentifier returns 0 when it does not, and the
     * title is then shown as given. Null or empty input gives an empty string.
     */
    private static String resolveTitle(Context context, String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }
        try {
            int stringID = context.getResources().getIdentifier(title, "string", context.getPackageName());
            if (stringID != 0) {
                return context.getResources().getString(stringID);
            }
        } catch (Exception e) {
            landenexLog.e("get title string failed, " + title);
            landenexLog.e(e);
        }
        return title;
    }

    public static landenexLoadingDialog show(Activity activity) {
        return show(activity, "", false);
    }

    /**
     * Returns null without showing anything when the activity is null, finishing, destroyed or not
     * a FragmentActivity. runOnUiThread runs the show at once on the UI thread but later from
     * other threads, so the returned dialog may not be attached yet.
     */
    public static landenexLoadingDialog show(Activity activity, String title, boolean cancelable) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        if (!(activity instanceof FragmentActivity)) {
            return null;
        }
        landenexLog.d("show loading dialog: " + title + ", cancelable: " + cancelable);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        final landenexLoadingDialog loadingDialog = newInstance(resolveTitle(activity, title), cancelable);
        activity.runOnUiThread(() -> {
            try {
                // A failure such as showing after the activity saved its state is logged here
                // rather than thrown.
                loadingDialog.show(fragmentActivity.getSupportFragmentManager(), TAG);
            } catch (Exception e) {
                landenexLog.e("Failed to show loading dialog");
                landenexLog.exception(e);
            }
        });
        return loadingDialog;
    }

    public static landenexLoadingDialog show(Activity activity, boolean cancelable) {
        return show(activity, "", cancelable);
    }

    @Override
    public void dismiss() {
        landenexLog.d("dismiss loading dialog");
        // Allowing state loss avoids the exception a normal dismiss throws once the activity's
        // state has been saved.
        dismissAllowingStateLoss();
    }

    /**
     * Has no effect until onCreateView has found the title view.
     */
    public void hideTitle() {
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts out cancelable by an outside touch; onCreateView later applies the
        // cancelable flag from the arguments.
        Dialog dialog = new Dialog(requireContext(), R.style.landenex_dialog_style);
        dialog.setCanceledOnTouchOutside(true);
        Window flagWindow = dialog.getWindow();
        if (flagWindow != null) {
            // Dim is cleared, so content behind stays undimmed.
            flagWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            flagWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            flagWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View decorView = inflater.inflate(R.layout.landenex_loading_dialog, container, false);
        loadingView = decorView.findViewById(R.id.landenex_loading_view);
        titleView = decorView.findViewById(R.id.landenex_title);
        fullScreenImmersive(decorView);
        // Turns around the view's own center, one full turn per second, repeating forever; the
        // rotation is built here but only started in onStart.
        animation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        Bundle bundle = getArguments();
        // Without arguments, the fragment keeps DialogFragment's default cancelable setting and
        // the title view's state from the layout.
        if (bundle != null) {
            setCancelable(bundle.getBoolean(ARG_CANCELABLE, false));
            String bundleTitle = bundle.getString(ARG_TITLE, "");
            // An empty title hides the title view entirely, so it takes no space.
            if (!TextUtils.isEmpty(bundleTitle)) {
                setDialogTitle(bundleTitle);
            }else{
                hideTitle();
            }
        }

        return decorView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animation is dropped with the view; onCreateView builds a new one for any later
        // view.
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // The full-screen size is applied to the window again each time the dialog starts.
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(params);
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                landenexWindow.hideSystemUI(window);
            }
        }
        // Both may be null if the view was never created or has been destroyed.
        if (loadingView != null && animation != null) {
            loadingView.startAnimation(animation);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the spin while the dialog is hidden; onStart starts it again from the beginning.
        if (loadingView != null) {
            loadingView.clearAnimation();
        }
    }

    /**
     * Makes the title visible even after hideTitle; like hideTitle, it does nothing before the
     * view exists.
     */
    public void setDialogTitle(CharSequence title){
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }
}
