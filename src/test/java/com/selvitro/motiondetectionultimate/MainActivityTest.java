/*
 * Robolectric tests of MainActivity cover drawer navigation and titles, the remove-ads purchase
 * through Play billing, ads with the consent form, the in-app review request and the back button.
 * setUp runs AsyncTasks in place, grants camera, audio and storage permissions, and registers the
 * Play Store billing service so the billing client can bind. Purchases come from PlayStoreStandIn:
 * a test sets nextBuy before buying and reads owned afterwards. tearDown clears those static
 * values, Security's key and the RateThisApp dates, so one test's state cannot reach the next. The
 * "IsEx" preference is read as the ad-free flag.
 */
package com.selvitro.motiondetectionultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PlayStoreStandIn;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.navigation.NavigationView;
import com.selvitro.motiondetectionultimate.billing.Security;
import com.selvitro.motiondetectionultimate.utils.RateThisApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Date;

/** The app's start (MainActivity): drawer, remove-ads purchase, ads and consent, rating, back button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * All preference, permission and started-service checks go through this application instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // PlayDonateClient's purchase check runs in an AsyncTask: run it in place, in order
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These are the framework's default preferences, the store where the tests read and seed
        // "IsEx".
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a device with the Play Store's billing service
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        // Both the service and its BIND intent filter are needed for a bind intent to resolve to
        // it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
    }

    /** Only a test gives Security a key (the app holds none). */
    static void setKey(String key) throws Exception {
        // The key is a private static field, so reflection sets it on null; passing null leaves
        // Security with no key.
        java.lang.reflect.Field field = Security.class.getDeclaredField("base64EncodedPublicKey");
        field.setAccessible(true);
        field.set(null, key);
    }

    @After
    public void tearDown() throws Exception {
        setKey(null);
        PlayStoreStandIn.owned.clear();
        PlayStoreStandIn.nextBuy = null;
        // Resetting both dates to now stops a test that backdated them from making the next start
        // ask for a review.
        RateThisApp.mInstallDate = new Date();
        RateThisApp.mAskLaterDate = new Date();
    }

    private static void idle() {
        // Runs main-looper tasks due within one second; work posted further ahead, such as ad
        // retries, stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and first layout.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void select(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Runs the item's action as a tap would, so the activity's navigation handling picks the
        // screen.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static String title(MainActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    private static boolean donateItemVisible(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_Donate).isVisible();
    }

    /** The remove-ads drawer item, then the Play Store's purchase screen as Android starts it. */
    private static void buyFromDrawer(MainActivity activity) {
        // as on a device: only activities the manifest declares can be started
        shadowOf(activity.getApplication()).checkActivities(true);
        select(activity, R.id.nav_Donate);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The buy goes through ProxyBillingActivity with the pending BUY_INTENT; building it plays
        // the store's answer back to the billing client.
        assertEquals(ProxyBillingActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra("BUY_INTENT"));
        Robolectric.buildActivity(ProxyBillingActivity.class, next).setup();
        idle();
    }

    /** What the store hands over when a buy of the remove-ads item goes through: a new, unacknowledged purchase. */
    private static Purchase purchase(KeyPair keys) throws Exception {
        // purchaseState 0 with acknowledged false; the JSON is signed with SHA1withRSA and
        // Base64-encoded without line breaks, the pair a Purchase is built from.
        String json = new JSONObject().put("productId", "remove_ads_get_extras_motion_detection")
                .put("purchaseToken", "token-1").put("purchaseState", 0).put("acknowledged", false).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes());
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    @Test
    public void opensOnTheCameraAndTheDrawerOpensEachScreenWithItsTitle() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof CameraFragment);

        // Parallel arrays: item i must show screens[i] titled titles[i]; both video gallery
        // entries share a title.
        int[] items = {R.id.nav_Gallery, R.id.nav_Gallery_images, R.id.nav_Settings, R.id.nav_Camera, R.id.nav_Gallery_normal};
        Class<?>[] screens = {GalleryFragment.class, ImageGalleryFragment.class, SettingsFragment.class, CameraFragment.class, GalleryNormalFragment.class};
        int[] titles = {R.string.menu_video_gallery, R.string.menu_image_gallery, R.string.menu_settings, R.string.menu_camera, R.string.menu_video_gallery};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            assertSame(screens[i], shown(activity).getClass());
            assertEquals(activity.getString(titles[i]), title(activity));
        }
    }

    @Test
    public void unpaidTheRemoveAdsPurchaseKeepsAdsOnAndPremiumLocked() {
        // first start: no purchase found, so the ad-free default is withdrawn
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The default in the read is true, so false proves the app wrote the flag.
        assertFalse(prefs.getBoolean("IsEx", true));
        assertEquals(2, first.get().adsStatus);
        // The first activity is torn down before the second start reads the same preferences.
        first.pause().stop().destroy();

        MainActivity activity = start();
        assertTrue(donateItemVisible(activity));
        // Product details must have loaded for the drawer item to have something to buy.
        assertNotNull(activity.mSkuDetailsList);
        buyFromDrawer(activity);

        assertFalse(prefs.getBoolean("IsEx", true));
        assertEquals(2, activity.adsStatus);
        assertNotNull(activity.findViewById(R.id.ad_view_container));
        assertTrue(donateItemVisible(activity));
        assertFalse(thanked());
        select(activity, R.id.nav_Settings);
        // A premium-only setting shows the premium notice as its summary while the purchase is
        // missing.
        Preference mediaStore = ((PreferenceFragmentCompat) shown(activity)).findPreference("checkBoxSaveOnExternalMediaStore");
        assertEquals(activity.getString(R.string.available_on_premium_title), mediaStore.getSummary());
    }

    @Test
    public void paidTheRemoveAdsPurchaseTurnsAdsOffAndThanks() throws Exception {
        // A fresh RSA pair: Security gets the public half and the private half signs the purchase,
        // so verification passes.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        setKey(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        PlayStoreStandIn.nextBuy = purchase(keys);
        prefs.edit().putBoolean("IsEx", false).commit();
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.ad_view_container));

        buyFromDrawer(activity);

        // The purchase is now recorded as acknowledged.
        assertTrue(PlayStoreStandIn.owned.get(0).zzc.getBoolean("acknowledged"));
        assertTrue(prefs.getBoolean("IsEx", false));
        assertEquals(3, activity.adsStatus);
        // The banner container is removed from the layout.
        assertNull(activity.findViewById(R.id.ad_view_container));
        assertFalse(donateItemVisible(activity));
        assertTrue(thanked());
    }

    private boolean thanked() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing dialog, or one without a dialogTitle view, counts as no thanks.
        TextView dialogTitle = dialog == null ? null : dialog.findViewById(R.id.dialogTitle);
        return dialogTitle != null && dialog.isShowing()
                && app.getString(R.string.donateThankYouTitle).equals(dialogTitle.getText().toString());
    }

    @Test
    public void withoutTheAppsKeyABoughtPurchaseIsRefused() throws Exception {
        // Signed with a key Security never receives, since tearDown leaves it null, so the
        // purchase stays unacknowledged.
        PlayStoreStandIn.nextBuy = purchase(KeyPairGenerator.getInstance("RSA").generateKeyPair());
        prefs.edit().putBoolean("IsEx", false).commit();
        MainActivity activity = start();

        buyFromDrawer(activity);

        assertFalse(PlayStoreStandIn.owned.get(0).zzc.getBoolean("acknowledged"));
        assertFalse(prefs.getBoolean("IsEx", true));
        assertEquals(2, activity.adsStatus);
        assertFalse(thanked());
    }

    @Test
    public void withAdsOnTheConsentFormLoadsTheBannerAndTheInterstitialRetries() {
        // Ads on and the consent flag set, so the consent form appears on start.
        prefs.edit().putBoolean("IsEx", false).putBoolean("IsConsentRquested", true).commit();
        MainActivity activity = start();

        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The negative button picks non-personalized ads; the banner view is then placed in its
        // container.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, activity.mAdStatus);
        assertSame(activity.adView, activity.adContainerView.getChildAt(0));
        assertSame(activity.adContainerView, activity.findViewById(R.id.ad_view_container));

        // no fill: the interstitial is asked for again 10 s later, four times, then left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Each failed load adds one to the counter, the first request and its four retries making
        // 5, and no interstitial is kept.
        assertEquals(5, activity.adsInterstitialFailCounter);
        assertNull(MainActivity.mInterstitialAd);
    }

    @Test
    public void theReviewIsRequestedOnlyWhenDue() {
        start();
        assertFalse(reviewRequested());

        // Epoch dates put the install and ask-later periods long past, so this start should ask
        // for a review.
        RateThisApp.mInstallDate = new Date(0);
        RateThisApp.mAskLaterDate = new Date(0);
        start();
        assertTrue(reviewRequested());
    }

    private boolean reviewRequested() {
        // A review request shows as a started service with the in-app review bind action.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if ("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void acknowledgedPurchaseSwitchesAdsBothWays() {
        prefs.edit().putBoolean("IsEx", false).commit();
        MainActivity activity = start();

        // Called directly, without the billing flow, to switch the ad state.
        activity.acknowledgedPurchase(true);
        assertTrue(prefs.getBoolean("IsEx", false));
        assertEquals(3, activity.adsStatus);
        assertNull(activity.findViewById(R.id.ad_view_container));
        assertFalse(donateItemVisible(activity));

        // Turning ads back on requests an interstitial again; since loads fail here, that shows as
        // one more on the fail counter.
        int interstitialRequests = activity.adsInterstitialFailCounter;
        activity.acknowledgedPurchase(false);
        idle();
        assertFalse(prefs.getBoolean("IsEx", true));
        assertEquals(2, activity.adsStatus);
        assertEquals(interstitialRequests + 1, activity.adsInterstitialFailCounter);
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesIt() {
        MainActivity activity = start();
        select(activity, R.id.nav_Gallery);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // A one-element array lets the anonymous listener record the last drawer state.
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });

        activity.onBackPressed();
        idle();
        // Back only starts the drawer closing (settling); the screen stays and the activity keeps
        // running.
        assertEquals(DrawerLayout.STATE_SETTLING, drawerState[0]);
        assertTrue(shown(activity) instanceof GalleryFragment);
        assertFalse(activity.isFinishing());

        drawer.closeDrawer(GravityCompat.START, false); // the closing slide ends (Robolectric draws no frames)
        // With the drawer closed, back from another screen returns to the camera, and back on the
        // camera finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof CameraFragment);
        assertEquals(activity.getString(R.string.menu_camera), title(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
