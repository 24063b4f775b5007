/*
 * Checks how the activity sets up its WebView and how MyWebViewClient routes links. Links to the
 * app's own site stay in the WebView. Other links open outside in an ACTION_VIEW intent when some
 * app can handle them, and are swallowed when none can.
 */
package com.brarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brarozo.app.deprecated.MyWebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends BleTestSupport {

    @Test
    public void startShowsTheSiteWithBleJsAndTheSiteClient() {
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadowWebView = shadowOf(webView);

        // The start URL, with JavaScript on and the page bridge exposed as BLEJS.
        assertEquals("https://appsite.example/", shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(page, shadowWebView.getJavascriptInterface("BLEJS"));
        assertTrue(shadowWebView.getWebViewClient() instanceof MyWebViewClient);
    }

    @Test
    public void ownSiteLinksStayAndOthersOpenOutsideWhenAnAppCan() {
        WebView webView = activity.findViewById(R.id.webView);
        MyWebViewClient client = new MyWebViewClient();

        // Returning false keeps loading in the WebView. Subdomains and host names in upper case
        // count as the app's own site.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://appsite.example/page"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.APPSITE.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A host that only ends with the same letters, and a non-web scheme, both leave the
        // WebView as ACTION_VIEW intents carrying the exact URL.
        for (String url : new String[]{"https://other.example/", "https://xappsite.example/", "mailto:info@appsite.example"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // After this, an intent starts only if some activity resolves it. No app is found here, so
        // nothing starts, yet the link is still kept out of the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
