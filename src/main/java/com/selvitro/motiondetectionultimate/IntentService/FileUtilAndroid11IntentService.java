/*
 * Copies a directory into the MediaStore through FileUtil on the service's worker thread, then
 * reports the result to the user as a long toast. The copy's boolean result is captured in a final
 * local so the Runnable posted to the main looper can choose between the success and error
 * messages. The intent's data string is read but plays no part in the copy.
 */
package com.selvitro.motiondetectionultimate.IntentService;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.selvitro.motiondetectionultimate.FileUtil;

public final class FileUtilAndroid11IntentService extends IntentService {
    public FileUtilAndroid11IntentService() {
        super("FileUtilIntentServiceAndroid11");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Called on the service's worker thread; the copy runs here (run, not start), so the
        // service stops itself only once the copy is over.
        String dataString = intent.getDataString();

        // The application context is shared by the copy call, the Handler's looper lookup and both
        // toasts.
        Context applicationContext = getApplicationContext();

    new Thread(new Runnable() {
        @Override
        public void run() {
            final boolean success = FileUtil.CopyDirectoryToMediaStoreAndroid11(applicationContext);

            try {
                // Toasts must be shown from a thread with a Looper, so the message is posted to
                // the main looper rather than shown on this worker thread.
                Handler handler = new Handler(applicationContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(success) {
                            Toast.makeText(applicationContext, "Files imported, REFRESH the gallery", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(applicationContext, "Some error while importing, REFRESH the gallery", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            catch(Exception e)
            {
                // Only failures in creating the Handler or posting to it land here; an exception
                // thrown by the copy itself happens before this try and is not caught.
                Log.e("motiondetectionTAG", "FileUtilServiceIntent::" + e.getMessage());
            }
        }
    }).run();
    }
}
