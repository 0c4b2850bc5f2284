/*
 * Runnable that clears the fragment's processed-image view and its overlay text.
 */
package com.selvitro.motiondetectionultimate

class ClearPreviewRunnable(private val fragment: CameraFragment) : Runnable {
    override fun run() {
        fragment.imgprocessed.setImageBitmap(null)
        fragment.txtoverlay.text = ""
    }
}
