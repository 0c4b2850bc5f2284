/* Plain stand-in for the GL video composer's fill mode (a renderer, not rebuilt here): only names the modes. */
package com.selvitro.videoeditor;

public enum FillMode {
    PRESERVE_ASPECT_FIT,
    PRESERVE_ASPECT_CROP
}
