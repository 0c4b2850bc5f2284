/*
 * Feeds a list of videoeditor_item entries into a RecyclerView, inflating one row layout per
 * holder and showing each item's name. Binding attaches a new ItemClickListener to the row's text
 * view, so taps on the text reach the adapter's public onClickListener field, which callers assign
 * after construction. The holder also registers itself as click listener on the whole row view.
 */
package com.selvitro.motiondetectionultimate.Editor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.motiondetectionultimate.R;

import java.util.ArrayList;
import java.util.Objects;

public final class videoeditor_arrayadapter extends RecyclerView.Adapter {
    public ArrayList<videoeditor_item> itemList;
    public String TAG = "motiondetectionTAG";

    public OnClickListener onClickListener = null;
    public int listItemLayout = R.layout.videoeditor_list_item;

    /**
     * Told by ItemClickListener which filter row was tapped.
     */
    public interface OnClickListener {
        void onClick(View view, videoeditor_item item, int position);
    }

    /**
     * The list is stored by reference, so later changes to it show up here once the adapter is
     * notified; a null list is reported as zero items.
     */
    public videoeditor_arrayadapter(ArrayList itemList) {
        this.itemList = itemList;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder itemHolder = (ViewHolder) viewHolder;
        videoeditor_item item = itemList.get(position);
        itemHolder.txt.setText(item.name);
        // Each bind creates a listener that captures the position at bind time, so a rebind after
        // list changes replaces the stale one.
        itemHolder.txt.setOnClickListener(new ItemClickListener(this, item, position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(listItemLayout, viewGroup, false));
    }

    @Override
    public final int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView txt;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            this.txt = view.findViewById(R.id.row_item);
            ImageView imageView = view.findViewById(R.id.row_item_image);
        }

        @Override
        public final void onClick(View view) {
            String text = Objects.toString(this.txt.getText());
        }
    }
}
