/*
 * Capture callback that overrides nothing, so every capture event is ignored.
 */
package com.selvitro.motiondetectionultimate

import android.hardware.camera2.CameraCaptureSession

class EmptyCaptureCallback : CameraCaptureSession.CaptureCallback() {
    // Do nothing
}
