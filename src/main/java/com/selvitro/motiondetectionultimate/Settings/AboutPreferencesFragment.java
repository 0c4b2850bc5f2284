/*
 * Backs the About settings screen loaded from settings_about. One preference opens
 * PrivacyPolicyActivity. Another asks the consent SDK for fresh consent info and resets the stored
 * consent. A third shows the installed version name as its summary. The fragment listens for
 * shared-preference changes only between onResume and onPause, and each change re-runs
 * UpdateSummary. UpdateSummary relies on mContext, which is assigned in onCreatePreferences.
 */
package com.selvitro.motiondetectionultimate.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.selvitro.motiondetectionultimate.PrivacyPolicyActivity;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.utils.GdprHelper;
import com.selvitro.motiondetectionultimate.utils.GdprHelperConsentListener;
import com.google.ads.consent.ConsentInformation;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class AboutPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public Context mContext;

    /**
     * A public no-argument constructor is required so the framework can recreate the fragment.
     */
    public AboutPreferencesFragment() throws GeneralSecurityException, IOException {}

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_about, rootKey);
        // Both click handlers and UpdateSummary read mContext, so UpdateSummary must not run
        // before this assignment.
        mContext = getContext();

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // findPreference returns null if the key is absent from settings_about, and the next line
        // would then throw.
        final Preference webPrivacyDeclaration = findPreference("permission_privacy_declaration");
        webPrivacyDeclaration.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intentBrowser = new Intent(mContext, PrivacyPolicyActivity.class);
                startActivity(intentBrowser);
                return true;
            }
        });

        // THE PREFERENCE THAT WILL RESET THE CONSENT
        final Preference consentPreference = findPreference("permission_consent");
        consentPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                //RESET THE PRIVACY PREFERENCE HERE
                GdprHelper gdprHelper = new GdprHelper(mContext);
                // The update request goes to the listener built around a fresh GdprHelper, and the
                // request is only issued here, not awaited.
                ConsentInformation.getInstance(mContext)
                        .requestConsentInfoUpdate(new String[]{"pub-0000000000000000"}, new GdprHelperConsentListener(gdprHelper));
                // reset() runs right after the request is issued, without waiting for the
                // listener's callback.
                ConsentInformation.getInstance(mContext).reset();
                // Returning true marks the click as handled.
                return true;
            }
        });

        UpdateSummary();
    }

    public void UpdateSummary() {
        Preference version_number = findPreference("pref_version_number");

        try {
            // Flags 0 asks for the basic PackageInfo, which is enough to read versionName for this
            // app's own package.
            String myVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            version_number.setSummary(myVersionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the summary keeps its previous value.
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key change refreshes the version summary, even though that summary does not depend
        // on the changed key.
        UpdateSummary();
    }
}
