/*
 * Shows recorded videos in a pinch-zoomable grid, opens a tapped video in a pager viewer, lets the
 * user multi-select videos and delete them, and on Android 11 and later offers a one-time import
 * of older files. onCreateView inflates rootView and loads preferences, onViewCreated wires the
 * two floating buttons, and onResume turns the storage checkboxes into mFileSaveLocation before
 * reloading through RestartAdapterWithPermission and RestartAdapter. Selection runs a support
 * ActionMode whose delete action starts deleteProcess; that task sends MediaStore items to a
 * system trash or delete request, deletes other files directly, and then reloads the grid.
 * onActivityResult handles the system delete confirmation and the folder pick that removes
 * .nomedia before the import service starts. When the view is destroyed, unbindDrawables nulls
 * every view-bound field, so these fields are only valid between view creation and view
 * destruction.
 */
package com.selvitro.motiondetectionultimate;

import android.Manifest;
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
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.selvitro.motiondetectionultimate.IntentService.FileUtilAndroid11IntentService;
import com.selvitro.motiondetectionultimate.SpaceProj.SpaceVideoActivity;
import com.selvitro.motiondetectionultimate.utils.MultiselectUtils;
import com.selvitro.motiondetectionultimate.utils.PermissionsUtil;
import com.selvitro.motiondetectionultimate.zoomablerecycler.GridAdapter;
import com.selvitro.motiondetectionultimate.zoomablerecycler.ZoomItemAnimator;
import com.selvitro.motiondetectionultimate.zoomablerecycler.ZoomingRecyclerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class GalleryFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Log tag used by every Log.e call in this fragment.
     */
    public String TAG = "motiondetectionTAG";
    /**
     * Request code sent with the MediaStore trash or delete IntentSender; onActivityResult matches
     * it and reloads the grid when the result is RESULT_OK.
     */
    public int REQUEST_PERM_DELETE = 2229;
    public ZoomingRecyclerView recyclerView;
    public GridAdapter mAdapter;
    /**
     * Items currently in the grid. The adapter is built on this list, click positions index into
     * it, and deleteProcess reads the selected items through those positions.
     */
    public ArrayList<SquareViewItem> mFiles;
    public GridLayoutManager layoutManager;
    /**
     * Set in onResume to a value from 1 to 5 according to the storage checkboxes, then handed to
     * FileUtil.findVideoFilesInDirectory to choose where to look.
     */
    public int mFileSaveLocation = 1;
    public FloatingActionButton fab = null;
    public FloatingActionButton fabImport = null;
    public SharedPreferences mSharedPreferences;
    public Context mContext = null;
    public View rootView;
    /**
     * Grid column count. It is read from "GridVideoSpanCount" with a default of 2 and written back
     * after each pinch gesture.
     */
    public int spanCount = 2;
    public boolean IsSaveOnExternal = false;
    public boolean IsSaveOnInternalHidden = false;
    public boolean IsSaveOnExternalMediaStore = false;
    public ZoomItemAnimator itemAnimator;
    /**
     * Stamped when a pinch ends. Long clicks that arrive within 500 ms of this time are ignored,
     * so the end of a scale gesture does not start a selection.
     */
    public long mLastClickTime = 0;
    public Menu mainMenu;
    /**
     * IsHiddden and IsHideFromGallery both read "checkBoxHideFromGallery". The first can select
     * save location 5 in onResume; the second turns off the scoped MediaStore deletion path in
     * deleteProcess.
     */
    public boolean IsHiddden = false;
    public boolean IsHideFromGallery = false;
    /**
     * When true, scoped deletions move items to the trash; when false, they delete them outright.
     * Defaults to true.
     */
    public boolean IsAndroid11RecycleBinEnabled = true;
    public int mAdsStatus;
    /**
     * Each flag lets its permission request be shown at most once per fragment instance. After
     * that, the guarded method goes on to its work even without the permission.
     */
    public boolean IsRequestedOneTime = false;
    public boolean IsRequestedOneTimeImport = false;


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Non-null only while multi-select is active. onDestroyActionMode sets it back to null and
     * unbindDrawables clears it.
     */
    public ActionMode actionMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would never be called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Sets the import flag before anything else, so the import button stays hidden even if the
     * import later fails. It then tries to remove Movies/MDU/.nomedia on external storage. If the
     * file is absent or is deleted directly, the import service starts at once; otherwise a folder
     * picker takes over. It needs mSharedPreferences, fabImport and mContext to be set, so it can
     * only run after the view is created.
     */
    public void DeleteNoMediaAndImportFiles() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // commit writes synchronously, so onResume and onViewCreated read the flag as true
        // straight away.
        editor.putBoolean("IsImportPressedAndroid11", true).commit();
        fabImport.setVisibility(View.GONE);
        String noMediaFilePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_MOVIES + File.separator + "MDU" + File.separator + ".nomedia";
        File noMediaFile = new File(noMediaFilePath);
        if (noMediaFile.exists()) {

            // Stays false if delete throws, so an exception takes the same folder-picker path as a
            // plain false result.
            boolean deleted = false;
            try {
                deleted = noMediaFile.delete();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            try {
                // When .nomedia cannot be deleted directly, the user picks the folder and
                // onActivityResult deletes it through request 342, keeps the picked tree for the
                // import and starts the import service.
                if (!deleted) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View LayoutView = inflater.inflate(R.layout.selectexnomediaexplained, null);

                    alertDialogBuilder.setView(LayoutView);
                    alertDialogBuilder.setPositiveButton("Understood", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // The picker opens at Movies/MDU through EXTRA_INITIAL_URI, built from
                            // the app's FileProvider authority. The result comes back to
                            // onActivityResult under request code 342.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                            //Optional: you can specify initial URI for the folder that should be opened in the dialog
                            String folder = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_MOVIES + File.separator + "MDU";
                            File directory = new File(folder);

                            Uri uri = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", directory);
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            startActivityForResult(intent, 342);
                        }
                    });

                    alertDialogBuilder.show();

                } else {
                    Intent intentImport = new Intent(mContext, FileUtilAndroid11IntentService.class);
                    mContext.startService(intentImport);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Intent intentImport = new Intent(mContext, FileUtilAndroid11IntentService.class);
            mContext.startService(intentImport);
        }
    }

    /**
     * EasyPermissions calls this method again when request 2999 is granted, which retries the
     * import without another tap.
     */
    @AfterPermissionGranted(2999)
    private void DeleteNoMediaAndImportFilesWithPermissions() {
        try {
            Activity activity = getActivity();
            // Stops if the host activity is already finishing, so no dialog or service is started
            // for a dying screen.
            if (activity.isFinishing()) return;

            // The context falls back from the stored one, to the attached one, and finally to the
            // application-wide MotionApplication.context.
            if (mContext == null) {
                mContext = getContext();
            }
            if (mContext == null) {
                mContext = MotionApplication.context;
            }
            Context context = mContext;
            if (context == null) {
                context = MotionApplication.context;
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            List<String> perms = new ArrayList<String>();
            perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            String[] array = perms.toArray(new String[0]);
            // Only the first attempt asks for permission. A later attempt goes straight to the
            // import even if permission is still missing; a failed direct .nomedia delete then
            // leads to the folder picker.
            if (!EasyPermissions.hasPermissions(mContext, array) && !IsRequestedOneTimeImport) {
                IsRequestedOneTimeImport = true;
                EasyPermissions.requestPermissions(this, "External Storage Permission is needed to import old files",
                        2999, array);
            } else {
                DeleteNoMediaAndImportFiles();
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is the view that onCreateView returned, so these lookups search the same tree
        // as the view parameter.
        recyclerView = rootView.findViewById(R.id.recycler_view);

        fab = rootView.findViewById(R.id.fab);

        fab.setAlpha(0.7f);
        fab.setRippleColor(getResources().getColor(R.color.orange));
        if (null != fab) {
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When the grid is empty, shows setup hints first. In every case the tap
                    // reloads the list through the permission-checked path.
                    if (mFiles == null || mFiles.size() == 0) {
                        ToastMe("Can't see any files" + ":1. Run Permission Wizard (External Storage) 2. Setting:Special:Import old files");
                    }
                    RestartAdapterWithPermission();
                }
            });
        }

        fabImport = rootView.findViewById(R.id.fabImport);

        // The import button is shown only on Android 11 or later, and only until
        // DeleteNoMediaAndImportFiles has stored "IsImportPressedAndroid11". Confirming the dialog
        // starts the permission-checked import.
        final boolean IsImportPressedAndroid11 = mSharedPreferences.getBoolean("IsImportPressedAndroid11", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !IsImportPressedAndroid11) {
            fabImport = rootView.findViewById(R.id.fabImport);
            fabImport.setAlpha(0.7f);
            fabImport.setRippleColor(getResources().getColor(R.color.anna_brown));
            if (null != fabImport) {
                fabImport.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_menu_save).setTitle(R.string.galelr_Android11_import_title).setMessage(R.string.galelr_Android11_import_message).setPositiveButton("Import", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteNoMediaAndImportFilesWithPermissions();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(mContext, "Import was canceled", Toast.LENGTH_LONG).show();
                            }
                        }).show();

                    }
                });
            }
        } else {
            // On older versions, or once the import has been done, the button is hidden and gets
            // no listener.
            fabImport.setVisibility(View.GONE);

        }

    }


    @Override
    public void onResume() {
        // Preferences are read again on every resume, so changes made in settings take effect when
        // the user returns.
        super.onResume();
        if (mContext == null) mContext = getContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false);
        IsSaveOnInternalHidden = mSharedPreferences.getBoolean("checkBoxSaveOnHiddenInternal", false);
        IsSaveOnExternalMediaStore = mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false);
        IsHiddden = mSharedPreferences.getBoolean("checkBoxHideFromGallery", false);
        IsHideFromGallery = mSharedPreferences.getBoolean("checkBoxHideFromGallery", false);
        IsAndroid11RecycleBinEnabled = mSharedPreferences.getBoolean("pref_test_android11_recycle_bin", true); //recycle is true - delete is false
        String fileSeperator = java.io.File.separator;
        String folder = Environment.getExternalStorageDirectory() + fileSeperator;
        // The order sets precedence. The MediaStore choice wins, then hidden internal, then
        // external, then hide-from-gallery (only on Android 10 or later), and otherwise 1. For
        // example, MediaStore and external both checked gives 4. Only hide-from-gallery checked on
        // Android 9 gives 1.
        if (IsSaveOnExternalMediaStore) {
            mFileSaveLocation = 4;
        } else if (IsSaveOnInternalHidden) {
            mFileSaveLocation = 3;
        } else if (IsSaveOnExternal) {
            mFileSaveLocation = 2;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && IsHiddden) {
            mFileSaveLocation = 5;
        } else {
            mFileSaveLocation = 1;
        }

        final boolean IsImportPressedAndroid11 = mSharedPreferences.getBoolean("IsImportPressedAndroid11", false);
        // Hides the import button again on resume once the import has been pressed, or below
        // Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || IsImportPressedAndroid11) {
            fabImport.setVisibility(View.GONE);
        }
        // Every resume rebuilds the grid, so files added or removed elsewhere show up.
        RestartAdapterWithPermission();

    }

    /**
     * EasyPermissions calls this method again when request 1999 is granted, so the grid loads
     * right after the user accepts.
     */
    @AfterPermissionGranted(1999)
    private void RestartAdapterWithPermission() {
        try {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) return;

            if (mContext == null) {
                mContext = getContext();
            }
            if (mContext == null) {
                mContext = MotionApplication.context;
            }
            // The permission set comes from PermissionsUtil.GetPermissionStringsGallery and can
            // differ by context.
            String[] array = PermissionsUtil.GetPermissionStringsGallery(mContext);
            // The request is shown once per instance. After that, the grid loads with whatever
            // access the app has, which can mean an empty list.
            if (!EasyPermissions.hasPermissions(mContext, array) && !IsRequestedOneTime) {
                IsRequestedOneTime = true;
                EasyPermissions.requestPermissions(this, "External Storage Permission is needed to view the videos, Especially if you have re-installed this app",
                        1999, array);

            } else {
                RestartAdapter();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Rebuilds everything from scratch: file list, layout manager, adapter, pinch listener,
     * animator and click handlers. It runs after the permission check, after each deletion and
     * after a confirmed system delete. It needs recyclerView and rootView, so it must not run
     * after onDestroyView.
     */
    public void RestartAdapter() {
        // "txtextention" defaults to "mp4". Any other value is searched together with mp4; for
        // example, "avi" searches {"mp4", "avi"}.
        String txtExtention = mSharedPreferences.getString("txtextention", "mp4");

        if (txtExtention.equals("mp4")) {
            mFiles = FileUtil.findVideoFilesInDirectory(new String[]{"mp4"}, mContext, mFileSaveLocation);
        } else {
            mFiles = FileUtil.findVideoFilesInDirectory(new String[]{"mp4", txtExtention}, mContext, mFileSaveLocation);
        }

        // Detaches the old adapter and layout manager before the new ones are attached.
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);

        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        spanCount = mSharedPreferences.getInt("GridVideoSpanCount", 2);
        layoutManager = new GridLayoutManager(mContext, spanCount);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new GridAdapter(mContext, rootView, mFiles, spanCount, true);
        // RecyclerView only accepts setHasStableIds before the adapter has observers, so this call
        // must come before setAdapter.
        mAdapter.setHasStableIds(true);
        recyclerView.setAdapter(mAdapter);
        // When a pinch ends, the span count the gesture left on layoutManager is saved, given to
        // the adapter and stamped into mLastClickTime. The next rebuild then restores the same
        // zoom level.
        recyclerView.setOnScaleEndListener(new ZoomingRecyclerView.OnScaleEndListener() {
            @Override
            public void onScaleEndListener() {
                // This local spanCount hides the field of the same name, which is not updated
                // here.
                final int spanCount = layoutManager.getSpanCount();
                if (mSharedPreferences == null) {
                    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                }
                mSharedPreferences.edit().putInt("GridVideoSpanCount", spanCount).commit();
                mAdapter.mSpanCount = spanCount;
                mLastClickTime = SystemClock.elapsedRealtime();
            }
        });

        itemAnimator = new ZoomItemAnimator();
        itemAnimator.setup(recyclerView);


        // A new adapter starts with nothing selected, so any open action mode is closed and the
        // system bar colour is reset to match.
        mAdapter.clearSelections();
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            MultiselectUtils.setSystemBarColor(this, R.color.colorPrimary);
        }

        recyclerView.setHasFixedSize(true);

        // A tap toggles selection while at least one item is selected. Otherwise it opens the
        // viewer with the tapped path, every path in grid order and the tapped position, so the
        // viewer can page through the whole list.
        mAdapter.onClickListener = new GalleryAdapter.OnClickListener() {
            @Override
            public void onItemClick(int position) {
                if (mAdapter.getSelectedItemCount() > 0) {
                    if (actionMode == null) {
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            actionMode = activity.startSupportActionMode(actionModeCallback);
                        }
                    }
                    toggleSelection(position);
                } else {
                    Intent jumpActivityIntent = new Intent(mContext, SpaceVideoActivity.class);
                    jumpActivityIntent.putExtra("FileName", mFiles.get(position).AbsolutePath);

                    String[] listOfFiles = new String[mFiles.size()];
                    for (int i = 0; i < mFiles.size(); i++) {
                        listOfFiles[i] = mFiles.get(i).AbsolutePath;
                    }
                    jumpActivityIntent.putExtra("FilesName", listOfFiles);
                    jumpActivityIntent.putExtra("POSITION", position);
                    // mAdsStatus holds the status ordinal plus one
                    jumpActivityIntent.putExtra("AdsStatus", mAdsStatus - 1);
                    // Request 900 is ignored in onActivityResult, so returning from the viewer
                    // does not reload the grid. The onResume reload still happens.
                    startActivityForResult(jumpActivityIntent, 900);

                }

            }

            @Override
            public void onItemLongClick(int position) {
                // Example: a pinch ends at 10000 ms and a long click comes at 10300 ms. The
                // elapsed time is 300, which is under 500, so the click is dropped.
                long currentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = currentClickTime - mLastClickTime;
                if (elapsedTime < 500) return;

                // A long click is also ignored while the zoom animation runs or a scale gesture is
                // in progress.
                if (!itemAnimator.isRunning() && !recyclerView.mIsScaling) {
                    if (actionMode == null) {
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            actionMode = activity.startSupportActionMode(actionModeCallback);
                        }
                    }
                    toggleSelection(position);
                }
            }
        };
        // The listeners read actionModeCallback only when they fire, so creating it after
        // assigning them is enough for the first click.
        actionModeCallback = new ActionModeCallback();

    }

    /**
     * Pairs the selected positions with the list they index into. deleteProcess removes entries
     * from list as it handles them, so the caller's list is changed.
     */
    public final class DeletionParams {
        public List<Integer> list;
        public List<SquareViewItem> listSquare;

        public DeletionParams(List<Integer> list, List<SquareViewItem> listSquare) {
            this.list = list;
            this.listSquare = listSquare;
        }
    }

    /**
     * Runs deletion on an AsyncTask background thread. onPostExecute reports the result on the UI
     * thread and reloads the grid.
     */
    public final class deleteProcess extends AsyncTask<DeletionParams, Integer, Object> {
        /**
         * Stays empty when the scoped MediaStore path is used; an empty message means no toast.
         */
        public String FinalMessage = "";

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Object doInBackground(DeletionParams... param) {
            // Turns false when any direct deletion reports failure or throws.
            boolean success = true;

            List<Integer> list = param[0].list;
            List<SquareViewItem> listSquare = param[0].listSquare;

            if (null == mContext) mContext = getContext();
            if (mContext == null) {
                mContext = MotionApplication.context;
            }

            List<Uri> uris = null;
            try {
                uris = new ArrayList<>();
                // On Android 11 and later, unless hide-from-gallery is on, items that are neither
                // external nor hidden-internal go into one MediaStore request. The loop runs
                // backwards so that list.remove(i) does not shift indices not yet visited. Items
                // without a uri stay in list and fall through to the direct deletion loop below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !IsHideFromGallery) {
                    for (int i = list.size() - 1; i >= 0; i--) {
                        // The cast unboxes the stored Integer position into an index for
                        // listSquare.
                        SquareViewItem theShot = listSquare.get((int) list.get(i));
                        //delete media store items only (Scoded storage)
                        if (!theShot.IsExternal && !theShot.IsInternalHidden) {
                            if (theShot.uri != null) {
                                uris.add(theShot.uri);
                                list.remove(i);
                            } else {
                                Log.e(TAG, "GalleryFragment::Skippng item::" + theShot.FileName);
                            }
                        }
                    }
                    if (uris.size() > 0) {
                        PendingIntent pi = null;
                        try {
                            // With the recycle bin preference on, a trash request is tried first
                            // and a delete request is used if it throws. With the preference off,
                            // a delete request is used directly. Only one system dialog is shown
                            // for all the gathered uris.
                            if (IsAndroid11RecycleBinEnabled) {
                                try {
                                    pi = MediaStore.createTrashRequest(mContext.getContentResolver(), uris, true);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                    pi = MediaStore.createDeleteRequest(mContext.getContentResolver(), uris);
                                }
                            } else {
                                pi = MediaStore.createDeleteRequest(mContext.getContentResolver(), uris);
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        if (pi != null) {
                            try {
                                IntentSender is = pi.getIntentSender();
                                if (is != null) {
                                    // Starts the system confirmation. Its answer arrives in
                                    // onActivityResult under REQUEST_PERM_DELETE.
                                    startIntentSenderForResult(is, REQUEST_PERM_DELETE, null, 0, 0, 0, null);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                Log.e(TAG, e.toString());
                                success = false;
                            }
                        }
                    }
                }

                // Built once from the "UriDir" tree on the first external item, then reused for
                // every later one.
                DocumentFile documentFile = null;

                // Handles the positions still in list. External items are deleted through the SAF
                // tree by file name. MediaStore-Q and uri items go through FileUtil with
                // fallbacks. All other items use File.delete. The backward order matches the loop
                // above.
                for (int i = list.size() - 1; i >= 0; i--) {
                    try {

                        SquareViewItem theShot = listSquare.get(list.get(i));
                        if (theShot.IsExternal) {
                            if (documentFile == null) {
                                SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
                                String folderUri = prefs.getString("UriDir", "");
                                Uri fileUri = null;
                                if (!folderUri.equals("")) {
                                    fileUri = Uri.parse(folderUri);
                                }

                                documentFile = DocumentFile.fromTreeUri(mContext, fileUri);
                            }
                            // If no file with that name exists, the null result makes delete
                            // throw. The catch below then turns success false.
                            DocumentFile documentFileRemove = documentFile.findFile(theShot.FileName);
                            documentFileRemove.delete();
                        } else {
                            boolean IsDeletedMovie = false;
                            if (theShot.IsMediaStoreQ || theShot.IsUri) {
                                try {
                                    // A uri item is deleted through its own content uri. A
                                    // MediaStore-Q item tries, in order: the FileProvider uri, the
                                    // plain path, the canonical path, and a private app file with
                                    // the same name. It stops at the first success.
                                    if (theShot.IsUri) {
                                        IsDeletedMovie = FileUtil.deleteImageCREntryForFilePathNoID2(mContext, theShot.uri, theShot.AbsolutePath);
                                    } else {
                                        File fdelete = new File(theShot.AbsolutePath);
                                        Uri contentImageUri = FileProvider.getUriForFile(mContext, "com.selvitro.motiondetectionultimate.provider", fdelete);
                                        IsDeletedMovie = FileUtil.deleteImageCREntryForFilePathNoID2(mContext, contentImageUri, theShot.AbsolutePath);
                                        if (!IsDeletedMovie) {
                                            IsDeletedMovie = fdelete.delete();
                                            if (!IsDeletedMovie) {
                                                IsDeletedMovie = fdelete.getCanonicalFile().delete();
                                                if (!IsDeletedMovie) {
                                                    IsDeletedMovie = MotionApplication.context.deleteFile(fdelete.getName());
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }
                            } else {
                                File fdelete = new File(theShot.AbsolutePath);
                                IsDeletedMovie = fdelete.delete();
                            }

                            // Only non-external deletions that return false count as failures. An
                            // external delete counts as a failure only when it throws.
                            if (!IsDeletedMovie) {
                                success = false;
                            }

                        }
                    } catch (Exception e) {
                        success = false;
                    }
                }
            } catch (Exception e) {
                success = false;
            }

            try {
                // A message is built only when the scoped path was not used. In the scoped case
                // the system dialog decides, and onActivityResult reloads after it.
                if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !IsHideFromGallery)) {
                    if (success) {
                        if (null != mContext) {

                            FinalMessage = mContext.getResources().getString(R.string.askbeforemultipledeletion_message_succeeded);
                        } else {

                            FinalMessage = "Deletion succeeded";
                        }

                    } else {

                        if (null != mContext) {

                            FinalMessage = mContext.getResources().getString(R.string.askbeforemultipledeletion_message_error);
                        } else {

                            FinalMessage = "Some errors happened while deletion";
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());

            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Acts only while the fragment still has a live activity. If that activity is
            // finishing, or the cast of mContext fails, the toast is skipped.
            if (mContext != null && getActivity() != null && !getActivity().isDestroyed()) {
                try {
                    if (((Activity) mContext).isFinishing()) {
                        return;
                    }
                    if (!FinalMessage.equals("")) {
                        ToastMe(FinalMessage);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // Reloads the grid so deleted items disappear. In the scoped case, items still
                // waiting for the system dialog stay until onActivityResult reloads again.
                RestartAdapterWithPermission();
            }

        }
    }

    public final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Switches the system bar to the selection colour while the action mode is open.
            MultiselectUtils.setSystemBarColor(GalleryFragment.this, R.color.colorDarkBlue2);

            mode.getMenuInflater().inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that invalidate() changed nothing in the menu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Select-all toggles every item, and the action mode title then shows the
                // resulting count.
                case R.id.gallerymenu_selectall:
                    if (mAdapter == null) return true;
                    mAdapter.toggleAllSelection();
                    final int selectedItemCount = mAdapter.getSelectedItemCount();
                    if (actionMode == null) {
                        Log.e(TAG, "Major error - action mode was null line 281 GallerFragment");
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        if (activity != null) {
                            actionMode = activity.startSupportActionMode(actionModeCallback);
                        }
                        mAdapter.toggleSelection(0);
                        final int selectedItemCount2 = mAdapter.getSelectedItemCount();
                        if (selectedItemCount2 == 0) {
                            actionMode.finish();
                        } else {
                            actionMode.setTitle(String.valueOf(selectedItemCount2));
                            actionMode.invalidate();
                        }
                    }

                    actionMode.setTitle(String.valueOf(selectedItemCount));
                    actionMode.invalidate();
                    return true;
                case R.id.action_delete:
                    if (mContext == null) mContext = getContext();
                    if (mContext != null) {
                        // The list and adapter are captured in finals when the menu item is
                        // tapped. The dialogs therefore act on these objects even if
                        // RestartAdapter replaces the fields before the user answers.
                        final List<SquareViewItem> listSquare = mFiles;
                        final GridAdapter gridAdapter = mAdapter;

                        Dialog dialog = null;

                        if (gridAdapter != null) {
                            // These selected positions index into listSquare. The same list object
                            // is handed to deleteProcess.
                            final List<Integer> selectedItems = gridAdapter.getSelectedItems();
                            dialog = new AlertDialog.Builder(mContext, R.style.dialogTheme)
                                    .setTitle(getResources().getString(R.string.askbeforemultipledeletion_title))
                                    .setMessage("Are you sure that you want to delete " + String.valueOf(selectedItems.size()) + " files")
                                    .setIcon(R.drawable.ic_delete)
                                    .setPositiveButton(getResources().getString(R.string.button_label_confirm), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Deleting more than 20 files, or all of more than 3 files, needs a second confirmation
                                            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !IsHideFromGallery) && ((selectedItems.size() > 20) || (selectedItems.size() > 3 && selectedItems.size() == listSquare.size()))) {
                                                ToastMe(getResources().getString(R.string.deletion_all_files_blocked));
                                                new AlertDialog.Builder(getActivity(), R.style.dialogExtraTheme)
                                                        .setTitle(getResources().getString(R.string.askbeforemultipledeletion_title))
                                                        .setMessage("Are you sure? Deleting all files? ")
                                                        .setIcon(R.drawable.ic_delete)
                                                        .setPositiveButton(getResources().getString(R.string.button_label_confirm), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                                DeletionParams params = new DeletionParams(selectedItems, listSquare);
                                                                deleteProcess deleteProcess = new deleteProcess();
                                                                deleteProcess.execute(params);

                                                                return;
                                                            }
                                                        }).setNegativeButton(getResources().getString(R.string.button_label_cancel), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        try {

                                                            if (mContext != null && dialog != null && ((android.app.Dialog) dialog).isShowing() && !((Activity) mContext).isFinishing() && dialog != null) {
                                                                dialog.dismiss();
                                                            }

                                                        } catch (Exception e) {
                                                            Log.e(TAG, e.toString());
                                                        }
                                                    }
                                                }).create().show();

                                            } else {
                                                DeletionParams params = new DeletionParams(selectedItems, listSquare);
                                                deleteProcess deleteProcess = new deleteProcess();
                                                deleteProcess.execute(params);

                                            }

                                            try {
                                                // The dismissal only runs when the dialog is showing
                                                // and the host is not finishing. Any exception from
                                                // the Activity cast is logged and ignored.
                                                if (mContext != null && dialog != null && ((android.app.Dialog) dialog).isShowing() && !((Activity) mContext).isFinishing() && dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, e.toString());
                                            }
                                            return;
                                        }
                                    })
                                    .setNegativeButton(getResources().getString(R.string.button_label_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                if (mContext != null && dialog != null && ((android.app.Dialog) dialog).isShowing() && !((Activity) mContext).isFinishing() && dialog != null) {
                                                    dialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, e.toString());
                                            }
                                        }
                                    })
                                    .create();
                        }

                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                    // The action mode closes as soon as the dialog is shown, before the user
                    // answers. onDestroyActionMode then runs.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mAdapter != null) {
                mAdapter.clearSelections();
            } else {
                Log.e(TAG, "Error was avoided - mAdapter is null");
            }

            actionMode = null;
            MultiselectUtils.setSystemBarColor(GalleryFragment.this, R.color.colorPrimary);
        }
    }

    /**
     * Created in RestartAdapter. It is null before the first load and after unbindDrawables.
     */
    public ActionModeCallback actionModeCallback;

    /**
     * Expects actionMode to be already started, so every caller starts it first. A count of 0
     * closes the mode; otherwise the title shows the count, for example "3".
     */
    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position);
        final int count = mAdapter.getSelectedItemCount();
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count));
            actionMode.invalidate();
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This context is reused all through the fragment. onDetach clears it, and callers fall
        // back to getContext or MotionApplication.context.
        mContext = context;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases drawable callbacks on the whole tree before rootView is dropped.
        unbindDrawables(rootView);
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    /**
     * Recursively detaches background drawable callbacks and empties each ViewGroup. AdapterView
     * is skipped because its removeAllViews throws UnsupportedOperationException. The field
     * nulling below runs again for every view visited, which does no harm. onResume and
     * onCreateView restore mSharedPreferences, but the view fields return only with a new view.
     */
    public void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }

            ((ViewGroup) view).removeAllViews();
        }

        recyclerView = null;
        layoutManager = null;
        mAdapter = null;
        itemAnimator = null;
        fab = null;
        fabImport = null;

        actionModeCallback = null;
        mSharedPreferences = null;
        actionMode = null;

    }

    public void ToastMe(String stringToToast) {
        try {
            if (!getActivity().isFinishing()) {
                // On Android 7.1 (N_MR1), ToastCompat is used with a listener that logs a failed
                // toast instead of crashing. Other versions use a plain Toast. Every message is
                // also logged.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    ToastCompat compatToast = ToastCompat.makeText(mContext, stringToToast, Toast.LENGTH_LONG);
                    compatToast.setBadTokenListener(toast -> {
                        Log.e("failed toast", stringToToast);
                    });
                    compatToast.show();
                } else {
                    Toast toast = Toast.makeText(mContext, stringToToast, Toast.LENGTH_LONG);
                    toast.show();
                }
                Log.e(TAG, stringToToast);
            }
        } catch (Exception e) {
            e.toString();
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {


    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Opens the app settings dialog only when some permission was denied permanently, since
        // the system prompt can no longer be shown.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call the callbacks and the
        // @AfterPermissionGranted methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 900) {
            // Returning from the video viewer needs no handling
            return;
        } else if (requestCode == REQUEST_PERM_DELETE) {
            // The user approved the system trash or delete request, so the grid is reloaded
            // without the removed items.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    RestartAdapterWithPermission();
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                Log.e(TAG, "Delete returned " + resultCode);
            }
        } else if (requestCode == 342) {
            // Answer to the folder pick from the .nomedia dialog; .nomedia is deleted through the
            // granted tree, which the import then walks.
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {

                    Uri treeUri = data.getData();
                    data.toString();
                    // The picked tree is stored under "NoMediaExternalDirectory" before the
                    // deletion, so it is saved even if the deletion fails.
                    mSharedPreferences.edit().putString("NoMediaExternalDirectory", treeUri.toString()).commit();
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(mContext, treeUri);

                    treeUri.toString();
                    DocumentFile nomediaFile = pickedDir.findFile(".nomedia");
                    if (nomediaFile.isFile()) {
                        nomediaFile.delete();
                    } else {
                        ToastMe("Delete nomedia manually from Movies/MDU");
                    }
                    // The import service starts after the deletion attempt, whether or not
                    // .nomedia was found as a file.
                    mContext.startService(new Intent(mContext, FileUtilAndroid11IntentService.class));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // rootView is kept in a field because onViewCreated, RestartAdapter and GridAdapter all
        // use it.
        rootView = inflater.inflate(R.layout.gallery_fragment_menu, container, false);

        if (mContext == null) mContext = getContext();
        // Preferences are loaded here so that onViewCreated can read "IsImportPressedAndroid11"
        // before onResume runs.
        if (mSharedPreferences == null) {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }


        return rootView;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }

        if (mAdapter != null) {
            mAdapter.toggleAllSelection();
            final int selectedItemCount = mAdapter.getSelectedItemCount();
            if (actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            }
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(selectedItemCount));
                actionMode.invalidate();
            }
        } else {
            Log.e(TAG, "mAdapter != null");
        }

        return true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the menu before inflating, so items added earlier by the activity or by a
        // previous call are not duplicated. The menu is then kept in mainMenu.
        menu.clear();
        inflater.inflate(R.menu.menu_selectall_image, menu);
        mainMenu = menu;

    }
}
