/*
 * Runs the app's settings screen, which fills its camera and resolution lists from a camera
 * manager and keeps derived values in the default SharedPreferences in step with what the user
 * picks. onCreatePreferences inflates the root screen and calls InitWithPermission, which needs
 * the camera permission, loads the lists, wires the buttons, reads the Google account and ends in
 * UpdateSummary. Later edits reach onSharedPreferenceChanged, but only between onResume and
 * onPause. It handles the changed key and then calls UpdateSummary to refresh every summary and
 * visibility. The IsReferenceChangedUpdating flag is set around the fragment's own writes, so its
 * commits are not handled again as user edits.
 */
package com.selvitro.motiondetectionultimate

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat

import com.selvitro.motiondetectionultimate.Camera.BVRCamera2APIManager
import com.selvitro.motiondetectionultimate.Camera.BVRCameraManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive

import java.util.Collections

import me.drakeet.support.toast.ToastCompat

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Acts as its own callback for nested preference screens, SharedPreferences changes and
 * EasyPermissions results; getCallbackFragment returns this so the library routes screen
 * navigation here.
 */
open class SettingsFragment : PreferenceFragmentCompat(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback, SharedPreferences.OnSharedPreferenceChangeListener, EasyPermissions.PermissionCallbacks {
    /**
     * Filled lazily from context by each method that needs it before first use.
     */
    var mContext: Context? = null
    var mSharedPreferences: SharedPreferences? = null
    /**
     * Holds the selected camera as parsed from the listprefCamera value; the per-camera autofocus
     * keys such as "AFSelectedProfile1" are built from it.
     */
    var camID = 0
    /**
     * Created on demand by CheckAndInitBVRCamera; set to null after a camera change so that the
     * next call builds a fresh instance.
     */
    var mgr: BVRCamera2APIManager? = null
    /**
     * While true, onSharedPreferenceChanged and UpdateSummary return at once. onCreatePreferences
     * sets it before InitWithPermission, which clears it only when the camera permission is held.
     */
    var IsReferenceChangedUpdating = false
    /** True while SetDefaultValues runs InitWithPermission, which then does not reset again. */
    var IsSettingDefaults = false
    /**
     * Set from the last signed-in Google account; stays null when nobody is signed in.
     */
    var account: GoogleSignInAccount? = null
    /**
     * Replaced by the account email only when an account exists; UpdateSummary shows "Sign in
     * here" while it keeps its initial value.
     */
    var accountName: String? = ""
    /**
     * Set in onCreatePreferences to 3 when "IsEx" is true or absent and to 2 otherwise;
     * UpdateSummary unlocks the external storage options only for 1 or 3.
     */
    var mAdsStatus = 0

    /**
     * Updates only the on-screen switch and does nothing when the key has no switch; a null key
     * throws at the !!.
     */
    fun SetCheckBox(key: String?, Value: Boolean) {
        val pref = findPreference<Preference>(key!!) as SwitchPreferenceCompat?
        if (pref != null) pref.isChecked = Value
    }

    /**
     * Shows a short toast and also logs the message. It does nothing once the activity is
     * finishing, and any exception, such as activity!! on a detached fragment, is swallowed.
     */
    fun ToastMe(msg: String) {
        try {
            if (!activity!!.isFinishing) {
                // On API 25 only, ToastCompat is used so that a bad window token is logged by the
                // listener instead of crashing.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    val toast = ToastCompat.makeText(mContext, msg, Toast.LENGTH_SHORT)
                    toast.setBadTokenListener { _: Toast? -> Log.e("failed toast", msg) }
                    toast.show()
                } else Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
                Log.e(TAG, msg)
            }
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Opens the system directory-tree picker; onActivityResult matches the result by request code
     * 42.
     */
    fun SelectExternalActivity() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        // The persistable grant flag lets onActivityResult keep access to the chosen tree after
        // restarts.
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, 42)
    }

    /**
     * Creates the manager only when absent, so callers that need a new instance set mgr to null
     * first.
     */
    fun CheckAndInitBVRCamera() {
        if (mgr == null) {
            mgr = BVRCamera2APIManager(mContext)
        }
    }

    /**
     * EasyPermissions calls this method again when request 2101 for CAMERA is granted, so setup
     * resumes without user action; it must therefore take no arguments.
     */
    @AfterPermissionGranted(2101)
    private fun InitWithPermission() {
        if (mContext == null) mContext = context
        val perms_required = arrayOf(Manifest.permission.CAMERA)
        if (EasyPermissions.hasPermissions(mContext!!, *perms_required)) {
            // Clearing the guard here lets the UpdateSummary call at the end of this branch run.
            IsReferenceChangedUpdating = false
            if (mContext == null) mContext = context
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
            BVRCameraManager.CheckIfLegacy(mContext!!)
            CheckAndInitBVRCamera()
            // The camera list is read from the manager right after this reload.
            mgr!!.ReloadCameraFirstTime(false)
            try {
                // A missing or differently typed preference throws here and is logged by the catch
                // below, skipping only the camera list setup.
                val lp = findPreference<Preference>("listprefCamera") as ListPreference
                CheckAndInitBVRCamera()
                var mybvrCameraItems = mgr!!.GetCameraList()
                // SetDefaultValues ends by calling InitWithPermission itself, so a missing camera
                // list causes a nested full initialization before this one continues. That nested
                // one does not reset again when the list is still missing.
                if (mybvrCameraItems == null && !IsSettingDefaults) {
                    ToastMe("References error - Reseting to defaults")
                    SetDefaultValues()
                    // If the list is still null after the reset, the !! throws, the catch logs it
                    // and the camera list keeps its previous entries.
                    mybvrCameraItems = mgr!!.GetCameraList()!!
                }
                // Entry values are the camera Keys as strings, for example key 1 becomes "1"; the
                // value is later read back to an Int with toInt.
                val entryValues: Array<CharSequence> = mybvrCameraItems!!.map { it.Key.toString() }.toTypedArray()
                val entries: Array<CharSequence> = mybvrCameraItems.map { it.Description }.toTypedArray()
                lp.setEntries(entries)
                // "0" becomes the default camera value.
                lp.setDefaultValue("0")
                lp.setEntryValues(entryValues)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

            // The resolution list is built for the manager's current camera after the camera list
            // is in place.
            setListPreferenceResolutions()
            val prefSelectDirectory = findPreference<Preference>("application_reselectdirectory")
            prefSelectDirectory!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                SelectExternalActivity()
                true
            }
            val pBtnReset = findPreference<Preference>("btnReset")
            pBtnReset!!.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The reset button is visible only while chkReset is true, as decided in
                // UpdateSummary.
                SetDefaultValues()
                true
            }

            // Google Drive: sign-in options and the last signed in account
            val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
                    .requestEmail()
                    .build()
            GoogleSignIn.getClient(mContext!!, signInOptions)
            // Returns null when nobody has signed in, which skips the Drive client and leaves
            // accountName unchanged.
            account = GoogleSignIn.getLastSignedInAccount(mContext!!)
            if (account != null) {
                for (scope in account!!.grantedScopes) {
                    scope.toString()
                }
            }
            if (account != null) {
                // Only proceed if signed in
                val credential = GoogleAccountCredential.usingOAuth2(
                        mContext, Collections.singleton("https://www.googleapis.com/auth/drive.file"))

                // The credential uses the account from the last sign-in and asks only for the
                // drive.file scope, the same scope requested above.
                credential.selectedAccount = account!!.account
                // The root URL comes from "settings_drive_rooturl" and falls back to
                // Drive.DEFAULT_ROOT_URL when that key is absent.
                Drive.Builder(
                        NetHttpTransport(), GsonFactory(), credential)
                        .setRootUrl(mSharedPreferences!!.getString("settings_drive_rooturl", Drive.DEFAULT_ROOT_URL))
                        .setApplicationName(mContext!!.getString(R.string.app_name_drive))
                        .build()

                this.accountName = account!!.email
            }
            // Runs only when the permission is held; without it, summaries wait until the granted
            // request calls this method again.
            UpdateSummary()
        } else {
            // This text is the rationale EasyPermissions shows; a denial is reported to
            // onPermissionsDenied.
            val Title = "Camera Permission required to check for the available Resolutions"
            EasyPermissions.requestPermissions(
                    this,
                    Title,
                    2101,
                    *perms_required)
        }
    }

    /**
     * Handles only the directory picker result (code 42). OK keeps the tree, and any other result
     * switches checkBoxSaveOnExternal off.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    val DirectoryUri: Uri? = resultData.data
                    resultData.toString()
                    val resolver = requireContext().contentResolver
                    // Taking a persistable read and write grant keeps the tree usable after
                    // reboot; a result without data throws at DirectoryUri!!.
                    resolver.takePersistableUriPermission(
                        DirectoryUri!!,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
                    sharedPref.edit()
                    val prefsEditort = sharedPref.edit()
                    // The chosen tree is stored as "UriDir", and commit writes it before
                    // returning.
                    prefsEditort.putString("UriDir", DirectoryUri.toString())
                    prefsEditort.commit()
                    DirectoryUri.toString()
                }
            } else {
                // user cancelled the directory picker
                (findPreference<Preference>("checkBoxSaveOnExternal") as SwitchPreferenceCompat).isChecked = false
                mSharedPreferences!!.edit().putBoolean("checkBoxSaveOnExternal", false).commit()
                // Refreshing hides the reselect-directory row again, because the external option
                // is now off.
                UpdateSummary()
            }
        }
    }

    /**
     * Clears all preferences except PermissionGranted and IsWizardCalledEver, writes defaults,
     * reloads cameras, selects a default camera and orientation, and then runs InitWithPermission
     * again to rebuild the lists.
     */
    fun SetDefaultValues() {
        // reset everything except PermissionGranted and IsWizardCalledEver
        IsReferenceChangedUpdating = true
        if (mContext == null) mContext = context
        mSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext!!)
        var editor: SharedPreferences.Editor? = mSharedPreferences!!.edit()
        // Both flags are read before the clear, which would otherwise wipe them.
        val Permission = mSharedPreferences!!.getBoolean("PermissionGranted", false)
        val EverCalled = mSharedPreferences!!.getBoolean("IsWizardCalledEver", false)
        // The clear is committed on its own before a new editor writes the defaults.
        editor?.clear()?.commit()
        editor = mSharedPreferences!!.edit()
        if (Permission) editor.putBoolean("PermissionGranted", true)
        if (EverCalled) editor.putBoolean("IsWizardCalledEver", true)
        // Marks the explanation as already shown, so after a reset the external-storage dialog is
        // skipped and the picker opens directly.
        editor.putBoolean("IsExternalSDSelectExplained", true)
        editor.putInt("clockMin", 0)
        editor.putInt("clockHour", 0)
        editor.putInt("clockDuration", 0)
        editor.putInt("PreviewLocationX", 100)
        editor.putInt("PreviewLocationY", 100)
        editor.putInt("PreviewLocationHeight", 600)
        editor.putInt("PreviewLocationWidth", 500)
        editor.putBoolean("ReloadedResolutions4", false)
        editor.putBoolean("ReloadedCameraListMultiCamera3", false)
        editor.putBoolean("ReloadedCameraListMultiCamera3Picture", false)
        editor.putBoolean("ReloadedCameraListMultiCamera3PictureMotion", false)
        editor.putBoolean("ReloadedExposureCompensation4", false)
        editor.commit()
        BVRCameraManager.CheckIfLegacy(mContext!!)
        CheckAndInitBVRCamera()
        CheckAndInitBVRCamera()
        // The camera list is reloaded here because it is read a few lines below.
        mgr!!.ReloadCameraFirstTime(false)

        editor = mSharedPreferences!!.edit()
        editor.putInt("GridVideoSpanCount", 2)
        editor.putInt("GridImageSpanCount", 3)
        editor.putFloat("ZoomPreview", (1).toFloat())
        editor.putInt("ZoomPreviewMax", (8))
        editor.putFloat("ZoomPreviewOpticalMax", (1).toFloat())
        editor.putFloat("ZoomPreviewOpticalMin", (1).toFloat())
        editor.putFloat("ZoomPreviewOptical", (1).toFloat())
        editor.putString("ColorEffect", "")
        editor.putString("settings_motion_algorithm", "0")
        editor.putString("SceneMode", "")
        SetCheckBox("chkReset", false)
        SetCheckBox("pref_test_android11_recycle_bin", true)
        SetCheckBox("checkBoxSaveOnExternal", false)
        findPreference<Preference>("listprefLanguages") as ListPreference?
        editor.commit()
        // The toast appears once the defaults are committed, before the default camera is chosen.
        ToastMe("Reseted to defaults")
        var CurrentCameraId: Int
        try {
            var derserialized = mgr!!.GetCameraList()
            if (derserialized == null) {
                // If the list is still null after a forced reload, the !! throws and the catch
                // falls back to camera 0.
                mgr!!.ReloadCameraFirstTime(true)
                derserialized = mgr!!.GetCameraList()!!
            }
            // first non-selfie camera; if every camera is a selfie one, the last of them
            var index = 0
            var lastSelfie = 0
            // Example: keys [0,1] with 0 a selfie camera stop at index 1, so camera 1 is chosen.
            // All-selfie [0,1] ends at index 2, and lastSelfie 1 gives camera 1. An empty list
            // leaves index 0, whose lookup throws, so camera 0 is used.
            while (index < derserialized.size && mgr!!.GetSelfieCameraId(derserialized[index].Key)) {
                lastSelfie = index
                index++
            }
            if (index >= derserialized.size) index = lastSelfie
            CurrentCameraId = derserialized[index].Key
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
            CurrentCameraId = 0
        }
        mSharedPreferences!!.edit().putString("listprefCamera", CurrentCameraId.toString()).commit()
        // The manager is rebuilt after the camera preference is written, so the selfie check below
        // uses a fresh instance.
        mgr = null
        CheckAndInitBVRCamera()
        // 90 for a non-selfie camera and 270 for a selfie one, the same rule the camera-change
        // handler uses.
        if (!mgr!!.GetSelfieCameraId(CurrentCameraId)) mSharedPreferences!!.edit().putString("listprefOrientation", 90.toString()).commit() else mSharedPreferences!!.edit().putString("listprefOrientation", 270.toString()).commit()
        IsReferenceChangedUpdating = false
        // Tells InitWithPermission that it runs inside a reset, so a still-missing camera list
        // does not start another reset; the flag is cleared right after.
        IsSettingDefaults = true
        InitWithPermission()
        IsSettingDefaults = false
    }

    /**
     * Shows a nested screen by replacing the caller's root screen, not by opening a new fragment;
     * true tells the library it is handled.
     */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean {
        caller.preferenceScreen = pref
        return true
    }

    /**
     * EasyPermissions receives the result and then calls onPermissionsGranted or
     * onPermissionsDenied and any method annotated with the matching request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
    }

    /**
     * After a permanent denial the system dialog cannot appear again, so the app settings screen
     * is offered.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // Direct the user to the app settings when a permission was denied with "never ask again"
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun getCallbackFragment(): Fragment = this

    /**
     * Fills the resolution list from the current camera's profiles, reloading them once if they
     * are missing. It returns false and leaves the list untouched when they are still unavailable.
     */
    fun setListPreferenceResolutions(): Boolean {
        val lp = findPreference<Preference>("listprefResolutions") as ListPreference?
        CheckAndInitBVRCamera()
        var mybvrCameraProfile = mgr!!.GetProfilesForCurrent()
        if (mybvrCameraProfile == null) {
            mgr!!.ReloadResolutionForCamera()
            mybvrCameraProfile = mgr!!.GetProfilesForCurrent()
        }
        if (mybvrCameraProfile == null) {
            return false
        }

        // Profile Keys become the stored values and Descriptions the labels, with "5" as the
        // default, matching UpdateSummary's fallback.
        val entryValues: Array<CharSequence> = mybvrCameraProfile.map { it.Key.toString() }.toTypedArray()
        val entries: Array<CharSequence> = mybvrCameraProfile.map { it.Description }.toTypedArray()
        lp!!.entries = entries
        lp.entryValues = entryValues
        lp.setDefaultValue("5")
        return true
    }

    override fun onResume() {
        super.onResume()
        // The listener is active only while the fragment is resumed, so changes made while paused
        // are not handled here.
        preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Creates the screen, reads the ads status, and starts setup with the guard set; the guard
     * stays set until InitWithPermission runs with the permission held.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if (preferenceManager == null) {
            throw RuntimeException("This should be called after super.onCreate.")
        }

        // Create the preference hierarchy
        val screen = preferenceManager.inflateFromResource(
                requireContext(),
                R.xml.root,
                preferenceManager.preferenceScreen
        )
        preferenceScreen = screen
        //Get Ads state, as the Drive screen does
        mAdsStatus = if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean("IsEx", true)) 3 else 2
        IsReferenceChangedUpdating = true
        InitWithPermission()
    }

    /**
     * Handles one changed key at a time. Each branch sets the guard around its own writes so that
     * those commits return early when they come back here. The final UpdateSummary then refreshes
     * everything once the guard is cleared.
     */
    override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String?) {
        if (IsReferenceChangedUpdating) return
        // A camera change recreates the manager for the new id and updates the orientation. It
        // then reloads resolutions, autofocus and picture resolutions with the camera open and
        // closes it afterwards.
        if (key == "listprefCamera") {
            try {
                IsReferenceChangedUpdating = true
                val pref = findPreference<Preference>("listprefCamera") as ListPreference?
                camID = pref!!.value.toInt()
                mgr = null
                CheckAndInitBVRCamera()
                val orientation = mSharedPreferences!!.getString("listprefOrientation", "90")
                // A stored orientation of "-1" is left as it is; any other value is replaced with
                // 90 or 270 for the new camera.
                if (orientation != "-1") { // "-1" is auto orientation, left untouched
                    if (!mgr!!.GetSelfieCameraId(camID)) mSharedPreferences!!.edit().putString("listprefOrientation", 90.toString()).commit() else mSharedPreferences!!.edit().putString("listprefOrientation", 270.toString()).commit()
                }
                mgr!!.InitCamera()
                val resolutionsstatus = mgr!!.ReloadResolutionForCamera()
                val afstatus = mgr!!.ReloadAutofocusForCamera()
                mgr!!.ReloadPictureResolutionForCamera()

                // The resolution list is refreshed only when the reload reports success; otherwise
                // it keeps the previous camera's entries.
                if (resolutionsstatus) setListPreferenceResolutions()
                mgr!!.CloseCamera()
                if (!resolutionsstatus || !afstatus) {
                    ToastMe(getString(R.string.toast_setting_reset_to_defauls))
                    Log.e(TAG, "Something went wrong - reselect camera")
                }
                IsReferenceChangedUpdating = false
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
                // The guard is also cleared on failure, or later changes and summaries would be
                // ignored.
                IsReferenceChangedUpdating = false
            }
        } else if (key == "listprefResolutions") {
            IsReferenceChangedUpdating = true
            findPreference<Preference>("listprefCamera") as ListPreference
            val res = findPreference<Preference>("listprefResolutions") as ListPreference?
            val myPreviewResolution = res!!.value
            val KeyName = mgr!!.GetCurrentKeyForCameraAndAPI("SelectedCameraProfilesListKey")
            mSharedPreferences!!.edit().putString(KeyName, myPreviewResolution).commit()
            IsReferenceChangedUpdating = false
        } else if (key == "checkBoxSaveOnExternalMediaStore") {
            IsReferenceChangedUpdating = true
            val chk = findPreference<Preference>("checkBoxSaveOnExternal") as SwitchPreferenceCompat?
            chk!!.isChecked = false // disable selecting SD card
            IsReferenceChangedUpdating = false
        } else if (key == "checkBoxSaveOnExternal") {
            IsReferenceChangedUpdating = true
            if (mSharedPreferences!!.getBoolean("checkBoxSaveOnExternal", false)) {
                val persistedUris = requireContext().contentResolver.persistedUriPermissions
                // Any persisted grant at all counts, whatever tree it was taken for.
                if (persistedUris == null || persistedUris.size <= 0) {
                    // explain the directory selection only the first time
                    val dialogBuilder = AlertDialog.Builder(activity!!)
                    val layoutView = LayoutInflater.from(requireContext()).inflate(R.layout.selectexsdexplained, null)
                    val IsExternalSDSelectExplained = mSharedPreferences!!.getBoolean("IsExternalSDSelectExplained", false)
                    // The flag is committed before the dialog is shown, so the explanation appears
                    // once, and the picker then opens only from its button.
                    if (IsExternalSDSelectExplained == false) {
                        mSharedPreferences!!.edit().putBoolean("IsExternalSDSelectExplained", true).commit()
                        dialogBuilder.setView(layoutView)
                        dialogBuilder.setPositiveButton("Understood", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {
                                SelectExternalActivity()
                            }
                        })
                        dialogBuilder.show()
                    } else {
                        SelectExternalActivity()
                    }
                }
                val chk = findPreference<Preference>("checkBoxSaveOnExternalMediaStore") as SwitchPreferenceCompat?
                chk!!.isChecked = false // disable saving on the media store
            }
            IsReferenceChangedUpdating = false
        } else if (key == "listprefAutoFocusMode") {
            IsReferenceChangedUpdating = true
            val profileKey = "AFSelectedProfile$camID"
            val pref = findPreference<Preference>("listprefAutoFocusMode") as ListPreference?
            val valueString = pref!!.value
            mSharedPreferences!!.edit().putString(profileKey, valueString).commit()
            IsReferenceChangedUpdating = false
        } else if (key == "listprefMotiondetectionAutoFocusMode") {
            IsReferenceChangedUpdating = true
            val profileKey = "AFSelectedProfileMotion$camID"
            val pref = findPreference<Preference>("listprefMotiondetectionAutoFocusMode") as ListPreference?
            val valueString = pref!!.value
            mSharedPreferences!!.edit().putString(profileKey, valueString).commit()
            IsReferenceChangedUpdating = false
        }
        UpdateSummary()
    }

    /**
     * Copies stored values back into the list preferences and sets each summary to the matching
     * label. It also sets which storage options are visible from the ads status and the API level.
     * It does nothing while the guard is set.
     */
    fun UpdateSummary() {
        if (IsReferenceChangedUpdating) return
        mSharedPreferences!!.getString("listprefResolutions", "5")
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        val pref = findPreference<Preference>("listprefCamera") as ListPreference?
        pref!!.summary = pref.entry
        // camID is refreshed from the camera list here, so the autofocus keys below match the
        // selected camera.
        camID = pref.value.toInt()

        val prefResolutions = findPreference<Preference>("listprefResolutions") as ListPreference?
        val resolutionKey = mgr!!.GetCurrentKeyForCameraAndAPI("SelectedCameraProfilesListKey")
        // Falls back to "5" when this camera has no saved resolution; a value missing from the
        // entries leaves the summary without a label.
        prefResolutions!!.value = mSharedPreferences!!.getString(resolutionKey, "5")
        prefResolutions.summary = prefResolutions.entry

        val pref2 = findPreference<Preference>("checkBoxSaveOnExternal") as SwitchPreferenceCompat?
        val pEnabled = mSharedPreferences!!.getBoolean("checkBoxSaveOnExternal", false)
        val pref4 = findPreference<Preference>("checkBoxSaveOnExternalMediaStore") as SwitchPreferenceCompat?
        val pref44 = mSharedPreferences!!.getBoolean("checkBoxSaveOnExternalMediaStore", false)

        val adsStatus: Int = mAdsStatus
        val Text: String
        // Only statuses 1 and 3 unlock the external storage options; otherwise they stay locked.
        if (adsStatus != 3 && adsStatus != 1) {
            // external storage options are available on premium only
            Text = getString(R.string.available_on_premium_title)
            findPreference<Preference>("application_reselectdirectory")!!.isVisible = false
            // Before premium, the media store switch is shown on API 29 and later only to show the
            // premium text, and is hidden below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                pref4!!.isVisible = true
                pref4.summary = Text
            } else {
                pref4!!.isVisible = false
            }
        } else {
            pref2!!.isEnabled = true
            // The reselect-directory row is visible only while saving on external storage is on.
            Text = if (pEnabled) {
                findPreference<Preference>("application_reselectdirectory")!!.isVisible = true
                getString(R.string.setting_save_on_external)
            } else {
                findPreference<Preference>("application_reselectdirectory")!!.isVisible = false
                getString(R.string.general_disabled_text)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                pref4!!.isEnabled = true
                pref4.isVisible = true
                // These two fixed summaries are shown without string resources.
                if (pref44) pref4.summary = "Save on External Media store" else pref4.summary = "Disabled"
            } else {
                pref4!!.isVisible = false
            }
        }
        pref2!!.summary = Text

        val pref5 = findPreference<Preference>("listprefAutoFocusMode") as ListPreference?
        pref5!!.value = mSharedPreferences!!.getString("AFSelectedProfile$camID", "continuous-video")
        pref5.summary = pref5.entry
        val pref55 = findPreference<Preference>("listprefMotiondetectionAutoFocusMode") as ListPreference?
        pref55!!.value = mSharedPreferences!!.getString("AFSelectedProfileMotion$camID", "continuous-picture")
        pref55.summary = pref55.entry

        val pref6 = findPreference<Preference>("listprefOrientation") as ListPreference
        // Shows the stored raw value, such as "90" or "-1", rather than the list's label.
        pref6.summary = mSharedPreferences!!.getString("listprefOrientation", "90")
        val prefDrive = findPreference<Preference>("prefDrivegroup")
        if (accountName == "") prefDrive!!.summary = "Sign in here" else prefDrive!!.summary = accountName
        val pref7: Preference = findPreference<Preference>("checkBoxNightVision") as SwitchPreferenceCompat
        pref7.summary = getString(if (mSharedPreferences!!.getBoolean("checkBoxNightVision", false)) R.string.pref_night_vision_enabled else R.string.pref_save_hidden_internal_disabled)
        val pref8 = findPreference<Preference>("btnReset")
        // The reset button appears only while chkReset is on; SetDefaultValues turns that switch
        // off again.
        if (mSharedPreferences!!.getBoolean("chkReset", false) == true) {
            pref8!!.isVisible = true
        } else {
            pref8!!.isVisible = false
        }
    }

    companion object {
        private const val TAG = "motiondetectionTAG"
    }
}
