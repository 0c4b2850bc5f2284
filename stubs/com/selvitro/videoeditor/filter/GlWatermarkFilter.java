/* Plain stand-in for the GL video composer's watermark filter (a renderer, not rebuilt here): holds the
   watermark picture, draws nothing. */
package com.selvitro.videoeditor.filter;

import android.graphics.Bitmap;

public class GlWatermarkFilter extends GlFilter {
    public final Bitmap bitmap;

    public GlWatermarkFilter(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
