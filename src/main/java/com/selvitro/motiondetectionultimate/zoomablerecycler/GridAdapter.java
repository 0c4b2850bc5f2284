/*
 * Shows a list of SquareViewItem files as a grid of circular thumbnails with optional names, and
 * tracks a multi-selection by adapter position. Each bind first asks Glide for the thumbnail. If
 * that call throws, it falls back to Picasso, which uses VideoRequestHandler for videos. Taps and
 * long presses go through per-bind listener objects to onClickListener along with the bound
 * position. The selection lives in selected_items, and each change notifies only the rows it
 * touches, except clearSelections.
 */
package com.selvitro.motiondetectionultimate.zoomablerecycler;

import android.content.Context;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.motiondetectionultimate.GalleryAdapter;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.SquareViewItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class GridAdapter extends RecyclerView.Adapter {
    public final ArrayList<SquareViewItem> mFileList;
    public GalleryAdapter.OnClickListener onClickListener = null;
    /**
     * Keyed by adapter position with the value always true, so size() is the number of selected
     * rows.
     */
    public SparseBooleanArray selected_items;
    /**
     * -1 means no pending toggle. toggleSelection sets it, and it is reset to -1 the next time
     * that row is bound.
     */
    public int current_selected_idx = -1;
    public Context mContext;
    public String TAG = "motiondetectionTAG";
    public View mRootView;
    public int mSpanCount = 2;
    public boolean IsVideo = false;
    /**
     * Both are created lazily on the first video fallback and then reused for later binds.
     */
    public Picasso picassoInstance;
    public VideoRequestHandler videoRequestHandler;

    public GridAdapter(Context context, View rootView, ArrayList<SquareViewItem> fileList, int SpanCount, boolean isVideo) {
        mContext = context;
        mRootView = rootView;
        mFileList = fileList;
        selected_items = new SparseBooleanArray();
        mSpanCount = SpanCount;
        IsVideo = isVideo;
    }

    public void clearSelections() {
        selected_items.clear();
        // A full refresh, so the checked overlay is hidden on every visible row.
        notifyDataSetChanged();
    }


    public List<Integer> getSelectedItems() {
        // Keys come back in ascending order, because SparseBooleanArray keeps its keys sorted.
        List<Integer> items = new ArrayList<>(selected_items.size());
        for (int i = 0; i < selected_items.size(); i++) {
            items.add(selected_items.keyAt(i));
        }
        return items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        GridItemViewHolder viewHolder = (GridItemViewHolder) holder;
        SquareViewItem square_view_item = mFileList.get(position);
        if (square_view_item != null) {
            try {
                // Load failures inside Glide show the error drawable and do not reach the catch.
                // Only exceptions thrown by this call itself switch the row to Picasso.
                Glide.with(mContext)
                        .load(square_view_item.AbsolutePath)
                        .apply(new RequestOptions()
                                .transform(new CircleCrop())
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(android.R.drawable.ic_menu_gallery)
                                .dontAnimate()
                                .dontTransform()
                                .format(DecodeFormat.PREFER_RGB_565))
                        .error(android.R.drawable.ic_menu_report_image)
                        .listener(new ThumbnailRequestListener())
                        .into(viewHolder.Album);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                try {
                    if (IsVideo) {
                        //Run once!
                        if (videoRequestHandler == null) {
                            videoRequestHandler = new VideoRequestHandler();
                        }

                        if (picassoInstance == null) {
                            Picasso.Builder builder = new Picasso.Builder(mContext);
                            builder.addRequestHandler(videoRequestHandler);
                            picassoInstance = builder.build();
                        }
                        // For the path "/sdcard/a.mp4" the URI is "video:/sdcard/a.mp4". Its
                        // scheme "video" routes it to VideoRequestHandler, which reads
                        // "/sdcard/a.mp4" back as the path.
                        picassoInstance.load(videoRequestHandler.SCHEME_VIDEO + ":" + mFileList.get(position).AbsolutePath)
                                .fit()
                                .error(android.R.drawable.ic_menu_report_image)
                                .into(viewHolder.Album);
                    } else {

                        File file = new File(mFileList.get(position).AbsolutePath);
                        //Load Image files
                        Picasso.get().
                                load(file)
                                .fit()
                                .into(viewHolder.Album);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }

            }

            if (mSpanCount < 3) {
                viewHolder.txt_name.setVisibility(View.VISIBLE);
                String shownName = square_view_item.FileName;
                try {
                    // "REC-1234.mp4" becomes "1234". With no "-" the start is 0, and with no ".",
                    // or a "." before the "-", substring throws and the full name is kept.
                    shownName = shownName.substring(shownName.indexOf("-") + 1, shownName.indexOf("."));
                } catch (Exception e) {

                }
                viewHolder.txt_name.setText(shownName);
            } else {
                viewHolder.txt_name.setVisibility(View.INVISIBLE);
            }

            // Both listeners capture the position at bind time, and it is refreshed when the row
            // is rebound.
            viewHolder.Album.setOnLongClickListener(new GridItemLongClickListener(this, square_view_item, position));
            viewHolder.Album.setOnClickListener(new GridItemClickListener(this, square_view_item, position));

            //Show selection state
            View view = viewHolder.lyt_parent;
            // The activated state styles the cell background. The checked overlay is brought to
            // the front so it draws over the thumbnail.
            view.setActivated(selected_items.get(position, false));
            if (selected_items.get(position, false)) {
                viewHolder.lyt_checked.setVisibility(View.VISIBLE);
                viewHolder.lyt_checked.bringToFront();
                // Both branches clear the marker once its row is rebound, so it lasts only until
                // the next bind of that row.
                if (current_selected_idx == position) current_selected_idx = -1;
            } else {
                viewHolder.lyt_checked.setVisibility(View.GONE);
                if (current_selected_idx == position) current_selected_idx = -1;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Attach is false because RecyclerView adds the view to the parent itself.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        return new GridItemViewHolder(v);
    }

    public void toggleAllSelection() {
        // Selects every item rather than toggling, and sends one change notification per row, so n
        // items produce n calls.
        for (int i = 0; i < mFileList.size(); i++) {
            selected_items.put(i, true);
            notifyItemRangeChanged(i, 1);
        }
    }

    public void toggleSelection(int pos) {
        String.valueOf(pos);
        current_selected_idx = pos;
        if (selected_items.get(pos, false)) {
            // The entry is deleted rather than set to false, so getSelectedItemCount and
            // getSelectedItems cover only selected rows.
            selected_items.delete(pos);
        } else {
            selected_items.put(pos, true);
        }
        notifyItemRangeChanged(pos, 1);
    }

    @Override
    public int getItemCount() {
        return (mFileList == null) ? 0 : mFileList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when the items before it are added or
        // removed.
        return position;
    }

    public int getSelectedItemCount() {
        return selected_items.size();
    }
}
