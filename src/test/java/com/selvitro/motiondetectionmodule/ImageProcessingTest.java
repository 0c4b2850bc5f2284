/*
 * Checks that halveYUV420 with factor 2 keeps the pixel at each even row and even column of an 8x6
 * frame.
 */
package com.selvitro.motiondetectionmodule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ImageProcessingTest {
    @Test
    public void halveYUV420KeepsEveryScaledRowWhole() {
        byte[] full = new byte[8 * 6];
        for (int i = 0; i < full.length; i++) {
            full[i] = (byte) i;
        }
        // CameraFragment hands the result to consume as (8 / 2) x (6 / 2)
        byte[] half = ImageProcessing.halveYUV420(full, 8, 6, 2);
        assertEquals(4 * 3, half.length);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                // Since full[i] is i, half[1 * 4 + 2] must be full[2 * 8 + 4], which is 20.
                assertEquals("row " + y + " col " + x, full[(2 * y) * 8 + 2 * x], half[y * 4 + x]);
            }
        }
    }
}
