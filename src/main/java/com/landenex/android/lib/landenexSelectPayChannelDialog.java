/*
 * Shows a dialog listing every entry of IsnsdkPayChannel.channels and reports the user's pick
 * through Callback. Tapping a row stores its position in ListViewAdapter, which redraws the rows
 * so only that row shows its mark, and then refreshes the currency spinner. The spinner appears
 * only for channels with two or more currencies. The commit button reads the adapter's selection
 * and the spinner position, calls onSelected and dismisses. Cancelling calls onCancel instead.
 * showDialog sets the callback before show(), and onDestroy clears it.
 */
package com.landenex.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.landenex.android.share.IsnsdkPayChannel;
import com.landenex.android.share.utils.landenexLog;
import com.landenex.android.share.utils.landenexToast;
import com.landenex.android.share.utils.landenexWindow;

import java.util.ArrayList;
import java.util.List;

public class landenexSelectPayChannelDialog extends DialogFragment {
    private final static String TAG = "landenexSelectPayChannelDialog";

    private ListView listView;
    private Spinner currencySpinner;
    private Callback mCallback;
    private ListViewAdapter adapter;

    static class ListViewAdapter extends ArrayAdapter<IsnsdkPayChannel> {
        /**
         * -1 means nothing is selected, and getSelectedItem returns null for it and for any
         * position past the current count.
         */
        private int selectedPosition = -1;  // 选中的项的位置

        public ListViewAdapter(Context context, List<IsnsdkPayChannel> items) {
            // Resource id 0 is passed because getView below builds every row itself rather than
            // inflating a layout by id.
            super(context, 0, items);
        }

        public IsnsdkPayChannel getSelectedItem() {
            // 未选中任何项时返回null
            if (selectedPosition < 0 || selectedPosition >= getCount()) {
                return null;
            }
            return super.getItem(selectedPosition);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();

            ItemView itemView;
            if (convertView == null) {
                itemView = new ItemView(context);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // The cast holds because every row this adapter creates is an ItemView.
                itemView = (ItemView) convertView;
            }

            // Every call rebinds the selection mark from selectedPosition, which is how the mark
            // moves after setSelectedPosition.
            itemView.setup(context, getItem(position), selectedPosition == position);

            return itemView;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            // Makes the ListView call getView again, so the old row hides its mark and the new one
            // shows it.
            notifyDataSetChanged();
        }

        static class ItemView extends RelativeLayout {
            public IsnsdkPayChannel item;

            public ItemView(Context context) {
                super(context);
                LayoutInflater.from(context).inflate(R.layout.landenex_pay_channel_view_item, this, true);
            }

            public ItemView(Context context, AttributeSet attrs) {
                super(context, attrs);
                LayoutInflater.from(context).inflate(R.layout.landenex_pay_channel_view_item, this, true);
            }

            public ItemView(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                LayoutInflater.from(context).inflate(R.layout.landenex_pay_channel_view_item, this, true);
            }

            public void setup(Context context, IsnsdkPayChannel item, boolean selected) {
                this.item = item;
                // With a null item nothing is rebound, so the row keeps whatever icon and mark it
                // showed before.
                if (this.item == null) return;

                ImageView ivIcon = findViewById(R.id.iv_icon);
                ImageView ivSelected = findViewById(R.id.iv_selected);

                ivIcon.setImageResource(item.getIconResId());

                if (selected) {
                    ivSelected.setVisibility(VISIBLE);
                } else {
                    // INVISIBLE keeps the mark's space, so the row layout does not shift when the
                    // selection changes.
                    ivSelected.setVisibility(INVISIBLE);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        landenexLog.i("landenexSelectPayChannelDialog onCreateDialog");

        Dialog dialog = new Dialog(requireContext(), R.style.landenex_dialog_style);

        Window window = dialog.getWindow();
        if (null == window) {
            // Without a window the dialog is returned with no content view and none of the
            // listeners below.
            return dialog;
        }

        landenexWindow.hideSystemUI(window);
        dialog.setCancelable(true);

        View view = LayoutInflater.from(requireContext()).inflate(R.layout.landenex_select_pay_channel_dialog, null);
        dialog.setContentView(view);

        listView = view.findViewById(R.id.lv_pay_channels);
        currencySpinner = view.findViewById(R.id.spinner_currency);
        // Passing null asks for the currency frame to be hidden, since no channel is selected yet.
        refreshCurrencySpinner(currencySpinner, null);

        // The list takes the map's iteration order, and adapter positions index into this list.
        List<IsnsdkPayChannel> channels = new ArrayList<>(IsnsdkPayChannel.channels.values());
        adapter = new ListViewAdapter(requireContext(), channels);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {
            landenexLog.i("landenexSelectPayChannelDialog, onItemClick, position: " + position);
            // The position is stored first so that getSelectedItem returns the tapped channel,
            // which then decides whether the spinner shows.
            adapter.setSelectedPosition(position);

            IsnsdkPayChannel channel = adapter.getSelectedItem();

            refreshCurrencySpinner(currencySpinner, channel);
        });

        view.findViewById(R.id.btn_commit).setOnClickListener(this::onCommitClick);

        view.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the caller's callback so the destroyed fragment no longer references it.
        mCallback = null;
    }

    private void onCommitClick(View view) {
        landenexLog.i(TAG + ", onCommitClick");

        IsnsdkPayChannel channel = adapter.getSelectedItem();
        if (channel != null) {
            String currency = null;

            // One currency is taken directly without the spinner. Several require a valid spinner
            // position. With none, currency stays null, as the Callback doc allows. For example,
            // currencies {"USD","EUR"} with spinner position 1 give "EUR".
            if (channel.getCurrencies().length == 1) {
                currency = channel.getCurrencies()[0];
            } else if (channel.getCurrencies().length > 1){
                int position = currencySpinner.getSelectedItemPosition();
                if (position >= 0 && position < channel.getCurrencies().length) {
                    currency = channel.getCurrencies()[position];
                }
                // An empty string entry counts as no choice, just like an out-of-range position.
                if (currency == null || currency.isEmpty()) {
                    landenexToast.show(requireContext(), "must_select_currency");
                    return;
                }
            }

            landenexLog.i(TAG + ", onCommitClick, channel: " + channel.getName() + ", currency: " + currency);

            if (mCallback != null) {
                mCallback.onSelected(channel, currency);
            }

            // dismiss() does not trigger onCancel, so a commit reports only onSelected.
            dismiss();

        } else {
            landenexToast.show(requireContext(), "must_select_pay_channel");
        }
    }

    private void onBackClick(View view) {
        landenexLog.i(TAG + ", onBackClick");
        // Calls cancel() rather than dismiss() so that onCancel below runs and the callback hears
        // of it.
        requireDialog().cancel();
    }

    /**
     * Runs when the dialog is cancelled: by the back arrow, the system back key or a tap outside,
     * which setCancelable(true) allows. It does not run for dismiss().
     */
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mCallback != null) {
            mCallback.onCancel();
        }
    }

    private void refreshCurrencySpinner(Spinner spinner, IsnsdkPayChannel channel) {
        // Needs the dialog's view tree. It does nothing before the dialog exists or when the
        // layout lacks the currency frame.
        Dialog dialog = getDialog();
        if (dialog == null) return;

        View view = dialog.findViewById(R.id.frame_currency);
        if (view == null) return;

        if (channel == null) {
            view.setVisibility(View.INVISIBLE);
            return;
        }

        String[] currencies = channel.getCurrencies();
        // With one currency or none there is nothing to choose, so the frame stays hidden.
        if (currencies != null && currencies.length >= 2) {
            view.setVisibility(View.VISIBLE);

            List<String> items = new ArrayList<>();
            Resources resources = requireContext().getResources();

            for (String currency : currencies) {
                // Each code is shown through a string resource named currency_type_ plus the code,
                // and codes with no such resource are left out. For example, {"USD","XYZ"} with
                // only currency_type_USD defined gives one item.
                int id = resources.getIdentifier("currency_type_" + currency, "string", requireContext().getPackageName());
                if (id > 0) {
                    items.add(requireContext().getString(id));
                }
            }

            if (items.isEmpty()) {
                // When no code has a resource, one fixed label is added so the spinner is never
                // empty.
                items.add("USD");
            }

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, items);
            spinner.setAdapter(arrayAdapter);
            // Every refresh resets the choice to the first item, so picking another channel clears
            // an earlier currency choice.
            spinner.setSelection(0);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public static void showDialog(Activity activity, Callback callback) {
        // Returns silently when the activity is missing or already closing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // Showing the fragment is posted to the UI thread, so callers may invoke this from any
        // thread.
        activity.runOnUiThread(() -> {
            // The cast requires a FragmentActivity, and any other Activity throws
            // ClassCastException here.
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

            landenexSelectPayChannelDialog dialog = new landenexSelectPayChannelDialog();
            dialog.setCallback(callback);
            // TAG doubles as the fragment tag in the manager.
            dialog.show(fm, TAG);
        });
    }

    /**
     * showDialog receives the implementation: onSelected follows a successful commit, and onCancel
     * follows any cancel path.
     */
    public interface Callback {
        /**
         * 当用户选择了支付通道时会触发此回调函数
         *
         * @param payChannel 支付通道
         * @param currency 当支付通道没有可选货币时会返回null
         */
        void onSelected(IsnsdkPayChannel payChannel, String currency);

        /**
         * 当用户取消弹窗时会触发此回调函数
         */
        void onCancel();
    }
}
