/*
 * Motion detection that compares each new frame with a stored reference, using the low 8 bits of
 * each pixel, at a sparse grid of sample points. detect keeps the reference: it stores the first
 * frame, or the first after a reset, and returns false, and later frames go to isDifferent.
 * isDifferent tests every grid point in two stages, a five-sample cross at distance 2 and then 24
 * samples on squares at distances 8, 6 and 4. It counts the points where nearly all samples
 * changed, optionally paints red marks into two overlay buffers, and blends the inner samples into
 * the reference. The frame is reported as motion only when that count is above the scaled
 * threshold and below a quarter of the grid.
 */
package com.selvitro.motiondetectionmodule;

import android.util.Log;

/**
 * Holds all detection state in public fields, so the reference, its size and the reset flag
 * persist between detect calls and must stay consistent with one another.
 */
public final class RgbMotionDetectionSmallAnimalSameArea4 implements IMotionDetection {
    /**
     * Minimum number of changed grid points, compared with a strict greater-than, so 10 needs at
     * least 11 points.
     */
    public int mThreshold = 1000;
    /**
     * Minimum absolute difference between the current and reference low byte for a single sample
     * to count as changed.
     */
    public int mPixelThreshold = 35;
    /**
     * Reference frame. It starts as a full copy of a frame, and the five inner samples of each
     * grid point are later overwritten with blended values from 0 to 255.
     */
    public int[] mPrevious = null;
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    /**
     * Last result as "hits / threshold", for example "12 / 10".
     */
    public String TextToDisplay = "";
    public boolean isMotionOnPreview = false;
    public boolean saveMotionBMP = false;
    /**
     * Overlay holding only this frame's red marks; all other pixels are zero.
     */
    public int[] original = null;

    /**
     * Offsets of eight, six, four and two whole rows, set on each isDifferent call from the
     * current width.
     */
    public int width8 = 0;
    public int width6 = 0;
    public int width4 = 0;
    public int width2 = 0;

    /**
     * Copy of the current frame with red marks drawn over the points that changed.
     */
    public int[] originalColor = null;
    /**
     * When true, the next detect call stores its frame as the new reference instead of comparing.
     */
    public boolean IsResetWasSet = false;

    /**
     * The threshold is divided by 100 with integer division: 1000 becomes 10, 150 becomes 1, and
     * anything below 100 becomes 0. A pixelThreshold of zero or less keeps the default of 35.
     */
    public RgbMotionDetectionSmallAnimalSameArea4(int threshold, boolean showLastMotion, boolean SaveBMP, int pixelThreshold) {
        mThreshold = threshold / 100;
        isMotionOnPreview = showLastMotion;
        saveMotionBMP = SaveBMP;
        if (pixelThreshold > 0) {
            mPixelThreshold = pixelThreshold;
        }
    }


    /**
     * Blur runs before both the reference capture and the comparison, so the reference and later
     * frames both see what ImageProcessing.Blur leaves in rgb.
     */
    @Override
    public boolean detect(int[] rgb, int width, int height) {

        ImageProcessing.Blur(rgb, width, height);

        // This branch runs on the first frame and after any reset. Its frame becomes the
        // reference, and it reports no motion because there is nothing to compare against yet.
        if (mPrevious == null || IsResetWasSet) {
            mPrevious = new int[rgb.length];
            // The reference is a separate array, so later changes to the caller's buffer do not
            // alter it.
            System.arraycopy(rgb, 0, mPrevious, 0, rgb.length);
            mPreviousWidth = width;
            mPreviousHeight = height;
            IsResetWasSet = false;
            return false;
        } else {

            if (isMotionOnPreview) {
                // A new array is made for every frame, so marks from earlier frames do not carry
                // over into this overlay.
                original = new int[rgb.length];
                for (int i = 0; i < original.length; i++) {
                    original[i] = 0;
                }
            }

            //Save last motion image to bmp
            if (saveMotionBMP) {
                // This buffer is reused while the frame size stays. It gets a copy of the current
                // frame, and red marks are then drawn over it.
                if (originalColor == null || originalColor.length != rgb.length) {
                    originalColor = new int[rgb.length];
                }
                System.arraycopy(rgb, 0, originalColor, 0, rgb.length);
            }
            boolean isDiff = false;
            try {
                // Any exception thrown during the comparison is logged and sets the reset flag.
                // This frame then returns false, and the next frame replaces the reference.
                isDiff = isDifferent(rgb, width, height);
            } catch (Exception ex) {
                Log.e("motiondetectionTAG", "Animal4::" + ex.getMessage());
                IsResetWasSet = true;
            }
            return isDiff;
        }
    }

    public boolean isDifferent(int[] rgb, int width, int height) {

        int result = 0;

        // These offsets move k up or down by whole rows. For width 640, width8 is 5120, eight
        // rows.
        width8 = width * 8;
        width6 = width * 6;
        width4 = width * 4;
        width2 = width * 2;

        if (mPrevious == null) {
            return false;
        }
        // A frame of a different size counts as motion. It returns before the reference is
        // touched, and the next frame becomes the new reference.
        if (rgb.length != mPrevious.length) {
            IsResetWasSet = true;
            return true;
        }
        // Frames with the same pixel count but swapped dimensions, such as 640x480 and 480x640,
        // are caught here.
        if (mPreviousWidth != width || mPreviousHeight != height) {
            IsResetWasSet = true;
            return true;
        }
        int k = 0;
        int totalCheck = 0;
        // Grid points lie 17 pixels apart, starting 8 in from each edge. The strict bounds keep y
        // + 8 and x + 8 inside the frame, so every offset below stays in range. At 640x480 that
        // gives 28 rows and 37 columns, so totalCheck is 1036.
        for (int y = 8; y < height - 8; y += 17) {
            // k is the flat index of (x, y) and moves by 17 as x does, so it always points at the
            // current grid point.
            k = y * width + 8;
            for (int x = 8; x < width - 8; x += 17 , k += 17) {
                totalCheck++;
                // circle 1
                int centerPixel = rgb[k] & 0xff;
                int centerPrev = mPrevious[k] & 0xff;
                int pixel;
                int prev;
                int pixellevel = 0;
                // The test is inclusive. With threshold 35, values 120 and 85 differ by exactly
                // 35, so the sample counts.
                if (Math.abs(centerPixel - centerPrev) >= mPixelThreshold) {
                    pixellevel++;
                }

                // surrounding samples compare the low 8 bits of the current and previous values
                pixel = rgb[k - 2];
                prev = mPrevious[k - 2] & 0xff;
                if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                    pixellevel++;
                }
                pixel = rgb[k + 2];
                prev = mPrevious[k + 2] & 0xff;
                if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                    pixellevel++;
                }
                pixel = rgb[k - width2];
                prev = mPrevious[k - width2] & 0xff;
                if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                    pixellevel++;
                }
                pixel = rgb[k + width2];
                prev = mPrevious[k + width2] & 0xff;
                if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                    pixellevel++;
                }
                // A point passes the first stage only when at least 4 of its 5 inner samples
                // changed.
                if (pixellevel > 3) {
                    // The counter is cleared, so the next stage counts only the 24 outer samples.
                    pixellevel = 0;
                    // circle 2

                    pixel = rgb[k - 8];
                    prev = mPrevious[k - 8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + 8];
                    prev = mPrevious[k + 8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k - width8];
                    prev = mPrevious[k - width8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width8];
                    prev = mPrevious[k + width8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }


                    pixel = rgb[k - width8 + 8];
                    prev = mPrevious[k - width8 + 8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width8 - 8];
                    prev = mPrevious[k + width8 - 8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k - width8 - 8];
                    prev = mPrevious[k - width8 - 8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width8 + 8];
                    prev = mPrevious[k + width8 + 8] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }

                    // circle 3

                    pixel = rgb[k - 6];
                    prev = mPrevious[k - 6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + 6];
                    prev = mPrevious[k + 6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k - width6];
                    prev = mPrevious[k - width6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width6];
                    prev = mPrevious[k + width6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }


                    pixel = rgb[k - width6 + 6];
                    prev = mPrevious[k - width6 + 6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width6 - 6];
                    prev = mPrevious[k + width6 - 6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k - width6 - 6];
                    prev = mPrevious[k - width6 - 6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width6 + 6];
                    prev = mPrevious[k + width6 + 6] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }

                    // circle 4

                    pixel = rgb[k - 4];
                    prev = mPrevious[k - 4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + 4];
                    prev = mPrevious[k + 4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k - width4];
                    prev = mPrevious[k - width4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width4];
                    prev = mPrevious[k + width4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }


                    pixel = rgb[k - width4 + 4];
                    prev = mPrevious[k - width4 + 4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width4 - 4];
                    prev = mPrevious[k + width4 - 4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k - width4 - 4];
                    prev = mPrevious[k - width4 - 4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }
                    pixel = rgb[k + width4 + 4];
                    prev = mPrevious[k + width4 + 4] & 0xff;
                    if (Math.abs((pixel & 0xff) - prev) >= mPixelThreshold) {
                        pixellevel++;
                    }

                    // The point counts as motion only when at least 23 of the 24 outer samples
                    // changed.
                    if (pixellevel > 22) {

                        result++;

                        // Marks 25 pixels in opaque red (ARGB 0xFFFF0000): the center, all eight
                        // points at distances 8 and 6, and the four axis points at distances 4 and
                        // 2. The diagonal samples at distance 4 are compared but not marked.
                        if (isMotionOnPreview) {
                            original[k] = 0xFFFF0000;
                            original[k + 8] = 0xFFFF0000;
                            original[k - 8] = 0xFFFF0000;
                            original[k + width8] = 0xFFFF0000;
                            original[k - width8] = 0xFFFF0000;
                            original[k - width8 + 8] = 0xFFFF0000;
                            original[k + width8 - 8] = 0xFFFF0000;
                            original[k - width8 - 8] = 0xFFFF0000;
                            original[k + width8 + 8] = 0xFFFF0000;

                            original[k + 6] = 0xFFFF0000;
                            original[k - 6] = 0xFFFF0000;
                            original[k + width6] = 0xFFFF0000;
                            original[k - width6] = 0xFFFF0000;
                            original[k - width6 + 6] = 0xFFFF0000;
                            original[k + width6 - 6] = 0xFFFF0000;
                            original[k - width6 - 6] = 0xFFFF0000;
                            original[k + width6 + 6] = 0xFFFF0000;

                            original[k + 4] = 0xFFFF0000;
                            original[k - 4] = 0xFFFF0000;
                            original[k + width4] = 0xFFFF0000;
                            original[k - width4] = 0xFFFF0000;

                            original[k + 2] = 0xFFFF0000;
                            original[k - 2] = 0xFFFF0000;
                            original[k + width2] = 0xFFFF0000;
                            original[k - width2] = 0xFFFF0000;
                        }
                        // The same 25 pixels are painted over the frame copy kept in
                        // originalColor.
                        if (saveMotionBMP) {
                            originalColor[k] = 0xFFFF0000;
                            originalColor[k + 8] = 0xFFFF0000;
                            originalColor[k - 8] = 0xFFFF0000;
                            originalColor[k + width8] = 0xFFFF0000;
                            originalColor[k - width8] = 0xFFFF0000;
                            originalColor[k + width8 + 8] = 0xFFFF0000;
                            originalColor[k + width8 - 8] = 0xFFFF0000;
                            originalColor[k - width8 + 8] = 0xFFFF0000;
                            originalColor[k - width8 - 8] = 0xFFFF0000;

                            originalColor[k + 6] = 0xFFFF0000;
                            originalColor[k - 6] = 0xFFFF0000;
                            originalColor[k + width6] = 0xFFFF0000;
                            originalColor[k - width6] = 0xFFFF0000;
                            originalColor[k + width6 + 6] = 0xFFFF0000;
                            originalColor[k + width6 - 6] = 0xFFFF0000;
                            originalColor[k - width6 + 6] = 0xFFFF0000;
                            originalColor[k - width6 - 6] = 0xFFFF0000;

                            originalColor[k + 4] = 0xFFFF0000;
                            originalColor[k - 4] = 0xFFFF0000;
                            originalColor[k + width4] = 0xFFFF0000;
                            originalColor[k - width4] = 0xFFFF0000;

                            originalColor[k + 2] = 0xFFFF0000;
                            originalColor[k - 2] = 0xFFFF0000;
                            originalColor[k + width2] = 0xFFFF0000;
                            originalColor[k - width2] = 0xFFFF0000;
                        }

                    }
                }

                // blend the current frame into the reference frame (30% new, 70% old)
                mPrevious[k] = ((3 * centerPixel + 7 * centerPrev) / 10);
                mPrevious[k + 2] = ((3 * (rgb[k + 2] & 0xff) + 7 * (mPrevious[k + 2] & 0xff)) / 10);
                mPrevious[k - 2] = ((3 * (rgb[k - 2] & 0xff) + 7 * (mPrevious[k - 2] & 0xff)) / 10);
                mPrevious[k + width2] = ((3 * (rgb[k + width2] & 0xff) + 7 * (mPrevious[k + width2] & 0xff)) / 10);
                mPrevious[k - width2] = ((3 * (rgb[k - width2] & 0xff) + 7 * (mPrevious[k - width2] & 0xff)) / 10);
            }
        }
        // Zero hits are raised to 1, so both the text and the two tests below see at least 1.
        if (result <= 0) {
            result = 1;
        }

        // With mThreshold 10, at least 11 points must have changed.
        boolean answer = result > mThreshold;

        // The hit count must stay below a quarter of the grid points, so a change that covers that
        // much of the frame is not reported. At 640x480 the limit is 1036 / 4 = 259, so 259 or
        // more hits return false.
        boolean excelentMatchwasFound = result < (totalCheck / 4);

        TextToDisplay = String.format("%d / %d", result, mThreshold);
        return answer && excelentMatchwasFound;
    }

    /**
     * Only sets the flag. The next detect call stores its frame as the reference and returns
     * false.
     */
    @Override
    public void IsSetMovement() {
        IsResetWasSet = true;
    }

    /**
     * Uses the same integer scaling as the constructor, so 250 becomes 2.
     */
    @Override
    public void SetThreshold(int threshold) {
        mThreshold = threshold / 100;
    }
}
