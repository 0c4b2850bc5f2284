package com.selvitro.motiondetectionmodule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Static helpers for converting and resizing camera frames; the class is never instantiated.
 */
public abstract class ImageProcessing {
    /**
     * Packs a YUV_420_888 image into NV21 order: the full Y plane, then V and U bytes interleaved.
     * Only the crop rectangle is copied.
     */
    public static byte[] YUV420toNV21(Image image) {
        Rect crop = image.getCropRect();
        int format = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        Image.Plane[] planes = image.getPlanes();
        // For YUV_420_888 this is 12 bits per pixel, so 640x480 gives 460800 bytes: 307200 of Y,
        // then 153600 of interleaved VU.
        byte[] data = new byte[(ImageFormat.getBitsPerPixel(format) * (width * height)) / 8];
        byte[] rowData = new byte[planes[0].getRowStride()];
        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.length; i++) {
            if (i != 0) {
                if (i == 1) {
                    // U from plane 1 goes to the odd slots after the Y plane and V from plane 2 to
                    // the even ones, which gives the V-first order of NV21.
                    channelOffset = (width * height) + 1;
                    outputStride = 2;
                } else if (i == 2) {
                    channelOffset = width * height;
                    outputStride = 2;
                }
            } else {
                channelOffset = 0;
                outputStride = 1;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are half width and half height, so the crop origin and size are halved
            // for them.
            int shift = i == 0 ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            buffer.position(((crop.top >> shift) * rowStride) + ((crop.left >> shift) * pixelStride));
            for (int row = 0; row < h; row++) {
                // Reads only up to the last sample instead of a full rowStride, because the last
                // row of a plane can end before the stride does. Example: w=320 with pixelStride=2
                // reads 639 bytes.
                int length = pixelStride == 1 && outputStride == 1 ? w : ((w - 1) * pixelStride) + 1;
                buffer.get(rowData, 0, length);
                if (pixelStride == 1 && outputStride == 1) {
                    System.arraycopy(rowData, 0, data, channelOffset, length);
                    channelOffset += length;
                } else {
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // Skips the row padding, but not after the last row, because the buffer may end
                // right after its data.
                if (row < h - 1) {
                    buffer.position((buffer.position() + rowStride) - length);
                }
            }
        }
        return data;
    }

    /**
     * Keeps every scale-th luma byte in both directions and reads only the first
     * fullWidth*fullHeight bytes. Returns null if indexing fails.
     */
    public static byte[] halveYUV420(byte[] fullIn, int fullWidth, int fullHeight, int scale) {
        int count = 0;
        byte[] half = null;
        try {
            // This is evaluated left to right: 640x480 with scale 2 gives 320*480/2 = 76800 bytes.
            half = new byte[fullWidth / scale * fullHeight / scale];
            // Each output row holds fullWidth / scale samples and there are fullHeight / scale
            // rows, the size the caller hands to consume.
            for (int y = 0; y <= fullHeight - scale; y += scale) {
                for (int x = 0; x <= fullWidth - scale; x += scale) {
                    int index = x + (fullWidth * y);
                    half[count] = fullIn[index];
                    count++;
                }
            }
            return half;
        } catch (Exception e) {
            Log.e("motiondetectionTAG", " i : " + count + " " + half.length + " " + e.toString());
            return null;
        }
    }

    /**
     * Converts ARGB pixels to semi-planar YUV: one Y byte per pixel, then one V,U pair per 2x2
     * block. yuv420sp needs at least width*height*3/2 bytes.
     */
    public static void encodeYUV420SP2(byte[] yuv420sp, int[] argb, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int R = (argb[yIndex] & 0xff0000) >> 16;
                int G = (argb[yIndex] & 0xff00) >> 8;
                int B = (argb[yIndex] & 255) >> 0;
                // Addition binds tighter than the shift, so this is (sum+128)>>8, a rounded divide
                // by 256. White (255,255,255) gives Y=235 and U=V=128.
                int Y = (((R * 66) + (G * 129) + (B * 25)) + 128 >> 8) + 16;
                int U = (((R * (-38)) - (G * 74)) + (B * 112) + 128 >> 8) + 128;
                int V = ((((R * 112) - (G * 94)) - (B * 18)) + 128 >> 8) + 128;
                yuv420sp[yIndex] = (byte) (Y < 0 ? 0 : Y > 255 ? 255 : Y);
                // When width is even, an even yIndex means an even column.
                if (j % 2 == 0 && yIndex % 2 == 0) {
                    int uvIndex = frameSize + 1;
                    if (V < 0) {
                        V = 0;
                    } else if (V > 255) {
                        V = 255;
                    }
                    yuv420sp[frameSize] = (byte) V;
                    // frameSize is reused as the chroma write cursor and moves two bytes per pair.
                    frameSize = uvIndex + 1;
                    if (U < 0) {
                        U = 0;
                    } else if (U > 255) {
                        U = 255;
                    }
                    yuv420sp[uvIndex] = (byte) U;
                }
                yIndex++;
            }
        }
    }

    /**
     * In-place 3x3 box blur that leaves the one-pixel border untouched. Because it writes into the
     * same array, the left and upper neighbours already hold blurred values when a pixel is
     * averaged.
     */
    public static void Blur(int[] in, int w, int h) {
        for (int i = 1; i < h - 1; i++) {
            int index = 1 + (w * i);
            int j = 1;
            while (j < w - 1) {
                int orig = in[index];
                int right = index + 1;
                int left = index - 1;
                int below = index + w;
                int above = index - w;
                int sum = in[right] + in[left] + in[below] + in[above] + orig;
                // average of the 3x3 neighbourhood
                in[index] = (in[below + 1] + in[below - 1] + in[above - 1] + in[above + 1] + sum) / 9;
                j++;
                index = right;
            }
        }
    }

    /**
     * Builds an opaque RGB_565 bitmap that uses each value as its grey level. in needs at least
     * width*height entries in the range 0 to 255. RGB_565 drops the alpha of 1.
     */
    public static Bitmap lumaToGreyscale(int[] in, int width, int height) {
        Objects.requireNonNull(in);
        Bitmap bmpGreyscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int y = 0; y < bmpGreyscale.getHeight(); y++) {
            for (int x = 0; x < bmpGreyscale.getWidth(); x++) {
                int G = in[(bmpGreyscale.getWidth() * y) + x];
                bmpGreyscale.setPixel(x, y, Color.argb(1, G, G, G));
            }
        }
        return bmpGreyscale;
    }

    /**
     * Same as lumaToGreyscale, but ARGB_8888 keeps the alpha of 1 out of 255. The bitmap is
     * therefore almost fully transparent and can be drawn over a preview.
     */
    public static Bitmap lumaToGreyscaleTransparent(int[] in, int width, int height) {
        Objects.requireNonNull(in);
        Bitmap bmpGreyscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < bmpGreyscale.getHeight(); y++) {
            for (int x = 0; x < bmpGreyscale.getWidth(); x++) {
                int G = in[(bmpGreyscale.getWidth() * y) + x];
                bmpGreyscale.setPixel(x, y, Color.argb(1, G, G, G));
            }
        }
        return bmpGreyscale;
    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering.
     */
    public static Bitmap rotate(Bitmap In, int angle) {
        Objects.requireNonNull(In);
        int w = In.getWidth();
        int h = In.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(angle);
        Bitmap ret = Bitmap.createBitmap(In, 0, 0, w, h, mtx, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ret.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return ret;
    }

    /**
     * Decodes an encoded image, rotates it and re-encodes it as JPEG at quality 100. If the data
     * cannot be decoded, decodeByteArray returns null and the null check in rotate throws.
     */
    public static byte[] rotate(byte[] data, int angle) {
        Objects.requireNonNull(data);
        Bitmap ret = rotate(BitmapFactory.decodeByteArray(data, 0, data.length), angle);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ret.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
