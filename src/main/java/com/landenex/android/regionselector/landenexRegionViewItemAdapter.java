/*
 * Draws each region row from the shared item list, reusing recycled views. The ListView's checked
 * position picks the selected frame and checked icon, and even and odd rows use separate frame
 * variants. Description text and colour come from the item's current state, so
 * notifyDataSetChanged after a ping result or a tap refreshes them.
 */
package com.landenex.android.regionselector;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.landenex.android.agreement.R;

import java.util.List;

public class landenexRegionViewItemAdapter extends ArrayAdapter<landenexRegionViewItem> {
    public landenexRegionViewItemAdapter(@NonNull Context context, @NonNull List<landenexRegionViewItem> objects) {
        // Resource id 0 because getView inflates its own row layout instead of using
        // ArrayAdapter's default view.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if( convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.landenex_regionselector_viewitem, parent, false);
        }

        landenexRegionViewItem item = getItem(position);
        if( item == null) {
            return convertView;
        }

        // Requires the parent to be a ListView; selection is read live from it rather than stored
        // in the item.
        boolean selected = ((ListView)parent).getCheckedItemPosition() == position;
        convertView.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#F7F8FA" : "#FFFFFF"));
        // Even positions use the frame0 drawables and odd ones frame1, e.g. an unselected row at
        // position 3 gets region_list_view_item_frame1.
        convertView.setBackgroundResource(selected ?
                (position % 2 == 0 ? R.drawable.region_list_view_item_selected_frame0 : R.drawable.region_list_view_item_selected_frame1) :
                (position % 2 == 0 ? R.drawable.region_list_view_item_frame0 : R.drawable.region_list_view_item_frame1));

        ImageView ivChecked = convertView.findViewById(R.id.iv_checked);
        TextView tvName = convertView.findViewById(R.id.tv_name);
        TextView tvDescription = convertView.findViewById(R.id.tv_description);

        ivChecked.setImageResource(selected ? R.drawable.landenex_region_checked : R.drawable.landenex_region_unchecked);
        tvName.setText(item.name);
        tvDescription.setText(item.getDescText(getContext()));
        tvDescription.setTextColor(item.getDescTextColor());

        return convertView;
    }

}
