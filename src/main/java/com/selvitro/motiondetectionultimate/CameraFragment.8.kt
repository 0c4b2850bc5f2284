package com.selvitro.motiondetectionultimate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionmodule.MotionDetectionOptimized
import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.MatOfPoint
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import pub.devrel.easypermissions.EasyPermissions

/**
 * This is the fragment that takes care of all things camera module - preview, recording, capture, motion detection, etc
 */
class CameraFragment : Fragment(), MediaRecorder.OnInfoListener, EasyPermissions.PermissionCallbacks,
    GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    var detector: MotionDetectionOptimized? = null
    lateinit var mMediaRecorder: MediaRecorder
    /**
     * Any width above 640 makes MotionProcess downscale frames before detection.
     */
    var mImageMotionDetectionOpenCVSize: Size = Size(640, 480)
    lateinit var mPreviewCaptureSession: CameraCaptureSession
    lateinit var mRecordCaptureSession: CameraCaptureSession
    lateinit var mCaptureRequestBuilder: CaptureRequest.Builder
    lateinit var mPreviewRequestBuilder: CaptureRequest.Builder
    lateinit var mImageReader: ImageReader
    lateinit var characteristics: CameraCharacteristics
    lateinit var mProcessing: AtomicBoolean
    lateinit var IsStillSaving: AtomicBoolean
    var IsNightModeEnabled : Boolean =false
    var Rotate: Int = 90
    var Detection_State: Int =0;

    var recordingmaxtime = 15000
    var IsRecordVideoOnMotion = false
    var IsVibrateOnMotion = false
    var IsSaveImagesOnMotion = true;
    var IsOpenCVDonotFlipOverlay = true;
    var IsOpenCVRectangles = true
    var FirstFrame: Mat? = null
    var IsMotionSaveMaxResImages = false
    lateinit var mContext: Context
    var mStartDetectionTime: Long = 0
    var IsOpenCV: Boolean= true
    /**
     * Minimum gap in milliseconds between saved motion images, measured with elapsedRealtime.
     */
    var savingImageOpenCVTimout: Int = 1000
    var  mLastImageSaveTime: Long = 0L
    var mImageGrab: Mat? = null
    var mgr: BVRCamera2APIManager? = null
    var faceDetectionMode = false
    var cameraHeight: Int = 0
    var cameraWidth: Int = 0
    /**
     * Texture view serves as preview/Camera viewer within the app
     */
    lateinit var mTextureView: TextureView
    lateinit var mTrackingOverlay: OverlayView
    var facesArray: Array<org.opencv.core.Rect>? = null
    /**
     * Handler object to handle tasks pushed into it
     */
    lateinit var mBackgroundHandler: Handler
    /**
     * Opened camera device used for preview and recording
     */
    var mCameraDevice: CameraDevice? = null
    var mPreviewSize: Size? = null
    lateinit var paint : Paint
    lateinit var textpaint : Paint
    var imgprocessed: ImageView? = null
    lateinit var chronometer : Chronometer
    lateinit var txtmessage: TextView

    /**
     * Fair lock guarding access to the image reader
     */
    val mImageReaderLock: ReentrantLock  = ReentrantLock(true)

    override fun onPermissionsGranted() {
    }

    @SuppressLint("LogNotTimber")
    inner class MotionProcess(val mImage: Image?) : Runnable{
        override fun run() {
            try {
                if(mImage!=null){
                    var mImageBytes:ByteArray?=null

                    try {
                        // Plane 0 is read whole and passed to imdecode, so the reader is expected
                        // to deliver an encoded image in that plane rather than raw pixels.
                        val _bytes: ByteBuffer = mImage!!.planes[0].buffer
                        mImageBytes = ByteArray(_bytes.remaining())
                        _bytes!!.get(mImageBytes);
                        mImageGrab =  Imgcodecs.imdecode(MatOfByte(*mImageBytes))
                        // Frames are downscaled only when full-resolution saving is on or the
                        // detection size is wider than 640, so detection and the overlay always
                        // work on 640x480 or 480x640. For example, a 1280x720 landscape frame
                        // becomes 640x480, and a 720x1280 portrait frame becomes 480x640.
                        if (IsMotionSaveMaxResImages || mImageMotionDetectionOpenCVSize.width > 640) {
                            if (mImage.width > mImage.height) {
                                Imgproc.resize(mImageGrab, mImageGrab, org.opencv.core.Size(640.0, 480.0));
                            } else {
                                Imgproc.resize(mImageGrab, mImageGrab, org.opencv.core.Size(480.0, 640.0));
                            }
                        }
                        // Rotation runs only while the fragment is attached to an activity. A
                        // detached fragment still processes the frame unrotated.
                        getActivity()?.let {
                            // Only Rotate values of 90 and 270 change the frame, and 270 adds a
                            // flip. Any other value leaves the decoded orientation as it is.
                            if (mImageGrab != null) if (IsOpenCVDonotFlipOverlay) {
                                if (Rotate == 90) Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_CLOCKWISE)
                                else if (Rotate == 270) {
                                    Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_COUNTERCLOCKWISE)
                                    Core.flip(mImageGrab, mImageGrab)
                                }
                            } else {
                                if (Rotate == 90) Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_COUNTERCLOCKWISE) else if (Rotate == 270) {
                                    Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_CLOCKWISE)
                                    Core.flip(mImageGrab, mImageGrab)
                                }
                            }
                        }

                    }
                    catch (ex : Exception){
                        Log.e("motiondetectionTAG",ex.toString())
                    }
                    finally{
                        // The image is closed in finally so its reader slot is returned even when
                        // decoding throws. The bytes were already copied into mImageBytes, so they
                        // stay usable after the close.
                        if(mImage!=null){
                            mImage.close()
                        }
                    }

                    // Every path that does not reach processOpenCV clears mProcessing here so the
                    // next frame is accepted. On the processOpenCV path the flag stays set, and
                    // the overlay draw callback clears it in its finally.
                    if (mImageBytes != null && mImageBytes.size > 0) {
                        if (mImageGrab!=null) {
                            processOpenCV(mImageGrab!!,mImageBytes)
                        } else {
                            mProcessing.set(false)
                        }
                    }
                    else {
                        mProcessing.set(false)
                    }
                }
            } catch (ex: Exception) {
                // Any failure outside the decode block also releases mProcessing, so one bad frame
                // does not stall detection.
                Log.e("motiondetectionTAG","CameraFragment::MotionProcess::MotionProcessRunnable"+ ex.toString())
                mProcessing.set(false)
            }
        }
    }
    @SuppressLint("LogNotTimber")
    inner class MotionProcessNew(val mImage: Image?) : Runnable{
        override fun run() {
            try {
                if(mImage!=null){
                    var mImageBytes:ByteArray?=null
                    try {
                        val _bytes: ByteBuffer = mImage!!.planes[0].buffer
                        mImageBytes = ByteArray(_bytes.remaining())
                        _bytes!!.get(mImageBytes);
                        mImageGrab =  Imgcodecs.imdecode(MatOfByte(*mImageBytes))
                        if (IsMotionSaveMaxResImages || mImageMotionDetectionOpenCVSize.width > 640) {
                            if (mImage.width > mImage.height) {
                                Imgproc.resize(mImageGrab, mImageGrab, org.opencv.core.Size(640.0, 480.0));
                            } else {
                                Imgproc.resize(mImageGrab, mImageGrab, org.opencv.core.Size(480.0, 640.0));
                            }
                        }
                        if (mImageGrab != null) if (IsOpenCVDonotFlipOverlay) {
                            if (Rotate == 90) Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_CLOCKWISE)
                            else if (Rotate == 270) {
                                Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_COUNTERCLOCKWISE)
                                Core.flip(mImageGrab, mImageGrab)
                            }
                        } else {
                            if (Rotate == 90) Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_COUNTERCLOCKWISE)
                            else if (Rotate == 270) {
                                Core.rotate(mImageGrab, mImageGrab, Core.ROTATE_90_CLOCKWISE)
                                Core.flip(mImageGrab, mImageGrab)
                            }
                        }
                    }
                    catch (ex : Exception){
                        Log.e("motiondetectionTAG",ex.toString())
                    }
                    finally{
                        if(mImage!=null) mImage.close()
                    }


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
    var mFinalContours : ArrayList<MatOfPoint>? =null;

    lateinit var mSharedPreferences: SharedPreferences;
    public fun startPreview() {
        // Returns silently unless the camera is open, the texture is available and a preview size
        // is known.
        if (null == mCameraDevice || !mTextureView.isAvailable || null == mPreviewSize) {
            return
        }

        // Any existing preview session is closed before a new one is built on the same device.
        closePreviewSession()
        StopAudioSensorThread()
        val texture = mTextureView.surfaceTexture!!

        // The buffer size must be set before the Surface is created so preview frames match
        // mPreviewSize.
        texture.setDefaultBufferSize(mPreviewSize!!.width, mPreviewSize!!.height);
        val previewSurface = Surface(texture)
        try {

            // The manual template is used only when night mode is on and manual control is
            // supported. Otherwise the preview template is used and night mode is switched off, so
            // later code sees it disabled.
            if (IsNightModeEnabled && IsManuaelEnabled()) { mPreviewRequestBuilder= mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_MANUAL) }
            else {mPreviewRequestBuilder=
                mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            IsNightModeEnabled=false}


        val _targetlist = ArrayList<Surface>()
        _targetlist.add(previewSurface)
        mPreviewRequestBuilder!!.addTarget(previewSurface)

            // In state 10 the image reader surface joins the session outputs. It becomes a target
            // of the repeating request only in OpenCV mode, but a surface must be in the output
            // list before any request can target it.
            if(Detection_State==10) {
                Log.e("motiondetectionTAG","1111")
                if (IsOpenCV) {
                    mPreviewRequestBuilder!!.addTarget(mImageReader.surface);
                    Log.e("motiondetectionTAG","1122")
                }
                _targetlist.add(mImageReader.surface);
            }
            mCameraDevice!!.createCaptureSession(
                _targetlist,

                object : CameraCaptureSession.StateCallback() {

                    override fun onConfigured(session: CameraCaptureSession) {
                        mPreviewCaptureSession = session

                        try {
                           SetupBuilder(mPreviewRequestBuilder!!)
                            mStartDetectionTime=  SystemClock.elapsedRealtime()
                            if (IsOpenCV)  mgr!!.ChooseBestFocusMode2(mPreviewRequestBuilder,characteristics);
                            else mgr!!.ChooseBestFocusMode(mPreviewRequestBuilder,characteristics);
                            mPreviewCaptureSession!!.setRepeatingRequest(
                                mPreviewRequestBuilder!!.build(), null, mBackgroundHandler
                            )
                            // With OpenCV, state 10 advances to 20 once the preview repeats.
                            // Without OpenCV, the detector and the sleep and thermal timers start
                            // instead, and the state stays 10.
                            if(Detection_State==10) {
                                if (!IsOpenCV) {
                                    detector?.IsSetMovement();
                                    startTimerCountDownSleep();
                                    startTimerCountDownThermal();
                                }
                                else   Detection_State=20;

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
            // A new draw callback is added to the overlay on each call that reaches here.
            mTrackingOverlay.callbacks.add(object:OverlayView.DrawCallback {
                override fun drawCallback(canvas: Canvas) {
                    try {
                        val _cameraheight = cameraHeight.toFloat()

                        // Overlay rectangles come in 640x480 detection coordinates, or 480x640
                        // when the view is portrait, and are scaled to the view. For example, with
                        // cameraWidth 1080 and cameraHeight 1920 the scales are 1080/480 = 2.25
                        // and 1920/640 = 3.0. A rect at x=100, y=50 is then drawn at 225, 150.
                        var _scaleHeightTPT1 = _cameraheight / 480;
                        val _cameraWidth = cameraWidth.toFloat()

                        var _scaleWidthTPT1 = _cameraWidth / 640;
                        if (cameraWidth < cameraHeight) {
                            _scaleHeightTPT1 = _cameraheight / 640
                            _scaleWidthTPT1 = _cameraWidth / 480
                        }

                        if(faceDetectionMode){
                            if (facesArray!=null)
                            {
                                // Draw each face's bounding box
                                for (i in facesArray!!)
                                {

                                    canvas.drawRect(i.x * _scaleWidthTPT1, i.y *_scaleHeightTPT1, (i.x + i.width) *_scaleWidthTPT1, (i.y + i.height)*_scaleHeightTPT1, paint!!)
                                }
                            }
                        }
                        else if(IsOpenCVRectangles){
                            var j =0;
                            mFinalContours!!.forEach {
                                val rectInt = Imgproc.boundingRect(it)
                                canvas.drawRect(rectInt.x*_scaleWidthTPT1,  rectInt.y*_scaleHeightTPT1, (rectInt.x +rectInt.width)*_scaleWidthTPT1, (rectInt.y+rectInt.height)*_scaleHeightTPT1,paint!!)
                                j++;
                                // Labels are numbered from 1 in contour order and drawn at each
                                // box's top-left corner.
                                canvas.drawText(j.toString(), rectInt.x* _scaleWidthTPT1, rectInt.y* _scaleHeightTPT1, textpaint!!);
                            }
                        }
                        else{
                            if(FirstFrame!=null) {
                                mFinalContours!!.iterator();
                                var bmp2 : Bitmap? = null;
                                var matFrame = FirstFrame!!.clone();

                                Imgproc.drawContours(matFrame, mFinalContours, Scalar())
                                // A 480-column Mat is the portrait frame, so the bitmap must be
                                // 480x640 to match matToBitmap's size.
                                if(matFrame.cols()==480){
                                    bmp2 = Bitmap.createBitmap(480,640,Bitmap.Config.ARGB_8888);
                                }
                                else{
                                    bmp2 = Bitmap.createBitmap(640,480,Bitmap.Config.ARGB_8888);
                                }
                                // OpenCV keeps channels in BGR order, so they are swapped to RGB
                                // before conversion to an Android bitmap.
                                Imgproc.cvtColor(matFrame,  matFrame,  Imgproc.COLOR_BGR2RGB);
                                org.opencv.android.Utils.matToBitmap(matFrame, bmp2)
                                val bmp22 = getResizedBitmap(bmp2!!, cameraWidth, cameraHeight);
                                canvas!!.drawBitmap(bmp22, 0f, 0f, paint)
                                if(IsSaveImagesOnMotion) {
                                    // Saving is throttled to at most one image per
                                    // savingImageOpenCVTimout milliseconds. compareAndSet also
                                    // claims IsStillSaving atomically, so a save that is still
                                    // running blocks new ones.
                                    if (SystemClock.elapsedRealtime() - mLastImageSaveTime > savingImageOpenCVTimout && IsStillSaving.compareAndSet(false, true)) {
                                        mLastImageSaveTime = SystemClock.elapsedRealtime();
                                        // A separate copy is handed to the posted save because
                                        // bmp2 is recycled at the end of this callback, before the
                                        // posted work runs.
                                        val bmp22 = bmp2!!.copy(bmp2!!.getConfig(), true)
                                        Handler().post {
                                            saveImage(bmp22)
                                        }
                                    }
                                }


                                bmp2!!.recycle();
                                bmp22!!.recycle()
                            }

                        }



                    }
                    catch ( e : Exception) {
                        Log.e("motiondetectionTAG","verlayView.DrawCallback()::"+ e.toString())
                    }
                    finally {
                        // mProcessing is cleared after every draw, success or failure, which lets
                        // the next reader image be processed.
                        mProcessing.set(false)
                    }
                }
            } )
            mTrackingOverlay.postInvalidate()
        }
    }


    @SuppressLint("SdCardPath", "LogNotTimber")
    public fun startRecordingVideoOldSystem() {
        if (null == mCameraDevice || !mTextureView.isAvailable || null == mPreviewSize) {
            return
        }
        try {
            closePreviewSession()
            // The recorder is set up here only when recording on motion is enabled. Its surface is
            // used either way, so mMediaRecorder must already be initialized.
            if (IsRecordVideoOnMotion) {
                setupMediaRecorder()
            }
            val texture = mTextureView.surfaceTexture!!
            // The record template is used so the same request feeds both the preview surface and
            // the recorder surface.
            mCaptureRequestBuilder =  mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            // Set up Surface for camera preview and MediaRecorder
            mSharedPreferences.getString("listprefVideoAutoFocusMode", "continuous-video")
            if(mgr == null) mgr = BVRCamera2APIManager(mContext)

            texture.setDefaultBufferSize(mPreviewSize!!.width, mPreviewSize!!.height);

            val previewSurface2 = Surface(texture)
            val _targetlist = ArrayList<Surface>()
            _targetlist.add(previewSurface2)
            mCaptureRequestBuilder!!.addTarget(previewSurface2)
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
                            // State 40 marks recording in progress, and state 70 marks a failed
                            // start before StopRecording.
                            Detection_State = 40
                            mStartDetectionTime =  SystemClock.elapsedRealtime()
                            Log.e("motiondetectionTAG","Detection state changed::859"  + Detection_State)
                            getActivity()?.runOnUiThread {
                                txtmessage.text =  "Recording"
                                chronometer!!.visibility = View.VISIBLE;
                                chronometer!!.base = SystemClock.elapsedRealtime();
                                chronometer!!.start();
                            }
                            // The recorder starts only after the session is configured and before
                            // the repeating request begins delivering frames to its surface.
                            mMediaRecorder!!.start();
                            if (IsVibrateOnMotion)  VibrateMeInternal()
                            SoundAlert()
                            RunSchedule(recordingmaxtime)

                            mRecordCaptureSession.setRepeatingRequest(
                                mCaptureRequestBuilder!!.build(),
                                null,
                                mBackgroundHandler
                            )
                        } catch (e: Exception) {
                            Log.e("motiondetectionTAG","onConfigured::Error:" + e.toString(),)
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

    class CompareSizesByArea : Comparator<Any?> {
        override fun compare(lhs: Any?, rhs: Any?): Int {
            // We cast here to ensure the multiplications won't overflow
            return java.lang.Long.signum(
                (lhs as Size).width.toLong() * lhs.height - (rhs as Size).width.toLong() * rhs.height
            )
        }
    }

    /**
     * Returning true from onDown lets GestureDetector go on to report taps, scrolls and flings for
     * this gesture.
     */
    override fun onDown(p0: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(p0: MotionEvent) {

    }

    override fun onSingleTapUp(p0: MotionEvent): Boolean {

return true
    }

    override fun onScroll(p0: MotionEvent, p1: MotionEvent, p2: Float, p3: Float): Boolean {
        return true
    }

    override fun onLongPress(p0: MotionEvent) {

    }

    override fun onFling(p0: MotionEvent, p1: MotionEvent, p2: Float, p3: Float): Boolean {
        return true
    }

    override fun onSingleTapConfirmed(p0: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTapEvent(p0: MotionEvent): Boolean {
        return true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
