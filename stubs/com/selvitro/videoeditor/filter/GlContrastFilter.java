/* Plain stand-in for the GL video composer's contrast filter (a renderer, not rebuilt here): holds its value, draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlContrastFilter extends GlFilter {
    public float contrast;
}
