package com.selvitro.BVRTrimmer.interfaces;

/**
 * Told by BVRTrimmer when its player has the video ready, so its duration is known.
 */
public interface OnVideoListener {
    void onVideoPrepared();
}
