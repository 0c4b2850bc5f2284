/* Plain stand-in for the GL video composer's rotation (a renderer, not rebuilt here): only names the turns. */
package com.selvitro.videoeditor;

public enum Rotation {
    NORMAL,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
