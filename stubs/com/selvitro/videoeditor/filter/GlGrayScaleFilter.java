/* Plain stand-in for the GL video composer's grayscale filter (a renderer, not rebuilt here): draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlGrayScaleFilter extends GlFilter {
}
