package com.selvitro.motiondetectionmodule;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the latest frame handed over by consume and runs the chosen detector on it in process.
 * When motion is found, it also builds overlay bitmaps and text.
 */
public final class MotionDetectionOptimized {
    public Bitmap bmp;
    public Bitmap bmpColor;
    public boolean isMotionOnPreview;
    public String TextToDisplay = "";
    public final IMotionDetection detector;
    public int mAlgo;
    /**
     * Holds only the latest frame; each consume overwrites the previous one, so frames not yet
     * processed are dropped.
     */
    public AtomicReference<byte[]> nextData;
    public AtomicInteger nextWidth;
    public AtomicInteger nextHeight;
    public boolean saveMotionBMP = false;

    /**
     * Algo selects the detector: 1 SameArea3, 2 SameArea2, 4 LumaMotionDetection, 5
     * AggregateLumaMotionDetection, 6 2ndGen, 7 OneRegion, 8 AdaptiveSize, 9 SameArea4, 10
     * SameArea5. Id 3 and any other nonzero value give RgbMotionDetectionSmallAnimal, and 0 throws
     * NullPointerException.
     */
    public MotionDetectionOptimized(int Threshold, int Algo, int PixelThreshold, boolean bSaveMotionBMP) {
        this.nextData = new AtomicReference<>();
        this.nextWidth = new AtomicInteger();
        this.nextHeight = new AtomicInteger();
        this.mAlgo = Algo;
        this.isMotionOnPreview = true;
        this.saveMotionBMP = bSaveMotionBMP;
        // algorithm ids start at 1
        if (this.mAlgo == 0) {
            throw new NullPointerException();
        }
        // Case n here means algorithm id n+1. process switches the same way, and its casts rely on
        // this mapping.
        switch (this.mAlgo - 1) {
            case 0:
                // Every detector is created with isMotionOnPreview set to true, whatever the field
                // holds.
                this.detector = new RgbMotionDetectionSmallAnimalSameArea3(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            case 1:
                this.detector = new RgbMotionDetectionSmallAnimalSameArea2(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            case 6:
                this.detector = new RgbMotionDetectionSmallAnimalOneRegion(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            case 5:
                this.detector = new RgbMotionDetection2ndGen(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            case 3:
                this.detector = new LumaMotionDetection(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            case 4:
                // This detector takes no thresholds, so Threshold and PixelThreshold are ignored
                // for id 5.
                this.detector = new AggregateLumaMotionDetection(true);
                break;
            case 7:
                RgbMotionDetectionAdaptiveSize newAdaptive = new RgbMotionDetectionAdaptiveSize(Threshold, true, bSaveMotionBMP, PixelThreshold);
                this.detector = newAdaptive;
                newAdaptive.mod2 = 2;
                newAdaptive.mod4 = 4;
                break;
            case 8:
                this.detector = new RgbMotionDetectionSmallAnimalSameArea4(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            case 9:
                this.detector = new RgbMotionDetectionSmallAnimalSameArea5(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
            default:
                this.detector = new RgbMotionDetectionSmallAnimal(Threshold, true, bSaveMotionBMP, PixelThreshold);
                break;
        }
    }

    /**
     * Stores the array itself, not a copy, so the caller must not refill it before process has
     * read it.
     */
    public final void consume(byte[] data, int width, int height) {
        this.nextData.set(data);
        this.nextWidth.set(width);
        this.nextHeight.set(height);
    }

    /**
     * Runs one detection on the latest consumed frame. Returns true on motion even if building the
     * bitmaps fails. Throws NullPointerException if consume has not been called yet.
     */
    public final boolean process() {
        AtomicReference<byte[]> dataRef = this.nextData;
        if (dataRef == null) {
            return false;
        }
        byte[] data = dataRef.get();
        int width = this.nextWidth.get();
        int height = this.nextHeight.get();
        // data must hold at least width*height bytes, and only that Y plane is read.
        Objects.requireNonNull(data);
        int[] img = new int[width * height];
        int offset = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Removes the video-range offset of 16 and clamps at 0: byte 235 becomes 219 and
                // byte 10 becomes 0.
                int luma = (data[offset] & 255) - 16;
                if (luma < 0) {
                    luma = 0;
                }
                // One offset indexes both input and output, because the Y plane is read as tightly
                // packed rows.
                img[offset] = luma;
                offset++;
            }
        }
        if (this.detector.detect(img, this.nextWidth.get(), this.nextHeight.get())) {
            try {
                // Each cast matches the type the constructor creates for that id. A mismatch would
                // throw ClassCastException, which is caught below.
                switch (this.mAlgo - 1) {
                    case 0:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionSmallAnimalSameArea3) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionSmallAnimalSameArea3) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionSmallAnimalSameArea3) this.detector).TextToDisplay;
                        break;
                    case 1:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionSmallAnimalSameArea2) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionSmallAnimalSameArea2) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionSmallAnimalSameArea2) this.detector).TextToDisplay;
                        break;
                    case 6:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionSmallAnimalOneRegion) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionSmallAnimalOneRegion) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionSmallAnimalOneRegion) this.detector).TextToDisplay;
                        break;
                    case 5:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetection2ndGen) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetection2ndGen) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetection2ndGen) this.detector).TextToDisplay;
                        break;
                    case 3:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((LumaMotionDetection) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((LumaMotionDetection) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((LumaMotionDetection) this.detector).TextToDisplay;
                        break;
                    case 4:
                        // This detector exposes no overlay arrays, so its stored previous frame is
                        // drawn instead and no text is shown.
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((AggregateLumaMotionDetection) this.detector).mPrevious, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((AggregateLumaMotionDetection) this.detector).mPrevious, this.nextWidth.get(), this.nextHeight.get());
                        }
                        Objects.requireNonNull((AggregateLumaMotionDetection) this.detector);
                        this.TextToDisplay = "";
                        break;
                    case 7:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionAdaptiveSize) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionAdaptiveSize) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionAdaptiveSize) this.detector).TextToDisplay;
                        break;
                    case 8:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionSmallAnimalSameArea4) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionSmallAnimalSameArea4) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionSmallAnimalSameArea4) this.detector).TextToDisplay;
                        break;
                    case 9:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionSmallAnimalSameArea5) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionSmallAnimalSameArea5) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionSmallAnimalSameArea5) this.detector).TextToDisplay;
                        break;
                    default:
                        if (this.isMotionOnPreview) {
                            this.bmp = ImageProcessing.lumaToGreyscaleTransparent(((RgbMotionDetectionSmallAnimal) this.detector).original, this.nextWidth.get(), this.nextHeight.get());
                        }
                        if (this.saveMotionBMP) {
                            this.bmpColor = ImageProcessing.lumaToGreyscale(((RgbMotionDetectionSmallAnimal) this.detector).originalColor, this.nextWidth.get(), this.nextHeight.get());
                        }
                        this.TextToDisplay = ((RgbMotionDetectionSmallAnimal) this.detector).TextToDisplay;
                        break;
                }
            } catch (Exception e) {
                // Failures while building bitmaps are only logged, and motion is still reported.
                Log.e("motiondetectionTAG", "MotionDetectionOPtimized::detection:" + e.getMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Forwards the reset request to the detector; for LumaMotionDetection this makes the next
     * frame the new baseline.
     */
    public final void IsSetMovement() {
        this.detector.IsSetMovement();
    }
}
