/*
 * Checks the result of a Drive folder task. The result is cast to String, and an empty id shows a
 * toast, tries to sign out, clears the fragment's account and then shows a second toast.
 */
package com.selvitro.motiondetectionultimate

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

class CameraFragmentSuccessListener(private val fragment: CameraFragment) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any) {
        // A result that is not a String throws ClassCastException here.
        val folderId = result as String

        // An empty folder id means the Drive login did not succeed
        if (folderId == "") {
            fragment.ToastMe("Login to google drive failed")
            // Sign-out errors are only logged, so the account is still cleared afterwards.
            try {
                fragment.mGoogleSignInClient?.signOut()
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", e.toString())
            }
            fragment.account = null
            fragment.ToastMe("Logged out from Google Drive")
        }
    }
}
