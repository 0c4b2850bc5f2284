/*
 * Decides whether a frame shows motion by comparing it with a stored reference frame, sampled on a
 * sparse grid. detect passes each frame to ImageProcessing.Blur. It then either captures the frame
 * as the reference or prepares the marker buffers and hands over to isDifferent. isDifferent
 * checks a cross of five samples at each grid point, then 32 samples on rings at distances 4 to
 * 10. It counts the points where all of them changed, blends part of the frame into the reference,
 * and returns whether the count falls inside a window. IsResetWasSet is shared state:
 * IsSetMovement, a size change or an exception sets it, and the next detect call consumes it by
 * taking a new reference.
 */
package com.selvitro.motiondetectionmodule;

import android.util.Log;

public final class RgbMotionDetectionSmallAnimalSameArea5 implements IMotionDetection {
    /**
     * When true, detect builds a fresh overlay in original on each compared frame, and isDifferent
     * paints moving points red on it.
     */
    public boolean isMotionOnPreview = false;
    /**
     * When true, originalColor receives a copy of the frame with moving points painted red.
     */
    public boolean saveMotionBMP = false;
    /**
     * Minimum absolute difference, on the low byte of a pixel, for one sample to count as changed.
     * With 35, values 100 and 135 count, but 100 and 134 do not.
     */
    public int mPixelThreshold = 35;
    /**
     * The count of moving grid points must exceed this value. It is stored already divided by 100.
     */
    public int mThreshold = 1000;
    /**
     * Reference frame. It starts as a full copy of a frame and is then partly refreshed by the
     * running average in isDifferent; only its low byte is ever read.
     */
    public int[] mPrevious = null;
    /**
     * Dimensions of the reference. Together with the array length, they decide whether a new frame
     * can be compared with it.
     */
    public int mPreviousWidth = 0;
    public int mPreviousHeight = 0;
    /**
     * Last result as "motion / threshold", for example "12 / 10". It is written only when
     * isDifferent finishes its scan.
     */
    public String TextToDisplay = "";
    /**
     * Row offsets in the flat array for vertical distances of 10, 8, 6, 4 and 2 pixels. They are
     * recomputed at the start of every isDifferent call; with width 640, width10 is 6400.
     */
    public int width10 = 0;
    public int width8 = 0;
    public int width6 = 0;
    public int width4 = 0;
    public int width2 = 0;
    /**
     * Overlay the size of the frame, all zero except for red marks. A new array replaces it on
     * each compared frame.
     */
    public int[] original = null;
    /**
     * Frame copy with red marks. Frames that only capture a reference leave it unchanged.
     */
    public int[] originalColor = null;
    /**
     * When true, the next detect call discards the reference and takes its own frame as the new
     * one.
     */
    public boolean IsResetWasSet = false;

    /**
     * The threshold is divided by 100 with truncation, so 1000 gives 10 and 250 gives 2. A
     * pixelThreshold of zero or less keeps the default of 35.
     */
    public RgbMotionDetectionSmallAnimalSameArea5(int threshold, boolean onPreview, boolean saveBmp, int pixelThreshold) {
        mThreshold = threshold / 100;
        isMotionOnPreview = onPreview;
        saveMotionBMP = saveBmp;
        if (pixelThreshold > 0) {
            mPixelThreshold = pixelThreshold;
        }
    }

    /**
     * Returns false for a frame that becomes the reference and for a frame on which isDifferent
     * throws; otherwise it returns isDifferent's result. The reference is copied after
     * ImageProcessing.Blur, so both sides of every comparison have been through it.
     */
    @Override
    public final boolean detect(int[] rgbValues, int width, int height) {
        ImageProcessing.Blur(rgbValues, width, height);
        if (mPrevious == null || IsResetWasSet) {
            mPrevious = new int[rgbValues.length];
            // Copying keeps the reference independent of the caller's array.
            System.arraycopy(rgbValues, 0, mPrevious, 0, rgbValues.length);
            mPreviousWidth = width;
            mPreviousHeight = height;
            // Clearing the flag here makes a reset affect exactly one frame.
            IsResetWasSet = false;
            return false;
        }
        if (isMotionOnPreview) {
            // isDifferent writes red marks straight into original, so the array must exist before
            // that call. A new array on each frame keeps earlier marks off the overlay.
            original = new int[rgbValues.length];
            for (int idx = 0; idx < original.length; ++idx) {
                original[idx] = 0;
            }
        }
        // originalColor is reused while the frame size stays. Each frame it is overwritten with
        // the blurred pixels, and red marks are then painted on top.
        if (saveMotionBMP) {
            if (originalColor == null || originalColor.length != rgbValues.length) {
                originalColor = new int[rgbValues.length];
            }
            System.arraycopy(rgbValues, 0, originalColor, 0, rgbValues.length);
        }
        // Any exception from the scan, such as an out-of-range index, is logged and turned into a
        // reset, so the next frame becomes the reference. The reference may already be partly
        // blended at that point, but the reset replaces it.
        try {
            return isDifferent(rgbValues, width, height);
        } catch (Exception e) {
            Log.e("motiondetectionTAG", "Animal5::" + e.toString());
            IsResetWasSet = true;
            return false;
        }
    }

    /**
     * Returns true when the frame size differs from the reference. Otherwise it returns true only
     * when the number of moving grid points is above mThreshold and below a quarter of the points
     * checked. When their flags are set, original and originalColor must already be allocated,
     * which detect arranges. The offsets assume rgbValues holds width * height pixels in rows.
     */
    public final boolean isDifferent(int[] rgbValues, int width, int height) {
        // red marker colour
        final int A = 0xffff0000;
        int step = 0;
        int center, right10, left10, up10, down10;
        int right8, left8, up8, down8, right6, left6, up6, down6;
        int right4, left4, up4, down4, right2, left2, up2, down2;
        int motion = 0;
        int checkedPixels = 0;
        int iHeader = 0;
        int iFooter = 0;
        int checksForTrue = 0;

        width10 = width * 10;
        width8 = width*8;
        width6 = width * 6;
        width4 = width * 4;
        width2 = width * 2;

        if (mPrevious == null) {
            return false;
        }

        // A change in frame size reports motion without comparing any pixels, and the next frame
        // becomes the new reference.
        if (rgbValues.length != mPrevious.length) {
            IsResetWasSet = true;
            return true;
        }

        // A frame with the same length but a different shape, such as 480x640 after 640x480, also
        // counts as a size change, because the row offsets would no longer line up.
        if (mPreviousWidth != width || mPreviousHeight != height) {
            IsResetWasSet = true;
            return true;
        }

        // Grid points sit 21 pixels apart. They start 10 pixels in from the top and left and stop
        // more than 10 pixels before the bottom and right, so every offset of up to 10 pixels in
        // any direction stays inside the frame. For 640x480, rows 10 to 451 give 22 rows and
        // columns 10 to 619 give 30, so 660 points are checked.
        step = 21;
        iHeader = 10;
        iFooter = 10;

        for (int row = iHeader; row < height - iFooter; row = row + step) {

            // iHeader also serves as the left margin. center advances together with j, so it
            // always equals row * width + j.
            center = (row * width) + iHeader;

            for (int j = iHeader; j < width - iFooter; center += step, j+= step) {

                checkedPixels++;

                int checkT = 0;
                int rgb = rgbValues[center];
                // Only the low byte of each pixel takes part in any comparison.
                rgb = rgb & 0xff;

                int org = mPrevious[center];
                org = org & 0xff;
                int abs = Math.abs(rgb - org);

                // kept for the running average at the end of the step
                final int centerRgb = rgb;
                final int centerOrg = org;

                if (abs >= mPixelThreshold) {
                    checkT++;
                }

                right2 = center + 2;
                rgb = rgbValues[right2];

                org = mPrevious[right2];
                org = org & 0xff;
                abs = Math.abs((rgb & 0xff) - org);

                if (abs >= mPixelThreshold) {
                    checkT++;
                }

                left2 = center - 2;
                rgb = rgbValues[left2];
                org = mPrevious[left2];
                org = org & 0xff;
                abs = Math.abs((rgb & 0xff) - org);

                if (abs >= mPixelThreshold) {
                    checkT++;
                }

                up2 = center - width2;
                rgb = rgbValues[up2];
                org = mPrevious[up2];
                org = org & 0xff;
                abs = Math.abs((rgb & 0xff) - org);

                if (abs >= mPixelThreshold) {
                    checkT++;
                }

                down2 = center + width2;
                rgb = rgbValues[down2];
                org = mPrevious[down2];
                org = org & 0xff;
                abs = Math.abs((rgb & 0xff) - org);

                if (abs >= mPixelThreshold) {
                    checkT++;
                }

                // At least four of the five cross samples must have changed. Otherwise the rings
                // are skipped and the point cannot count, but it is still blended below.
                if (checkT > 3) {

                    // Second stage: 32 samples, eight on each ring at distances 10, 8, 6 and 4,
                    // four along the axes and four on the diagonals.
                    checksForTrue = 0;

                    right10 = center + 10;
                    rgb = rgbValues[right10];

                    org = mPrevious[right10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    left10 = center - 10;
                    rgb = rgbValues[left10];
                    org = mPrevious[left10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    up10 = center - width10;
                    rgb = rgbValues[up10];
                    org = mPrevious[up10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    down10 = center + width10;
                    rgb = rgbValues[down10];
                    org = mPrevious[down10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    // down10 - 10 is the diagonal ten rows down and ten columns left. The other
                    // three diagonals, and those of the smaller rings, follow the same pattern.
                    rgb = rgbValues[down10 - 10];
                    org = mPrevious[down10 - 10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up10 + 10];
                    org = mPrevious[up10 + 10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up10 - 10];
                    org = mPrevious[up10 - 10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down10 + 10];
                    org = mPrevious[down10 + 10];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    right8 = center + 8;
                    rgb = rgbValues[right8];

                    org = mPrevious[right8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    left8 = center - 8;
                    rgb = rgbValues[left8];
                    org = mPrevious[left8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    up8 = center - width8;
                    rgb = rgbValues[up8];
                    org = mPrevious[up8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    down8 = center + width8;
                    rgb = rgbValues[down8];
                    org = mPrevious[down8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down8 - 8];
                    org = mPrevious[down8 - 8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up8 + 8];
                    org = mPrevious[up8 + 8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up8 - 8];
                    org = mPrevious[up8 - 8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down8 + 8];
                    org = mPrevious[down8 + 8];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    right6 = center + 6;
                    rgb = rgbValues[right6];

                    org = mPrevious[right6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    left6 = center - 6;
                    rgb = rgbValues[left6];
                    org = mPrevious[left6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    up6 = center - width6;
                    rgb = rgbValues[up6];
                    org = mPrevious[up6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    down6 = center + width6;
                    rgb = rgbValues[down6];
                    org = mPrevious[down6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down6 - 6];
                    org = mPrevious[down6 - 6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up6 + 6];
                    org = mPrevious[up6 + 6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up6 - 6];
                    org = mPrevious[up6 - 6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down6 + 6];
                    org = mPrevious[down6 + 6];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    right4 = center + 4;
                    rgb = rgbValues[right4];

                    org = mPrevious[right4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    left4 = center - 4;
                    rgb = rgbValues[left4];
                    org = mPrevious[left4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    up4 = center - width4;
                    rgb = rgbValues[up4];
                    org = mPrevious[up4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    down4 = center + width4;
                    rgb = rgbValues[down4];
                    org = mPrevious[down4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down4 - 4];
                    org = mPrevious[down4 - 4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up4 + 4];
                    org = mPrevious[up4 + 4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[up4 - 4];
                    org = mPrevious[up4 - 4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    rgb = rgbValues[down4 + 4];
                    org = mPrevious[down4 + 4];
                    org = org & 0xff;
                    abs = Math.abs((rgb & 0xff) - org);

                    if (abs >= mPixelThreshold) {
                        checksForTrue++;
                    }

                    // Every one of the 32 ring samples must have changed; with 31, the point is
                    // not counted.
                    if (checksForTrue > 31) {
                        ++motion;

                        // The marks cover the centre, the four cross samples, the four axis
                        // samples at distance 4, and all eight samples on each ring at 6, 8 and
                        // 10, which is 33 pixels. The diagonals at distance 4 are not painted.
                        if (isMotionOnPreview) {


                            original[center] = A;
                            original[right2] = A;
                            original[left2] = A;
                            original[up2] = A;
                            original[down2] = A;

                            original[right4] = A;
                            original[left4] = A;
                            original[up4] = A;
                            original[down4] = A;


                            original[right6] = A;
                            original[left6] = A;
                            original[up6] = A;
                            original[down6] = A;
                            original[up6 + 6] = A;
                            original[down6 - 6] = A;
                            original[up6 - 6] = A;
                            original[down6 + 6] = A;

                            original[right8] = A;
                            original[left8] = A;
                            original[up8] = A;
                            original[down8] = A;
                            original[up8 + 8] = A;
                            original[down8 - 8] = A;
                            original[up8 - 8] = A;
                            original[down8 + 8] = A;

                            original[right10] = A;
                            original[left10] = A;
                            original[up10] = A;
                            original[down10] = A;
                            original[up10 + 10] = A;
                            original[down10 - 10] = A;
                            original[up10 - 10] = A;
                            original[down10 + 10] = A;

                        }
                        // The same 33 pixels are painted over the blurred copy that detect placed
                        // in originalColor.
                        if (saveMotionBMP) {
                            originalColor[center] = A;
                            originalColor[right2] = A;
                            originalColor[left2] = A;
                            originalColor[up2] = A;
                            originalColor[down2] = A;

                            originalColor[right4] = A;
                            originalColor[left4] = A;
                            originalColor[up4] = A;
                            originalColor[down4] = A;


                            originalColor[right6] = A;
                            originalColor[left6] = A;
                            originalColor[up6] = A;
                            originalColor[down6] = A;
                            originalColor[up6 + 6] = A;
                            originalColor[down6 - 6] = A;
                            originalColor[up6 - 6] = A;
                            originalColor[down6 + 6] = A;

                            originalColor[right8] = A;
                            originalColor[left8] = A;
                            originalColor[up8] = A;
                            originalColor[down8] = A;
                            originalColor[up8 + 8] = A;
                            originalColor[down8 - 8] = A;
                            originalColor[up8 - 8] = A;
                            originalColor[down8 + 8] = A;

                            originalColor[right10] = A;
                            originalColor[left10] = A;
                            originalColor[up10] = A;
                            originalColor[down10] = A;
                            originalColor[up10 + 10] = A;
                            originalColor[down10 - 10] = A;
                            originalColor[up10 - 10] = A;
                            originalColor[down10 + 10] = A;

                        }

                    }
                }

                // The running average keeps 60% of the old value and 40% of the new. For example,
                // old 100 and new 200 gives (600 + 800) / 10 = 140. It runs for every grid point,
                // whether it moved or not. Only the centre and the four samples at distance 2 are
                // refreshed. The ring samples at distances 4 to 10 keep their values from the
                // reference frame until the next reset. All five are stored from masked values,
                // so they stay within 0..255.
                mPrevious[center] = ((centerOrg * 6) + (centerRgb * 4)) / 10;

                // Each neighbour's stored value is masked because mPrevious still holds the full
                // pixel from the reference copy the first time a point is blended.
                mPrevious[right2] = (((mPrevious[right2] & 0xff) * 6) + ((rgbValues[right2] & 0xff) * 4)) / 10;

                mPrevious[left2] = (((mPrevious[left2] & 0xff) * 6) + ((rgbValues[left2] & 0xff) * 4)) / 10;

                mPrevious[down2] = (((mPrevious[down2] & 0xff) * 6) + ((rgbValues[down2] & 0xff) * 4)) / 10;

                mPrevious[up2] = (((mPrevious[up2] & 0xff) * 6) + ((rgbValues[up2] & 0xff) * 4)) / 10;

            }
        }

        // A frame with no moving points is counted as 1, so the displayed count is never 0.
        if (motion <= 0) {
            motion = 1;
        }

        // Motion is reported only inside a window: more points than mThreshold but fewer than a
        // quarter of the grid. With 660 points and a threshold of 1000 (stored as 10), counts from
        // 11 to 164 return true. Counts of 165 or more, as when most of the frame changes, return
        // false.
        boolean ret = (motion > mThreshold) && (motion < (checkedPixels / 4));

        TextToDisplay = String.format("%d / %d", motion, mThreshold);

        return ret;
    }


    /**
     * Makes the next detect call take its frame as the new reference and return false. The current
     * reference is used until then.
     */
    @Override
    public final void IsSetMovement() {
        IsResetWasSet = true;
    }

    /**
     * Uses the same truncating division as the constructor, so 1500 becomes 15 and anything below
     * 100 becomes 0.
     */
    @Override
    public final void SetThreshold(int threshold) {
        mThreshold = threshold / 100;
    }
}
