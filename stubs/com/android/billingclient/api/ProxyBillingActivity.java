// Plain stand-in for Play Billing's ProxyBillingActivity: where the Play Store's purchase screen (BUY_INTENT)
// would run, PlayStoreStandIn ends the buy at once, and the outcome goes back to the billing client as
// the broadcast "com.android.vending.billing.PURCHASES_UPDATED".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

public final class ProxyBillingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Purchase purchase = PlayStoreStandIn.buy();
        Intent outcome = new Intent("com.android.vending.billing.PURCHASES_UPDATED").setPackage(getPackageName());
        if (purchase != null) {
            outcome.putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.OK);
            outcome.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchase.zza)));
            outcome.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList(purchase.zzb)));
        } else {
            outcome.putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.USER_CANCELED);
            outcome.putExtra("DEBUG_MESSAGE", "The buy ended without a purchase.");
        }
        sendBroadcast(outcome);
        finish();
    }
}
