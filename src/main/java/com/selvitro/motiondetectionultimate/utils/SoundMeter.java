/*
 * Holds a MediaRecorder field that starts as null, and the constructor does nothing.
 */
package com.selvitro.motiondetectionultimate.utils;

import android.media.MediaRecorder;

public final class SoundMeter {

    public MediaRecorder mRecorder = null;

    public SoundMeter() {


    }

}
