/*
 * Robolectric tests of MainActivity as seen from outside: loaded URLs, link handling, the error
 * overlay, back handling, insets, theme and the bridge commands sent as the page. Each test calls
 * launch, which rebuilds the activity from the launcher intent and overwrites controller and
 * activity, then reaches the views through root, site and web. Bridge messages go through
 * PortalPage, which captures the listener the activity registers; replies collect in page.replies.
 * Notifications are read from the same NotificationManager the messaging service uses.
 */
package com.sydavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Without these shadows WebViewFeature would not report the web message listener and PortalPage
 * would never receive the activity's listener, so page.send would have nothing to call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PortalPage.Feature.class, PortalPage.Compat.class})
public class MainActivityTest {
    // Page the tests expect a launch to load; a valid notification id is appended as the
    // androidNotification query parameter.
    private static final String HOME = "https://portal.example/trade";
    private final Context context = RuntimeEnvironment.getApplication();
    private final PortalPage page = new PortalPage();
    // Obtained through the service's helper so the tests inspect the same notifications it posts.
    private final NotificationManager manager = QoptionMessagingService.notificationManager(context);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Starts MainActivity from the manifest's launcher intent, with extras as a notification would add. */
    private void launch(String notificationId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sydavo.app");
        // Same extra key the service puts on a notification's content intent, so this mimics
        // opening the app from a notification.
        if (notificationId != null) intent.putExtra("qoption_notification_id", notificationId);
        // setup drives create, start, postCreate, resume and visible, so the view tree is built
        // before the helpers below read it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    private FrameLayout root() {
        // Child 0 of the activity's top FrameLayout is taken to be the WebView, child 1 the error
        // overlay and child 2 the back hint.
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView site() {
        return (WebView) root().getChildAt(0);
    }

    private ShadowWebView web() {
        return shadowOf(site());
    }

    private static void idle() {
        // Runs tasks posted to the main looper; needed where work finishes asynchronously, such as
        // token registration and theme changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private Intent started() {
        // Each call removes the intent it returns, so a later null shows nothing further was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Only the URL and main-frame flag vary; every request claims GET, a user gesture and no
    // redirect.
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Status " + status, null, new ByteArrayInputStream(new byte[0]));
    }

    /** A back press that the page answers with the given result of its qoption-android-back dispatch. */
    private void pressBack(String pageResult) {
        // The test expects a back press to dispatch a cancelable qoption-android-back event first,
        // then feeds pageResult to the evaluateJavascript callback as the WebView would: the
        // string result of dispatchEvent, or 'null'.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.dispatchEvent(new Event('qoption-android-back',{cancelable:true}))",
                web().getLastEvaluatedJavascript());
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(pageResult);
    }

    private Set<String> activeTags() {
        Set<String> tags = new TreeSet<>();
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            tags.add(shown.getTag());
        }
        return tags;
    }

    private void show(String tag) {
        // Posts with id 1 and the tag as identity, matching how the service posts pushes, so
        // tag-based cancelling applies to these too.
        manager.notify(tag, 1, new Notification.Builder(context, "qoption_alerts_high")
                .setSmallIcon(R.drawable.ic_qoption_status).build());
    }

    @Test
    public void launchLoadsTradeWithStoredThemeAndAlertsChannel() {
        context.getSharedPreferences("qoption_ui", Context.MODE_PRIVATE).edit().putString("theme", "light").commit();
        launch(null);
        assertEquals(HOME, web().getLastLoadedUrl());
        // Root and WebView backgrounds both follow the stored light theme instead of the default
        // 0xFF121214.
        assertEquals(0xFFF6F6F8, background(root()));
        assertEquals(0xFFF6F6F8, web().getBackgroundColor());
        assertEquals("Alerts", manager.getNotificationChannel("qoption_alerts_high").getName().toString());
    }

    @Test
    public void notificationIdOpensTradeWithItAtLaunchAndOnNewIntent() {
        launch("abc_12");
        assertEquals(HOME + "?androidNotification=abc_12", web().getLastLoadedUrl());
        // An id containing a space is refused, so the page is not reloaded and the earlier id
        // stays in the URL.
        controller.newIntent(new Intent().putExtra("qoption_notification_id", "a b"));
        assertEquals(HOME + "?androidNotification=abc_12", web().getLastLoadedUrl());
        // A well-formed id on a new intent reloads with the new parameter; hyphens and underscores
        // both pass.
        controller.newIntent(new Intent().putExtra("qoption_notification_id", "n-7"));
        assertEquals(HOME + "?androidNotification=n-7", web().getLastLoadedUrl());

        launch("a b");
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void linkPolicyKeepsPortalOpensWebMailAndPhoneElsewhereAndDropsOtherSchemes() {
        launch(null);
        WebViewClient client = web().getWebViewClient();
        // Returning false lets the WebView load the portal's own pages and any subframe, here from
        // another host, without leaving the app.
        assertFalse(client.shouldOverrideUrlLoading(site(), request("https://portal.example/account", true)));
        assertFalse(client.shouldOverrideUrlLoading(site(), request("https://ads.example/frame", false)));
        assertNull(started());
        // Main-frame https links to other hosts, mailto and tel each return true and are handed to
        // the system as ACTION_VIEW with the same URI.
        for (String link : new String[]{"https://help.example/faq", "mailto:desk@help.example", "tel:+15550100"}) {
            assertTrue(client.shouldOverrideUrlLoading(site(), request(link, true)));
            Intent view = started();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link, view.getDataString());
        }
        // javascript: and plain http, even to the portal host, are blocked without starting
        // anything, so only the https origin stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(site(), request("javascript:alert(1)", true)));
        assertTrue(client.shouldOverrideUrlLoading(site(), request("http://portal.example/trade", true)));
        assertNull(started());
    }

    @Test
    public void connectionErrorShowsOverlayAndRetryReloadsFailedPage() {
        launch(null);
        WebViewClient client = web().getWebViewClient();
        LinearLayout overlay = (LinearLayout) root().getChildAt(1);
        // A 404 on the portal main frame, a main-frame failure on another host and a failed
        // subresource all leave the overlay hidden.
        client.onReceivedHttpError(site(), request("https://portal.example/trade", true),
                response(404));
        client.onReceivedError(site(), request("https://cdn.example/app.js", true), null);
        client.onReceivedError(site(), request("https://portal.example/img.png", false), null);
        assertEquals(View.GONE, overlay.getVisibility());

        // A 503 on a portal main-frame page is what shows the overlay.
        client.onReceivedHttpError(site(), request("https://portal.example/history", true),
                response(503));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A later failure replaces the remembered URL, so retry (overlay child 2) reloads /wallet
        // rather than /history.
        client.onReceivedError(site(), request("https://portal.example/wallet", true), null);
        overlay.getChildAt(2).performClick();
        assertEquals("https://portal.example/wallet", web().getLastLoadedUrl());
        client.onPageStarted(site(), "https://portal.example/wallet", null);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void backAsksThePageThenGoesBackThenExitsOnSecondPress() {
        launch(null);
        View hint = root().getChildAt(2);
        // 'false' means the page cancelled the event, so the app neither goes back nor shows the
        // hint.
        pressBack("false");
        assertEquals(0, web().getGoBackInvocations());
        assertEquals(View.GONE, hint.getVisibility());

        web().setCanGoBack(true);
        pressBack("true");
        assertEquals(1, web().getGoBackInvocations());

        web().setCanGoBack(false);
        pressBack("true");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertFalse(activity.isFinishing());
        // Advancing 2500 ms lets the hint's window lapse, so the next press only rearms it and the
        // one after finishes the activity; 'null' is treated like an uncancelled event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pressBack("null");
        assertFalse(activity.isFinishing());
        pressBack("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void insetsBecomeCssVariablesAndResumeIsAnnounced() {
        launch(null);
        // Insets are given in device pixels; dividing by density gives the CSS values, e.g. at
        // density 1, 24 px becomes '24.00px'.
        float density = Math.max(1f, activity.getResources().getDisplayMetrics().density);
        ViewCompat.dispatchApplyWindowInsets(root(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, Math.round(24 * density), 0, Math.round(48 * density)))
                .build());
        String script = web().getLastEvaluatedJavascript();
        assertTrue(script, script.contains("s.setProperty('--qo-safe-top','24.00px');"));
        assertTrue(script, script.contains("s.setProperty('--qo-safe-bottom','48.00px');"));
        // The back hint sits 88 dp above the bottom inset: at density 1 the margin is 88 + 48 =
        // 136 px.
        assertEquals(Math.round(88 * density) + Math.round(48 * density),
                ((FrameLayout.LayoutParams) root().getChildAt(2).getLayoutParams()).bottomMargin);

        controller.pause().resume();
        assertEquals("window.dispatchEvent(new Event('qoption-android-resume'))", web().getLastEvaluatedJavascript());
        // Finishing any page, even on another host, reapplies the inset variables, including left.
        web().getWebViewClient().onPageFinished(site(), "https://help.example/");
        assertTrue(web().getLastEvaluatedJavascript().contains("--qo-safe-left"));
    }

    @Test
    public void notificationSettingsOpensThisAppsSettings() {
        launch(null);
        page.send("{\"command\":\"notificationSettings\"}");
        Intent settings = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.sydavo.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void csvSaveCopiesToTheChosenDocumentEvenAfterRecreation() throws Exception {
        launch(null);
        page.send("{\"command\":\"csv\",\"filename\":\"trade-history.csv\",\"csv\":\"id,amount\\n1,2.5\\n\"}");
        // Item 0 of the dialog saves through the document picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("trade-history.csv", pick.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri destination = Uri.parse("content://documents.example/trade-history.csv");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes written to this URI through the content resolver are captured in saved.
        shadowOf(context.getContentResolver()).registerOutputStream(destination, saved);
        // The picker result reaches a recreated activity, so the CSV waiting to be written must
        // survive recreation; activity is reassigned so the call below goes to the new instance.
        activity = controller.recreate().get();
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(destination));
        assertEquals("id,amount\n1,2.5\n", saved.toString("UTF-8"));
        assertEquals("CSV saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void csvShareOffersTheCachedFileThroughTheExportsProvider() throws Exception {
        launch(null);
        page.send("{\"command\":\"csv\",\"filename\":\"transaction-history.csv\",\"csv\":\"a,b\\n\"}");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The file is offered through the app's own exports provider, and reading it back gives
        // the CSV text unchanged.
        assertEquals("com.sydavo.app.exports", uri.getAuthority());
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            assertEquals("a,b\n", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void csvWithAnotherNameOrNoContentIsRefused() {
        launch(null);
        // A filename with a path and an empty csv field are both refused with a toast and no
        // dialog; the names accepted in these tests are trade-history.csv and
        // transaction-history.csv.
        for (String json : new String[]{
                "{\"command\":\"csv\",\"filename\":\"../trade-history.csv\",\"csv\":\"a\"}",
                "{\"command\":\"csv\",\"filename\":\"trade-history.csv\",\"csv\":\"\"}"}) {
            ShadowToast.reset();
            page.send(json);
            assertEquals("This CSV couldn\u2019t be exported.", ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void getAppInfoRepliesWithTheManifestVersion() throws Exception {
        launch(null);
        page.send("{\"command\":\"getAppInfo\"}");
        JSONObject info = new JSONObject(page.replies.get(0));
        assertEquals("appInfo", info.getString("type"));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void updateLinksOpenOnlyTheDownloadsSite() {
        launch(null);
        // Both update commands open the URL with ACTION_VIEW when it is on the downloads host.
        page.send("{\"command\":\"downloadAppUpdate\",\"url\":\"https://downloads.example/app-2.apk\"}");
        assertEquals("https://downloads.example/app-2.apk", started().getDataString());
        page.send("{\"command\":\"openAppUpdate\",\"url\":\"https://downloads.example/\"}");
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // A host that only begins with the downloads host is rejected, so the check covers the
        // whole host, not a prefix.
        page.send("{\"command\":\"openAppUpdate\",\"url\":\"https://downloads.example.evil/app.apk\"}");
        assertNull(started());
        assertEquals("Invalid update link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRegistersTheTokenAndSendsItAgainWhenItChanges() throws Exception {
        // Granting POST_NOTIFICATIONS first is what lets sign-in send a non-empty token.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        launch(null);
        page.send("{\"command\":\"signIn\",\"uid\":\"u1\"}");
        idle();
        // Registration is taken from the last reply, so other replies may come before it.
        JSONObject registration = new JSONObject(page.replies.get(page.replies.size() - 1));
        assertEquals("registration", registration.getString("type"));
        assertEquals("u1", registration.getString("uid"));
        assertEquals(com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult(),
                registration.getString("token"));
        assertFalse(registration.getString("token").isEmpty());
        assertEquals(QoptionMessagingService.installation(context), registration.getString("installation"));

        page.replies.clear();
        // A new token from the service resends the stored registration; the reply must equal the
        // earlier one exactly, so it carries the token getToken returns rather than the argument
        // 'renewed'.
        Robolectric.buildService(QoptionMessagingService.class).create().get().onNewToken("renewed");
        idle();
        assertEquals(registration.toString(), page.replies.get(0));
    }

    @Test
    public void signInWithoutNotificationPermissionAsksForItAndRegistersNoToken() throws Exception {
        launch(null);
        page.send("{\"command\":\"signIn\",\"uid\":\"u1\"}");
        idle();
        // Without the permission the registration is still sent, with an empty token, and the
        // permission is requested.
        assertEquals("", new JSONObject(page.replies.get(0)).getString("token"));
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void syncNotificationsCancelsOnlyUnlistedOnesWhenComplete() {
        launch(null);
        for (String tag : new String[]{"a", "b", "c"}) show(tag);
        page.send("{\"command\":\"syncNotifications\",\"ids\":[\"a\"]}");
        assertEquals(new TreeSet<>(Arrays.asList("a", "b", "c")), activeTags());
        // With complete true, each shown notification whose tag is not listed is cancelled;
        // without it none are.
        page.send("{\"command\":\"syncNotifications\",\"ids\":[\"a\",\"c\"],\"complete\":true}");
        assertEquals(new TreeSet<>(Arrays.asList("a", "c")), activeTags());
    }

    @Test
    public void signOutForgetsTheUidAndClearsNotifications() {
        QoptionMessagingService.settings(context).edit().putString("client_uid", "u1").commit();
        launch(null);
        show("a");
        page.send("{\"command\":\"signOut\"}");
        assertFalse(QoptionMessagingService.settings(context).contains("client_uid"));
        assertTrue(activeTags().isEmpty());
    }

    @Test
    public void setSystemThemeRecoloursAndIsKept() {
        launch(null);
        assertEquals(0xFF121214, background(root()));
        page.send("{\"command\":\"setSystemTheme\",\"theme\":\"light\"}");
        idle();
        assertEquals(0xFFF6F6F8, background(root()));
        assertEquals(0xFFF6F6F8, web().getBackgroundColor());
        // The choice is stored under qoption_ui so the next launch uses it, as the first test
        // shows.
        assertEquals("light", context.getSharedPreferences("qoption_ui", Context.MODE_PRIVATE).getString("theme", null));
    }
}
