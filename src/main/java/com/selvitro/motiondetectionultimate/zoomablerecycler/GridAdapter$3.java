package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.view.View;

import com.selvitro.motiondetectionultimate.SquareViewItem;

public final class GridAdapter$3 implements View.OnClickListener {
    public final GridAdapter adapter;
    public final SquareViewItem item;
    public final int position;

    /**
     * Does nothing without a listener. Exceptions thrown by the listener are caught here instead
     * of reaching the view system.
     */
    @Override
    public final void onClick(View view) {
        try {
            if (this.adapter.onClickListener == null) {
                return;
            }
            this.adapter.onClickListener.onItemClick(this.position);
        } catch (Exception e) {
            String str = this.adapter.TAG;
            String obj = e.toString();
        }
    }

    public GridAdapter$3(GridAdapter gridAdapter, SquareViewItem squareViewItem, int i) {
        this.adapter = gridAdapter;
        this.item = squareViewItem;
        this.position = i;
    }
}
