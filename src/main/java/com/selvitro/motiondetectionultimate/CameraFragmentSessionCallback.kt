/*
 * Reacts to the state of the camera capture session used for recording. When the session is
 * configured, it stores the session on the fragment, sets up the recording request and sets the
 * detection state to 50. It then records the start time, starts the repeating request on the
 * background handler and starts the audio sensor. Any exception on that path sets the state to 70
 * and stops the recording.
 */
package com.selvitro.motiondetectionultimate

import android.hardware.camera2.CameraCaptureSession
import android.os.SystemClock
import android.util.Log

class CameraFragmentSessionCallback(private val cameraFragment: CameraFragment) :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {

        // Stored first, because the repeating request below is sent through this field rather than
        // through the session argument.
        cameraFragment.mRecordCaptureSession = session
        try {
            cameraFragment.SetupBuilder(cameraFragment.mCaptureRequestBuilder)
            cameraFragment.Detection_State = 50
            // elapsedRealtime is monotonic, so durations measured from this stamp do not shift if
            // the wall clock changes.
            cameraFragment.mStartDetectionTime = SystemClock.elapsedRealtime()
            Log.e("motiondetectionTAG","Detection state changed::859"+cameraFragment.Detection_State)
            cameraFragment.mRecordCaptureSession!!.setRepeatingRequest(
                cameraFragment.mCaptureRequestBuilder.build(),
                null,
                cameraFragment.mBackgroundHandler
            )
            // The audio sensor listens while the recorder is armed, as in the preview.
            CameraFragment.startAudioSensor(cameraFragment)

        } catch (e: Exception) {
            // Everything after the failing step is skipped, so the repeating request or the audio
            // sensor may not have started.
            Log.e("motiondetectionTAG", "onConfigured::Error:" + e.toString())
            cameraFragment.Detection_State = 70
            Log.e("motiondetectionTAG","Detection state changed::867"+cameraFragment.Detection_State)
            cameraFragment.StopRecording()
        }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        cameraFragment.activity
    }

    override fun onClosed(session: CameraCaptureSession) {}
}
