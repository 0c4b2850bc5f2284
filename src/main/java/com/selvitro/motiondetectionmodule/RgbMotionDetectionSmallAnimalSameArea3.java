package com.selvitro.motiondetectionmodule;

import android.graphics.Color;

/**
 * Motion detection counting sampled pixels whose neighborhood has changed, compared with mThreshold.
 * Every 9th pixel is sampled in both directions and compared with its neighbors 2 and 4 pixels away.
 * Option to save the frames and also to show the motion on the screen (as red dots)
 */
public final class RgbMotionDetectionSmallAnimalSameArea3 implements IMotionDetection {
    /**
     * Baseline frame. Samples are 9 apart and reach 4 either side, so neighbourhoods never
     * overlap. detect therefore never rewrites neighbour entries, and they keep the frame from the
     * first call or reset.
     */
    public int[] mPrevious = null;
    public int[] original = null;
    public int[] originalColor = null;
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    /**
     * Kept when the constructor receives 0 or less.
     */
    public  int mPixelThreshold = 35;
    public boolean isMotionOnPreview = false;
    public boolean saveMotionBMP = false;
    public int width4 = 0;
    public int width2 = 0;

    //********** CLASS VARIABLES **********
    public int mThreshold = 1000;
    public String TextToDisplay = "";

    public RgbMotionDetectionSmallAnimalSameArea3(final int threshold, boolean isMotionOnPreviewTemp, boolean saveMotionBMPTemp, int mPixelThresholdTemp) {
        // Below 100 this is 0, and with the count floored to 1 every compared frame then reports
        // motion.
        mThreshold=threshold/100; // 450000 => 4500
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

        if ((mPrevious == null) || IsResetWasSet) {
            // Previous frame is null, turn on for future iteration
            mPrevious = rgb.clone();
            mPreviousWidth = width;
            mPreviousHeight = height;
            IsResetWasSet = false;
            return false;
        }

        // Fresh overlay for the motion dots
        if (isMotionOnPreview) {
            // A new zeroed array each frame, so earlier marks never carry over.
            original = new int[rgb.length];
        }

        // Copy of the frame the motion is drawn on
        if (saveMotionBMP) {
            originalColor = rgb.clone();
        }

        // These are set before the size checks. Those checks return true and make the next frame
        // the new baseline.
        width4 = width*4;
        width2 = width*2;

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

        int topRightPixel;
        int topLeftPixel;
        int bottomRightPixel;
        int bottomLeftPixel;

        // Motion count, basically an indicator for
        // how much the image has changed
        int changedPixelCount = 0;

        /*
         * Image Segmentation / Thresholding - The process of identifying and separating pixels that make up individual objects in an image. Here we split the image using RGB change between nodes
         *
         * For every node, look for nearby neighbors that has changed.
         * We assume that the nearby neighbor hasn't changed by too much i.e the difference between neighbors gray is less then mPixelThreshold
         * of the difference is the node itself has changed.
         *
         */
        int col,row,yx;

        // Compare pixels (skipping the outer border)
        for (row = 4; row < height-4; row+=9) {
            // The margin of 4 keeps the ±4 offsets inside the buffer, diagonals at ±4 rows and ±4
            // columns included. A sample at column 4 reaches 8, and the next at 13 reaches down to
            // 9.
            yx = (row * width) + 4;
            for (col = 4; col < width-4; col+=9) {

                // Current pixel
                final int C = (rgb[yx] & 0xFF);

                // Previous pixel
                final int P = (mPrevious[yx] & 0xFF);

                // Current on left
                leftPixel = (rgb[yx - 4] & 0xFF) - (mPrevious[yx - 4] & 0xFF);
                // Only the lowest 8 bits of each value are compared, so a drop counts as a rise does.

                // Current on right
                rightPixel = (rgb[yx+4] & 0xFF) - (mPrevious[yx+4] & 0xFF);

                // Current on top
                topPixel = (rgb[yx-(width4)] & 0xFF) - (mPrevious[yx-(width4)] & 0xFF);

                // Current on bottom
                bottomPixel = (rgb[yx+(width4)] & 0xFF) - (mPrevious[yx+(width4)] & 0xFF);

                topRightPixel = (rgb[yx-(width4)+4] & 0xFF) - (mPrevious[yx-(width4)+4] & 0xFF);

                topLeftPixel = (rgb[yx-(width4)-4] & 0xFF) - (mPrevious[yx-(width4)-4] & 0xFF);

                bottomRightPixel = (rgb[yx+(width4)+4] & 0xFF) - (mPrevious[yx+(width4)+4] & 0xFF);

                bottomLeftPixel = (rgb[yx+(width4)-4] & 0xFF) - (mPrevious[yx+(width4)-4] & 0xFF);

                int countMotion = 0;

                // Scores 9 when the centre and all eight distance-4 neighbours pass. The
                // distance-2 neighbours are not checked on this path.
                if( Math.abs(C - P) >= mPixelThreshold
                        && Math.abs(leftPixel) >= mPixelThreshold
                        && Math.abs(rightPixel) >= mPixelThreshold
                        && Math.abs(topPixel) >= mPixelThreshold
                        && Math.abs(bottomPixel) >= mPixelThreshold
                        && Math.abs(topRightPixel) >= mPixelThreshold
                        && Math.abs(topLeftPixel) >= mPixelThreshold
                        && Math.abs(bottomRightPixel) >= mPixelThreshold
                        && Math.abs(bottomLeftPixel) >= mPixelThreshold
                )
                    countMotion+=9;

                else {

                    // Scores one point per passing neighbour: eight at distance 4 and four at
                    // distance 2. Every point also requires the centre to have changed, so an
                    // unchanged centre scores 0.
                    int leftPixelTemp = ((rgb[yx-2] & 0xFF) - (mPrevious[yx-2] & 0xFF));
                    int rightPixelTemp = ((rgb[yx+2] & 0xFF) - (mPrevious[yx+2] & 0xFF));
                    int topPixelTemp = ((rgb[yx-(width2)] & 0xFF) - (mPrevious[yx-(width2)] & 0xFF));
                    int bottomPixelTemp = ((rgb[yx+(width2)] & 0xFF) - (mPrevious[yx+(width2)] & 0xFF));
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(leftPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(rightPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(topPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(bottomPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(topRightPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(topLeftPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(bottomRightPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(bottomLeftPixel) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(leftPixelTemp) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(rightPixelTemp) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(topPixelTemp) >= mPixelThreshold) countMotion++;
                    if( Math.abs(C - P) >= mPixelThreshold
                            && Math.abs(bottomPixelTemp) >= mPixelThreshold) countMotion++;
                }


                // Needs 6 or more. A changed centre with 6 of 12 neighbours passing counts, one
                // with 5 does not.
                if ( countMotion > 5){
                    changedPixelCount++;
                    if(isMotionOnPreview) {
                        // Marks the centre and the axis neighbours at 2 and 4. Diagonals are
                        // compared but not marked.
                        original[yx]=Color.RED;
                        //Draw around
                        //added all the pixel round the current
                        int inc = 4;
                        original[yx+inc] = Color.RED;
                        original[yx-inc] = Color.RED;
                        original[yx+(width4)] = Color.RED;
                        original[yx-(width4)] = Color.RED;

                        original[yx+2] = Color.RED;
                        original[yx-2] = Color.RED;
                        original[yx+(width2)] = Color.RED;
                        original[yx-(width2)] = Color.RED;
                    }
                    //save motion image
                    if(saveMotionBMP) {
                        originalColor[yx]=Color.RED;
                        //Draw around
                        //added all the pixel round the current
                        int inc = 4;
                        originalColor[yx+inc] = Color.RED;
                        originalColor[yx-inc] = Color.RED;
                        originalColor[yx+(width4)] = Color.RED;
                        originalColor[yx-(width4)] = Color.RED;

                        originalColor[yx+2] = Color.RED;
                        originalColor[yx-2] = Color.RED;
                        originalColor[yx+(width2)] = Color.RED;
                        originalColor[yx-(width2)] = Color.RED;
                    }
                }

                // Keep a weighted mean of the previous and
                // the current
                // == Process Smoothing - The process of removing noise from an image
                // == Motion Blur - create smooth transition from pixel to pixel
                mPrevious[yx] = (P * 8 + C * 2) / 10;
                // The mean above keeps only the low byte. E.g. P=100, C=200 gives 120.
                yx+=9;
            }//for end
        }//for end

        // Compare the changed pixel count with the threshold
        if(0>= changedPixelCount)
            changedPixelCount=1;

        // Because of the floor above, the displayed count is never 0.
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
        mThreshold = threshold/100; // 450000 => 4500
    }
    public boolean IsResetWasSet = false;
}
