/* Plain stand-in for the GL video composer's sharpen filter (a renderer, not rebuilt here): holds its value, draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlSharpenFilter extends GlFilter {
    public float sharpness;
}
