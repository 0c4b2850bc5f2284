/*
 * Drives the camera fragment through CameraFixture. Each test builds a fixture from preference
 * pairs, presses start, feeds JPEG or YUV frames and advances the clock. It then checks the
 * fragment's fields and views, MediaStore rows, toasts and shadowed recorders. The last fixture
 * built is kept in f, so that close() can end it and rows() can read its content resolver.
 * openCvMotion is the shared path to a detected motion with OpenCV on: a still scene long enough
 * to train on, then a block at two places. Detection_State is checked as plain numbers after each
 * step, so each test pins the order in which presses, timers and frames move it.
 */
package com.selvitro.motiondetectionultimate

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.SystemClock
import android.os.Vibrator
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.selvitro.motiondetectionultimate.CameraFixture.Companion.jpeg
import com.selvitro.motiondetectionultimate.CameraFixture.Companion.yuv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast

/** What the camera screen does, each through the fragment as the app hosts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraDeviceOnCallerLooper::class, ShadowYuvImageJpeg::class])
class CameraFragmentTest {
    private var f: CameraFixture? = null

    /**
     * Builds the fixture from preference key/value pairs and records it in f for close() and
     * rows().
     */
    private fun fixture(vararg prefs: Pair<String, Any>) = CameraFixture(*prefs).also { f = it }

    @After
    fun close() {
        f?.close()
        f = null
    }

    /** Trains the background model on a still scene, then shows it a block that moves. */
    private fun openCvMotion(f: CameraFixture) {
        f.press()
        // Three identical still frames, 1600 ms of idle time, then one more still frame. The
        // assertion after them checks that a scene with nothing moving gives no contours.
        repeat(3) { f.frame(jpeg()) }
        f.idleFor(1600)
        f.frame(jpeg())
        assertTrue(f.fragment.mFinalContours.isEmpty())
        // The block drawn at (100,100) and then at (300,300) is the motion. Callers assert on what
        // these two frames leave behind.
        f.frame(jpeg(100 to 100))
        f.frame(jpeg(300 to 300))
    }

    /**
     * Returns the display names of rows in the given collection, with an optional where clause.
     * Only rows whose relative path starts with Pictures/MDU or Movies/MDU are kept, so counts see
     * only what this app saved. Needs a fixture first, since it reads f!!.
     */
    private fun rows(uri: android.net.Uri, where: String? = null): List<String> {
        val names = ArrayList<String>()
        f!!.app.contentResolver.query(uri, arrayOf("_display_name", "relative_path"), where, null, null)!!.use {
            while (it.moveToNext()) if (it.getString(1).startsWith("Pictures/MDU") || it.getString(1).startsWith("Movies/MDU")) names.add(it.getString(0))
        }
        return names
    }

    @Test
    fun previewOpens() {
        // With the fixture alone and no press, the camera device and preview session exist and
        // Detection_State is still 0.
        val f = fixture()
        assertNotNull(f.fragment.mCameraDevice)
        assertNotNull(f.fragment.mPreviewCaptureSession)
        assertEquals(0, f.fragment.Detection_State)
    }

    @Test
    fun detectionWithoutOpenCvReportsAChangedFrameNotAStillOne() {
        val f = fixture("chkisopencv" to false)
        // Picks the motion algorithm from the preview menu. Here the dialog entry at index 3 is
        // stored as "3" and gives the detector an mAlgo of 4.
        shadowOf(f.activity).clickMenuItem(R.id.previewmenu_algo)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, 3, 3L)
        assertEquals("3", androidx.preference.PreferenceManager.getDefaultSharedPreferences(f.app).getString("settings_motion_algorithm", ""))
        assertEquals(4, f.fragment.detector!!.mAlgo)
        // The press takes the state to 10, and 1500 ms later it is 20. Frames are fed only after
        // that.
        f.press()
        assertEquals(10, f.fragment.Detection_State)
        f.idleFor(1500)
        assertEquals(20, f.fragment.Detection_State)
        // the row padding differs from frame to frame, as a camera's may: only pixels count
        f.frame(yuv(false, 0))
        f.frame(yuv(false, 1))
        // Two still frames leave the overlay text empty.
        assertEquals("", f.fragment.txtoverlay.text.toString())
        f.frame(yuv(true, 2))
        // A changed frame writes a count of the form digits, " / 15000" and sets the processed
        // image. If the text does not match, the assertion message prints it.
        assertTrue(f.fragment.txtoverlay.text.toString(), f.fragment.txtoverlay.text.matches(Regex("\\d+ / 15000")))
        assertNotNull(f.fragment.imgprocessed.drawable)
    }

    @Test
    fun openCvMog2AndKnnFindAMovingBlock() {
        // Runs both OpenCV subtractors with a fresh fixture each. The close() at the end of the
        // loop body ends the first fixture before the second is built.
        for (algo in listOf("0", "1")) {
            // MOG2 with rectangles over the preview, KNN with the contours drawn on the frame
            val f = fixture("listOpenCVAlgorithm" to algo, "chkopencvrectangles" to (algo == "0"), "chkmotionsaveimages" to (algo == "1"))
            openCvMotion(f)
            // The preference value "0" picks MOG2 and "1" picks KNN, checked by the subtractor's
            // class name.
            assertEquals(if (algo == "0") "BackgroundSubtractorMOG2" else "BackgroundSubtractorKNN", f.fragment.sub.javaClass.simpleName)
            assertTrue(f.fragment.mFinalContours.isNotEmpty())
            assertEquals(View.VISIBLE, f.fragment.mTrackingOverlay.visibility)
            if (algo == "1") {
                // For KNN the motion frames alone save nothing. The picture is written only once
                // the tracking overlay has been drawn onto a 640x480 canvas and the background
                // work has settled.
                val images = MediaStore.Images.Media.getContentUri("external_primary")
                assertEquals(0, rows(images).size)
                f.fragment.mTrackingOverlay.draw(Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)))
                f.settle()
                // the frame with its contours drawn is the picture saved
                assertEquals(1, rows(images).size)
            }
            close()
        }
    }

    @Test
    fun faceCascadeLoadsAndRuns() {
        val f = fixture("chkopencvfacedetectionenabled" to true)
        // The preference turns face mode on, and the cascade loads into a non-empty classifier.
        assertTrue(f.fragment.faceDetectionMode)
        assertFalse(f.fragment.cascadeClassifier!!.empty())
        f.press()
        // The overlay is made visible by hand, so that the frame's effect shows as its return to
        // INVISIBLE.
        f.fragment.mTrackingOverlay.visibility = View.VISIBLE
        f.frame(jpeg(200 to 200))
        // no face in the frame: the frame went through the cascade and the overlay is cleared
        assertEquals(View.INVISIBLE, f.fragment.mTrackingOverlay.visibility)
        assertEquals(null, f.fragment.facesArray)
    }

    @Test
    fun pictureSavedOnMotionToMediaStoreWithToast() {
        val f = fixture()
        // With default preferences, motion saves one picture. The toast is that row's display name
        // followed by " saved".
        openCvMotion(f)
        val saved = rows(MediaStore.Images.Media.getContentUri("external_primary"))
        assertEquals(1, saved.size)
        assertEquals(saved[0] + " saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recordingStartsOnMotionAndIsFinalizedAfterTheMaxTime() {
        // A 3000 ms maximum time and pictures off, so the only MediaStore work is the video.
        val f = fixture("chkmotionrecordvideo" to true, "listprefMaxtime" to "3000", "chkmotionsaveimages" to false)
        openCvMotion(f)
        // Motion with recording on leaves state 40 and a recorder in the recording state.
        assertEquals(40, f.fragment.Detection_State)
        val recorder = f.fragment.mMediaRecorder!!
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        // After the maximum time the recorder is released and its row has is_pending=0, the
        // MediaStore flag for a finished file.
        f.idleFor(3000)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        val movies = MediaStore.Video.Media.getContentUri("external_primary")
        assertEquals(1, rows(movies, "is_pending=0").size)
        // armed again for the next motion, on a new pending file
        assertEquals(50, f.fragment.Detection_State)
        assertEquals(1, rows(movies, "is_pending=1").size)
    }

    @Test
    fun motionVibratesAndSoundsTheAlarm() {
        // The MediaPlayer shadow needs media info before it can prepare. This gives every source a
        // 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val f = fixture("chkisopencv" to false, "chkmotionvibrate" to true, "settings_alertsounds" to "alert_beep")
        f.press()
        f.idleFor(1500)
        f.frame(yuv(false))
        // A still frame does not start the alarm sound.
        assertFalse(f.fragment.mediaPlayer!!.isPlaying)
        f.frame(yuv(true))
        // The changed frame vibrates for 200 ms and starts the player.
        assertEquals(200L, shadowOf(f.app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
        assertTrue(f.fragment.mediaPlayer!!.isPlaying)
    }

    @Test
    fun loudSoundStartsRecording() {
        // Without OpenCV, with the audio sensor and recording on, and a threshold of "4".
        val f = fixture("chkisopencv" to false, "chkaudiosensorActive" to true, "chkmotionrecordvideo" to true,
            "settings_audio_sensor_threshold" to "4")
        f.press()
        // Keeps the sensor's first recorder, which reports silence, so it can be released before a
        // loud one is set in its place.
        val quiet = f.fragment.mSensor!!.mRecorder
        f.idleFor(300)
        assertEquals(10, f.fragment.Detection_State)
        // While it is quiet the state stays 10, and the message shows the level against the
        // threshold, starting "Audio:0.000/4".
        assertTrue(f.fragment.txtmessage.text.startsWith("Audio:0.000/4"))
        quiet.release()
        // Replaces the sensor's recorder with a subclass whose getMaxAmplitude returns 13500 on
        // every poll.
        f.fragment.mSensor!!.mRecorder = object : MediaRecorder() {
            override fun getMaxAmplitude() = 13500
        }
        f.idleFor(300)
        // Within 300 ms the loud reading moves the state to 50. After 500 ms more it is 40, with
        // the video recorder recording and the audio thread stopped.
        assertEquals(50, f.fragment.Detection_State)
        f.idleFor(500)
        assertEquals(40, f.fragment.Detection_State)
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(f.fragment.mMediaRecorder).state)
        assertFalse(f.fragment.mAudioThreadRunning)
    }

    @Test
    fun loudSoundStartsTheArmedOpenCvRecording() {
        // With OpenCV on, the press goes straight to 50.
        val f = fixture("chkaudiosensorActive" to true, "chkmotionrecordvideo" to true, "settings_audio_sensor_threshold" to "6",
            "listprefMaxtime" to "3000")
        f.press()
        assertEquals(50, f.fragment.Detection_State)
        f.fragment.mSensor!!.mRecorder.release()
        f.fragment.mSensor!!.mRecorder = object : MediaRecorder() {
            override fun getMaxAmplitude() = 27000
        }
        // A reading of 27000 against a threshold of "6" starts the recording within 800 ms, and
        // the message reads "Recording".
        f.idleFor(800)
        assertEquals(40, f.fragment.Detection_State)
        assertEquals("Recording", f.fragment.txtmessage.text.toString())
        val recorder = f.fragment.mMediaRecorder!!
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        // After the 3000 ms maximum the clip is finished, the state returns to 50 and the audio
        // thread runs again.
        f.idleFor(3000)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
        assertEquals(1, rows(MediaStore.Video.Media.getContentUri("external_primary"), "is_pending=0").size)
        // armed again, and listening again
        assertEquals(50, f.fragment.Detection_State)
        assertTrue(f.fragment.mAudioThreadRunning)
    }

    @Test
    fun zoomDimAndNightModeChangeTheRequestAndTheWindow() {
        val f = fixture("checkBoxNightVision" to true)
        val request = f.fragment.mPreviewRequestBuilder
        // Night vision sets a fixed exposure of 500000000 ns, half a second in the unit
        // SENSOR_EXPOSURE_TIME uses, with auto-exposure off.
        assertEquals(500000000L, request.get(CaptureRequest.SENSOR_EXPOSURE_TIME))
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, request.get(CaptureRequest.CONTROL_AE_MODE))
        val root = f.fragment.requireView()
        // Sends a two-finger ACTION_MOVE with the pointers at 300 ± spread on one row, so the
        // fingers are 2 × spread apart.
        fun pinch(spread: Float) {
            val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(2) { MotionEvent.PointerCoords().apply { x = 300f + (if (it == 0) -spread else spread); y = 300f } }
            val t = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // The fingers go from 100 to 300 px apart, which leaves zoomLevel at 1.05.
        pinch(50f)
        pinch(150f)
        assertEquals(1.05f, f.fragment.zoomLevel, 0.001f)
        // 1/1.05 of the 4000x3000 array, centred
        assertEquals(android.graphics.Rect(95, 71, 3905, 2929), request.get(CaptureRequest.SCALER_CROP_REGION))
        // Sends a lone ACTION_UP at (300, 300) with no ACTION_DOWN before it.
        fun tap() {
            val t = SystemClock.uptimeMillis()
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300f, 300f, 0))
        }
        // Two taps in a row set the window brightness to 0.05.
        tap()
        tap()
        assertEquals(0.05f, f.activity.window.attributes.screenBrightness, 0.001f)
    }
}
