package com.selvitro.motiondetectionultimate

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock.elapsedRealtime
import android.preference.PreferenceManager
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.Chronometer
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import java.io.File
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.sqrt
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfRect
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier
import org.opencv.video.BackgroundSubtractor
import org.opencv.video.Video
import pub.devrel.easypermissions.EasyPermissions

open class CameraFragment : Fragment(), MediaRecorder.OnInfoListener, EasyPermissions.PermissionCallbacks,
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    lateinit var txtmessage: TextView
    lateinit var txtoverlay: TextView
    lateinit var txtoverlayseekbar: TextView
    lateinit var mTextureView: TextureView
    lateinit var chronometer: Chronometer
    lateinit var seekMotion: SeekBar
    /**
     * Degrees passed to setOrientationHint, so it must be 0, 90, 180 or 270.
     */
    var Rotate = 90
    lateinit var mPreviewCaptureSession: CameraCaptureSession
    lateinit var mPreviewRequestBuilder: CaptureRequest.Builder
    var mBackgroundHandler: Handler? = null
    var mContext: Context? = null
    var mMediaRecorder: MediaRecorder? = null
    lateinit var mVideoSize: Size
    lateinit var mVideoFolder: File
    lateinit var mImageFolder: File
    /**
     * Milliseconds of recording before RunSchedule ends the clip.
     */
    var recordingmaxtime = 15000
    /**
     * Minimum milliseconds between two saved motion images.
     */
    var savingImageOpenCVTimout = 1000
    var IsRecordVideoOnMotion = false //Record video on motion
    var IsSaveImagesOnMotion = true //Save JPEG images on motion

    var IsVibrateOnMotion = false //Vibrate On Motion
    var Detection_State = 0

    /*
    10 Detecting
    20 Motion found
    40 Motion RECORDING
    50 Waiting for motion to start recording
    60 Detection has been stopped. The button is back in its original form.
    */
    var Ex_DIRECTORY: String? = null
    lateinit var sub: BackgroundSubtractor
    var mStartDetectionTime: Long = 0
    var characteristics: CameraCharacteristics? = null
    var maximumZoomLevel = 0f
    var zoomLevel = 0f
    var fingerSpacing = 0f
    var faceDetectionMode = false
    var facesArray: Array<org.opencv.core.Rect>? = null
    var mSharedPreferences: SharedPreferences? = null
    var detector: MotionDetectionOptimized? = null
    lateinit var mProcessing: AtomicBoolean
    lateinit var IsStillSaving: AtomicBoolean

    var BackgroungAlgorithm = 0
    lateinit var threshold: Mat
    lateinit var frameDelta: Mat
    var mTrackingOverlay: OverlayView? = null
    lateinit var paint: Paint
    var dialtionRep: Int = 0
    lateinit var textpaint: Paint
    var cascadeClassifier: CascadeClassifier? = null

    lateinit var mFGMask: Mat
    lateinit var whiteFrame: Mat
    var FirstFrame: Mat? = null
    var IsOpenCV = true
    var IsOpenCVRectangles = true
    var mLastImageSaveTime: Long = 0
    /**
     * 7000 applies until the seek bar listener recomputes it from progress * 3000 / 15000.
     */
    var motionSensetivityOpenCV = 7000
    var motionSensetivityFromSeek = 15000
    lateinit var mContours: ArrayList<MatOfPoint>
    lateinit var mFinalContours: ArrayList<MatOfPoint>
    var IsLegacy = false
    var IsUseOldMotionDetectionRecordingSystem = false
    var txtZoom: TextView? = null
    var imgprocessed: ImageView? = null
    var absoluteFaceSize: Int = 0
    lateinit var mStillImageButton: ImageButton
    var mLastDoubleTap: Long = 0
    var IsInit = false

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A context assigned before the view was created is kept.
        if (mContext == null) {
            mContext = context
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        IsLegacy = CameraUtils.IsLegacy(mContext)
        imgprocessed = view.findViewById(R.id.processed)

        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        // Ex_DIRECTORY must be set before the view is created, because File(null) throws. Videos
        // and images share this one directory.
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
        seekMotion.setProgress(motionSensetivityFromSeek)
        txtoverlayseekbar = view.findViewById(R.id.txtoverlayseekbar)
        txtoverlayseekbar.setText(Math.round(motionSensetivityFromSeek.toFloat()).toString())
        seekMotion.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, b: Boolean) {
                motionSensetivityFromSeek = progress
                mSharedPreferences!!.edit().putInt("settings_motionsensetive2", progress).apply()
                txtoverlayseekbar.setText(motionSensetivityFromSeek.toString())
                val MotionSeekbarImp =
                    motionSensetivityFromSeek
                var sensetivity = progress

                // Above 2000 the threshold is scaled by 2.25 except on legacy devices (4000 gives
                // 9000, or 4000 when legacy). At 2000 and below the raw progress is used.
                if (progress > 2000) {
                    if (!IsLegacy) sensetivity = (sensetivity * 2.25f).toInt()
                }
                else sensetivity = MotionSeekbarImp
                // Multiplication runs before division so integer math keeps precision. For
                // example, 15000 * 3000 / 15000 = 3000 and 5000 gives 1000, which becomes the
                // minimum contour area in processOpenCV.
                motionSensetivityOpenCV =
                    MotionSeekbarImp * 3000 / 15000
                // With no detector, this change never reaches SetThreshold; the detector is
                // rebuilt instead.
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
                        // Without an active array size no crop region can be computed, so the
                        // touch is declined.
                        if (characteristics!![CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE] == null) return false
                        if (event.getPointerCount() == 2) {
                            //Multi touch.
                            val x = event.getX(0) - event.getX(1)
                            val y = event.getY(0) - event.getY(1)
                            val currentFingerSpacing = sqrt((x * x + y * y).toDouble()).toFloat()
                            var delta = 0.05f
                            // The first two-finger event only records the spacing. Later events
                            // step zoom by 0.05, clamped to [1, maximumZoomLevel]. For example, at
                            // 3.98 with a maximum of 4.0 the step shrinks to 0.02.
                            if (fingerSpacing != 0f) {
                                if (currentFingerSpacing > fingerSpacing) {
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
                            // The new crop only reaches the preview once the repeating request is
                            // re-issued. Any exception here is swallowed, and the touch is still
                            // consumed.
                            mPreviewCaptureSession!!.setRepeatingRequest(
                                mPreviewRequestBuilder!!.build(),
                                null,
                                mBackgroundHandler
                            )
                        } else {
                            //Single finger touch
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Taps are measured between ACTION_UP events. The first one only
                                // stores its time; a second within 500 ms toggles the dim display.
                                // The stamp is renewed on every tap, so three quick taps toggle
                                // twice.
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
        mStillImageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                when (Detection_State) {
                    // States 10 and 20 (detecting or motion found) stop detection and return to
                    // preview in state 60.
                    10, 20 -> {
                        //ENDED
                        Detection_State = 60
                        Log.e(
                            "motiondetectionTAG",
                            "Detection state changed::2196$Detection_State"
                        )
                        StopAudioSensorThread()
                        clearMotionState(this@CameraFragment)
                        FirstFrame = null
                        chronometer.stop()
                        chronometer.visibility =
                            View.INVISIBLE
                        txtoverlay.text = ""
                        if (activity != null) activity!!.runOnUiThread(
                            CameraFragment11(
                                this@CameraFragment
                            )
                        )
                        clearMotionState(this@CameraFragment)
                        mStillImageButton.setBackgroundResource(R.drawable.button_bg_round)
                        imgprocessed!!.setImageBitmap(null)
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
                        clearMotionState(this@CameraFragment)
                        StopAudioSensorThread()
                        chronometer.stop()
                        chronometer.visibility =
                            View.INVISIBLE
                        txtoverlay.text = ""
                        if (activity != null) activity!!.runOnUiThread(
                            CameraFragment11(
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
                        clearMotionState(this@CameraFragment)
                        if (IsRecordVideoOnMotion && IsOpenCV && !IsUseOldMotionDetectionRecordingSystem) {
                            startMotionRecording(this@CameraFragment)
                        } else {
                            startPreview()
                        }
                    }
                }
            }
        })
    }

    fun processOpenCV(previewFrame: Mat, byteArray: ByteArray) {
        // Allocation happens once while IsInit is false. BackgroungAlgorithm is read only here, so
        // changing it afterwards has no effect until IsInit is reset.
        if (!IsInit) {
            IsInit = true
            if (BackgroungAlgorithm == 0) {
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
            val m = Mat()
            Imgproc.cvtColor(previewFrame, m, Imgproc.COLOR_RGBA2RGB)
            if (cascadeClassifier != null) cascadeClassifier!!.detectMultiScale(
                m,
                faces,
                org.opencv.core.Size(absoluteFaceSize.toDouble(), absoluteFaceSize.toDouble()),
                org.opencv.core.Size()
            )
            contourFound = faces.toArray().size > 0
            if (contourFound) {
                facesArray = faces.toArray()
            }
        } else {
            // For the first 1500 ms after mStartDetectionTime (elapsedRealtime millis), frames
            // only train the model. Rate -1 lets OpenCV choose the rate. mProcessing is released
            // so the next frame is accepted.
            if (elapsedRealtime() < mStartDetectionTime + 1500) {
                // Only feed the background model during the first 1.5 seconds of detection.
                sub!!.apply(previewFrame, frameDelta, -1.0)
                mProcessing.set(false)
                return
            }
            // A rate of 0.4 pulls each frame strongly into the background, so slow or stationary
            // objects fade from the mask within a few frames.
            val learningRate =
                0.4

            // Model Background
            sub!!.apply(previewFrame, frameDelta, learningRate)

            // Remove noise for better approximation of blobs
            try {
                Imgproc.GaussianBlur(frameDelta, frameDelta, org.opencv.core.Size(9.0, 9.0))

                Imgproc.threshold(frameDelta, frameDelta)

                val element: Mat =
                    Imgproc.getStructuringElement(org.opencv.core.Size(5.0, 5.0))
                Imgproc.erode(frameDelta, frameDelta, element)

                for (i in 0 until dialtionRep) {
                    Imgproc.morphologyEx(frameDelta, frameDelta, element)
                }
                // The lists are reused across frames, so they must be emptied before findContours
                // appends to them.
                mContours.clear() //Does not initialize and re create.
                mFinalContours.clear() // Does not initialize and re create.

                Imgproc.findContours(frameDelta, mContours, Mat())

                // Filter per size, disregard small (less than "sensitivity" param) motion on frame.
                for (contour in mContours) {
                    val contourArea = Imgproc.contourArea(contour)
                    // Only contours with area strictly above motionSensetivityOpenCV and below
                    // 25000 count. With the default 7000, that is areas 7001 to 24999.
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
                    if (IsSaveImagesOnMotion && elapsedRealtime() - mLastImageSaveTime > savingImageOpenCVTimout) {
                        // Saves are throttled twice: at most one per savingImageOpenCVTimout ms,
                        // and the compare-and-set allows only one save in flight. IsStillSaving is
                        // never cleared in this method.
                        if (IsStillSaving.compareAndSet(false, true)) {
                            mLastImageSaveTime = elapsedRealtime()
                            // Handler() binds to the calling thread's Looper and throws on a
                            // thread without one. That throw lands in the outer catch, which
                            // releases mProcessing.
                            Handler()?.post(object : Runnable {
                                override fun run() {
                                    saveMotionImage(this@CameraFragment, byteArray)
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
                                        saveMotionImage(this@CameraFragment, byteArray)
                                    }
                                })
                            }
                        }
                    } else {
                        if (IsVibrateOnMotion) {
                            VibrateMeInternal()
                        }
                        SoundAlert()
                    }
                } else {
                    // Without rectangle mode, the current frame is kept as a copy because
                    // previewFrame is reused by the caller.
                    FirstFrame = previewFrame.clone()
                }
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // mProcessing is released here only outside states 20 and 40. In those
                        // states the overlay is refreshed instead.
                        if (Detection_State == 20 || Detection_State == 40) {
                            if (mTrackingOverlay != null) {
                                if (mTrackingOverlay!!.getVisibility() != View.VISIBLE) {
                                    mTrackingOverlay!!.setVisibility(View.VISIBLE)
                                }
                                mTrackingOverlay!!.postInvalidate()
                            }
                        } else {
                            clearMotionState(this@CameraFragment)
                            mProcessing.set(false)
                        }
                    }
                })

                // State 50 means the recorder is armed and waiting. Motion moves it to 40, starts
                // the chronometer on the UI thread, and schedules a stop after recordingmaxtime
                // ms.
                if (Detection_State == 50 && IsRecordVideoOnMotion) {
                    Detection_State = 40
                    Log.e(
                        "motiondetectionTAG",
                        "Detection state changed::4113$Detection_State"
                    )
                    Log.e("motiondetectionTAG", "Motion Recording started")
                    getActivity()?.runOnUiThread(object : Runnable {
                        override fun run() {
                            txtmessage.setText("Recording")
                            chronometer.visibility =
                                View.VISIBLE
                            chronometer.base = elapsedRealtime()
                            chronometer.start()
                        }
                    })
                    // MediaRecorder.start only succeeds after prepare, so setupMediaRecorder must
                    // have completed before the state reaches 50.
                    mMediaRecorder!!.start()

                    if (IsVibrateOnMotion) {
                        VibrateMeInternal()
                    }
                    SoundAlert()

                    RunSchedule(recordingmaxtime)
                    ClearOverlayImage()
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
                val activity = activity
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        clearMotionState(this@CameraFragment)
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

    fun setupMediaRecorder() {
        try {
            if (mMediaRecorder == null) {
                mMediaRecorder = MediaRecorder()
            }
            // MediaRecorder enforces call order: sources before setOutputFormat, then size,
            // encoders and rate after it, and prepare last. Moving any of these lines across
            // setOutputFormat or below prepare makes the recorder throw an IllegalStateException.
            mMediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE) //Surface
            mMediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mMediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            CreateVideoFile()
            // 1,000,000 bit/s at 30 fps, sized to mVideoSize.
            mMediaRecorder!!.setVideoEncodingBitRate(1000000)
            mMediaRecorder!!.setVideoFrameRate(30)
            mMediaRecorder!!.setVideoSize(mVideoSize.width, mVideoSize.height)
            mMediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mMediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Only a rotation flag in the MP4 metadata; pixels are not rotated. Accepted values
            // are 0, 90, 180 and 270.
            mMediaRecorder!!.setOrientationHint(Rotate)
            // Info events such as maximum duration or file size reached are delivered to this
            // fragment's onInfo.
            mMediaRecorder!!.setOnInfoListener(this)
            // Any failure in this block is only logged, so the recorder can come out of this
            // method unprepared. The start call in processOpenCV relies on a completed prepare.
            mMediaRecorder!!.prepare()
        } catch (e: Exception) {
            Log.e("motiondetectionTAG", e.toString())
        }
    }

    companion object {
        var ORIENTATIONS: SparseIntArray? = null
    }
}
