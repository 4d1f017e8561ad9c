package com.sydavo.app;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's side of the bridge: the system WebView, which Robolectric lacks, reports the web
 * message listener feature and hands the registered listener here; the test then plays the portal
 * page, posting its JSON from the portal's main frame and collecting the app's replies.
 */
final class PortalPage extends JavaScriptReplyProxy {
    private static WebViewCompat.WebMessageListener listener;
    private static WebView view;
    final List<String> replies = new ArrayList<>();

    void send(String json) {
        listener.onPostMessage(view, new WebMessageCompat(json), Uri.parse(MainActivity.ORIGIN), true, this);
    }

    @Override
    public void postMessage(String message) {
        replies.add(message);
    }

    @Override
    public void postMessage(byte[] message) {
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        protected static void addWebMessageListener(WebView webView, String name, Set<String> origins,
                WebViewCompat.WebMessageListener messageListener) {
            if ("QoptionAndroid".equals(name) && origins.contains(MainActivity.ORIGIN)) {
                view = webView;
                listener = messageListener;
            }
        }
    }
}
