/*
 * Handles a Play services task failure by logging it, with its exception, as a failed folder
 * creation.
 */
package com.selvitro.motiondetectionultimate

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class CameraFragmentFailureListener(private val fragment: CameraFragment) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("motiondetectionTAG", "Couldn't create Folder.", e)
    }

}
