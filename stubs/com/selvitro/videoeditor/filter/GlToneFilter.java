/* Plain stand-in for the GL video composer's tone filter (a renderer, not rebuilt here): draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlToneFilter extends GlFilter {
}
