package com.selvitro.motiondetectionmodule;

/**
 * Frame-differencing detector on aggregates: the frame is cut into mXBoxes x mYBoxes blocks, and
 * motion is reported when the mean luma of any block changed by more than mLeniency since the
 * previous frame.
 */
public final class AggregateLumaMotionDetection implements IMotionDetection {
    public boolean IsResetWasSet;
    public int[] mPrevious;
    public int mPreviousHeight;
    public int mPreviousWidth;
    public boolean isMotionOnPreview;
    // Fixed: this detector takes no thresholds.
    public int mLeniency = 10;
    public int mXBoxes = 10;
    public int mYBoxes = 10;

    public AggregateLumaMotionDetection(boolean isMotionOnPreview) {
        this.mPrevious = null;
        this.mPreviousWidth = 0;
        this.mPreviousHeight = 0;
        this.IsResetWasSet = false;
        this.isMotionOnPreview = isMotionOnPreview;
    }

    @Override
    public final void IsSetMovement() {
        this.IsResetWasSet = true;
    }

    @Override
    public final boolean detect(int[] rgbData, int width, int height) {
        // The first frame, or the first frame after a reset, becomes the baseline and never
        // reports motion.
        if (this.mPrevious == null || this.IsResetWasSet) {
            this.IsResetWasSet = false;
            this.mPrevious = rgbData.clone();
            this.mPreviousWidth = width;
            this.mPreviousHeight = height;
            return false;
        }
        boolean movementDetected = false;
        // A change in frame size counts as movement without any block comparison.
        if (rgbData.length != this.mPrevious.length || this.mPreviousWidth != width || this.mPreviousHeight != height) {
            movementDetected = true;
        } else {
            int[] current = aggregate(rgbData, width, height);
            int[] previous = aggregate(this.mPrevious, width, height);
            for (int i = 0; i < current.length && !movementDetected; i++) {
                movementDetected = Math.abs(current[i] - previous[i]) > this.mLeniency;
            }
        }
        // As in LumaMotionDetection, each frame is compared with the one just before it.
        this.mPrevious = rgbData.clone();
        this.mPreviousWidth = width;
        this.mPreviousHeight = height;
        return movementDetected;
    }

    /**
     * Mean of the low 8 bits of the pixels of each block, row by row of blocks.
     */
    private int[] aggregate(int[] luma, int width, int height) {
        int[] sum = new int[this.mXBoxes * this.mYBoxes];
        int[] count = new int[sum.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int box = ((y * this.mYBoxes) / height) * this.mXBoxes + (x * this.mXBoxes) / width;
                sum[box] += luma[x + (y * width)] & 255;
                count[box]++;
            }
        }
        for (int i = 0; i < sum.length; i++) {
            if (count[i] > 0) {
                sum[i] /= count[i];
            }
        }
        return sum;
    }

    @Override
    public final void SetThreshold(int Threshold) {
        // No threshold here: the slider does not change this detector.
    }
}
