/*
 * Runs a camera2 preview on a TextureView and watches its frames for motion. It uses either OpenCV
 * (JPEG frames decoded in MotionProcessNew and passed to processOpenCV) or
 * MotionDetectionOptimized (luma planes in MotionProcess, preview bitmaps in
 * MotionProcessFromBitmap). Detection_State drives the flow: the button sets 10, a configured
 * preview session leads to 20, motion leads through 50 to 40 while a clip records, RunSchedule
 * returns to 10, and stopping sets 60. Frame work runs on mBackgroundHandler and is gated by
 * IsLoading or mProcessing, so one frame is in flight at a time. onResume opens the camera and
 * onPause tears everything down.
 */
package com.selvitro.motiondetectionultimate

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.GestureDetector
import android.view.Menu
import android.view.Surface
import android.view.TextureView
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import com.selvitro.motiondetectionultimate.Camera.CameraQualityItem
import com.selvitro.motiondetectionultimate.utils.DriveServiceHelper
import com.selvitro.motiondetectionultimate.utils.SoundMeter
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.core.Mat
import org.opencv.objdetect.CascadeClassifier
import org.opencv.objdetect.Objdetect
import org.opencv.video.BackgroundSubtractor
import pub.devrel.easypermissions.EasyPermissions
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import android.view.View
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Collections
import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.CamcorderProfile
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import com.selvitro.motiondetectionultimate.Camera.BVRCameraManager
import java.io.FileNotFoundException
import java.io.IOException
import pub.devrel.easypermissions.AfterPermissionGranted
import android.annotation.SuppressLint
import android.os.VibrationEffect
import android.os.Vibrator
import android.widget.Toast
import com.selvitro.motiondetectionultimate.utils.Utils
import java.util.Locale
import kotlin.math.roundToInt
import me.drakeet.support.toast.BadTokenListener
import me.drakeet.support.toast.ToastCompat
import android.app.Dialog
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.selvitro.motiondetectionultimate.Camera.CameraAutofocusItem
import java.text.SimpleDateFormat
import java.util.Date
import pub.devrel.easypermissions.AppSettingsDialog
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import java.io.InputStream
import org.opencv.android.AsyncServiceHelper
import org.opencv.android.OpenCVLoader
import android.graphics.Color
import android.os.SystemClock.elapsedRealtime
import androidx.appcompat.widget.SwitchCompat
import kotlin.math.sqrt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfRect
import org.opencv.imgproc.Imgproc
import org.opencv.video.Video
import android.graphics.Canvas
import android.hardware.camera2.CameraAccessException
import android.media.Image
import java.nio.ByteBuffer
import java.util.Comparator
import org.opencv.core.Core
import org.opencv.core.MatOfByte
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import com.selvitro.motiondetectionmodule.ImageProcessing
import java.io.OutputStream

/**
 * This is the fragment that takes care of all things camera module - preview, recording, capture, motion detection, etc
 */
class CameraFragment : Fragment(), MediaRecorder.OnInfoListener, EasyPermissions.PermissionCallbacks,
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Size of the TextureView surface, set when the texture becomes available or in onResume.
     * openCameraWithPermission uses it to pick the preview size, and the overlay draw callback
     * uses it to scale frame coordinates to the view.
     */
    var cameraWidth = 0
    var cameraHeight = 0

    /**
     * Read from "chkisopencv" in onResume. When true, the JPEG ImageReader feeds processOpenCV.
     * When false, YUV frames or preview bitmaps feed the MotionDetectionOptimized detector
     * instead.
     */
    var IsOpenCV : Boolean = true
    /**
     * Chooses the rotation direction that MotionProcessNew applies to decoded frames when Rotate
     * is 90 or 270.
     */
    var IsOpenCVDonotFlipOverlay : Boolean = true
    /**
     * When set (and face detection is off), the overlay draws numbered bounding boxes around the
     * kept contours. When clear, it draws the contours onto a copy of FirstFrame.
     */
    var IsOpenCVRectangles : Boolean = true

    /**
     * Any width above 640 makes MotionProcessNew downscale frames before detection.
     */
    var mImageMotionDetectionOpenCVSize : Size = Size(640,480)

    // Background Handler for Camera Callback
    var mBackgroundHandlerThread: HandlerThread? = null
    /**
     * Created together with mBackgroundHandlerThread in onResume and set to null in onPause. After
     * the thread quits, post returns false, and the frame listeners treat that as "drop the frame
     * and release the gate".
     */
    var mBackgroundHandler: Handler? = null

    //OpenCV
    lateinit var frameDelta: Mat
    /**
     * A clone of the frame on which contours were last found, kept only when neither face mode nor
     * rectangle mode is on. The overlay draws contours on a copy of it, and stopping detection
     * clears it.
     */
    var FirstFrame : Mat? = null
    /**
     * These lateinit Mats are assigned together on the first processOpenCV call, while IsInit is
     * still false. Reading any of them before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mFGMask: Mat
    lateinit var threshold: Mat
    lateinit var whiteFrame: Mat
    /**
     * Loaded in onResume from a copy of the raw cascade resource. It stays null when face
     * detection is off or loading failed. In that case detectMultiScale is skipped and a frame
     * never counts as having a face.
     */
    var cascadeClassifier: CascadeClassifier? = null

    //Uploading to drive
    var IsUploadingToGoogleDriveOfVideos = false
    var IsUploadingToGoogleDriveOfImages = false
    /**
     * When true, startAudioSensor polls the microphone amplitude every 300 ms after detection
     * starts, and a loud enough sound triggers recording the same way motion does.
     */
    var IsAudioSensorActive = false
    /**
     * Night mode needs the MANUAL_SENSOR capability. startPreview sets this back to false when the
     * camera lacks it, so SetupBuilder then applies automatic exposure instead.
     */
    var IsNightModeEnabled = false
    /**
     * Passed to the detector. When set, the save branches write the detector's colour bitmap
     * (bmpColor) instead of the plain frame JPEG.
     */
    var SaveMotionBMP = false

    /**
     * Set in onAttach, with fallbacks in onCreate, onCreateView and onViewCreated, and set to null
     * again in onDetach. Many calls dereference it with !!, so they must run while the fragment is
     * attached.
     */
    var mContext: Context? = null

    /**
     * Divisor for the smallest face the cascade looks for: absoluteFaceSize = frame height /
     * opencvfacesize. For example, 480 / 5 gives 96 pixels.
     */
    var opencvfacesize = 5

    /**
     * Per-pixel difference threshold passed to the detector. The menu's first option stores "0" in
     * preferences but keeps 25 here.
     */
    var motionPixelThreashold: Int = 25

    /**
     * Minimum contour area in pixels for OpenCV motion, derived as 3000 * seek / 15000. A seek
     * value of 15000 gives 3000, and 5000 gives 1000.
     */
    var motionSensetivityOpenCV = 7000
    /**
     * The seekbar value, persisted under "settings_motionsensetive2". It is the first argument of
     * every detector that InitDetector builds.
     */
    var motionSensetivityFromSeek = 15000

    /**
     * Degrees read from "listprefOrientation". It is used as the MediaRecorder orientation hint
     * and as the JPEG rotation in saveJpegImage. MotionProcessNew acts on it only when it is 90 or
     * 270.
     */
    var Rotate = 90
    /**
     * Algorithm index from "settings_motion_algorithm". InitDetector maps 0..9 to the detector's
     * second argument 1..10, and any other value to 1.
     */
    var motiondetectionalgo = 0

    /**
     * Created in onResume only when alertsound is not "none". SoundAlert dereferences it with !!
     * inside a try, so with no player the call is only logged.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Faces from the most recent frame that had at least one. A frame with no face leaves the
     * array as it was.
     */
    var facesArray: Array<org.opencv.core.Rect>? = null

    /**
     * Milliseconds after the recording start at which RunSchedule ends the clip, read from
     * "listprefMaxtime".
     */
    var recordingmaxtime = 15000
    /**
     * Minimum gap in milliseconds between two saved snapshots on the OpenCV path.
     */
    var savingImageOpenCVTimout = 1000

    // Sound detection
    var mThreshold = 0
    /**
     * A new SoundMeter is created on each startAudioSensor call. Its MediaRecorder writes to a
     * cache file and is read only for its peak amplitude.
     */
    var mSensor: SoundMeter? = null

    /**
     * When true, motion moves detection into recording, either by starting the armed recorder or
     * by opening a new recording session (old system).
     */
    var IsRecordVideoOnMotion = false
    var IsSaveImagesOnMotion = true
    /**
     * Vibration on motion. VibrateMeInternal limits it to once per 1.5 s.
     */
    var IsVibrateOnMotion = false
    /**
     * When true, the ImageReader uses the largest supported size (OpenCV) or the best camcorder
     * profile size. The frames are then shrunk before detection in MotionProcessNew and
     * MotionProcess.
     */
    var IsMotionSaveMaxResImages = false

    /**
     * Set from mgr.GetSelfieCameraId in onResume. Frames from this camera are rotated by 270 and
     * mirrored instead of rotated by 90.
     */
    var IsSelfieCamera = false

    /**
     * Digital zoom factor: 1 means no zoom, and pinching moves it between 1 and maximumZoomLevel.
     * It is persisted as "ZoomPreview".
     */
    var zoomLevel = 1f
    /**
     * Read from SCALER_AVAILABLE_MAX_DIGITAL_ZOOM when the camera is opened, and used as the pinch
     * upper bound.
     */
    var maximumZoomLevel = 0f
    /**
     * The last crop rectangle computed by SetZoom. SetupBuilder copies it into each request before
     * recomputing it.
     */
    var zoom: Rect? = null

    /*
    10 Detecting
    20 Motion found
    40 Motion RECORDING
    50 Waiting for motion to start recording
    60 Detection has been stopped. The button is back in its original form.
    */
    var Detection_State = 0

    // OPENCV - motiondetectionmodule
    var detector: MotionDetectionOptimized? = null
    /**
     * From "chkopencvfacedetectionenabled". When true, processOpenCV runs the cascade instead of
     * background subtraction. onResume sets it back to false if the cascade fails to load.
     */
    var faceDetectionMode = true
    /**
     * Minimum face edge in pixels passed to detectMultiScale. onResume recomputes it from the
     * OpenCV frame height.
     */
    var absoluteFaceSize = 96
    /**
     * elapsedRealtime of the last JPEG frame let through the OpenCV sampling interval.
     */
    var skipFrameOpenCV: Long = 0
    /**
     * Upper bound of the camera's AE compensation range. It is filled only in night mode and then
     * written as the compensation value.
     */
    var maxExposure = 0


    /**
     * Texture view serves as preview/Camera viewer within the app
     */
    lateinit var mTextureView: TextureView
    /**
     * The overlay drawn above the preview. Each startPreview in OpenCV mode adds a draw callback
     * that paints faces, boxes or contours, and postInvalidate triggers it.
     */
    lateinit var mTrackingOverlay: OverlayView


    /**
     * Red 15 px stroke used for face and contour boxes.
     */
    lateinit var paint: Paint
    /**
     * Red 40 px text used to number the contour boxes.
     */
    lateinit var textpaint: Paint


    /**
     * Shows the detector's processed bitmap on the non-OpenCV paths. It is updated only while
     * Detection_State is 20.
     */
    lateinit var imgprocessed: ImageView
    /**
     * Runs while a clip records; started in startArmedRecording or startRecordingVideoOldSystem
     * and stopped in StopRecording.
     */
    lateinit var chronometer: Chronometer
    lateinit var seekMotion: SeekBar
    /**
     * Status line. SetGUIText writes it through runOnUiThread, so background threads can update
     * it.
     */
    lateinit var txtmessage: TextView
    /**
     * Shows the detector's TextToDisplay and is cleared when recording stops.
     */
    lateinit var txtoverlay: TextView
    lateinit var txtoverlayseekbar: TextView
    /**
     * Built in onResume only when a Drive upload option is on and an account is signed in. Both
     * upload methods return early while it is null.
     */
    var mDriveServiceHelper: DriveServiceHelper? = null
    /**
     * When true, files go into the document tree stored as "UriDir". When that tree yields no
     * document, images fall back to Ex_DIRECTORY.
     */
    var IsSaveOnExternal = false
    /**
     * Chooses the old recording flow, where motion opens a new record session, over the new one,
     * where a recorder is armed before motion.
     */
    var IsUseOldMotionDetectionRecordingSystem = false
    /**
     * When true, MediaStore saves use the second external volume if one exists.
     */
    var IsSaveOnExternalMediaStore = false

    /**
     * Start/stop button. Its background shows the stop drawable while detection or recording is
     * active.
     */
    lateinit var mStillImageButton: ImageButton
    /**
     * Raw resource name of the alert sound; "none" turns sounds off. onResume replaces the initial
     * value from preferences.
     */
    var alertsound = "0"

    // Camera2API
    var mImageGrab: Mat? = null
    /**
     * Background subtractor created on the first processOpenCV call: MOG2 when BackgroungAlgorithm
     * is 0, KNN otherwise.
     */
    lateinit var sub: BackgroundSubtractor
    /**
     * Set in openCameraWithPermission. SetupBuilder, SetZoom, IsManuaelEnabled and the touch
     * listener read it.
     */
    var characteristics: CameraCharacteristics? = null
    /**
     * Camera id string from "listprefCamera". onResume parses it to an Int for the selfie check,
     * so a non-numeric id throws there.
     */
    lateinit var mCameraId: String
    /**
     * Null until openCameraWithPermission picks a size. startPreview and
     * startRecordingVideoOldSystem return at once while it is null.
     */
    var mPreviewSize: Size? = null
    /**
     * Video size from profileQualityItem. setupMediaRecorder passes it to setVideoSize, and the
     * OpenCV path uses it as the preview aspect ratio.
     */
    lateinit var mVideoSize: Size
    /**
     * Best YUV size for motion, from mgr. MotionProcess divides the frame size by it to pick a
     * downscale factor.
     */
    var mImageSize: Size? = null
    /**
     * Every branch in openCameraWithPermission creates the reader with maxImages 2. Its listener
     * runs on mBackgroundHandler.
     */
    var mImageReader: ImageReader? = null
    lateinit var mVideoFolder: File
    /**
     * Short name of the file last saved or created. It appears in the "saved" toast and is passed
     * to the Drive upload on some paths.
     */
    var shortFileName = ""
    /**
     * Created in openCameraWithPermission and configured by setupMediaRecorder. StopRecording and
     * onPause release it and set it to null.
     */
    var mMediaRecorder: MediaRecorder? = null

    /**
     * The current preview or armed-recording session. A camera device runs one session at a time,
     * so it is closed before another is created.
     */
    var mPreviewCaptureSession: CameraCaptureSession? = null
    /**
     * Gate for the non-OpenCV frame paths. compareAndSet(false, true) claims the single in-flight
     * frame, and the worker's finally or ClearQueue sets it back to false.
     */
    lateinit var IsLoading: AtomicBoolean
    // Cleared once a captured image has been saved
    lateinit var IsStillSaving: AtomicBoolean
    /**
     * Gate for the OpenCV path. It is claimed in the image listener and released on each exit of
     * MotionProcessNew and processOpenCV, or in the overlay draw callback's finally.
     */
    lateinit var mProcessing: AtomicBoolean

    /**
     * Runnable posted by changeDetectionState on the main handler. The previous one is removed
     * before a new one is posted.
     */
    var updateTask: Runnable? = null

    /**
     * Checked by mPreviewCaptureCallback. Only STATE_WAIT_FOR_FOCUS makes a completed capture lead
     * to a still capture.
     */
    var mCaptureState = STATE_PREVIEW

    /**
     * Installed in onResume when the texture is not ready yet, so the camera opens once the
     * surface exists.
     */
    var mSurfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            cameraWidth = width
            cameraHeight = height
            openCameraWithPermission()
        }

        // Re-runs the preview transform for the new view size.
        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Bitmap path of non-OpenCV detection. It is called on each new preview frame, but only
        // acts in state 20, at most once per isFastertimeout ms, and only when IsLoading can be
        // claimed.
        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            if (Detection_State == 20 && !IsOpenCV) {
                // The timeout is read once and cached. A later change to "listMotionTimeout" does
                // not affect it while the value is non-zero.
                if (isFastertimeout == 0) isFastertimeout = mSharedPreferences.getString("listMotionTimeout", "1000")!!.toInt()
                if (Detection_State == 20) {
                    // Example with a 1000 ms timeout and the last sample at 5000: a frame at 5600
                    // is skipped and a frame at 6000 is sampled.
                    if (SystemClock.elapsedRealtime() - mLastImageSurfaceTexture >= isFastertimeout) {
                        if (IsLoading.compareAndSet(false, true)) {
                            mLastImageSurfaceTexture = SystemClock.elapsedRealtime()
                            // Copies the current preview frame at the view's size. The copy is
                            // recycled by MotionProcessFromBitmap once processed.
                            val bitmap = mTextureView.bitmap!!
                            // Scales the view-sized copy to 480 wide by 640 tall for the detector.
                            // The full-size copy is kept for saving.
                            val resizedBitmap = getResizedBitmap(bitmap, 480, 640)
                            // post returns false once the background thread has quit
                            if (!mBackgroundHandler!!.post(MotionProcessFromBitmap(resizedBitmap, bitmap))) IsLoading.set(false)
                            return
                        }
                        ClearQueue(null)
                        return
                    }
                }
                ClearQueue(null)
            }
        }

        // Returning true lets the system release the SurfaceTexture after this callback.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            return true
        }
    }

    /**
     * Callbacks from CameraManager.openCamera, delivered on mBackgroundHandler. Each one runs
     * under mCameraStateLock.
     */
    val mCameraDeviceStateCallback : CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            synchronized(mCameraStateLock) {
                if (mCameraOpenCloseLock.isHeldByCurrentThread) mCameraOpenCloseLock.unlock()
                this@CameraFragment.mCameraDevice = cameraDevice
                // The device is stored first because startPreview returns early while
                // mCameraDevice is null.
                startPreview()
            }
        }

        // A disconnected device is closed and cleared, so later startPreview or recording calls
        // return early until the camera is opened again.
        override fun onDisconnected(cameraDevice: CameraDevice) {
            synchronized(mCameraStateLock) {
                if (mCameraOpenCloseLock.isHeldByCurrentThread) mCameraOpenCloseLock.unlock()
                cameraDevice.close()
                mCameraDevice = null
            }
        }

        // On error the device is closed and cleared in the same way as on disconnect.
        override fun onError(cameraDevice: CameraDevice, error: Int) {
            synchronized(mCameraStateLock) {
                if (mCameraOpenCloseLock.isHeldByCurrentThread) mCameraOpenCloseLock.unlock()
                cameraDevice.close()
                mCameraDevice = null
            }
        }
    }
    /**
     * elapsedRealtime of the last OpenCV snapshot save, compared with savingImageOpenCVTimout.
     */
    var mLastImageSaveTime: Long = 0
    /**
     * Used by ToastMeVeryShort to allow at most one toast per 1.5 s.
     */
    var mLastToastMeVeryFast : Long = 0

    /**
     * Set when the preview or record session is configured. processOpenCV only trains the
     * background model during the first 1.5 s after it.
     */
    var mStartDetectionTime : Long = 0

    /**
     * Runs on mBackgroundHandler for every image the reader receives. The non-OpenCV branch
     * samples frames by the motion timeout; the OpenCV branch samples every 100 or 200 ms.
     */
    val mOnImageAvailableListener: ImageReader.OnImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader?) {
            if (reader == null) return

            // Non-OpenCV frames are only examined in state 20 and at the timeout interval.
            if (!IsOpenCV) {

                // The same cached timeout as the texture path.
                if (isFastertimeout == 0) isFastertimeout = mSharedPreferences.getString("listMotionTimeout", "1000")!!.toInt()
                if (Detection_State == 20) {
                    if (SystemClock.elapsedRealtime() - mLastImageSurfaceTexture >= isFastertimeout) {
                        if (IsLoading.compareAndSet(false, true)) {
                            mLastImageSurfaceTexture = SystemClock.elapsedRealtime()
                            // acquireLatestImage drops older queued images and returns only the
                            // newest. post returns false once the background thread has quit.
                            val image = reader.acquireLatestImage()
                            if (!mBackgroundHandler!!.post(MotionProcess(image))) {
                                image?.close()
                                IsLoading.set(false)
                            }
                        } else {
                            // Another frame is still being processed, so the newest image is taken
                            // and closed to keep the reader's two slots from filling up.
                            ClearQueue(reader)
                        }
                    }  else {
                        // Too soon after the last sample: the image is drained the same way.
                        ClearQueue(reader)
                    }
                }  else {
                    // Detection is not in state 20, so the image is drained.
                    ClearQueue(reader)
                }
            } else {

                try {
                    // acquireLatestImage can return null when no new image is queued; the callback
                    // then does nothing.
                    val image = reader.acquireLatestImage() ?: return

                    // Frames are processed while detecting (10, 20) and while armed or recording
                    // (50, 40). In state 0, 60 or 70 they are closed unused.
                    if (Detection_State == 20 || Detection_State == 40 || Detection_State == 10 || Detection_State == 50) {

                        // Face detection samples frames more often than motion detection.
                        if (faceDetectionMode) {

                            // At most about ten frames per second reach the cascade.
                            if (SystemClock.elapsedRealtime() - skipFrameOpenCV < 100) {
                                image.close()
                                return
                            }
                        } else {

                            // At most about five frames per second reach background subtraction.
                            if (SystemClock.elapsedRealtime() - skipFrameOpenCV < 200) {
                                image.close()
                                return
                            }

                        }
                        // The timestamp is taken before the mProcessing check, so a frame dropped
                        // because a frame is still in flight also restarts the interval.
                        skipFrameOpenCV = SystemClock.elapsedRealtime()


                        // Here i prevent multiple calls of the frame.
                        if (mProcessing.compareAndSet(false, true)) {
                            try {
                                // post returns false once the background thread has quit
                                if (!mBackgroundHandler!!.post(MotionProcessNew(image))) {
                                    image.close()
                                    mProcessing.set(false)
                                }
                            } catch (ex: Exception) {
                                Log.e("motiondetectionTAG", "OnImageAvailableListener::" + ex.toString())
                                mProcessing.set(false)
                            }

                        } else {
                            // A frame is still in flight, so this image is closed at once to
                            // return its buffer to the reader.
                            image.close()
                        }
                    } else {
                        image.close()
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "OnImageAvailableListener::" + e.toString())
                }
            }
        }
    }
    /**
     * Time of the last sample, shared by the texture path and the YUV path.
     */
    var mLastImageSurfaceTexture: Long = 0
    /**
     * 0 means the timeout has not been read yet from preferences.
     */
    var isFastertimeout = 0
    /**
     * Rebuilt by startPreview and replaced by startStillCaptureRequest. The pinch-zoom handler
     * edits it and re-issues it as the repeating request.
     */
    lateinit var mPreviewRequestBuilder: CaptureRequest.Builder
    /**
     * Request builder for recording sessions, targeting the preview and recorder surfaces and, in
     * OpenCV mode, the image reader.
     */
    lateinit var mCaptureRequestBuilder: CaptureRequest.Builder
    /**
     * Default shared preferences, assigned in onCreate, onCreateView and onViewCreated.
     */
    lateinit var mSharedPreferences : SharedPreferences


    // Constances
    companion object {
        private const val STATE_PREVIEW = 0
        const val STATE_WAIT_FOR_FOCUS = 1

        /**
         * Maps a display rotation constant to its angle in degrees; for example, ROTATION_90 maps
         * to 90.
         */
        lateinit var ORIENTATIONS : SparseIntArray
        init {
            // Display rotation to degrees tables; only ORIENTATIONS is kept.
            val ORIENTATIONS_FOR_SENSOR_ZERO = SparseIntArray()
            ORIENTATIONS_FOR_SENSOR_ZERO.append(Surface.ROTATION_0, 90)
            ORIENTATIONS_FOR_SENSOR_ZERO.append(Surface.ROTATION_90, 0)
            ORIENTATIONS_FOR_SENSOR_ZERO.append(Surface.ROTATION_180, 270)
            ORIENTATIONS_FOR_SENSOR_ZERO.append(Surface.ROTATION_270, 180)

            val ORIENTATIONS_FOR_SENSOR_90 = SparseIntArray()
            ORIENTATIONS_FOR_SENSOR_90.append(Surface.ROTATION_0, 270)
            ORIENTATIONS_FOR_SENSOR_90.append(Surface.ROTATION_90, 180)
            ORIENTATIONS_FOR_SENSOR_90.append(Surface.ROTATION_180, 90)
            ORIENTATIONS_FOR_SENSOR_90.append(Surface.ROTATION_270, 0)

            ORIENTATIONS = SparseIntArray()
            ORIENTATIONS.append(Surface.ROTATION_0, 0)
            ORIENTATIONS.append(Surface.ROTATION_90, 90)
            ORIENTATIONS.append(Surface.ROTATION_180, 180)
            ORIENTATIONS.append(Surface.ROTATION_270, 270)
        }

        /**
         * Output descriptor of the clip being recorded. It lives in the companion, so fragment
         * instances share it. CreateVideoFile opens it and StopPfd closes it.
         */
        var pfd: ParcelFileDescriptor? = null

        /**
         * Returns a new bitmap and leaves the source unchanged. With filtering on, a 640x480
         * source rotated by 90 becomes 480x640.
         */
        fun RotateBitmap(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }

        /**
         * Mirrors horizontally about the centre, so the column at x moves to width - 1 - x.
         */
        fun FlipBMP(srcBMP: Bitmap): Bitmap {
            val matrix = Matrix()
            matrix.postScale(-1f, 1f, srcBMP.width / 2f, srcBMP.height / 2f)
            return Bitmap.createBitmap(srcBMP, 0, 0, srcBMP.width, srcBMP.height, matrix, true) //creates flipped bitmap object
        }

        // Compresses an NV21 frame to JPEG bytes.
        fun NV21toJPEG(data: ByteArray, width: Int, height: Int): ByteArray {
            val stream = ByteArrayOutputStream()
            YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, stream)
            return stream.toByteArray()
        }

        /**
         * Builds a TEMPLATE_RECORD session with preview, recorder and (in OpenCV mode) image
         * reader surfaces. The recorder is only prepared here; startArmedRecording starts it later
         * when motion or sound arrives in state 50.
         */
        @JvmStatic
        fun startRecordingVideo(fragment: CameraFragment) {
            // Without an open device, an available texture and a chosen preview size there is
            // nothing to bind, so the call does nothing.
            if (fragment.mCameraDevice != null && fragment.mTextureView!!.isAvailable && fragment.mPreviewSize != null) {
                try {
                    // The device can run one session at a time, so the preview session is closed
                    // first.
                    fragment.closePreviewSession()
                    if (fragment.IsRecordVideoOnMotion) {
                        // setupMediaRecorder chooses the output file and prepares the recorder.
                        // The recorder surface used below is only valid after prepare.
                        fragment.setupMediaRecorder()
                    }
                    val surfaceTexture = fragment.mTextureView!!.surfaceTexture
                    surfaceTexture!!.setDefaultBufferSize(fragment.mPreviewSize!!.width, fragment.mPreviewSize!!.height)
                    fragment.mCaptureRequestBuilder = fragment.mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                    val list = ArrayList<Surface>()
                    fragment.mSharedPreferences!!.getString("listprefVideoAutoFocusMode", "continuous-video")
                    if (fragment.mgr == null) {
                        fragment.mgr = BVRCamera2APIManager(fragment.mContext)
                    }
                    surfaceTexture.setDefaultBufferSize(fragment.mPreviewSize!!.width, fragment.mPreviewSize!!.height)
                    val surface = Surface(surfaceTexture)
                    list.add(surface)
                    fragment.mCaptureRequestBuilder!!.addTarget(surface)
                    val recorderSurface = fragment.mMediaRecorder!!.surface
                    list.add(recorderSurface)
                    fragment.mCaptureRequestBuilder!!.addTarget(recorderSurface)
                    // In OpenCV mode the reader stays a target, so processOpenCV keeps getting
                    // frames during the armed and recording states.
                    if (fragment.IsOpenCV) {
                        fragment.mCaptureRequestBuilder!!.addTarget(fragment.mImageReader!!.surface)
                        list.add(fragment.mImageReader!!.surface)
                    }
                    fragment.mCameraDevice!!.createCaptureSession(list, CameraFragmentSessionCallback(fragment),
                        fragment.mBackgroundHandler)
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "startRecordingVideo:" + e.toString())
                }
            }
        }

        /**
         * Sends one STILL_CAPTURE request to the image reader through the current preview session.
         * It replaces mPreviewRequestBuilder, the builder the pinch-zoom handler edits.
         */
        @JvmStatic
        fun startStillCaptureRequest(fragment: CameraFragment) {
            val mCameraDevice = fragment.mCameraDevice
            if (mCameraDevice != null && fragment.mImageReader != null && fragment.mPreviewCaptureSession != null) {
                try {
                    val builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                    fragment.mPreviewRequestBuilder = builder
                    builder.addTarget(fragment.mImageReader!!.surface)
                    // Applies the same zoom and exposure settings as the preview, so the still
                    // matches what was shown.
                    fragment.SetupBuilder(builder)
                    fragment.mPreviewCaptureSession!!.capture(fragment.mPreviewRequestBuilder!!.build(), EmptyCaptureCallback(),
                        fragment.mBackgroundHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("motiondetectionTAG", "startStillCaptureRequest" + e.toString())
                }
            }
        }

        /**
         * Empties both contour lists, so a pending overlay draw paints nothing, and hides the
         * overlay.
         */
        @JvmStatic
        fun clearTrackingOverlay(fragment: CameraFragment) {
            fragment.mContours!!.clear()
            fragment.mFinalContours!!.clear()
            val mTrackingOverlay: View? = fragment.mTrackingOverlay
            if (mTrackingOverlay != null && mTrackingOverlay.visibility != View.INVISIBLE) {
                fragment.mTrackingOverlay!!.visibility = View.INVISIBLE
            }
        }

        /**
         * Called by startTimerCountDownSleep when state 10 has lasted 1.5 s. From 10 or 20 it
         * enters 20 and posts ScheduledAfCaptureRunnable with the motion timeout; from any other
         * state it moves to 60 and resets the button.
         */
        @JvmStatic
        fun changeDetectionState(fragment: CameraFragment) {
            val state = fragment.Detection_State
            if (state != 20 && state != 10) {
                fragment.Detection_State = 60
                Log.e("motiondetectionTAG", "Detection state changed::2384" + fragment.Detection_State)
                fragment.mStillImageButton!!.setBackgroundResource(R.drawable.button_bg_round)
                fragment.imgprocessed!!.setImageBitmap(null)
            } else {
                fragment.mStillImageButton!!.setBackgroundResource(R.drawable.button_bg_stop_round)
                val handler = fragment.handler
                if (handler != null) {
                    handler.removeCallbacks(fragment.updateTask)
                }
                fragment.Detection_State = 20
                Log.e("motiondetectionTAG", "Detection state changed::2369" + fragment.Detection_State)
                // parseInt throws NumberFormatException on a non-numeric preference value, and
                // nothing here catches it.
                val timeout = Integer.parseInt(fragment.mSharedPreferences!!.getString("listMotionTimeout", "1000"))
                val task = ScheduledAfCaptureRunnable(fragment, timeout)
                fragment.updateTask = task
                fragment.handler!!.post(task)
            }
        }

        /**
         * Does nothing unless the audio sensor option is on. The threshold comes from
         * "settings_audio_sensor_threshold": "0" gives 4, "6" gives 6, and an unreadable value
         * leaves 4.
         */
        @JvmStatic
        fun startAudioSensor(fragment: CameraFragment) {
            if (fragment.IsAudioSensorActive) {
                fragment.mSensor = SoundMeter()
                fragment.mThreshold = 4
                try {
                    val threshold = Integer.parseInt(fragment.mSharedPreferences!!.getString("settings_audio_sensor_threshold",
                        "0"))
                    if (threshold == 0) {
                        fragment.mThreshold = 4
                    } else {
                        fragment.mThreshold = threshold
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "MainService::" + e.toString())
                }
                // mAudioThreadRunning keeps a second call from starting a second poll loop while
                // one is scheduled.
                if (!fragment.mAudioThreadRunning) {
                    fragment.mAudioThreadRunning = true
                    val mSensor = fragment.mSensor!!
                    if (mSensor.mRecorder == null) {
                        mSensor.mRecorder = MediaRecorder()
                        mSensor.mRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
                        mSensor.mRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                        mSensor.mRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                        // The recording itself is discarded; the recorder only supplies
                        // getMaxAmplitude readings.
                        mSensor.mRecorder!!.setOutputFile(MotionApplication.context!!.cacheDir.toString() + "/null")
                        try {
                            mSensor.mRecorder!!.prepare()
                            mSensor.mRecorder!!.start()
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                    // The first poll runs after 300 ms, and mPollTask reschedules itself while the
                    // loop is running.
                    fragment.mHandler!!.postDelayed(fragment.mPollTask, 300L)
                }
            }
        }

        /**
         * Saves the contour overlay bitmap after a vibration and alert sound. It is posted from
         * the overlay draw callback with its own copy of the bitmap. Bitmaps are compressed as
         * PNG, where the quality value 85 has no effect.
         */
        @JvmStatic
        fun saveBitmapImage(fragment: CameraFragment, bitmap: Bitmap) {
            if (fragment.IsVibrateOnMotion) {
                fragment.VibrateMeInternal()
            }
            fragment.SoundAlert()
            try {
                try {
                    // Three destinations: a document in the picked tree, the MDU folder before
                    // Android Q, or a MediaStore row from Q onward.
                    if (fragment.IsSaveOnExternal) {
                        val file = fragment.createExternalImageFileName()
                        if (file != null) {
                            val descriptor = fragment.mContext!!.contentResolver.openFileDescriptor(file.uri, "w")
                            val stream = FileOutputStream(descriptor!!.fileDescriptor)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                            stream.flush()
                            stream.close()
                            try {
                                fragment.UploadImageDrive(file.uri.toString())
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } else {
                            // The tree gave no document, so the image goes to Ex_DIRECTORY and is
                            // not uploaded.
                            fragment.ToastMe("Reselect Directory:Image saved on Internal")
                            val internalFile = fragment.createImageFileName()
                            val stream = FileOutputStream(internalFile)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                            stream.close()
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val file = fragment.createImageFileName()
                        val stream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                        stream.flush()
                        stream.close()
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", "Upload to drive error: " + e.toString())
                        }
                    } else {
                        // Android Q and later save through MediaStore
                        val relativePath = Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                        fragment.shortFileName = fragment.createImageFileNameQ()
                        val values = ContentValues()
                        values.put("_display_name", fragment.shortFileName)
                        values.put("mime_type", "image/jpeg")
                        values.put("relative_path", relativePath)
                        val contentResolver = fragment.mContext!!.contentResolver
                        var uri: Uri? = null
                        try {
                            // With two or more external volumes the second one is used; with one
                            // volume, the first; on any error, the primary volume.
                            val contentUri = if (fragment.IsSaveOnExternalMediaStore) {
                                try {
                                    val iterator = MediaStore.getExternalVolumeNames(fragment.mContext!!).iterator()
                                    val firstVolume = iterator.next()
                                    MediaStore.Images.Media.getContentUri(if (iterator.hasNext()) iterator.next() else firstVolume)
                                } catch (e: Exception) {
                                    Log.e("motiondetectionTAG", e.toString())
                                    MediaStore.Images.Media.getContentUri("external_primary")
                                }
                            } else {
                                MediaStore.Images.Media.getContentUri("external_primary")
                            }
                            // insert can return null. The uri!! below then throws inside the inner
                            // try, which only logs, and nothing is written.
                            uri = contentResolver.insert(contentUri, values)
                            try {
                                val stream = contentResolver.openOutputStream(uri!!)!!
                                bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream)
                                stream.flush()
                                stream.close()
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                            if (uri != null) {
                                contentResolver.delete(uri, null, null)
                            }
                        }
                        // UploadImageDrive turns the short name into a full path under
                        // Pictures/MDU itself.
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
            } finally {
                // Runs whatever happened, so IsStillSaving is released and the next snapshot can
                // be saved.
                fragment.IsStillSaving!!.set(false)
                fragment.ToastMeVeryShort(fragment.shortFileName + " saved")
            }
        }

        /**
         * Saves the JPEG bytes of the frame on which faces or boxes were found, after vibration
         * and sound. It decodes the bytes, rotates them by Rotate and re-encodes at quality 100.
         * The internal fallback writes the bytes unrotated.
         */
        @JvmStatic
        fun saveJpegImage(fragment: CameraFragment, bytes: ByteArray) {
            if (fragment.IsVibrateOnMotion) {
                fragment.VibrateMeInternal()
            }
            fragment.SoundAlert()
            try {
                try {
                    if (fragment.IsSaveOnExternal) {
                        val file = fragment.createExternalImageFileName()
                        if (file != null) {
                            val descriptor = fragment.mContext!!.contentResolver.openFileDescriptor(file.uri, "w")
                            val stream = FileOutputStream(descriptor!!.fileDescriptor)
                            // Decoding the full frame and rotating it allocates two bitmaps of
                            // frame size for each save.
                            RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), fragment.Rotate.toFloat())
                                .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                            stream.flush()
                            stream.close()
                            try {
                                fragment.UploadImageDrive(file.uri.toString())
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } else {
                            fragment.ToastMe("Reselect Directory:Image saved on Internal")
                            val internalFile = fragment.createImageFileName()
                            val stream = FileOutputStream(internalFile)
                            stream.write(bytes)
                            stream.flush()
                            stream.close()
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        val file = fragment.createImageFileName()
                        // The name is kept so the upload and the "saved" toast refer to this file.
                        fragment.shortFileName = file.name
                        val stream = FileOutputStream(file)
                        RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), fragment.Rotate.toFloat())
                            .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                        stream.flush()
                        stream.close()
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", "Upload to drive error: " + e.toString())
                        }
                    } else {
                        // Android Q and later save through MediaStore
                        val relativePath = Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                        fragment.shortFileName = fragment.createImageFileNameQ()
                        val values = ContentValues()
                        values.put("_display_name", fragment.shortFileName)
                        values.put("mime_type", "image/jpeg")
                        values.put("relative_path", relativePath)
                        val contentResolver = fragment.mContext!!.contentResolver
                        var uri: Uri? = null
                        try {
                            val contentUri = if (fragment.IsSaveOnExternalMediaStore) {
                                try {
                                    val iterator = MediaStore.getExternalVolumeNames(fragment.mContext!!).iterator()
                                    val firstVolume = iterator.next()
                                    MediaStore.Images.Media.getContentUri(if (iterator.hasNext()) iterator.next() else firstVolume)
                                } catch (e: Exception) {
                                    Log.e("motiondetectionTAG", e.toString())
                                    MediaStore.Images.Media.getContentUri("external_primary")
                                }
                            } else {
                                MediaStore.Images.Media.getContentUri("external_primary")
                            }
                            uri = contentResolver.insert(contentUri, values)
                            try {
                                val stream = contentResolver.openOutputStream(uri!!)!!
                                RotateBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), fragment.Rotate.toFloat())
                                    .compress(Bitmap.CompressFormat.JPEG, 100, stream)
                                stream.flush()
                                stream.close()
                            } catch (e: Exception) {
                                Log.e("motiondetectionTAG", e.toString())
                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                            if (uri != null) {
                                contentResolver.delete(uri, null, null)
                            }
                        }
                        try {
                            fragment.UploadImageDrive(fragment.shortFileName)
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
            } finally {
                fragment.IsStillSaving!!.set(false)
                fragment.ToastMeVeryShort(fragment.shortFileName + " saved")
            }
        }

        /**
         * Keeps only sizes whose height equals width * h / w (integer math) and which cover the
         * view, then takes the smallest by area. Example with a 16:9 aspect ratio and a 1000x700
         * view: 1280x720 and 1920x1080 qualify, 640x480 does not, and 1280x720 is chosen. If
         * nothing qualifies, choices[0] is returned.
         */
        @JvmStatic
        fun chooseOptimalSize(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
            // Collect the supported resolutions that are at least as big as the preview Surface
            val bigEnough: MutableList<Size> = ArrayList()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                if (option.height == option.width * h / w &&
                        option.width >= width && option.height >= height) {
                    bigEnough.add(option)
                }
            }

            // Pick the smallest of those, assuming we found any
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else {
                Log.e("motiondetectionTAG", "Couldn't find any suitable preview size")
                return choices[0]
            }
        }

        /**
         * Only sizes up to 1920x1080 with the exact aspect ratio count. The smallest one covering
         * the view wins; otherwise the largest of the rest. Example: a 1080x2220 portrait view
         * with 16:9 sizes 1920x1080 and 1280x720 has no covering size, so 1920x1080 is returned.
         */
        @JvmStatic
        fun chooseOptimalSizePreview(choices: Array<Size>, width: Int, height: Int, aspectRatio: Size): Size {
            // Collect the supported resolutions up to 1920x1080 with the requested aspect ratio
            val bigEnough: MutableList<Size> = ArrayList()
            val notbigEnough: MutableList<Size> = ArrayList()
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                if (option.width <= 1920 && option.height <= 1080 &&
                        option.height == option.width * h / w) {
                    if (option.width >= width && option.height >= height) bigEnough.add(option) else notbigEnough.add(option)
                }
            }

            // Pick the smallest big enough one, else the largest of the rest
            if (bigEnough.size > 0) {
                return Collections.min(bigEnough, CompareSizesByArea())
            } else if (notbigEnough.size > 0) {
                return Collections.max(notbigEnough, CompareSizesByArea())
            } else {
                Log.e("motiondetectionTAG", "Couldn't find any suitable preview size")
                return choices[0]
            }
        }

        /**
         * The picked folder gave no document: the picture goes to the internal folder, which is
         * made first.
         */
        @JvmStatic
        fun createExternalFolder(fragment: CameraFragment) {
            fragment.ToastMe("Reselect Directory:Image saved on Internal")
            val folder = File(fragment.Ex_DIRECTORY)
            if (!folder.exists()) {
                folder.mkdirs()
            }
        }

        /**
         * Motion is to be recorded: the state leaves 20 (50, armed), so later frames start nothing.
         */
        @JvmStatic
        fun resetDetectionState(fragment: CameraFragment) {
            fragment.Detection_State = 50
        }

        /**
         * After a clip of the new system, the recorder is armed again for the next motion, as the
         * start button does.
         */
        @JvmStatic
        fun resumeDetection(fragment: CameraFragment) {
            clearTrackingOverlay(fragment)
            startRecordingVideo(fragment)
        }

        const val REQUEST_VIDEO_PERMISSIONS_CODE = 1990

        const val TAG = "motiondetectionTAG"
    }

    /**
     * Set in onViewCreated. On a legacy camera the seekbar sensitivity is not multiplied by 2.25.
     */
    var IsLegacy = false
    /**
     * On SUCCESS, which onResume also sends directly when the bundled library loads, the preview
     * starts. If the camera is not open yet, startPreview returns and onOpened starts the preview
     * later.
     */
    var mLoaderCallback : BaseLoaderCallback = object : BaseLoaderCallback(mContext) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    startPreview()
                }
                else -> {
                    // The base handling shows its dialogs on mAppContext and finishes it; it was
                    // still null when this callback was made with the fragment.
                    mAppContext = mContext
                    super.onManagerConnected(status)
                }
            }
        }
    }
    var mainMenu : Menu? = null


    /**
     * Monitor shared by the device state callbacks and mPreviewCaptureCallback, so they don't
     * change device or capture state at the same time.
     */
    val mCameraStateLock = Any()
    /**
     * While waiting for focus, a missing AF state or a locked, scanning or inactive state ends the
     * wait and fires the still capture. PASSIVE_FOCUSED and PASSIVE_UNFOCUSED keep waiting for the
     * next result.
     */
    var mPreviewCaptureCallback : CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            synchronized(mCameraStateLock) {
                if (mCaptureState == STATE_WAIT_FOR_FOCUS) {
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    if (afState == null) {
                        mCaptureState = STATE_PREVIEW
                        startStillCaptureRequest(this@CameraFragment)
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState ||
                            CaptureResult.CONTROL_AF_STATE_INACTIVE == afState) {
                        mCaptureState = STATE_PREVIEW
                        startStillCaptureRequest(this@CameraFragment)
                    }
                }
            }
        }
    }

    init {
        object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                super.onCaptureCompleted(session, request, result)
                if (mCaptureState == STATE_WAIT_FOR_FOCUS) {
                    mCaptureState = STATE_PREVIEW
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        ToastMe("AF Locked!")
                        startStillCaptureRequest(this@CameraFragment)
                    }
                }
            }
        }
    }

    /**
     * Session of the old recording system. onInfo closes it when the maximum duration is reached.
     */
    var mRecordCaptureSession: CameraCaptureSession? = null

    /**
     * Main-thread handler for updateTask and the detection countdown. StopRecording removes
     * everything pending on it.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Fair lock held while a camera open is in progress. openCameraWithPermission returns at once
     * while it is locked.
     */
    val mCameraOpenCloseLock = ReentrantLock(true)
    /**
     * Taken by MotionProcess and MotionProcessFromBitmap around detector work; their finally
     * blocks unlock it only if they hold it.
     */
    val mImageReaderLock = ReentrantLock(true)
    /**
     * Opened camera device used for preview and recording
     */
    var mCameraDevice : CameraDevice? = null

    lateinit var mImageFolder: File

    /**
     * Once true, the subtractor and the Mats are reused by every later processOpenCV call.
     */
    var IsInit = false
    /**
     * From "listOpenCVAlgorithm": 0 selects MOG2, any other number KNN. An unreadable value keeps
     * the previous choice.
     */
    var BackgroungAlgorithm = 0
    /**
     * Number of dilation passes after erosion; 0 skips dilation. From "listOpenCVDialationRep".
     */
    var dialtionRep = 2

    /**
     * All outer contours of the latest processed mask. They are filled on the background thread.
     */
    var mContours : ArrayList<MatOfPoint> = ArrayList()
    /**
     * Contours that passed the area filter. The overlay draw callback reads them on the UI thread.
     */
    var mFinalContours : ArrayList<MatOfPoint> = ArrayList()



    /* Variables to write video to external card */
    var LastExUriFile: Uri? = null
    // MediaStore
    var MediaStoreExternal_RelativePath_Movies = ""
    var MediaStoreExternal_RelativePath_Images = ""
    lateinit var txtZoom: TextView

    /**
     * Minimum gap in milliseconds between two image uploads, from "settings_drive_image_timeout".
     */
    var timeoutBetweenUpload: Long = 1000
    /**
     * elapsedRealtime of the last image upload, used for the gap check.
     */
    var mLastClickTime: Long = 0
    var account: GoogleSignInAccount? = null
    var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Quality profile chosen by InitCamera. Its width and height become mVideoSize.
     */
    var profileQualityItem: CameraQualityItem? = null
    var mgr: BVRCamera2APIManager? = null
    /**
     * Values of the pending video row. StopPfd reuses this object to switch IS_PENDING to 0.
     */
    var contentValues: ContentValues? = null
    var resolver: ContentResolver? = null
    /**
     * URI of the MediaStore row of the current clip. DeleteFileAfterErrorAndResetMembers parses
     * its last segment as the row id.
     */
    var videoUri: Uri? = null
    /**
     * Set on each CreateVideoFile call to "MDU-<stamp>.mp4".
     */
    var lastVideoFileName = ""
    /**
     * Document of the current clip in the picked tree, or null when the tree was not used.
     */
    var file: DocumentFile? = null
    /**
     * Full destination of the current clip: a document URI string or a file path.
     */
    var filename = ""
    /**
     * The MDU folder at the root of primary external storage. It is the fallback destination for
     * images and videos.
     */
    var Ex_DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/MDU"

    /**
     * Timestamps used by VibrateMeInternal and SoundAlert to allow one vibration and one alert per
     * 1.5 s.
     */
    var mLastVibrateTime: Long = 0
    var mLastAlertTime: Long = 0

    // Audio sensor polling
    var mAudioThreadRunning = false
    /**
     * Created on the thread that builds the fragment, so with construction on the main thread the
     * poll loop runs on the main thread.
     */
    var mHandler = Handler()
    /**
     * Removed from mHandler by StopAudioSensorThread along with the poll task.
     */
    var mSleepTask: Runnable = Runnable { startAudioSensor(this@CameraFragment) }
    /**
     * Polls the microphone every 300 ms. A level above mThreshold moves the state to 50 and, 500
     * ms later, stops the sensor and calls onAudioTriggered.
     */
    var mPollTask: Runnable = object : Runnable {
        override fun run() {
            val sensor = mSensor
            var soundLevel: Double
            try {
                val recorder = sensor?.mRecorder
                // MediaRecorder.getMaxAmplitude returns the peak since its previous call, so each
                // poll sees the loudest sample of about the last 300 ms. Dividing by 2700 turns a
                // peak of 13500 into 5.0, which is then compared with mThreshold. With no recorder
                // or on an error soundLevel is 0.0, which never exceeds a threshold of 0 or more.
                soundLevel = if (recorder != null) recorder.maxAmplitude / 2700.0 else 0.0
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", e.toString())
                soundLevel = 0.0
            }
            // Example: a threshold of 4 and a peak of 13500 give 5.0 > 4, which triggers; a peak
            // of 8100 gives 3.0 and does not.
            if (soundLevel > mThreshold) {
                Detection_State = 50
                Log.e("motiondetectionTAG", "Detection state changed::3665" + Detection_State)
                mAudioThreadRunning = false
                ClearOverlayImage()
                // A fresh Handler on this thread; the sensor stops and recording begins only after
                // the 500 ms delay.
                Handler().postDelayed({
                    StopAudioSensorThread()
                    onAudioTriggered()
                }, 500L)
            }
            // After a trigger the flag is false, so the loop is not rescheduled and the level text
            // is not updated.
            if (mAudioThreadRunning) {
                try {
                    // Shows, for example, "Audio:5.000/4".
                    SetGUIText(String.format("Audio:%.3f", soundLevel) + "/" + mThreshold)
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
                mHandler.postDelayed(mPollTask, 300L)
            }
        }
    }

    /**
     * Distance between two fingers at the previous pinch event; 0 means there is no earlier event
     * to compare with.
     */
    var fingerSpacing = 0f
    /**
     * Current window brightness: 1 (full) or 0.05.
     */
    var dimFloat = 1f
    /**
     * Time of the last tap, used to detect a second tap within 500 ms.
     */
    var mLastDoubleTap: Long = 0

    /**
     * Compares sizes by pixel count. The products are Long, so large sizes don't overflow, and
     * signum turns the difference into -1, 0 or 1.
     */
    class CompareSizesByArea : Comparator<Size> {
        override fun compare(lhs: Size, rhs: Size): Int {
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }

    /**
     * One-time setup kept in preferences. The first run reloads the camera, resolution and
     * autofocus lists and sets profile "5" for four profile slots. A second flag makes legacy
     * cameras use the old recording system.
     */
    fun CheckIsFirstTimeLoaded() {
        if (!mSharedPreferences!!.getBoolean("ReloadedCameraList", false)) {
            if (mgr == null) {
                mgr = BVRCamera2APIManager(mContext)
            }
            mgr!!.ReloadCameraList()

            //to set the resolution list as well
            mgr!!.ReloadResolutionForCamera()
            // commit writes synchronously, so the flag is stored before the next check reads
            // preferences.
            mSharedPreferences!!.edit().putBoolean("ReloadedCameraList", true).commit()
            mSharedPreferences!!.edit().putString("SelectedProfile0", "5").commit()
            mSharedPreferences!!.edit().putString("SelectedProfile1", "5").commit()
            mSharedPreferences!!.edit().putString("SelectedProfile2", "5").commit()
            mSharedPreferences!!.edit().putString("SelectedProfile3", "5").commit()
            mgr!!.ReloadAutofocusForCamera()
        }
        if (!mSharedPreferences!!.getBoolean("ReloadedCameraListMultiCamera4Picture", false)) {
            mSharedPreferences!!.edit().putBoolean("ReloadedCameraListMultiCamera4Picture", true).commit()
            if (CameraUtils.IsLegacy(mContext!!)) {
                mSharedPreferences!!.edit().putBoolean("chkmotionusetheoldsystem", true).commit()
            } else {
                mSharedPreferences!!.edit().putBoolean("chkmotionusetheoldsystem", false).commit()
            }
        }
    }

    /**
     * Posts to the UI thread, so the background frame workers can call it to clear the processed
     * image and overlay text.
     */
    fun ClearOverlayImage() {
        val activity = activity
        if (activity == null) {
            return
        }
        activity.runOnUiThread {
            if (imgprocessed != null) {
                imgprocessed!!.setImageBitmap(null)
            }
            if (txtoverlay != null) {
                txtoverlay!!.text = ""
            }
        }
    }

    /**
     * Takes and closes the newest image (acquireLatestImage also drops older ones) so the reader
     * has room again, then sets IsLoading to false. A null reader, as from the texture path, only
     * resets the flag.
     */
    fun ClearQueue(reader: ImageReader?) {
        try {
            if (reader != null) {
                val mImage = reader.acquireLatestImage()
                mImage?.close()
            }
            IsLoading!!.set(false)
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "ClearQueue::$e")
        }
    }

    /**
     * Chooses the clip destination and sets it on mMediaRecorder. MediaRecorder requires this
     * after setOutputFormat and before prepare, which is where setupMediaRecorder calls it.
     */
    fun CreateVideoFile()  {
        lastVideoFileName = dateStamp + ".mp4"
        if (IsSaveOnExternal) {
            var file: DocumentFile? = null
            val mTreeUri: Uri?
            val sUriDir = mSharedPreferences!!.getString("UriDir", "")
            // An empty "UriDir" skips the tree; file stays null and the clip goes into
            // Ex_DIRECTORY.
            if (!sUriDir.equals("")) {
                mTreeUri = Uri.parse(sUriDir)

                //If the save location has been selected before, create a date-stamped file for it.
                if (mTreeUri == null) {
                    mSharedPreferences!!.edit().putBoolean("checkBoxSaveOnExternal", false).commit()
                    ToastMe(resources.getString(R.string.reselect_external_directory))
                } else {
                    val pickedDir = DocumentFile.fromTreeUri(mContext!!, mTreeUri)
                    shortFileName = dateStamp + ".mp4"
                    file = pickedDir!!.createFile("video/mp4", shortFileName!!)
                    LastExUriFile = file!!.uri
                }
            }
            this.file = file
            if (file != null) {
                filename = file.uri.toString()
                try {
                    // The descriptor stays open in the companion pfd while the recorder writes
                    // through it; StopPfd closes it after the recorder stops.
                    pfd = mContext!!.contentResolver.openFileDescriptor(file.uri, "w")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                mMediaRecorder!!.setOutputFile(pfd!!.fileDescriptor)
            } else {
                val mydir = File(Ex_DIRECTORY)
                if (!mydir.exists()) {
                    mydir.mkdirs()
                }
                // Fallback path, for example "<external storage>/MDU/MDU-<stamp>.mp4".
                filename = mydir.path + "/" + dateStamp + ".mp4"
                mMediaRecorder!!.setOutputFile(filename) // Sets output directory for recorded files
            }
        } else {
            //  INTERNAL STORAGE VERSION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the clip becomes a MediaStore row under Movies/MDU. IS_PENDING 1
                // hides it from other apps until StopPfd sets it to 0.
                val RelativePath : String= Environment.DIRECTORY_MOVIES + File.separator + "MDU"
                contentValues = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, lastVideoFileName)
                    put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.RELATIVE_PATH, RelativePath)
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }

                resolver = mContext!!.contentResolver
                try {
                    val collection :Uri =
                        if (!IsSaveOnExternalMediaStore)
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        else {
                        try {
                            val volumeNames: MutableSet<String> =
                                MediaStore.getExternalVolumeNames(mContext!!)
                            val volumeIterator = volumeNames.iterator()
                            val firstVolumeName = volumeIterator.next()
                            val targetVolumeName = if (volumeIterator.hasNext())
                                volumeIterator.next()
                            else
                                firstVolumeName // Fallback
                            MediaStore.Video.Media.getContentUri(targetVolumeName)

                        }
                        catch( e : Exception)
                        {
                            Log.e("motiondetectionTAG", e.toString())
                            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        }

                    }

                    // A null insert is turned into an IOException, so the catch below handles it
                    // like any other failure.
                    videoUri = resolver!!.insert(collection, contentValues) ?: throw IOException("Failed to create new MediaStore record.")


                    pfd = mContext!!.contentResolver.openFileDescriptor(videoUri!!, "w")
                    mMediaRecorder!!.setOutputFile(pfd!!.fileDescriptor)
                }catch (e: Exception){
                    Log.e("motiondetectionTAG", e.toString())
                    // Don't forget to delete any pending entry on failure
                    if (videoUri != null) {
                        resolver!!.delete(videoUri!!, null, null)
                    }

                }

            }
            else
            {
                // Before Q the clip is written as a plain file in the MDU folder, which is created
                // if missing.
                val mduFolder = File(Environment.getExternalStorageDirectory().toString() + File.separator + "MDU")
                if (!mduFolder.exists()) {
                    mduFolder.mkdirs()
                }
                val file = File(mduFolder, lastVideoFileName)
                mMediaRecorder!!.setOutputFile(file.path) // Sets output directory for recorded files
            }
        }
    }

    /**
     * Removes a clip that was prepared but never recorded, as when recording stops in state 50.
     * Any exception is swallowed, so a failed delete leaves the file.
     */
    fun DeleteFileAfterErrorAndResetMembers() {
        //delete the video file if exist
        try {
            if (lastVideoFileName == null || lastVideoFileName!!.equals("")) {
                if (IsSaveOnExternal && file != null) {
                    file!!.delete()
                    file = null
                }
                if (IsSaveOnExternal && pfd != null) {
                    pfd!!.close()
                    pfd = null
                }
            } else {
                // From Q the row id is the last segment of videoUri. For example,
                // ".../video/media/42" gives id 42 in the primary video collection.
                val vname = GetFullVideoFileName(lastVideoFileName)
                val myfileobj = File(vname)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    var videoCollection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    val id = videoUri!!.lastPathSegment
                    val contentUri = ContentUris.withAppendedId(
                        videoCollection,
                        java.lang.Long.parseLong(id)
                    )
                    mContext!!.contentResolver.delete(contentUri, null, null)
                } else if (myfileobj.exists()) {
                    myfileobj.delete()
                }
            }
        } catch (e: Exception) {
        }
    }

    /* this is only to get to the full path */
    fun GetFullVideoFileName(relativefilename: String?): String {
        // A tree clip is identified by its document URI string. Otherwise the path is MDU/<name>
        // before Q and Movies/MDU/<name> from Q on.
        if (IsSaveOnExternal && LastExUriFile != null) {
            return LastExUriFile.toString()
        }
        var dir = Environment.getExternalStorageDirectory().toString() + File.separator + "MDU"
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            dir =
                Environment.getExternalStorageDirectory().toString() + File.separator + Environment.DIRECTORY_MOVIES + File.separator +"MDU"
        }
        return dir + File.separator + relativefilename
    }

    /**
     * Opens the selected camera after checking permissions. It prepares the quality profile, the
     * image reader for the active detection mode, the preview size, the view transform and a new
     * MediaRecorder, then calls openCamera. Without permissions it asks for them and
     * EasyPermissions calls it again when they are granted.
     */
    @AfterPermissionGranted(REQUEST_VIDEO_PERMISSIONS_CODE)
    private fun openCameraWithPermission() {

        val isAddGPS = PreferenceManager.getDefaultSharedPreferences(mContext)
            .getBoolean("checkBoxAddLocation", false)

        val perms = java.util.ArrayList<String>()
        perms.add(Manifest.permission.CAMERA)
        perms.add(Manifest.permission.RECORD_AUDIO)
        perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissions = perms.toTypedArray()
        if (EasyPermissions.hasPermissions(mContext!!, *permissions)) {
            // Already have permission, do the thing
            val width = cameraWidth
            val height = cameraHeight
            val activity = activity
            // A finishing or detached activity cannot host the camera, so nothing is opened.
            if (activity == null || activity.isFinishing) {
                return
            }
            // A held lock means an open is already in progress, so a second open is not started.
            if (mCameraOpenCloseLock.isLocked) {
                Log.e("motiondetectionTAG", "mCameraOpenCloseLock.isLocked()")
                return
            }

            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                val strCameraId = mSharedPreferences!!.getString("listprefCamera", "0")
                val cameraId = strCameraId!!.toInt()
                // The first-run setup must come before InitCamera, because InitCamera reads the
                // profile list it stores.
                CheckIsFirstTimeLoaded()
                InitCamera()

                // Choose the sizes for camera preview and video recording
                characteristics = manager.getCameraCharacteristics(strCameraId)

                maximumZoomLevel = characteristics!!.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)!!

                val sensorOrientation =
                    characteristics!!.get(CameraCharacteristics.SENSOR_ORIENTATION)

                // The YUV motion size is chosen in both modes; MotionProcess later divides by it.
                mImageSize = mgr!!.GetBestImageSizeCameraForMotion(characteristics!!, ImageFormat.YUV_420_888)

                //VIDEO
                mVideoSize = Size(
                    profileQualityItem!!.Width,
                    profileQualityItem!!.Height
                )

                //If opencv initiated
                if (IsOpenCV) {
                    //to use the highest supported resolution
                    if (IsMotionSaveMaxResImages) {
                        mImageMotionDetectionOpenCVSize = mgr!!.GetLaregerImageSizeCameraForFormat(characteristics!!)
                    }
                    else {
                        mImageMotionDetectionOpenCVSize = mgr!!.GetBestImageSizeCameraForMotion(characteristics!!, ImageFormat.JPEG)
                    }

                    // A JPEG reader with room for two images. MotionProcessNew decodes each image
                    // and shrinks it when the width is over 640.
                    mImageReader = ImageReader.newInstance(
                        mImageMotionDetectionOpenCVSize.width,
                        mImageMotionDetectionOpenCVSize.height,
                        ImageFormat.JPEG,
                        2
                    )
                    mImageReader!!.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                    //preview is the image sent to the display!!
                    val previewsizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
                        SurfaceTexture::class.java
                    )
                    // The preview aspect ratio follows the video size, so the preview shows the
                    // framing that will be recorded.
                    mPreviewSize = chooseOptimalSizePreview(previewsizes, cameraWidth, cameraHeight, mVideoSize!!)
                } else {
                    //MOtion from java
                    if (IsMotionSaveMaxResImages) {
                        // pick the best camcorder profile this camera supports
                        var quality = CamcorderProfile.QUALITY_2160P
                        // Falls through 2160P, 1080P, 720P, 480P, QVGA, QCIF and CIF, keeping the
                        // first one the camera has. If none from 720P down is available, quality
                        // stays 720P. A camera with only 480P ends at QUALITY_480P.
                        if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
                            quality = CamcorderProfile.QUALITY_1080P
                            if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
                                quality = CamcorderProfile.QUALITY_720P
                                if (!CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
                                    if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                                        quality = CamcorderProfile.QUALITY_480P
                                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
                                        quality = CamcorderProfile.QUALITY_QVGA
                                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
                                        quality = CamcorderProfile.QUALITY_QCIF
                                    } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
                                        quality = CamcorderProfile.QUALITY_CIF
                                    }
                                }
                            }
                        }
                        val profile = CamcorderProfile.get(cameraId, quality)
                        val width = profile.videoFrameWidth
                        val height = profile.videoFrameHeight
                        // The reader takes the profile's frame size, which MotionProcess may later
                        // shrink by an integer factor.
                        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
                        //preview is the image sent to the display!!
                        val mImageSizeForPreview = Size(
                            profile.videoFrameWidth,
                            profile.videoFrameHeight
                        )
                        val previewsizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
                            SurfaceTexture::class.java
                        )
                        // The preview aspect ratio follows the profile size, so the preview
                        // matches the frames being analysed.
                        mPreviewSize = chooseOptimalSize(previewsizes, cameraWidth, cameraHeight, mImageSizeForPreview)
                    } else {
                        //SHORTCUT METHOD
                        mImageReader = ImageReader.newInstance(
                            mImageSize!!.width,
                            mImageSize!!.height,
                            ImageFormat.YUV_420_888,
                            2
                        )
                        //preview is the image sent to the display!!
                        val previewsizes = characteristics!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
                            SurfaceTexture::class.java
                        )
                        mPreviewSize = chooseOptimalSize(previewsizes, cameraWidth, cameraHeight, mImageSize!!)
                    }
                    mImageReader!!.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
                }
                // We fit the aspect ratio of TextureView first
                val orientation = resources.configuration.orientation
                // Needs mPreviewSize, so it can only run after the size has been chosen above.
                configureTransform(width, height)

                mMediaRecorder = MediaRecorder()

                // Preparing the camera.
                if (ContextCompat.checkSelfPermission(
                        mContext!!, Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The lock marks an open in progress; openCamera reports back on
                    // mBackgroundHandler.
                    mCameraOpenCloseLock.lock()
                    manager.openCamera(strCameraId, mCameraDeviceStateCallback, mBackgroundHandler)
                }
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", e.toString())
                ToastMeShort("Cannot access the camera")
            }
        } else {
            EasyPermissions.requestPermissions(
                this,
                "Camera, Audio and External Permissions are required to record videos from the camera",
                REQUEST_VIDEO_PERMISSIONS_CODE,
                *permissions
            )
        }
    }

    /**
     * Selects the quality profile whose Key equals "listprefResolutions", default 5; a non-numeric
     * value also gives 5. When the stored list is missing, unreadable or has no match, an item is
     * built from camera 0's 480P CamcorderProfile.
     */
    fun InitCamera() {  //This make safe profile quality
        val profileFromRef = mSharedPreferences!!.getString("listprefResolutions", "5")
        var cameraresolution: Int
        try {
            cameraresolution = profileFromRef!!.toInt()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "$e  profileFromRef:$profileFromRef")
            cameraresolution = 5
        }
        if (mgr == null) {
            mgr = BVRCamera2APIManager(mContext)
        }
        val manager: BVRCameraManager = mgr!!
        // look up the saved quality item for the selected profile, falling back to a default one
        var item: CameraQualityItem? = null
        try {
            val items = BVRCameraManager.deserialize(
                manager.mSharedPreferences!!.getString("CameraProfilesListKey", "")
            ) as Array<CameraQualityItem>?
            if (items == null) {
                val profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_480P)
                item = CameraQualityItem(
                    CamcorderProfile.QUALITY_480P,
                    "Highest possible (" + profile.videoFrameWidth + " x " + profile.videoFrameHeight + ")",
                    profile.videoFrameHeight,
                    profile.videoFrameWidth
                )
            } else {
                for (candidate in items) {
                    if (candidate.Key == cameraresolution) {
                        item = candidate
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "BVRCamaeraManager::GetQualityItemByProfileID::$e")
        }
        if (item == null) {
            val profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_480P)
            item = CameraQualityItem(
                CamcorderProfile.QUALITY_480P,
                "Highest possible (" + profile.videoFrameWidth + " x " + profile.videoFrameHeight + ")",
                profile.videoFrameHeight,
                profile.videoFrameWidth
            )
        }
        profileQualityItem = item
    }

    /**
     * Rebuilds the detector from the current seek value, pixel threshold and algorithm, dropping
     * the old detector's state. Example: algorithm index 3 with seek 15000 creates a detector with
     * 4 as the second argument and sets the OpenCV area to 3000.
     */
    fun InitDetector() {
        motionSensetivityOpenCV = 3000 * motionSensetivityFromSeek / 15000
        when (motiondetectionalgo) {
            0 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                1,
                motionPixelThreashold,
                SaveMotionBMP
            )
            1 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                2,
                motionPixelThreashold,
                SaveMotionBMP
            )
            2 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                3,
                motionPixelThreashold,
                SaveMotionBMP
            )
            3 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                4,
                motionPixelThreashold,
                SaveMotionBMP
            )
            4 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                5,
                motionPixelThreashold,
                SaveMotionBMP
            )
            5 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                6,
                motionPixelThreashold,
                SaveMotionBMP
            )
            6 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                7,
                motionPixelThreashold,
                SaveMotionBMP
            )
            7 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                8,
                motionPixelThreashold,
                SaveMotionBMP
            )
            8 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                9,
                motionPixelThreashold,
                SaveMotionBMP
            )
            9 -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                10,
                motionPixelThreashold,
                SaveMotionBMP
            )
            else -> detector = MotionDetectionOptimized(
                motionSensetivityFromSeek,
                1,
                motionPixelThreashold,
                SaveMotionBMP
            )
        }
    }

    /**
     * Returns true only if the camera lists the MANUAL_SENSOR capability. Otherwise it shows a
     * toast and turns the night vision preference off, so later resumes start without it.
     */
    fun IsManuaelEnabled(): Boolean{
            var Isfound:Boolean = false
            for (i in characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!!.indices) {
                if (characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) {}
                else if (characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING) { }
                else if (characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i] == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    Isfound = true
                }
                else
                {val tmp = characteristics!!.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)!![i]} //leave for debug
            }
        if (!Isfound)
        {
            ToastMeShort("Cannot use night mode on this camera")
            mSharedPreferences!!.edit().putBoolean("checkBoxNightVision", false).commit()
        }

        return Isfound
    }

    fun RotateDimDisplay() {
        // This toggles between full brightness (1) and 0.05. The starting value of 1 makes the
        // first call dim the screen.
        dimFloat = if (dimFloat < 0.1f) {
            1f
        } else {
            0.05f
        }
        // The window's attributes are read, changed and written back, because brightness only
        // changes when the attributes are set on the window again.
        val attributes = activity?.window?.attributes
        attributes?.screenBrightness = dimFloat
        attributes?.let { activity?.window?.attributes = it }
    }

    /**
     * Ends a clip after dxDelay ms. It posts to a new main-looper handler, so StopRecording's
     * clearing of `handler` does not cancel it; the state check makes it act only while the state
     * is still 40. Example: with recordingmaxtime 15000 the clip stops 15 s after it started.
     */
    fun RunSchedule(dxDelay: Int) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {

                if (Detection_State != 40) {
                    return
                }

                // The new system stops the clip and re-arms a recorder for the next motion. The
                // old system stops the clip, restarts the plain preview in state 10 and resets the
                // detector.
                if (!IsUseOldMotionDetectionRecordingSystem && IsOpenCV) {
                    Detection_State = 10
                    Log.e("motiondetectionTAG", "Detection state changed::3475" + Detection_State)
                    StopRecording()
                    resumeDetection(this@CameraFragment)
                } else {
                    Detection_State = 10
                    Log.e("motiondetectionTAG", "Detection state changed::4012" + Detection_State)
                    StopRecording()
                    startPreview()
                    detector?.IsSetMovement()
                }
            }
        }, dxDelay.toLong())
    }

    @SuppressLint("SetTextI18n")
    fun SetGUIText(sometext: String) {
        val activity = activity
        if (activity == null || activity.isFinishing) {
            return
        }
        activity.runOnUiThread {
            txtmessage.text = sometext
        }
    }

    /**
     * Computes a centred crop of the active array for the given zoom and sets it on the builder.
     * Example: a 4000x3000 array at zoom 2 gives factor 0.5, crops of 2000 by 1500 and the rect
     * (1000, 750, 3000, 2250). At zoom 1 the crop is the whole array.
     */
    fun SetZoom(mPreviewBuilder: CaptureRequest.Builder, zoominput: Float) {
        if (characteristics == null) {
            return
        }
        val activeArray = characteristics!!.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        if (activity != null) {
            activity?.runOnUiThread {
                if (zoominput > 1.0f) {
                    txtZoom.visibility = View.VISIBLE
                    // The label shows, for example, "X2.00", and is hidden at zoom 1.
                    txtZoom.text = "X" + String.format("%.2f", zoominput)
                } else {
                    txtZoom.visibility = View.INVISIBLE
                }
            }
        }

        val zoomFactor = 1.0f / (zoominput)

        // Calculate the new crop region based on the zoom factor
        val cropWidth = activeArray!!.width() - (activeArray.width() * zoomFactor).roundToInt()
        val cropHeight = activeArray.height() - (activeArray.height() * zoomFactor).roundToInt()
        zoom = Rect(
            cropWidth / 2,
            cropHeight / 2,
            activeArray.width() - (cropWidth / 2),
            activeArray.height() - (cropHeight / 2)
        )

        mSharedPreferences!!.edit().putFloat("ZoomPreview", zoominput).apply()
        mPreviewBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom)
    }

    /**
     * Common settings for every request: JPEG orientation 0, the current zoom, then either night
     * mode or automatic control. Night mode turns AE off and sets a 0.5 s exposure and the highest
     * ISO; otherwise AE is on and AWB is set to auto when the camera offers it.
     */
    fun SetupBuilder(builder: CaptureRequest.Builder) {
        var awbAutoAvailable = false
        builder[CaptureRequest.JPEG_ORIENTATION] = 0
        if (zoom != null) {
            builder[CaptureRequest.SCALER_CROP_REGION] = zoom
        }
        SetZoom(builder, zoomLevel)
        if (IsNightModeEnabled) {
            val range = characteristics!!.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            if (range != null) {
                maxExposure = range.upper
            }
            builder[CaptureRequest.CONTROL_AE_MODE] = CameraMetadata.CONTROL_AE_MODE_OFF

            builder[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] =
                maxExposure // Set brightness
            var isoValue = 400
            try {
                val rang = characteristics!!.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
                if (rang != null) {
                    isoValue = rang.upper
                }
            } catch (e: java.lang.Exception) {
                Log.e("motiondetectionTAG", e.toString())
            }
            // 500,000,000 ns is a 0.5 s exposure.
            builder[CaptureRequest.SENSOR_EXPOSURE_TIME] = 500000000L // Set exposure time
            // The ISO is skipped on the manufacturers this check matches.
            if (!Utils.CheckIfHuawei() && Build.MANUFACTURER.lowercase(Locale.ENGLISH) != "xiaomi") {
                builder[CaptureRequest.SENSOR_SENSITIVITY] = isoValue // Set sensor sensitivity (ISO)
            }
        } else {
            builder[CaptureRequest.CONTROL_MODE] = CameraMetadata.CONTROL_MODE_AUTO
            val minFocusDist =
                characteristics!!.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)

            builder[CaptureRequest.CONTROL_AE_MODE] = CaptureRequest.CONTROL_AE_MODE_ON
            awbAutoAvailable =
                characteristics!![CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES]?.any { it == CameraMetadata.CONTROL_AWB_MODE_AUTO }
                    ?: false
            if (awbAutoAvailable) {
                builder[CaptureRequest.CONTROL_AWB_MODE] = CameraMetadata.CONTROL_AWB_MODE_AUTO
            }
        }
    }

    /**
     * Plays the alert at most once per 1.5 s, and only in states 10, 20, 40 and 50. The timestamp
     * is updated before the state check, so a call in another state also starts the 1.5 s quiet
     * period.
     */
    fun SoundAlert() {
        try {
            if (SystemClock.elapsedRealtime() - mLastAlertTime < 1500) {
                return
            }
            mLastAlertTime = SystemClock.elapsedRealtime()
            if (alertsound != "none") {
                if ((Detection_State == 20 || Detection_State == 50 || Detection_State == 40 || Detection_State == 10)
                    && !mediaPlayer!!.isPlaying
                ) {
                    mediaPlayer!!.start()
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    /**
     * Clears the status text, cancels the poll and sleep tasks and releases the sensor's recorder,
     * so the next startAudioSensor builds a fresh one.
     */
    fun StopAudioSensorThread() {

        SetGUIText("")
        if (mHandler != null) {
            mHandler!!.removeCallbacks(mSleepTask)
            mHandler!!.removeCallbacks(mPollTask)
        }
        if (mSensor != null) {
            try {
                if (mSensor!!.mRecorder != null) {
                    mSensor!!.mRecorder.reset()
                    mSensor!!.mRecorder.release()
                    mSensor!!.mRecorder = null
                }
            } catch (ex: Exception) {
                Log.e("motiondetectionTAG", ex.toString())
            }
        }

        mAudioThreadRunning = false
    }

    /**
     * Finalizes the clip after the recorder stops. A tree clip's descriptor is closed and the clip
     * uploaded; from Q the MediaStore row's IS_PENDING is set to 0 and the clip uploaded. It
     * returns false only when closing the descriptor throws an IOException.
     */
    fun StopPfd(): Boolean {

        try {
            if (IsSaveOnExternal) {
                val pfd = CameraFragment.pfd
                if (pfd != null) {
                    pfd.close()
                    CameraFragment.pfd = null
                    // A non-empty filename means CreateVideoFile set a destination for this clip.
                    if (filename != null && filename != "") {
                        UploadVideoToDrive(this.shortFileName)
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (contentValues != null) {
                        contentValues!!.clear()
                        contentValues!!.put(MediaStore.Video.Media.IS_PENDING, 0)
                        resolver!!.update(videoUri, contentValues, null, null)
                    }
                    UploadVideoToDrive(lastVideoFileName)
                } else {
                    UploadVideoToDrive(this.lastVideoFileName)
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
        try {
            if (pfd != null) {
                pfd!!.close()
                pfd = null
            }
        } catch (ee: IOException) {
            Log.e("motiondetectionTAG", "Error stoppfd : $ee")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues = null
                resolver = null
            }
            return false
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        } finally {
            // The finally clears the pending MediaStore state on every path, so the next clip
            // starts with fresh values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues = null
                resolver = null
            }
        }
        SetGUIText("")
        return true
    }

    /**
     * Cancels everything pending on the main handler, hides the chronometer and releases the
     * recorder. stop() throws if the recorder never started; that is only logged. A clip armed but
     * never started (state 50) is deleted before StopPfd finalizes.
     */
    fun StopRecording() {
        handler.removeCallbacksAndMessages(null)

        activity?.runOnUiThread {
            chronometer.stop()
            chronometer.visibility = View.INVISIBLE
            txtoverlay.text = ""
        }
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder!!.stop()
                mMediaRecorder!!.release()
                mMediaRecorder = null
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }

        if (Detection_State == 50 && IsRecordVideoOnMotion) {
            DeleteFileAfterErrorAndResetMembers()
        }
        try {
            StopPfd()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", "StopRecording: mMediaRecorder.stop()$e")
        }
    }

    /**
     * Long toast plus a log line. It does nothing when there is no activity or it is finishing.
     */
    fun ToastMe(s: String) {
        try {
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            Toast.makeText(context, s, Toast.LENGTH_LONG).show()
            Log.e("motiondetectionTAG", s)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    /**
     * The same as ToastMe with a short duration.
     */
    fun ToastMeShort(s: String) {
        try {
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
            Log.e("motiondetectionTAG", s)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    /**
     * At most one toast per 1.5 s, cancelled after 1 s. On Android 7.1.1 ToastCompat is used, and
     * its bad-token callback shows the text in the status line instead.
     */
    fun ToastMeVeryShort(s: String) {
        if (SystemClock.elapsedRealtime() - mLastToastMeVeryFast < 1500) {
            return
        }
        mLastToastMeVeryFast = SystemClock.elapsedRealtime()
        try {
            val activity = activity
            if (activity == null || activity.isFinishing) {
                return
            }
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                val toast = ToastCompat.makeText(
                    mContext,
                    s,
                    Toast.LENGTH_SHORT
                ) // android 7.1.1
                val toastBadTokenListener =
                    BadTokenListener { SetGUIText(s) }
                toast.setBadTokenListener(toastBadTokenListener)
                toast.show()
                // cancel the toast after one second
                val handler = Handler()
                handler.postDelayed({
                    if (toast != null) {
                        toast.cancel()
                    }
                }, 1000)
            } else {
                val toast = Toast.makeText(mContext, s, Toast.LENGTH_SHORT)
                toast.show()
                val handler = Handler()
                handler.postDelayed({
                    if (toast != null) {
                        toast.cancel()
                    }
                }, 1000)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Queues one image for Drive upload. It needs the option on, a helper, an account, and at
     * least timeoutBetweenUpload ms since the last upload. The path comes from the save mode: a
     * MediaStore volume folder, a tree document URI, or Pictures/MDU.
     */
    fun UploadImageDrive(shortfilenamex: String) {
        try {
            if (!IsUploadingToGoogleDriveOfImages) {
                return
            }
            if (mDriveServiceHelper == null || account == null) {
                return
            }
            // Example with a 1000 ms gap: a second image 600 ms after the first is not uploaded,
            // and one at 1200 ms is.
            if (SystemClock.elapsedRealtime() - mLastClickTime < timeoutBetweenUpload) {
                Log.e("motiondetectionTAG", "upload TOO FAST")
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            val root = Environment.getExternalStorageDirectory().toString()
            var imageDestFileName = shortfilenamex
            if (IsSaveOnExternalMediaStore) {
                if (MediaStoreExternal_RelativePath_Images == "") {
                    val dirs: Array<File> = ContextCompat.getExternalFilesDirs(mContext!!, null)
                    if (dirs.size > 1) {
                        val paths: ArrayList<File?> = ArrayList()
                        for (dir in dirs) {
                            paths.add(
                                dir.parentFile!!.parentFile!!
                                    .parentFile!!.parentFile
                            )
                        }
                        MediaStoreExternal_RelativePath_Images =
                            paths[1]!!.absolutePath + File.separator +
                                    Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                    } else {
                        MediaStoreExternal_RelativePath_Images =
                            Environment.getExternalStorageDirectory()
                                .toString() + File.separator + Environment.DIRECTORY_PICTURES +
                                    File.separator + "MDU"
                    }
                }
                imageDestFileName =
                    MediaStoreExternal_RelativePath_Images + File.separator + shortfilenamex
                JobService.enqueueWork(
                    mDriveServiceHelper!!.mContext,
                    mDriveServiceHelper!!.mServiceResultReceiver,
                    mDriveServiceHelper!!.mDriveService,
                    imageDestFileName,
                    mDriveServiceHelper!!.folderID,
                    "action.UPLOAD_DATA"
                )
            } else {
                if (IsSaveOnExternal) {
                    JobService.enqueueWork(
                        mDriveServiceHelper!!.mContext,
                        mDriveServiceHelper!!.mServiceResultReceiver,
                        mDriveServiceHelper!!.mDriveService,
                        shortfilenamex,
                        mDriveServiceHelper!!.folderID,
                        "action.UPLOAD_DATA_URI"
                    )
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        imageDestFileName =
                            root + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "MDU" + File.separator + shortfilenamex
                    }
                    JobService.enqueueWork(
                        mDriveServiceHelper!!.mContext,
                        mDriveServiceHelper!!.mServiceResultReceiver,
                        mDriveServiceHelper!!.mDriveService,
                        imageDestFileName,
                        mDriveServiceHelper!!.folderID,
                        "action.UPLOAD_DATA"
                    )
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    /**
     * Uploads a finished clip. It needs the video option, a helper and an account, and has no time
     * gap. Tree clips are queued by their document URI; other clips by their path under the MDU or
     * Movies/MDU folder.
     */
    fun UploadVideoToDrive(doc: String?) {
        try {
            if (!IsUploadingToGoogleDriveOfVideos) {
                return
            }

            if (mDriveServiceHelper == null || account == null) {
                return
            }

            if (IsSaveOnExternalMediaStore) {
                if (MediaStoreExternal_RelativePath_Movies == "") {
                    val dirs: Array<File> = ContextCompat.getExternalFilesDirs(mContext!!, null)
                    if (dirs.size > 1) {
                        val paths: ArrayList<File?> = ArrayList()
                        for (dir in dirs) {
                            paths.add(
                                dir.parentFile!!.parentFile!!.parentFile!!
                                    .parentFile
                            )
                        }
                        MediaStoreExternal_RelativePath_Movies =
                            paths[1]!!.absolutePath + File.separator +
                                    Environment.DIRECTORY_MOVIES + File.separator + "MDU"
                    } else {
                        MediaStoreExternal_RelativePath_Movies =
                            Environment.getExternalStorageDirectory()
                                .toString() + File.separator + Environment.DIRECTORY_MOVIES +
                                    File.separator + "MDU"
                    }
                }
                val destFileName: String =
                    MediaStoreExternal_RelativePath_Movies + File.separator + doc
                mDriveServiceHelper!!.saveShortFileVideo(destFileName)
            } else {
                if (IsSaveOnExternal) {
                    if (LastExUriFile != null) {
                        val LastExUriFileString: String = LastExUriFile.toString()
                        try {
                            JobService.enqueueWork(
                                mDriveServiceHelper!!.mContext,
                                mDriveServiceHelper!!.mServiceResultReceiver,
                                mDriveServiceHelper!!.mDriveService,
                                LastExUriFileString,
                                mDriveServiceHelper!!.folderID,
                                "action.UPLOAD_VIDEO_URI"
                            )
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }
                } else {
                    val root = Environment.getExternalStorageDirectory().toString()
                    var destFileName = root + File.separator + "MDU"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        destFileName =
                            Environment.getExternalStorageDirectory()
                                .toString() + File.separator + Environment.DIRECTORY_MOVIES +
                                    File.separator + "MDU"
                    }
                    destFileName += File.separator + doc

                    mDriveServiceHelper!!.saveShortFileVideo(destFileName)
                }
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", ex.toString())
        }
    }

    /**
     * A 200 ms vibration, at most once per 1.5 s. From Android O it uses a one-shot
     * VibrationEffect.
     */
    fun VibrateMeInternal() {
        if (SystemClock.elapsedRealtime() - mLastVibrateTime < 1500) {
            return
        }
        mLastVibrateTime = SystemClock.elapsedRealtime()

        try {
            val vibrator = mContext!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot((200).toLong(), VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate((200).toLong())
            }
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "Cannot Vibratre:$ex")
        }
    }

    /**
     * The sound passed the threshold (state 50): recording starts as it does on motion. With
     * recording off there is nothing to record, and detection goes on as after a clip.
     */
    fun onAudioTriggered() {
        if (IsRecordVideoOnMotion && IsOpenCV && !IsUseOldMotionDetectionRecordingSystem) {
            // The armed recorder starts as on motion; if motion started it, nothing more happens.
            if (Detection_State == 50) startArmedRecording()
        } else if (IsRecordVideoOnMotion) {
            startRecordingVideoOldSystem()
        } else {
            Detection_State = 10
            startPreview()
        }
        // The detector is reset in every branch, so motion from before the sound is not reported
        // again.
        detector?.IsSetMovement()
    }

    /**
     * Detection without OpenCV starts (10 to 20) once the preview has settled for 1.5 s, as the
     * OpenCV path trains its model first.
     */
    fun startTimerCountDownSleep() {
        handler.postDelayed({
            // If the user stopped detection during the 1.5 s, the state is no longer 10 and
            // nothing starts.
            if (Detection_State == 10) {
                changeDetectionState(this)
            }
        }, 1500L)
    }

    /**
     * No thermal countdown runs on this camera.
     */
    fun startTimerCountDownThermal() {
    }

    /**
     * Closing releases the camera for the next createCaptureSession; the field is cleared so later
     * callers skip the close.
     */
    fun closePreviewSession() {
        if (mPreviewCaptureSession != null) {
            mPreviewCaptureSession!!.close()
            mPreviewCaptureSession = null
        }
    }

    /**
     * Stores the context before super, so code run while attaching can use mContext.
     */
    override fun onAttach(context: Context) {
        mContext = context
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (mContext==null) {
            mContext=context
        }
        // The AtomicBoolean gates are created here, before any listener that uses them can be
        // registered.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext!!)
        setHasOptionsMenu(true)
        IsLoading = AtomicBoolean(false)
        mProcessing = AtomicBoolean(false)
    }

    /**
     * The preview menu is shown only when OpenCV detection is off, because its items configure the
     * non-OpenCV detector.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        if (!mSharedPreferences.getBoolean("chkisopencv", true)) inflater.inflate(
            R.menu.previewmenu,
            menu
        )
        mainMenu = menu
    }

    /**
     * Maps the preview buffer onto the view. Only in landscape (rotation 90 or 270) is the buffer
     * fitted, scaled to cover the view and rotated by 90 * (rotation - 2): ROTATION_90 gives -90
     * and ROTATION_270 gives 90. In portrait the identity matrix is set.
     */
    fun configureTransform(
        viewWidth: Int, viewHeight: Int
    ) {
        val activity = activity
        if (null == mTextureView || null == mPreviewSize || null == activity) {
            return
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // The buffer rect uses height as width because the sensor buffer is landscape while the
        // comparison is made against the rotated view.
        val bufferRect = RectF(
            0f, 0f, mPreviewSize!!.height.toFloat(),
            mPreviewSize!!.width.toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / mPreviewSize!!.height,
                viewWidth.toFloat() / mPreviewSize!!.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)
        }
        mTextureView!!.setTransform(matrix)
    }

    /**
     * Creates a JPEG document in the picked tree and stores its URI in LastExUriFile. It returns
     * null when no tree is stored. After Android Q the name starts with "kimg_" instead of "img_".
     */
    @Throws(IOException::class)
    fun createExternalImageFileName(): DocumentFile? {
        val timeStamp: String = SimpleDateFormat("yyyyMM-dd HH:mm:ss:SSS", Locale.US).format(
            Date()
        )
        var imageFileName = String.format("img_%s", timeStamp)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            imageFileName = String.format("kimg_%s", timeStamp)
        }
        val dirLast = mSharedPreferences.getString("UriDir", "")
        if (dirLast != null) {
            if (dirLast == "") {
                return null
            } else {
                val uriTree = Uri.parse(dirLast) ?: return null
                val lastExTreeUri = DocumentFile.fromTreeUri(mContext!!, uriTree)!!
                val file = lastExTreeUri.createFile("image/jpeg", "$imageFileName.jpg")
                LastExUriFile = file!!.uri
                return file
            }
        }
        return null
    }

    /**
     * Returns a path in Ex_DIRECTORY such as "img_<yyyy-MM-dd-HH-mm-ss-SSS>.jpg". Nothing is
     * created on disk until a stream is opened on it.
     */
    @Throws(IOException::class)
    fun createImageFileName(): File {
        val timeStamp: String =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(Date())
        val imageFileName = String.format("img_%s", timeStamp)
        return File("$Ex_DIRECTORY/$imageFileName.jpg")
    }

    /**
     * Display name for MediaStore rows, with millisecond resolution, so two saves in the same
     * millisecond get the same name.
     */
    fun createImageFileNameQ(): String {
        val timeStamp: String = SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss-SSS"
        ).format(Date())
        val imageFileName = String.format("img_%s", timeStamp)
        return "$imageFileName.jpg"
    }

    /**
     * Second-resolution stamp with an "MDU-" prefix, so two clips started in the same second get
     * the same name.
     */
    val dateStamp: String
        get() {
            val timeStamp: String = SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss"
            ).format(Date())
            return String.format("MDU-%s", timeStamp)
        }

    /**
     * Scales by an independent factor per axis with no filtering, so the aspect ratio can change.
     * Example: 1080x2220 to 480x640 scales by about 0.444 and 0.288.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap? {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height,
            matrix, false
        )
        return resizedBitmap
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mContext==null) {
            mContext=context
        }
        // Preferences are read again here because the view can be created before onCreate's
        // assignment on some paths.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext!!)
        return inflater.inflate(R.layout.camera_video, container, false)
    }

    /**
     * Teardown: the state goes to 0 first, so frame callbacks still running stop acting. Then
     * recording stops, the session, device, reader and recorder are closed, the background thread
     * quits, the audio sensor stops, the detector is dropped and the alert stops.
     */
    override fun onPause() {
        Detection_State = 0
        Log.e(TAG, "Detection state changed::2485$Detection_State")
        super.onPause()
        if (activity != null) {
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    chronometer.stop()
                    chronometer.visibility = View.INVISIBLE
                    txtoverlay.text = ""
                    imgprocessed.setImageBitmap(null)
                }
            })
        }
        StopRecording()
        if (activity != null) {
            activity!!.runOnUiThread(ClearPreviewRunnable(this))
        }
        mStillImageButton.setBackgroundResource(R.drawable.button_bg_round)
        try {
            try {
                mCameraOpenCloseLock.lock()
                if (null != mPreviewCaptureSession) {
                    mPreviewCaptureSession!!.close()
                    mPreviewCaptureSession = null
                }
                if (null != mCameraDevice) {
                    mCameraDevice!!.close()
                    mCameraDevice = null
                }
                if (null != mImageReader) {
                    mImageReader!!.close()
                    mImageReader = null
                }
                if (null != mMediaRecorder) {
                    mMediaRecorder!!.release()
                    mMediaRecorder = null
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        } finally {
            // Unlocking only when this thread holds the lock avoids an
            // IllegalMonitorStateException when lock() was never reached.
            if (mCameraOpenCloseLock.isHeldByCurrentThread) {
                mCameraOpenCloseLock.unlock()
            }
        }
        if (null != mBackgroundHandlerThread) {
            try {
                // quit drops pending posts. Later posts fail and return false, and the frame
                // listeners treat that as "close the image and release the gate".
                mBackgroundHandlerThread!!.quit()
                mBackgroundHandlerThread = null
                mBackgroundHandler = null
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        StopAudioSensorThread()
        if (mCameraOpenCloseLock.isHeldByCurrentThread) {
            mCameraOpenCloseLock.unlock()
        }
        if (detector != null) {
            detector = null
        }
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
        }
    }

    /**
     * When the recorder reports its maximum duration, detection restarts in state 10 and the clip
     * is finalized.
     */
    override fun onInfo(mr: MediaRecorder, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Detection_State = 10
            Log.e(TAG, "Detection state changed::3454$Detection_State")
            startPreview()
            StopRecording()
            if (mRecordCaptureSession != null) {
                mRecordCaptureSession!!.close()
                mRecordCaptureSession = null
            }
        }
    }

    /**
     * mContext becomes null here, so calls after detaching that use mContext!! throw.
     */
    override fun onDetach() {
        super.onDetach()
        mContext = null
    }

    /**
     * Handles the four preview menu dialogs: algorithm, autofocus mode, pixel threshold and
     * timeout between images. Each one stores its choice in preferences and rebuilds the detector.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val activity = activity ?: return true
        when (item.itemId) {
            R.id.previewmenu_algo -> {
                val builder = AlertDialog.Builder(this.activity!!)
                val arrayAlgo = resources
                    .getStringArray(R.array.listMotionAlgorithmOptions)
                builder.setTitle("Algorithm\r\nSeconfd")
                builder.setSingleChoiceItems(
                    arrayAlgo, motiondetectionalgo
                ) { di, newgetpos ->
                    val selectedalgo = arrayAlgo[newgetpos]
                    // The chosen index is stored as text because onResume reads
                    // "settings_motion_algorithm" with getString.
                    motiondetectionalgo = newgetpos
                    mSharedPreferences.edit()
                        .putString("settings_motion_algorithm", newgetpos.toString()).commit()
                    InitDetector()
                    if (di != null) {
                        try {
                            di.dismiss()
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
            R.id.previewmenu_autofocus_motion -> {
                try {
                    val prefs = androidx.preference.PreferenceManager
                        .getDefaultSharedPreferences(mContext!!)
                    val i = prefs.getString("listprefCamera", "0")!!.toInt()
                    val autofocus_reference = mSharedPreferences
                        .getString("listprefMotiondetectionAutoFocusMode", "continuous-picture")
                    var items: Array<CameraAutofocusItem>?
                    try {
                        items = BVRCameraManager.deserialize(prefs.getString("CameraAutofocusListKey", "")) as Array<CameraAutofocusItem>
                    } catch (e: Exception) {
                        Log.e(TAG, "BVRCamaeraManager::GetAutofocus::" + e.toString())
                        items = null
                    }
                    val listNameItem: MutableList<CharSequence> = ArrayList()
                    for (k in items!!.indices) {
                        listNameItem.add(items[k]!!.Key.toString())
                    }
                    val itemsNamesList = listNameItem.toTypedArray()
                    val listDespItem: MutableList<CharSequence> = ArrayList()
                    for (k in items.indices) {
                        listDespItem.add(items[k]!!.Description)
                    }
                    val despNamesList = listDespItem.toTypedArray()
                    // Map the stored focus mode name to the camera2 autofocus mode used as list key
                    val autofocusMode: String
                    // Maps the stored mode name to the camera2 AF constant used as the list key,
                    // to preselect the current item. "infinity", "fixed" and unknown names
                    // preselect CONTINUOUS_VIDEO.
                    when (autofocus_reference!!) {
                        "continuous-video" -> {
                            autofocusMode =
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO.toString()
                        }
                        "continuous-picture" -> {
                            autofocusMode =
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE.toString()
                        }
                        "auto" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_AUTO
                                .toString()
                        }
                        "infinity" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                .toString()
                        }
                        "fixed" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                .toString()
                        }
                        "noautofocus" -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_OFF
                                .toString()
                        }
                        else -> {
                            autofocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                                .toString()
                        }
                    }
                    var selectedItemIndex = 0
                    var inc = 0
                    Log.e(TAG, "TEST  autofocus snapshot reference:$autofocus_reference")
                    for (item_value in itemsNamesList) {
                        if (autofocusMode == item_value) {
                            Log.e(TAG, "Auto:Selecetd:$item_value")
                            selectedItemIndex = inc
                        }
                        inc++
                    }
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Auto focus Image capture")
                    builder.setSingleChoiceItems(despNamesList, selectedItemIndex) { di, newgetpos ->
                        val selectedItemstring = itemsNamesList[newgetpos] as String
                        // The stored value is the item's Key as text, not the description the user
                        // saw.
                        mSharedPreferences.edit()
                            .putString("listprefMotiondetectionAutoFocusMode", selectedItemstring).commit()
                        InitDetector()
                        if (di != null) {
                            try {
                                if ((di as Dialog?)!!.isShowing) {
                                    di.dismiss()
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, e.toString())
                            }
                        }
                    }
                    val alert = builder.create()
                    alert.show()
                } catch (e: Exception) {
                    Log.e(TAG, e.toString())
                }
            }
            R.id.previewmenu_threshold -> {
                val builder = AlertDialog.Builder(activity)
                val arraythreshold = resources
                    .getStringArray(R.array.listMotionPixelThresholdOptions)
                var selectedThreshold = 0
                if (arraythreshold != null) {
                    val currentthreshod =
                        mSharedPreferences.getString("listMotionPixelThreashold", "25")!!.toInt()
                    // A stored 0 stands for the first option; any other value is looked up in the
                    // list by the field's current value.
                    if (currentthreshod == 0) {
                        selectedThreshold = 0
                    } else {
                        var inc = 0
                        var index = 0
                        for (item in arraythreshold) {
                            if (motionPixelThreashold.toString() == item) {
                                index = inc
                            }
                            inc++
                        }
                        selectedThreshold = index
                    }
                }
                builder.setTitle("Threshold")
                builder.setSingleChoiceItems(
                    arraythreshold, selectedThreshold
                ) { di, newgetpos ->
                    val selectedthresold = arraythreshold[newgetpos]
                    // The first option stores "0" and uses 25 as the active threshold; any other
                    // option is used as given.
                    if (newgetpos != 0) {
                        motionPixelThreashold = selectedthresold.toInt()
                        mSharedPreferences.edit()
                            .putString("listMotionPixelThreashold", selectedthresold).commit()
                    } else {
                        motionPixelThreashold = 25
                        mSharedPreferences.edit().putString("listMotionPixelThreashold", "0")
                            .commit()
                    }
                    InitDetector()
                    if (di != null) {
                        try {
                            di.dismiss()
                        } catch (e: Exception) {
                            Log.e(TAG, e.toString())
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
            R.id.previewmenu_timeout_betweencapture -> {
                val currenttTimeoutString =
                    mSharedPreferences.getString("listMotionTimeout", "1000")
                val currentTimeout = currenttTimeoutString!!.toInt()
                val builder = AlertDialog.Builder(activity)
                val arrayTimeout = resources
                    .getStringArray(R.array.listMotionTimeoutOptions)
                var currentIndex = 0
                if (arrayTimeout != null) {
                    val currenttTimeout =
                        mSharedPreferences.getString("listMotionTimeout", "1000")!!.toInt()
                    var inc = 0
                    var index = 0
                    for (item in arrayTimeout) {
                        if (currentTimeout.toString() == item) {
                            index = inc
                        }
                        inc++
                    }
                    currentIndex = index
                }
                builder.setTitle("Timeout between images")
                builder.setSingleChoiceItems(
                    arrayTimeout, currentIndex
                ) { di, newgetpos ->
                    val selectedTimeout = arrayTimeout[newgetpos]
                    // The new timeout is stored, but the cached isFastertimeout keeps its earlier
                    // value once it has been read.
                    mSharedPreferences.edit()
                        .putString("listMotionTimeout", selectedTimeout).commit()
                    InitDetector()
                    if (di != null) {
                        try {
                            if ((di as Dialog?)!!.isShowing) {
                                di.dismiss()
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "public void onClick::" + e.toString())
                        }
                    }
                }
                val alert = builder.create()
                alert.show()
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to EasyPermissions, which calls the granted or denied callbacks and
        // reruns @AfterPermissionGranted methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Only a permanent denial opens the app settings screen; a plain denial does nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    /**
     * Taps closer than 500 ms to the previous double tap are ignored, so one gesture toggles the
     * brightness only once.
     */
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (SystemClock.elapsedRealtime() - mLastDoubleTap < 500) {
            return true
        }
        mLastDoubleTap = SystemClock.elapsedRealtime()
        RotateDimDisplay()
        return true
    }

    /**
     * Reloads every setting from preferences, starts the background thread, rebuilds the detector
     * and opens the camera. It then sets up Drive when an upload option is on, loads OpenCV and,
     * in face mode, loads the cascade.
     */
    override fun onResume() {
        super.onResume()
        this.Detection_State = 0

        IsOpenCV = mSharedPreferences.getBoolean("chkisopencv", true)
        IsOpenCVDonotFlipOverlay = mSharedPreferences.getBoolean("chkopencvdonotflipoverlay", true)
        IsOpenCVRectangles = mSharedPreferences.getBoolean("chkopencvrectangles", true)

        IsAudioSensorActive = mSharedPreferences.getBoolean("chkaudiosensorActive", false)

        mSharedPreferences.getBoolean("chkmotionbypassacc", false)
        IsUploadingToGoogleDriveOfImages = mSharedPreferences.getBoolean("checkBoxBackupGoogleDriveImages", true)
        IsUploadingToGoogleDriveOfVideos = mSharedPreferences.getBoolean("checkBoxBackupGoogleDriveVideos", false)
        IsSaveOnExternalMediaStore = mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false)
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false)
        IsMotionSaveMaxResImages = mSharedPreferences.getBoolean("chkmotionmaxresolutionimage", false)
        IsNightModeEnabled = mSharedPreferences.getBoolean("checkBoxNightVision", false)
        SaveMotionBMP = mSharedPreferences.getBoolean("chkmotiondrawonimage", false)


        //Advance Preferences
        motionSensetivityFromSeek = mSharedPreferences.getInt("settings_motionsensetive2", 15000)
        motiondetectionalgo =
            mSharedPreferences.getString("settings_motion_algorithm", "0")!!.toInt()
        recordingmaxtime = mSharedPreferences.getString("listprefMaxtime", "15000")!!.toInt()

        savingImageOpenCVTimout =
            mSharedPreferences.getString("listOpenCVSnapshotTimeout", "1000")!!.toInt()

        timeoutBetweenUpload = mSharedPreferences.getString("settings_drive_image_timeout", "1000")!!.toInt().toLong()

        motionPixelThreashold =
            mSharedPreferences.getString("listMotionPixelThreashold", "25")!!.toInt()

        // A non-numeric value throws here, since toInt is not guarded.
        Rotate = mSharedPreferences.getString("listprefOrientation", "90")!!.toInt()

        alertsound = mSharedPreferences.getString("settings_alertsounds", "none")

        IsRecordVideoOnMotion = mSharedPreferences.getBoolean("chkmotionrecordvideo", false)
        IsSaveImagesOnMotion = mSharedPreferences.getBoolean("chkmotionsaveimages", true)
        IsVibrateOnMotion = mSharedPreferences.getBoolean("chkmotionvibrate", false)
        zoomLevel = mSharedPreferences.getFloat("ZoomPreview", 1f)

        if (alertsound != "none") {
            // The sound is looked up by name among the raw resources; an unknown name gives id 0.
            val resID = resources.getIdentifier(alertsound, "raw", mContext!!.packageName)
            mediaPlayer = MediaPlayer.create(mContext, resID)
            mediaPlayer?.isLooping = false
        }

        IsUseOldMotionDetectionRecordingSystem =
            mSharedPreferences.getBoolean("chkmotionusetheoldsystem", false)
        motionSensetivityOpenCV =
            (3000 * motionSensetivityFromSeek) / 15000

        val algonum = mSharedPreferences.getString("listOpenCVAlgorithm", "0")
        try
        {
            BackgroungAlgorithm = algonum!!.toInt()
        }
        catch (e: Exception)
        {
            Log.e("motiondetectionTAG", e.toString())
        }

        val Dilationrep = mSharedPreferences.getString("listOpenCVDialationRep", "2")
        try
        {
            dialtionRep = Dilationrep!!.toInt()
        }
        catch (e: Exception)
        {
            Log.e("motiondetectionTAG", e.toString())
        }

        val faceSize = mSharedPreferences.getString("listOpenCVfaceDetectionfaceSize", "5")
        try
        {
            opencvfacesize = faceSize!!.toInt()
        }
        catch (e: Exception)
        {
            Log.e("motiondetectionTAG", e.toString())
        }

        // The thread is created only when there is none, so a resume without a pause does not
        // start a second one.
        if (mBackgroundHandler == null) {
            mBackgroundHandlerThread = HandlerThread("MotionDetectionThread")
            mBackgroundHandlerThread!!.start()
            mBackgroundHandler = android.os.Handler(mBackgroundHandlerThread!!.looper)
        }
        mCameraId = mSharedPreferences.getString("listprefCamera", "0")!!
        if (mgr == null) {
            mgr = BVRCamera2APIManager(mContext)
        }
        val intid = mCameraId.toInt()
        try {
            IsSelfieCamera = mgr!!.GetSelfieCameraId(intid)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "cant decide if selfie camera" + ex.toString())
        }

        // The detector exists before the camera opens, so the first frames have something to feed.
        InitDetector()

        // If the surface already exists the camera opens now; otherwise the listener opens it when
        // the surface appears.
        if (mTextureView != null && mTextureView!!.isAvailable()) {
            cameraWidth = mTextureView!!.width
            cameraHeight = mTextureView!!.height
            openCameraWithPermission()

        } else {
            mTextureView!!.surfaceTextureListener = mSurfaceTextureListener
        }

        faceDetectionMode = mSharedPreferences.getBoolean("chkopencvfacedetectionenabled", false)


        if (IsUploadingToGoogleDriveOfVideos || IsUploadingToGoogleDriveOfImages) {
            // Asks for the drive.file scope only, which covers files this app creates or opens.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
                .requestEmail()
                .build()
            mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso)
            account = GoogleSignIn.getLastSignedInAccount(mContext)
            if (account != null) {
                val credential = GoogleAccountCredential.usingOAuth2(
                    mContext, setOf("https://www.googleapis.com/auth/drive.file")
                )
                credential.selectedAccount = account!!.account

                val googleDriveService = Drive.Builder(
                    NetHttpTransport(),
                    GsonFactory(),
                    credential
                ).setRootUrl(mSharedPreferences.getString("settings_drive_rooturl", Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(mContext!!.getString(R.string.app_name_drive))
                    .build()
                mDriveServiceHelper = DriveServiceHelper(googleDriveService, mContext)

                // The helper keeps the folder id it finds. An empty id on success means the login
                // failed and the account is signed out; a failure is only logged.
                mDriveServiceHelper!!.GetFolderIdFromDrive()
                    .addOnSuccessListener(CameraFragmentSuccessListener(this))
                    .addOnFailureListener(CameraFragmentFailureListener(this))
            }
        }

        // initDebug loads the OpenCV library bundled with the app. If that fails, the code binds
        // to the OpenCV manager service and, when binding fails, starts its installation.
        if (!OpenCVLoader.initDebug()) {
            // bind to the OpenCV Manager service, installing it if binding fails
            val context = mContext!!
            val loaderCallback = mLoaderCallback
            val helper = AsyncServiceHelper(context, loaderCallback)
            val intent = Intent("org.opencv.engine.BIND")
            intent.setPackage("org.opencv.engine")
            if (!context.bindService(intent, helper.mServiceConnection, Context.BIND_AUTO_CREATE)) {
                context.unbindService(helper.mServiceConnection)
                AsyncServiceHelper.InstallService(context, loaderCallback)
            }
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }


        if (faceDetectionMode) {
            try {
                // load cascade file from application resources
                val iss: InputStream = getResources().openRawResource(R.raw.lbpcascade_frontalface)
                val cascadeDir: File = mContext!!.getDir("cascade", Context.MODE_PRIVATE)
                val mCascadeFile = File(cascadeDir, "lbpcascade_frontalface.xml")
                val os = FileOutputStream(mCascadeFile)
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (iss.read(buffer).also { bytesRead = it } != -1) {
                    os.write(buffer, 0, bytesRead)
                }
                iss.close()
                os.close()

                cascadeClassifier = CascadeClassifier(mCascadeFile.absolutePath)
                // Example: a frame height of 480 with face size 5 sets the minimum face to 96
                // pixels.
                absoluteFaceSize = mImageMotionDetectionOpenCVSize.height / opencvfacesize
            } catch (e: Exception) {
                Log.e("OpenCVActivity", "Error loading cascade", e)
                ToastMe("Fail to load face detction")
                faceDetectionMode = false
            }
        }
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (mContext == null) {
            mContext = context
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        // The camera's legacy status decides below whether the seekbar value is scaled.
        IsLegacy = CameraUtils.IsLegacy(mContext)
        imgprocessed = view.findViewById(R.id.processed)

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        mVideoFolder = File(Ex_DIRECTORY)
        if (!mVideoFolder.exists()) {
            mVideoFolder.mkdirs()
        }
        mImageFolder = File(Ex_DIRECTORY)

        if (!mImageFolder.exists()) {
            mImageFolder.mkdirs()
        }

        mTextureView = view.findViewById(R.id.textureView)
        // Replaced below by the zoom and double-tap listener.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                view.performClick()
                throw NullPointerException()
            }
        })

        mTrackingOverlay = view.findViewById(R.id.tracking_overlay)
        txtmessage = view.findViewById(R.id.txtmessage)
        chronometer = view.findViewById(R.id.chronometer)

        motionSensetivityFromSeek =
            mSharedPreferences!!.getInt("settings_motionsensetive2", 15000)
        seekMotion = view.findViewById(R.id.seekoverlay)
        txtoverlay = view.findViewById(R.id.txtoverlay)
        // The seekbar shows the stored sensitivity before any change.
        seekMotion.setProgress(motionSensetivityFromSeek)
        txtoverlayseekbar = view.findViewById(R.id.txtoverlayseekbar)
        txtoverlayseekbar.setText(Math.round(motionSensetivityFromSeek.toFloat()).toString())
        // Each change stores the value and updates the OpenCV area and the detector threshold.
        // Example: progress 10000 on a non-legacy camera sets the threshold to 22500 and the area
        // to 2000; progress 1500 sets the threshold to 1500 and the area to 300.
        seekMotion.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                motionSensetivityFromSeek = progress
                mSharedPreferences!!.edit().putInt("settings_motionsensetive2", progress).apply()
                txtoverlayseekbar.setText(motionSensetivityFromSeek.toString())
                val MotionSeekbarImp =
                    motionSensetivityFromSeek
                var sensetivity = progress

                if (progress > 2000) {
                    if (!IsLegacy) sensetivity = (sensetivity * 2.25f).toInt()
                }
                else sensetivity = MotionSeekbarImp
                motionSensetivityOpenCV =
                    MotionSeekbarImp * 3000 / 15000
                if (detector != null) {
                    detector!!.detector.SetThreshold(sensetivity)
                } else {
                    ToastMe("Restarting motion detector")
                    InitDetector()
                }
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })

        //Pinch to zoom and double tap
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                view.performClick()
                if (characteristics != null) {
                    try {
                        if (characteristics!![CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE] == null) return false
                        if (event.getPointerCount() == 2) {
                            //Multi touch.
                            val x = event.getX(0) - event.getX(1)
                            val y = event.getY(0) - event.getY(1)
                            val currentFingerSpacing = sqrt((x * x + y * y).toDouble()).toFloat()
                            var delta = 0.05f
                            // The first two-finger event only records the spacing, because there
                            // is nothing to compare it with yet.
                            if (fingerSpacing != 0f) {
                                if (currentFingerSpacing > fingerSpacing) {
                                    // Near the limit the step shrinks; for example, zoom 3.98 with
                                    // a maximum of 4 steps by 0.02 to reach exactly 4.
                                    if ((maximumZoomLevel - zoomLevel) <= delta) delta =
                                        (maximumZoomLevel - zoomLevel)
                                    zoomLevel += delta
                                } else if (currentFingerSpacing < fingerSpacing) {
                                    if ((zoomLevel - delta) < 1f) delta = zoomLevel - 1f
                                    zoomLevel -= delta
                                }
                                SetZoom(mPreviewRequestBuilder, zoomLevel)
                                mSharedPreferences!!.edit()
                                    .putFloat("ZoomPreview", zoomLevel).apply()
                            }
                            fingerSpacing = currentFingerSpacing
                            // The new crop is applied by re-issuing the repeating request on the
                            // current preview session.
                            mPreviewCaptureSession!!.setRepeatingRequest(
                                mPreviewRequestBuilder!!.build(),
                                null,
                                mBackgroundHandler
                            )
                        } else {
                            //Single finger touch
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // The first tap ever only records its time.
                                if (mLastDoubleTap == 0L) mLastDoubleTap =
                                    elapsedRealtime() else {
                                    val SecondTap = elapsedRealtime()
                                    if (SecondTap - mLastDoubleTap < 500) {
                                        RotateDimDisplay()
                                    }
                                    mLastDoubleTap = elapsedRealtime()
                                }
                            }
                            return true
                        }
                    } catch (ignored: Exception) {
                    }
                }
                return true
            }
        })

        txtZoom = view.findViewById(R.id.txtzoom)
        // Created here, before any save can be attempted.
        IsStillSaving = AtomicBoolean(false)
        val swfaster = view.findViewById<SwitchCompat>(R.id.swfaster)

        // Initialize a new Paint instance to draw the Rectangle
        paint = Paint()
        paint.setColor(Color.rgb(255, 0, 0))
        paint.setStrokeWidth(15f)
        paint.setStyle(Paint.Style.STROKE)
        textpaint = Paint()
        textpaint.setColor(Color.RED)
        textpaint.setTextSize(40f)


        //Button
        mStillImageButton = view.findViewById(R.id.video)
        // The button works as a toggle driven by Detection_State. From 10 or 20 it stops
        // detection; from 40 or 50 it stops the clip. From any other state (0, 60, 70) it starts
        // detection.
        mStillImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                when (Detection_State) {
                    10, 20 -> {
                        //ENDED
                        Detection_State = 60
                        Log.e(
                            "motiondetectionTAG",
                            "Detection state changed::2196$Detection_State"
                        )
                        StopAudioSensorThread()
                        clearTrackingOverlay(this@CameraFragment)
                        // Cleared so the contour overlay has no frame left to draw on.
                        FirstFrame = null
                        chronometer.stop()
                        chronometer.visibility =
                            View.INVISIBLE
                        txtoverlay.text = ""
                        if (activity != null) activity!!.runOnUiThread(
                            ClearPreviewRunnable(
                                this@CameraFragment
                            )
                        )
                        clearTrackingOverlay(this@CameraFragment)
                        mStillImageButton.setBackgroundResource(R.drawable.button_bg_round)
                        imgprocessed!!.setImageBitmap(null)
                        // State 60 makes startPreview leave out the image reader target, so frames
                        // stop reaching detection.
                        startPreview()
                    }
                    40,50 -> {
                        //STOP RECORDING
                        if (Detection_State == 50) {
                            //this was in case you clicked it while in @50
                            DeleteFileAfterErrorAndResetMembers()
                        }
                        Detection_State = 60
                        Log.e(
                            "motiondetectionTAG",
                            "Detection state changed::2211$Detection_State"
                        )
                        StopRecording()
                        clearTrackingOverlay(this@CameraFragment)
                        StopAudioSensorThread()
                        chronometer.stop()
                        chronometer.visibility =
                            View.INVISIBLE
                        txtoverlay.text = ""
                        if (activity != null) activity!!.runOnUiThread(
                            ClearPreviewRunnable(
                                this@CameraFragment
                            )
                        )
                        mStillImageButton.setBackgroundResource(R.drawable.button_bg_round)
                        imgprocessed!!.setImageBitmap(null)
                        startPreview()
                    }
                    else -> {
                        //START DETECTING
                        Detection_State = 10
                        Log.e("motiondetectionTAG", "Detection state changed::2234" + Detection_State)
                        mStillImageButton.setBackgroundResource(R.drawable.button_bg_stop_round)
                        clearTrackingOverlay(this@CameraFragment)
                        if (IsRecordVideoOnMotion && IsOpenCV && !IsUseOldMotionDetectionRecordingSystem) {
                            // The new recording system arms a recorder now, so motion only has to
                            // start it.
                            startRecordingVideo(this@CameraFragment)
                        } else {
                            startPreview()
                        }
                    }
                }
            }
        })
    }

    /**
     * Runs on the background thread for each sampled JPEG frame. Face mode runs the cascade;
     * otherwise the frame goes through subtraction, blur, threshold, erosion, dilation and area
     * filtering. A hit may save the frame, update the overlay and start or arm recording.
     */
    fun processOpenCV(previewFrame: Mat, byteArray: ByteArray) {
        if (!IsInit) {
            IsInit = true
            if (BackgroungAlgorithm == 0) {
                // MOG2 with default settings marks shadows as 127 in the mask; the threshold below
                // turns them into foreground.
                sub = Video.createBackgroundSubtractorMOG2()
            } else {
                sub = Video.createBackgroundSubtractorKNN()
            }
            mFGMask = Mat()
            whiteFrame = Mat()
            frameDelta = Mat()
            threshold = Mat()
        }
        var contourFound = false
        if (faceDetectionMode) {
            val faces = MatOfRect()
            val rgbFrame = Mat()
            // imdecode produced BGR, and the cascade runs on this RGB copy.
            Imgproc.cvtColor(previewFrame, rgbFrame, Imgproc.COLOR_BGR2RGB)
            // Scale factor 1.1 per pyramid step, at least 2 neighbouring hits, minimum face
            // absoluteFaceSize square, no maximum size.
            if (cascadeClassifier != null) cascadeClassifier!!.detectMultiScale(
                rgbFrame,
                faces,
                1.1,
                2,
                Objdetect.CASCADE_SCALE_IMAGE,
                org.opencv.core.Size(absoluteFaceSize.toDouble(), absoluteFaceSize.toDouble()),
                org.opencv.core.Size()
            )
            contourFound = faces.toArray().size > 0
            if (contourFound) {
                facesArray = faces.toArray()
            }
        } else {
            // A learning rate of -1 lets OpenCV choose the rate automatically while the model
            // settles; detection starts after 1.5 s.
            if (elapsedRealtime() < mStartDetectionTime + 1500) {
                // Only feed the background model during the first 1.5 seconds of detection.
                sub!!.apply(previewFrame, frameDelta, -1.0)
                mProcessing.set(false)
                return
            }
            // A high rate makes the model adapt fast, so an object that stops moving soon blends
            // into the background and stops triggering.
            val learningRate =
                0.4

            // Model Background
            sub!!.apply(previewFrame, frameDelta, learningRate)

            // Remove noise for better approximation of blobs
            try {
                // A 9x9 Gaussian blur smooths pixel noise before thresholding.
                Imgproc.GaussianBlur(frameDelta, frameDelta, org.opencv.core.Size(9.0, 9.0), 0.0)

                // Any mask value above 25 becomes 255 and the rest 0, leaving a binary image for
                // contour search.
                Imgproc.threshold(frameDelta, frameDelta, 25.0, 255.0, Imgproc.THRESH_BINARY)

                val element: Mat =
                    Imgproc.getStructuringElement(Imgproc.MORPH_RECT, org.opencv.core.Size(5.0, 5.0))
                // Erosion with a 5x5 rectangle removes specks smaller than the element; the
                // dilation passes then grow and join the remaining blobs.
                Imgproc.erode(frameDelta, frameDelta, element)

                for (i in 0 until dialtionRep) {
                    Imgproc.morphologyEx(frameDelta, frameDelta, Imgproc.MORPH_DILATE, element)
                }
                mContours.clear() //Does not initialize and re create.
                mFinalContours.clear() // Does not initialize and re create.

                // RETR_EXTERNAL keeps only outer outlines, so holes inside a blob are not counted
                // separately.
                Imgproc.findContours(frameDelta, mContours, Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)

                // Filter per size, disregard small (less than "sensitivity" param) motion on frame.
                for (contour in mContours) {
                    val contourArea = Imgproc.contourArea(contour)
                    // A contour counts when its area is above motionSensetivityOpenCV and below
                    // 25000. With an area threshold of 3000, a 4000 contour is kept, while 2500
                    // and 30000 are dropped.
                    if (contourArea > motionSensetivityOpenCV && contourArea < 25000 && contourArea <= 25000) {
                        mFinalContours.add(contour)
                        contourFound = true
                    }
                }
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", e.toString())
                mProcessing.set(false)
            }
        }
        try {
            if (contourFound) {
                val activity = activity
                if (faceDetectionMode) {
                    // Face mode saves the original JPEG bytes, at most once per
                    // savingImageOpenCVTimout and only when no save is pending.
                    if (IsSaveImagesOnMotion && elapsedRealtime() - mLastImageSaveTime > savingImageOpenCVTimout) {
                        if (IsStillSaving.compareAndSet(false, true)) {
                            mLastImageSaveTime = elapsedRealtime()
                            // Handler() here uses the background thread's looper, so the save runs
                            // on that thread after this frame's work returns.
                            Handler()?.post(object : Runnable {
                                override fun run() {
                                    saveJpegImage(this@CameraFragment, byteArray)
                                }
                            })
                        }
                    }
                } else if (IsOpenCVRectangles) {
                    if (IsSaveImagesOnMotion) {
                        if (elapsedRealtime() - mLastImageSaveTime > savingImageOpenCVTimout) {
                            if (IsStillSaving.compareAndSet(false, true)) {
                                mLastImageSaveTime = elapsedRealtime()
                                Handler()?.post(object : Runnable {
                                    override fun run() {
                                        saveJpegImage(this@CameraFragment, byteArray)
                                    }
                                })
                            }
                        }
                    } else {
                        // With saving off, motion still vibrates and plays the alert.
                        if (IsVibrateOnMotion) {
                            VibrateMeInternal()
                        }
                        SoundAlert()
                    }
                } else {
                    // Kept for the contour-drawing overlay mode, where the contours are drawn on
                    // this frame.
                    FirstFrame = previewFrame.clone()
                }
                // The draw callback triggered by postInvalidate releases mProcessing in its
                // finally. Outside states 20 and 40 the overlay is cleared and the gate released
                // here instead.
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (Detection_State == 20 || Detection_State == 40) {
                            if (mTrackingOverlay != null) {
                                if (mTrackingOverlay!!.getVisibility() != View.VISIBLE) {
                                    mTrackingOverlay!!.setVisibility(View.VISIBLE)
                                }
                                mTrackingOverlay!!.postInvalidate()
                            }
                        } else {
                            clearTrackingOverlay(this@CameraFragment)
                            mProcessing.set(false)
                        }
                    }
                })

                // State 50 means the recorder is armed and waiting: motion starts the recording.
                if (Detection_State == 50 && IsRecordVideoOnMotion) {
                    startArmedRecording()
                } else if (Detection_State == 20 && IsRecordVideoOnMotion && IsUseOldMotionDetectionRecordingSystem) {
                    Detection_State = 50
                    Log.e(
                        "motiondetectionTAG",
                        "Detection state changed::4758$Detection_State"
                    )
                    Log.e("motiondetectionTAG", "Video follwoing Motion started")
                    getActivity()
                    startRecordingVideoOldSystem()
                    ClearOverlayImage()
                } else {
                    Log.e("motiondetectionTAG", "Not started :: Motion Recording started::$Detection_State")
                }
            } else {
                // No motion: the overlay is hidden and the gate released on the UI thread. The
                // next frame is accepted only after that post has run.
                val activity = activity
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        clearTrackingOverlay(this@CameraFragment)
                        if (mTrackingOverlay != null) if (mTrackingOverlay!!
                                .getVisibility() != View.INVISIBLE
                        ) mTrackingOverlay!!.setVisibility(View.INVISIBLE)
                        mProcessing.set(false)
                    }
                })
            }
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", e.toString())
            mProcessing.set(false)
        }
    }

    /**
     * The armed recorder (state 50) starts: the state moves to 40, the chronometer starts on the UI
     * thread, and a stop is scheduled after recordingmaxtime ms. The audio sensor stops until the
     * recorder is armed again.
     */
    fun startArmedRecording() {
        Detection_State = 40
        Log.e(
            "motiondetectionTAG",
            "Detection state changed::4113$Detection_State"
        )
        Log.e("motiondetectionTAG", "Motion Recording started")
        StopAudioSensorThread()
        getActivity()?.runOnUiThread(object : Runnable {
            override fun run() {
                txtmessage.setText("Recording")
                chronometer.visibility =
                    View.VISIBLE
                chronometer.base = elapsedRealtime()
                chronometer.start()
            }
        })
        // The recorder was prepared by startRecordingVideo, so it can start right away.
        mMediaRecorder!!.start()

        if (IsVibrateOnMotion) {
            VibrateMeInternal()
        }
        SoundAlert()

        // Schedules the end of the clip after recordingmaxtime ms.
        RunSchedule(recordingmaxtime)
        ClearOverlayImage()
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: sources, output format, output
     * file (CreateVideoFile), then encoding settings, encoders and prepare. Video is H.264 at 1
     * Mbps and 30 fps, with AAC audio. Any failure is only logged, and the recorder is left
     * unprepared.
     */
    fun setupMediaRecorder() {
        try {
            if (mMediaRecorder == null) {
                mMediaRecorder = MediaRecorder()
            }
            mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE) //Surface
            mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            CreateVideoFile()
            mMediaRecorder!!.setVideoEncodingBitRate(1000000)
            mMediaRecorder!!.setVideoFrameRate(30)
            mMediaRecorder!!.setVideoSize(mVideoSize.width, mVideoSize.height)
            mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mMediaRecorder!!.setOrientationHint(Rotate)
            mMediaRecorder!!.setOnInfoListener(this)
            mMediaRecorder!!.prepare()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", e.toString())
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * Runs on the background thread for one JPEG image. It copies plane 0, decodes it to a BGR
     * Mat, shrinks large frames to 640x480, rotates them for display, closes the image and hands
     * the Mat and bytes to processOpenCV. Every early exit releases mProcessing here.
     */
    @SuppressLint("LogNotTimber")
    inner class MotionProcessNew(val mImage: Image?) : Runnable{
        override fun run() {
            try {
                if(mImage!=null){
                    var mImageBytes:ByteArray?=null
                    try {
                        // A JPEG image has a single plane that holds the whole compressed file.
                        val _bytes: ByteBuffer = mImage!!.planes[0].buffer
                        mImageBytes = ByteArray(_bytes.remaining())
                        _bytes!!.get(mImageBytes);
                        mImageGrab =  Imgcodecs.imdecode(MatOfByte(*mImageBytes), Imgcodecs.IMREAD_COLOR)
                        // Example: a 1920x1080 frame becomes 640x480 and a portrait frame becomes
                        // 480x640, changing the aspect ratio as needed.
                        if (IsMotionSaveMaxResImages || mImageMotionDetectionOpenCVSize.width > 640) {
                            if (mImage.width > mImage.height) {
                                Imgproc.resize(mImageGrab, mImageGrab, org.opencv.core.Size(640.0, 480.0));
                            } else {
                                Imgproc.resize(mImageGrab, mImageGrab, org.opencv.core.Size(480.0, 640.0));
                            }
                        }
                        if (mImageGrab != null) if (IsOpenCVDonotFlipOverlay) {
                            // Rotate 90 turns a 640x480 frame into 480x640; 270 rotates the other
                            // way and mirrors. Any other Rotate value leaves the frame as it was.
                            if (Rotate == 90) Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_CLOCKWISE)
                            else if (Rotate == 270) {
                                Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_COUNTERCLOCKWISE)
                                Core.flip(mImageGrab, mImageGrab, 1)
                            }
                        } else {
                            if (Rotate == 90) Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_COUNTERCLOCKWISE)
                            else if (Rotate == 270) {
                                Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_CLOCKWISE)
                                Core.flip(mImageGrab, mImageGrab, 1)
                            }
                        }
                    }
                    catch (ex : Exception){
                        Log.e("motiondetectionTAG",ex.toString())
                    }
                    finally{
                        // The image goes back to the reader before processing, since its bytes are
                        // already copied.
                        if(mImage!=null) mImage.close()
                    }


                    // Empty bytes or a failed decode release the gate instead of calling
                    // processOpenCV.
                    if (mImageBytes != null && mImageBytes.size > 0) {
                        if (mImageGrab!=null) {
                            processOpenCV(mImageGrab!!,mImageBytes)
                        }
                        else {
                            mProcessing.set(false)
                        }
                    }
                    else {
                        mProcessing.set(false)
                    }
                }
            } catch (ex: Exception) {
                Log.e("motiondetectionTAG","CameraFragment::MotionProcess::MotionProcessRunnable"+ ex.toString())
                mProcessing.set(false)
            }
        }
    }

    /**
     * Opens the preview session. In state 10 the image reader is included, and configuration
     * starts detection: OpenCV moves to 20 at once, while the detector path waits 1.5 s through
     * the timer. The audio sensor then starts. In OpenCV mode the overlay draw callback is
     * registered as well.
     */
    public fun startPreview() {
        if (null == mCameraDevice || !mTextureView.isAvailable || null == mPreviewSize) {
            return
        }

        closePreviewSession()
        // Every preview restart stops the audio sensor; onConfigured restarts it only when
        // detection is starting.
        StopAudioSensorThread()
        val texture = mTextureView.surfaceTexture!!

        texture.setDefaultBufferSize(mPreviewSize!!.width, mPreviewSize!!.height);
        val previewSurface = Surface(texture)
        try {

            // Night mode needs the MANUAL_SENSOR capability and the manual template. Otherwise the
            // preview template is used and night mode is switched off.
            if (IsNightModeEnabled && IsManuaelEnabled()) { mPreviewRequestBuilder= mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL) }
            else {mPreviewRequestBuilder=
                mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            IsNightModeEnabled=false}


        val _targetlist = ArrayList<Surface>()
        _targetlist.add(previewSurface)
        mPreviewRequestBuilder!!.addTarget(previewSurface)

            // In OpenCV mode the reader is a request target. In the other mode it is only a
            // session output, so those frames reach detection through onSurfaceTextureUpdated.
            if(Detection_State==10) {
                Log.e("motiondetectionTAG","1111")
                if (IsOpenCV) {
                    mPreviewRequestBuilder!!.addTarget(mImageReader!!.surface);
                    Log.e("motiondetectionTAG","1122")
                }
                _targetlist.add(mImageReader!!.surface);
            }
            mCameraDevice!!.createCaptureSession(
                _targetlist,

                object : CameraCaptureSession.StateCallback() {

                    override fun onConfigured(session: CameraCaptureSession) {
                        mPreviewCaptureSession = session

                        try {
                           SetupBuilder(mPreviewRequestBuilder!!)
                            // Starts the 1.5 s training window that processOpenCV checks.
                            mStartDetectionTime=  SystemClock.elapsedRealtime()
                            if (IsOpenCV)  mgr!!.ChooseBestFocusMode2(mPreviewRequestBuilder,characteristics);
                            else mgr!!.ChooseBestFocusMode(mPreviewRequestBuilder,characteristics);
                            mPreviewCaptureSession!!.setRepeatingRequest(
                                mPreviewRequestBuilder!!.build(), null, mBackgroundHandler
                            )
                            if(Detection_State==10) {
                                if (!IsOpenCV) {
                                    detector?.IsSetMovement();
                                    startTimerCountDownSleep();
                                    startTimerCountDownThermal();
                                }
                                else   Detection_State=20;
                                startAudioSensor(this@CameraFragment)

                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG","Preivew::3432::"+ e.toString())
                        }
                    }
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        mPreviewCaptureSession = session
                    }

                    override fun onClosed(session: CameraCaptureSession) {}

                }, null)
        } catch (e: CameraAccessException) {
        } catch (e: Exception) {
            Log.e("motiondetectionTAG",e.toString())

        }
        if (IsOpenCV) {
            if(imgprocessed!=null && imgprocessed!!.visibility==View.VISIBLE){
                activity?.let {
                    if (!it!!.isFinishing) {
                        getActivity()!!.runOnUiThread(object: Runnable {
                            override fun run() {
                                if (imgprocessed != null)
                                    imgprocessed!!.visibility = View.INVISIBLE
                            }
                        } )

                    }
                }
            }
            // Scales the 640x480 (or 480x640 in portrait) detection coordinates to the view.
            // Example: a 1080x2220 portrait view gives 2.25 across and about 3.47 down, so a box
            // at x = 100 is drawn at 225.
            mTrackingOverlay.callbacks.add(object:OverlayView.DrawCallback {
                override fun drawCallback(canvas: Canvas) {
                    try {
                        val _cameraheight = cameraHeight.toFloat()

                        var scaleHeight = _cameraheight / 480;
                        val _cameraWidth = cameraWidth.toFloat()

                        var scaleWidth = _cameraWidth / 640;
                        if (cameraWidth < cameraHeight) {
                            scaleHeight = _cameraheight / 640
                            scaleWidth = _cameraWidth / 480
                        }

                        if(faceDetectionMode){
                            if (facesArray!=null)
                            {
                                // Draw each face's bounding box
                                for (face in facesArray!!)
                                {

                                    canvas.drawRect(face.x * scaleWidth, face.y *scaleHeight, (face.x + face.width) *scaleWidth, (face.y + face.height)*scaleHeight, paint!!)
                                }
                            }
                        }
                        else if(IsOpenCVRectangles){
                            var j =0;
                            // Boxes are numbered from 1 in contour order, and each label is drawn
                            // at its box's top-left corner.
                            mFinalContours!!.forEach {
                                val rectInt = Imgproc.boundingRect(it)
                                canvas.drawRect(rectInt.x*scaleWidth,  rectInt.y*scaleHeight, (rectInt.x +rectInt.width)*scaleWidth, (rectInt.y+rectInt.height)*scaleHeight,paint!!)
                                j++;
                                canvas.drawText(j.toString(), rectInt.x* scaleWidth, rectInt.y* scaleHeight, textpaint!!);
                            }
                        }
                        else{
                            // Contour mode draws the kept contours in red (BGR 0, 0, 255) on a
                            // copy of FirstFrame, converts it to a 480x640 or 640x480 bitmap,
                            // scales it to the view and draws it, saving a copy when due.
                            if(FirstFrame!=null) {
                                mFinalContours!!.iterator();
                                var contourBitmap : Bitmap? = null;
                                var matFrame = FirstFrame!!.clone();

                                Imgproc.drawContours(matFrame, mFinalContours, -1, Scalar(0.0, 0.0, 255.0))
                                if(matFrame.cols()==480){
                                    contourBitmap = Bitmap.createBitmap(480,640,Bitmap.Config.ARGB_8888);
                                }
                                else{
                                    contourBitmap = Bitmap.createBitmap(640,480,Bitmap.Config.ARGB_8888);
                                }
                                // matToBitmap expects RGB channel order, so the BGR copy is
                                // converted first.
                                Imgproc.cvtColor(matFrame,  matFrame,  Imgproc.COLOR_BGR2RGB);
                                org.opencv.android.Utils.matToBitmap(matFrame, contourBitmap)
                                val scaledBitmap = getResizedBitmap(contourBitmap!!, cameraWidth, cameraHeight);
                                canvas!!.drawBitmap(scaledBitmap!!, 0f, 0f, paint)
                                if(IsSaveImagesOnMotion) {
                                    if (SystemClock.elapsedRealtime() - mLastImageSaveTime > savingImageOpenCVTimout && IsStillSaving.compareAndSet(false, true)) {
                                        mLastImageSaveTime = SystemClock.elapsedRealtime();
                                        // A separate copy is handed to the posted save because
                                        // contourBitmap is recycled at the end of this callback,
                                        // before the posted work runs.
                                        val bitmapCopy = contourBitmap!!.copy(contourBitmap!!.getConfig(), true)
                                        Handler().post {
                                            saveBitmapImage(this@CameraFragment, bitmapCopy)
                                        }
                                    }
                                }


                                // Both bitmaps are recycled once drawn; the save, if any, got its
                                // own copy.
                                contourBitmap!!.recycle();
                                scaledBitmap!!.recycle()
                            }

                        }



                    }
                    catch ( e : Exception) {
                        Log.e("motiondetectionTAG","verlayView.DrawCallback()::"+ e.toString())
                    }
                    finally {
                        // The draw ends one processed frame, so the gate is released here whether
                        // or not drawing succeeded.
                        mProcessing.set(false)
                    }
                }
            } )
            mTrackingOverlay.postInvalidate()
        }
    }

    /**
     * The old recording system: opens a new session with preview and recorder targets. On
     * configuration it moves to 40, starts the chronometer and recorder, vibrates and sounds if
     * enabled, and schedules the stop. A failure sets state 70 and stops the recording.
     */
    @SuppressLint("SdCardPath", "LogNotTimber")
    public fun startRecordingVideoOldSystem() {
        if (null == mCameraDevice || !mTextureView.isAvailable || null == mPreviewSize) {
            return
        }
        try {
            closePreviewSession()
            // Callers only use this when recording is enabled, so the recorder gets a file and is
            // prepared.
            if (IsRecordVideoOnMotion) {
                setupMediaRecorder()
            }
            val texture = mTextureView.surfaceTexture!!
            mCaptureRequestBuilder =  mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            // Set up Surface for camera preview and MediaRecorder
            mSharedPreferences.getString("listprefVideoAutoFocusMode", "continuous-video")
            if(mgr == null) mgr = BVRCamera2APIManager(mContext)

            texture.setDefaultBufferSize(mPreviewSize!!.width, mPreviewSize!!.height);

            val previewSurface = Surface(texture)
            val _targetlist = ArrayList<Surface>()
            _targetlist.add(previewSurface)
            mCaptureRequestBuilder!!.addTarget(previewSurface)
            // The recorder surface exists only after prepare in setupMediaRecorder.
            val recorderSurface = mMediaRecorder!!.surface
            _targetlist.add(recorderSurface)
            mCaptureRequestBuilder!!.addTarget(recorderSurface)

                mCameraDevice!!.createCaptureSession(
                _targetlist,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        mRecordCaptureSession = session
                        try {
                          SetupBuilder(mCaptureRequestBuilder!!)
                            Detection_State = 40
                            mStartDetectionTime =  SystemClock.elapsedRealtime()
                            Log.e("motiondetectionTAG","Detection state changed::859"  + Detection_State)
                            getActivity()?.runOnUiThread {
                                txtmessage.text =  "Recording"
                                chronometer!!.visibility = View.VISIBLE;
                                chronometer!!.base = SystemClock.elapsedRealtime();
                                chronometer!!.start();
                            }
                            mMediaRecorder!!.start();
                            if (IsVibrateOnMotion)  VibrateMeInternal()
                            SoundAlert()
                            RunSchedule(recordingmaxtime)

                            // Unlike the armed recorder, this request does not target the image
                            // reader, so no frames reach detection while this clip records.
                            mRecordCaptureSession!!.setRepeatingRequest(
                                mCaptureRequestBuilder!!.build(),
                                null,
                                mBackgroundHandler
                            )
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG","onConfigured::Error:" + e.toString(),)
                            // 70 is outside the listed states; the button treats it as idle and
                            // starts detection on the next press.
                            Detection_State= 70
                            Log.e("motiondetectionTAG","Detection state changed::867" + Detection_State)
                            StopRecording();
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        activity
                    }

                    override fun onClosed(session: CameraCaptureSession) {}

                }, mBackgroundHandler)


        }
        catch (e: Exception) {
            Log.e("motiondetectionTAG","startRecordingVideoOldSystem ::" +  e.toString())
        }
    }

    /**
     * GestureDetector callbacks that consume events without acting; among these listener methods
     * only onDoubleTap does something.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {

return true
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {

    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The user has answered Drive's consent screen (request 777): look up the folder again.
        if (mDriveServiceHelper != null && requestCode == mDriveServiceHelper!!.AUTH_CODE_REQUEST_CODE) {
            mDriveServiceHelper!!.GetFolderIdFromDrive()
                .addOnSuccessListener(CameraFragmentSuccessListener(this))
                .addOnFailureListener(CameraFragmentFailureListener(this))
        }
    }

    /**
     * Runs on the background thread for one YUV frame. It copies the luma rows, shrinks them when
     * large, and feeds the detector. On motion in state 20 it alerts, shows the processed bitmap,
     * saves a JPEG of the full frame and, when recording is enabled, starts the old recording
     * system 500 ms later.
     */
    inner class MotionProcess(val mImage: Image?) : Runnable{
        override fun run() {
            try {
                // With no detector, for example after onPause, the frame is released without work.
                if (detector == null) {
                    IsLoading.set(false)
                    return
                }
                mImageReaderLock.lock()
                if (mImage == null) {
                    return
                }
                val plane = mImage.planes[0] ?: run {
                    mImageReaderLock.unlock()
                    IsLoading.set(false)
                    return
                }

                val buffer: ByteBuffer = plane.buffer
                // Only plane 0 is copied; for YUV_420_888 that is the luma plane. The full frame
                // is converted again further down for saving. Rows are copied without the plane's
                // row-stride padding, because the detector reads packed rows.
                val bytes = ByteArray(mImage.width * mImage.height)
                // Example with width 640 and row stride 704: row 2 starts at buffer offset 1408
                // and is copied to offset 1280.
                for (row in 0 until mImage.height) {
                    buffer.position(row * plane.rowStride)
                    buffer.get(bytes, row * mImage.width, mImage.width)
                }

                // Example: a 1920x1080 frame with a 640x480 motion size gives ratios 3 and 2 (2.25
                // rounded). The smaller one, 2, makes the detector see 960x540.
                val widthRatio = Math.round(
                    mImage!!.getWidth().toFloat() / mImageSize!!.width.toFloat()
                )
                val heightRatio = Math.round(
                    mImage!!.getHeight().toFloat() / mImageSize!!.height.toFloat()
                )
                val highResWidthRatio = Math.round(java.lang.Math.min(widthRatio, heightRatio).toFloat())

                //If output images are large, scale down image
                if(IsMotionSaveMaxResImages && highResWidthRatio>1){
                    var highResBytes = ImageProcessing.halveYUV420(bytes, mImage!!.getWidth(), mImage!!.getHeight(),highResWidthRatio)
                    detector!!.consume(highResBytes, mImage!!.getWidth() / highResWidthRatio, mImage!!.getHeight() / highResWidthRatio)
                } else {
                    detector!!.consume(bytes, mImage!!.getWidth(), mImage!!.getHeight())
                }

                // The detector is checked in every state, but it only counts as a hit while
                // detection is in state 20.
                if (detector!!.process() &&  Detection_State == 20) {
                    if (IsVibrateOnMotion) {
                        VibrateMeInternal()
                    }
                    SoundAlert()
                    val bitmap = detector!!.bmp

                    // The rear camera's frame is rotated by 90; the front camera's by 270 and
                    // mirrored, so it reads like the preview.
                    if(!IsSelfieCamera){
                        val finalBitmap = ImageProcessing.rotate(bitmap, 90)
                        if (activity!=null) {
                            requireActivity().runOnUiThread {
                                if (Detection_State == 20) {
                                    imgprocessed.setImageBitmap(finalBitmap)
                                    txtoverlay.text = detector!!.TextToDisplay
                                }
                            }
                        }
                    } else{
                        val finalBitmap = FlipBMP(ImageProcessing.rotate(bitmap, 270))
                        if (activity!=null) {
                            requireActivity().runOnUiThread {
                                if (Detection_State == 20) {
                                    imgprocessed.setImageBitmap(finalBitmap)
                                    txtoverlay.text = detector!!.TextToDisplay
                                }
                            }
                        }
                    }
                    //save as JPEG
                    val finalJpeg = NV21toJPEG(
                        ImageProcessing.YUV420toNV21(mImage),
                        mImage!!.width, mImage!!.height
                    )
                    // The saved JPEG is rotated the same way as the preview bitmap.
                    val rotatedJpeg = if(!IsSelfieCamera){
                        ImageProcessing.rotate(finalJpeg, 90)
                    } else{
                        ImageProcessing.rotate(finalJpeg, 270)
                    }

                    if(IsSaveImagesOnMotion) {
                        try {
                            var fout: OutputStream?
                            if (IsSaveOnExternal) {
                                val imageFileDocument: DocumentFile? = createExternalImageFileName()
                                if (imageFileDocument != null) {
                                    fout = FileOutputStream(
                                        mContext!!.getContentResolver().openFileDescriptor(imageFileDocument.uri, "w")!!.fileDescriptor
                                    )
                                    // A JPEG of bmpColor is written only when SaveMotionBMP is set
                                    // and max-resolution saving is off. Otherwise the rotated JPEG
                                    // bytes are written as they are.
                                    if (SaveMotionBMP && detector!!.bmpColor != null && !IsMotionSaveMaxResImages) {
                                        val bmpColor = detector!!.bmpColor
                                        if (bmpColor != null) {
                                            if(!IsSelfieCamera){
                                                ImageProcessing.rotate(bmpColor, 90).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            } else{
                                                FlipBMP(ImageProcessing.rotate(bmpColor, 270)).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            }
                                        }
                                    } else {
                                        fout.write(rotatedJpeg)
                                    }
                                    try {
                                        UploadImageDrive(imageFileDocument.uri.toString())
                                    } catch (e: Exception) {
                                        Log.e("motiondetectionTAG", e.toString())
                                    }
                                } else {
                                    // When no external document can be created, this falls back to
                                    // createImageFileName and writes only the JPEG.
                                    createExternalFolder(this@CameraFragment)
                                    fout = FileOutputStream(createImageFileName())
                                    fout.write(rotatedJpeg)
                                }
                            }
                            else {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    fout = FileOutputStream(createImageFileName())
                                    if (SaveMotionBMP && detector!!.bmpColor != null && !IsMotionSaveMaxResImages) {
                                        val bmpColor = detector!!.bmpColor
                                        if (bmpColor != null) {
                                            if(!IsSelfieCamera) {
                                                ImageProcessing.rotate(bmpColor, 90).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            } else{
                                                FlipBMP(ImageProcessing.rotate(bmpColor, 270)).compress(
                                                    Bitmap.CompressFormat.JPEG,
                                                    90,
                                                    fout
                                                )
                                            }
                                        }
                                    } else {
                                        fout.write(rotatedJpeg)
                                    }
                                    try {
                                        UploadImageDrive(shortFileName)
                                    } catch (e: Exception) {
                                        Log.e(
                                            "motiondetectionTAG",
                                            "Upload to drive error: " + e.toString()
                                        )
                                    }
                                } else {
                                    // From Q the image becomes a MediaStore row under
                                    // Pictures/MDU.
                                    val folderName = Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                                    val imageFileName: String = createImageFileNameQ()
                                    val cv = ContentValues()
                                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName)
                                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                                    cv.put(MediaStore.Images.Media.RELATIVE_PATH, folderName)
                                    //SAVE IMAGE
                                    var imageUri: Uri? = null
                                    val cr: ContentResolver = mContext!!.getContentResolver()
                                    try {
                                        val contentUri: Uri = if (IsSaveOnExternalMediaStore) {
                                            try {
                                                // Prefer a second external volume when one exists
                                                val volumeIterator = MediaStore.getExternalVolumeNames(mContext).iterator()
                                                val firstVolume = volumeIterator.next()
                                                MediaStore.Images.Media.getContentUri(
                                                    if (volumeIterator.hasNext()) volumeIterator.next() else firstVolume
                                                )
                                            } catch (e: Exception) {
                                                Log.e("motiondetectionTAG", e.toString())
                                                MediaStore.Images.Media.getContentUri("external_primary")
                                            }
                                        } else {
                                            MediaStore.Images.Media.getContentUri("external_primary")
                                        }

                                        imageUri = cr.insert(contentUri, cv)
                                        try {
                                            if (SaveMotionBMP && detector!!.bmpColor != null && !IsMotionSaveMaxResImages) {
                                                fout = cr.openOutputStream(imageUri!!)
                                                val bmpColor = detector!!.bmpColor
                                                if (bmpColor != null) {
                                                    if(!IsSelfieCamera) {
                                                        ImageProcessing.rotate(bmpColor, 90).compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            fout!!
                                                        )
                                                    } else{
                                                        FlipBMP(ImageProcessing.rotate(bmpColor, 270)).compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            fout!!
                                                        )
                                                    }
                                                }
                                            } else {
                                                fout = cr.openOutputStream(imageUri!!)
                                                fout!!.write(rotatedJpeg)
                                            }
                                            fout!!.flush()
                                            fout!!.close()
                                        } catch (e: Exception) {
                                            Log.e("motiondetectionTAG", e.toString())
                                        }
                                    } catch (e: Exception) {
                                        Log.e("motiondetectionTAG", e.toString())
                                        // A row inserted before the failure is deleted, so no
                                        // empty entry is left behind.
                                        if (imageUri != null) cr.delete(imageUri, null, null)
                                    }
                                    try {
                                        UploadImageDrive(imageFileName)
                                    } catch (e: Exception) {
                                        Log.e("motiondetectionTAG", e.toString())
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG", e.toString())
                        }
                    }



                    //Start Recording Video
                    if (IsRecordVideoOnMotion) {
                        // State 50 stops this path from firing again before the recording session
                        // is ready.
                        resetDetectionState(this@CameraFragment)
                        Log.e("motiondetectionTAG", "Detection state changed::1565$Detection_State")
                        ClearOverlayImage()

                        // Handler() uses the background looper here, so recording starts on that
                        // thread 500 ms after the motion.
                        Handler().postDelayed(Runnable {
                            StopAudioSensorThread()
                            startRecordingVideoOldSystem()
                        }, 500L)
                    }
                } else {
                    ClearOverlayImage()
                }
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", "CameraFragment::MotionProcess::"+e.toString())
            } finally {
                try {
                    // The image is closed on every path, so the reader gets its slot back.
                    mImage?.close()
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
                val lock = mImageReaderLock
                // Early exits can get here without holding the lock
                if (lock.isHeldByCurrentThread) {
                    lock.unlock()
                }
                // Released last, after the image and lock, so the next frame finds the reader and
                // the lock free.
                IsLoading.set(false)
            }
        }
    }

    /**
     * Runs on the background thread for one preview bitmap. It converts the 480x640 copy to YUV
     * and feeds the detector. On motion in state 20 it alerts, shows the result, saves an image
     * and, when recording is enabled, starts recording 500 ms later. Both bitmaps are recycled at
     * the end.
     */
    inner class MotionProcessFromBitmap(
        val mBmp: Bitmap?,
        val original: Bitmap?
    ) : Runnable {
        override fun run() {
            var contentUri: Uri
            try {
                if (detector == null) {
                    IsLoading.set(false)
                    return
                }
                mImageReaderLock.lock()
                if (mBmp != null) {
                    val nw = mBmp.width
                    val nh = mBmp.height
                    val argb = IntArray(nw * nh) //////IntArray
                    mBmp.getPixels(argb, 0, nw, 0, 0, nw, nh)
                    /////////////////Yuv
                    val yuv = ByteArray(nw * nh * 3 / 2)
                    ImageProcessing.encodeYUV420SP2(yuv, argb, nw, nh)
                    detector!!.consume(yuv, nw, nh)
                    if (detector!!.process()) {
                        // Motion outside state 20 only clears the overlay; nothing is saved or
                        // recorded.
                        if (Detection_State != 20) {
                            ClearOverlayImage()
                        } else {
                            if (IsVibrateOnMotion) {
                                VibrateMeInternal()
                            }
                            SoundAlert()
                            val bmp = detector!!.bmp //////////obtain the Bitmap that motion detection has saved
                            val finalBmp: Bitmap?
                            if (!IsSelfieCamera) {
                                // The detector bitmap is stretched to the preview size for
                                // display.
                                finalBmp = getResizedBitmap(bmp, mPreviewSize!!.width, mPreviewSize!!.height) /////resize the Bitmap
                                ///////////////save to Imageprocessed ImageView
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        if (Detection_State == 20) {
                                            imgprocessed.setImageBitmap(finalBmp)
                                            txtoverlay.text = detector!!.TextToDisplay
                                        }
                                    }
                                })
                            } else {
                                finalBmp = getResizedBitmap(
                                    bmp,
                                    mPreviewSize!!.width,
                                    mPreviewSize!!.height
                                ) ///resize the Bitmap
                                activity?.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        if (Detection_State == 20) {
                                            imgprocessed.setImageBitmap(finalBmp)
                                            txtoverlay.text = detector!!.TextToDisplay
                                        }
                                    }
                                })
                            }
                            // JPEG of the converted frame; it is written only to a picked-tree
                            // document when the colour bitmap is not saved.
                            val finalJpeg = NV21toJPEG(yuv, nw, nh)
                            if (IsSaveImagesOnMotion) {
                                try {
                                    //////////////////Salvar online
                                    if (IsSaveOnExternal) {
                                        val image_externalFileName = createExternalImageFileName()
                                        if (image_externalFileName != null) {
                                            val parcelFileDescriptor = mContext!!.contentResolver
                                                .openFileDescriptor(image_externalFileName.uri, "w")
                                            val fileOutputStream = FileOutputStream(
                                                parcelFileDescriptor!!.fileDescriptor
                                            )
                                            if (SaveMotionBMP && detector!!.bmpColor != null) { //////////save the color Bitmap
                                                if (detector!!.bmpColor != null) {
                                                    detector!!.bmpColor
                                                        .compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            fileOutputStream
                                                        )
                                                }
                                            } else { ///save a viewable YUV image to file
                                                fileOutputStream.write(finalJpeg)
                                            }
                                            try {
                                                UploadImageDrive(image_externalFileName.uri.toString())
                                            } catch (e: Exception) {
                                                e.toString()
                                            }
                                        } else {
                                            // No tree document: the full-size original bitmap goes
                                            // to the internal folder as JPEG.
                                            createExternalFolder(this@CameraFragment)
                                            val file = createImageFileName()
                                            val fileOutputStream = FileOutputStream(file)
                                            original!!.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                90,
                                                fileOutputStream
                                            )
                                        }
                                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //////////////////////Saving to external storage SDK >= 29///////
                                        val relativeLocation =
                                            Environment.DIRECTORY_PICTURES + File.separator + "MDU"
                                        val fileName_ = createImageFileNameQ()
                                        val contentValues = ContentValues()
                                        contentValues.put(
                                            MediaStore.MediaColumns.DISPLAY_NAME,
                                            fileName_
                                        )
                                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                                        contentValues.put(
                                            MediaStore.MediaColumns.RELATIVE_PATH,
                                            relativeLocation
                                        )
                                        var imageUri: Uri? = null
                                        val contentResolver = mContext!!.contentResolver
                                        try {
                                            contentUri = if (IsSaveOnExternalMediaStore) {
                                                try {
                                                    val volumeIterator =
                                                        MediaStore.getExternalVolumeNames(
                                                            mContext
                                                        ).iterator()
                                                    val firstVolume = volumeIterator.next()
                                                    // a second external volume is preferred when present
                                                    MediaStore.Images.Media.getContentUri(
                                                        if (volumeIterator.hasNext()) volumeIterator.next() else firstVolume
                                                    )
                                                } catch (e: Exception) {
                                                    Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                                                    MediaStore.Images.Media.getContentUri("external_primary")
                                                }
                                            } else {
                                                MediaStore.Images.Media.getContentUri("external_primary")
                                            }
                                            // insert can return null, and then imageUri!! throws
                                            // inside the inner try. That is only logged, and no
                                            // file is written.
                                            imageUri = contentResolver.insert(contentUri, contentValues)
                                            try {
                                                if (SaveMotionBMP && detector!!.bmpColor != null) { //////////save the color Bitmap
                                                    val os = contentResolver.openOutputStream(imageUri!!)
                                                    if (detector!!.bmpColor != null) {
                                                        detector!!.bmpColor.compress(
                                                            Bitmap.CompressFormat.JPEG,
                                                            90,
                                                            os
                                                        )
                                                    }
                                                    os!!.flush()
                                                    os.close()
                                                } else { ///save the original Bitmap to file
                                                    val os = contentResolver.openOutputStream(imageUri!!)
                                                    original!!.compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        90,
                                                        os
                                                    )
                                                    os!!.flush()
                                                    os.close()
                                                }
                                            } catch (e: Exception) {
                                                Log.e("motiondetectionTAG", e.toString())
                                            }
                                        } catch (e: Exception) {
                                            Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                                            if (imageUri != null) {
                                                contentResolver.delete(imageUri, null, null)
                                            }
                                        }
                                        try {
                                            UploadImageDrive(fileName_)
                                        } catch (e: Exception) {
                                            Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                                        }
                                    } else {
                                        /////////SDK < 29 detected//////////////////////
                                        val file = createImageFileName() ///old sdk
                                        val fileOutputStream = FileOutputStream(file)
                                        if (SaveMotionBMP && detector!!.bmpColor != null) { //////////save the color Bitmap
                                            if (detector!!.bmpColor != null) {
                                                detector!!.bmpColor
                                                    .compress(
                                                        Bitmap.CompressFormat.JPEG,
                                                        90,
                                                        fileOutputStream
                                                    )
                                            }
                                        } else { ///save the original Bitmap to file
                                            original!!.compress(
                                                Bitmap.CompressFormat.JPEG,
                                                90,
                                                fileOutputStream
                                            )
                                        }
                                        try {
                                            UploadImageDrive(shortFileName)
                                        } catch (e: Exception) {
                                            Log.e(
                                                "motiondetectionTAG",
                                                "Upload to drive error: $e"
                                            )
                                        }
                                    }
                                } catch (e: Exception) {
                                    e.toString()
                                }
                            }
                            if (IsRecordVideoOnMotion) {
                                ///////start video recording
                                Detection_State = 50
                                Log.e(
                                    "motiondetectionTAG",
                                    "Detection state changed::1253::$Detection_State"
                                )
                                ClearOverlayImage()

                                //////start recording and reset the detector after 500ms
                                val myHandler = Handler()
                                myHandler.postDelayed(object : Runnable {
                                    override fun run() {
                                        StopAudioSensorThread()
                                        if (IsOpenCV) {
                                            startRecordingVideo(this@CameraFragment)
                                        } else {
                                            startRecordingVideoOldSystem()
                                        }
                                        if (detector != null) {
                                            detector!!.IsSetMovement()
                                        }
                                    }
                                }, 500)
                            }
                        }
                    } else {
                        ClearOverlayImage()
                    }
                }
            } catch (e: Exception) {
                e.toString()
            } finally {
                try {
                    // Both bitmaps were created for this run only, so they are recycled once
                    // processing and saving are done.
                    mBmp?.recycle()
                    original?.recycle()
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", "MotionProcessFromBitmap::$e")
                }
                // the lock is not taken when there is no detector
                if (mImageReaderLock.isHeldByCurrentThread) {
                    mImageReaderLock.unlock()
                }
                IsLoading.set(false)
            }
        }
    }
}
