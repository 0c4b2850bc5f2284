/* Plain stand-in for the GL video composer's pass-through filter (a renderer, not rebuilt here): draws nothing. */
package com.selvitro.videoeditor.filter;

public class GlFilter {
}
