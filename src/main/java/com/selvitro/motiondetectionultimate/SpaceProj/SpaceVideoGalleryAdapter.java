/*
 * Backs a ViewPager that shows one video per page from a shared list of SquareViewItem entries,
 * each page with a thumbnail and buttons for details, trim, edit, delete and share.
 * instantiateItem inflates a page, loads its thumbnail with Picasso when IsHuawei is set or with
 * Glide otherwise, falling back to Picasso if building the Glide request throws. It then wires
 * every button to act on that page's index in mFiles. Details, trim, edit, share and playback work
 * through MediaMetadataRetriever, MediaExtractor and activity intents. Delete either confirms and
 * removes the file in the app, or on Android 11 and later hands internal URI items to a system
 * trash or delete request. Results reach the host only through the OnClickListener callbacks and
 * activity result codes; the adapter never removes entries from mFiles, so the host updates the
 * list and pager after a deletion is reported.
 */
package com.selvitro.motiondetectionultimate.SpaceProj;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvitro.motiondetectionultimate.Editor.VideoEditorActivity;
import com.selvitro.motiondetectionultimate.FileUtil;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.SquareViewItem;
import com.selvitro.motiondetectionultimate.TrimmerActivity;
import com.selvitro.motiondetectionultimate.utils.Utils;
import com.selvitro.motiondetectionultimate.zoomablerecycler.VideoRequestHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * State lives in public fields the host may set after construction: onClickListener is read at
 * each call site, supportsEs2 when each page is built, and IsTextHide, picassoInstance and
 * videoRequestHandler are shared by all pages.
 */
public final class SpaceVideoGalleryAdapter extends PagerAdapter {

    /**
     * Index of the page most recently built or confirmed for deletion; the delete dialog may step
     * it back by one before passing it to onPositionChanged.
     */
    public int mPosition;
    /**
     * Kept as an Activity rather than a plain Context because the handlers call
     * startActivityForResult, startIntentSenderForResult and isFinishing on it.
     */
    public Activity mContext;
    /**
     * The caller's list itself, stored by reference; getCount and every handler read it live, and
     * this adapter only reads it, apart from writing Length back into an item.
     */
    public List<SquareViewItem> mFiles;
    public LayoutInflater mLayoutInflater;
    public String TAG = "motiondetectionTAG";
    /**
     * One flag for all pages: true means the next info tap fills and shows the tapped page's
     * details panel, false means the next tap hides that page's panel.
     */
    public boolean IsTextHide = true;
    /**
     * Set once in the constructor from Utils.CheckIfHuawei; instantiateItem uses it to choose
     * Picasso over Glide for thumbnails.
     */
    public boolean IsHuawei = false;
    /**
     * Callbacks to the host: onPositionChanged reports a newly built page with isDeleted false and
     * a confirmed in-app deletion with isDeleted true, onClick reports a thumbnail tap, and
     * onToast hands over user messages for the host to show.
     */
    public interface OnClickListener {
        void onPositionChanged(int position, boolean isDeleted);
        void onClick(int position);
        void onToast(String message);
    }
    /**
     * May stay null; every call site checks it first, so the adapter then runs without notifying
     * anyone.
     */
    public OnClickListener onClickListener = null;
    /**
     * Read when each page is built: false leaves that page's edit button disabled with no
     * listener, so changing it later affects only pages built afterward.
     */
    public boolean supportsEs2 = true;
    /**
     * Built lazily on the first Picasso load, with videoRequestHandler added to its builder, and
     * reused for every later page so the handler is registered once.
     */
    public Picasso picassoInstance;
    public VideoRequestHandler videoRequestHandler;

    /**
     * The position argument only seeds mPosition; instantiateItem overwrites it as the pager
     * builds pages.
     */
    public SpaceVideoGalleryAdapter(Activity context, List<SquareViewItem> files, int position) {
        mFiles = files;
        mContext = context;
        mPosition = position;
        IsHuawei = Utils.CheckIfHuawei();

        // The inflater is fetched once here and reused for every page.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count follows the shared list, so when the host changes mFiles it has to notify the
        // pager for pages to match.
        return mFiles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated root view as the page key, so this cast needs
        // pager_video_item to have a ConstraintLayout root; any other root type throws
        // ClassCastException here.
        return view == ((ConstraintLayout) object);
    }

    /**
     * Builds one page: inflates it, starts the thumbnail load, attaches it to the container, and
     * wires each button with this page's position, which the handlers look up in mFiles only when
     * tapped.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflate the layout
        final View itemView = mLayoutInflater.inflate(R.layout.pager_video_item, container, false);

        // This records the position of the page most recently built, not necessarily the one on
        // screen; a confirmed delete sets it to the deleted page. The listener is told about it
        // with isDeleted false.
        mPosition = position;    //for delete
        if(onClickListener != null){
            onClickListener.onPositionChanged(position, false);
        }

        // Get the Image View
        ImageView imageView = itemView.findViewById(R.id.imageView);
        // Each of these buttons gets its own handler below that reuses this page's position.
        ImageView iv_share = itemView.findViewById(R.id.pagervideo_menu_share);
        ImageView iv_info = itemView.findViewById(R.id.pagervideo_menu_info);
        ImageView iv_delete = itemView.findViewById(R.id.pagervideo_menu_delete);
        ImageView iv_edit = itemView.findViewById(R.id.pagervideo_menu_edit);
        ImageView iv_trim = itemView.findViewById(R.id.pagervideo_menu_trim);

            // With IsHuawei set, Glide is skipped and Picasso loads the frame without fit(), so
            // the bitmap is not scaled to the ImageView's measured size.
            if(IsHuawei){
                try {
                    if (videoRequestHandler == null) {
                        videoRequestHandler = new VideoRequestHandler();
                    }

                    if (picassoInstance == null) {
                        final Picasso.Builder builder = new Picasso.Builder(mContext);
                        builder.addRequestHandler(videoRequestHandler);
                        picassoInstance = builder.build();
                    }
                    SquareViewItem sqItem = mFiles.get(position);
                    // The load string is "video:" followed by AbsolutePath, e.g.
                    // "video:/a/b/MDU-1.mp4".
                    RequestCreator requestCreator = picassoInstance.load("video:" + sqItem.AbsolutePath);
                    requestCreator = requestCreator.error(android.R.drawable.ic_menu_report_image);
                    // The null callback leaves success and failure unreported; a failed load shows
                    // the error drawable set just above.
                    requestCreator.into(imageView, null);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            else {
                try {
                    // RGB_565 uses two bytes per pixel instead of four, halving thumbnail memory;
                    // DiskCacheStrategy.ALL caches both the source data and the decoded result,
                    // and dontAnimate drops the fade when the placeholder is replaced.
                    RequestOptions options = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(android.R.drawable.ic_menu_gallery)
                            .dontAnimate()
                            .format(DecodeFormat.PREFER_RGB_565);
                    SquareViewItem sqItem = mFiles.get(position);
                    RequestBuilder<Drawable> rqBuilder = Glide.with(mContext)
                            .load(sqItem.AbsolutePath)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .apply(options).error(android.R.drawable.ic_menu_report_image);
                    // Glide loads asynchronously, so load failures end in the error drawable
                    // rather than in the catch below; the catch only sees exceptions thrown while
                    // building or starting the request.
                    rqBuilder.into(imageView);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());

                    // The fallback matches the IsHuawei branch but adds fit(), which waits until
                    // the ImageView is measured and scales the frame to its size.
                    try{
                        if (videoRequestHandler == null) {
                            videoRequestHandler = new VideoRequestHandler();
                        }

                        if (picassoInstance == null) {
                            final Picasso.Builder builder = new Picasso.Builder(mContext);
                            builder.addRequestHandler(videoRequestHandler);
                            picassoInstance = builder.build();
                        }
                        SquareViewItem sqItem = mFiles.get(position);
                        RequestCreator requestCreator = picassoInstance.load("video:" + sqItem.AbsolutePath);
                        requestCreator = requestCreator.fit().error(android.R.drawable.ic_menu_report_image);
                        requestCreator.into(imageView, null);
                    } catch (Exception ee) {
                        Log.e(TAG, ee.toString());
                    }
                }
            }

        // Add the view to the ViewPager
        container.addView(itemView);

        // Shows or hides the details panel; each show reads the file's metadata afresh and fills
        // the text views before making layouttext visible.
        iv_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(IsTextHide){
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        SquareViewItem sqItem = mFiles.get(position);
                        Uri uri = null;
                        // On Android 10 and later an internal item flagged IsUri is still read as
                        // a file path and wrapped with Uri.fromFile; every other item's
                        // AbsolutePath is handed to Uri.parse as it stands.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && sqItem.IsUri && !sqItem.IsExternal){
                            String path = sqItem.AbsolutePath;
                            uri = Uri.fromFile(new File(path));
                            retriever.setDataSource(mContext, uri);
                        } else {
                            retriever.setDataSource(mContext, Uri.parse(sqItem.AbsolutePath));
                        }

                        // -1 means no frame rate was found; the loop keeps the value from the last
                        // video track that declares KEY_FRAME_RATE, and the Frame Rate line is
                        // written only when one was found.
                        int frameRate = -1;
                        MediaExtractor extractor = new MediaExtractor();
                        try {
                            // The extractor always opens AbsolutePath as a path, whatever the item
                            // type; an IOException is only printed, so frameRate stays -1 and the
                            // other details still fill in, and release in finally runs either way.
                            extractor.setDataSource(sqItem.AbsolutePath);
                            for (int i = 0; i < extractor.getTrackCount(); i++) {
                                MediaFormat format = extractor.getTrackFormat(i);
                                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                                    }
                                }
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } finally {
                            extractor.release();
                        }

                        // Fill in the details texts
                        TextView txt = itemView.findViewById(R.id.txtname);
                        // Each detail line is a localized label from resources followed by the raw
                        // value, here the details title followed by FileName.
                        txt.setText(mContext.getString(R.string.space_details_title) + sqItem.FileName);
                        txt.setVisibility(View.VISIBLE);

                        try{
                            TextView txt1 = itemView.findViewById(R.id.txtfullPath);
                            int idx = sqItem.AbsolutePath.lastIndexOf("MDU-");
                            if(idx>0){
                                // Everything from the last "MDU-" on is cut, along with the
                                // character before it. For example, "/a/b/MDU-1.mp4" has "MDU-" at
                                // index 5, so "/a/b" is shown. When "MDU-" is absent or at index 0,
                                // txtfullPath keeps its layout text.
                                String newpath = sqItem.AbsolutePath.substring(0, idx-1);
                                txt1.setText(mContext.getString(R.string.space_details_fullpath) + newpath);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.toString());
                        }

                        // LastModDate and File_size are shown exactly as stored on the item; no
                        // formatting happens here.
                        txt = itemView.findViewById(R.id.txtdate);
                        txt.setText(mContext.getString(R.string.space_details_date) + sqItem.LastModDate);

                        txt = itemView.findViewById(R.id.txtsize);
                        txt.setText(mContext.getString(R.string.space_details_size) + sqItem.File_size);

                        txt = itemView.findViewById(R.id.txtduration);
                        // The duration comes back as a millisecond string and integer division
                        // drops the fraction: "3725000" gives 3725 s, that is 1 hour, 2 minutes
                        // and 5 seconds, shown as "01:02:05". A null value makes parseInt throw,
                        // ending the block in the outer catch.
                        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        int timeInSeconds = Integer.parseInt(time) / 1000;
                        int hours = timeInSeconds / 3600;
                        int minutes = (timeInSeconds % 3600) / 60;
                        int seconds = timeInSeconds % 60;
                        // The formatted length is written back into the shared SquareViewItem, so
                        // other holders of the list see it after the first details view.
                        sqItem.Length = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        txt.setText(mContext.getString(R.string.space_details_duration) + sqItem.Length);
                        txt = itemView.findViewById(R.id.txtdimention);
                        // Width and height are shown as returned; a missing value prints as the
                        // text "null" through string concatenation.
                        String wWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String wHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        txt.setText(mContext.getString(R.string.pref_choose_resolutions) + ": " + wWidth + " X " + wHeight);

                        txt = itemView.findViewById(R.id.txtlocation);

                        // Split the location string into latitude and longitude at the longitude sign
                        String loc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                        // For "+12.5-45.0/" the last '-' is at index 5, so the text becomes
                        // "Lat:12.5 Long:45.0"; the signs themselves are not shown.
                        if (loc != null && !loc.equals("")){
                            int idx = loc.lastIndexOf('-');
                            if(idx <= 0){
                                idx = loc.lastIndexOf('+');
                            }
                            // METADATA_KEY_LOCATION is split at the last '-', or at the last '+'
                            // when no '-' follows the first character. The latitude part skips the
                            // leading sign character and stops at the split sign. The longitude
                            // part skips the split sign and drops the final character. If neither
                            // sign is found past index 0, substring throws
                            // and the outer catch ends the whole block.
                            txt.setText("Lat:" + loc.substring(1, idx) + " Long:" + loc.substring(idx + 1, loc.length() -1));
                            // bringToFront raises the location text above its siblings within the
                            // panel.
                            txt.bringToFront();
                        }
                        if (frameRate != -1) {
                            txt = itemView.findViewById(R.id.txtframerate);
                            txt.setText("Frame Rate:" + frameRate + " FPS");
                        }

                        // The panel becomes visible only after every step above has succeeded; any
                        // exception before this leaves it hidden.
                        LinearLayout ll = itemView.findViewById(R.id.layouttext);
                        ll.setVisibility(View.VISIBLE);
                        ll.bringToFront();
                        retriever.release();
                    }
                    catch (Exception ex) {ex.toString();}

                    // The flag flips even when the block above threw and the panel stayed hidden,
                    // so the following tap runs the hide branch.
                    IsTextHide = false;
                }
                else {
                    // INVISIBLE keeps the panel's layout space; the texts stay set and are
                    // rewritten on the next show.
                    LinearLayout ll = itemView.findViewById(R.id.layouttext);
                    ll.setVisibility(View.INVISIBLE);
                    IsTextHide = true;
                }
            }
        });

        // Starts the trimmer with the item's fields as extras under "sqItem.*" keys plus POSITION,
        // using request code 3001 so the host activity's onActivityResult can tell this result
        // apart.
        iv_trim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SquareViewItem sqItem = mFiles.get(position);
                try{
                    String path = sqItem.AbsolutePath;
                    File mediaFile = new File(path);
                    Intent mainIntent = new Intent(mContext, TrimmerActivity.class);
                    mainIntent.putExtra("POSITION", position);
                    mainIntent.putExtra("sqItem.AbsolutePath", sqItem.AbsolutePath);
                    mainIntent.putExtra("sqItem.IsUri", sqItem.IsUri);
                    mainIntent.putExtra("sqItem.FileName", sqItem.FileName);
                    // An item with no stored uri gets a content URI from the app's FileProvider
                    // for its path; getUriForFile throws IllegalArgumentException for paths
                    // outside the provider's configured roots, and the catch then ends the tap
                    // without starting the activity.
                    if(sqItem.uri != null) {
                        mainIntent.putExtra("sqItem.uri", sqItem.uri.toString());
                    }
                    else{
                        mainIntent.putExtra("sqItem.uri", FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", mediaFile).toString());
                    }
                    mainIntent.putExtra("sqItem.IsExternal", sqItem.IsExternal);
                    mContext.startActivityForResult(mainIntent, 3001);
                }
                catch (Exception ex){ex.toString();}
            }
        });

        if(supportsEs2) {
        // Sends the same extras as the trim button plus sqItem.Location, and uses request code
        // 3002.
        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SquareViewItem sqItem = mFiles.get(position);
                try{
                    String path = sqItem.AbsolutePath;
                    File mediaFile = new File(path);
                    Intent mainIntent = new Intent(mContext, VideoEditorActivity.class);
                    mainIntent.putExtra("POSITION", position);
                    mainIntent.putExtra("sqItem.AbsolutePath", sqItem.AbsolutePath);
                    mainIntent.putExtra("sqItem.IsUri", sqItem.IsUri);
                    mainIntent.putExtra("sqItem.FileName", sqItem.FileName);
                    if(sqItem.uri != null) {
                        mainIntent.putExtra("sqItem.uri", sqItem.uri.toString());
                    }
                    else{
                        mainIntent.putExtra("sqItem.uri", FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", mediaFile).toString());
                    }
                    mainIntent.putExtra("sqItem.IsExternal", sqItem.IsExternal);

                    // The location is read here so the editor receives it already formatted;
                    // sqItem.Location is always set, either to that text or to "" when the
                    // metadata is absent or cannot be read.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    MediaExtractor extractor = new MediaExtractor();
                    try {
                        // Unlike the details panel, this always opens AbsolutePath as a file
                        // through Uri.fromFile, whatever IsUri says.
                        retriever.setDataSource(mContext, Uri.fromFile(new File(path)));
                        String loc = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
                        if (loc != null && !loc.equals("")){
                            int idx = loc.lastIndexOf('-');
                            if(idx <= 0){
                                idx = loc.lastIndexOf('+');
                            }
                            // Same split as the details panel: for "-33.9+151.2/" the last '-' is
                            // at index 0, so the '+' at 5 is used, giving "Lat:33.9 Long:151.2".
                            // If no sign lies past index 0, substring throws and the catch sets an
                            // empty location instead of cancelling the launch.
                            loc = "Lat:" + loc.substring(1, idx) + " Long:" + loc.substring(idx + 1, loc.length() -1);
                            mainIntent.putExtra("sqItem.Location", loc);
                        }
                        else
                            mainIntent.putExtra("sqItem.Location", "");
                    }
                    catch (Exception ex) {
                        Log.e(TAG, ex.toString());
                        mainIntent.putExtra("sqItem.Location", "");
                    }

                    mContext.startActivityForResult(mainIntent, 3002);
                }
                catch (Exception ex){ex.toString();}
            }
        });
        }
        else
            iv_edit.setEnabled(false);

        // Deletes the page's item either in the app after a confirmation dialog or through a
        // system MediaStore request, depending on the item and the Android version.
        iv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    SquareViewItem sqItem = mFiles.get(position);
                    // Items that are external, not URI-based, or on devices below Android 11 take
                    // the confirmation dialog; only internal URI items on Android 11 and later
                    // take the MediaStore request branch.
                    if(sqItem.IsExternal ||
                            !sqItem.IsUri ||
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                        // Path and name are captured before the dialog so its message and the
                        // success toast use this item's values.
                        final String absolutePath = sqItem.AbsolutePath;
                        final String fileName = sqItem.FileName;
                        new AlertDialog.Builder(mContext, R.style.dialogTheme)
                                .setTitle(mContext.getResources().getString(R.string.space_photo_confirm_deletion_title))
                                .setMessage(mContext.getResources().getString(R.string.deletion_are_you_sure ) + fileName)
                                .setIcon(R.drawable.ic_delete)
                                .setPositiveButton(mContext.getResources().getString(R.string.space_photo_confirm_deletion_confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // mPosition is pinned to this page at confirm time,
                                            // because pages built while the dialog was open may
                                            // have changed it.
                                            mPosition = position;
                                            SquareViewItem item = mFiles.get(position);
                                            SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                            boolean IsSaveOnExternal = defPref.getBoolean("checkBoxSaveOnExternal", false);
                                            boolean IsSaveOnHiddenInternal = defPref.getBoolean("checkBoxSaveOnHiddenInternal", false);
                                            // The external route looks the file up by name in the
                                            // tree URI saved under UriDir and returns early on
                                            // success and on failure, so the success toast, the
                                            // list-end check and the dismissal below are skipped.
                                            if (IsSaveOnExternal) {
                                                // Delete through the document tree chosen by the user
                                                String uriDir = android.preference.PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
                                                Uri treeUri = uriDir.equals("") ? null : Uri.parse(uriDir);
                                                DocumentFile dir = DocumentFile.fromTreeUri(mContext, treeUri);
                                                // If no file of that name is found, the lookup
                                                // yields null, the dereference below throws, and the
                                                // outer catch reports error_deletion_file.
                                                DocumentFile docFile = dir.findFile(fileName);
                                                if (docFile.isFile()) {
                                                    if (docFile.delete()) {
                                                        // On this route mPosition steps back one unless
                                                        // already 0, e.g. deleting page 3 reports 2, whereas
                                                        // the other routes step back only at the end of the
                                                        // list.
                                                        if (mPosition > 0) {
                                                            mPosition--;
                                                        }
                                                        if(onClickListener != null)
                                                            onClickListener.onPositionChanged(mPosition, true);
                                                        // Reported; the lines below are for the other routes
                                                        return;
                                                    } else {
                                                        try{
                                                            if(onClickListener != null)
                                                                onClickListener.onToast(mContext.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                                        }
                                                        catch (Exception ex){ex.toString();}
                                                        return;
                                                    }
                                                } else {
                                                    try{
                                                        if(onClickListener != null)
                                                            onClickListener.onToast(mContext.getResources().getString(R.string.gallery_adapter_deletion_failed));
                                                    }
                                                    catch (Exception ex){ex.toString();}
                                                    return;
                                                }
                                            } else if (!item.IsMediaStoreQ && !item.IsUri) {
                                                // A file that stays goes to the outer catch, which
                                                // shows error_deletion_file.
                                                File mediaFile = new File(item.AbsolutePath);
                                                if (!mediaFile.delete()) throw new IOException("not deleted: " + item.AbsolutePath);
                                            } else {
                                                // MediaStore-backed or URI items go through
                                                // FileUtil.deleteImageCREntryForFilePathNoID2, given
                                                // the stored uri for URI items and a FileProvider
                                                // URI built from the path otherwise; a false result
                                                // is turned into an IOException.
                                                try {
                                                    File mediaFile = new File(item.AbsolutePath);
                                                    Uri uri = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", mediaFile);
                                                    if (item.IsUri) {
                                                        if (!FileUtil.deleteImageCREntryForFilePathNoID2(mContext, item.uri, item.AbsolutePath)) throw new IOException("not deleted: " + item.uri);
                                                    } else {
                                                        if (!FileUtil.deleteImageCREntryForFilePathNoID2(mContext, uri, item.AbsolutePath)) throw new IOException("not deleted: " + item.AbsolutePath);
                                                    }
                                                } catch (Exception ex) {
                                                    // Logged, then reported by the outer catch
                                                    Log.e(TAG, ex.toString());
                                                    throw ex;
                                                }
                                            }

                                            // The success toast names the full path rather than
                                            // the file name.
                                            try{
                                                if(onClickListener != null)
                                                    onClickListener.onToast("Motion Detection - " + absolutePath + " deleted");
                                            }
                                            catch (Exception ex){ex.toString();}
                                            // mPosition came from a valid index, so it equals
                                            // mFiles.size() only if the shared list was shortened
                                            // before this runs; it then steps back, e.g. 5 becomes
                                            // 4 for a list of 5.
                                            if (mPosition == mFiles.size()) {
                                                if (mPosition > 0) {
                                                    mPosition--;
                                                }
                                            }
                                            // isDeleted true is the only deletion signal sent to
                                            // the listener. The listener gets the possibly
                                            // adjusted mPosition, the position of the deleted
                                            // page.
                                            if(onClickListener != null)
                                                onClickListener.onPositionChanged(mPosition, true);
                                        }
                                        catch (Exception e){
                                            // Exceptions from any route end here with
                                            // error_deletion_file and no onPositionChanged call;
                                            // the external route's explicit failures use
                                            // gallery_adapter_deletion_failed instead.
                                            try{
                                                if(onClickListener != null)
                                                    onClickListener.onToast(mContext.getResources().getString(R.string.error_deletion_file));
                                            }
                                            catch (Exception ex){ex.toString();}
                                            e.toString();
                                        }

                                        // Dismissal is skipped when the dialog is no longer
                                        // showing or the activity is finishing, and any exception
                                        // it raises is only logged.
                                        try {
                                            if (mContext != null && dialog != null && ((Dialog) dialog).isShowing()) {
                                                if (!mContext.isFinishing()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        } catch (Exception e1) {
                                            Log.e(TAG, e1.toString());
                                        }
                                    }})
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    // Cancel only reports deletion_canceled; nothing is deleted
                                    // and onPositionChanged is not called.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try{
                                            if(onClickListener != null)
                                                onClickListener.onToast(mContext.getResources().getString(R.string.deletion_canceled));
                                        }
                                        catch (Exception ex){ex.toString();}
                                        try {
                                            if (mContext != null && dialog != null && ((Dialog) dialog).isShowing()) {
                                                if (!mContext.isFinishing()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, e.toString());
                                        }
                                    }})
                                .create().show();
                    }
                    else{
                        // The system request covers this single URI, and its outcome reaches the
                        // host activity's onActivityResult under request code 9900; this branch
                        // itself calls no OnClickListener method.
                        List<Uri> uris = new ArrayList<>();
                        uris.add(mFiles.get(position).uri);
                        PendingIntent pendingIntent = null;
                        int customRequestCode = 9900;
                        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                        // The preference defaults to true, so unless it is turned off the item is
                        // moved to the trash through createTrashRequest rather than deleted
                        // outright.
                        if(defPref.getBoolean("pref_test_android11_recycle_bin", true))
                            pendingIntent = MediaStore.createTrashRequest(mContext.getContentResolver(), uris, true);
                        else
                            pendingIntent = MediaStore.createDeleteRequest(mContext.getContentResolver(), uris);
                        try {
                            // Only SendIntentException is caught here; it is logged and the tap
                            // ends with no message to the user.
                            mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), customRequestCode,
                                    null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                }
                catch (Exception ex){
                    ex.toString();
                }
            }
        });

        // Shares the video with ACTION_SEND as video/mp4: URI items with a stored uri pass it
        // directly, others get a FileProvider URI for the path, and setFlags replaces any existing
        // flags with the read grant so the receiving app can open the content URI.
        iv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = null;
                    if(mFiles.get(position).uri != null && mFiles.get(position).IsUri){
                        shareIntent.putExtra(Intent.EXTRA_STREAM, mFiles.get(position).uri);
                        shareIntent.setDataAndType(mFiles.get(position).uri, "video/mp4");
                    }
                    else{
                        String path = mFiles.get(position).AbsolutePath;
                        File file = new File(path);
                        uri = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", file);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setDataAndType(uri, "video/mp4");
                    }
                    // When no app handles the intent nothing happens, with no message, unlike the
                    // playback tap.
                    if (shareIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(shareIntent);
                    }
                }
                catch (Exception ex){ex.toString();}
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                if(mFiles.get(position).uri != null && mFiles.get(position).IsUri) {
                    intent.setDataAndType(mFiles.get(position).uri, "video/*");
                }
                else {
                    String path = mFiles.get(position).AbsolutePath;
                    File file = new File(path);
                    Uri uri = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", file);
                    intent.setDataAndType(uri, "video/*");
                }
                // The read grant lets the player app open the FileProvider content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Request code 3003 marks the player's return in the host activity's
                // onActivityResult.
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivityForResult(intent, 3003);
                }
                else{
                    try{
                        if(onClickListener != null)
                            onClickListener.onToast("No default video player selected");
                    }
                    catch (Exception ex){ex.toString();}
                }
                // onClick is reported after the launch attempt, whether or not a player was found.
                if(onClickListener != null)
                    onClickListener.onClick(position);
            }
        });

        return itemView;
    }

    /**
     * Removes the page view that instantiateItem returned; the container is cast to ViewPager, so
     * this adapter needs a ViewPager as its container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
