/*
 * Hosts the app's screens in a navigation drawer with one content frame, runs banner and
 * interstitial ads under the user's ad consent, and uses a billing client to unlock an ad-free
 * mode. onCreate builds the drawer and shows the camera screen. From the second launch on, it asks
 * for the consent status and rebuilds the banner for that status. It then reads the "IsEx"
 * preference into adsStatus, and ConfigAds either starts the ad SDKs and loads an interstitial or
 * removes the banner area. Billing results come back through the listener methods at the end, and
 * most of them call acknowledgedPurchase. That method persists "IsEx" and reruns ConfigAds when
 * the stored value changes. adsStatus, mAdStatus and the static interstitial fields are the state
 * shared by these paths.
 */
package com.selvitro.motiondetectionultimate;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.selvitro.motiondetectionultimate.utils.RateThisApp;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.net.URL;
import java.util.List;

public class MainActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener, PlayDonateClient.DonateClientListener {
	public AdView adView;
	/**
	 * Static, so the last interstitial request and loaded ad outlive this activity instance and
	 * are shared with any restarted one.
	 */
	public static AdRequest mAdRequestInterstitialAd;
	public static InterstitialAd mInterstitialAd;
	public MainActivity mContext;
	public PlayDonateClient mDonateClient;
	public SharedPreferences mSharedPreferences;
	public List<SkuDetails> mSkuDetailsList;
	public String realStaticAdsString = "YOUR_BANNER_AD_UNIT_ID";
	public String realInterAdsString = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	public FrameLayout adContainerView;
	public ConsentForm form;
	/**
	 * Decides whether banner and interstitial requests carry the non-personalized extras bundle.
	 * The consent callbacks overwrite it before each banner load, and SetInterstitial reads
	 * whatever value is current.
	 */
	public ConsentStatus mAdStatus=ConsentStatus.PERSONALIZED;
	/**
	 * Counts calls to ShowInterstitialAds. Starting at 2 against a limit of 5 lets the third call
	 * show an ad; after that, one ad is shown on every fifth call.
	 */
	public int DontEnnoyInterstitialAdCounter = 2;
	public int DontEnnoyInterstitialAdCounterMAX = 5;
	// 1 = test ads, 2 = production ads, 3 = ads free
	public int adsStatus = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById below, or the toolbar, drawer and ad
		// container lookups return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		this.mContext = this;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		drawer = findViewById(R.id.drawer_layout);
		NavigationView navigationView = findViewById(R.id.nav_view);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		navigationView.setNavigationItemSelectedListener(this);
		// The first camera screen is not put on the back stack, so its class name is never found
		// by the popBackStackImmediate call in changeFragment.
		changeFragment(new CameraFragment(), false);

		FragmentManager fm = getSupportFragmentManager();
		// Runs after every back-stack change, including pops from onBackPressed, so the toolbar
		// title follows the fragment now in content_frame.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (f != null) {
					// set the title of the fragment now shown
					String fragName = f.getClass().getName();
					// instanceof also matches subclasses of GalleryFragment, while the other
					// branches compare exact class names. A fragment that matches no branch keeps
					// the previous title.
					if (f instanceof GalleryFragment) {
						setTitle(MainActivity.this.getResources().getString(R.string.menu_video_gallery));
					} else if (fragName.equals(CameraFragment.class.getName())) {
						setTitle(MainActivity.this.getResources().getString(R.string.menu_camera));
					} else if (fragName.equals(ImageGalleryFragment.class.getName())) {
						setTitle(MainActivity.this.getResources().getString(R.string.menu_image_gallery));
					} else if (fragName.equals(SettingsFragment.class.getName())) {
						setTitle(MainActivity.this.getResources().getString(R.string.menu_settings));
					}
				}
			}
		});

		registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						// no result is handled
					}
				});

		// Initialize the Google Mobile Ads SDK.

		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
			}
		});
		// The flag defaults to false. On the very first start the consent request is skipped and
		// only the flag is stored, so consent is requested from the second launch onward.
		if(!mSharedPreferences.getBoolean("IsConsentRquested",false)){
			// on the first start only remember that consent was requested
			mSharedPreferences.edit().putBoolean("IsConsentRquested",true).apply();
		}
		else {

			// The status arrives asynchronously in the listener below. Each branch stores the
			// status, tells AppLovin whether consent was given, and posts a banner rebuild onto
			// the ad container.
			ConsentInformation consentInformation = ConsentInformation.getInstance(this);
			String[] publisherIds = {"YOUR_PUBLISHER_ID"};
			consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
				@Override
				public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					// User's consent status successfully updated.
					switch (consentStatus){
						// The user already allowed personalized ads, so the banner is rebuilt
						// without the non-personalized extras.
						case PERSONALIZED:
							ConsentInformation.getInstance(mContext).setConsentStatus(ConsentStatus.PERSONALIZED);
							try {
								// The return leaves onConsentInfoUpdated before the banner is
								// posted, so no banner is built when the layout has no ad
								// container.
								if (adContainerView == null)
									adContainerView = findViewById(R.id.ad_view_container);
								if (adContainerView == null)
									return;
								// tell AppLovin that the user gave consent
								AppLovinPrivacySettings.setHasUserConsent(true, mContext);

							} catch (Exception e) {
								Log.e("motiondetectionTAG", e.toString());
							}

							// reload the banner ad
							adContainerView.post(() -> {

								// This runs later on the UI thread through post(). mAdStatus is
								// set here, just before the request is built, so the check below
								// and later interstitial requests see the status chosen by this
								// branch.
								mAdStatus=ConsentStatus.PERSONALIZED;
								adView = new AdView(mContext);
								// Only adsStatus 2 uses the real banner unit; every other value
								// falls back to the test unit.
								if (adsStatus == 2)
									adView.setAdUnitId(realStaticAdsString);
								else
									adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//test value
								adContainerView.removeAllViews();
								adContainerView.addView(adView);

								// the ad width is the screen width in dp
								Display display = getWindowManager().getDefaultDisplay();
								DisplayMetrics outMetrics = new DisplayMetrics();
								display.getMetrics(outMetrics);
								// The width is converted from pixels to dp for the adaptive
								// banner. For example, 1080 px at density 3.0 gives 360 dp, and
								// the banner height is then picked for that width in the current
								// orientation.
								AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (outMetrics.widthPixels / outMetrics.density));
								adView.setAdSize(adSize);

								// Create an ad request.
								AdRequest adRequest;
								// In this branch mAdStatus was just set to PERSONALIZED, so the
								// plain request is built. The NON_PERSONALIZED branches take the
								// first arm and add the "npa" bundle.
								if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
									adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
								else
									adRequest = new AdRequest.Builder().build();

								// Start loading the ad in the background.
								adView.loadAd(adRequest);

							});
							break;
						// The status is not known yet. Users in the EEA, or whose location cannot
						// be resolved, get a consent form; everyone else is treated as having
						// given consent.
						case UNKNOWN:
							// user is in the EEA or the location is unknown, lets show the consent form
							if(ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()){
								URL privacyUrl = null;
								try {
									privacyUrl = new URL("http://www.privacy.example/PrivacyPolicy.html#Home");
									// The form offers both a personalized and a non-personalized
									// choice. Loading is asynchronous, and the form is shown from
									// onConsentFormLoaded.
									form = new ConsentForm.Builder(MainActivity.this, privacyUrl)
											.withListener(new ConsentFormListener() {
												@Override
												public void onConsentFormLoaded() {
													// The form is shown only if the activity is still
													// alive when loading finishes, because showing it on
													// a finishing activity can throw.
													if (form != null) {
														try {
															if (!isFinishing()) {
																form.show();
															}
														} catch (Exception e) {
															Log.e("motiondetectionTAG", e.toString());
														}
													}
												}

												@Override
												public void onConsentFormOpened() {
												}

												@Override
												public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
													// When userPrefersAdFree is true, no consent status
													// is stored and no banner is rebuilt.
													if (userPrefersAdFree) {
														// nothing is done when the user prefers the ad free option
													} else {
														switch (consentStatus) {
															// A form closed without a choice is stored and
															// served as NON_PERSONALIZED, the same as an
															// explicit refusal.
															case UNKNOWN:
																ConsentInformation.getInstance(mContext).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

																try {
																	if (adContainerView == null)
																		adContainerView = findViewById(R.id.ad_view_container);
																	if (adContainerView == null)
																		return;
																	// tell AppLovin that the user gave no consent
																	AppLovinPrivacySettings.setHasUserConsent(false, mContext);

																} catch (Exception e) {
																	Log.e("motiondetectionTAG", e.toString());
																}

																// reload the banner ad
																adContainerView.post(() -> {
																	mAdStatus=ConsentStatus.NON_PERSONALIZED;
																	adView = new AdView(mContext);
																	if (adsStatus == 2)
																		adView.setAdUnitId(realStaticAdsString);
																	else
																		adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//test value
																	adContainerView.removeAllViews();
																	adContainerView.addView(adView);

																	// the ad width is the screen width in dp
																	Display display = getWindowManager().getDefaultDisplay();
																	DisplayMetrics outMetrics = new DisplayMetrics();
																	display.getMetrics(outMetrics);
																	AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (outMetrics.widthPixels / outMetrics.density));
																	adView.setAdSize(adSize);

																	// Create an ad request.
																	AdRequest adRequest;
																	if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
																		adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
																	else
																		adRequest = new AdRequest.Builder().build();
																	// Start loading the ad in the background.
																	adView.loadAd(adRequest);

																});
																break;
															case PERSONALIZED:

																ConsentInformation.getInstance(mContext).setConsentStatus(ConsentStatus.PERSONALIZED);
																try {
																	if (adContainerView == null)
																		adContainerView = findViewById(R.id.ad_view_container);
																	if (adContainerView == null)
																		return;
																	// tell AppLovin that the user gave consent
																	AppLovinPrivacySettings.setHasUserConsent(true, mContext);

																} catch (Exception e) {
																	Log.e("motiondetectionTAG", e.toString());
																}

																// reload the banner ad
																adContainerView.post(() -> {
																	mAdStatus= ConsentStatus.PERSONALIZED;
																	adView = new AdView(mContext);
																	if (adsStatus == 2)
																		adView.setAdUnitId(realStaticAdsString);
																	else
																		adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//test value
																	adContainerView.removeAllViews();
																	adContainerView.addView(adView);

																	// the ad width is the screen width in dp
																	Display display = getWindowManager().getDefaultDisplay();
																	DisplayMetrics outMetrics = new DisplayMetrics();
																	display.getMetrics(outMetrics);
																	AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (outMetrics.widthPixels / outMetrics.density));
																	adView.setAdSize(adSize);

																	// Create an ad request.
																	AdRequest adRequest;
																	if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
																		adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
																	else
																		adRequest = new AdRequest.Builder().build();

																	// Start loading the ad in the background.
																	adView.loadAd(adRequest);

																});
																break;
															case NON_PERSONALIZED:

																ConsentInformation.getInstance(mContext).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
																try {
																	if (adContainerView == null)
																		adContainerView = findViewById(R.id.ad_view_container);
																	if (adContainerView == null)
																		return;
																	// tell AppLovin that the user gave no consent
																	AppLovinPrivacySettings.setHasUserConsent(false, mContext);

																} catch (Exception e) {
																	Log.e("motiondetectionTAG", e.toString());
																}

																// reload the banner ad
																adContainerView.post(() -> {
																	mAdStatus=ConsentStatus.NON_PERSONALIZED;
																	adView = new AdView(mContext);
																	if (adsStatus == 2)
																		adView.setAdUnitId(realStaticAdsString);
																	else
																		adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//test value
																	adContainerView.removeAllViews();
																	adContainerView.addView(adView);

																	// the ad width is the screen width in dp
																	Display display = getWindowManager().getDefaultDisplay();
																	DisplayMetrics outMetrics = new DisplayMetrics();
																	display.getMetrics(outMetrics);
																	AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (outMetrics.widthPixels / outMetrics.density));
																	adView.setAdSize(adSize);

																	// Create an ad request.
																	AdRequest adRequest;
																	if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
																		adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
																	else
																		adRequest = new AdRequest.Builder().build();
																	// Start loading the ad in the background.
																	adView.loadAd(adRequest);

																});
																break;
														}

													}


												}

												@Override
												public void onConsentFormError(String errorDescription) {
												}
											})
											.withPersonalizedAdsOption()
											.withNonPersonalizedAdsOption()
											.build();
									// Load the consent form; it is shown once loaded.
									form.load();
								} catch (Exception e) {
									Log.e("motiondetectionTAG", e.toString());
								}
							}
							// user is not in the EEA
							else {
								// Outside the EEA, the status is stored as PERSONALIZED without
								// asking, and AppLovin is told consent was given.
								ConsentInformation.getInstance(mContext).setConsentStatus(ConsentStatus.PERSONALIZED);
								// load personalized ads and tell AppLovin that the user gave consent
								try {
									if (adContainerView == null)
										adContainerView = findViewById(R.id.ad_view_container);
									if (adContainerView == null)
										return;
									AppLovinPrivacySettings.setHasUserConsent(true, mContext);

								} catch (Exception e) {
									Log.e("motiondetectionTAG", e.toString());
								}

								// reload the banner ad
								adContainerView.post(() -> {
									mAdStatus= ConsentStatus.PERSONALIZED;
									adView = new AdView(mContext);
									if (adsStatus == 2)
										adView.setAdUnitId(realStaticAdsString);
									else
										adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//test value
									adContainerView.removeAllViews();
									adContainerView.addView(adView);

									// the ad width is the screen width in dp
									Display display = getWindowManager().getDefaultDisplay();
									DisplayMetrics outMetrics = new DisplayMetrics();
									display.getMetrics(outMetrics);
									AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (outMetrics.widthPixels / outMetrics.density));
									adView.setAdSize(adSize);

									// Create an ad request.
									AdRequest adRequest;
									if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
										adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
									else
										adRequest = new AdRequest.Builder().build();
									// Start loading the ad in the background.
									adView.loadAd(adRequest);

								});
							}
							break;
						// A previously stored refusal: requests carry the "npa" bundle and
						// AppLovin is told consent was not given.
						case NON_PERSONALIZED:
							ConsentInformation.getInstance(mContext).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
							// load non personalized ads and tell AppLovin that the user gave no consent
							try {
								if (adContainerView == null)
									adContainerView = findViewById(R.id.ad_view_container);
								if (adContainerView == null)
									return;
								AppLovinPrivacySettings.setHasUserConsent(false, mContext);

							} catch (Exception e) {
								Log.e("motiondetectionTAG", e.toString());
							}
							// reload the banner ad
							adContainerView.post(() -> {
								mAdStatus=ConsentStatus.NON_PERSONALIZED;
								adView = new AdView(mContext);
								if (adsStatus == 2)
									adView.setAdUnitId(realStaticAdsString);
								else
									adView.setAdUnitId("ca-app-pub-3940256099942544/6300978111");//test value
								adContainerView.removeAllViews();
								adContainerView.addView(adView);

								// the ad width is the screen width in dp
								Display display = getWindowManager().getDefaultDisplay();
								DisplayMetrics outMetrics = new DisplayMetrics();
								display.getMetrics(outMetrics);
								AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, (int) (outMetrics.widthPixels / outMetrics.density));
								adView.setAdSize(adSize);

								// Create an ad request.
								AdRequest adRequest;
								if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
									adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
								else
									adRequest = new AdRequest.Builder().build();

								// Start loading the ad in the background.
								adView.loadAd(adRequest);

							});
							break;
					}
				}

				@Override
				public void onFailedToUpdateConsentInfo(String errorDescription) {
				}
			});
		}

		// "IsEx" defaults to true, so a device that never wrote it runs in mode 3 (ads free). Only
		// a stored false turns on production ads.
		if (mSharedPreferences.getBoolean("IsEx",true)) {
			adsStatus = 3;
		} else {
			adsStatus = 2;
		}

		// ConfigAds reads adsStatus, so it must run after the preference has been read above.
		adContainerView = findViewById(R.id.ad_view_container);
		ConfigAds();

		// This activity is passed as the listener, so the purchase and query results arrive in the
		// callbacks at the end of this class.
		mDonateClient = new PlayDonateClient(MainActivity.this, this,SKU_ITEM);
		// connect the billing client
		mDonateClient.billingClient = BillingClient.newBuilder(mDonateClient.activity)
				.enablePendingPurchases()
				.setListener(mDonateClient)
				.build();
		// Purchases are queried only once the billing service has connected, from the runnable
		// handed to startServiceConnection.
		mDonateClient.startServiceConnection(() -> mDonateClient.queryPurchases());

		// prompt for a rating 3 times with 15 days between
		try {
			// The config is installed before shouldShowRateDialog is asked. When no dialog is due,
			// it is cleared again.
			RateThisApp.sConfig=new RateThisApp.Config(3,15);
			if(RateThisApp.shouldShowRateDialog() ){
				RateUs();
			}
			else{
				RateThisApp.sConfig=null;
			}
		}
		catch (Exception e){
			Log.e("motiondetectionTAG",e.toString());
		}
	}

	/**
	 * Brings the screen in line with adsStatus. Mode 2 configures and starts the ad SDKs and
	 * starts loading an interstitial; any other mode removes the banner area and hides the donate
	 * entry. Any exception is swallowed, so a half-applied layout is possible.
	 * acknowledgedPurchase calls it again after a change in purchase state.
	 */
	public void ConfigAds() {
		try {
			if (adsStatus == 2) {
				adContainerView = findViewById(R.id.ad_view_container);
				// The request configuration is set before initialize, so the ad requests made
				// after it carry these settings.
				MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
						.setTagForChildDirectedTreatment(0)
						.setTagForUnderAgeOfConsent(0)
						.setMaxAdContentRating("MA")
						.build());
				MobileAds.initialize(this, new OnInitializationCompleteListener() {
					@Override
					public void onInitializationComplete(InitializationStatus initializationStatus) {
					}
				});
				try {
					AppLovinSdk.getInstance(mContext).getSettings().setVerboseLogging(true);
					AppLovinSdk.getInstance(mContext).initializeSdk();
				} catch (Exception e) {
					Log.e("motiondetectionTAG", e.toString());
				}
				// Starts the first interstitial load, so one may be ready by the time
				// ShowInterstitialAds reaches its threshold.
				SetInterstitial();
			} else {
				// no ads: remove the ad container and hide the donate menu item
				ViewGroup adsContainer = findViewById(R.id.adsContainer);
				View adViewContainer = findViewById(R.id.ad_view_container);
				if (adViewContainer != null && adsContainer != null) {
					adsContainer.removeView(adViewContainer);
					adViewContainer.setVisibility(View.GONE);
					FrameLayout contentFrame = findViewById(R.id.content_frame);
					// The cast requires content_frame to sit in a ConstraintLayout. The 5 is in
					// pixels, because setMargins takes pixel values.
					ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentFrame.getLayoutParams();
					layoutParams.setMargins(0, 5, 0, 0);
					contentFrame.setLayoutParams(layoutParams);
				}
				if (findViewById(R.id.drawer_layout) != null) {
					NavigationView navigationView = findViewById(R.id.nav_view);
					if (navigationView != null) {
						// The donate entry is hidden only in the non-ad mode, since that mode is
						// what the purchase unlocks.
						MenuItem donateItem = navigationView.getMenu().findItem(R.id.nav_Donate);
						if (donateItem != null) {
							donateItem.setVisible(false);
							invalidateOptionsMenu();
						}
					}
				}
			}
		} catch (Exception e) {
			e.toString();
		}
	}

	/** Called when leaving the activity */
	@Override
	public void onPause() {
		// The banner is paused with the activity and resumed in onResume, so it does not refresh
		// while off screen.
		if (adView != null) {
			adView.pause();
		}
		//allow screen to go black
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		//keep screen open
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (adView != null) {
			adView.resume();
		}
	}

	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (adView != null) {
				adView.destroy();
			}
		} catch (Exception e) {
			e.toString();
		}

		// stop the donate client and close the billing connection
		try {
			// Stops any running task of the donate client. The billing connection is ended only
			// when the client reports it is ready, and the client is nulled afterwards so it is
			// not used again.
			if (mDonateClient.runner != null) {
				mDonateClient.runner.cancel(true);
			}
			if (mDonateClient.billingClient != null && mDonateClient.billingClient.isReady()) {
				mDonateClient.billingClient.endConnection();
				mDonateClient.billingClient = null;
			}
		} catch (Exception e) {
			e.toString();
		}

	}

	/**
	 * Has no effect in mode 3. In modes 1 and 2 it counts calls and acts only when the counter
	 * reaches DontEnnoyInterstitialAdCounterMAX.
	 */
	public void ShowInterstitialAds() {
		if (adsStatus == 2||adsStatus == 1) {
			DontEnnoyInterstitialAdCounter++;
			// The counter is reset whether or not an ad is ready. With the limit at 5, the next
			// attempt comes five calls later even if this one only started a load.
			if (DontEnnoyInterstitialAdCounter >= DontEnnoyInterstitialAdCounterMAX) {
				DontEnnoyInterstitialAdCounter = 0;
				// The loaded ad is shown on the UI thread. Its callbacks null mInterstitialAd once
				// shown, so the same ad is never shown twice.
				if (mInterstitialAd != null) {

					runOnUiThread(new Runnable() {
						public void run() {
							mInterstitialAd.show(MainActivity.this);
						}
					});

				} else {
					//lets request just for check later
					SetInterstitial();
				}
			}
		}
	}

	public int adsInterstitialFailCounter = 0;
	/**
	 * Loads one interstitial into the static mInterstitialAd. After a successful load it reloads
	 * itself each time an ad is dismissed; after a failed load it retries on a timer until the
	 * shared failure limit is spent.
	 */
	public void SetInterstitial() {
		String adOpenAdID;
		// production ads only in production mode, test ads otherwise
		if (adsStatus == 2) {
			adOpenAdID = realInterAdsString;
		} else {
			adOpenAdID = "ca-app-pub-3940256099942544/1033173712";//test value
		}
		// The request follows mAdStatus at the moment of loading, so a consent change applies only
		// to the next interstitial load.
		if (mAdStatus == ConsentStatus.NON_PERSONALIZED)
			mAdRequestInterstitialAd = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle()).build();
		else
			mAdRequestInterstitialAd = new AdRequest.Builder().build();

		// here to request the Interstitial
		InterstitialAd.load(this, adOpenAdID, mAdRequestInterstitialAd,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The mInterstitialAd reference will be null until
						// an ad is loaded.
						mInterstitialAd = interstitialAd;
						// The callback is attached before any show, so every way the ad can end
						// clears the static reference.
						mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when fullscreen content is dismissed.
								super.onAdDismissedFullScreenContent();
								// A dismissed ad is replaced right away, so one is usually ready
								// for the next threshold in ShowInterstitialAds.
								mInterstitialAd = null;
								SetInterstitial();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when fullscreen content failed to show.
								super.onAdFailedToShowFullScreenContent(adError);
								mInterstitialAd = null;
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when fullscreen content is shown.
								super.onAdShowedFullScreenContent();
								// Make sure to set the reference to null so you don't
								// show it a second time.
								mInterstitialAd = null;
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						// Handle the error
						mInterstitialAd = null;
						Log.e("motiondetectionTAG","Adsmobs:Interstitial:loadAdError:"+loadAdError);
						// The post-increment compares the old value, so retries happen while it
						// was 0 to 3: four retries in all over the activity's life, since the
						// counter is never reset. Each retry waits 1000*1*10 = 10000 ms and is
						// skipped if the activity is finishing.
						if(adsInterstitialFailCounter++ < 4){
							if (!isFinishing()) {
								// Retry loading the interstitial after 10 seconds
								new Handler().postDelayed(new Runnable() {
									public void run() {
										// To make sure not finishing in recursive call
										if (!isFinishing()) {

												SetInterstitial();

										}
									}
								}, 1000*1*10);
							}else{
								Log.e("motiondetectionTAG", "Activity finished");
							}
						}else{
							Log.e("motiondetectionTAG", "Activity finished");
						}
					}
				});


	}

	/**
	 * The "npa" extra set to "1" is the AdMob adapter's request for non-personalized ads. Requests
	 * built while mAdStatus is NON_PERSONALIZED carry this bundle.
	 */
	public Bundle getNonPersonalizedAdsBundle() {
		Bundle extras = new Bundle();
		extras.putString("npa", "1");
		return extras;
	}

	// What the activity starts for its screens (Drive's consent screen, 777) answers here: hand it on to them
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every attached fragment receives every result whatever its requestCode, so each fragment
		// has to ignore codes it did not start.
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

// Handle the back button
	@Override
	public void onBackPressed() {
		final FragmentManager fm = getSupportFragmentManager();
		// Handle the drawer
		drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		}

			// If there are back-stack entries, pop back stack and show previous screen
			// Otherwise let the system handle the back button
			int backStackEntries = fm.getBackStackEntryCount();

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			} else {
				// With no back-stack entries, the system handles back, which finishes this
				// activity.
				if (backStackEntries > 0) {
					fm.popBackStackImmediate();
				} else
					super.onBackPressed();
			}

	}



	/**
	 * Replaces content_frame with the given fragment
	 */
	public void changeFragment( Fragment fragment, boolean addToBackStack) {
		// The fragment's class name is both the back-stack entry name and the fragment tag, so
		// each screen type has at most one named entry to return to.
		String fragBackStackName = fragment.getClass().getName();
		FragmentManager fm = getSupportFragmentManager();
		// first we need to check if we push to stack or not !
		boolean fragmentPopped = fm.popBackStackImmediate(fragBackStackName, 0);

		FragmentTransaction transaction = fm.beginTransaction();

		// When popBackStackImmediate found the name, it popped every entry above it and left that
		// screen shown, so the new instance is never added. For example, with the stack [Gallery,
		// Settings], choosing Gallery pops Settings and returns true.
		if (!fragmentPopped) {
			transaction.replace(R.id.content_frame, fragment, fragBackStackName);
		}
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		if (addToBackStack) {
			//we explicitly mark it to push to stack
			if (!transaction.isAddToBackStackAllowed()) {
				throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
			}
			// The transaction is put on the back stack under the class name, so a later
			// changeFragment for the same class can pop back to it.
			transaction.addToBackStack(fragBackStackName);

		}
		transaction.commit();

	}


	//////Rate APP On Start//////
	public void RateUs() {
		try {
					// Asks Play for review info and starts the in-app review flow only when that
					// request succeeds. Each stage logs and swallows its own exceptions.
					ReviewManager manager = ReviewManagerFactory.create(this);
					try {
						Task<ReviewInfo> request = manager.requestReviewFlow();
						request.addOnCompleteListener(task -> {
							try {
								if (task.isSuccessful()) {
									// We can get the ReviewInfo object
									ReviewInfo reviewInfo = task.getResult();
									Task<Void> flow;
									flow = manager.launchReviewFlow(this, reviewInfo);
									flow.addOnCompleteListener(flowTask -> {
										// The flow has finished, nothing is done with its result
									});
								}
							}
							catch (Exception e){
								Log.e("motiondetectionTAG",e.toString());
							}
						});
					}
					catch (Exception e){
						Log.e("motiondetectionTAG",e.toString());
					}

			}
		catch (Exception e){
			Log.e("motiondetectionTAG",e.toString());
		}
	}
	/**
	 * Acts only when the new purchase state differs from the stored "IsEx" value, which defaults
	 * to true. For example, stored false and new true switches to mode 3, persists true and reruns
	 * ConfigAds to remove the banner. Equal values change nothing.
	 */
	public void acknowledgedPurchase(boolean ExistsOrNotNew) {
		boolean ExistsOrNotOld = mSharedPreferences.getBoolean("IsEx",true);
		String ExistsOrNotOldString = String.valueOf(ExistsOrNotOld);
		String ExistsOrNotNewString = String.valueOf(ExistsOrNotNew);

		if(ExistsOrNotNew){
			if(ExistsOrNotNew!=ExistsOrNotOld){
				adsStatus = 3;
				mSharedPreferences.edit().putBoolean("IsEx", true).apply();
				ConfigAds();
			}
		}else{
			if(ExistsOrNotNew!=ExistsOrNotOld){
				adsStatus = 2;
				mSharedPreferences.edit().putBoolean("IsEx", false).apply();
				ConfigAds();
			}
		}
	}

	/**
	 * The product id handed to PlayDonateClient when it is created in onCreate.
	 */
	public String SKU_ITEM="remove_ads_get_extras_motion_detection";

	/**
	 * Called by the donate menu entry with the cached list. A non-empty list starts a purchase of
	 * the first entry in the client's own skuDetailsList, posted to the main looper with a 1 ms
	 * delay. A null or empty list asks the client to query product details instead.
	 */
	public void onProductDeatilsFetched(List<SkuDetails> productDetails) {
		mSkuDetailsList=productDetails;
		if(( mDonateClient!= null )) {
			if(( productDetails != null ) && (productDetails.size()>0 )) {
				try{
					Runnable myRunnable = new Runnable() {
						public void run() {
							try {
								List<SkuDetails> skuDetailsList = mDonateClient.skuDetailsList;
								if(skuDetailsList!=null) {
									mDonateClient.startPurchase(skuDetailsList.get(0));
								}

							} catch (Exception e) {
								// ignored
							}

						}
					};
					new Handler(Looper.getMainLooper()).postDelayed(myRunnable, 1);
				}catch (Exception e) {
					// ignored
				}

			}else{
				mDonateClient.queryProductDetails();
			}
		}
	}

	@Override
	public void onProductDeatilsFetchedButton(List<SkuDetails> productDetails, View mView, int itemId) {
		// Works like onProductDeatilsFetched, and also hides the view that asked for the purchase
		// once the purchase has started.
		mSkuDetailsList=productDetails;
		if(( mDonateClient!= null )) {
			if(( productDetails != null ) && (productDetails.size()>0 )) {
				try{
					Runnable myRunnable = new Runnable() {
						public void run() {
							try {
								List<SkuDetails> skuDetailsList = mDonateClient.skuDetailsList;
								if(skuDetailsList!=null) {
									mDonateClient.startPurchase(skuDetailsList.get(0));
									mView.setVisibility(View.GONE);
								}

							} catch (Exception e) {
								// ignored
							}

						}
					};
					new Handler(Looper.getMainLooper()).postDelayed(myRunnable, 1);
				}catch (Exception e) {
					// ignored
				}

			}else{
				mDonateClient.queryProductDetails();
			}
		}
	}
	/**
	 * Reassigned from findViewById in several methods before each use.
	 */
	public DrawerLayout drawer=null;
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		// Each screen entry goes through changeFragment with back-stack saving, so back returns to
		// the previous screen. The donate entry starts the purchase path instead.
		switch (id) {
			case R.id.nav_Camera:
				changeFragment(new CameraFragment(), true);
				break;

			case R.id.nav_Gallery_normal:
				changeFragment(new GalleryNormalFragment(), true);
				break;
			case R.id.nav_Gallery:
				changeFragment(new GalleryFragment(), true);
				break;
			case R.id.nav_Gallery_images:
				changeFragment(new ImageGalleryFragment(), true);
				break;
			case R.id.nav_Settings:
				changeFragment(new SettingsFragment(), true);
				break;
			case R.id.nav_Donate:
				onProductDeatilsFetched(mSkuDetailsList);
				break;
		}
		drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);

		// Returning false tells NavigationView not to show the tapped item as selected.
		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 1 is checked. The loop stops at the first denied permission, shows its
		// name and finishes. An empty result, as when the request is cancelled, denies nothing, so
		// the activity stays open.
		if(requestCode==1)
		{
			// exit when a required permission was not granted
			for (int i = permissions.length-1; i >= 0; i--) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Motion Detection Ultimate - Required permission '" + permissions[i] + "' not granted, exiting", Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
		}

	}

	@Override
	public void onPurchaseSuccessful(Purchase purchase) {
		try{

			// Logs the purchase through the client first, then switches to ad-free mode through
			// acknowledgedPurchase.
			PlayDonateClient.logPurchase(purchase,getApplicationContext());
			acknowledgedPurchase(true);
		}
		catch (Exception e){
			// ignored
		}
	}
	@Override
	public void onPurchaseAckSuccessful(String sku) {

		try {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.info_dialog_fragment);
			final Button closeButton = dialog.findViewById(R.id.closeButton);
			final TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
			final TextView dialogText = dialog.findViewById(R.id.dialogText);

			closeButton.setOnClickListener( (view) -> {
				dialog.dismiss();
			});


			// A null sku means the acknowledgement did not identify a product. The problem text is
			// set, and the activity is restarted with its own intent to ask again.
			if(sku!=null) {

				dialogTitle.setText(this.getResources().getString(R.string.donateThankYouTitle));
				dialogText.setText(this.getResources().getString(R.string.donateThankYouMessage));
			}else{
				dialogTitle.setText(this.getResources().getString(R.string.donateProblemTitle));
				dialogText.setText(this.getResources().getString(R.string.donateProblemMessage));
				// restart the activity to ask again

					Intent i = getIntent();
					finish();
					startActivity(i);


			}
			dialog.show();
		}
		catch (Exception e){
			// ignored
		}
	}

	@Override
	public void onPurchasingNotSupported() {
		try {
			Toast.makeText(this, R.string.purchasing_not_supported, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e){
			// ignored
		}
	}

	@Override
	public void onPurchaseFailed() {
	}

	@Override
	public void onQueryPurchaseSuccessful(List<Purchase> purchaseList) {
		try {

			acknowledgedPurchase(true);


		}
		catch (Exception e){
			// ignored
		}
	}

	@Override
	public void onPurchaseCancelled() {

	}

	@Override
	public void onPurchaseFromHistoryDetected(String sku) {

	}

	@Override
	public void onPurchaseSuccessfulFromHistory(List<Purchase> purchaseList) {
		try {
			acknowledgedPurchase(true);
		}
		catch (Exception e){
			// ignored
		}
	}

	@Override
	public void onPurchaseQueryFailed() {
		try {
			// This call counts toward the interstitial threshold before the problem dialog is
			// built. The activity is then restarted with its own intent, like the null-sku path
			// above.
			ShowInterstitialAds();
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.info_dialog_fragment);
			Button closeButton = dialog.findViewById(R.id.closeButton);
			TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
			TextView dialogText = dialog.findViewById(R.id.dialogText);

			closeButton.setOnClickListener((view) -> {
				dialog.dismiss();
			});


			dialogTitle.setText(this.getResources().getString(R.string.donateProblemTitle));
			dialogText.setText(this.getResources().getString(R.string.donateProblemMessage));
			// restart the activity to ask again

				Intent i = getIntent();
				finish();
				startActivity(i);



			dialog.show();
		}
		catch (OutOfMemoryError e){
				Log.e("motiondetectionTAG",e.toString());

		}
		catch (Exception e){
			// ignored
		}
	}

	@Override
	public void onQueryPurchaseFailed() {

	}

	@Override
	public void onQueryPurchaseHistoryFailed() {

	}

	@Override
	public void onServiceDisconnected() {

	}
}
