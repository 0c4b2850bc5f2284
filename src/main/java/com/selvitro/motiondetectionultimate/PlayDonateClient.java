/*
 * Links an activity to the billing service and runs the donation flow for one SKU_ITEM.
 * queryPurchases, queryProductDetails and startPurchase each wrap their work in a Runnable and
 * pass it to executeServiceRequest. That method runs the Runnable at once when connected, or after
 * startServiceConnection reports a successful setup. The purchase check runs as an AsyncTask that
 * verifies signatures and consumes qualifying unacknowledged purchases. It then tells the
 * MainActivity listener whether the item is owned and queries SKU details. onPurchasesUpdated
 * acknowledges new purchases. isServiceConnected, billingClient and runner are shared by these
 * paths, and billingClient must be assigned from outside before any request, because the code here
 * only reads it.
 */
package com.selvitro.motiondetectionultimate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.zzab;
import com.android.billingclient.api.zzaj;
import com.android.billingclient.api.zzat;
import com.android.billingclient.api.zzh;
import com.android.billingclient.api.zzi;
import com.android.billingclient.api.zzk;
import com.android.billingclient.api.zzn;
import com.android.billingclient.api.zzo;
import com.android.billingclient.api.zzu;
import com.selvitro.motiondetectionultimate.billing.Security;
import com.google.android.gms.internal.play_billing.zzb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class PlayDonateClient implements PurchasesUpdatedListener {
	/**
	 * Tag for this class's log output; logPurchase writes the same literal directly instead of
	 * reading this field.
	 */
	public String TAG = "motiondetectionTAG";

	/**
	 * Set true only by a setup result with code zero and false on disconnect;
	 * executeServiceRequest reads it to decide whether to connect first.
	 */
	public boolean isServiceConnected;
	/**
	 * Never assigned in this class; startServiceConnection dereferences it, so a null value throws
	 * on the first request.
	 */
	public BillingClientImpl billingClient;
	public DonateClientListener donateClientListener;
	public Activity activity;
	public String SKU_ITEM;

	public PlayDonateClient(Activity activity, DonateClientListener donateClientListener, String SKU_ITEM) {
		new ArrayList<>();
		this.activity = activity;
		this.donateClientListener = donateClientListener;
		this.SKU_ITEM = SKU_ITEM;
	}


	@SuppressLint("SwitchIntDef")
	@Override
	public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// A null result or a null purchase list is ignored, and of the response codes only 0 and 7
		// are handled.
		if (!(billingResult == null || purchases == null)) {
			switch (billingResult.zza) {
				case 0:
					for (Purchase purchase : purchases) {
						purchase.getSkus().toString();
						// Only purchases whose SKUs include SKU_ITEM are looked at.
						if (purchase.getSkus().contains(SKU_ITEM)) {
							// The first bad signature returns from the whole method, so later
							// purchases in the list are not processed.
							if (!verifyValidSignature(purchase.zza, purchase.zzb)) {
								Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
								return;
							}
							// With a default of true, a purchase that has no acknowledged entry
							// counts as acknowledged and takes the else branch.
							if (!purchase.zzc.optBoolean("acknowledged", true)) {
								String purchaseToken = purchase.getPurchaseToken();
								if (purchaseToken == null) {
									throw new IllegalArgumentException("Purchase token must be set");
								} else {
									// Each early failure calls the acknowledgement listener
									// directly with a fixed zzat result, so every path ends in
									// exactly one callback. Only a zero code marks the purchase
									// acknowledged.
									AcknowledgePurchaseParams acknowledgePurchaseParams = new AcknowledgePurchaseParams();
									acknowledgePurchaseParams.zza = purchaseToken;

									BillingClientImpl billingClient = this.billingClient;
									final PlayDonateClient$$ExternalSyntheticLambda0 acknowledgeListener = new PlayDonateClient$$ExternalSyntheticLambda0(this);
									// The order is: not ready gives zzat.zzm, an empty token gives
									// zzat.zzi, and a false zzm flag gives zzat.zzb. Otherwise the
									// request is scheduled with a 30000 ms limit, and a null from
									// zzL sends zzH's result at once.
									if (!billingClient.isReady()) {
										acknowledgeListener.onAcknowledgePurchaseResponse(zzat.zzm);
									} else if (TextUtils.isEmpty(acknowledgePurchaseParams.zza)) {
										zzb.zzn("BillingClient", "Please provide a valid purchase token.");
										BillingResult billingResult2 = zzat.zzi;
										acknowledgeListener.onAcknowledgePurchaseResponse(billingResult2);
									} else if (!billingClient.zzm) {
										BillingResult billingResult2 = zzat.zzb;
										acknowledgeListener.onAcknowledgePurchaseResponse(billingResult2);
									} else {
										if (billingClient.zzL(new zzn(billingClient, acknowledgePurchaseParams, acknowledgeListener), 30000L, new zzk(acknowledgeListener), billingClient.zzF()) == null) {
											BillingResult zzH = billingClient.zzH();
											acknowledgeListener.onAcknowledgePurchaseResponse(zzH);
										}
									}
								}
							} else {
								// An already-acknowledged purchase only updates the listener; no
								// acknowledgement request is sent.
								MainActivity donateClientListener = (MainActivity) this.donateClientListener;
								donateClientListener.acknowledgedPurchase(true);
							}
						}
					}
					return;
				case 7:
					// Code 7 starts the background purchase check under the same runner guard as
					// PlayDonateClient$1, so at most one task is started per client.
					if (this.runner == null) {
						this.runner = new AsyncTaskRunnerChaeckIfPurchases();

						this.runner.execute();
						return;
					}
					return;
			}
		}
	}


	/**
	 * The setup callback runs onSuccess only for code zero. Any other result calls
	 * acknowledgedPurchase(false) on the MainActivity listener and drops onSuccess. A ready client
	 * invokes the callback synchronously, within this call.
	 */
	public final void startServiceConnection(Runnable onSuccess) {
		BillingClientImpl billingClient = this.billingClient;
		final Runnable runnable = onSuccess;
		BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
			@Override
			public final void onBillingSetupFinished(BillingResult billingResult) {
				String str = PlayDonateClient.this.TAG;

				if (billingResult != null && billingResult.zza == 0) {
					PlayDonateClient.this.isServiceConnected = true;
					if (runnable != null) {
						runnable.run();
					}

					Objects.requireNonNull(PlayDonateClient.this);
				} else {
					DonateClientListener donateClientListener = PlayDonateClient.this.donateClientListener;

					((MainActivity) donateClientListener).acknowledgedPurchase(false);
				}
			}

			@Override
			public final void onBillingServiceDisconnected() {
				PlayDonateClient.this.isServiceConnected = false;
				PlayDonateClient.this.donateClientListener.onServiceDisconnected();
			}
		};
		if (billingClient.isReady()) {
			zzb.zzm("BillingClient", "Service connection is valid. No need to re-initialize.");
			billingClientStateListener.onBillingSetupFinished(zzat.zzl);
		} else {
			int state = billingClient.zza;
			BillingResult billingResult;
			// State 1 and state 3 are answered at once with zzat.zzd and zzat.zzm, and no new
			// connection is started.
			if (state == 1) {
				zzb.zzn("BillingClient", "Client is already in the process of connecting to billing service.");
				billingResult = zzat.zzd;
				billingClientStateListener.onBillingSetupFinished(billingResult);
			} else if (state == 3) {
				zzb.zzn("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
				billingResult = zzat.zzm;
				billingClientStateListener.onBillingSetupFinished(billingResult);
			} else {
				// The state is set to 1 before binding. Every failed path below falls through to
				// reset it to 0 and report zzat.zzc.
				billingClient.zza = 1;
				zzi broadcastManager = billingClient.zzd;
				zzh broadcastReceiver = broadcastManager.zzb_2;
				Context context = broadcastManager.zza;
				IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				// The zzd flag keeps a repeated connect from registering the same receiver a
				// second time.
				if (!broadcastReceiver.zzd) {
					context.registerReceiver(broadcastReceiver.zza.zzb_2, intentFilter);
					broadcastReceiver.zzd = true;
				}
				zzb.zzm("BillingClient", "Starting in-app billing setup.");
				// zzg receives the state listener and is passed to bindService, so it must be a
				// ServiceConnection. When binding succeeds, this method returns without calling
				// the state listener itself.
				billingClient.zzg = new zzaj(billingClient, billingClientStateListener);
				Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				intent.setPackage("com.android.vending");
				List queryIntentServices = billingClient.zze.getPackageManager().queryIntentServices(intent, 0);
				if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
					// Only the first resolved service is used, and it must belong to
					// com.android.vending and have a non-null name.
					ServiceInfo serviceInfo = ((ResolveInfo) queryIntentServices.get(0)).serviceInfo;
					if (serviceInfo != null) {
						String packageName = serviceInfo.packageName;
						String serviceName = serviceInfo.name;
						if (!"com.android.vending".equals(packageName) || serviceName == null) {
							zzb.zzn("BillingClient", "The device doesn't have valid Play Store.");
						} else {
							ComponentName componentName = new ComponentName(packageName, serviceName);
							Intent intent2 = new Intent(intent);
							intent2.setComponent(componentName);
							intent2.putExtra("playBillingLibraryVersion", billingClient.zzb_2);
							if (billingClient.zze.bindService(intent2, billingClient.zzg, 1)) {
								zzb.zzm("BillingClient", "Service was bonded successfully.");
								return;
							}
							zzb.zzn("BillingClient", "Connection to Billing service is blocked.");
						}
					}
				}
				billingClient.zza = 0;
				zzb.zzm("BillingClient", "Billing service unavailable on device.");
				billingResult = zzat.zzc;
				billingClientStateListener.onBillingSetupFinished(billingResult);
			}
		}
	}


	/**
	 * Filled by the SKU details listener with the same list object it stores on MainActivity. It
	 * stays null until a query succeeds.
	 */
	public List<SkuDetails> skuDetailsList;

	public final void queryPurchases() {
		executeServiceRequest(new PlayDonateClient$1(this));
	}

	public final void queryProductDetails() {
		executeServiceRequest(new PlayDonateClient$3(this));
	}

	public final void startPurchase(SkuDetails skuDetails) {
		executeServiceRequest(new PlayDonateClient$4(this, skuDetails));
	}

	/**
	 * When not connected, the request becomes the onSuccess of startServiceConnection, so it runs
	 * only after a successful setup; a failed setup drops it.
	 */
	private void executeServiceRequest(Runnable request) {
		if (isServiceConnected) {
			request.run();
		} else {
			startServiceConnection(request);
		}
	}

	public static void logPurchase(Purchase purchase, Context context) {
		Log.i("motiondetectionTAG", context.getPackageName() + " purchase: " + purchase);
	}

	/**
	 * Delegates to Security.verifyPurchase with the key from Security.GetKey(). An IOException is
	 * logged and counts as an invalid signature; other exceptions propagate.
	 */
	public final boolean verifyValidSignature(String signedData, String signature) {
		try {
			return Security.verifyPurchase(Security.GetKey(), signedData, signature);
		} catch (IOException e) {
			String str = this.TAG;
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Got an exception trying to validate a purchase: ");
			stringBuilder.append(e);
			Log.e(str, stringBuilder.toString());
			return false;
		}
	}

	/**
	 * Set when the check starts and never cleared in this class, so the purchase check runs at
	 * most once per PlayDonateClient.
	 */
	public AsyncTaskRunnerChaeckIfPurchases runner;

	public final class AsyncTaskRunnerChaeckIfPurchases extends AsyncTask<String, String, String> {
		@Override
		public final String doInBackground(String... strings) {
			String str = TAG;
			boolean alreadyPurchased = false;

			BillingClientImpl billingClient = PlayDonateClient.this.billingClient;

			if (billingClient != null) {
				Purchase.PurchasesResult purchasesResult;
				// A failure leaves a null purchase list: not ready gives zzat.zzm, a timeout or
				// cancellation gives zzat.zzn, and other exceptions give zzat.zzj. Only code zero
				// reaches the loop.
				if (!billingClient.isReady()) {
					BillingResult billingResult = zzat.zzm;
					purchasesResult = new Purchase.PurchasesResult(billingResult, null);
				} else if (TextUtils.isEmpty("inapp")) {
					zzb.zzn("BillingClient", "Please provide a valid SKU type.");
					BillingResult billingResult = zzat.zzf;
					purchasesResult = new Purchase.PurchasesResult(billingResult, null);
				} else {
					Future future = billingClient.zzL(new zzab(billingClient), 5000L, null, billingClient.zzc);
					try {
						purchasesResult = (Purchase.PurchasesResult) future.get(5000L, TimeUnit.MILLISECONDS);
					} catch (TimeoutException | CancellationException e) {
						purchasesResult = new Purchase.PurchasesResult(zzat.zzn, null);
					} catch (Exception e) {
						purchasesResult = new Purchase.PurchasesResult(zzat.zzj, null);
					}
				}


				int responseCode = purchasesResult.zzb.zza;
				if (responseCode == 0) {
				    List<Purchase> purchaseList = purchasesResult.zza;
				    if (purchaseList != null) {
				        // A bad signature or an acknowledged purchase ends the loop. For example,
				        // with purchases [A unacknowledged, B acknowledged] for SKU_ITEM, A is
				        // consumed and then B sets alreadyPurchased to true.
				        for (Purchase purchase : purchaseList) {
				            purchase.getSkus().toString();
				            if (purchase.getSkus().contains(SKU_ITEM)) {
				                // A bad signature only breaks the loop, so the listener is still
				                // told false below.
				                if (!verifyValidSignature(purchase.zza, purchase.zzb)) {
				                    Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
				                    break;
				                }
				                if (purchase.zzc.optBoolean("acknowledged", true)) {
				                    alreadyPurchased = true;
				                    break;
				                }
				                // Unacknowledged purchases that are not pending get consumed
				                int purchaseState;
				                if (purchase.zzc.optInt("purchaseState", 1) != 4) {
				                    purchaseState = 1;
				                } else {
				                    purchaseState = 2;
				                }
				                if (purchaseState != 2) {
				                    // The singleton list makes this loop run exactly once, for the
				                    // current purchase.
				                    for (final Purchase consumedPurchase : Collections.singletonList(purchase)) {
				                        final String purchaseToken = consumedPurchase.getPurchaseToken();
				                        if (purchaseToken == null) {
				                            throw new IllegalArgumentException("Purchase token must be set");
				                        } else {
				                            ConsumeParams consumeParams = new ConsumeParams();
				                            consumeParams.zza = purchaseToken;

				                            BillingClientImpl billingClient3 = PlayDonateClient.this.billingClient;
				                            final PlayDonateClient$$ExternalSyntheticLambda1 consumeListener = new PlayDonateClient$$ExternalSyntheticLambda1(PlayDonateClient.this);

				                            if (!billingClient3.isReady()) {
				                                final BillingResult billingResult2 = zzat.zzm;
				                                consumeListener.onConsumeResponse(billingResult2);
				                            } else {
				                                // The consume request is scheduled with a 30000 ms
				                                // limit; a null from zzL sends zzH's result to the
				                                // consume listener at once.
				                                if (billingClient3.zzL(new zzo(billingClient3, consumeParams, consumeListener), 30000L, new zzu(consumeListener, consumeParams), billingClient3.zzF()) == null) {
				                                    final BillingResult zzH = billingClient3.zzH();
				                                    consumeListener.onConsumeResponse(zzH);
				                                }
				                            }
				                        }
				                    }
				                }
				            }
				        }
				    }
				}
			}

			// Reached on every path, so the listener always learns the ownership state, false
			// unless an acknowledged purchase was found.
			DonateClientListener donateClientListener = PlayDonateClient.this.donateClientListener;

			((MainActivity) donateClientListener).acknowledgedPurchase(alreadyPurchased);

			// Repeats executeServiceRequest's rule inline: run now if connected, otherwise after a
			// successful setup. Here it runs on the worker thread.
			PlayDonateClient$3 skuDetailsQuery = new PlayDonateClient$3(PlayDonateClient.this);
			if (isServiceConnected) {
				skuDetailsQuery.run();
			} else {
				startServiceConnection(skuDetailsQuery);
			}

			// The result is an empty string, and onPostExecute does nothing with it.
			return "";
		}

		@Override
		public final void onPostExecute(String result) {
			String str = TAG;
		}

		@Override
		public final void onPreExecute() {
		}

		@Override
		public final void onProgressUpdate(String... values) {
		}
	}

	/**
	 * Of these callbacks, the client and its helpers call only onPurchaseAckSuccessful and
	 * onServiceDisconnected. Other updates go through MainActivity casts, so the listener passed
	 * in must be a MainActivity.
	 */
	public interface DonateClientListener {
		void onProductDeatilsFetchedButton(List<SkuDetails> productDetails, View mView, int itemId);

		void onPurchaseSuccessful(Purchase purchase);

		void onPurchaseAckSuccessful(String sku);

		void onPurchasingNotSupported();

		void onPurchaseFailed();

		void onQueryPurchaseSuccessful(List<Purchase> purchaseList);

		void onPurchaseCancelled();

		void onPurchaseFromHistoryDetected(String sku);

		void onPurchaseSuccessfulFromHistory(List<Purchase> purchaseList);

		void onPurchaseQueryFailed();

		void onQueryPurchaseFailed();

		void onQueryPurchaseHistoryFailed();

		void onServiceDisconnected();
	}

}
