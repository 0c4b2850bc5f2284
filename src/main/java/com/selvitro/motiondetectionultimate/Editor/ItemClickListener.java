package com.selvitro.motiondetectionultimate.Editor;

import android.view.View;

/**
 * Click handler for one filter row.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final videoeditor_item item;
    public final videoeditor_arrayadapter adapter;

    public ItemClickListener(videoeditor_arrayadapter adapter, videoeditor_item item, int position) {
        this.adapter = adapter;
        this.item = item;
    }

    // Shows the controls that belong to the selected filter type
    @Override
    public final void onClick(View view) {
        String tag = this.adapter.TAG;
        String filterText = this.item.name;
        videoeditor_arrayadapter.OnClickListener onClickListener = adapter.onClickListener;
        // Nothing happens until the adapter's onClickListener is set.
        if (onClickListener != null) {
            VideoEditorActivity.AnonymousClass1 listener = (VideoEditorActivity.AnonymousClass1) onClickListener;

            String activityTag = listener.activity.TAG;
            // The selected type is recorded for every value, before any control changes.
            listener.activity.selectedFilterType = item.mFilter;
            switch (item.mFilter) {
                case 3:
                case 7:
                case 8:
                case 10:
                    // These types reset the seek bar to 35 on each selection, with the label kept
                    // matching.
                    listener.activity.seekbar.setVisibility(View.VISIBLE);
                    listener.activity.seekbar.setProgress(35);
                    listener.activity.txtseekbar.setVisibility(View.VISIBLE);
                    listener.activity.txtseekbar.setText("35");
                    listener.activity.radColorGroup.setVisibility(View.GONE);
                    listener.activity.radSettingsGroup.setVisibility(View.GONE);
                    listener.activity.radRotate.setVisibility(View.GONE);
                    listener.activity.radFasterGroup.setVisibility(View.GONE);
                    break;
                case 5:
                    // Branches 5, 9 and 11 leave the seek bar and its label as they were.
                    listener.activity.radRotate.setVisibility(View.VISIBLE);
                    listener.activity.radColorGroup.setVisibility(View.GONE);
                    listener.activity.radFasterGroup.setVisibility(View.GONE);
                    listener.activity.radSettingsGroup.setVisibility(View.GONE);
                    break;
                case 9:
                    // Color and settings groups are shown together.
                    listener.activity.radColorGroup.setVisibility(View.VISIBLE);
                    listener.activity.radSettingsGroup.setVisibility(View.VISIBLE);
                    listener.activity.radRotate.setVisibility(View.GONE);
                    listener.activity.radFasterGroup.setVisibility(View.GONE);
                    break;
                case 11:
                    listener.activity.radFasterGroup.setVisibility(View.VISIBLE);
                    listener.activity.radRotate.setVisibility(View.GONE);
                    listener.activity.radColorGroup.setVisibility(View.GONE);
                    listener.activity.radSettingsGroup.setVisibility(View.GONE);
                    break;
                default:
                    // Any other type hides every control.
                    listener.activity.seekbar.setVisibility(View.GONE);
                    listener.activity.radFasterGroup.setVisibility(View.GONE);
                    listener.activity.txtseekbar.setVisibility(View.GONE);
                    listener.activity.radColorGroup.setVisibility(View.GONE);
                    listener.activity.radSettingsGroup.setVisibility(View.GONE);
                    listener.activity.radRotate.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
