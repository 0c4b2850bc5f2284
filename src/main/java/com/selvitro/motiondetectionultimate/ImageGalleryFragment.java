/*
 * Shows the saved JPEG images in a pinch-zoomable grid and lets the user multi-select them to
 * share or delete. Each time the fragment resumes, it reads the save-location preferences and
 * checks the stored tree URI. It then passes through a gallery permission check into
 * RestartAdapter, which reloads mFiles and rebuilds the layout manager, adapter, animator and
 * click listeners. Selecting items starts ActionModeCallback. Its delete path confirms through one
 * or two dialogs and then runs deleteProcess off the main thread, which reloads the grid when it
 * finishes. RestartAdapter depends on onCreateView having set recyclerView and rootView, and every
 * path shares mFiles, mAdapter, actionMode and mContext.
 */
package com.selvitro.motiondetectionultimate;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.selvitro.motiondetectionultimate.SpaceProj.SpacePhotoActivity;
import com.selvitro.motiondetectionultimate.utils.MultiselectUtils;
import com.selvitro.motiondetectionultimate.utils.PermissionsUtil;
import com.selvitro.motiondetectionultimate.zoomablerecycler.GridAdapter;
import com.selvitro.motiondetectionultimate.zoomablerecycler.ZoomItemAnimator;
import com.selvitro.motiondetectionultimate.zoomablerecycler.ZoomingRecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that a denied storage request can send the user to
 * the app settings screen.
 */
public class ImageGalleryFragment extends Fragment implements EasyPermissions.PermissionCallbacks  {

    // SharedPreferences for accessing preferences
    public SharedPreferences mSharedPreferences;
    /**
     * The grid items loaded by RestartAdapter, in grid order; adapter selection positions are
     * indexes into this list, and each reload reassigns it.
     */
    public ArrayList<SquareViewItem> mFiles;
    /**
     * Rebuilt on every reload; long clicks are ignored while it is running.
     */
    public ZoomItemAnimator itemAnimator ;
    /**
     * Read by the scale-end listener to learn the column count left after a pinch.
     */
    public GridLayoutManager layoutManager;
    public GridAdapter mAdapter;
    /**
     * Created at the end of RestartAdapter; the click listeners only read it when an item is
     * clicked, by which time it is set.
     */
    public ActionModeCallback actionModeCallback;
    /**
     * Non-null only while the contextual selection bar is shown; onDestroyActionMode sets it back
     * to null.
     */
    public ActionMode actionMode;
    public ZoomingRecyclerView recyclerView;
    /**
     * Time of the last pinch end; a long click less than 500 ms later is ignored, so the long
     * press that ended a pinch does not also select an item.
     */
    public long mLastClickTime = 0;
    /**
     * Column count of the grid, read from the "GridImageSpanCount" preference with 3 as the
     * default.
     */
    public int spanCount = 3;

    /**
     * Set in onAttach and cleared in onDetach; several methods fetch it again through getContext
     * when it is null.
     */
    public Context mContext = null;
    /**
     * Floating button whose tap reloads the grid directly through RestartAdapter.
     */
    public FloatingActionButton fab= null;

    /**
     * Fragments need a public no-argument constructor so that the framework can recreate them.
     */
    public ImageGalleryFragment(){
        Environment.getExternalStorageDirectory().toString();
    }

    /**
     * Passed to FileUtil.findImageFilesInDirectory; onResume sets it to 4, 2 or 1 from the
     * save-location preferences.
     */
    public int mFileSaveLocation = 1;
    /**
     * Request code used when the system trash or delete confirmation is launched from
     * deleteProcess.
     */
    public int REQUEST_PERM_DELETE = 998;
    /**
     * Mirrors the "checkBoxSaveOnExternal" preference; onResume clears both when no tree URI is
     * stored.
     */
    public boolean IsSaveOnExternal = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so that code running before onCreateView, or in callbacks, has a context to use.
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }


   /**
    * EasyPermissions calls this method again once request 2015 is fully granted, so the grid loads
    * without waiting for another resume.
    */
   @AfterPermissionGranted(2015)
    private void RestartAdapterWithPermission()
    {
        try {
            Activity activity = getActivity();
            // Stops before requesting permissions or touching views when the fragment has no
            // activity or the activity is finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            if (mContext == null) {mContext = getContext(); }
            String[] perm;
            // The set of permissions depends on the context passed in, so a context must be
            // present at this point.
            perm = PermissionsUtil.GetPermissionStringsGallery(mContext);

            if (EasyPermissions.hasPermissions(mContext, perm))
            {
                RestartAdapter();
            }
            else
            {
                // Uses the same request code as the annotation above; a denial ends up in
                // onPermissionsDenied.
                EasyPermissions.requestPermissions(this, "We need External Storage Permissions to view the images", 2015, perm);
            }
        }
        catch (Exception e) {
            // Any failure is only logged, and the grid keeps whatever adapter it already had.
            Log.e("motiondetectionTAG",e.toString());
        }
    }

    /**
     * Rebuilds the whole grid from disk: reloads mFiles, then replaces the layout manager,
     * adapter, animator and listeners. It needs recyclerView and rootView from onCreateView and a
     * non-null mContext. onResume, the floating button and the end of deleteProcess all call it.
     */
    public void RestartAdapter(){

        // Retrieving files with directory with all the sharedPreferences
        mFiles = FileUtil.findImageFilesInDirectory(new String[]{"jpg"}, mContext, mFileSaveLocation);

        if (mFiles.size() == 0)
        {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);
        }

        // The old adapter and layout manager are detached before the new ones are attached, so no
        // view of the previous adapter remains bound.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        // Try to get the spanCount from the preferences of the apps
        if (mSharedPreferences == null)
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The pinch listener below stores the span count under this key, so the zoom level
        // survives reloads and restarts.
        spanCount = mSharedPreferences.getInt("GridImageSpanCount", 3);
        // Create a layout manager using the required span count
        layoutManager = new GridLayoutManager(mContext, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        // create the required Adapter
        mAdapter = new GridAdapter(mContext, rootView, mFiles, spanCount, false);
        // Stable ids let the RecyclerView match item views by id across data changes.
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);

        // Runs when a pinch zoom ends.
        recyclerView.setOnScaleEndListener(new ZoomingRecyclerView.OnScaleEndListener() {
            @Override
            public void onScaleEndListener() {
                // Takes the span count that the layout manager has after the pinch.
                int spancount = layoutManager.getSpanCount();
                if (mSharedPreferences == null)
                    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                // commit writes synchronously, so the next RestartAdapter already reads the new
                // column count.
                mSharedPreferences.edit().putInt("GridImageSpanCount", spancount).commit();
                // Keeps the adapter's own column count in step with the grid.
                mAdapter.mSpanCount = spancount;
                // Stamps the time so that onItemLongClick can reject the long press that finished
                // the pinch.
                mLastClickTime = SystemClock.elapsedRealtime();
            }
        });
        // Create the animator
        itemAnimator = new ZoomItemAnimator();
        // Binds the new animator to this recycler view; it must run after the adapter is attached.
        itemAnimator.setup(recyclerView);

        // The view is the same size for each view (and changes only during ZoomingRecyclerView
        // events) so tell the RecyclerView it needn't check for resizes after each item is
        // added/removed
        recyclerView.setHasFixedSize(true);


        // A tap either changes the selection, while one exists, or opens the image viewer.
        mAdapter.onClickListener = new GalleryAdapter.OnClickListener() {
            @Override
            public void onItemClick(int position) {

                // Once at least one item is selected, taps toggle selection instead of opening
                // images, and the action mode is started if it is not running.
                if (mAdapter.getSelectedItemCount() > 0) {
                    if (actionMode == null) {
                        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                        actionMode = appCompatActivity.startSupportActionMode(actionModeCallback);
                    }

                    mAdapter.toggleSelection(position);
                    int selectedCount = mAdapter.getSelectedItemCount();
                    // Deselecting the last item finishes the mode, which clears the selection and
                    // nulls actionMode in onDestroyActionMode.
                    if (selectedCount == 0) {
                        actionMode.finish();
                    } else {
                        // The bar title is the selection count, for example "3" after three items
                        // are picked.
                        actionMode.setTitle(String.valueOf(selectedCount));
                        actionMode.invalidate();
                    }
                }

                else
                {
                    String.valueOf(position);

                    // Passes the tapped path, every path in grid order and the tapped index to
                    // SpacePhotoActivity.
                    Intent intent = new Intent(mContext, SpacePhotoActivity.class);
                    String filename = mFiles.get(position).AbsolutePath;

                    intent.putExtra("FileName",filename);

                    String []filesName = new String[mFiles.size()];
                    for (int i = 0; i < mFiles.size(); i++) {
                        filesName[i] = mFiles.get(i).AbsolutePath;
                    }
                    intent.putExtra("FilesName", filesName);
                    intent.putExtra("position", position);
                    mContext.startActivity(intent);
                }

            }

            // A long click is the way into selection mode when nothing is selected yet.
            @Override
            public void onItemLongClick(int position) {

                final long SPAM_PREVENTION_DELAY = 500;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                // Example: a pinch ends at 10,000 ms and a long click arrives at 10,300 ms; 300 is
                // less than 500, so the click is dropped.
                if (elapsedRealtime - mLastClickTime < SPAM_PREVENTION_DELAY) {
                    return;
                }

                // Selection is not changed while the zoom animation is running or a pinch is in
                // progress.
                if (!itemAnimator.isRunning()) {
                    if (!recyclerView.mIsScaling) {
                        if (actionMode == null) {
                            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                            actionMode = appCompatActivity.startSupportActionMode(actionModeCallback);
                        }

                        mAdapter.toggleSelection(position);
                        int selectedCount = mAdapter.getSelectedItemCount();
                        if (selectedCount == 0) {
                            actionMode.finish();
                        } else {
                            actionMode.setTitle(String.valueOf(selectedCount));
                            actionMode.invalidate();
                        }
                    }
                }
            }
        };

        // Built last; the listeners above only read the field when they fire.
        actionModeCallback = new ActionModeCallback();
    }

    /**
     * Drives the contextual bar shown during multi-select, with delete, share and select-all
     * items.
     */
    public final class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Tints the system bar while the mode is active; onDestroyActionMode restores the
            // primary color.
            MultiselectUtils.setSystemBarColor(ImageGalleryFragment.this, R.color.colorDarkBlue2);
            mode.getMenuInflater().inflate(R.menu.menu_delete_image, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed on invalidate.
            return false;
        }

        /**
         * Handles the three bar items and returns false for any other item, so the framework can
         * pass it on.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Get the list of selected items by their id
            if (item.getItemId() == R.id.action_delete) {

                // The context can be null after a detach, so it is fetched again before any dialog
                // is built.
                if (mContext == null) {
                    mContext = getContext();
                }

                AlertDialog dialog = null;
                if (mContext != null) {
                    final ArrayList<SquareViewItem> listSquare = mFiles;
                    if (mAdapter != null) {
                        final List<Integer> selectedItems = mAdapter.getSelectedItems();

                        // Built as prefix + count + suffix; with 5 items selected, the count part
                        // is "5".
                        String message = getString(R.string.imagegalelry_conform_deletion_message) + String.valueOf(selectedItems.size()) + getString(R.string.image_gallery_deletion_confirm_files);

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.dialogTheme);
                        builder.setTitle(R.string.imagegallery_confirm_deletion)
                                .setMessage(message)
                                .setIcon(R.drawable.ic_delete)
                                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Check in case we shouldn't allow deletion because it's risky
                                        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && (selectedItems.size() > 20 || (selectedItems.size() > 3 && selectedItems.size() == listSquare.size()))) {
                                            // A toast warns the user first, and a second, stronger
                                            // dialog then asks again.
                                            ToastMe(getResources().getString(R.string.deletion_all_files_blocked));

                                            FragmentActivity activity = getActivity();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.dialogExtraTheme);
                                            builder.setTitle(getResources().getString(R.string.askbeforemultipledeletion_title))
                                                    .setMessage("Are you sure? Deleting all files? ")
                                                    .setIcon(R.drawable.ic_delete)
                                                    .setPositiveButton(getResources().getString(R.string.button_label_confirm), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // In this branch, only the second dialog's confirm
                                                            // button starts the deletion.
                                                            DeletionParams params = new DeletionParams(selectedItems, listSquare);
                                                            new deleteProcess().execute(params);
                                                        }
                                                    })
                                                    .setNegativeButton(getResources().getString(R.string.button_label_cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                // Dismisses only a dialog that is still showing, on
                                                                // an activity that is not finishing. The cast
                                                                // expects mContext to be an Activity; any exception,
                                                                // including that cast failing, is only logged.
                                                                if (mContext != null && dialog != null && ((Dialog) dialog).isShowing() && !((Activity) mContext).isFinishing()) {
                                                                    dialog.dismiss();
                                                                }
                                                            } catch (Exception e) {
                                                                Log.e("motiondetectionTAG",e.toString());
                                                            }
                                                        }
                                                    }).create().show();
                                        }
                                        else
                                        {
                                            // Deleting our images
                                            DeletionParams params = new DeletionParams(selectedItems,listSquare);
                                            // execute runs doInBackground off the main thread and
                                            // then onPostExecute on the main thread.
                                            new deleteProcess().execute(params);
                                        }

                                        // The first dialog is dismissed in both branches; a second
                                        // dialog, if one was created, is already showing on its
                                        // own.
                                        try {
                                            if (mContext != null && dialog != null && ((Dialog) dialog).isShowing() && !((Activity) mContext).isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            Log.e("motiondetectionTAG",e.toString());
                                        }
                                    }
                                })
                                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (mContext != null && dialog != null && ((Dialog) dialog).isShowing() && !((Activity) mContext).isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            Log.e("motiondetectionTAG",e.toString());
                                        }
                                    }
                                });
                        // A dialog exists only when a context and an adapter are present;
                        // otherwise nothing is shown, but the mode still finishes.
                        dialog = builder.create();
                    }
                }

                if (dialog != null) {
                    dialog.show();
                }

                // The action mode ends as soon as the dialog is shown. The dialog keeps the
                // selectedItems list and listSquare that were captured above.
                mode.finish();
                // Returning true marks the delete item as handled.
                return true;
            } else if (item.getItemId() == R.id.action_share) {
                try {
                    // Share sends the selected files as content URIs through the system chooser
                    // flow.
                    List<Integer> selectedItems = mAdapter.getSelectedItems();

                    if (IsSaveOnExternal) {
                        String stringUri = PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
                        Uri uri = null;
                        if (!stringUri.equals("")) {
                            uri = Uri.parse(stringUri);
                        }
                        DocumentFile.fromTreeUri(mContext, uri);
                    }

                    // Creating a list of uris for our selected item
                    ArrayList<Uri> uris = new ArrayList<>();
                    String absolutePath = "";

                        // Walks the selection backwards, so the URIs end up in reverse selection
                        // order. The authority must match a FileProvider declared for the app.
                        for (int i = selectedItems.size() - 1; i >= 0; i--) {
                            try {
                                absolutePath = mFiles.get(selectedItems.get(i)).AbsolutePath;
                                File sharedFile = new File(absolutePath);
                                Uri contentUri = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", sharedFile);
                                uris.add(contentUri);
                            } catch (Exception e) {
                                e.toString();
                            }
                        }

                    // Initiating the intent to send the selected files
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    // Lets the receiving app read the content URIs put in EXTRA_STREAM.
                    sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    sendIntent.setType("image/jpeg");

                    // The intent starts only if some activity can handle it, which avoids an
                    // ActivityNotFoundException.
                    if (sendIntent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(sendIntent);
                    }



                } catch (Exception e) {
                    e.toString();
                }

                // Finishing the mode also clears the selection in onDestroyActionMode.
                mAdapter.clearSelections();
                mode.finish();

                mAdapter.clearSelections();
            } else if (item.getItemId() == R.id.gallerymenu_selectall) {
                // Toggles the selection of all items, then reads the resulting count for the
                // title.
                mAdapter.toggleAllSelection();
                int selectedCount = mAdapter.getSelectedItemCount();

                // When no mode is active, one is started and item 0 is toggled; if that leaves
                // nothing selected, the new mode is finished again.
                if (actionMode == null) {
                    Log.e("motiondetectionTAG", "Major error - action mode was null line 281 GallerFragment");

                    AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                    actionMode = appCompatActivity.startSupportActionMode(actionModeCallback);

                    int position = 0;
                    mAdapter.toggleSelection(position);
                    int toggledCount = mAdapter.getSelectedItemCount();
                    if (toggledCount == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.setTitle(String.valueOf(toggledCount));
                        actionMode.invalidate();
                    }
                }

                // The title shows the count read right after toggling all items.
                actionMode.setTitle(String.valueOf(selectedCount));
                actionMode.invalidate();
            }
            else
                return false;

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and nulls actionMode, so the next selection starts a new mode;
            // then restores the bar color.
            if (mAdapter != null) {
                mAdapter.clearSelections();
            }
            actionMode = null;
            MultiselectUtils.setSystemBarColor(ImageGalleryFragment.this, R.color.colorPrimary);
        }
    }

    /**
     * Set in onCreateView and handed to each new GridAdapter.
     */
    public View rootView ;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.image_gallery_fragment_menu, container, false);

        if (mContext == null) {
            mContext = getContext();
        }

        // RestartAdapter uses this view, so it must be found here before onResume triggers the
        // first load.
        recyclerView = rootView.findViewById(R.id.image_recycler_view);

        fab = rootView.findViewById(R.id.fab);
        // The button is drawn at 70% opacity with an orange ripple.
        fab.setAlpha(0.7f);
        fab.setRippleColor(getResources().getColor(R.color.orange));
        if(fab != null) fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RestartAdapter();
            }
        });
        return rootView;
    }

    /**
     * Nothing to do here: EasyPermissions reruns the annotated RestartAdapterWithPermission once
     * all permissions are granted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * Shows a long toast and logs the message at error level. It does nothing when the fragment is
     * detached or the activity is finishing, and any exception is swallowed.
     */
    public void ToastMe(String message) {
        try {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            Log.e("motiondetectionTAG",message);
        } catch (Exception e) {
            e.toString();
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the context so that later callbacks either fetch a fresh one or skip their work.
        mContext = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        menuItem.getItemId();

        if (mAdapter == null)
            return true;

        if (mAdapter == null) {
            return true;
        }
        mAdapter.toggleAllSelection();
        int selectedCount = mAdapter.getSelectedItemCount();

        // startSupportActionMode can return null, hence the check below before setting the title.
        if (actionMode == null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            actionMode = appCompatActivity.startSupportActionMode(actionModeCallback);
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedCount));
            actionMode.invalidate();
        }

        return true;
    }

    // The global menu member
    public Menu mainMenu = null;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items already in the menu, so only the select-all menu inflated
        // here is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_selectall_image, menu);
        // Keeps a reference to the inflated options menu.
        mainMenu = menu;
    }
    /**
     * Reads the save-location preferences every time the fragment becomes visible, so changes made
     * elsewhere take effect, and then reloads the grid.
     */
    @Override
    public void onResume() {

        super.onResume();
        if (mContext == null) {
            mContext = getContext();
        }
        android.os.Environment.getExternalStorageDirectory().toString();
        String acquiredPath = "";
        mSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal",false);

        // The media-store preference wins over the external one; with both set, the location
        // becomes 4.
        if (mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore",false)) {
            mFileSaveLocation = 4;
        } else if (IsSaveOnExternal) {
            mFileSaveLocation = 2;
        } else {
            mFileSaveLocation = 1;
        }

        // Before we make sure that our directory still exists let's check
        if (IsSaveOnExternal) {
            // Double checking for context
            if (mContext == null) { mContext = getContext(); }


            // Restore the saved tree uri of the external directory
            String stringUri = PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
            Uri uriRestored = null;
            if (!stringUri.equals("")) {
                uriRestored = Uri.parse(stringUri);
            }

            // With no stored tree URI, the external option is turned off and saved, and the user
            // is asked to pick the directory again.
            if (uriRestored == null) {
                mSharedPreferences.edit().putBoolean("checkBoxSaveOnExternal",false).commit();
                IsSaveOnExternal = false;
                ToastMe(getResources().getString(R.string.reselect_external_directory));
            } else {
                acquiredPath = FileUtil.getDirectoryPathFromUri(mContext, uriRestored);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                acquiredPath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES;
            } else {
                acquiredPath = Environment.getExternalStorageDirectory().toString() + File.separator;
            }
        }
        // Reloading happens last, after the location and the external flag have been settled.
        RestartAdapterWithPermission();
    }

    /**
     * Deletes the selected files off the main thread; onPostExecute then shows a result message
     * and reloads the grid.
     */
    public final class deleteProcess extends AsyncTask<DeletionParams, Void, ArrayList<SquareViewItem>> {

        /**
         * Written in doInBackground and read in onPostExecute; an empty string means no toast is
         * shown, which is always the case from API 30 on.
         */
        String FinalMessage = "";
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected ArrayList<SquareViewItem> doInBackground(DeletionParams... params) {

            // Starts as true and turns false on the first failed or throwing deletion.
            boolean hasDeletedAll = true;
            List<Integer> selectedItems = params[0].list;
            List<SquareViewItem> listSquare = params[0].listSquare;
            if (mContext == null) {
                mContext = getContext();
            }

            try {
                // From API 30 on, media-store items are collected into one system request and
                // removed from selectedItems, leaving only the rest for the loop below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    ArrayList<Uri> urisToModify = new ArrayList<>();

                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        SquareViewItem item = mFiles.get(selectedItems.get(i));
                        if (!item.IsExternal) {
                            urisToModify.add(item.uri);
                            Objects.toString(item.uri);
                            // remove(int) removes by position, not by value, and walking backwards
                            // keeps the remaining positions valid. Example: [2,5,7] with item 5 in
                            // the media store leaves [2,7].
                            selectedItems.remove(i);
                        }
                    }

                    if (urisToModify.size() > 0) {

                        PendingIntent pi = null;
                        try {
                            // The trash request moves the files to the system trash after the user
                            // confirms; if creating it throws, a permanent delete request is tried
                            // instead.
                            pi = MediaStore.createTrashRequest(mContext.getContentResolver(), urisToModify, true);
                        } catch (Exception e) {
                            Log.e("motiondetectionTAG", e.toString());
                            try {
                                pi = MediaStore.createDeleteRequest(mContext.getContentResolver(),urisToModify);
                            }catch (Exception ex){
                                Log.e("motiondetectionTAG", ex.toString());
                            }
                        }

                        if (pi != null) {
                            try {
                                IntentSender intentSender = pi.getIntentSender();
                                if (intentSender != null) {
                                    // Launches the system confirmation under REQUEST_PERM_DELETE.
                                    startIntentSenderForResult(intentSender, REQUEST_PERM_DELETE, null, 0, 0, 0, null);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                Log.e("motiondetectionTAG", e.toString());
                                // A failure to launch the confirmation counts as an incomplete
                                // deletion.
                                hasDeletedAll = false;
                            }
                        }
                    }
                }

                // Try to remove all the files from the disc
                DocumentFile documentFile = null;
                // Backwards over whatever selection is left. Each index is resolved against
                // listSquare, which is the same list object as mFiles when the dialog was built.
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    // Each item has its own try, so one failure does not stop the remaining
                    // deletions.
                    try {
                        boolean deleted = false;
                        SquareViewItem item  = listSquare.get(selectedItems.get(i));
                        // The tree document for "UriDir" is resolved once and reused for every
                        // external item after it.
                        if (item.IsExternal) {
                            if (documentFile == null) {

                                // Try to get the external
                                String stringUri = PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
                                Uri uriRestored = null;
                                if (!stringUri.equals("")) {
                                    uriRestored = Uri.parse(stringUri);
                                }
                                documentFile = DocumentFile.fromTreeUri(mContext, uriRestored);
                            }

                            String filename = listSquare.get(selectedItems.get(i)).FileName;
                            // Looks the file up by name inside the tree. If no such file exists,
                            // findFile returns null, and the resulting exception is caught below
                            // and counted as a failure.
                            deleted = documentFile.findFile(listSquare.get(selectedItems.get(i)).FileName).delete();

                            if (hasDeletedAll == true && deleted == false)
                                hasDeletedAll = false;
                            Objects.toString(selectedItems.get(i));
                            String.valueOf(deleted);
                        }
                        else {
                            // Items known by URI are deleted through the FileUtil helper, and
                            // plain paths with File.delete.
                            if (item.IsUri) {
                                deleted = FileUtil.deleteImageCREntryForFilePathNoID2(mContext, item.uri, item.AbsolutePath);
                                if (hasDeletedAll == true && deleted == false)
                                    hasDeletedAll = false;
                            } else {

                                File tempFile = new File(item.AbsolutePath);
                                deleted = tempFile.delete();
                                if (hasDeletedAll == true && deleted == false)
                                    hasDeletedAll = false;
                            }
                        }
                    } catch (Exception e) {
                        e.toString();
                        // The item that threw counts as not deleted.
                        hasDeletedAll = false;
                    }
                }
            } catch (Exception e) {
                e.toString();
                // An exception outside the per-item loop also marks the run as incomplete.
                hasDeletedAll = false;
            }

            // Creating our descriptive message
            String message = "";
            try {
                // Below API 30 the files were deleted directly, so report the result
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Handling our message logic here
                    if (hasDeletedAll) {
                        message = mContext.getResources().getString(R.string.askbeforemultipledeletion_message_succeeded);
                    } else {
                        // Falls back to a literal text when the context is gone.
                        message = mContext != null ? mContext.getResources().getString(R.string.askbeforemultipledeletion_message_error) : "Some errors happened while deletion";
                    }
                }

            }catch (Exception e){
                Log.e("motiondetectionTAG",e.toString());
            }
            FinalMessage = message;

            // onPostExecute does not use the result; it relies on FinalMessage and reloads from
            // disk.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<SquareViewItem> result) {

            // The toast and the reload need a live context and activity, so both are skipped after
            // a detach or destroy.
            if(mContext == null ||getActivity() == null || getActivity().isDestroyed()) {
                return;
            }
            try {

                Activity activity = (Activity) mContext;
                if (activity.isFinishing()) {
                    return;
                }

                if (!FinalMessage.equals(""))
                    ToastMe(FinalMessage);
            }
            catch (Exception e) {
                Log.e("motiondetectionTAG", e.toString());
            }

            // Reloads from disk so that the grid reflects whatever was deleted.
            RestartAdapterWithPermission();
        }
    }
    /**
     * Bundles the selected positions with the list those positions index into, for deleteProcess.
     */
    public final class DeletionParams {
        /**
         *
         * @param list List of ints with the selected items
         * @param listSquare List of the square files

         */
        public DeletionParams(List<Integer> list, List<SquareViewItem> listSquare){
            this.list = list;
            this.listSquare = listSquare;
        }

        public List<Integer> list;
        public List<SquareViewItem> listSquare;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and
        // rerun the annotated method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

        // A permission denied with "don't ask again" can no longer be requested, so the app
        // settings screen is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
