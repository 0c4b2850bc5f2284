/*
 * Looks up the views of one grid_item cell once, when the holder is created, and GridAdapter binds
 * them on every reuse.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.motiondetectionultimate.R;

public final class GridItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Album receives the thumbnail and both click listeners, and lyt_checked is the overlay shown
     * for selected cells.
     */
    public ImageView Album;
    /**
     * Its activated state is set from the selection on every bind.
     */
    public View lyt_parent;
    public TextView txt_name;
    public RelativeLayout lyt_checked;

    public GridItemViewHolder(View view) {
        super(view);
        Album = view.findViewById(R.id.album);
        lyt_checked = view.findViewById(R.id.lyt_checked);
        LinearLayout mImgLayout = view.findViewById(R.id.lyt_image);
        lyt_parent = view.findViewById(R.id.lyt_parent);
        txt_name = view.findViewById(R.id.txt_name);

    }
}
