/*
 * A settings screen that signs the user in to and out of Google Drive and keeps each preference's
 * summary and enabled state in step with the saved values. onCreatePreferences loads the
 * preference XML and the default shared preferences, wires the login and logout clicks, then
 * quietly restores any last signed-in account through InitGoogleDrive. A completed sign-in comes
 * back through onActivityResult, which builds a Drive client, asks DriveServiceHelper for the app
 * folder and records the email. accountName is the shared state that decides whether login or
 * logout is enabled. UpdateSummary reruns after sign-in, sign-out and, while the screen is
 * resumed, after any preference change.
 */
package com.selvitro.motiondetectionultimate.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.utils.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Set;

import me.drakeet.support.toast.ToastCompat;

/**
 * Registers itself as the shared-preference listener only between onResume and onPause.
 */
public final class DrivePreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * mSharedPreferences and mContext are set in onCreatePreferences and must be set before
     * InitGoogleDrive or UpdateSummary runs, since both read them.
     */
    public SharedPreferences mSharedPreferences;
    public Context mContext;

    /**
     * Set to 3 when "IsEx" is true and to 2 otherwise; UpdateSummary enables video backup only for
     * 3 or 1.
     */
    public int mAdsStatus;
    /**
     * Assigned only in InitGoogleDrive; the logout click uses it to sign out.
     */
    public GoogleSignInClient mGoogleSignInClient = null;


    /**
     * An empty or null value means signed out, and UpdateSummary uses that to enable login and
     * disable logout.
     */
    public String accountName = "";
    public GoogleSignInAccount account = null;

    public DrivePreferencesFragment() throws GeneralSecurityException, IOException {
        super();
    }

    /**
     * Builds a sign-in client that asks for email and the DRIVE_FILE scope, then takes the last
     * signed-in account without showing any UI. If one exists, it builds a Drive client for that
     * account, records the email and asks for the app folder. It always ends with UpdateSummary,
     * so the screen reflects either outcome.
     */
    public final void InitGoogleDrive() {
        // Configure sign-in to request the user's Email and Google Drive Data
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestScopes(new Scope(DriveScopes.DRIVE_FILE)).requestEmail().build();
        mGoogleSignInClient = GoogleSignIn.getClient(mContext, googleSignInOptions);

        account = GoogleSignIn.getLastSignedInAccount(mContext);
        if (account != null) {
            Set<Scope> grantedScopes = account.getGrantedScopes();
            for (Scope scope : grantedScopes) {
                scope.toString();
            }
        }
        if (account != null) {
            account.getEmail();
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(account.getAccount());
            // The root URL comes from "settings_drive_rooturl" and falls back to the library's
            // default root when that key is unset.
            Drive googleDriveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setRootUrl(mSharedPreferences.getString("settings_drive_rooturl", Drive.DEFAULT_ROOT_URL)).setApplicationName(mContext.getString(R.string.app_name_drive)).build();
            accountName = account.getEmail();
            // Now the user has already signed in
            // Create the drive service handler
            DriveServiceHelper driveServiceHelper = new DriveServiceHelper(googleDriveService, mContext);
            // Create the initial folder if needed
            driveServiceHelper.GetFolderIdFromDrive().addOnSuccessListener(folderId -> {
            }).addOnFailureListener(e -> {
                // Folder creation failed
            });
        }
        UpdateSummary();
    }

    /**
     * Shows a short toast and logs the message, but only while the activity is not finishing. Any
     * exception is swallowed, including the one raised when getActivity() returns null for a
     * detached fragment.
     */
    public final void ToastMe(String message) {
        try {
            if (!getActivity().isFinishing()) {
                // On API 25 (N_MR1) ToastCompat is used, and its listener logs the message when
                // the toast cannot be shown.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                    ToastCompat tc = ToastCompat.makeText(mContext, message, Toast.LENGTH_SHORT);
                    tc.setBadTokenListener(toast -> Log.e("failed toast", message));
                    tc.show();
                } else {
                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
                Log.e("motiondetectionTAG", message);
            }
        } catch (Exception e) {
            e.toString();
        }
    }

    /**
     * Re-reads every preference from scratch rather than tracking changes, so it can be called at
     * any time after onCreatePreferences.
     */
    public final void UpdateSummary() {
        //Send image to External drive
        ListPreference listPreferenceSettingsDriveImageTimeout = findPreference("settings_drive_image_timeout");
        listPreferenceSettingsDriveImageTimeout.setVisible(true);
        // getEntry gives the label for the current value, or null when the value matches no entry,
        // and the summary is then blanked.
        CharSequence imageTimeoutEntry = listPreferenceSettingsDriveImageTimeout.getEntry();
        if (imageTimeoutEntry != null) {
            listPreferenceSettingsDriveImageTimeout.setSummary(imageTimeoutEntry);
        } else {
            listPreferenceSettingsDriveImageTimeout.setSummary("");
        }

        ListPreference listPreferenceSettingsDriveResize = findPreference("settings_drive_resize");
        listPreferenceSettingsDriveResize.setVisible(true);
        CharSequence resizeEntry = listPreferenceSettingsDriveResize.getEntry();
        if (resizeEntry != null) {
            listPreferenceSettingsDriveResize.setSummary(resizeEntry);
        } else {
            listPreferenceSettingsDriveResize.setSummary("");
        }

        //Backup Images to drive
        SwitchPreferenceCompat backupImagePref =findPreference("checkBoxBackupGoogleDriveImages");
        backupImagePref.setVisible(true);
        // The images switch defaults to true and the videos switch to false, so with neither key
        // saved, images show enabled and videos disabled.
        backupImagePref.setSummary(mSharedPreferences.getBoolean("checkBoxBackupGoogleDriveImages", true) ? getResources().getString(R.string.general_enabled_text) : getResources().getString(R.string.general_disabled_text));

        //Backup Videos to drive
        SwitchPreferenceCompat backupVideoPref =findPreference("checkBoxBackupGoogleDriveVideos");
        backupVideoPref.setVisible(true);
        backupVideoPref.setSummary(mSharedPreferences.getBoolean("checkBoxBackupGoogleDriveVideos", false) ? getResources().getString(R.string.general_enabled_text) : getResources().getString(R.string.general_disabled_text));

        // For example, with "IsEx" false, mAdsStatus is 2, so the videos switch is disabled and
        // the premium text replaces the summary set just above.
        if ((mAdsStatus != 3) && (mAdsStatus != 1)) {
            backupVideoPref.setEnabled(false);
            backupVideoPref.setSummary(getString(R.string.available_on_premium_title));
        } else {
            backupVideoPref.setEnabled(true);
        }

        if ((mAdsStatus != 3) && (mAdsStatus != 1)) {
            backupVideoPref.setEnabled(false);
            backupVideoPref.setSummary(getString(R.string.available_on_premium_title));
        } else {
            backupVideoPref.setEnabled(true);
        }

        // Exactly one of login and logout is enabled at a time, and both show the account email
        // when signed in.
        if (accountName == null || accountName.equals("")) {
            Preference loginPref = findPreference("pref_drive_login");
            loginPref.setSummary("Not logged in");
            loginPref.setEnabled(true);

            Preference logoutPref = findPreference("pref_drive_logout");
            logoutPref.setSummary("Not logged in");
            logoutPref.setEnabled(false);
        } else {
            Preference loginPref = findPreference("pref_drive_login");
            loginPref.setSummary(accountName);
            loginPref.setEnabled(false);

            Preference logoutPref = findPreference("pref_drive_logout");
            logoutPref.setSummary(accountName);
            logoutPref.setEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 454:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                task.addOnSuccessListener(account -> {
                    try {
                        // Signed
                        String mail = account.getEmail();
                        this.account = account;
                        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(mContext, Collections.singleton(DriveScopes.DRIVE_FILE));
                        credential.setSelectedAccount(account.getAccount());
                        Drive googleDriveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential).setRootUrl(mSharedPreferences.getString("settings_drive_rooturl", Drive.DEFAULT_ROOT_URL)).setApplicationName(mContext.getString(R.string.app_name_drive)).build();
                        // Now the user has already signed in
                        // Create the drive service handler
                        DriveServiceHelper driveServiceHelper = new DriveServiceHelper(googleDriveService, mContext);
                        // Create the initial folder if needed
                        driveServiceHelper.GetFolderIdFromDrive().addOnSuccessListener(folderId -> {
                        }).addOnFailureListener(e -> Log.e("motiondetectionTAG", "Couldn't create Folder.", e));
                        ToastMe("Signed in to Google Drive");
                        // accountName is set before UpdateSummary so the refresh flips login off
                        // and logout on.
                        accountName = this.account.getEmail();
                        UpdateSummary();
                    } catch (Exception e) {
                        Log.e("motiondetectionTAG", e.toString());
                    }
                }).addOnFailureListener(e -> ToastMe("Unable to sign in " + e.toString()));
                break;
            // 777 reruns InitGoogleDrive, which picks up whatever account is now last signed in.
            case 777:
                InitGoogleDrive();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.settings_drive, rootKey);
        mContext = getContext();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        //Get Ads state
        boolean isCurrentlyEx = mSharedPreferences.getBoolean("IsEx", true);
        if (isCurrentlyEx) {
            mAdsStatus = 3;
        } else {
            mAdsStatus = 2;
        }
        // Login to Google drive
        Preference logInGoogleDrive = findPreference("pref_drive_login");
        // The login click builds its own sign-in client, which is not kept in mGoogleSignInClient,
        // and starts the sign-in activity with code 454.
        logInGoogleDrive.setOnPreferenceClickListener(preference -> {
            // Configure sign-in to request the user's data
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(DriveScopes.DRIVE_FILE)).build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(mContext, gso);
            startActivityForResult(signInClient.getSignInIntent(), 454);
            return true;
        });
        Preference logOutGoogleDrive = findPreference("pref_drive_logout");
        // The logout click does nothing unless an account is held. Otherwise it signs out through
        // the client built in InitGoogleDrive, without waiting for the returned task, and clears
        // both account fields before refreshing.
        logOutGoogleDrive.setOnPreferenceClickListener(preference -> {
            if (account != null) {
                mGoogleSignInClient.signOut();
                account = null;
                ToastMe("Logged out from Google Drive");
                accountName = "";
                UpdateSummary();
            }
            return true;
        });
        // The summaries are drawn once with the signed-out state, then InitGoogleDrive redraws
        // them after any silent restore.
        UpdateSummary();
        // Check if there is an account already
        InitGoogleDrive();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, limits the refreshes to while
        // the screen is in front.
        getPreferenceManager().getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        UpdateSummary();
    }
}
