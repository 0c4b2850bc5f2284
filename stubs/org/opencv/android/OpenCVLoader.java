// Plain stand-in for OpenCV's Android glue (org.opencv.android.OpenCVLoader): initDebug hands on
// to bytedeco's loader, which loads the OpenCV natives packaged for this machine.
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "Cannot load the OpenCV natives: " + e);
            return false;
        }
    }
}
