package com.selvitro.motiondetectionultimate

import android.Manifest
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.HardwareBuffer
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.CamcorderProfile
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.OutputStream
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Robolectric's camera device posts session callbacks to the handler it is given; a real one takes
 * the caller's looper when the handler is null, as CameraFragment.startPreview passes it.
 */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
class ShadowCameraDeviceOnCallerLooper : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
    }
}

/**
 * Robolectric has no JPEG encoder for YuvImage (its compressToJpeg writes nothing); this one
 * encodes the NV21 frame with OpenCV, as the device's encoder does.
 */
@Implements(YuvImage::class)
class ShadowYuvImageJpeg {
    @RealObject
    lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val nv21 = Mat(real.height * 3 / 2, real.width, org.opencv.core.CvType.CV_8UC1)
        nv21.put(0, 0, real.yuvData)
        val bgr = Mat()
        Imgproc.cvtColor(nv21, bgr, Imgproc.COLOR_YUV2BGR_NV21)
        val jpeg = MatOfByte()
        Imgcodecs.imencode(".jpg", bgr, jpeg)
        stream.write(jpeg.toArray())
        return true
    }
}

/**
 * CameraFragment hosted as MainActivity hosts it (activity_gallery, content_frame), on Robolectric's
 * camera "0" (back, 640x480 JPEG/YUV frames, a 720x480 camcorder profile), with the preferences
 * given; the texture becomes available and the camera opens as on a device. Frames are handed to
 * the fragment's frame runnables on its background handler, where the image reader delivers them.
 */
class CameraFixture(vararg prefs: Pair<String, Any>) {
    val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
    val activity: AppCompatActivity = controller.get()
    val fragment = CameraFragment()

    init {
        val edit = PreferenceManager.getDefaultSharedPreferences(app).edit()
        for ((k, v) in prefs) if (v is Boolean) edit.putBoolean(k, v) else if (v is Int) edit.putInt(k, v) else edit.putString(k, v.toString())
        edit.commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        addCamera("0", CameraMetadata.LENS_FACING_BACK)
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P,
            ShadowCamcorderProfile.createProfile(15, CamcorderProfile.QUALITY_480P, 2, 2, 1000000, 30, 720, 480, 3, 96000, 44100, 1))
        activity.setTheme(R.style.AppTheme)
        controller.setup()
        activity.setContentView(R.layout.activity_gallery)
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, fragment, CameraFragment::class.java.name).commit()
        settle()
        val texture = SurfaceTexture(0)
        fragment.mTextureView.setSurfaceTexture(texture)
        fragment.mSurfaceTextureListener.onSurfaceTextureAvailable(texture, 640, 480)
        settle()
    }

    /** Runs what the background thread and the main thread have queued, a few rounds. */
    fun settle() {
        repeat(4) {
            fragment.mBackgroundHandler?.let { shadowOf(it.looper).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun idleFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** The start/stop button, as the user presses it. */
    fun press() {
        fragment.mStillImageButton.performClick()
        settle()
    }

    fun frame(image: Image) {
        fragment.mBackgroundHandler!!.post(if (image.format == 0x100) fragment.MotionProcessNew(image) else fragment.MotionProcess(image))
        settle()
    }

    fun close() {
        controller.pause().stop().destroy()
    }

    companion object {
        /** A camera as Robolectric's camera manager lists it, with what the fragment reads of it. */
        fun addCamera(id: String, facing: Int) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            val sc = shadowOf(c)
            sc.set(CameraCharacteristics.LENS_FACING, facing)
            sc.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(0, 1, 3, 4))
            sc.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(0, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR))
            val map = StreamConfigurationMapBuilder.newBuilder()
            for (format in intArrayOf(0x21, 35, 0x22)) map.addOutputSize(format, Size(640, 480))
            map.addOutputSize(0x22, Size(720, 480))
            sc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
            if (id in manager.cameraIdList) shadowOf(manager).removeCamera(id)
            shadowOf(manager).addCamera(id, c)
        }

        /** A grey JPEG frame from the camera, 640x480, with white 100x100 blocks at the given corners. */
        fun jpeg(vararg blocks: Pair<Int, Int>): Image {
            val m = Mat(480, 640, org.opencv.core.CvType.CV_8UC3, Scalar(90.0, 90.0, 90.0))
            for ((x, y) in blocks) Imgproc.rectangle(m, Point(x.toDouble(), y.toDouble()), Point(x + 99.0, y + 99.0), Scalar(255.0, 255.0, 255.0), -1)
            val bytes = MatOfByte()
            Imgcodecs.imencode(".jpg", m, bytes)
            return FakeImage(0x100, 640, 480, arrayOf(FakePlane(bytes.toArray(), 0, 0)))
        }

        /**
         * A YUV_420_888 frame, 640x480, of a textured scene whose left half is brightened when
         * [changed]. The luma rows carry 64 bytes of padding, whose content varies with [pad].
         */
        fun yuv(changed: Boolean, pad: Int = 0): Image {
            val stride = 640 + 64
            val y = ByteArray(stride * 480) { (pad * 97).toByte() }
            for (r in 0 until 480) for (x in 0 until 640) {
                val v = 40 + (x * 3 + r * 5) % 60
                y[r * stride + x] = (if (changed && x < 320) v + 100 else v).toByte()
            }
            val uv = ByteArray(320 * 240) { 128.toByte() }
            return FakeImage(35, 640, 480, arrayOf(FakePlane(y, stride, 1), FakePlane(uv, 320, 1), FakePlane(uv.clone(), 320, 1)))
        }
    }

    class FakePlane(private val data: ByteArray, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }

    class FakeImage(private val format: Int, private val w: Int, private val h: Int, private val planes: Array<Plane>) : Image() {
        init {
            mIsImageValid = true
        }
        override fun getFormat() = format
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getHardwareBuffer(): HardwareBuffer? = null
        override fun getPlanes() = planes
        override fun close() {}
    }
}
