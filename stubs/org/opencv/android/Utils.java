// Plain stand-in for OpenCV's Android glue (org.opencv.android.Utils): bytedeco's jar holds a
// class of this name whose natives exist only on Android, so the Mat's pixels are copied into
// the Bitmap here. A 1-channel Mat is grey, 3 channels RGB, 4 channels RGBA, as on Android.
package org.opencv.android;

import android.graphics.Bitmap;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (mat.cols() != w || mat.rows() != h || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + w + "x" + h + " Bitmap");
        }
        int ch = mat.channels();
        byte[] data = new byte[w * h * ch];
        (mat.isContinuous() ? mat : mat.clone()).get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[i * ch] & 0xff;
            int g = ch == 1 ? r : data[i * ch + 1] & 0xff;
            int b = ch == 1 ? r : data[i * ch + 2] & 0xff;
            int a = ch == 4 ? data[i * ch + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
