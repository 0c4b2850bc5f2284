/*
 * Uploads recorded videos to Google Drive and finds the Drive folder named "MDU" that serves as
 * their destination. Uploads and folder creation are not done here: they are queued through
 * JobService.enqueueWork with an action string, and this object is registered to receive the
 * results. The folder lookup runs on a private single-thread executor and returns a Task holding
 * folderID. folderID starts empty and is filled in only by that lookup, while saveShortFileVideo
 * passes whatever value it holds at call time, so a lookup should complete before uploads that
 * need the folder.
 */
package com.selvitro.motiondetectionultimate.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selvitro.motiondetectionultimate.JobService;
import com.selvitro.motiondetectionultimate.MotionApplication;
import com.selvitro.motiondetectionultimate.ServiceResultReceiver;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DriveServiceHelper implements ServiceResultReceiver.Receiver {
    /**
     * Lookups run one at a time off the calling thread, in the order they were submitted.
     */
    public final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    public final Drive mDriveService;
    public Context mContext;
    public ServiceResultReceiver mServiceResultReceiver;
    /**
     * Passed with the auth-recovery intent so the returning activity result can be matched to this
     * request.
     */
    public int AUTH_CODE_REQUEST_CODE = 777;

    /**
     * Stays empty until a lookup finds the folder, and is passed to JobService unchanged even when
     * empty.
     */
    public String folderID = "";

    public DriveServiceHelper(Drive driveService, Context context) {
        mDriveService = driveService;
        mContext = context;
        // A no-argument Handler binds to the looper of the constructing thread, so results are
        // delivered on that thread.
        mServiceResultReceiver = new ServiceResultReceiver(new Handler());
        mServiceResultReceiver.mReceiver = DriveServiceHelper.this;
    }


    public final void saveShortFileVideo(String VideoName) {
        try {
            // The action string selects the upload job; a failure to enqueue is only logged, so
            // the caller gets no signal.
            JobService.enqueueWork(mContext, mServiceResultReceiver, mDriveService, VideoName, folderID, "action.UPLOAD_VIDEO");
        } catch (Exception e) {
            Log.e("motiondetectionTAG", e.toString());
        }
    }

    public final Task<String> GetFolderIdFromDrive() {
        return Tasks.call(mExecutor, () -> {
            try {
                Drive drive = mDriveService;
                FileList result = null;
                try {
                    FileList page = drive.files().list().execute();
                    // Drive lists a page at a time: the files of the later pages are added to the
                    // first page's, so the whole Drive is looked through.
                    String pageToken = page.getNextPageToken();
                    while (pageToken != null) {
                        FileList next = drive.files().list().setPageToken(pageToken).execute();
                        page.getFiles().addAll(next.getFiles());
                        pageToken = next.getNextPageToken();
                    }
                    result = page;
                } catch (UserRecoverableAuthIOException e) {
                    // Auth recovery tries mContext as an Activity, then MotionApplication.context,
                    // then a plain startActivity on mContext, moving on each time a cast or start
                    // throws. In every case result stays null, so the folder check is skipped and
                    // the task returns the current folderID.
                    Log.e("motiondetectionTAG", "DriveServiceHelperUserRecoverableAuthIOException");
                    try {
                        ((Activity) mContext).startActivityForResult(e.getIntent(), AUTH_CODE_REQUEST_CODE);
                    } catch (Exception contextError) {
                        try {
                            Log.e("motiondetectionTAG", contextError.toString());
                            ((Activity) MotionApplication.context).startActivityForResult(e.getIntent(), AUTH_CODE_REQUEST_CODE);
                        } catch (Exception applicationContextError) {
                            Log.e("motiondetectionTAG", applicationContextError.toString());
                            try {
                                Log.e("motiondetectionTAG", "DriveServiceHelper" + applicationContextError.toString());
                                ((Activity) mContext).startActivity(e.getIntent());
                            } catch (Exception startError) {
                                Log.e("motiondetectionTAG", "DriveServiceHelper" + startError.toString());
                            }
                        }
                    }
                }

                // result is null when listing failed, and then neither lookup nor creation
                // happens.
                if (result != null) {
                    boolean FolderExists = false;
                    for (File file : result.getFiles()) {
                        file.getName();
                        file.getId();

                        // Matching is exact and case-sensitive. Every match overwrites folderID,
                        // so with two "MDU" folders the one listed last wins, and preferences are
                        // written only when the id actually changes.
                        if (file.getName().equals("MDU")) {
                            FolderExists = true;
                            if (!folderID.equals(file.getId())) {
                                folderID = file.getId();
                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor editS = sharedPref.edit();
                                editS.putString("Folder_ID", folderID);
                                editS.apply();
                            }
                        }
                    }
                    // Creation is only queued, and folderID is not set here, so this call returns
                    // the previous value, which may be empty.
                    if (!FolderExists) //Create folder
                    {
                        JobService.enqueueWork(mContext, mServiceResultReceiver, mDriveService, "MDU", folderID, "action.CREATE_FOLDER");
                    }
                }
            } catch (Exception e) {
                // Any other failure, including non-auth IO errors from listing, is logged, and the
                // task still succeeds with the current folderID.
                Log.e("motiondetectionTAG", e.toString());
            }

            return folderID;
        });
    }


}
