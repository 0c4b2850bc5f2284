// Plain stand-in for Play Billing's table of fixed results (zzat), the ones PlayDonateClient* read.
package com.android.billingclient.api;

public final class zzat {
    public static final BillingResult zzb = zza(-2, "Client does not support acknowledging purchases.");
    public static final BillingResult zzc = zza(3, "Billing service unavailable on device.");
    public static final BillingResult zzd = zza(5, "Client is already in the process of connecting to billing service.");
    public static final BillingResult zzf = zza(5, "SKU type can't be empty.");
    public static final BillingResult zzh = zza(-2, "Client does not support extra params.");
    public static final BillingResult zzi = zza(5, "Invalid purchase token.");
    public static final BillingResult zzj = zza(6, "An internal error occurred.");
    public static final BillingResult zzl = zza(0, "");
    public static final BillingResult zzm = zza(-1, "Service connection is disconnected.");
    public static final BillingResult zzn = zza(-3, "Timeout communicating with service.");
    public static final BillingResult zzo = zza(-2, "Client does not support subscriptions.");
    public static final BillingResult zzu = zza(-2, "Client does not support multi-item purchases.");
    public static final BillingResult zzv = zza(-2, "Client does not support offer_id_token.");
    public static final BillingResult zzw = zza(-2, "Client does not support ProductDetails.");
    public static final BillingResult zzy = zza(-2, "Client does not support alternative billing.");

    static BillingResult zza(int responseCode, String debugMessage) {
        BillingResult result = new BillingResult();
        result.zza = responseCode;
        result.zzb_2 = debugMessage;
        return result;
    }
}
