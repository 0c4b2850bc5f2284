// Plain stand-in for OpenCV's Android glue (org.opencv.android.BaseLoaderCallback): keeps the
// app's context; a status other than SUCCESS is logged and the hosting activity is finished.
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context appContext) {
        mAppContext = appContext;
    }

    @Override
    public void onManagerConnected(int status) {
        if (status != SUCCESS) {
            Log.e("OpenCVLoader/BaseLoaderCallback", "OpenCV loading failed, status " + status);
            finish();
        }
    }

    protected void finish() {
        if (mAppContext instanceof Activity) {
            ((Activity) mAppContext).finish();
        }
    }
}
