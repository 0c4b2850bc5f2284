/*
 * Holds a serializable pair of an integer key and a display description, set by the constructor
 * but publicly mutable.
 */
package com.selvitro.motiondetectionultimate.Camera;

import java.io.Serializable;

public final class CameraItem implements Serializable {
    public int Key;
    public String Description;

    public CameraItem(int key, String description) {
        this.Key = key;
        this.Description = description;
    }
}
