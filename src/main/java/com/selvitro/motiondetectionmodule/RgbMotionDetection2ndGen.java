/*
 * Detects motion by comparing each frame with a stored baseline frame in mPrevious. The first
 * detect call, or the first after IsSetMovement or a size change, only stores the frame and
 * returns false. Later calls sample a grid two pixels apart starting at (1,1). Each sample counts
 * when it and its four direct neighbours all changed by at least mPixelThreshold, and the count is
 * compared with mThreshold and written to TextToDisplay.
 */
package com.selvitro.motiondetectionmodule;

public final class RgbMotionDetection2ndGen implements IMotionDetection {

    public boolean isMotionOnPreview = false;

    public int[] original = null;
    public boolean saveMotionBMP = false;
    public int mThreshold;
    /**
     * Minimum change in the lowest 8 bits, which range from 0 to 255, for a pixel to count as
     * changed; a value above 255 can never be met.
     */
    public int mPixelThreshold = 18;
    public int totDifferentPixels = 0;

    public int[] mPrevious = null;
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    public String TextToDisplay = "";
    public int[] originalColor = null;
    /**
     * Makes the next detect call take its frame as the new baseline instead of comparing.
     */
    public boolean IsResetWasSet = false;

    public RgbMotionDetection2ndGen(int _threshold, boolean _isMotionOnPreview, boolean _saveMotionBMP,
                                    int _pixelThreshold) {
        mThreshold = _threshold;
        isMotionOnPreview = _isMotionOnPreview;
        saveMotionBMP = _saveMotionBMP;
        if (_pixelThreshold > 0)
            mPixelThreshold = _pixelThreshold;
    }

    @Override
    public void SetThreshold(int _NewThreshold) {
        mThreshold = _NewThreshold;
    }


    @Override
    public boolean detect(final int[] rgb, final int width, final int height) {

        // Start with a cool head:
        int from = 0;

        // It's different if...
        boolean detection = false;

        // If there isn't a previous frame, create it and exit:
        if (mPrevious == null || IsResetWasSet == true) {
            mPrevious = rgb.clone();
            mPreviousWidth = width;
            mPreviousHeight = height;
            IsResetWasSet = false;
            return detection;
        }

        // Motion setting was set
        if (isMotionOnPreview) {
            // A fresh overlay for each frame, so only this frame's changes end up red.
            original = new int[rgb.length];
            for (int j = 0; j < original.length; ++j) {
                original[j] = 0x00000000;
            }
        }

        // Save colored BMP set
        if (saveMotionBMP) {
            originalColor = rgb.clone();
        }

        // Compare every pixel with its previous value:
        if (mPrevious != null) {

            // If it's not the same image size, it's different:
            if ((rgb.length != mPrevious.length) || mPreviousWidth != width || mPreviousHeight != height) {
                // The next frame of the new size becomes the baseline.
                detection = true;
                // Reports motion for this frame and makes the next call rebaseline at the new
                // size.
                IsResetWasSet = true;
            } else {
                // Index of pixel (1,1); starting one pixel in keeps from-1, from+1, from-width and
                // from+width inside the array.
                from = width + 1;
                totDifferentPixels = 0;

                int X;
                int Y1;

                // For an even width this lands on column 1 of row y+2; e.g. with width 6, row 1
                // visits 7 and 9, from ends at 11, and 11+8 gives 19, which is 3*6+1.
                for (int y = 1; y < height - 1; y+=2) {
                    for (int x = 1; x < width - 1; x+=2) {

                        X = rgb[from] & 0x000000FF;
                        // After the test this centre becomes (Y1*8+X*2)/10, e.g. baseline 100 and
                        // new 200 give 120; only centres are blended.
                        Y1 = mPrevious[from] & 0x000000FF;

                        // All five must change, so a single noisy pixel is not counted.
                        if (Math.abs(X - Y1) >= mPixelThreshold
                                && Math.abs((0xff & rgb[from - 1]) - (0xff & mPrevious[from - 1])) >= mPixelThreshold
                                && Math.abs((0xff & rgb[from + 1]) - (0xff & mPrevious[from + 1])) >= mPixelThreshold
                                && Math.abs((0xff & rgb[from - width]) - (0xff & mPrevious[from - width])) >= mPixelThreshold
                                && Math.abs((0xff & rgb[from + width]) - (0xff & mPrevious[from + width])) >= mPixelThreshold) {
                            totDifferentPixels++;
                            if(isMotionOnPreview) {
                                original[from + 1] = 0xFFFF0000;
                                original[from - 1] = 0xFFFF0000;
                                original[from - width] = 0xFFFF0000;
                                original[from + width] = 0xFFFF0000;
                            }
                            if(saveMotionBMP) {
                                originalColor[from + 1] = 0xFFFF0000;
                                originalColor[from - 1] = 0xFFFF0000;
                                originalColor[from - width] = 0xFFFF0000;
                                originalColor[from + width] = 0xFFFF0000;
                            }
                        }

                        // Move forward:
                        mPrevious[from] = (Y1*8 + X*2) /10;

                        // Two steps skip the in-between column, which is read only as a neighbour.
                        ++from;
                        ++from;
                    }
                    from += width + 2;
                }
                if( totDifferentPixels <= 0)
                {
                    // A zero count is reported as 1, so with mThreshold 0 every compared frame
                    // returns true.
                    totDifferentPixels = 1;
                }

                // Over the threshold means differences:
                detection = totDifferentPixels > mThreshold;

                // Text to return:
                TextToDisplay = String.format("%d / %d", totDifferentPixels, mThreshold);
            }
        }

        // Return:
        return detection;
    }

    @Override
    public void IsSetMovement() {
        // Only sets the flag; the baseline is replaced on the next detect call.
        IsResetWasSet = true;
    }

}
