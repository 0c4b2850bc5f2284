/*
 * Pages through a shared list of SquareViewItem entries, one full-screen picture per page, with
 * share, delete and details buttons on each page. instantiateItem inflates a page and loads the
 * picture from the item's AbsolutePath with Picasso or Glide, depending on IsHuawei. It also
 * attaches click handlers that capture the page's position and read mFiles at that index each time
 * they run. Deletes go through a MediaStore request, a DocumentFile tree, the content resolver or
 * a plain File. Outcomes are reported through the optional OnClickListener, and the adapter itself
 * never removes entries from mFiles, so any list change after a delete is left to that listener.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.SquareViewItem;
import com.selvitro.motiondetectionultimate.photoview.PhotoView;
import com.selvitro.motiondetectionultimate.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SpacePhotoGalleryAdapter extends PagerAdapter {
    /**
     * Kept as an Activity rather than a plain Context because the delete flow needs
     * startIntentSenderForResult and isFinishing, which only an Activity provides.
     */
    public Activity mContext;
    /**
     * The constructor stores the caller's list reference, so getCount and every click handler read
     * the caller's current contents rather than a snapshot.
     */
    public List<SquareViewItem> mFiles;
    public LayoutInflater mLayoutInflater;
    public String TAG = "motiondetectionTAG";
    /**
     * Stays null until the owner assigns it; every callback site checks for null first, and most
     * wrap the call so an exception thrown by the listener is ignored.
     */
    public OnClickListener onClickListener = null;

    /**
     * Index reported to onAddDeletedEvent after a delete: the page before the deleted one, or 0.
     * It starts at the value given to the constructor.
     */
    public int mPosition;
    /**
     * One flag for the whole adapter, not one per page. After details are shown on page A (flag
     * false), pressing info on page B takes the hide branch for B's overlay and sets the flag back
     * to true.
     */
    public boolean IsTextHide = true;

    /**
     * Set once in the constructor from Utils.CheckIfHuawei and read in instantiateItem to pick the
     * image loader.
     */
    public boolean IsHuawei = false;

    /**
     * Receives delete results from the confirmation dialog; none of these callbacks are made on
     * the MediaStore request path, whose result goes to the activity instead.
     */
    public interface OnClickListener {
        /**
         * Gets the index of the page to show after a successful delete, computed from the deleted
         * page's position.
         */
        void onAddDeletedEvent(int position);

        /**
         * Used for failures and also for a cancelled confirmation, so the message text is the only
         * way to tell them apart.
         */
        void onPrintNotDeletedEvent(String message);

        /**
         * Only the plain-file delete branch calls this, with a message built from the deleted
         * file's path.
         */
        void onPrintAfterDeletedEvent(String message);
    }

    /**
     * position seeds mPosition only; pages are created later by the pager through instantiateItem.
     */
    public SpacePhotoGalleryAdapter(Activity context, List<SquareViewItem> files, int position) {
        mFiles = files;
        mContext = context;
        mPosition = position;

        IsHuawei = Utils.CheckIfHuawei();


        // Fetched once here and reused for every page inflated in instantiateItem.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object objects) {

        // instantiateItem returns the inflated root view itself as the page key, so an identity
        // comparison is enough. The cast assumes the root of pager_item is a ConstraintLayout.
        return view == ((ConstraintLayout) objects);
    }

    /**
     * Builds one page: inflates it without attaching, starts the image load, adds the view to the
     * container, wires the three buttons and returns the view as the page key. Handlers close over
     * position, so they keep pointing at the index the page was created for.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // attachToRoot is false because the view is added to the container explicitly further
        // down.
        final View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
        SquareViewItem FileItem = mFiles.get(position);
        PhotoView imageView = itemView.findViewById(R.id.imageView);
        ImageView btnshare = itemView.findViewById(R.id.pagervideo_menu_share);
        ImageView btninfo = itemView.findViewById(R.id.pagervideo_menu_info);
        ImageView btndelete = itemView.findViewById(R.id.pagervideo_menu_delete);
        // Huawei devices load with Picasso, all others with Glide
        if (IsHuawei) {
            try {
                File fileonly = new File(mFiles.get(position).AbsolutePath);
                // fit() scales the image to the ImageView's measured size, and the error drawable
                // replaces it if the file cannot be decoded.
                Picasso.get().load(fileonly).error(android.R.drawable.ic_menu_report_image).fit().into(imageView);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            try {
                // Disk caching of all variants plus RGB_565 decoding, which uses two bytes per
                // pixel instead of four, keeps memory low for large photos; dontAnimate shows the
                // result without a cross-fade.
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
                requestOptions.placeholder(android.R.drawable.ic_menu_gallery);
                requestOptions.dontAnimate();
                requestOptions.format(DecodeFormat.PREFER_RGB_565);
                // Both listener methods return false, which lets Glide go on to set the loaded
                // drawable or the error drawable on the view as usual.
                Glide.with(mContext).load(mFiles.get(position).AbsolutePath).apply(requestOptions).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).error(android.R.drawable.ic_menu_report_image).into(imageView);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // Fallback when building or starting the Glide request throws synchronously; this
                // Picasso call sets no error drawable.
                try {
                    File fileonly = new File(mFiles.get(position).AbsolutePath);
                    Picasso.get().load(fileonly).fit().into(imageView);
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }
        // The pager requires the page view to be in the container before instantiateItem returns.
        container.addView(itemView);
        btninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Looks the item up again at click time by the captured position; any exception escaping
        // this handler is swallowed by the outer catch.
        btndelete.setOnClickListener(view -> {

            try {
                SquareViewItem fileToDelete = mFiles.get(position);
                //Special on ANDROID 11, will request the deletion
                if (!fileToDelete.IsExternal && fileToDelete.IsUri && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    uriList.add(fileToDelete.uri);

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    PendingIntent pendingIntent;
                    // The preference defaults to true, which asks the system to move the item to
                    // the trash; when it is false, a permanent delete request is built instead.
                    // Both return a PendingIntent that shows the system's own confirmation.
                    if (sp.getBoolean("pref_test_android11_recycle_bin", true)) {
                        pendingIntent = MediaStore.createTrashRequest(mContext.getContentResolver(), uriList, true);
                    } else {
                        pendingIntent = MediaStore.createDeleteRequest(mContext.getContentResolver(), uriList);
                    }
                    // The result comes back to the activity with request code 9900
                    try {
                        // No listener callback fires on this path, so page and list updates depend
                        // on the activity handling request code 9900.
                        mContext.startIntentSenderForResult(pendingIntent.getIntentSender(), 9900, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                // Otherwise ask for confirmation before deleting
                else {
                    // Captured once for the dialog text; the external branch also uses it to find
                    // the file by name in the picked tree.
                    final String name = mFiles.get(position).FileName;
                    final boolean IsExt = mFiles.get(position).IsExternal;
                    Activity MScontext = mContext;

                    new AlertDialog.Builder(MScontext, R.style.dialogTheme)
                            .setTitle(MScontext.getResources().getString(R.string.space_photo_confirm_deletion_title)).setMessage(MScontext.getResources().getString(R.string.deletion_are_you_sure) + " " + name).setIcon(R.drawable.ic_delete).setPositiveButton(MScontext.getResources().getString(R.string.space_photo_confirm_deletion_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        boolean IsAllowedStreamPrev = false, IsAllowedStreamCurrent = false;
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MScontext);
                                        IsAllowedStreamCurrent = sharedPref.getBoolean("checkBoxSaveOnExternal", false);
                                        IsAllowedStreamPrev = sharedPref.getBoolean("checkBoxSaveOnHiddenInternal", false);
                                        // Re-read when the user confirms, so it reflects the list
                                        // at that moment rather than at the time of the first
                                        // click.
                                        SquareViewItem fileToDelete = mFiles.get(position);
                                        boolean IsDeleted;
                                        if (fileToDelete.IsExternal == true) {
                                            SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(MScontext);
                                            // The external folder is stored as a tree URI string
                                            // under UriDir; an empty string leaves the URI null.
                                            final String tempExtDir = settings.getString("UriDir", "");
                                            final Uri uriExternalRecording;
                                            if (!tempExtDir.equals("")) {
                                                uriExternalRecording = Uri.parse(tempExtDir);
                                            } else {
                                                uriExternalRecording = null;
                                            }
                                            // findFile matches by display name inside the picked
                                            // tree. If no match is found, video is null, and the
                                            // exception from isFile lands in the outer catch,
                                            // which reports spacephoto_error_deletion.
                                            DocumentFile pickedDir = DocumentFile.fromTreeUri(MScontext, uriExternalRecording);
                                            DocumentFile video = pickedDir.findFile(name);
                                            if (video.isFile()) {
                                                IsDeleted = video.delete();
                                                if (IsDeleted == true) {
                                                    // deleted
                                                    mPosition = position;
                                                    if (mPosition > 0) mPosition -= 1;
                                                    if (onClickListener != null) {
                                                        onClickListener.onAddDeletedEvent(mPosition);
                                                    }
                                                } else {
                                                    //not deleted
                                                    String deletionfailed = MScontext.getResources().getString(R.string.gallery_adapter_deletion_failed);
                                                    // The listener call is wrapped so a failure inside
                                                    // it cannot reach the outer catch and report a
                                                    // second error.
                                                    try {
                                                        if (onClickListener != null) {
                                                            onClickListener.onPrintNotDeletedEvent(deletionfailed);
                                                        }
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            } else {
                                                //not deleted
                                                String deletionfailed = MScontext.getResources().getString(R.string.gallery_adapter_deletion_failed);
                                                try {
                                                    if (onClickListener != null) {
                                                        onClickListener.onPrintNotDeletedEvent(deletionfailed);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        } else {
                                            // IsUri selects a content-resolver delete through the
                                            // item's uri; otherwise the item is treated as a file
                                            // path.
                                            if (fileToDelete.IsUri) {
                                                try {
                                                    // A failed content delete is logged and goes on to
                                                    // the outer catch, which reports the error.
                                                    MScontext.getContentResolver().delete(fileToDelete.uri, null, null);
                                                } catch (Exception e) {
                                                    Log.e(TAG, e.toString());
                                                    throw e;
                                                }
                                            } else {

                                                // File.delete signals failure by returning false
                                                // rather than throwing, which is why the result is
                                                // checked on the next line.
                                                File fdelete = new File(fileToDelete.AbsolutePath);
                                                IsDeleted = fdelete.delete();
                                                // A file left in place goes to the outer catch, which reports the error
                                                if (!IsDeleted) throw new Exception("not deleted: " + fileToDelete.AbsolutePath);
                                                // Built from the full AbsolutePath plus the
                                                // file_deleted string; the content-URI branch sends
                                                // no such message.
                                                String deletionstring = "Motion Detection" + " - " + fileToDelete.AbsolutePath + " " + MScontext.getString(R.string.file_deleted);
                                                try {
                                                    if (onClickListener != null) {
                                                        onClickListener.onPrintAfterDeletedEvent(deletionstring);
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            // Same index step as the external branch, from the
                                            // deleted page. It runs for both the content-URI and
                                            // the plain-file case, once the delete went through.
                                            mPosition = position;
                                            if (mPosition > 0) mPosition -= 1;
                                            if (onClickListener != null) {
                                                onClickListener.onAddDeletedEvent(mPosition);
                                            }

                                        }
                                    } catch (Exception e) {
                                        // Any exception in the confirm handler, including those
                                        // rethrown or thrown on purpose above, ends here with one
                                        // generic error message and skips onAddDeletedEvent.
                                        String deletionfailed = MScontext.getResources().getString(R.string.spacephoto_error_deletion);
                                        try {
                                            if (onClickListener != null) {
                                                onClickListener.onPrintNotDeletedEvent(deletionfailed);
                                            }
                                        } catch (Exception ee) {
                                        }
                                    }
                                    // The dismiss runs only when the dialog is still showing and
                                    // the activity is not finishing; any exception is logged and
                                    // not rethrown.
                                    try {
                                        if (MScontext != null) {
                                            if (dialog != null) {
                                                if (((Dialog) dialog).isShowing()) {
                                                    if (!MScontext.isFinishing()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }

                                }
                            })
                            .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                // Cancelling reports deletion_canceled through
                                // onPrintNotDeletedEvent, the same callback used for failed
                                // deletes.
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String deletioncanceled = MScontext.getResources().getString(R.string.deletion_canceled);
                                    try {
                                        if (onClickListener != null) {
                                            onClickListener.onPrintNotDeletedEvent(deletioncanceled);
                                        }
                                    } catch (Exception e) {
                                    }
                                    try {
                                        if (MScontext != null) {
                                            if (dialog != null) {
                                                if (((Dialog) dialog).isShowing()) {
                                                    if (!MScontext.isFinishing()) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }

                                }
                            }).create().show();

                }
            } catch (Exception e) {
            }

        });
        // Toggles a details overlay with name, date, size and pixel size; each time it is shown,
        // the texts are filled again from the current list entry.
        btninfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (IsTextHide) {
                    try {
                        SquareViewItem fileitem = mFiles.get(position);
                        TextView txtname = itemView.findViewById(R.id.txtname);
                        txtname.setText(mContext.getString(R.string.space_details_title) + " " + fileitem.FileName);
                        txtname.setVisibility(View.VISIBLE);
                        TextView txtdate = (TextView)
                                itemView.findViewById(R.id.txtdate);
                        txtdate.setText(mContext.getString(R.string.space_details_date) + " " + fileitem.LastModDate);
                        TextView txtsize = (TextView)
                                itemView.findViewById(R.id.txtsize);
                        txtsize.setText(mContext.getString(R.string.space_details_size) + " " + fileitem.File_size);
                        try {
                            TextView txtres = (TextView)
                                    itemView.findViewById(R.id.txtres);
                            // inJustDecodeBounds reads only the image header and allocates no
                            // pixel memory, filling outWidth and outHeight. Worked example: a 1920
                            // by 1080 JPEG shows the resolution label followed directly by
                            // "1920X1080", with no space after the label.
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(fileitem.AbsolutePath, bmOptions);
                            int mWidth = bmOptions.outWidth;
                            int mheight = bmOptions.outHeight;
                            txtres.setText(mContext.getString(R.string.space_details_resolution) + mWidth + "X" + mheight);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }

                        LinearLayout layout = (LinearLayout)
                                itemView.findViewById(R.id.layouttext);
                        layout.setVisibility(View.VISIBLE);
                        // Raises the overlay above its siblings in the parent, so it is drawn over
                        // the PhotoView.
                        layout.bringToFront();
                    } catch (Exception e) {
                    }
                    IsTextHide = false;
                } else {
                    LinearLayout layout = (LinearLayout)
                            itemView.findViewById(R.id.layouttext);
                    // INVISIBLE hides the overlay but keeps its layout space, and its texts remain
                    // set until the next time it is shown.
                    layout.setVisibility(View.INVISIBLE);
                    IsTextHide = true;
                }
            }
        });
        // Shares the file at the captured position through a FileProvider content URI, so the
        // receiving app never sees a file path.
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The grant flag lets the receiving app read the content URI without holding
                    // storage permission itself.
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    String tmpfilename = mFiles.get(position).AbsolutePath;
                    File fc = new File(tmpfilename);
                    // The authority has to match a FileProvider declared for this app. A path
                    // outside its configured roots throws IllegalArgumentException, which the
                    // empty catch below swallows.
                    Uri uriToImage = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", fc);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                    String fileExtension = tmpfilename.substring(tmpfilename.lastIndexOf("."));

                    // Always shared as a JPEG picture, the only kind the image gallery lists
                    String file_type = "image/jpeg";

                    // setDataAndType sets the URI as the intent data alongside the MIME type, in
                    // addition to the EXTRA_STREAM extra.
                    shareIntent.setDataAndType(uriToImage, file_type);
                    // When no installed app accepts the intent, nothing happens and the user gets
                    // no message.
                    if (shareIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(shareIntent);
                    }

                } catch (Exception e) {
                }
            }
        });
        // Returned as the page key that isViewFromObject compares against.
        return itemView;
    }

    /**
     * The object is the view returned by instantiateItem, so removing it undoes the addView done
     * there.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

}
