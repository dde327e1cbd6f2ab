/*
 * Tests the about screen under Robolectric. The first page and title are checked, then one button
 * toggles to the privacy page and back, and its label always names the page it would switch to. A
 * link tapped inside either page is handed to an outside app as an ACTION_VIEW intent, and OK
 * finishes the activity.
 */
package com.qualcomm.adrenobrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Follows a link in the shown page and checks that it went to an app outside. */
    private static void followLink(AboutActivity about, String url) {
        // A true return means the page's web view client took the link itself instead of loading
        // it in place; the started intent checked next is where the link went.
        assertTrue(shadowOf(about.webView).getWebViewClient()
                .shouldOverrideUrlLoading(about.webView, url));
        // Removes the recorded start it returns, so a later followLink call cannot check this
        // intent again.
        Intent outside = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(url), outside.getData());
    }

    @Test
    public void aboutSwitchesToPrivacyAndBackOpensLinksOutsideAndOkCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowWebView web = shadowOf(about.webView);
        Button privacy = about.findViewById(R.id.about_privacy);
        assertEquals("http://localhost:8642/about.html", web.getLastLoadedUrl());
        assertEquals("About", about.getTitle().toString());
        followLink(about, "http://localhost/about-link");

        // The first click shows the privacy page, and the button's label switches to name the
        // about page it now leads back to.
        privacy.performClick();
        assertEquals("http://localhost:8642/privacy.html", web.getLastLoadedUrl());
        assertEquals("About", privacy.getText().toString());
        assertEquals("Privacy Policy", about.getTitle().toString());
        followLink(about, "http://localhost/privacy-link");

        // A second click returns to the about page, so the button toggles between the two pages
        // rather than always opening privacy.
        privacy.performClick();
        assertEquals("http://localhost:8642/about.html", web.getLastLoadedUrl());
        assertEquals("Privacy Policy", privacy.getText().toString());
        assertEquals("About", about.getTitle().toString());

        about.findViewById(R.id.about_ok).performClick();
        assertTrue(about.isFinishing());
    }
}
