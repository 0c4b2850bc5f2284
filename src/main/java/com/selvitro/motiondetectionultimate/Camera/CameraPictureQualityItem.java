/*
 * Holds a serializable integer key with a display description; the constructor's assignment order
 * does not matter.
 */
package com.selvitro.motiondetectionultimate.Camera;

import java.io.Serializable;

public final class CameraPictureQualityItem implements Serializable {
    public int Key;
    public String Description;

    public CameraPictureQualityItem(int key, String description) {
        this.Description = description;
        this.Key = key;
    }
}
