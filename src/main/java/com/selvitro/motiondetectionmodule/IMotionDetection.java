package com.selvitro.motiondetectionmodule;

/**
 * A motion detector fed one luma frame at a time by MotionDetectionOptimized.
 */
public interface IMotionDetection {
    /**
     * Compares the frame (one value per pixel, width * height of them) with the detector's
     * baseline and returns true on motion. The first frame, and the first after IsSetMovement,
     * only becomes the baseline.
     */
    boolean detect(int[] rgb, int width, int height);

    /**
     * Makes the next frame handed to detect the new baseline.
     */
    void IsSetMovement();

    /**
     * Sets the motion threshold, scaled as the detector's constructor scales it.
     */
    void SetThreshold(int Threshold);
}
