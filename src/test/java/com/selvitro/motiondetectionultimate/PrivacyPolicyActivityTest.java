/*
 * Tests PrivacyPolicyActivity: its WebView loads the bundled privacy_alone.html asset, its first
 * button closes the page, and its WebViewClient hands tel: and mailto: links to other apps while
 * keeping https links in the page.
 */
package com.selvitro.motiondetectionultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

/**
 * The privacy page, as About opens it, shows the bundled policy and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {
    @Test
    public void loadsThePolicyAndCloses() throws Exception {
        Intent intent = new Intent(GalleryTestSupport.app(), PrivacyPolicyActivity.class);
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/privacy_alone.html", shadowOf(page.web).getLastLoadedUrl());
        try (InputStream policy = page.getAssets().open("privacy_alone.html")) {
            // The asset is read to prove it exists and holds HTML, not only that its URL was
            // requested.
            assertTrue(new String(policy.readAllBytes()).contains("<html"));
        }
        // The first Button in the view tree is taken to be the close button.
        GalleryTestSupport.findAll(page.getWindow().getDecorView(), Button.class).get(0).performClick();
        assertTrue(page.isFinishing());
    }

    /** Phone and message links go to their apps, mail to a mail app, other links stay in the page. */
    @Test
    public void linksOpenTheirApps() {
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = page.web;
        // Returning true means the WebView does not load the tel: link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:a@b.c");
        assertEquals(Intent.ACTION_SENDTO, shadowOf(page).getNextStartedActivity().getAction());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/terms");
        // No activity starts for the https link; the WebView records it as its last load.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
        assertEquals("https://example.org/terms", shadowOf(web).getLastLoadedUrl());
    }
}
