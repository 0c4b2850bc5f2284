/* Plain stand-in for the GL video composer's exposure filter (a renderer, not rebuilt here): holds its value, draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlExposureFilter extends GlFilter {
    public float exposure;
}
