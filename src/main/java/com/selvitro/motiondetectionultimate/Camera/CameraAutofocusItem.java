/*
 * Holds a serializable pair of a string key and its display description; both fields are public
 * and can be changed after construction.
 */
package com.selvitro.motiondetectionultimate.Camera;

import java.io.Serializable;

public final class CameraAutofocusItem implements Serializable {
    public String Key;
    public String Description;

    public CameraAutofocusItem(String key, String description) {
        this.Key = key;
        this.Description = description;
    }
}
