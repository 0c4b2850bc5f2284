/*
 * Uploads images and videos to Google Drive, or creates a Drive folder, as queued background work.
 * enqueueWork keeps the Drive client, context and target folder id in static fields that
 * onHandleWork reads later, so each call replaces them for any work still queued. The intent
 * action picks the branch, and content-URI inputs are first copied into the external cache. When
 * the preference divisor is not 1, videos are re-encoded smaller with Mp4Composer and uploaded
 * from its completion callback, then the cache files are deleted. Replies go through the
 * ResultReceiver: code 123 for uploads and 124 for folder creation.
 */
package com.selvitro.motiondetectionultimate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.selvitro.videoeditor.FillMode;
import com.selvitro.videoeditor.videoeditor.Mp4Composer;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Objects;

public class JobService extends JobIntentService {

 /**
  * Drive client used by every upload and by folder creation; enqueueWork sets it.
  */
 public static Drive mDriveService;
 /**
  * Context from the last enqueueWork call. It is used for preferences, metadata reading, content
  * resolution and the external cache directory.
  */
 public static Context mContext;
 /**
  * Parent folder id put on every uploaded file. CREATE_FOLDER does not change it; the new id goes
  * back to the receiver instead.
  */
 public static String folderID;

 /**
  * Taken from the current intent in each branch, so every reply goes to the caller of that job.
  */
 public ResultReceiver mResultReceiver;
 /**
  * Name of the cache copy for URI inputs, taken from FileUtil.getFileName. In those branches it is
  * also the name the file gets on Drive.
  */
 public String fileNameTemp = "";

 public static void enqueueWork(final Context context, final ServiceResultReceiver receiver, final Drive service, final String FileShortName, final String IDFolder, final String action) {
  mContext = context;
  mDriveService = service;
  folderID = IDFolder;
  final Intent intent = new Intent(context, JobService.class);
  intent.putExtra("receiver", receiver);
  intent.putExtra("FileShortName", FileShortName);
  intent.setAction(action);
  // Divisor for video width, height and bitrate. A value of 1 means videos are uploaded without
  // re-encoding.
  int Googledriveesize = 1;

  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
  // The preference is a string. A missing key gives "1", and an unparsable value leaves the
  // divisor at 1.
  final String resize = prefs.getString("settings_drive_resize", "1");
  try {
   Googledriveesize = Integer.parseInt(resize);
  } catch (final Exception ee) {
   ee.toString();
  }

  intent.putExtra("Googledriveesize", Googledriveesize);
  // Queues the intent under job id 1000, which every call here shares.
  enqueueWork(context, JobService.class, 1000, intent);
 }

 @Override
 @SuppressLint("DefaultLocale")
 public final void onHandleWork(@NonNull final Intent intent) {
  final FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
  Objects.toString(intent);

  // An intent with no action, or an action matching no case below, does nothing and gets no reply.
  if (intent.getAction() != null) {

   // Exceptions a branch does not catch itself end up in the outer catch and are only logged. That
   // branch then sends no reply.
   try {
    // Divides source width, height and bitrate. For example, 1920x1080 at 8,000,000 bps with
    // divisor 2 gives Width 960, Height 540, Bitrate 4,000,000.
    final int Googledriveesize = intent.getIntExtra("Googledriveesize", 1);
    switch (intent.getAction()) {
     // Uploads a JPEG from a file path. Its name is the text after the last slash:
     // "/sdcard/a/b.jpg" gives "b.jpg". A path with no slash is kept whole, because lastIndexOf
     // returns -1 and substring(0) is the full string.
     case "action.UPLOAD_DATA": {
      mResultReceiver = intent.getParcelableExtra("receiver");
      final String FileShortName = intent.getStringExtra("FileShortName");

      final File fileMetadata = new File();
      String nameofimage;

      try {
       nameofimage = FileShortName.substring(FileShortName.lastIndexOf("/") + 1);
      } catch (final Exception lgg) {
       Log.e("motiondetectionTAG", lgg.toString());
       nameofimage = FileShortName;
      }
      fileMetadata.setName(nameofimage);
      fileMetadata.setParents(Collections.singletonList(folderID));

      final java.io.File filePath = new java.io.File(FileShortName);
      // A missing file is only logged; the reply below is still sent.
      if (filePath.exists()) {
       final FileContent mediaContent = new FileContent("image/jpeg", filePath);
       File file;
       try {
        // The returned File is not read. A failed upload is logged and still followed by code 123.
        file = mDriveService.new Files().create(fileMetadata, mediaContent).execute();
       } catch (final IOException e) {
        Log.e("motiondetectionTAG", "Error uploading:" + e.toString());
       }

      } else {
       Log.e("motiondetectionTAG", "JobService:  " + filePath + " not existes");
      }
      final Bundle bundle = new Bundle();
      bundle.putString("data", "Showing From JobIntent Service " + filePath);
      // Code 123 tells the receiver that an upload branch has finished, not that it succeeded.
      mResultReceiver.send(123, bundle);

      break;
     }
     // Creates a folder named "MDU". No parent is set, so it goes to the Drive root. Its id goes
     // back with code 124, and stays empty if the request throws an IOException.
     case "action.CREATE_FOLDER": {
      mResultReceiver = intent.getParcelableExtra("receiver");
      final File fileMetadata = new File();
      fileMetadata.setName("MDU");
      fileMetadata.setMimeType("application/vnd.google-apps.folder");
      File file = null;
      String createdFolderId = "";
      try {
       file = mDriveService.new Files().create(fileMetadata).execute();
       createdFolderId = file.getId();
      } catch (final IOException e) {
       e.printStackTrace();
      }
      System.out.println("Folder ID: " + createdFolderId);
      final Bundle bundle = new Bundle();
      bundle.putString("data", "Showing From JobIntent Service, Folder created " + bundle.toString());
      bundle.putString("folderID", createdFolderId);
      mResultReceiver.send(124, bundle);

      break;
     }
     // Uploads a video from a file path. With divisor 1 the file is sent as it is; otherwise it is
     // re-encoded into the external cache first.
     case "action.UPLOAD_VIDEO": {
      mResultReceiver = intent.getParcelableExtra("receiver");
      final String FileShortName = intent.getStringExtra("FileShortName");

      File fileMetadata;

      if (Googledriveesize == 1) {

       fileMetadata = new File();
       String nameofvideo;

       try {
        nameofvideo = FileShortName.substring(FileShortName.lastIndexOf("/") + 1);
       } catch (final Exception lgg) {
        nameofvideo = FileShortName;
        Log.e("motiondetectionTAG", lgg.toString());
       }

       fileMetadata.setName(nameofvideo);
       fileMetadata.setParents(Collections.singletonList(folderID));

       final java.io.File filePath = new java.io.File(FileShortName);
       // Unlike the image branch, a missing file is skipped here without a log entry.
       if (filePath.exists()) {
        final FileContent mediaContent = new FileContent("video/mp4", filePath);
        File file;
        try {
         file = mDriveService.new Files().create(fileMetadata, mediaContent).execute();
        } catch (final IOException e) {
         Log.e("motiondetectionTAG", e.toString());
        }

       }

       final Bundle bundle = new Bundle();
       bundle.putString("data", "Showing From JobIntent Service " + filePath);
       // Only this unchanged-file path replies; the re-encode path below sends no result.
       mResultReceiver.send(123, bundle);

      } else {

       // Fallback values for when reading the metadata fails. A failure partway through keeps the
       // values already divided and the defaults for the rest.
       int Height = 360;
       int Width = 640;
       int Bitrate = 10000000;
       try {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(mContext, Uri.parse(FileShortName));

        Width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) / Googledriveesize;
        Height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) / Googledriveesize;
        // Integer division truncates: a width of 1279 with divisor 2 becomes 639.
        Bitrate = (Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))) / Googledriveesize;
       } catch (final Exception ee) {
        Log.e("motiondetectionTAG", ee.toString());
       }

       // The encoder output goes to the external cache, under the name FileUtil.getFileName
       // derives from the source.
       fileNameTemp = FileUtil.getFileName(Uri.parse(FileShortName), mContext);

       final java.io.File filePath = new java.io.File(mContext.getExternalCacheDir(), fileNameTemp);

       // Encodes from the source path to the cache file. The upload happens only in onCompleted.
       final Mp4Composer mp4Composer = new Mp4Composer(FileShortName, filePath.getPath());
       mp4Composer
               .bitrate(Bitrate)
               .size(Width, Height)
               .fillMode(fillMode)
               .mute(false)
               .flipHorizontal(false)
               .flipVertical(false)

               .listener(new Mp4Composer.Listener() {


                @Override
                public void onProgress() {
                }

                @Override
                public void onCompleted() {
                 Log.i("motiondetectionTAG", "onCompleted()");
                 Log.i("motiondetectionTAG", "SAVED VIDEO PATH: " + filePath.getPath());
                 // Uploads the encoded cache file under the source file's name. The finally block
                 // then deletes the cache file whether or not the upload worked.
                 if (filePath.exists()) {
                  String nameofvideo;
                  try {
                   nameofvideo = FileShortName.substring(FileShortName.lastIndexOf("/") + 1);
                  } catch (final Exception lgg) {
                   nameofvideo = "Temp.mp4";
                   Log.e("motiondetectionTAG", lgg.toString());
                  }
                  final FileContent mediaContent = new FileContent("video/mp4", filePath);
                  final File fileMetadata = new File();
                  fileMetadata.setParents(Collections.singletonList(folderID));
                  fileMetadata.setName(nameofvideo);

                  final File file;
                  try {
                   file = mDriveService.new Files().create(fileMetadata, mediaContent).execute();
                  } catch (final IOException e) {
                   Log.e("motiondetectionTAG", e.toString());
                  } finally {

                   try {
                    if (filePath.exists()) {
                     filePath.delete();
                    }
                   } catch (final Exception ee) {
                    Log.e("motiondetectionTAG", ee.toString());
                   }
                  }
                 }


                }

                @Override
                public void onFailed(final Exception exception) {
                 // A failed encode only logs and removes any partial output; nothing is uploaded.
                 Log.e("motiondetectionTAG", "onFailed(): " + exception.toString());

                 try {
                  if (filePath.exists()) {
                   filePath.delete();
                  }
                 } catch (final Exception ee) {
                  Log.e("motiondetectionTAG", ee.toString());
                 }

                }
               }).start();
      }
      break;
     }
     // Copies a content URI into the external cache, then uploads the copy. With divisor 1 it is
     // sent as it is; otherwise it is first re-encoded into a second cache file. Either way the
     // Drive name is the copy's name from FileUtil.getFileName.
     case "action.UPLOAD_VIDEO_URI": {
      mResultReceiver = intent.getParcelableExtra("receiver");
      final String FileShortName = intent.getStringExtra("FileShortName");

      final File fileMetadata = new File();
      String nameofvideo;

      try {
       nameofvideo = FileShortName.substring(FileShortName.lastIndexOf("/") + 1);
      } catch (final Exception lgg) {
       Log.e("motiondetectionTAG", lgg.toString());
      }
      fileMetadata.setParents(Collections.singletonList(folderID));
      try {
       fileNameTemp = FileUtil.getFileName(Uri.parse(FileShortName), mContext);

       final java.io.File filePath = new java.io.File(mContext.getExternalCacheDir(), fileNameTemp);
       // The copy is created empty, then filled from the content resolver's input stream.
       filePath.createNewFile();
       fileMetadata.setName(fileNameTemp);
       final OutputStream outputStream = new FileOutputStream(filePath);
       FileUtil.copyStream(mContext.getContentResolver().openInputStream(
               Uri.parse(FileShortName)), outputStream);
       outputStream.flush();

       if (filePath.exists()) {

        if (Googledriveesize == 1) {
         final FileContent mediaContent = new FileContent("video/mp4", filePath);
         File file;
         try {
          file = mDriveService.new Files().create(fileMetadata, mediaContent).execute();
         } catch (final IOException e) {
          Log.e("motiondetectionTAG", e.toString());
         }



         try {
          // The cache copy is deleted right after the direct upload, whether the upload failed or
          // not.
          filePath.delete();
         } catch (final Exception ee) {
          Log.e("motiondetectionTAG", ee.toString());
         }
        } else {
         int Height = 360;
         int Width = 640;
         int Bitrate = 10000000;
         try {
          final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
          // Metadata is read from the local cache copy, not from the content URI.
          mediaMetadataRetriever.setDataSource(mContext, Uri.parse(filePath.getAbsolutePath()));

          Width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) / Googledriveesize;
          Height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) / Googledriveesize;
          Bitrate = (Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))) / Googledriveesize;
         } catch (final Exception ee) {
          Log.e("motiondetectionTAG", ee.toString());
         }

         // A second cache name from FileUtil.getFileNameTemp2 keeps the encoder output apart from
         // its input copy.
         final String fileNameTemp2 = FileUtil.getFileNameTemp2(Uri.parse(fileNameTemp), mContext);
         final java.io.File filetobecompressed = new java.io.File(mContext.getExternalCacheDir(), fileNameTemp2);

         final Mp4Composer mp4Composer = new Mp4Composer(filePath.getAbsolutePath(), filetobecompressed.getPath());
         mp4Composer
                 .bitrate(Bitrate)
                 .size(Width, Height)
                 .fillMode(fillMode)
                 .mute(false)
                 .flipHorizontal(false)
                 .flipVertical(false)

                 .listener(new Mp4Composer.Listener() {


                  @Override
                  public void onProgress() {
                  }

                  @Override
                  public void onCompleted() {
                   Log.i("motiondetectionTAG", "onCompleted()");
                   Log.i("motiondetectionTAG", "SAVED VIDEO PATH: " + filePath.getPath());
                   // The encoded file is uploaded under fileNameTemp as read when the callback
                   // runs. The finally block then deletes both the copy and the encoded file.
                   if (filetobecompressed.exists()) {
                    try {
                     String nameofvideo;
                     try {
                      nameofvideo = fileNameTemp;
                     } catch (final Exception lgg) {
                      nameofvideo = "Temp2.mp4";
                      Log.e("motiondetectionTAG", lgg.toString());
                     }
                     final FileContent mediaContent = new FileContent("video/mp4", filetobecompressed);
                     final File fileMetadata = new File();
                     fileMetadata.setParents(Collections.singletonList(folderID));
                     fileMetadata.setName(nameofvideo);

                     final File file;
                     try {
                      file = mDriveService.new Files().create(fileMetadata, mediaContent).execute();
                     } catch (final IOException e) {
                      Log.e("motiondetectionTAG", e.toString());
                     }

                    } finally {
                     try {
                      if (filePath.exists()) {
                       filePath.delete();
                      }
                     } catch (final Exception ee) {
                      Log.e("motiondetectionTAG", ee.toString());
                     }

                     try {
                      if (filetobecompressed.exists()) {
                       filetobecompressed.delete();
                      }
                     } catch (final Exception ee) {
                      Log.e("motiondetectionTAG", ee.toString());
                     }

                    }

                   }


                  }

                  @Override
                  public void onFailed(final Exception exception) {
                   // On failure, both cache files are removed and nothing is uploaded.
                   Log.e("motiondetectionTAG", "onFailed(): " + exception.toString());


                   try {
                    if (filePath.exists()) {
                     filePath.delete();
                    }
                   } catch (final Exception ee) {
                    Log.e("motiondetectionTAG", ee.toString());
                   }


                   try {
                    if (filetobecompressed.exists()) {
                     filetobecompressed.delete();
                    }
                   } catch (final Exception ee) {
                    Log.e("motiondetectionTAG", ee.toString());
                   }
                  }
                 }).start();
        }


       }
      } catch (final Exception e) {
       // Copy and setup failures are printed, and the reply below is still sent.
       e.printStackTrace();
      }

      // Sent once the branch code returns, whichever path it took.
      final Bundle bundle = new Bundle();
      bundle.putString("data", "Showing From JobIntent Service ");
      mResultReceiver.send(123, bundle);
      break;
     }
     // Same copy-to-cache flow as UPLOAD_VIDEO_URI, but for a JPEG and with no re-encoding. The
     // copy is deleted after the upload attempt, and the reply carries its name.
     case "action.UPLOAD_DATA_URI": {
      mResultReceiver = intent.getParcelableExtra("receiver");
      final String FileShortName = intent.getStringExtra("FileShortName");

      final File fileMetadata = new File();
      String nameofimage;

      try {
       nameofimage = FileShortName.substring(FileShortName.lastIndexOf("/") + 1);
      } catch (final Exception lgg) {
       Log.e("motiondetectionTAG", lgg.toString());
      }
      fileMetadata.setParents(Collections.singletonList(folderID));
      try {
       fileNameTemp = FileUtil.getFileName(Uri.parse(FileShortName), mContext);


       final java.io.File filePath = new java.io.File(mContext.getExternalCacheDir(), fileNameTemp);
       filePath.createNewFile();
       fileMetadata.setName(fileNameTemp);
       final OutputStream outputStream = new FileOutputStream(filePath);

       FileUtil.copyStream(mContext.getContentResolver().openInputStream(
               Uri.parse(FileShortName)), outputStream);
       outputStream.flush();

       if (filePath.exists()) {
        final FileContent mediaContent = new FileContent("image/jpeg", filePath);
        File file;
        try {
         file = mDriveService.new Files().create(fileMetadata, mediaContent).execute();
        } catch (final IOException e) {
         Log.e("motiondetectionTAG", e.toString());
        }

        try {
         filePath.delete();
        } catch (final Exception ee) {
         Log.e("motiondetectionTAG", ee.toString());
        }
       }
      } catch (final Exception e) {
       Log.e("motiondetectionTAG", e.toString());
      }
      final Bundle bundle = new Bundle();
      bundle.putString("data", "Showing From JobIntent Service " + fileNameTemp);
      mResultReceiver.send(123, bundle);

      break;
     }
    }
   } catch (final Exception ex) {
    Log.e("motiondetectionTAG", ex.toString());
   }
  }
 }

 @Override
 public final boolean onStopCurrentWork() {
  // Do not ask the system to reschedule the work.
  return (false);
 }

 @Override
 public final void onCreate() {
  super.onCreate();
 }

 @Override
 public final void onDestroy() {
  super.onDestroy();
 }
}
