// Plain stand-in for Play Billing's BillingClient: its builder and response codes.
package com.android.billingclient.api;

import android.content.Context;

/**
 * Unlike Play Billing's BillingClient, this stub declares no abstract client methods and only
 * three response codes, and build() returns BillingClientImpl rather than BillingClient.
 */
public abstract class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean enablePendingPurchases;

        Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            this.enablePendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClientImpl build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!enablePendingPurchases) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClientImpl(context, listener, true);
        }
    }
}
