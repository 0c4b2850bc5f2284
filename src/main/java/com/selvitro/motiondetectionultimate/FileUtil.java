/*
 * Moves recorded clips from a plain folder under Movies into the shared media store, and builds
 * the lists of saved images and videos that the app displays. The list builders choose a source
 * from a location code: a folder the user picked as a tree Uri (resolved to a file path), the
 * app's own external files folder, media store queries on newer releases, or fixed folders under
 * shared storage that listFiles scans. Each hit becomes a SquareViewItem carrying a path, name,
 * formatted date and size string, and lists are ordered with Collections.sort, so SquareViewItem's
 * natural order decides the display order. The move helpers copy bytes into a new media store row,
 * delete the source only after a full copy, and drop the new row when the copy fails. The helpers
 * at the end turn content Uris into display names, extensions and file-system paths.
 */
package com.selvitro.motiondetectionultimate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Has no fields and only static methods; every method receives the Context or ContentResolver it
 * works with.
 */
public final class FileUtil {
    @SuppressWarnings("deprecation")
    public static boolean CopyDirectoryToMediaStoreAndroid11(Context con)
    {
        // Declared outside the try so the outer catch can cancel the notification when the manager
        // was already obtained before the failure.
        NotificationManager mNotificationManager=null;
        try {
            String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();
            String targetPath = ExternalStorageDirectoryPath + File.separator + Environment.DIRECTORY_MOVIES + File.separator + "MDU";
            File targetLocation = new File(targetPath);

            ContentResolver mCR = con.getContentResolver();
            mNotificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "bvr_ultimate_foreground_channel_id";// The id of the channel.
            CharSequence name =  "BVR Ultimate Import Util";// The user-visible name of the channel.
            // Stays 0 below API 24, but the channel that uses this value is only built on API 26
            // and up, where it is always IMPORTANCE_LOW.
            int importance = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            NotificationCompat.Builder mBuilder=null;



            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                if (mNotificationManager.getNotificationChannel(CHANNEL_ID)==null) {
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.enableVibration(false);
                    mChannel.setShowBadge(false);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(con, CHANNEL_ID);
            }
            else {
                // Channels do not exist before API 26, so the builder gets no channel id; the
                // priority set here is replaced by the low priority set further down.
                mBuilder = new NotificationCompat.Builder(con, (String) null);
                mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }

            String ticker="importing...";
            mBuilder.setContentTitle("Importing files");
            mBuilder.setSubText(ticker);
            mBuilder.setContentText(ticker);

            mBuilder.setOngoing(false);
            mBuilder.setCategory(Notification.CATEGORY_SERVICE);
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setPriority(Notification.PRIORITY_LOW);
            mBuilder.setSmallIcon(R.drawable.ic_baseline_storage_24);

            // Determinate bar with a maximum of 100, starting at 0, so the loop below can report
            // whole percentages.
            mBuilder.setProgress(100, 0, false);

            Notification notification = mBuilder.build();

            // Id 199 is used by every notify and cancel in this method, so each update replaces
            // the same notification instead of adding a new one.
            mNotificationManager.notify(199, notification);

            // File.listFiles returns null when the folder is missing or is not a directory;
            // reading length then throws, the outer catch handles it, and the method returns false
            // before any move.
            File[] sourceLocation = targetLocation.listFiles();
            int sourceLocationLen=sourceLocation.length;

            SharedPreferences  sharedPreferences = con.getSharedPreferences(PreferenceManager.getDefaultSharedPreferencesName(con), Context.MODE_PRIVATE);
            // The saved tree Uri is read from the default preferences file under
            // "NoMediaExternalDirectory".
            String extPath = sharedPreferences.getString("NoMediaExternalDirectory", ""); //see if this directory is already saved in memory

            // Any exception while resolving or listing the picked tree reaches the outer catch, so
            // the method returns false before any file is moved.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(con, Uri.parse(extPath));
            ArrayList<DocumentFile> childDocuments = new ArrayList<>();

            for (DocumentFile docFile : pickedDir.listFiles()) {
                childDocuments.add(docFile);
            }

           for (int i=0; i<sourceLocationLen;i++)
            {
                try {
                    if (sourceLocation[i].getName().endsWith("mp4")) {
                        // The name is the local entry's own; the picked tree may list other
                        // entries, or the same in another order.
                        String OldVideoNoMediaPath=new File(targetLocation,sourceLocation[i].getName()).getPath();

                        // The dot is searched in the full path, so the extension is the text from
                        // the last dot to the end; for ".../MDU/clip_1.mp4" it is ".mp4" and the
                        // video branch runs.
                        int    dotPos = OldVideoNoMediaPath.lastIndexOf(".");
                        if (dotPos>0) {
                            String extension = OldVideoNoMediaPath.substring(dotPos);
                            if (extension.equals(".mp4")) {
                                MoveVideoFileToMediaStore(OldVideoNoMediaPath, mCR);
                            }
                            else if(extension.equals(".jpg")){
                                MoveImageFileToMediaStore(OldVideoNoMediaPath, mCR);

                            }
                            // Uses the index before this file is counted, and the divisor counts
                            // every entry in the folder, not only mp4 ones. With 4 entries the bar
                            // shows 0, 25, 50 and 75; the float math avoids truncating to 0 before
                            // the cast.
                            int progress = (int) ((((float)i) * 100f) / ((float)sourceLocationLen));
                            mBuilder.setProgress(100, progress, false);
                            notification = mBuilder.build();
                            mNotificationManager.notify(199, notification);
                        }
                    }
                } catch (Exception e) {
                    Log.e("motiondetectionTAG", e.toString());
                    return false;
                }
            }

            // Reached only when every entry was handled without an exception escaping.
            mNotificationManager.cancel(199);
            return true;
        }
        catch (java.lang.Exception ex) {
            Log.e("motiondetectionTAG", ex.toString());
            if (mNotificationManager!=null){
                try {
                    mNotificationManager.cancel(199);
                } catch (java.lang.Exception ex2) {
                    Log.e("motiondetectionTAG", ex2.toString());
                }
            }
            return false;
        }
    }

    /**
     * Lists the files directly inside _dir (recurse 0, so subfolders are not entered) whose names
     * end in "." plus any of the given extensions, and turns each into a SquareViewItem. Location
     * 2 marks items as external and Uri-based. The result is sorted, and it is empty when nothing
     * matches.
     */
    public static ArrayList GetImageListForDirectory(String _dir, String[] _extension, int fileLocation)
    {

        ArrayList<SquareViewItem> matches = new ArrayList<SquareViewItem>();
        // One filter per extension; listFiles adds an entry once for each filter that accepts it,
        // so an extension passed twice lists the same file twice.
        FilenameFilter[] filters = new FilenameFilter[_extension.length];

        if (fileLocation==1) {
            _dir.contains("MDU");
        }

        int idx=0;
        for (String ext :_extension) {
            final String extLocal = ext;
            filters[idx]=new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith("." + extLocal);
                }
            };
            idx++;
        }

        // The cast holds because listFiles always builds its result as a Vector.
        Vector<?> vector = (Vector<?>) listFiles(new File(_dir), filters,0);
        Object[] objects = vector.toArray(new File[vector.size()]);


        for (Object object : objects) {
            File file = (File) object;
            // A failure on one file is logged and only that file is skipped; the rest are still
            // listed.
            try {
                SquareViewItem model_bu = new SquareViewItem();
                model_bu.AbsolutePath = file.getAbsolutePath();
                if (fileLocation==2) {
                    model_bu.IsExternal = true;
                    model_bu.IsUri = true;
                }
                model_bu.FileName = file.getName();
                // Locale.US keeps the digits ASCII whatever the device locale, e.g. "14:05
                // 03/07/2021" style text.
                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm dd/MM/yyyy",Locale.US);
                model_bu.LastModDate = sdf3.format(new Date(file.lastModified()));
                model_bu.dateTime=new Date(file.lastModified());
                // The threshold and divisor are both 1,024,000 bytes, and integer division drops
                // the remainder: 2,500,000 bytes gives "2 MB", and 500,000 bytes gives
                // 500,000/1024 = "488 KB".
                if (file.length()>1024*1000) {
                     model_bu.File_size =  String.valueOf(file.length()/(1024*1000))+" MB";
                }
                else
                {
                    model_bu.File_size =  String.valueOf(file.length()/(1024))+" KB";
                }
                matches.add(model_bu);
            } catch (Exception e) {
                Log.e("motiondetectionTAG", "File import error" + e.toString());
            }

        }



        Collections.sort(matches);

        return matches;
    }

    /**
     * Works like GetImageListForDirectory, and also sets flags from the location code:
     * IsMediaStoreQ when the code is 1 or 4 and the folder path contains "MDU", external Uri flags
     * for 2, and IsInternalHidden for 3. Hidden names and empty files are skipped. An exception
     * outside the per-file loop is logged and whatever was collected so far is returned, so the
     * result is never null.
     */
    public static ArrayList GetVideoListForDirectory(String _dir, String[] _extension, int fileLocation)
    {

        ArrayList<SquareViewItem> matches = new ArrayList<>();
        FilenameFilter[] filters = new FilenameFilter[_extension.length];
        boolean fromMediaStore;
        try {
            if (fileLocation==1 || fileLocation==4) {
                fromMediaStore= _dir.contains("MDU");
            }
            else {
                fromMediaStore=false;
            }

            int idx = 0;
            for (String ext : _extension) {
                final String extLocal = ext;

                filters[idx] = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // Names starting with a dot are left out, e.g. ".clip.mp4" is skipped even
                        // though it has the right suffix.
                        return name.endsWith("." + extLocal)&&!name.startsWith(".");
                    }
                };
                idx++;
            }

            Vector<?> vector = (Vector<?>) listFiles(new File(_dir), filters, 0);

            Object[] objects = vector.toArray(new File[vector.size()]);

            for (Object object : objects) {
                File file = (File) object;
                try {
                    SquareViewItem model_bu = new SquareViewItem();
                    model_bu.AbsolutePath = file.getAbsolutePath();
                    if (fileLocation == 2) {
                        model_bu.IsUri = true;
                        model_bu.IsExternal = true;
                    }
                    model_bu.IsMediaStoreQ = fromMediaStore;
                    if (fileLocation == 3) {
                        model_bu.IsInternalHidden = true;
                    }
                    model_bu.FileName = file.getName();
                    SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.US);
                    model_bu.LastModDate = sdf3.format(new Date(file.lastModified()));
                    model_bu.dateTime = new Date(file.lastModified());
                    // File.length is 0 both for empty files and for files that cannot be read by
                    // path, so neither kind is listed.
                    if (file.length()>0.0f) {
                        if (file.length() > 1024 * 1000) {
                            model_bu.File_size = String.valueOf(file.length() / (1024 * 1000)) + " MB";
                        } else {
                            model_bu.File_size = String.valueOf(file.length() / (1024)) + " KB";
                        }
                        matches.add(model_bu);
                    }
                } catch (Exception e) {
                    Log.e("motiondetectionTAG", "FileUtil::File import error" + e.toString());
                }

            }

            // Skipped when an exception is thrown earlier, in which case the partial list is
            // returned unsorted.
            Collections.sort(matches);
        } catch (Exception e 	)
        {
            Log.e("motiondetectionTAG", e.toString());
        }

        return matches;
    }

    /**
     * Copies the file into Pictures/MDU on the primary external volume as image/jpeg. It deletes
     * the source only after the whole copy has succeeded, and deletes the new media store row when
     * any step fails. Errors are logged and never thrown.
     */
    public static void MoveImageFileToMediaStore(String videoNoMediaPath, ContentResolver mCR) {
        Uri downloadUri = null;
        File sourceLocation = null;
        boolean mediaStoreSuccessful = false;

        try {
            int dotPos = videoNoMediaPath.lastIndexOf(".");
            // The title is the text between the last slash and the last dot, so "/x/MDU/a.jpg"
            // gives "a". A path whose last dot comes before its last slash makes substring throw;
            // that is caught before any row is inserted.
            String fileName = videoNoMediaPath.substring(videoNoMediaPath.lastIndexOf("/") + 1, dotPos);

            sourceLocation = new File(videoNoMediaPath);
            InputStream iStream = new FileInputStream(sourceLocation);
            ContentValues mVideoValues = new ContentValues();
            String mediaType = "image/jpeg";
            String folder = Environment.DIRECTORY_PICTURES + File.separator + "MDU";

            mVideoValues.put(MediaStore.Images.Media.TITLE, fileName);
            mVideoValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            mVideoValues.put(MediaStore.Images.Media.MIME_TYPE, mediaType);
            // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, so a lastModified of
            // 5,000 ms becomes 5 and 5,000.
            mVideoValues.put(MediaStore.Images.Media.DATE_ADDED, sourceLocation.lastModified() / 1000);
            mVideoValues.put(MediaStore.Images.Media.DATE_TAKEN, sourceLocation.lastModified());
            mVideoValues.put(MediaStore.Images.Media.RELATIVE_PATH, folder);

            // insert returns the new row's Uri; if it is null, opening the stream throws, the
            // catch runs, and no row needs removing.
            downloadUri = mCR.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), mVideoValues);

            OutputStream os = mCR.openOutputStream(downloadUri);

            byte[] buffer = new byte[1024];

            int read;
            // read returns -1 at the end of the stream, which stops the loop; any positive count
            // is written as is.
            while ((read = iStream.read(buffer)) > 0)
                os.write(buffer, 0, read);
            iStream.close();
            os.flush();
            os.close();
            // Set only after both streams are closed, so a copy that fails midway never leads to
            // the source being deleted.
            mediaStoreSuccessful = true;
        } catch (java.lang.Exception ex) {
            Log.e("motiondetectionTAG", ex.toString());
        }
        // Cleanup runs in its own try so a failed delete is only logged, whatever happened in the
        // copy.
        try {
            if (mediaStoreSuccessful) {
                sourceLocation.delete();
            }
            if (!mediaStoreSuccessful) {
                //the copy to MediaStore has failed, we better remove the MediaStore record so we can recover the file properly
                if (downloadUri != null) {
                    mCR.delete(downloadUri, null, null);
                }
            }
        } catch (java.lang.Exception ex) {
            Log.e("motiondetectionTAG", ex.toString());
        }
    }

    /**
     * Copies the file into Movies/MDU on the primary external volume as video/mp4. The row is
     * marked pending during the copy and released afterwards. The source is deleted only after
     * success, and the row is removed on any failure. Errors are logged and never thrown.
     */
    public static void MoveVideoFileToMediaStore(String videoNoMediaPath, ContentResolver mCR) {
        Uri dstUri = null;
        File sourceLocation=null;
        boolean mediaStoreSuccessful=false;
        try
        {
            int dotPos = videoNoMediaPath.lastIndexOf(".");
            // The display name drops the extension: "/x/MDU/clip.mp4" gives "clip".
            String fileName = videoNoMediaPath.substring(videoNoMediaPath.lastIndexOf("/")+1 ,dotPos);

            sourceLocation = new File(videoNoMediaPath);
            InputStream iStream = new FileInputStream(sourceLocation);
            ContentValues mVideoValues = new ContentValues();
            String mediaType= "video/mp4";
            String folder =  Environment.DIRECTORY_MOVIES + File.separator + "MDU";

            mVideoValues.put(MediaStore.Video.Media.TITLE, fileName);
            mVideoValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
            mVideoValues.put(MediaStore.Video.Media.MIME_TYPE, mediaType);
            mVideoValues.put(MediaStore.Video.Media.DATE_ADDED, sourceLocation.lastModified() / 1000);
            mVideoValues.put(MediaStore.Video.Media.DATE_TAKEN, sourceLocation.lastModified());
            mVideoValues.put(MediaStore.Video.Media.RELATIVE_PATH,folder);
            // While IS_PENDING is 1 the media store keeps the half-written row from other apps;
            // the update below clears it.
            mVideoValues.put(MediaStore.Video.Media.IS_PENDING, 1);

            dstUri = mCR.insert(MediaStore.Video.Media.getContentUri( MediaStore.VOLUME_EXTERNAL_PRIMARY), mVideoValues);
            OutputStream outputStream = mCR.openOutputStream( dstUri);
            byte[] buf = new byte[1024];
            int read=1;
            while ((read = iStream.read(buf)) > 0) {
                outputStream.write(buf, 0, read);
            }
            iStream.close();
            outputStream.close();
            // The values are cleared so the update writes only IS_PENDING and leaves the columns
            // set at insert as they are.
            mVideoValues.clear();
            mVideoValues.put(MediaStore.Video.Media.IS_PENDING, 0);
            mCR.update(dstUri, mVideoValues, null, null);
            // Marked successful only after the pending flag is cleared, so a failed release also
            // deletes the row.
            mediaStoreSuccessful=true;
        }
        catch(Exception ex)
        {
            Log.e("motiondetectionTAG", ex.toString());
        }
        try
        {
            if (mediaStoreSuccessful)
            {
                // Tries three ways in turn: the path as given, then its canonical form, and
                // finally Context.deleteFile, which only looks for that name in the app's private
                // files folder.
                if (!sourceLocation.delete()) {
                    if (!sourceLocation.getCanonicalFile().delete()) {
                        MotionApplication.context.deleteFile(sourceLocation.getName());
                    }
                }
            }
            if (!mediaStoreSuccessful)
            {
                //the copy to MediaStore has failed, we better remove the MediaStore record so we can recover the file properly
                if (dstUri!=null) {
                    mCR.delete(dstUri, null, null);
                }
            }
            String stillFileAbsolutePath = sourceLocation.getAbsolutePath();
        }
        catch(Exception ex)
        {
            Log.e("motiondetectionTAG", ex.toString());
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns -1. It returns false on an IOException, by
     * which time part of the data may already be written. Neither stream is flushed or closed
     * here, so the caller keeps ownership of both.
     */
    public static boolean copyStream(InputStream input,OutputStream output)
    {
        byte[] buffer = new byte[2048];

        try
        {
            while (true) {
                int bytesRead = input.read(buffer);
                if (bytesRead == -1) break;
                output.write(buffer, 0, bytesRead);
            }
        }

        catch(IOException ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Passes no selection, so the rows deleted are exactly those the given Uri names; an item Uri
     * such as .../images/media/42 removes that single row. It then asks the media scanner to look
     * at the path again without waiting for it. It returns true when at least one row was deleted.
     */
    public static boolean deleteImageCREntryForFilePathNoID2(Context con,Uri collection, String _fullDstFilePath)
    {
        ContentResolver mCR = con.getContentResolver();
        int del = mCR.delete(collection, null, null);
        MediaScannerConnection.scanFile(con, new String[]{_fullDstFilePath}, null, null);
        boolean isSuccessfullyDeleted = (del > 0);
        return (isSuccessfullyDeleted);
    }

    /**
     * Chooses an image source by location code. Code 2 uses the folder saved under "UriDir". Code
     * 3 uses the app's external files folder. Codes 1 and 4 on API 30 and up query the media
     * store. Every other case scans Pictures/MDU, Pictures/$MDU and <root>/MDU, in that order.
     * Only the media store path can return null.
     */
    public static ArrayList findImageFilesInDirectory(String[] ExtensionList, Context con, int fileLocation)
    {
        // Opens the same default preferences file that getDefaultSharedPreferences reads below, so
        // the flag written here is seen by readers of either form.
        SharedPreferences sharedPref = con.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(con), Context.MODE_PRIVATE);

        String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();

        Uri uri = null;
        if (fileLocation==2)
        {
                String extPath = android.preference.PreferenceManager.getDefaultSharedPreferences(con).getString("UriDir", ""); //see if this directory is already saved in memory
                // An empty saved string means no folder was picked; the else branch below then
                // clears the external-save option.
                if (extPath.equals(""))
                    uri = null;
                else {
                    uri = Uri.parse(extPath);
                }
            ArrayList imageListExternal;
            if (uri!=null) {
                try {
                    String filePath = getDirectoryPathFromUri(con, uri);
                    // If resolving or listing throws, execution falls through to the fixed-folder
                    // scan at the end instead of returning an empty list.
                    imageListExternal=GetImageListForDirectory(filePath,ExtensionList,fileLocation);
                    return imageListExternal;

                }catch (Exception ex)
                {
                    imageListExternal=null;
                }

            }
            else {
                // commit writes to disk synchronously before the fixed-folder scan runs.
                sharedPref.edit().putBoolean("checkBoxSaveOnExternal", false).commit();
            }
        }
        else if(fileLocation==3)
        {
            return GetImageListForDirectory(con.getExternalFilesDir(null).toString(), ExtensionList, fileLocation);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (fileLocation==1 || fileLocation==4))
        {
            ArrayList matches = new ArrayList<SquareViewItem>();
            ContentResolver cr = con.getContentResolver();
            Uri imagesUri=null;
            if (fileLocation==4) {
                try {
                    // Takes the first volume name and, if there is another, the second one, so on
                    // a device with a removable card the second name returned wins. Any exception,
                    // such as an empty set making next() throw, falls back to the primary volume.
                    Set<String> volumeNames = MediaStore.getExternalVolumeNames(con);
                    Iterator<String> iterator = volumeNames.iterator();
                    String volume = iterator.next();
                    if (iterator.hasNext())
                        volume = iterator.next();
                    imagesUri = MediaStore.Images.Media.getContentUri(volume);
                }
                catch (Exception ex)
                {
                    Log.e("motiondetectionTAG", ex.toString());
                    imagesUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                }
            } else {
                imagesUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            }
            String[] projection = new String[] {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.RELATIVE_PATH,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.MediaColumns.IS_TRASHED
            };
            // Both halves test the same _data column; LIKE's % matches any text, so a path
            // containing "Pictures/MDU" or "Pictures/$MDU" anywhere qualifies.
            String selection = MediaStore.MediaColumns.DATA+" like ? OR " +MediaStore.Images.Media.DATA + " like ?";

            String selectionArgs[]={"%Pictures/MDU%","%Pictures/$MDU%"};

            String sortOrder = null;
            Cursor cur = cr.query(
                    imagesUri,
                    projection, // Which columns to return
                    selection,
                    selectionArgs,
                    sortOrder
            );
            if ((cur != null) && (cur.moveToFirst())) {

                 //Retrieve column indexes just once, before the loop
                int modDate=cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
                int nameC = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int idC =cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int sizeC =cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                // No locale is given here, so dates follow the device locale, unlike the Locale.US
                // formatters in the directory scans.
                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                 int isTrashdedId = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_TRASHED);
                do {
                    try {

                        long id = cur.getLong(idC);
                        String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        // Rows with IS_TRASHED above 0 are in the trash and are left out.
                        int trashedVid = cur.getInt(isTrashdedId);
                        Boolean isTrashedVideo = trashedVid > 0;
                        if (!isTrashedVideo) {
                            if (filePath.contains("MDU"))
                            {
                                File file = new File(filePath);
                                SquareViewItem item = new SquareViewItem();
                                item.AbsolutePath = filePath;
                                // This value from the SIZE column is replaced below by the on-disk
                                // length, formatted as MB or KB.
                                item.File_size = cur.getString(sizeC);
                                // Appends the row id to the collection that was queried, so an id
                                // of 42 gives that collection's Uri ending in /42.
                                Uri contentUri = ContentUris.withAppendedId(
                                        imagesUri, id);
                                item.uri = contentUri;
                                item.IsUri = true;
                                item.FileName = cur.getString(nameC);

                                // DATE_ADDED is in seconds, so a value of 90 becomes 90,000 ms
                                // before formatting.
                                item.LastModDate = sdf3.format(new Date(TimeUnit.SECONDS.toMillis(cur.getLong(modDate))));
                                // Taken from the file on disk, not from the column; a path that
                                // cannot be read gives 0, which is the epoch.
                                item.dateTime = new Date(file.lastModified());
                                if (file.length() > 1024 * 1000) {
                                    item.File_size =  String.valueOf(file.length() / (1024 * 1000)) + " MB";
                                } else {
                                    item.File_size =  String.valueOf(file.length() / (1024)) + " KB";
                                }
                                // Rows whose file reads as empty or cannot be reached by path are
                                // dropped.
                                if (file.length()>0) {
                                    matches.add(item);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("motiondetectionTAG", "FileUtils:" + e.toString());
                        // A failure on any row abandons the whole query and returns null, so
                        // callers must handle null as well as an empty list.
                        return null;
                    }

                } while (cur.moveToNext());
            }
            cur.close();

            Collections.sort(matches);
            return matches;
        }
        // Each of the three scans returns a list, possibly empty, never null, so they can be
        // appended without checks; duplicates between folders are kept.
        ArrayList<SquareViewItem> imageListFromStorage = GetImageListForDirectory(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_PICTURES +                         File.separator + "MDU", ExtensionList, fileLocation);

        ArrayList<SquareViewItem> imageListFromStorage2 = GetImageListForDirectory(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_PICTURES + File.separator +"$MDU", ExtensionList, fileLocation);

        if (imageListFromStorage2.size()>0)
        {
            imageListFromStorage.addAll(imageListFromStorage2);
        }

        ArrayList<SquareViewItem> imageListFromStorage3 =GetImageListForDirectory(Environment.getExternalStorageDirectory().toString() + File.separator + "MDU", ExtensionList, fileLocation);

        if (imageListFromStorage3.size()>0)
        {
            imageListFromStorage.addAll(imageListFromStorage3);
        }


        return imageListFromStorage;
    }

    /**
     * Chooses a video source like findImageFilesInDirectory. The media store path needs API 29 and
     * up, the "chkUseAndroid11MediaStoreRegular" preference, and either code 1 with exactly one
     * extension or code 4. Unlike images, media store results are then merged with scans of
     * Movies/MDU, <root>/MDU and Download/MDU, and duplicates are removed by file name. Code 2
     * with a saved folder returns an empty list when resolving fails.
     */
    public static ArrayList findVideoFilesInDirectory(String[] ExtensionList, Context con, int fileLocation)
    {

        ArrayList matches = new ArrayList<SquareViewItem>();
        SharedPreferences sharedPref = con.getSharedPreferences(
                PreferenceManager.getDefaultSharedPreferencesName(con), Context.MODE_PRIVATE);

        // Both preferences come from the default file; the media store defaults to on and hiding
        // from the gallery defaults to off.
        boolean useMediaStore = sharedPref.getBoolean("chkUseAndroid11MediaStoreRegular", true);
        boolean hideFromGallery = sharedPref.getBoolean("checkBoxHideFromGallery", false);

        String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().toString();

        Uri uri=null;
        if (fileLocation==2)
        {
                String extPath = android.preference.PreferenceManager.getDefaultSharedPreferences(con).getString("UriDir", ""); //see if this directory is already saved in memory
                if (extPath.equals(""))
                    uri = null;
                else {
                    uri = Uri.parse(extPath);
                }

            ArrayList filteredArrayList = null;
            if (uri!=null) {
                try {
                    String filePath = getDirectoryPathFromUri(con, uri);
                    filteredArrayList = GetVideoListForDirectory(filePath, ExtensionList,fileLocation);
                }catch (Exception ex)
                {
                    filteredArrayList = new ArrayList<>();
                }
                // Returned without the fixed-folder scans; with no saved folder, code 2 falls
                // through to those scans instead.
                return filteredArrayList;
            }
            else {
                sharedPref.edit().putBoolean("checkBoxSaveOnExternal", false).commit();
            }
        }
        else if(fileLocation==3)
        {
            return GetVideoListForDirectory(con.getExternalFilesDir(null).toString(), ExtensionList,fileLocation);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && useMediaStore && ((fileLocation==1 && ExtensionList.length==1) || fileLocation==4 ))
        {

            ContentResolver cr = con.getContentResolver();
            Uri videosUri=null;
            if (fileLocation==4) {
                Set<String> volumeNames=null;
                try {
                    volumeNames = MediaStore.getExternalVolumeNames(con);
                    Iterator<String> iterator = volumeNames.iterator();
                    String volume = iterator.next();
                    if (iterator.hasNext())
                        volume = iterator.next();
                     // On API 30 and up with hiding enabled, the Downloads collection is queried
                     // instead of the Video collection.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hideFromGallery) {
                       videosUri = MediaStore.Downloads.getContentUri(volume);
                    }
                    else {
                         videosUri = MediaStore.Video.Media.getContentUri(volume);
                      }}
                     catch (Exception ex)
                    {
                        Log.e("motiondetectionTAG", ex.toString());
                        videosUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    }
            } else {
                // Code 1 queries the combined external volume, and the item Uris built below use
                // this same collection.
                videosUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            }
            String[] projection = new String[] {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.RELATIVE_PATH,
                    MediaStore.Video.Media.DATE_ADDED,
                    // The trash column came with API 30; before it _ID stands in, and no row
                    // reads as trashed
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? MediaStore.MediaColumns.IS_TRASHED : MediaStore.Video.Media._ID

            };

            String selection = MediaStore.MediaColumns.DATA+" like ? OR " +MediaStore.Video.Media.DATA + " like ?";

            String selectionArgs[]={"%Movies/MDU%","%Movies/$MDU%"};

            String sortOrder = null;
            Cursor cur = cr.query(
                    videosUri,
                    projection,
                     selection,
                    selectionArgs,
                    sortOrder
            );



            if ((cur != null) && (cur.moveToFirst()))
            {

                // Retrieve column indexes just once, before the loop
                int modDate=cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
                int nameC = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                int idC =cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int sizeC =cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);

                SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm dd/MM/yyyy");
                // getColumnIndex returns -1 rather than throwing when the column is absent, and
                // the next line reads -1 as not trashed.
                int isTrashdedId = cur.getColumnIndex(MediaStore.MediaColumns.IS_TRASHED);
                do {
                    try {

                        long id = cur.getLong(idC);
                        String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        int trashedVid = isTrashdedId < 0 ? 0 : cur.getInt(isTrashdedId);
                        Boolean isTrashedVideo = trashedVid > 0;
                        if (!isTrashedVideo) {
                            if (filePath.contains("MDU"))
                            {
                                SquareViewItem item = new SquareViewItem();
                                item.AbsolutePath = filePath;
                                item.File_size = cur.getString(sizeC);
                                Uri contentUri = ContentUris.withAppendedId(
                                        videosUri, id);
                                item.uri = contentUri;
                                item.IsUri = true;
                                item.FileName = cur.getString(nameC);

                                // The column holds seconds, so 90 becomes 90,000 ms.
                                item.LastModDate = sdf3.format(new Date(TimeUnit.SECONDS.toMillis(cur.getLong(modDate))));
                                File file = new File(filePath);
                                item.dateTime = new Date(file.lastModified() );
                                if (file.length()>1024*1000) {
                                    item.File_size =  String.valueOf(file.length()/(1024*1000))+" MB";
                                }
                                else
                                {
                                    item.File_size =  String.valueOf(file.length()/(1024))+" KB";
                                }
                                if (file.length()>0) {
                                    matches.add(item);
                                }
                            }

                       }
                    }
                    catch(Exception e)
                    {
                        Log.e("motiondetectionTAG", "FileUtils:" + e.toString());
                        // A failure on any row abandons the query and returns null instead of a
                        // partial list.
                        return null;
                    }

                } while (cur.moveToNext());
            }
            cur.close();

        }

        // Runs for every code that reaches here, after any media store rows, so media store items
        // sit at the front of the list.
        ArrayList matches1 = GetVideoListForDirectory(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_MOVIES +
                 File.separator+"MDU", ExtensionList, fileLocation);
        if (matches1.size()>0)
            matches.addAll(matches1);


        ArrayList matches2 = GetVideoListForDirectory(Environment.getExternalStorageDirectory().toString() + File.separator + "MDU", ExtensionList, fileLocation);
        if (matches2.size()>0)
            matches.addAll(matches2);

        ArrayList matches3 = GetVideoListForDirectory(Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_DOWNLOADS +
                File.separator+"MDU", ExtensionList, fileLocation);
        if (matches3.size()>0)
            matches.addAll(matches3);

        // Keeps the first item seen for each FileName, compared case-sensitively. A clip found
        // both by the query and by the Movies/MDU scan is kept once, as the Uri-based media store
        // item. notExists turns true when an earlier kept item has the same name.
        ArrayList matches4 = new ArrayList<SquareViewItem>();
        Boolean notExists=false;
        for( SquareViewItem item:(ArrayList<SquareViewItem>)matches) {
            notExists=false;
            for( SquareViewItem innerItem:(ArrayList<SquareViewItem>)matches4) {
                if (innerItem.FileName.equals(item.FileName))
                    notExists=true;
            }
            if (notExists==false)
            {
                matches4.add(item);
            }
        }
        Collections.sort(matches4);
        return  matches4;
    }

   /**
    * Collects the entries of dir that each filter accepts, adding an entry once per accepting
    * filter; folders whose names match are included too. recurse 0 stays in dir, a positive n
    * descends n levels into subfolders, and any negative value descends without limit. An
    * unreadable dir gives an empty Vector.
    */
   public static Collection<File> listFiles(File dir,FilenameFilter[] filter,
                                            int recurse)
    {
        Vector<File> files = new Vector<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                for (FilenameFilter filterLocal : filter) {
                    if (filterLocal.accept(dir, entry.getName())) {
                        files.add(entry);
                    }
                }
                // Negative values enter every entry, files included; a file lists as null and adds
                // nothing. The decrement before the call and the increment after it restore the
                // count for the next sibling.
                if ((recurse <= -1) || (recurse > 0 && entry.isDirectory())) {
                    recurse--;
                    files.addAll(listFiles(entry, filter, recurse));
                    recurse++;
                }
            }
        }
        return files;
    }

    /**
     * Asks the provider for a display name. With none, it builds "temp_file2" plus the extension
     * from the MIME type when one is known. A name without a dot gets "2." and the extension, so
     * "clip" with video/mp4 becomes "clip2.mp4".
     */
    public static String getFileNameTemp2(Uri uri, Context context) {
        String fileName = getFileNameFromCursor(uri, context);
        if (fileName == null) {
            String fileExtension = getFileExtension(uri, context);
            fileName = "temp_file2" + (fileExtension != null ? "." + fileExtension : "");
        } else if (!fileName.contains(".")) {
            String fileExtension = getFileExtension(uri, context);
            fileName = fileName + "2." + fileExtension;
        }
        return fileName;
    }

    /**
     * Same as getFileNameTemp2 without the "2": no name gives "temp_file.mp4" for video/mp4, and
     * "clip" becomes "clip.mp4".
     */
    public static String getFileName(Uri uri, Context context) {
        String fileName = getFileNameFromCursor(uri, context);
        if (fileName == null) {
            String fileExtension = getFileExtension(uri, context);
            fileName = "temp_file" + (fileExtension != null ? "." + fileExtension : "");
        } else if (!fileName.contains(".")) {
            String fileExtension = getFileExtension(uri, context);
            fileName = fileName + "." + fileExtension;
        }
        return fileName;
    }

    /**
     * Maps the resolver's MIME type to an extension, e.g. "image/jpeg" to "jpg"; it is null when
     * the map knows no extension for that type.
     */
    public static String getFileExtension(Uri uri, Context context) {
        String mineType = context.getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mineType);
    }

    /**
     * Reads only the first row's OpenableColumns.DISPLAY_NAME; it returns null when there is no
     * cursor, no row or no such column.
     */
    public static String getFileNameFromCursor(Uri uri, Context context) {
        Cursor fileCursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        String fileName = null;
        if (fileCursor != null && fileCursor.moveToFirst()) {
            int cIndex = fileCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cIndex != -1) {
                fileName = fileCursor.getString(cIndex);
            }
        }
        return fileName;
    }

    /**
     * Turns a file Uri or a tree Uri into a file-system path. For a tree, the document id is split
     * at ":" into a volume and a relative path. "primary:Movies/MDU" gives <external storage
     * root>/Movies/MDU. "raw:/storage/x" gives "/storage/x". Any other volume is looked up through
     * getRemovableStorageRootPath. It returns null when the tree has no id.
     */
    public static String getDirectoryPathFromUri(Context context,Uri treeUri) {

        if ("file".equals(treeUri.getScheme())) {
            return treeUri.getPath();
        }

        String treeID = DocumentsContract.getTreeDocumentId(treeUri);
        if(treeID != null) {
            String[] split = treeID.split(":");
            String candidate = split[0];

            String path = "";
            // The path stays empty when the id has no colon part, so plain "primary" gives the
            // storage root followed by a separator.
            if (split.length == 2){
                path = split[1];
            }

            if ("raw".equalsIgnoreCase(candidate)){
                // Keeps everything from the first separator onwards, so the "raw:" prefix is
                // dropped and an absolute path is left.
                return treeID.substring(treeID.indexOf(File.separator));
            }

            if ("primary".equalsIgnoreCase(candidate)){
                return Environment.getExternalStorageDirectory() + File.separator + path;
            }

            StringBuilder sb = new StringBuilder();
            String[] strSplit = treeID.split(":");
            if (strSplit.length == 1) {
                sb.append(getRemovableStorageRootPath(context,split[0]));

            } else {
                // strSplit is the same split as split, so this appends the volume's root, a
                // separator and the relative path, e.g. "VOL:DCIM" gives <root of VOL>/DCIM.
                sb.append(getRemovableStorageRootPath(context,split[0])).append(File.separator).append(strSplit[1]);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Finds the first app-specific external folder whose path contains volID and keeps its
     * segments up to and including the one equal to volID. "/storage/VOL/Android/data/..." splits
     * into "", "storage", "VOL", ... and gives "/storage/VOL". It returns an empty string when no
     * folder matches.
     */
    public static String getRemovableStorageRootPath(Context context, String volID) {

        StringBuilder sb = new StringBuilder();
        File[] files = ContextCompat.getExternalFilesDirs(context,null);

        for (File file : files) {
            if (file.getPath().contains(volID)) {
                // String.split treats the separator as a regex; "/" has no special meaning there,
                // so the path splits on each slash, with an empty first segment for the leading
                // slash.
                String[] strSplit = file.getPath().split(File.separator);

                for (String str : strSplit){
                    if (str.equals(volID)){
                        sb.append(volID);
                        break;
                    }
                    sb.append(str).append(File.separator);
                }

                break;
            }
        }

        return sb.toString();
    }
}
