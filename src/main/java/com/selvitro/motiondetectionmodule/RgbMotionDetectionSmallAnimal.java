package com.selvitro.motiondetectionmodule;

/**
 * Checks every 5th pixel against the frame just before it. A point counts only when it and the
 * pixels two away up, down, left and right all changed.
 */
public final class RgbMotionDetectionSmallAnimal implements IMotionDetection {

    public boolean isMotionOnPreview = false;
    public int[] original = null;
    public int[] originalColor = null;
    public boolean saveMotionBMP = false;

    public int mPixelThreshold = 18;
    public int mThreshold = 1000;

    public int[] mPrevious = null;
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    public String TextToDisplay = "";

    public boolean IsResetWasSet = false;

    public RgbMotionDetectionSmallAnimal(int _threshold, boolean _isMotionOnPreview, boolean _saveMotionBMP,
                                    int _pixelThreshold) {
        // Callers pass a threshold 15 times larger. Integer division turns 3000 into 200, and
        // anything under 15 into 0.
        mThreshold = _threshold / 15;
        isMotionOnPreview = _isMotionOnPreview;
        saveMotionBMP = _saveMotionBMP;
        // A zero or negative pixel threshold keeps the default of 18.
        if (_pixelThreshold > 0)
            mPixelThreshold = _pixelThreshold;
    }

    @Override
    public void SetThreshold(int _NewThreshold) {
        mThreshold = _NewThreshold / 15;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean detect(final int[] rgb, final int width, final int height) {

        // Start with a cool head:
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

        // Motion setting was set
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


        // Compare every pixel with its previous value:
        if (mPrevious != null) {

            // If it's not the same image size, it's different:
            if ((rgb.length != mPrevious.length) || mPreviousWidth != width || mPreviousHeight != height) {
                // The frame is still stored at the end of this method, so the next frame of the
                // new size is compared normally.
                detection = true;
            } else {
                // Local, so each frame's count starts at zero.
                int totDifferentPixels = 0;

                // Starting at 2 and stopping before height - 2 keeps the ±2-row neighbours inside
                // the frame. For example, height 12 samples rows 2 and 7.
                for (int y = 2; y < height - 2; y+=5) {
                    // Recomputed for every row. Column 2 keeps the ±2-column neighbours inside the
                    // same row.
                    int from = y * width + 2;

                    for (int x = 2; x < width - 2; x+=5) {

                        int X = rgb[from] & 0x000000FF;
                        // mPrevious holds the raw previous frame here, not a blend, and only the
                        // lowest byte is compared.
                        int Y1 = mPrevious[from] & 0x000000FF;

                        // Verify that current and previous pixels are different:
                        if (Math.abs(X - Y1) >= mPixelThreshold
                                &&  Math.abs((0xff & rgb[from - 2]) - (0xff & mPrevious[from - 2])) >= mPixelThreshold //two pixels to left
                                && Math.abs((0xff & rgb[from + 2]) - (0xff & mPrevious[from + 2])) >= mPixelThreshold //two pixels to right
                                && Math.abs((0xff & rgb[from - width*2]) - (0xff & mPrevious[from - width*2])) >= mPixelThreshold //two pixels up
                                && Math.abs((0xff & rgb[from + width*2]) - (0xff & mPrevious[from + width*2])) >= mPixelThreshold) //two pixels below
                        {
                            totDifferentPixels++;
                            if(isMotionOnPreview) {
                                //the 5 pixels in a cross:
                                original[from] = 0xFFFF0000;
                                original[from + 2] = 0xFFFF0000;
                                original[from - 2] = 0xFFFF0000;
                                original[from + width*2] = 0xFFFF0000;
                                original[from - width*2] = 0xFFFF0000;
                            }
                            if(saveMotionBMP) {
                                originalColor[from] = 0xFFFF0000;
                                originalColor[from + 2] = 0xFFFF0000;
                                originalColor[from - 2] = 0xFFFF0000;
                                originalColor[from + width*2] = 0xFFFF0000;
                                originalColor[from - width*2] = 0xFFFF0000;
                            }
                        }

                        from += 5;
                    }
                }

                // Over the threshold means differences:
                if (totDifferentPixels <= 0) //when no motion is detected
                {
                    // The count never drops below 1, so a threshold of 0 always reports motion.
                    totDifferentPixels = 1;
                }

                detection = totDifferentPixels > mThreshold;

                // Text to return:
                TextToDisplay = String.format("%d / %d", totDifferentPixels, mThreshold);
            }
        }
        // Save the image ONLY after its been checked for all 5 pixels
        mPrevious = rgb.clone();
        // Storing the size together with the frame keeps the size test above in step with
        // mPrevious.
        mPreviousWidth = width;
        mPreviousHeight = height;
        // Return:

        return detection;
    }

    @Override
    public void IsSetMovement() {
        IsResetWasSet = true;
    }
}
