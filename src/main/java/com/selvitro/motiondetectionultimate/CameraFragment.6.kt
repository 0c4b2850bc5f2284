package com.selvitro.motiondetectionultimate

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.GestureDetector
import android.view.TextureView
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import com.selvitro.motiondetectionultimate.utils.DriveServiceHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import org.opencv.android.AsyncServiceHelper
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.objdetect.CascadeClassifier
import pub.devrel.easypermissions.EasyPermissions

/**
 * Reads all settings in onResume, so changes made elsewhere apply the next time the fragment
 * resumes.
 */
open class CameraFragment : Fragment(),
    MediaRecorder.OnInfoListener,
    EasyPermissions.PermissionCallbacks, GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener {

    // General Preferences
    var IsRecordVideoOnMotion: Boolean = false
    var IsSaveImagesOnMotion: Boolean = true
    var IsVibrateOnMotion: Boolean = false
    var IsAudioSensorActive: Boolean = false
    var IsUploadingToGoogleDriveOfImages: Boolean = false
    var IsUploadingToGoogleDriveOfVideos: Boolean = false
    var IsSaveOnExternal: Boolean = false
    var alertsound: String? = "0"

    // Advance Preferences
    var IsNightModeEnabled: Boolean = false
    var IsMotionSaveMaxResImages: Boolean = false
    var motionSensetivityOpenCV: Int = 7000
    var SaveMotionBMP: Boolean = false
    var BackgroungAlgorithm: Int = 0
    var motiondetectionalgo: Int = 0
    var zoomLevel: Float = 0f

    var IsOpenCV: Boolean = true
    var IsOpenCVRectangles: Boolean = true
    var IsOpenCVDonotFlipOverlay: Boolean = true
    var mImageMotionDetectionOpenCVSize: Size = Size(640, 480)
    lateinit var  mLoaderCallback: LoaderCallbackInterface

    lateinit var mCameraId: String
    var mTextureView: TextureView? = null
    var cameraWidth: Int = 0
    var cameraHeight: Int = 0
    var mediaPlayer: MediaPlayer? = null
    lateinit var mSharedPreferences: SharedPreferences


    var mBackgroundHandlerThread: HandlerThread? = null
    var mBackgroundHandler: Handler? = null
    lateinit var mContext: Context
    var IsUseOldMotionDetectionRecordingSystem: Boolean = false
    var IsSaveOnExternalMediaStore: Boolean = false
    var motionSensetivityFromSeek: Int = 15000
    var mDriveServiceHelper: DriveServiceHelper? =null
    var mGoogleSignInClient: GoogleSignInClient? = null
    var account: GoogleSignInAccount? = null
    var timeoutBetweenUpload: Long = 0
    var cascadeClassifier: CascadeClassifier? = null
    var absoluteFaceSize = 0
    var faceDetectionMode = false
    var mgr: BVRCamera2APIManager? =null

    var file: DocumentFile? = null
    var dialtionRep: Int = 0
    var opencvfacesize: Int = 5

    var recordingmaxtime: Int= 15000  //Maximum video length
    var savingImageOpenCVTimout: Int= 1000  //Minimum Time between images when in OpenCV mode
    var motionPixelThreashold: Int= 25  //Grayscale difference value to trigger
    var Rotate: Int= 90 //Rotate preview

    var Detection_State: Int = 0

    override fun onResume() {
        super.onResume()
        // Detection state starts over on every resume.
        this.Detection_State = 0

        IsOpenCV = mSharedPreferences.getBoolean("chkisopencv", true)
        IsOpenCVDonotFlipOverlay = mSharedPreferences.getBoolean("chkopencvdonotflipoverlay", true)
        IsOpenCVRectangles = mSharedPreferences.getBoolean("chkopencvrectangles", true)

        IsAudioSensorActive = mSharedPreferences.getBoolean("chkaudiosensorActive", false)

        mSharedPreferences.getBoolean("chkmotionbypassacc", false)
        IsUploadingToGoogleDriveOfImages = mSharedPreferences.getBoolean("checkBoxBackupGoogleDriveImages", true)
        IsUploadingToGoogleDriveOfVideos = mSharedPreferences.getBoolean("checkBoxBackupGoogleDriveVideos", true)
        IsSaveOnExternalMediaStore = mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false)
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false)
        IsMotionSaveMaxResImages = mSharedPreferences.getBoolean("chkmotionmaxresolutionimage", false)
        IsNightModeEnabled = mSharedPreferences.getBoolean("checkBoxNightVision", false)
        SaveMotionBMP = mSharedPreferences.getBoolean("chkmotiondrawonimage", false)


        //Advance Preferences
        motionSensetivityFromSeek = mSharedPreferences.getInt("settings_motionsensetive2", 15000)
        // These toInt() calls are outside any try, so a stored string that is not a whole number
        // throws NumberFormatException and aborts onResume.
        motiondetectionalgo =
            mSharedPreferences.getString("settings_motion_algorithm", "0")!!.toInt()
        recordingmaxtime = mSharedPreferences.getString("listprefMaxtime", "15000")!!.toInt()

        savingImageOpenCVTimout =
            mSharedPreferences.getString("listOpenCVSnapshotTimeout", "1000")!!.toInt()

        // The value is parsed as Int first, so anything beyond Int range throws even though the
        // field is a Long.
        timeoutBetweenUpload = mSharedPreferences.getString("settings_drivetimeout", "1000")!!.toInt().toLong()

        motionPixelThreashold =
            mSharedPreferences.getString("listMotionPixelThreashold", "25")!!.toInt()

        Rotate = mSharedPreferences.getString("listprefOrientation", "90")!!.toInt()

        alertsound = mSharedPreferences.getString("settings_alertsounds", "none")

        IsRecordVideoOnMotion = mSharedPreferences.getBoolean("chkmotionrecordvideo", false)
        IsSaveImagesOnMotion = mSharedPreferences.getBoolean("chkmotionsaveimages", true)
        IsVibrateOnMotion = mSharedPreferences.getBoolean("chkmotionvibrate", false)
        zoomLevel = mSharedPreferences.getFloat("ZoomPreview", 1f)

        // A name with no matching raw resource gives id 0, and MediaPlayer.create returns null
        // when it cannot create a player. That is why isLooping uses a safe call.
        if (alertsound != "none") {
            val resID = resources.getIdentifier(alertsound, "raw", mContext.packageName)
            mediaPlayer = MediaPlayer.create(mContext, resID)
            mediaPlayer?.isLooping = false
        }

        IsUseOldMotionDetectionRecordingSystem =
            mSharedPreferences.getBoolean("chkmotionusetheoldsystem", false)
        motionSensetivityOpenCV =
            (3000 * motionSensetivityFromSeek) / 15000

        val algonum = mSharedPreferences.getString("listOpenCVAlgorithm", "0")
        // A bad stored value here is only logged, and the field keeps its previous value. The same
        // holds for the two parses below.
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

        val oc = mSharedPreferences.getString("listOpenCVfaceDetectionfaceSize", "5")
        try
        {
            opencvfacesize = oc!!.toInt()
        }
        catch (e: Exception)
        {
            Log.e("motiondetectionTAG", e.toString())
        }

        // The background thread is created once and reused on later resumes.
        if (mBackgroundHandler == null) {
            mBackgroundHandlerThread = HandlerThread("MotionDetectionThread")
            mBackgroundHandlerThread!!.start()
            mBackgroundHandler = android.os.Handler(mBackgroundHandlerThread!!.looper)
        }
        mCameraId = mSharedPreferences.getString("listprefCamera", "0")!!
        if (mgr == null) {
            mgr = BVRCamera2APIManager(mContext)
        }
        // This parse is outside the try, so a non-numeric camera id throws here. If
        // GetSelfieCameraId throws, IsSelfieCamera keeps its previous value.
        val intid = mCameraId.toInt()
        try {
            IsSelfieCamera = mgr!!.GetSelfieCameraId(intid)
        } catch (ex: Exception) {
            Log.e("motiondetectionTAG", "cant decide if selfie camera" + ex.toString())
        }

        InitDetector()

        // If the surface is already available, the camera opens now at the view's current size.
        // Otherwise the listener opens it once the surface exists. The else branch needs
        // mTextureView to be non-null.
        if (mTextureView != null && mTextureView!!.isAvailable()) {
            cameraWidth = mTextureView!!.width
            cameraHeight = mTextureView!!.height
            openCameraWithPermission()

        } else {
            mTextureView!!.surfaceTextureListener = mSurfaceTextureListener
        }

        faceDetectionMode = mSharedPreferences.getBoolean("chkopencvfacedetectionenabled", false)


        // Drive is set up only when an upload option is on and an account is already signed in.
        // With no account, mDriveServiceHelper stays as it was.
        if (IsUploadingToGoogleDriveOfVideos || IsUploadingToGoogleDriveOfImages) {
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
                ).setApplicationName(mContext.getString(R.string.app_name_drive))
                    .build()
                mDriveServiceHelper = DriveServiceHelper(googleDriveService, mContext)

                // On success the folder id is stored on the helper. On failure the helper falls
                // back to GetparentResourceId.
                mDriveServiceHelper!!.GetFolderIdFromDrive()
                    .addOnSuccessListener(SuccessHandler(this))
                    .addOnFailureListener(FailureHandler(this))
            }
        }

        // initDebug succeeds when the OpenCV native libraries are packaged with the app. Otherwise
        // the OpenCV Manager service is bound or installed, and mLoaderCallback is notified from
        // there.
        if (!OpenCVLoader.initDebug()) {
            // bind to the OpenCV Manager service, installing it if binding fails
            val context = mContext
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


        // CascadeClassifier loads from a file path, so the raw resource is copied into the app's
        // private "cascade" directory first. Each resume overwrites that copy.
        if (faceDetectionMode) {
            try {
                // load cascade file from application resources
                val iss: InputStream = getResources().openRawResource(R.raw.lbpcascade_frontalface)
                val cascadeDir: File = mContext.getDir("cascade", Context.MODE_PRIVATE)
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
                // With the 640x480 analysis size and the default divisor 5, the minimum face size
                // is 480 / 5 = 96 pixels. A stored divisor of 0 throws ArithmeticException, and
                // the catch below then turns face detection off.
                absoluteFaceSize = mImageMotionDetectionOpenCVSize.height / opencvfacesize
            } catch (e: Exception) {
                Log.e("OpenCVActivity", "Error loading cascade", e)
                ToastMe("Fail to load face detction")
                // Any failure while loading leaves face detection off for this resume.
                faceDetectionMode = false
            }
        }
    }

    var IsSelfieCamera: Boolean = false

    /**
     * Both handlers dereference owner and its helper with !!, so they rely on mDriveServiceHelper
     * still being set when the Drive task completes.
     */
    private class SuccessHandler internal constructor(private val owner: CameraFragment?) :
        OnSuccessListener<String?> {
        override fun onSuccess(driveFolderId: String?) {
            owner!!.mDriveServiceHelper!!.driveFolderId = driveFolderId
        }

    }

    private class FailureHandler internal constructor(private val owner: CameraFragment?) :
        OnFailureListener {
        override fun onFailure(e: Exception) {
            owner!!.mDriveServiceHelper!!.GetparentResourceId()
        }

    }

}
