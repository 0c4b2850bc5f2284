/* Plain stand-in for the GL video composer's gamma filter (a renderer, not rebuilt here): holds its value, draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlGammaFilter extends GlFilter {
    public float gamma;
}
