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
import org.opencv.video.BackgroundSubtractor
import pub.devrel.easypermissions.EasyPermissions

class CameraFragment : Fragment(), MediaRecorder.OnInfoListener, EasyPermissions.PermissionCallbacks,
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    var cameraWidth = 0
    var cameraHeight = 0

    var IsOpenCV : Boolean = true
    var IsOpenCVDonotFlipOverlay : Boolean = true
    var IsOpenCVRectangles : Boolean = true

    var mImageMotionDetectionOpenCVSize : Size = Size(640,480)

    // Background Handler for Camera Callback
    lateinit var mBackgroundHandlerThread: HandlerThread
    lateinit var mBackgroundHandler: Handler

    //OpenCV
    lateinit var frameDelta: Mat
    lateinit var FirstFrame : Mat
    lateinit var mFGMask: Mat
    lateinit var threshold: Mat
    lateinit var whiteFrame: Mat
    lateinit var cascadeClassifier: CascadeClassifier

    //Uploading to drive
    var IsUploadingToGoogleDriveOfVideos = false
    var IsUploadingToGoogleDriveOfImages = false
    var IsAudioSensorActive = false
    var IsNightModeEnabled = false
    var SaveMotionBMP = false

    var mContext: Context? = null

    var opencvfacesize = 5

    var motionPixelThreashold: Int = 25

    var motionSensetivityOpenCV = 7000
    var motionSensetivityFromSeek = 15000

    var Rotate = 90
    var motiondetectionalgo = 0

    lateinit var mediaPlayer: MediaPlayer
    var facesArray: Array<org.opencv.core.Rect>? = null

    var recordingmaxtime = 15000
    var savingImageOpenCVTimout = 1000

    // Sound detection
    var mThreshold = 0
    lateinit var mSensor: SoundMeter

    var IsRecordVideoOnMotion = false
    var IsSaveImagesOnMotion = true
    var IsVibrateOnMotion = false
    var IsMotionSaveMaxResImages = false

    var IsSelfieCamera = false

    var zoomLevel = 1f
    var maximumZoomLevel = 0f
    lateinit var zoom: Rect

    var Detection_State = 0

    // OPENCV - motiondetectionmodule
    lateinit var detector: MotionDetectionOptimized
    var faceDetectionMode = true
    var absoluteFaceSize = 96
    /**
     * elapsedRealtime stamp, in ms, of the last frame let through the OpenCV rate limit.
     */
    var skipFrameOpenCV: Long = 0
    var maxExposure = 0


    lateinit var mTextureView: TextureView
    lateinit var mTrackingOverlay: OverlayView


    lateinit var paint: Paint
    lateinit var textpaint: Paint


    lateinit var imgprocessed: ImageView
    lateinit var chronometer: Chronometer
    lateinit var seekMotion: SeekBar
    lateinit var txtmessage: TextView
    lateinit var txtoverlay: TextView
    lateinit var txtoverlayseekbar: TextView
    lateinit var mDriveServiceHelper: DriveServiceHelper
    var IsSaveOnExternal = false
    var IsUseOldMotionDetectionRecordingSystem = false
    var IsSaveOnExternalMediaStore = false

    lateinit var mStillImageButton: ImageButton
    var alertsound = "0"

    // Camera2API
    lateinit var mImageGrab: Mat
    lateinit var sub: BackgroundSubtractor
    lateinit var characteristics: CameraCharacteristics
    lateinit var mCameraId: String
    lateinit var mPreviewSize: Size
    lateinit var mVideoSize: Size
    lateinit var mImageSize: Size
    lateinit var mImageReader: ImageReader
    lateinit var mVideoFolder: File
    var shortFileName = ""
    lateinit var mMediaRecorder: MediaRecorder

    var mPreviewCaptureSession: CameraCaptureSession? = null
    lateinit var IsLoading: AtomicBoolean
    lateinit var IsStillSaving: AtomicBoolean
    lateinit var mProcessing: AtomicBoolean

    var updateTask: Runnable? = null

    /**
     * Holds STATE_PREVIEW or STATE_WAIT_FOR_FOCUS; the preview capture callback turns the second
     * back into preview when it fires a still capture.
     */
    var mCaptureState = STATE_PREVIEW

    var mSurfaceTextureListener: TextureView.SurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            cameraWidth = width
            cameraHeight = height
            openCameraWithPermission()
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
            if (Detection_State == 20 && !IsOpenCV) {
                // An isFastertimeout of 0 means the preference has not been read yet; after the
                // first read the value is cached. toInt() throws if the stored value is not a
                // whole number.
                if (isFastertimeout == 0) isFastertimeout = mSharedPreferences.getString("listMotionTimeout", "1000")!!.toInt()
                if (Detection_State == 20) {
                    // Frames closer together than isFastertimeout milliseconds are dropped. The
                    // stamp is shared with the ImageReader path, so both paths follow one rate.
                    if (SystemClock.elapsedRealtime() - mLastImageSurfaceTexture >= isFastertimeout) {
                        // IsLoading lets only one bitmap be in flight; a frame that arrives while
                        // another is still being processed goes to ClearQueue instead.
                        if (IsLoading.compareAndSet(false, true)) {
                            mLastImageSurfaceTexture = SystemClock.elapsedRealtime()
                            val bitmap = mTextureView.bitmap!!
                            val resizedBitmap = getResizedBitmap(bitmap, 480, 640)
                            mBackgroundHandler.post(MotionProcessFromBitmap(resizedBitmap, bitmap))
                            return
                        }
                        ClearQueue(null)
                        return
                    }
                }
                ClearQueue(null)
            }
        }

        // Returning true lets the TextureView release the SurfaceTexture itself, and no frames
        // arrive after this.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
            return true
        }
    }

    val mCameraDeviceStateCallback : CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            synchronized(mCameraStateLock) {
                // Unlocking a ReentrantLock that the current thread does not hold throws
                // IllegalMonitorStateException, so each camera callback unlocks only after this
                // check.
                if (mCameraOpenCloseLock.isHeldByCurrentThread) mCameraOpenCloseLock.unlock()
                this@CameraFragment.mCameraDevice = cameraDevice
                startPreview()
            }
        }

        override fun onDisconnected(cameraDevice: CameraDevice) {
            synchronized(mCameraStateLock) {
                if (mCameraOpenCloseLock.isHeldByCurrentThread) mCameraOpenCloseLock.unlock()
                // After a disconnect or an error the device cannot be used, so it is closed and
                // the reference is cleared to keep later calls off it.
                cameraDevice.close()
                mCameraDevice = null
            }
        }

        override fun onError(cameraDevice: CameraDevice, error: Int) {
            synchronized(mCameraStateLock) {
                if (mCameraOpenCloseLock.isHeldByCurrentThread) mCameraOpenCloseLock.unlock()
                cameraDevice.close()
                mCameraDevice = null
            }
        }
    }
    var mLastImageSaveTime: Long = 0
    var mLastToastMeVeryFast : Long = 0

    var mStartDetectionTime : Long = 0

    val mOnImageAvailableListener: ImageReader.OnImageAvailableListener = object : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader?) {
            if (reader == null) return

            if (!IsOpenCV) {

                if (isFastertimeout == 0) isFastertimeout = mSharedPreferences.getString("listMotionTimeout", "1000")!!.toInt()
                if (Detection_State == 20) {
                    if (SystemClock.elapsedRealtime() - mLastImageSurfaceTexture >= isFastertimeout) {
                        if (IsLoading.compareAndSet(false, true)) {
                            mLastImageSurfaceTexture = SystemClock.elapsedRealtime()
                            // acquireLatestImage drops older queued images and returns only the
                            // newest.
                            mBackgroundHandler.post(MotionProcess(reader.acquireLatestImage()))
                        } else {
                            ClearQueue(reader)
                        }
                    }  else {
                        ClearQueue(reader)
                    }
                }  else {
                    ClearQueue(reader)
                }
            } else {

                try {
                    val image = reader.acquireLatestImage() ?: return

                    // Only states 10, 20, 40 and 50 process frames; in any other state the image
                    // is closed at once.
                    if (Detection_State == 20 || Detection_State == 40 || Detection_State == 10 || Detection_State == 50) {

                        // Face detection samples frames more often than motion detection.
                        if (faceDetectionMode) {

                            // Frames must be at least 100 ms apart in face mode and 200 ms apart
                            // otherwise, so at most about 10 or 5 frames per second reach
                            // processing.
                            if (SystemClock.elapsedRealtime() - skipFrameOpenCV < 100) {
                                image.close()
                                return
                            }
                        } else {

                            if (SystemClock.elapsedRealtime() - skipFrameOpenCV < 200) {
                                image.close()
                                return
                            }

                        }
                        // The stamp moves even when the frame is dropped below because a job is
                        // still running.
                        skipFrameOpenCV = SystemClock.elapsedRealtime()


                        // Here i prevent multiple calls of the frame.
                        if (mProcessing.compareAndSet(false, true)) {
                            // The image now belongs to MotionProcessNew, and mProcessing stays
                            // true until that job is done. If posting fails, the flag is reset
                            // here so later frames are not blocked forever.
                            try {
                                mBackgroundHandler.post(MotionProcessNew(image))
                            } catch (ex: Exception) {
                                Log.e("motiondetectionTAG", "OnImageAvailableListener::" + ex.toString())
                                mProcessing.set(false)
                            }

                        } else {
                            // Each image not handed off must be closed here, because the reader
                            // holds a fixed number of images and stops delivering once all of them
                            // are held.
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
     * elapsedRealtime stamp, in ms, of the last frame taken by either non-OpenCV path.
     */
    var mLastImageSurfaceTexture: Long = 0
    var isFastertimeout = 0
    lateinit var mPreviewRequestBuilder: CaptureRequest.Builder
    lateinit var mCaptureRequestBuilder: CaptureRequest.Builder
    lateinit var mSharedPreferences : SharedPreferences


    // Constances
    companion object {
        private const val STATE_PREVIEW = 0
        private const val STATE_WAIT_FOR_FOCUS = 1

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
            // ORIENTATIONS maps a Surface rotation constant to its angle in degrees, so
            // ROTATION_90 maps to 90.
            ORIENTATIONS.append(Surface.ROTATION_0, 0)
            ORIENTATIONS.append(Surface.ROTATION_90, 90)
            ORIENTATIONS.append(Surface.ROTATION_180, 180)
            ORIENTATIONS.append(Surface.ROTATION_270, 270)
        }

        var pfd: ParcelFileDescriptor? = null

        /**
         * Returns a filtered, rotated copy. At 90 or 270 degrees width and height swap, so 640x480
         * becomes 480x640. With an angle of 0, createBitmap may return the source itself.
         */
        fun RotateBitmap(source: Bitmap, angle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(angle)
            return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        }

        /**
         * Mirrors left to right about the centre; the width and height stay the same.
         */
        fun FlipBMP(srcBMP: Bitmap): Bitmap {
            val matrix = Matrix()
            matrix.postScale(-1f, 1f, srcBMP.width / 2f, srcBMP.height / 2f)
            return Bitmap.createBitmap(srcBMP, 0, 0, srcBMP.width, srcBMP.height, matrix, true) //creates flipped bitmap object
        }

        // Compresses an NV21 frame to JPEG bytes.
        fun NV21toJPEG(data: ByteArray, width: Int, height: Int): ByteArray {
            val stream = ByteArrayOutputStream()
            // data must be a full NV21 frame of width*height*3/2 bytes, for example 460800 bytes
            // for 640x480. The whole frame is encoded at JPEG quality 90.
            YuvImage(data, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 90, stream)
            return stream.toByteArray()
        }
    }

    var IsLegacy = false
    var mLoaderCallback : BaseLoaderCallback = object : BaseLoaderCallback(mContext) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    // The preview starts only after the OpenCV loader reports success; any other
                    // status goes to the base handling.
                    startPreview()
                }
                else -> {
                    super.onManagerConnected(status)
                }
            }
        }
    }
    var mainMenu : Menu? = null


    val mCameraStateLock = Any()
    var mPreviewCaptureCallback : CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            super.onCaptureCompleted(session, request, result)
            synchronized(mCameraStateLock) {
                // mCaptureState is read and changed here only while holding mCameraStateLock.
                if (mCaptureState == STATE_WAIT_FOR_FOCUS) {
                    val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    // A null AF state means there is no autofocus result, so the still is taken
                    // straight away.
                    if (afState == null) {
                        mCaptureState = STATE_PREVIEW
                        captureStillPicture()
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN == afState ||
                            CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN == afState ||
                            CaptureResult.CONTROL_AF_STATE_INACTIVE == afState) {
                        // The state is reset before capturing so the next result cannot start a
                        // second capture. PASSIVE_FOCUSED and PASSIVE_UNFOCUSED are not listed, so
                        // in those states the wait goes on.
                        mCaptureState = STATE_PREVIEW
                        captureStillPicture()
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
                        captureStillPicture()
                    }
                }
            }
        }
    }

    var mRecordCaptureSession: CameraCaptureSession? = null

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment.
     */
    val handler = Handler()

    /**
     * A fair lock grants access to the thread that has waited longest.
     */
    val mCameraOpenCloseLock = ReentrantLock(true)
    val mImageReaderLock = ReentrantLock(true)
    var mCameraDevice : CameraDevice? = null

    lateinit var mImageFolder: File

    var IsInit = false
    var BackgroungAlgorithm = 0
    var dialtionRep = 2

    var mContours : ArrayList<Any> = ArrayList()
    var mFinalContours : ArrayList<Any> = ArrayList()



    /* Variables to write video to external card */
    var LastExUriFile: Uri? = null
    // MediaStore
    var MediaStoreExternal_RelativePath_Movies = ""
    var MediaStoreExternal_RelativePath_Images = ""
    var txtZoom: TextView? =null

    var timeoutBetweenUpload: Long = 1000
    var mLastClickTime: Long = 0
    var account: GoogleSignInAccount? = null
    var mGoogleSignInClient: GoogleSignInClient? = null

    var profileQualityItem: CameraQualityItem? = null
    var mgr: BVRCamera2APIManager? = null
    var contentValues: ContentValues? = null
    var resolver: ContentResolver? = null
    var videoUri: Uri? = null
    var lastVideoFileName = ""
    var file: DocumentFile? = null
    var filename = ""
    /**
     * Ex_DIRECTORY is the MDU folder at the root of external storage.
     */
    var Ex_DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/MDU"

    var mLastVibrateTime: Long = 0
    var mLastAlertTime: Long = 0

    // Audio sensor polling
    var mAudioThreadRunning = false
    var mHandler = Handler()
    var mSleepTask: Runnable = Runnable { restartAudioSensor() }
    var mPollTask: Runnable = object : Runnable {
        override fun run() {
            val sensor = mSensor
            var d: Double
            try {
                val recorder = sensor.mRecorder
                // MediaRecorder.getMaxAmplitude returns the peak since its previous call, so each
                // poll sees the loudest sample of about the last 300 ms. Dividing by 2700 turns a
                // peak of 13500 into 5.0, which is then compared with mThreshold. With no recorder
                // or on an error d is 0.0, which never exceeds a threshold of 0 or more.
                d = if (recorder != null) recorder.maxAmplitude / 2700.0 else 0.0
            } catch (e: Exception) {
                Log.e("motiondetectionTAG", e.toString())
                d = 0.0
            }
            if (d > mThreshold) {
                Detection_State = 50
                Log.e("motiondetectionTAG", "Detection state changed::3665" + Detection_State)
                // Clearing the flag stops this task from posting itself again. The sensor is
                // stopped and onAudioTriggered runs 500 ms later.
                mAudioThreadRunning = false
                ClearOverlayImage()
                Handler().postDelayed({
                    StopAudioSensorThread()
                    onAudioTriggered()
                }, 500L)
            }
            if (mAudioThreadRunning) {
                try {
                    SetGUIText(String.format("Audio:%.3f", d) + "/" + mThreshold)
                } catch (e: Exception) {
                    Log.e("motiondetectionTAG", e.toString())
                }
                // Polls again every 300 ms while mAudioThreadRunning stays true.
                mHandler.postDelayed(mPollTask, 300L)
            }
        }
    }

    var fingerSpacing = 0f
    var dimFloat = 1f
    var mLastDoubleTap: Long = 0


}
