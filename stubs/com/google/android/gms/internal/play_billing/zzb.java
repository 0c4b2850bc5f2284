// Plain stand-in for Play Billing's internal helper (zzb): logging, response bundles, buy extra parameters.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;

public final class zzb {
    public static void zzm(String tag, String message) {
        Log.i(tag, message);
    }

    public static void zzn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void zzo(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    /** The response code a bundle carries; none counts as OK, an unreadable one as ERROR (6). */
    public static int zzb(Bundle bundle, String tag) {
        if (bundle == null) {
            Log.w(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        // The billing library logs a verbose note that it is assuming OK when the code is missing;
        // this stub returns 0 without logging.
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        Log.w(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return 6;
    }

    public static String zzj(Bundle bundle, String tag) {
        Object message = bundle == null ? null : bundle.get("DEBUG_MESSAGE");
        return message instanceof String ? (String) message : "";
    }

    /** The extra parameters of a buy intent request. */
    public static Bundle zzf(BillingFlowParams params, boolean apiV9, boolean enablePendingPurchases, boolean alternativeBilling, String libraryVersion) {
        Bundle extraParams = new Bundle();
        extraParams.putString("playBillingLibraryVersion", libraryVersion);
        if (params.zze != 0) {
            extraParams.putInt("prorationMode", params.zze);
        }
        if (!TextUtils.isEmpty(params.zzb)) {
            extraParams.putString("accountId", params.zzb);
        }
        if (!TextUtils.isEmpty(params.zzd)) {
            extraParams.putString("obfuscatedProfileId", params.zzd);
        }
        if (params.zzh) {
            extraParams.putBoolean("isOfferPersonalizedByDeveloper", true);
        }
        if (apiV9 && enablePendingPurchases) {
            extraParams.putBoolean("enablePendingPurchases", true);
        }
        if (alternativeBilling) {
            extraParams.putBoolean("enableAlternativeBilling", true);
        }
        return extraParams;
    }
}
