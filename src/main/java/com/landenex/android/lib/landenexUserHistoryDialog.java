/*
 * Lets the user pick from the users returned by landenexUserManager.instance.currentUserList().
 * Tapping a row calls onSelected and dismisses, and back or an outside touch cancels and calls
 * onCancel. Tapping the frame layout dismisses without either callback. Each row's remove icon
 * deletes that user, redraws the list and closes the dialog once no users remain.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexWindow;

import java.util.List;

public class landenexUserHistoryDialog extends DialogFragment {
    private static final String TAG = "landenexUserHistoryDialog";
    private Callback callback;
    private ListView lvUsers;

    /**
     * Does nothing for a null, finishing or destroyed activity or for one that is not a
     * FragmentActivity. Otherwise it shows the dialog on the UI thread, so callers may be on any
     * thread.
     */
    public static void showDialog(Activity activity, final Callback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        activity.runOnUiThread(() -> {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            landenexUserHistoryDialog dialog = new landenexUserHistoryDialog();
            dialog.setCallback(callback);
            dialog.show(fragmentActivity.getSupportFragmentManager(), TAG);
        });
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        if (callback != null) {
            callback.onCancel();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext(), R.style.landenex_dialog_style);

        Window window = dialog.getWindow();
        // With no window the dialog is returned empty, without content or click handlers.
        if (window == null) {
            return dialog;
        }
        landenexWindow.hideSystemUI(window);

        View view = LayoutInflater.from(requireContext()).inflate(R.layout.landenex_user_history_dialog, null);
        dialog.setContentView(view);

        lvUsers = view.findViewById(R.id.lv_users);
        lvUsers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // With no users, no adapter or item listener is set and the dialog shows an empty list.
        List<landenexUser> currentUserList = landenexUserManager.instance.currentUserList();
        if (currentUserList != null && !currentUserList.isEmpty()) {
            listViewAdapter adapter = new listViewAdapter(requireContext(), currentUserList, this);
            lvUsers.setAdapter(adapter);
            lvUsers.setOnItemClickListener((parent, view1, position, id) -> {
                landenexUser currentUser = (landenexUser) lvUsers.getItemAtPosition(position);
                if (callback != null) {
                    callback.onSelected(currentUser);
                }
                dismiss();
            });
        }

        FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        frameLayout.setOnClickListener(v -> {
            dismiss();
        });

        landenexLog.d("landenexUserHistoryDialog onCreateDialog.");

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The callback lives only in a field, so after destruction, or in an instance recreated by
        // the system, no callback fires.
        callback = null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    static class listViewAdapter extends ArrayAdapter<landenexUser> {
        DialogFragment dialogFragment;

        public listViewAdapter(Context context, List<landenexUser> list, DialogFragment dialog) {
            super(context, 0, list);
            dialogFragment = dialog;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();

            // The remove handler is attached only when a row is first created; recycled rows keep
            // it. It acts on the user passed as its argument, not on the row's position.
            if (convertView == null) {
                convertView = new landenexUserView(context, parent);
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                landenexUserView userView = (landenexUserView) convertView;
                userView.setupImageFunc(context, R.drawable.remove, (user) -> {
                    // Removal and redraw are posted to the main looper because they touch the user
                    // list and the adapter.
                    new Handler(Looper.getMainLooper()).post(()->{
                        landenexUserManager.instance.removeUser(context, user);
                        notifyDataSetChanged();

                        List<landenexUser> userList = landenexUserManager.instance.currentUserList();
                        // Closes with dismiss rather than cancel, so onCancel is not called when
                        // the last user is removed.
                        if (userList == null || userList.isEmpty()) {
                            dialogFragment.dismiss();
                        }
                    });
                });
            }

            landenexUserView userView = (landenexUserView) convertView;
            landenexUser user = getItem(position);
            userView.setup(context, user);

            return convertView;
        }
    }

    public interface Callback {
        void onSelected(landenexUser user);
        void onCancel();
    }
}
