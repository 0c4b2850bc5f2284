// Plain stand-in for OpenCV's Android glue (org.opencv.android.AsyncServiceHelper): the OpenCV
// Manager service is a host and is not rebuilt. Its connection has nothing to talk to, and an
// install cannot be made here, which the callback hears as a failed installation.
package org.opencv.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class AsyncServiceHelper {
    private static final int INSTALL_FAILED = 2;

    public AsyncServiceHelper(Context appContext, LoaderCallbackInterface callback) {
    }

    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e("OpenCVManager/Helper", "No OpenCV Manager here to load OpenCV");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public static boolean InstallService(Context appContext, LoaderCallbackInterface callback) {
        callback.onManagerConnected(INSTALL_FAILED);
        return false;
    }
}
