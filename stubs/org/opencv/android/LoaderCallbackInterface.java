// Plain stand-in for OpenCV's Android glue (org.opencv.android.LoaderCallbackInterface): the
// callback the app's loader callbacks implement; SUCCESS is the status the app checks.
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;

    void onManagerConnected(int status);
}
