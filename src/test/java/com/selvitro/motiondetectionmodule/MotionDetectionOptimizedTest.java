package com.selvitro.motiondetectionmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives each algorithm as CameraFragment does: MotionDetectionOptimized(sensitivity, id,
 * pixel threshold, save picture), then consume(frame, w, h) and process() per camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionOptimizedTest {
    private static final int W = 160;
    private static final int H = 120;
    private static final int SENSITIVITY = 100;
    private static final Pattern COUNT = Pattern.compile("(\\d+) / (\\d+)");

    /**
     * An NV21 frame (luma, then neutral chroma) of a textured scene whose 60x60 block at (bx, by)
     * has its luma byte replaced by block(texture), or the plain scene when block is null.
     */
    private static byte[] frame(int bx, int by, IntUnaryOperator block) {
        byte[] yuv = new byte[W * H * 3 / 2];
        Arrays.fill(yuv, W * H, yuv.length, (byte) 128);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int v = 40 + (x * 3 + y * 5) % 60;
                boolean in = block != null && x >= bx && x < bx + 60 && y >= by && y < by + 60;
                yuv[x + y * W] = (byte) (in ? block.applyAsInt(v) : v);
            }
        }
        return yuv;
    }

    private static boolean feed(MotionDetectionOptimized d, byte[] frame) {
        d.consume(frame, W, H);
        return d.process();
    }

    private static int count(MotionDetectionOptimized d) {
        Matcher m = COUNT.matcher(d.TextToDisplay);
        assertTrue("algo " + d.mAlgo + " text: " + d.TextToDisplay, m.matches());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void everyAlgorithmFindsAChangedBlockAndTakesANewBaselineOnReset() {
        byte[] still = frame(0, 0, null);
        byte[] moved = frame(40, 30, v -> v + 100);
        byte[] elsewhere = frame(80, 40, v -> v + 100);
        for (int algo = 1; algo <= 10; algo++) {
            MotionDetectionOptimized d = new MotionDetectionOptimized(SENSITIVITY, algo, 0, true);
            String at = "algo " + algo;
            assertFalse(at + " baseline", feed(d, still));
            assertFalse(at + " still scene", feed(d, still));

            assertTrue(at + " changed block", feed(d, moved));
            assertNotNull(at + " overlay", d.bmp);
            assertNotNull(at + " saved picture", d.bmpColor);
            if (algo == 5) {
                // AggregateLuma shows no count
                assertEquals("", d.TextToDisplay);
            } else {
                Matcher m = COUNT.matcher(d.TextToDisplay);
                assertTrue(at + " text: " + d.TextToDisplay, m.matches());
                assertTrue(at + " count over threshold: " + d.TextToDisplay,
                        Integer.parseInt(m.group(1)) > Integer.parseInt(m.group(2)));
            }

            d.IsSetMovement();
            assertFalse(at + " frame after IsSetMovement is the new baseline", feed(d, elsewhere));
            assertFalse(at + " still against the new baseline", feed(d, elsewhere));
        }
    }

    @Test
    public void darkeningCountsAsBrighteningDoes() {
        // luma 0 and 239, the whole range: a difference masked after subtracting would wrap under
        // every pixel threshold
        byte[] dark = frame(40, 30, v -> 16);
        byte[] bright = frame(40, 30, v -> 255);
        for (int algo : new int[]{1, 2, 3, 6, 7, 8, 9, 10}) {
            MotionDetectionOptimized up = new MotionDetectionOptimized(SENSITIVITY, algo, 0, false);
            feed(up, dark);
            assertTrue("algo " + algo + " brightening", feed(up, bright));
            MotionDetectionOptimized down = new MotionDetectionOptimized(SENSITIVITY, algo, 0, false);
            feed(down, bright);
            assertTrue("algo " + algo + " darkening", feed(down, dark));
            assertEquals("algo " + algo, count(up), count(down));
        }
    }

    @Test
    public void aFrameOfAnotherSizeIsMotionOnceThenTheNewBaseline() {
        // a preview size switch: smaller frames first, then the textured W x H scene
        byte[] small = new byte[80 * 60 * 3 / 2];
        Arrays.fill(small, (byte) 100);
        byte[] still = frame(0, 0, null);
        for (int algo = 1; algo <= 10; algo++) {
            MotionDetectionOptimized d = new MotionDetectionOptimized(SENSITIVITY, algo, 0, true);
            String at = "algo " + algo;
            d.consume(small, 80, 60);
            d.process();
            d.consume(small, 80, 60);
            assertFalse(at + " still small frame", d.process());
            assertTrue(at + " new size", feed(d, still));
            assertFalse(at + " first frame of the new size is the baseline", feed(d, still));
            assertFalse(at + " still scene of the new size", feed(d, still));
        }
    }

    @Test
    public void sameArea4ComparesEachOuterSampleWithItsOwnPlace() {
        // 8-pixel column stripes that swap inside the block: every sample changes, while the
        // pixel 8 to the left of one now holds that one's old value
        byte[] still = new byte[W * H];
        byte[] swapped = new byte[W * H];
        for (int i = 0; i < W * H; i++) {
            int x = i % W, y = i / W;
            boolean dark = (x / 8) % 2 == 0;
            boolean in = x >= 40 && x < 100 && y >= 30 && y < 90;
            still[i] = (byte) (dark ? 40 : 200);
            swapped[i] = (byte) (dark != in ? 40 : 200);
        }
        MotionDetectionOptimized d = new MotionDetectionOptimized(SENSITIVITY, 9, 0, false);
        feed(d, still);
        assertTrue(feed(d, swapped));
    }

    @Test
    public void countStartsAgainEachFrame() {
        byte[] still = frame(0, 0, null);
        byte[] moved = frame(40, 30, v -> v + 100);
        for (int algo : new int[]{6, 7}) {
            MotionDetectionOptimized d = new MotionDetectionOptimized(SENSITIVITY, algo, 0, false);
            feed(d, still);
            assertTrue(feed(d, moved));
            // the block is gone again: nothing differs from the baseline around the sampled points
            assertFalse("algo " + algo, feed(d, still));
        }
    }
}
