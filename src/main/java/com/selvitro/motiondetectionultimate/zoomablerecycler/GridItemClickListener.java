/*
 * Forwards a tap on a grid cell to the adapter's onClickListener, passing the position captured
 * when the cell was bound. Nothing happens when no listener is set.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.view.View;

import com.selvitro.motiondetectionultimate.SquareViewItem;

public final class GridItemClickListener implements View.OnClickListener {
    public final GridAdapter adapter;
    public final SquareViewItem item;
    public final int position;

    @Override
    public final void onClick(View view) {
        try {
            // The field is read at tap time, so a listener set after binding is still reached.
            if (this.adapter.onClickListener == null) {
                return;
            }
            // Exceptions thrown by the handler are swallowed by the catch below.
            this.adapter.onClickListener.onItemClick(this.position);
        } catch (Exception e) {
        }
    }

    public GridItemClickListener(GridAdapter gridAdapter, SquareViewItem squareViewItem, int position) {
        this.adapter = gridAdapter;
        this.item = squareViewItem;
        this.position = position;
    }
}
