/*
 * Holds a serializable integer key, a description, and a width and height; the constructor takes
 * height before width, so callers must pass them in that order.
 */
package com.selvitro.motiondetectionultimate.Camera;

import java.io.Serializable;

public final class CameraQualityItem implements Serializable {
    public int Width;
    public int Key;
    public int Height;
    public String Description;

    public CameraQualityItem(int key, String description, int height, int width) {
        this.Key = key;
        this.Description = description;
        this.Height = height;
        this.Width = width;
    }
}
