package com.selvitro.motiondetectionmodule;

/**
 * Checks every 5th pixel. A point counts only when it changed and all eight pixels one and two
 * away in a cross changed too.
 */
public final class RgbMotionDetectionSmallAnimalOneRegion implements IMotionDetection {
    
    public boolean isMotionOnPreview = false;
    public int[] original = null;
    public int[] originalColor = null;
    public boolean saveMotionBMP = false;
    
    public int mPixelThreshold = 18;
    public int mThreshold = 1000;
    public int totDifferentPixels = 0;
    
    public int[] mPrevious = null;
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    public String TextToDisplay = "";

    public boolean IsResetWasSet = false;
    
    public RgbMotionDetectionSmallAnimalOneRegion(int _threshold, boolean _isMotionOnPreview, boolean _saveMotionBMP, int _pixelThreshold) {
        // Callers pass a threshold 30 times larger. Integer division turns 3000 into 100, and
        // anything under 30 into 0.
        mThreshold = _threshold / 30;
        isMotionOnPreview = _isMotionOnPreview;
        saveMotionBMP = _saveMotionBMP;
        // A zero or negative pixel threshold keeps the default of 18.
        if (_pixelThreshold > 0)
            mPixelThreshold = _pixelThreshold;
    }

    @Override
    public void SetThreshold(int _NewThreshold) {
        mThreshold = _NewThreshold / 30;
    }

  //Want to find differences in Different Pixels between previous and current pictures

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detect(final int[] rgb, final int width, final int height) {

        boolean detection = false;

        // If there isn't a previous frame, create it and exit:
        if (mPrevious == null || IsResetWasSet) {
            // The first frame, or the first one after IsSetMovement(), only becomes the baseline
            // and returns false.
            mPrevious = rgb.clone();
            mPreviousWidth = width;
            mPreviousHeight = height;
            IsResetWasSet = false;
            return detection;
        }
        
        // Motion setting was done
        if (isMotionOnPreview) {
            // A fresh overlay each frame: unmarked pixels stay 0 and marked ones are set to red.
            original = new int[rgb.length];
            for (int j = 0; j < original.length; ++j) {
                original[j] = 0x00000000;
            }
        }

        // Save colored BMP set
        if (saveMotionBMP) {
            originalColor = rgb.clone();
        }

        if (mPrevious != null) {
            
            // If it's not the same image size, it's different:
            if ((rgb.length != mPrevious.length) || mPreviousWidth != width || mPreviousHeight != height) {
                // The next frame of the new size becomes the baseline.
                detection = true;
                IsResetWasSet = true;
            } else {
                totDifferentPixels = 0;
                // Starting at 2 and stopping before height - 2 keeps the ±2-row neighbours inside
                // the frame, with a stride of 5.
                for (int y = 2; y < height - 2; y+=5) //starting at packets of pixels
                {
                    // Recomputed for every row. Column 2 keeps the ±1 and ±2 column neighbours
                    // inside the same row.
                    int from = y * width + 2;

                    for (int x = 2; x < width - 2; x+=5) {
                        
                        int X = rgb[from] & 0x000000FF;
                        // Y1 is the stored value. Sampled points are blended 80% old and 20% new,
                        // using the lowest byte only. For example, old 100 and new 200 store 120.
                        int Y1 = mPrevious[from] & 0x000000FF;
                        
                        // Verify that current and previous pixels are different:
                        if (Math.abs(X - Y1) >= mPixelThreshold
                           //the 8 near pixels:
                           //Two away from center:
                           && Math.abs((0xff & rgb[from - 2]) - (0xff & mPrevious[from - 2])) >= mPixelThreshold    //two to the left
                           && Math.abs((0xff & rgb[from + 2]) - (0xff & mPrevious[from + 2])) >= mPixelThreshold    //two to the right
                           && Math.abs((0xff & rgb[from - width*2]) - (0xff & mPrevious[from - width*2])) >= mPixelThreshold  //two up
                           && Math.abs((0xff & rgb[from + width*2]) - (0xff & mPrevious[from + width*2])) >= mPixelThreshold  //two down
                           //One away from center:
                           && Math.abs((0xff & rgb[from - 1]) - (0xff & mPrevious[from - 1])) >= mPixelThreshold    //left of center
                           && Math.abs((0xff & rgb[from + 1]) - (0xff & mPrevious[from + 1])) >= mPixelThreshold    //right of center
                           && Math.abs((0xff & rgb[from - width]) - (0xff & mPrevious[from - width])) >= mPixelThreshold  //up of center
                           && Math.abs((0xff & rgb[from + width]) - (0xff & mPrevious[from + width])) >= mPixelThreshold  //down of center
                           )
                        {

                            // Needing all nine pixels to change makes this stricter than the
                            // five-pixel cross test.
                            totDifferentPixels++;
                            if(isMotionOnPreview) {
                                //the 9 marked pixels:
                                original[from] = 0xFFFF0000;
                                original[from + 1] = 0xFFFF0000;
                                original[from - 1] = 0xFFFF0000;
                                original[from + width] = 0xFFFF0000;
                                original[from - width] = 0xFFFF0000;
                                original[from + 2] = 0xFFFF0000;
                                original[from - 2] = 0xFFFF0000;
                                original[from + width*2] = 0xFFFF0000;
                                original[from - width*2] = 0xFFFF0000;
                            }
                            if(saveMotionBMP) {
                                originalColor[from] = 0xFFFF0000;
                                originalColor[from + 1] = 0xFFFF0000;
                                originalColor[from - 1] = 0xFFFF0000;
                                originalColor[from + width] = 0xFFFF0000;
                                originalColor[from - width] = 0xFFFF0000;
                                originalColor[from + 2] = 0xFFFF0000;
                                originalColor[from - 2] = 0xFFFF0000;
                                originalColor[from + width*2] = 0xFFFF0000;
                                originalColor[from - width*2] = 0xFFFF0000;
                            }
                        }

                        // Move forward:
                            mPrevious[from] = (Y1 * 8 + X * 2) / 10;//(new sum image) = (weight of new image)*(new image) + (ditto for old image)

                        // Must match the x stride of 5, so that from stays on the sampled column.
                        from+=5;
                    }
                }

                // Over the threshold means differences:
                if ( totDifferentPixels <= 0) //normally 0
                {
                    // The count never drops below 1, so a threshold of 0 always reports motion.
                    totDifferentPixels = 1;
                }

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
        // Takes effect on the next detect() call, which sets a new baseline instead of comparing.
        IsResetWasSet = true;
    }
}
