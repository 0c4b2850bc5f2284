package com.selvitro.motiondetectionmodule;

import android.graphics.Color;

/**
 * Frame-differencing detector: counts the pixels whose low byte changed by at least
 * mPixelThreshold since the previous frame.
 */
public final class LumaMotionDetection implements IMotionDetection {
    public boolean IsResetWasSet;
    public int mPixelThreshold;
    public int[] mPrevious;
    public int mPreviousHeight;
    public int mPreviousWidth;
    public boolean saveMotionBMP;
    public int[] original = null;
    public int[] originalColor = null;
    public String TextToDisplay = "";

    /**
     * mPixelThreshold stays 50 unless a positive value is passed.
     */
    public LumaMotionDetection(int threshold, boolean isMotionOnPreview, boolean bSaveMotionBMP, int PixelThreshold) {
        this.mPrevious = null;
        this.mPreviousWidth = 0;
        this.mPreviousHeight = 0;
        this.mPixelThreshold = 50;
        this.IsResetWasSet = false;
        this.mThreshold = threshold;
        this.isMotionOnPreview = isMotionOnPreview;
        this.saveMotionBMP = bSaveMotionBMP;
        if (PixelThreshold > 0) {
            this.mPixelThreshold = PixelThreshold;
        }
    }

    public boolean isMotionOnPreview;
    public int mThreshold;

    @Override
    public final void IsSetMovement() {
        this.IsResetWasSet = true;
    }

    @Override
    public final boolean detect(int[] rgbData, int width, int height) {
        if (this.IsResetWasSet) {
            this.mPrevious = null;
            this.IsResetWasSet = false;
        }
        boolean movementDetected = false;
        // The first frame, or the first frame after a reset, becomes the baseline and never
        // reports motion.
        if (this.mPrevious == null || this.IsResetWasSet) {
            this.mPrevious = rgbData.clone();
            this.mPreviousWidth = width;
            this.mPreviousHeight = height;
            return false;
        }
        if (isMotionOnPreview) {
            this.original = new int[rgbData.length];
            for (int i = 0; i < this.original.length; i++) {
                this.original[i] = 0;
            }
        }
        if (this.saveMotionBMP) {
            this.originalColor = rgbData.clone();
        }
        int[] previous = this.mPrevious;
        if (previous != null) {
            // A change in frame size counts as movement without any pixel comparison.
            if (rgbData.length != previous.length || this.mPreviousWidth != width || this.mPreviousHeight != height) {
                movementDetected = true;
            } else {
                int sum = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int index = x + (y * width);
                        // Only the low 8 bits are compared, which is the whole value for the luma
                        // frames built in MotionDetectionOptimized.process.
                        int current = rgbData[index] & 255;
                        int prev = this.mPrevious[index] & 255;
                        int currentFloored = current < 0 ? 0 : current;
                        int currentClamped = currentFloored > 255 ? 255 : currentFloored;
                        int prevClamped = prev < 0 ? 0 : prev;
                        if (prevClamped > 255) {
                            prevClamped = 255;
                        }
                        if (Math.abs(currentClamped - prevClamped) >= this.mPixelThreshold) {
                            // mark changed pixels in opaque red
                            if (isMotionOnPreview) {
                                this.original[index] = Color.RED;
                            }
                            if (this.saveMotionBMP) {
                                this.originalColor[index] = Color.RED;
                            }
                            sum++;
                        }
                    }
                }
                // A count of 0 is reported as 1. Movement needs strictly more changed pixels than
                // mThreshold: with a threshold of 1000, 1001 pixels trigger and 1000 do not.
                int count = sum <= 0 ? 1 : sum;
                movementDetected = count > this.mThreshold;
                this.TextToDisplay = String.format("%d / %d", count, this.mThreshold);
            }
        }
        // The baseline is replaced on every call, so each frame is compared with the one just
        // before it, not with a fixed background.
        this.mPrevious = rgbData.clone();
        this.mPreviousWidth = width;
        this.mPreviousHeight = height;
        return movementDetected;
    }

    @Override
    public final void SetThreshold(int Threshold) {
        this.mThreshold = Threshold;
    }
}
