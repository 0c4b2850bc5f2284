/*
 * Forwards a long press on a grid cell to the adapter's onClickListener, passing the position
 * captured at bind time.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.view.View;

import com.selvitro.motiondetectionultimate.SquareViewItem;

public final class GridItemLongClickListener implements View.OnLongClickListener {
    public final GridAdapter adapter;
    public final SquareViewItem item;
    public final int position;

    @Override
    public final boolean onLongClick(View view) {
        // Returns false when no listener is set, which leaves the event unconsumed. It returns
        // true after forwarding, so no click follows the long press.
        if (this.adapter.onClickListener == null) {
            return false;
        }
        this.adapter.onClickListener.onItemLongClick(this.position);
        return true;
    }

    public GridItemLongClickListener(GridAdapter gridAdapter, SquareViewItem squareViewItem, int position) {
        this.adapter = gridAdapter;
        this.item = squareViewItem;
        this.position = position;
    }
}
