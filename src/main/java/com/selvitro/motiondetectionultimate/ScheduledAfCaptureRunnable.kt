/*
 * Runnable that keeps requesting autofocus on the preview session while the fragment's detection
 * state is 20. On each run, if no focus wait is pending and a preview session exists, it marks the
 * capture state as waiting for focus. It then sets the AF trigger to start and sends one capture,
 * with the preview callback, on the background handler. Afterwards it reposts itself after timeout
 * milliseconds, and the loop ends once the state is no longer 20.
 */
package com.selvitro.motiondetectionultimate

import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.util.Log

class ScheduledAfCaptureRunnable(
    private val fragment: CameraFragment, private val timeout: Int
) : Runnable {
    // Re-triggers autofocus and reschedules itself while the detection state stays 20
    override fun run() {
        if (fragment.Detection_State == 20) {
            if (fragment.Detection_State == 20) {
                // No new trigger is sent while the capture state is already STATE_WAIT_FOR_FOCUS,
                // so triggers do not pile up.
                if (fragment.mCaptureState != CameraFragment.STATE_WAIT_FOR_FOCUS) {
                    if (fragment.mPreviewCaptureSession != null) {
                        // Set before the capture, so if the capture throws, the state stays at
                        // waiting for focus and later runs send no trigger.
                        fragment.mCaptureState = CameraFragment.STATE_WAIT_FOR_FOCUS
                        fragment.mPreviewRequestBuilder.set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_START
                        )
                        try {
                            fragment.mPreviewCaptureSession?.capture(
                                fragment.mPreviewRequestBuilder.build(),
                                fragment.mPreviewCaptureCallback,
                                fragment.mBackgroundHandler
                            )
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                }
            }

            // Reposts even when no trigger was sent; for example, with a timeout of 500 the check
            // repeats every 500 ms until the state changes.
            fragment.handler.postDelayed(this, timeout.toLong())
        }

    }

}
