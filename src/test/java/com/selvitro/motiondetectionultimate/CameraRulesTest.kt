/*
 * Checks the rules and failure paths the camera screen depends on. These cover the stored camera
 * list, preview size choice and Drive setting keys, and a camera that won't open. They also cover
 * a failed OpenCV Manager, stopping mid-recording and a missing external folder. Most tests build
 * a CameraFixture as the screen tests do, press start, then feed frames or swap the audio sensor's
 * recorder. They then read Detection_State, toasts, files and MediaStore, with pending() counting
 * video rows by their is_pending flag. The size tests call the static choosers directly, and the
 * camera list test uses the managers with no fixture at all.
 */
package com.selvitro.motiondetectionultimate

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraMetadata
import android.media.MediaRecorder
import android.provider.MediaStore
import android.util.Size
import androidx.preference.PreferenceManager
import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import com.selvitro.motiondetectionultimate.Camera.BVRCameraManager
import com.selvitro.motiondetectionultimate.Camera.CameraItem
import com.selvitro.motiondetectionultimate.CameraFixture.Companion.jpeg
import com.selvitro.motiondetectionultimate.CameraFixture.Companion.yuv
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules and error paths the camera screen rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraDeviceOnCallerLooper::class, ShadowYuvImageJpeg::class])
class CameraRulesTest {
    /**
     * Last fixture built. close() leaves it set, since no test here closes early.
     */
    private var f: CameraFixture? = null

    private fun fixture(vararg prefs: Pair<String, Any>) = CameraFixture(*prefs).also { f = it }

    @After
    fun close() {
        f?.close()
    }

    /**
     * Counts every video row in the external_primary volume whose is_pending equals value, with no
     * folder filter: 1 counts files still being written, 0 finished ones. Reads f!!, so a fixture
     * must exist.
     */
    private fun pending(value: Int): Int {
        val uri = MediaStore.Video.Media.getContentUri("external_primary")
        f!!.app.contentResolver.query(uri, null, "is_pending=$value", null, null)!!.use { return it.count }
    }

    @Test
    fun cameraListIsKeptAsAPreferenceStringAndRebuiltWhenUnreadable() {
        // Two cameras, back and front, which the manager lists after their ids as "Main" and
        // "Selfie".
        CameraFixture.addCamera("0", CameraMetadata.LENS_FACING_BACK)
        CameraFixture.addCamera("1", CameraMetadata.LENS_FACING_FRONT)
        val app = RuntimeEnvironment.getApplication()
        val names = { list: Array<CameraItem>? -> list!!.map { it.Key.toString() + " " + it.Description } }
        assertEquals(listOf("0 Main", "1 Selfie"), names(BVRCamera2APIManager(app).GetCameraList()))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // GetCameraList also writes the list to the CameraIdsListKey preference as a string.
        // deserialize turns that string back into the same items.
        val stored = prefs.getString("CameraIdsListKey", "")!!
        assertEquals(listOf("0 Main", "1 Selfie"), names(BVRCameraManager.deserialize(stored) as Array<CameraItem>))
        // A stored value that cannot be deserialized does not break GetCameraList: the same list
        // comes back, rebuilt from the cameras.
        prefs.edit().putString("CameraIdsListKey", "not a list").commit()
        assertEquals(listOf("0 Main", "1 Selfie"), names(BVRCamera2APIManager(app).GetCameraList()))
    }

    @Test
    fun previewSizeIsTheSmallestBigEnoughOfTheRatioUpTo1080p() {
        // Of these sizes, 3840x2160, 1920x1080 and 1280x720 are 16:9, while 640x480 and 960x720
        // are 4:3.
        val sizes = arrayOf(Size(3840, 2160), Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(960, 720))
        val wide = Size(16, 9)
        // For a 1000x600 view, the 16:9 sizes at least that large are 1280x720, 1920x1080 and
        // 3840x2160, and the smallest of them wins.
        assertEquals(Size(1280, 720), CameraFragment.chooseOptimalSizePreview(sizes, 1000, 600, wide))
        // nothing of the ratio is big enough under the cap: the largest of the ratio
        assertEquals(Size(1920, 1080), CameraFragment.chooseOptimalSizePreview(sizes, 3000, 2000, wide))
        // Without the 1080p cap, 3840x2160 covers 3000x2000 and is the only 16:9 size that does.
        assertEquals(Size(3840, 2160), CameraFragment.chooseOptimalSize(sizes, 3000, 2000, wide))
        // no size of the ratio at all: the first one offered
        assertEquals(Size(3840, 2160), CameraFragment.chooseOptimalSizePreview(sizes, 100, 100, Size(1, 1)))
        // For 800x600 at 4:3, 640x480 is too small, so 960x720 is chosen.
        assertEquals(Size(960, 720), CameraFragment.chooseOptimalSize(sizes, 800, 600, Size(4, 3)))
    }

    @Test
    fun driveSettingsAreReadUnderTheDriveScreensKeysAndDefaults() {
        // Only the image timeout is set. The string "5000" is read as 5000 ms, and by default
        // pictures upload and videos don't.
        val f = fixture("settings_drive_image_timeout" to "5000")
        assertEquals(5000L, f.fragment.timeoutBetweenUpload)
        assertTrue(f.fragment.IsUploadingToGoogleDriveOfImages)
        assertFalse(f.fragment.IsUploadingToGoogleDriveOfVideos)
    }

    @Test
    fun aCameraThatCannotBeOpenedIsToldAndLeavesNoDevice() {
        // Camera id "5" cannot be opened, so no device is kept and the user gets the toast.
        val f = fixture("listprefCamera" to "5")
        assertNull(f.fragment.mCameraDevice)
        assertEquals("Cannot access the camera", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOpenCvManagerThatCannotBeInstalledEndsTheScreen() {
        val f = fixture()
        // as AsyncServiceHelper reports a failed install of the OpenCV Manager
        f.fragment.mLoaderCallback.onManagerConnected(2)
        assertTrue(f.activity.isFinishing)
    }

    @Test
    fun stopWhileArmedDropsTheEmptyFileAndWhileRecordingKeepsTheClip() {
        // Recording on, pictures off, 3000 ms maximum. The first press arms state 50 with one
        // pending video file, and the second press stops at 60 and removes that empty file.
        val f = fixture("chkmotionrecordvideo" to true, "chkmotionsaveimages" to false, "listprefMaxtime" to "3000")
        f.press()
        assertEquals(50, f.fragment.Detection_State)
        assertEquals(1, pending(1))
        f.press()
        assertEquals(60, f.fragment.Detection_State)
        assertEquals(0, pending(1))
        // A third press starts again. A still frame, 1600 ms, then a moved block start recording
        // at 40.
        f.press()
        f.frame(jpeg())
        f.idleFor(1600)
        f.frame(jpeg(100 to 100))
        assertEquals(40, f.fragment.Detection_State)
        // Stopping while recording gives 60 and keeps the clip as one finished row.
        f.press()
        assertEquals(60, f.fragment.Detection_State)
        assertEquals(1, pending(0))
        // the clip's scheduled stop finds the state changed and starts nothing
        f.idleFor(3000)
        assertEquals(60, f.fragment.Detection_State)
        assertEquals(0, pending(1))
    }

    @Test
    fun withoutOpenCvAFrameWithMotionIsSavedAndStartsTheRecording() {
        // Without OpenCV and with recording on, a single changed frame both saves a picture and
        // leads to recording.
        val f = fixture("chkisopencv" to false, "chkmotionrecordvideo" to true)
        f.press()
        f.idleFor(1500)
        f.frame(yuv(false))
        f.frame(yuv(true))
        // the picture is the camera frame, turned upright for the back camera
        val images = MediaStore.Images.Media.getContentUri("external_primary")
        f.app.contentResolver.query(images, arrayOf("_id"), "relative_path LIKE 'Pictures/MDU%'", null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToNext()
            val jpeg = f.app.contentResolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!.readBytes()
            val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
            // The stored JPEG decodes as 480 wide by 640 high.
            assertEquals(listOf(480, 640), listOf(picture.width, picture.height))
        }
        // Right after the frame the state is 50, and 500 ms later it is 40.
        assertEquals(50, f.fragment.Detection_State)
        f.idleFor(500)
        assertEquals(40, f.fragment.Detection_State)
    }

    @Test
    fun aLoudSoundWithRecordingOffLeavesDetectionRunning() {
        // Audio sensor on and recording off. The loud recorder is swapped in after the press.
        val f = fixture("chkisopencv" to false, "chkaudiosensorActive" to true, "settings_audio_sensor_threshold" to "4")
        f.press()
        f.fragment.mSensor!!.mRecorder.release()
        f.fragment.mSensor!!.mRecorder = object : MediaRecorder() {
            override fun getMaxAmplitude() = 13500
        }
        f.idleFor(1500)
        // After 1500 ms the state is 20, as in detection without sound, and the audio thread keeps
        // running.
        assertEquals(20, f.fragment.Detection_State)
        assertTrue(f.fragment.mAudioThreadRunning)
    }

    @Test
    fun withoutAPickedFolderAPictureGoesToTheInternalFolderWhichIsMade() {
        // External saving is on, but no folder has been picked.
        val f = fixture("chkisopencv" to false, "checkBoxSaveOnExternal" to true)
        f.press()
        f.idleFor(1500)
        // The internal folder is deleted first, so any folder found after saving was made by the
        // save.
        val folder = File(f.fragment.Ex_DIRECTORY)
        folder.deleteRecursively()
        // Posts one 480x640 frame to the fragment's background handler and waits for it. The frame
        // is all dark grey, or, when changed, light grey in the first 240 columns of each row,
        // since it % 480 is the column. The processor gets an immutable copy together with the
        // original bitmap.
        fun bitmapFrame(changed: Boolean) {
            val pixels = IntArray(480 * 640) { if (changed && it % 480 < 240) 0xffc0c0c0.toInt() else 0xff404040.toInt() }
            val original = Bitmap.createBitmap(pixels, 480, 640, Bitmap.Config.ARGB_8888)
            f.fragment.mBackgroundHandler!!.post(f.fragment.MotionProcessFromBitmap(original.copy(Bitmap.Config.ARGB_8888, false), original))
            f.settle()
        }
        bitmapFrame(false)
        bitmapFrame(true)
        // The toast asks for the folder to be picked again and reports the internal save. The
        // folder then holds exactly one non-empty file whose name starts with img_.
        assertEquals("Reselect Directory:Image saved on Internal", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(arrayOf(true), folder.listFiles()!!.map { it.name.startsWith("img_") && it.length() > 0 }.toTypedArray())
    }
}
