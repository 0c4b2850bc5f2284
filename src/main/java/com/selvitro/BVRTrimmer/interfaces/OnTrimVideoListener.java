package com.selvitro.BVRTrimmer.interfaces;

import android.net.Uri;

/**
 * Told by BVRTrimmer how a trim goes: started when Save is pressed, then the saved file's URI or an error
 * message, or cancelled when the user leaves without saving. Results come on the UI thread.
 */
public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
