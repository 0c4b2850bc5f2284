/*
 * Pairs a RecyclerView view holder with its bounds before and after a layout change, as plain
 * mutable fields that the constructor fills.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.graphics.Rect;

import androidx.recyclerview.widget.RecyclerView;

public final class AnimatedItem {
    public RecyclerView.ViewHolder viewHolder;
    public Rect preRect;
    public Rect postRect;

    public AnimatedItem(RecyclerView.ViewHolder viewHolder, Rect preRect, Rect postRect) {
        this.viewHolder = viewHolder;
        this.preRect = preRect;
        this.postRect = postRect;
    }

}
