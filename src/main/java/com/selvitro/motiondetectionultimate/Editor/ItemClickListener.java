/*
 * Click handler for one adapter row: it keeps the adapter, the row's item and its position, and on
 * a tap passes the tapped view, item and position to the adapter's OnClickListener.
 */
package com.selvitro.motiondetectionultimate.Editor;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {
    public final videoeditor_item item;
    public final videoeditor_arrayadapter adapter;
    public final int position;

    public ItemClickListener(videoeditor_arrayadapter adapter, videoeditor_item item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    // Hands the tapped filter to the adapter's onClickListener
    @Override
    public final void onClick(View view) {
        String tag = this.adapter.TAG;
        String filterText = this.item.name;
        videoeditor_arrayadapter.OnClickListener onClickListener = adapter.onClickListener;
        // If no listener has been registered on the adapter, the tap is dropped without any
        // effect.
        if (onClickListener != null) {
            onClickListener.onClick(view, item, position);
        }
    }
}
