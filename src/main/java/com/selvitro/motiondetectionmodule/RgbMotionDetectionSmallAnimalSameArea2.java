package com.selvitro.motiondetectionmodule;

import android.graphics.Color;

/**
 * Motion is reported when more than mThreshold sampled pixels have changed.
 * Every 5th pixel is sampled in both directions and compared together with its neighbors 1 and 2 pixels away.
 */
public final class RgbMotionDetectionSmallAnimalSameArea2  implements IMotionDetection {

    /**
     * Baseline frame. detect rewrites only the sampled centres, so every other entry keeps the
     * value captured at the first call or after IsSetMovement, and neighbours are compared with
     * that frame.
     */
    public int[] mPrevious = null;
    public int[] original = null;
    public int[] originalColor = null;

    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    /**
     * Kept when the constructor receives 0 or less.
     */
    public  int mPixelThreshold = 18;
    public boolean isMotionOnPreview = false;
    public boolean saveMotionBMP = false;

    public RgbMotionDetectionSmallAnimalSameArea2(final int threshold, boolean isMotionOnPreviewTemp, boolean saveMotionBMPTemp, int mPixelThresholdTemp) {
        // E.g. 3000/30 = 100. Below 30 this is 0, and because the count is floored to 1, every
        // compared frame then reports motion.
        mThreshold=threshold/30;
        isMotionOnPreview = isMotionOnPreviewTemp; // Show dots on the preview screen where the motion was detected
        saveMotionBMP = saveMotionBMPTemp; // save motion frame
        if(mPixelThresholdTemp>0)
            mPixelThreshold = mPixelThresholdTemp;
    }

    @Override
    public boolean detect(final int[] rgb,
                                 final int width,
                                 final int height) {

        // Start
        if ((mPrevious == null) || IsResetWasSet)  {
            // Previous frame is null, turn on for future iteration
            mPrevious = rgb.clone();
            // A size change below sets IsResetWasSet, so the next frame of the new size lands here.
            mPreviousWidth = width;
            mPreviousHeight = height;
            IsResetWasSet = false;
            return false;
        }

        // Fresh overlay for the motion dots
        if (isMotionOnPreview) {
            // A new zeroed array each frame, so marks never carry over from earlier frames.
            original = new int[rgb.length];
        }

        // Copy of the frame the motion is drawn on
        if (saveMotionBMP) {
            originalColor = rgb.clone();
        }

        // Abort if buffer is different in size
        if (rgb.length != mPrevious.length) { IsResetWasSet = true; return true; }

        // Abort if image resolution seems to have changed
        if (mPreviousWidth != width || mPreviousHeight != height) { IsResetWasSet = true; return true; }

        // Left, Right, above and under pixel.
        // If the free node has a neighbor that has changed
        // the current node may have changed as well.
        int rightPixel;
        int leftPixel;
        int topPixel;
        int bottomPixel;

        // Motion count, basically an indicator for
        // how much the image has changed
        int changedPixelCount = 0;

        /*
         * Image Segmentation / Thresholding - The process of identifying and separating pixels that make up individual objects in an image. Here we split the image using RGB change between nodes
         *
         * For every node, look for nearby neighbors that has changed.
         * We assume that the nearby neighbor hasn't changed by too much
         * of the difference is the node itself has changed.
         *
         */

        int col,row,yx;

        // Compare pixels (skipping the outer border)
        for (row = 2; row < height-2; row+=5) {
            // Rows and columns run from 2 to 2 short of the edge so the ±2 and ±2*width offsets
            // stay inside the buffer. Samples are 5 apart.
            yx = (row * width) + 2;
            for (col = 2; col < width-2; col+=5) {

                // Current pixel
                final int C = (rgb[yx] & 0xFF);

                // Previous pixel
                final int P = (mPrevious[yx] & 0xFF);

                // Current on left
                leftPixel = (rgb[yx-2] & 0xFF) - (mPrevious[yx-2] & 0xFF);
                // Only the lowest 8 bits of each value are compared, so a drop counts as a rise does.

                // Current on right
                rightPixel = (rgb[yx+2] & 0xFF) - (mPrevious[yx+2] & 0xFF);

                // Current on top
                topPixel = (rgb[yx-(2*width)] & 0xFF) - (mPrevious[yx-(2*width)] & 0xFF);

                // Current on bottom
                bottomPixel = (rgb[yx+(2*width)] & 0xFF) - (mPrevious[yx+(2*width)] & 0xFF);

                // The centre difference and all eight neighbours at distance 1 and
                // 2 must each reach mPixelThreshold.
                if (
                        Math.abs(C - P) >= mPixelThreshold
                        && Math.abs(leftPixel) >= mPixelThreshold
                        && Math.abs(rightPixel) >= mPixelThreshold
                        && Math.abs(topPixel) >= mPixelThreshold
                        && Math.abs(bottomPixel) >= mPixelThreshold

                        &&  Math.abs((rgb[yx-1] & 0xFF) - (mPrevious[yx-1] & 0xFF)) >= mPixelThreshold
                        && Math.abs((rgb[yx+1] & 0xFF) - (mPrevious[yx+1] & 0xFF)) >= mPixelThreshold
                        &&  Math.abs((rgb[yx-width] & 0xFF) - (mPrevious[yx-width] & 0xFF)) >= mPixelThreshold
                        &&  Math.abs((rgb[yx+width] & 0xFF) - (mPrevious[yx+width] & 0xFF)) >= mPixelThreshold


                        ) {
                    changedPixelCount++;
                    if(isMotionOnPreview) {
                        // Marks the centre and the eight compared neighbours. The border margin
                        // keeps these in bounds.
                        original[yx]=Color.RED;
                        //Draw around
                        //added all the pixel round the current
                        original[yx+2] = Color.RED;
                        original[yx-2] = Color.RED;
                        original[yx+(2*width)] = Color.RED;
                        original[yx-(2*width)] = Color.RED;

                        original[yx+1] = Color.RED;
                        original[yx-1] = Color.RED;
                        original[yx+width] = Color.RED;
                        original[yx-width] = Color.RED;
                    }
                    //save motion image
                    if(saveMotionBMP) {
                        originalColor[yx]=Color.RED;
                        originalColor[yx+2] = Color.RED;
                        originalColor[yx-2] = Color.RED;
                        originalColor[yx+(2*width)] = Color.RED;
                        originalColor[yx-(2*width)] = Color.RED;

                        originalColor[yx+1] = Color.RED;
                        originalColor[yx-1] = Color.RED;
                        originalColor[yx+width] = Color.RED;
                        originalColor[yx-width] = Color.RED;
                    }
                }

                // Keep a weighted mean of the previous and
                // the current
                // == Process Smoothing - The process of removing noise from an image
                // == Motion Blur - create smooth transition from pixel to pixel
                mPrevious[yx] = (P * 8 + C * 2) / 10;
                // The mean above keeps only the low byte. E.g. P=100, C=200 gives 120, so a
                // lasting change reaches the baseline over several frames.
                yx+=5;
            }
        }

        // The floor keeps the displayed count at 1 or more. It affects the result only when
        // mThreshold is 0.
        if(0>= changedPixelCount)
            changedPixelCount=1;

        // Compare the changed pixel count with the threshold
        TextToDisplay = String.format("%d / %d", changedPixelCount, mThreshold);

        return changedPixelCount > mThreshold;
    }

    @Override
    public void IsSetMovement(){
        // The next detect call stores its frame as the new baseline and returns false.
        IsResetWasSet = true;
    }

    @Override
    public void  SetThreshold(final int threshold){
        mThreshold = threshold/30;
    }

    //********** CLASS VARIABLES **********
    public int mThreshold = 1000;
    public String TextToDisplay = "";
    public boolean IsResetWasSet = false;
    //********** CLASS VARIABLES **********
}
