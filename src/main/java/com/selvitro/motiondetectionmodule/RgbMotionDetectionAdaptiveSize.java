/*
 * Detects motion by comparing each frame with a slowly updated baseline at sample centres spaced 9
 * pixels apart in both directions. The first detect call, or the first after a reset or size
 * change, only stores the frame. A centre whose lowest 8 bits changed by at least mPixelThreshold
 * is checked against 12 samples at distances 2 and 4. It counts only when more than 5 of them also
 * changed, and the total is compared with the caller's threshold divided by 100.
 */
package com.selvitro.motiondetectionmodule;

public final class RgbMotionDetectionAdaptiveSize implements IMotionDetection {
    public boolean isMotionOnPreview = false;
    public int[] original = null;
    public int[] originalColor = null;
    public boolean saveMotionBMP = false;

    public int mPixelThreshold = 18;
    /**
     * Holds the caller's value divided by 100 with integer division, so 250 becomes 2 and anything
     * under 100 becomes 0.
     */
    public int mThreshold = 1000;

    public int[] mPrevious = null;
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    /**
     * Offset of the outer ring, 4 pixels from the centre; with a stride of mod4+mod4+1 = 9,
     * neighbouring sample windows share no pixel.
     */
    public int mod4 = 4;
    public int mod2 = 2;
    public String TextToDisplay = "";

    public boolean IsResetWasSet = false;

    /**
     * Row offsets of the rings, 4 rows and 2 rows; detect recomputes them on each call from the
     * current width.
     */
    public int width4 = 0;
    public int width2 = 0;

    public RgbMotionDetectionAdaptiveSize(int _threshold, boolean _isMotionOnPreview, boolean _saveMotionBMP,
                                          int _pixelThreshold) {
        mThreshold = _threshold / 100;
        isMotionOnPreview = _isMotionOnPreview;
        saveMotionBMP = _saveMotionBMP;
        if (_pixelThreshold > 0)
            mPixelThreshold = _pixelThreshold;
    }

    @Override
    public void SetThreshold(int _NewThreshold) {
        mThreshold = _NewThreshold / 100;
    }

    @Override
    public boolean detect(final int[] rgb, final int width, final int height) {

        // Start with a cool head:
        boolean detection = false;

        // If there isn't a previous frame, create it and exit:
        if (mPrevious == null || IsResetWasSet) {
            // Nothing is compared here; the clone is the baseline that later blends write into.
            mPrevious = rgb.clone();
            mPreviousWidth = width;
            mPreviousHeight = height;
            IsResetWasSet = false;
            return detection;
        }

        // Motion setting was set
        if (isMotionOnPreview) {
            original = new int[rgb.length];
            for (int j = 0; j < original.length; ++j) {
                original[j] = 0x00000000;
            }
        }

        // Save colored BMP set
        if (saveMotionBMP) {
            originalColor = rgb.clone();
        }

        width4 = width * mod4;
        width2 = width * mod2;

        // Compare every pixel with its previous value:
        if (mPrevious != null) {


            // If it's not the same image size, it's different:
            if ((rgb.length != mPrevious.length) || mPreviousWidth != width || mPreviousHeight != height) {
                // The next frame of the new size becomes the baseline.
                detection = true;
                // Reports motion now and makes the next call take its frame as the new baseline at
                // the new size.
                IsResetWasSet = true;
            } else {
                int totDifferentPixels = 0;


                // Starting at 4 and stopping before height-4 keeps from±width4 inside the frame;
                // with height 30 the rows are 4, 13 and 22, the last reaching row 26.
                for (int y = mod4; y < height - mod4; y += mod4 + mod4 + 1) {
                    // Recomputed from y for each row, so the x stride cannot shift the start of
                    // the next row.
                    int from = y * width + mod4;

                    for (int x = mod4; x < width - mod4; x += mod4 + mod4 + 1) {

                        // Y1 is read before the blend below replaces this centre with
                        // (Y1*7+X*3)/10, e.g. 100 and 200 give 130; the neighbour samples are
                        // never blended.
                        int X = rgb[from] & 0x000000FF;
                        int Y1 = mPrevious[from] & 0x000000FF;


                        // Counts how many of the 12 neighbour samples also changed, from 0 to 12.
                        int diff = 0;

                        // Verify that current and previous pixels are different:
                        if (Math.abs(X - Y1) >= mPixelThreshold) {

                            // Verify if the neighbour pixels are also different, to avoid noise:

                            if (Math.abs((0xff & rgb[from - mod4]) - (0xff & mPrevious[from - mod4])) >= mPixelThreshold) //same one to left
                            {
                                diff++;
                            }
                            if (Math.abs((0xff & rgb[from + mod4]) - (0xff & mPrevious[from + mod4])) >= mPixelThreshold) //same one to right
                            {
                                diff++;
                            }
                            if (Math.abs((0xff & rgb[from - width4]) - (0xff & mPrevious[from - width4])) >= mPixelThreshold) //Top middle
                            {
                                diff++;
                            }

                            if (Math.abs((0xff & rgb[from + width4]) - (0xff & mPrevious[from + width4])) >= mPixelThreshold) //Bottom middle
                            {
                                diff++;
                            }
                            // The four diagonal samples sit 4 rows and 4 columns away.
                            if (Math.abs((0xff & rgb[from - width4 + mod4]) - (0xff & mPrevious[from - width4 + mod4])) >= mPixelThreshold) //Top Right
                            {
                                diff++;
                            }
                            if (Math.abs((0xff & rgb[from + width4 - mod4]) - (0xff & mPrevious[from + width4 - mod4])) >= mPixelThreshold) //Bottom left
                            {
                                diff++;
                            }
                            if (Math.abs((0xff & rgb[from - width4 - mod4]) - (0xff & mPrevious[from - width4 - mod4])) >= mPixelThreshold) //Top Left
                            {
                                diff++;
                            }
                            if (Math.abs((0xff & rgb[from + width4 + mod4]) - (0xff & mPrevious[from + width4 + mod4])) >= mPixelThreshold) //Bottom Right
                            {
                                diff++;
                            }

                            if (Math.abs((0xff & rgb[from - mod2]) - (0xff & mPrevious[from - mod2])) >= mPixelThreshold) //two pixels to left
                            {
                                diff++;
                            }

                            if (Math.abs((0xff & rgb[from + mod2]) - (0xff & mPrevious[from + mod2])) >= mPixelThreshold) //two pixels to right
                            {
                                diff++;
                            }

                            if (Math.abs((0xff & rgb[from - width2]) - (0xff & mPrevious[from - width2])) >= mPixelThreshold) //two pixels up
                            {
                                diff++;
                            }

                            if (Math.abs((0xff & rgb[from + width2]) - (0xff & mPrevious[from + width2])) >= mPixelThreshold) //two pixels below
                            {
                                diff++;
                            }

                            // At least 6 of the 12 must agree; with 5 changed neighbours the
                            // centre is not counted.
                            if (diff > 5) {
                                totDifferentPixels++;
                            }

            /* cryptic code for moving pixels: */
                            if (isMotionOnPreview) {
                                // Painting depends only on the centre test, not on diff; it marks
                                // the centre and the eight cross points at distances 2 and 4, but
                                // not the diagonals.
                                original[from] = 0xFFFF0000;
                                original[from + mod4] = 0xFFFF0000;
                                original[from - mod4] = 0xFFFF0000;
                                original[from + width4] = 0xFFFF0000;
                                original[from - width4] = 0xFFFF0000;
                                original[from + mod2] = 0xFFFF0000;
                                original[from - mod2] = 0xFFFF0000;
                                original[from + width2] = 0xFFFF0000;
                                original[from - width2] = 0xFFFF0000;
                            }
                            if (saveMotionBMP) {
                                originalColor[from] = 0xFFFF0000;
                                originalColor[from + mod4] = 0xFFFF0000;
                                originalColor[from - mod4] = 0xFFFF0000;
                                originalColor[from + width4] = 0xFFFF0000;
                                originalColor[from - width4] = 0xFFFF0000;
                                originalColor[from + mod2] = 0xFFFF0000;
                                originalColor[from - mod2] = 0xFFFF0000;
                                originalColor[from + width2] = 0xFFFF0000;
                                originalColor[from - width2] = 0xFFFF0000;
                            }
                        }

                        // Move forward:
                        mPrevious[from] = (Y1 * 7 + X * 3) / 10;//(new sum image) = (weight of new image)*(new image) + (ditto for old image)

                        // Moves to the next centre 9 columns right, in step with x.
                        from += mod4 + mod4 + 1;
                    }
                }

                // Over the threshold means differences:
                if ( totDifferentPixels <= 0) //normally 0
                {
                    // A zero count is compared as 1, so with mThreshold 0 every compared frame
                    // reports motion.
                    totDifferentPixels = 1;
                }

                // Strictly greater: with mThreshold 2, three counted centres are needed.
                detection = totDifferentPixels > mThreshold;

                // Text to return:
                TextToDisplay = String.format("%d / %d", totDifferentPixels, mThreshold);
            }
        }
        return detection;
    }

    @Override
    public void IsSetMovement() {
        // The next detect call stores its frame as the baseline and returns false.
        IsResetWasSet = true;
    }
}
