package com.brarozo.app.deprecated;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class MyWebViewClient extends WebViewClient {
    private static final String APP_SITE_HOST = "appsite.example";

    private static boolean isAppSiteHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // Matches the host itself or any subdomain; the leading dot keeps "xappsite.example" from
        // matching. Locale.ROOT keeps case folding locale-independent.
        return h.equals(APP_SITE_HOST) || h.endsWith("." + APP_SITE_HOST);
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // A null host, as in mailto: links, counts as external.
        Uri uri = Uri.parse(url);

        // Links outside the app's own site are opened in an external app
        if (!isAppSiteHost(uri.getHost())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles the link, so it is not opened at all.
            }
        } else {
            return false;
        }

        return true;
    }
}
