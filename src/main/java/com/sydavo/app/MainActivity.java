/*
 * A single-activity shell that shows the portal's /trade page in a WebView and keeps top-level
 * navigation on the portal. It also acts as a bridge between the page and the device. The page
 * sends JSON commands through the QoptionAndroid web message listener, and receive dispatches them
 * to settings, CSV export, update links, theme changes and push registration. A signIn command
 * stores the page's reply proxy in registrationReply, and synchronizeToken posts the push token
 * only while that proxy is set. synchronizeToken runs on resume, on token-change broadcasts and
 * after the permission prompt. The proxy is cleared when a new page starts, on signOut and on
 * destroy. Safe-area insets and back presses are passed to the page as CSS variables and
 * cancelable DOM events.
 */
package com.sydavo.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * The origin the web message listener accepts, and the base of HOME. isSite compares against
     * the literal host "portal.example" and not against this constant, so changing the origin
     * means changing both.
     */
    static final String ORIGIN = "https://portal.example";
    private static final String HOME = ORIGIN + "/trade";
    /**
     * A limit in Java chars and not in bytes: 512 * 1024 = 524288 characters, which can encode to
     * more UTF-8 bytes.
     */
    private static final int MAX_CSV_LENGTH = 512 * 1024;
    /**
     * The two request codes differ so onRequestPermissionsResult and onActivityResult can each
     * ignore the other's results.
     */
    private static final int REQUEST_NOTIFICATIONS = 100;
    private static final int SAVE_CSV = 101;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. cacheCsv deletes export folders whose modification time
     * is at least this old.
     */
    private static final long EXPORT_LIFETIME_MS = 24L * 60 * 60 * 1000;
    /**
     * A second back press within 2000 ms of the first exits. The hint starts fading at 2000 - 250
     * = 1750 ms, so it disappears as the window closes.
     */
    private static final long EXIT_WINDOW_MS = 2_000L;
    private static final long EXIT_FADE_MS = 250L;
    /**
     * The theme is stored as "light" or "dark", and any other stored value is read as dark.
     */
    private static final String UI_PREFS = "qoption_ui";
    private static final String KEY_THEME = "theme";
    /**
     * One background color per theme, shared by the window, the root layout, the WebView and the
     * error overlay.
     */
    private static final int DARK_BG = 0xFF121214;
    private static final int LIGHT_BG = 0xFFF6F6F8;

    private final Handler exitHandler = new Handler(Looper.getMainLooper());
    private boolean lightTheme;
    private WebView site;
    /**
     * The reply channel of the page that last sent signIn. While it is null, synchronizeToken does
     * nothing.
     */
    private JavaScriptReplyProxy registrationReply;
    /**
     * Prevents overlapping getToken requests. It is set before the request starts and cleared
     * first thing in its completion listener.
     */
    private boolean tokenInFlight;
    /**
     * A cached CSV waiting for the save-document result. Its path is kept in the instance state so
     * the save can finish after the activity is recreated.
     */
    private File pendingExport;
    private FrameLayout root;
    private View connectionError;
    private TextView exitHint;
    /**
     * The last portal URL whose main-frame load failed. Retry reloads it, or HOME when none has
     * failed.
     */
    private String failedUrl;

    /**
     * Safe-area insets in dp, written by the insets listener and pushed into the page by
     * injectSafeAreaInsets.
     */
    private float safeTopDp;
    private float safeRightDp;
    private float safeBottomDp;
    private float safeLeftDp;
    /**
     * The elapsedRealtime of the back press that last showed the exit hint. A value of 0 means
     * there has been no such press yet.
     */
    private long lastBackPressMs;
    /**
     * Held in a field so the same Runnable instance can be removed from exitHandler before it is
     * posted again.
     */
    private final Runnable hideExitHint = this::fadeOutExitHint;
    /**
     * Receives the TOKEN_CHANGED broadcast and re-sends the registration. It is registered
     * not-exported and unregistered in onDestroy.
     */
    private final BroadcastReceiver tokenListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronizeToken();
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle saved) {
        // The stored theme is read first because the system bar styles passed to EdgeToEdge depend
        // on it.
        SharedPreferences ui = getSharedPreferences(UI_PREFS, MODE_PRIVATE);
        lightTheme = "light".equals(ui.getString(KEY_THEME, "dark"));
        // Both bars are transparent in either theme. The light style gives dark bar icons and the
        // dark style gives light ones.
        EdgeToEdge.enable(this,
                lightTheme ? SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                        : SystemBarStyle.dark(Color.TRANSPARENT),
                lightTheme ? SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                        : SystemBarStyle.dark(Color.TRANSPARENT));
        // Contrast enforcement is turned off so the transparent bars get no system scrim: the
        // navigation bar from API 29 and the status bar from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setStatusBarContrastEnforced(false);
            }
        }
        super.onCreate(saved);
        QoptionMessagingService.createChannel(this);
        ContextCompat.registerReceiver(this, tokenListener,
                new IntentFilter(QoptionMessagingService.TOKEN_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Views are layered in add order: the WebView at the bottom, the full-size error overlay
        // above it, and the wrap-content exit hint on top.
        root = new FrameLayout(this);
        site = new WebView(this);
        root.addView(site, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        connectionError = connectionErrorView();
        root.addView(connectionError, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        exitHint = exitHintView();
        FrameLayout.LayoutParams exitParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // This 88 dp margin applies until the insets listener adds the bottom system inset to it.
        exitParams.bottomMargin = Math.round(88 * getResources().getDisplayMetrics().density);
        root.addView(exitHint, exitParams);
        setContentView(root);
        // persist is false because the value was just read from preferences.
        applyNativeTheme(lightTheme, false);

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets system = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            // Density is floored at 1, so below 1 the insets stay in pixels. For example, at
            // density 0.75 a 24 px top inset is stored as 24 and not 32.
            float density = Math.max(1f, getResources().getDisplayMetrics().density);
            safeTopDp = system.top / density;
            safeRightDp = system.right / density;
            safeBottomDp = system.bottom / density;
            safeLeftDp = system.left / density;
            // Only pad for the keyboard when it reaches above the system bars
            view.setPadding(0, 0, 0, keyboard.bottom > system.bottom ? keyboard.bottom : 0);
            ViewGroup.LayoutParams parameters = exitHint.getLayoutParams();
            if (parameters instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams exitLayout = (FrameLayout.LayoutParams) parameters;
                // The hint stays 88 dp above the bottom bar. At density 2.5 with a 120 px
                // navigation bar, the margin is 220 + 120 = 340 px. Layout params are reset only
                // when the value changes.
                int bottomMargin = Math.round(88 * density) + system.bottom;
                if (exitLayout.bottomMargin != bottomMargin) {
                    exitLayout.bottomMargin = bottomMargin;
                    exitHint.setLayoutParams(exitLayout);
                }
            }
            // The page may not be loaded yet when insets arrive, so onPageFinished and
            // dispatchResume inject the values again.
            injectSafeAreaInsets();
            // Insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
        // Asks for an insets pass straight away so the listener runs once even if the insets never
        // change.
        ViewCompat.requestApplyInsets(root);
        // The callback is always enabled, so every back press goes through handleBack instead of
        // the default finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });

        // JavaScript and DOM storage are on for the portal. File and content URLs are blocked, and
        // HTTP subresources are never loaded into HTTPS pages.
        site.getSettings().setJavaScriptEnabled(true);
        site.getSettings().setDomStorageEnabled(true);
        site.getSettings().setAllowFileAccess(false);
        site.getSettings().setAllowContentAccess(false);
        site.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The WebView shows the theme color until the first page paints.
        site.setBackgroundColor(lightTheme ? LIGHT_BG : DARK_BG);
        site.setWebViewClient(new SiteNavigation());

        // Without WEB_MESSAGE_LISTENER support, no QoptionAndroid object is injected and the page
        // cannot send commands. Only frames on ORIGIN get the object, and the callback also
        // requires the main frame and an isSite source.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(site, "QoptionAndroid",
                    Collections.singleton(ORIGIN), (view, message, source, main, reply) -> {
                        if (main && isSite(source)) receive(message.getData(), reply);
                    });
        }
        if (saved != null) {
            String pending = saved.getString("pendingExport");
            if (pending != null) pendingExport = new File(pending);
        }
        // A fresh launch, a notification intent or a failed history restore loads a URL. Otherwise
        // the restored back stack and page are kept.
        if (saved == null || isNotification(getIntent()) || site.restoreState(saved) == null) open(getIntent());
    }

    private static boolean isSite(Uri location) {
        return location != null
                && "https".equalsIgnoreCase(location.getScheme())
                && "portal.example".equalsIgnoreCase(location.getHost())
                && (location.getPort() == -1 || location.getPort() == 443)
                && location.getUserInfo() == null;
    }

    /**
     * The id must be 1 to 128 letters, digits, underscores or hyphens. "abc_12" passes, while "a
     * b" or a 129-character id fails, so that intent just opens HOME.
     */
    private boolean isNotification(Intent intent) {
        String id = intent == null ? null
                : intent.getStringExtra(QoptionMessagingService.EXTRA_NOTIFICATION_ID);
        return id != null && id.matches("[A-Za-z0-9_-]{1,128}");
    }

    private void open(Intent intent) {
        if (isNotification(intent)) {
            String id = intent.getStringExtra(QoptionMessagingService.EXTRA_NOTIFICATION_ID);
            // Removing the extra from this Intent object makes any later isNotification check on
            // it return false.
            intent.removeExtra(QoptionMessagingService.EXTRA_NOTIFICATION_ID);
            // The id is appended as the androidNotification query parameter and encoded by
            // appendQueryParameter.
            site.loadUrl(Uri.parse(HOME).buildUpon()
                    .appendQueryParameter("androidNotification", id).toString());
        } else {
            site.loadUrl(HOME);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Intents without a valid notification id leave the current page as it is.
        if (isNotification(intent)) open(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // WebView history goes into the same bundle that onCreate later hands to restoreState.
        site.saveState(outState);
        if (pendingExport != null) outState.putString("pendingExport", pendingExport.getPath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        site.onResume();
        // On every resume the insets are re-injected and the page receives qoption-android-resume.
        // The token is also re-synced, so changes made in system notification settings are
        // reported when the user returns.
        dispatchResume();
        synchronizeToken();
    }

    @Override
    protected void onPause() {
        site.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The hint timer and animation are cancelled first so neither touches the views after
        // teardown. The WebView is detached from the layout before it is destroyed.
        exitHandler.removeCallbacks(hideExitHint);
        if (exitHint != null) exitHint.animate().cancel();
        unregisterReceiver(tokenListener);
        registrationReply = null;
        root.removeView(site);
        site.destroy();
        super.onDestroy();
    }

    /**
     * Writes four CSS custom properties on the root element, formatted with Locale.US so the
     * decimal mark is a dot. For example, 24f becomes '24.00px'. The script returns early when
     * there is no document element yet.
     */
    private void injectSafeAreaInsets() {
        if (site == null) return;
        String script = String.format(Locale.US,
                "(function(){var d=document.documentElement;if(!d||!d.style)return;" +
                "var s=d.style;" +
                "s.setProperty('--qo-safe-top','%.2fpx');" +
                "s.setProperty('--qo-safe-right','%.2fpx');" +
                "s.setProperty('--qo-safe-bottom','%.2fpx');" +
                "s.setProperty('--qo-safe-left','%.2fpx');" +
                "})();", safeTopDp, safeRightDp, safeBottomDp, safeLeftDp);
        site.evaluateJavascript(script, null);
    }

    /**
     * Sets lightTheme, optionally persists it, and then recolors the window, root, WebView, error
     * overlay and bar icons. The overlay's text views are found by position, with the title at 0
     * and the message at 1, so connectionErrorView must keep that child order.
     */
    private void applyNativeTheme(boolean light, boolean persist) {
        lightTheme = light;
        if (persist) {
            getSharedPreferences(UI_PREFS, MODE_PRIVATE).edit()
                    .putString(KEY_THEME, light ? "light" : "dark").apply();
        }
        int background = light ? LIGHT_BG : DARK_BG;
        getWindow().setBackgroundDrawable(new ColorDrawable(background));
        if (root != null) root.setBackgroundColor(background);
        if (site != null) site.setBackgroundColor(background);
        if (connectionError instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) connectionError;
            layout.setBackgroundColor(background);
            int title = light ? 0xFF121216 : 0xFFF3F3F5;
            int body = light ? 0xFF686873 : 0xFF8E8E98;
            if (layout.getChildCount() >= 2) {
                View heading = layout.getChildAt(0);
                if (heading instanceof TextView) ((TextView) heading).setTextColor(title);
                View description = layout.getChildAt(1);
                if (description instanceof TextView) ((TextView) description).setTextColor(body);
            }
        }
        WindowInsetsControllerCompat controls = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controls != null) {
            // Passing true asks for dark icons on the light bars.
            controls.setAppearanceLightStatusBars(light);
            controls.setAppearanceLightNavigationBars(light);
        }
    }

    /**
     * Re-injects the safe-area values and fires a qoption-android-resume window event so the page
     * can react to a resume or a finished load.
     */
    private void dispatchResume() {
        injectSafeAreaInsets();
        site.evaluateJavascript("window.dispatchEvent(new Event('qoption-android-resume'))", null);
    }

    private void handleBack() {
        // A null URL is parsed as "", which fails isSite. While the error overlay is showing or
        // the page is off the portal, the page is not consulted.
        if (connectionError.getVisibility() == View.VISIBLE || !isSite(Uri.parse(site.getUrl() == null ? "" : site.getUrl()))) {
            navigateBack();
            return;
        }
        // The page may cancel the event to handle back itself
        site.evaluateJavascript("window.dispatchEvent(new Event('qoption-android-back',{cancelable:true}))", result -> {
            // dispatchEvent returns false only when a listener called preventDefault, which
            // arrives as the string "false". A result of true or null falls through to native back
            // handling.
            if (!"false".equals(result)) navigateBack();
        });
    }

    /**
     * WebView history is used first. Once it is empty, a first press shows the hint and a second
     * press within 2000 ms finishes. For example, presses at 10000 and 11500 exit, while a press
     * at 12500 shows the hint again and restarts the window.
     */
    private void navigateBack() {
        if (site.canGoBack()) {
            site.goBack();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastBackPressMs != 0 && now - lastBackPressMs <= EXIT_WINDOW_MS) {
            exitHandler.removeCallbacks(hideExitHint);
            finish();
            return;
        }
        lastBackPressMs = now;
        showExitHint();
    }

    /**
     * The 999 dp radius is larger than the view's height, which gives fully rounded ends. The view
     * starts gone and fully transparent so showExitHint can fade it in.
     */
    private TextView exitHintView() {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEB152334);
        background.setCornerRadius(999 * density);
        background.setStroke(Math.max(1, Math.round(density)), 0x4594B2D0);
        TextView prompt = new TextView(this);
        prompt.setText("Press back again to exit");
        prompt.setTextColor(0xFFEAF2FF);
        prompt.setTextSize(13);
        prompt.setBackground(background);
        prompt.setPadding(
                Math.round(18 * density),
                Math.round(10 * density),
                Math.round(18 * density),
                Math.round(10 * density));
        prompt.setElevation(6 * density);
        prompt.setVisibility(View.GONE);
        prompt.setAlpha(0f);
        return prompt;
    }

    private void showExitHint() {
        // Each press cancels the pending hide and any fade-out in progress, so the hint stays up
        // for a full 1750 ms after the latest press.
        exitHandler.removeCallbacks(hideExitHint);
        exitHint.animate().cancel();
        exitHint.setVisibility(View.VISIBLE);
        if (exitHint.getAlpha() < 1f) exitHint.animate().alpha(1f).setDuration(150).start();
        exitHandler.postDelayed(hideExitHint, EXIT_WINDOW_MS - EXIT_FADE_MS);
    }

    private void fadeOutExitHint() {
        // Visibility becomes GONE only once the fade has ended, so the hint keeps its space until
        // then.
        exitHint.animate().alpha(0f).setDuration(EXIT_FADE_MS)
                .withEndAction(() -> exitHint.setVisibility(View.GONE)).start();
    }

    /**
     * Children are the title, the message and Retry, in that order. The title's initial white is
     * replaced by applyNativeTheme, which onCreate calls after this view is built.
     */
    private View connectionErrorView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(lightTheme ? LIGHT_BG : DARK_BG);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setVisibility(View.GONE);
        TextView title = new TextView(this);
        title.setText("Qoption couldn\u2019t load");
        title.setTextColor(getColor(android.R.color.white));
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        TextView message = new TextView(this);
        message.setText("Check your internet connection and try again.");
        message.setTextColor(0xFFB6C6DF);
        message.setTextSize(15);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setGravity(Gravity.CENTER);
        layout.addView(message);
        Button retry = new Button(this);
        retry.setText("Retry");
        // A reload fires onPageStarted, which hides this overlay again.
        retry.setOnClickListener(view -> site.loadUrl(failedUrl == null ? HOME : failedUrl));
        layout.addView(retry);
        return layout;
    }

    private void showConnectionError(Uri location) {
        // Failures on other hosts neither show the overlay nor change failedUrl.
        if (isSite(location)) {
            failedUrl = location.toString();
            connectionError.setVisibility(View.VISIBLE);
        }
    }

    private final class SiteNavigation extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri location = request.getUrl();
            // Subframe loads and portal URLs stay in the WebView. Any other main-frame URL is
            // never loaded here: https, mailto and tel links are handed to another app, and every
            // other scheme is dropped because the method returns true.
            if (!request.isForMainFrame() || isSite(location)) return false;
            String scheme = location.getScheme();
            if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, location));
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(MainActivity.this, "No app can open this link.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
            // The old page's reply proxy is dropped on every page start, so a registration reaches
            // only a page that has sent signIn itself.
            registrationReply = null;
            connectionError.setVisibility(View.GONE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            injectSafeAreaInsets();
            // Insets are injected after every finished load, but the resume event goes only to
            // portal pages.
            if (isSite(Uri.parse(url))) dispatchResume();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) showConnectionError(request.getUrl());
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            // Only main-frame 5xx responses show the overlay, so 4xx pages are displayed as the
            // server sent them.
            if (request.isForMainFrame() && error.getStatusCode() >= 500) showConnectionError(request.getUrl());
        }
    }

    private void receive(String payload, JavaScriptReplyProxy reply) {
        // Oversized messages are dropped before they reach the JSON parser.
        if (payload == null || payload.length() > 528384) return;
        try {
            JSONObject message = new JSONObject(payload);
            // optString returns "" for a missing command, and unknown commands fall through.
            // Malformed JSON and a missing settings activity are swallowed.
            switch (message.optString("command")) {
                case "notificationSettings":
                    // From API 26 this opens the app's notification settings, and on older
                    // releases the app details screen.
                    startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                            : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    break;
                case "csv":
                    // Missing fields arrive as "", which export rejects with a toast.
                    export(message.optString("filename"), message.optString("csv"));
                    break;
                case "getAppInfo":
                    sendAppInfo(reply);
                    break;
                case "downloadAppUpdate":
                case "openAppUpdate":
                    openReleaseUrl(message.optString("url"));
                    break;
                case "signIn":
                    String uid = message.optString("uid");
                    // Only uids of 1 to 128 characters start notification setup. Other lengths are
                    // ignored without a reply.
                    if (!uid.isEmpty() && uid.length() <= 128) beginNotifications(uid, reply);
                    break;
                case "syncNotifications":
                    syncActiveNotifications(message.optJSONArray("ids"), message.optBoolean("complete", false));
                    break;
                case "signOut":
                    registrationReply = null;
                    // Forgetting the uid makes synchronizeToken stop early until the next signIn.
                    QoptionMessagingService.settings(this).edit()
                            .remove(QoptionMessagingService.ACCOUNT).apply();
                    QoptionMessagingService.notificationManager(this).cancelAll();
                    break;
                case "setSystemTheme":
                    // Any theme value other than "light" selects dark.
                    boolean light = "light".equals(message.optString("theme"));
                    runOnUiThread(() -> applyNativeTheme(light, true));
                    break;
            }
        } catch (JSONException | ActivityNotFoundException ignored) {
        }
    }

    /**
     * Runs only when the page marks the list complete. It cancels each active notification with id
     * 1 whose tag is not listed. For example, with tags a, b and c showing and ids ["a","c"], only
     * b is cancelled. An empty complete list cancels every tagged notification with id 1.
     */
    private void syncActiveNotifications(JSONArray ids, boolean complete) {
        if (!complete || ids == null) return;
        Set<String> valid = new HashSet<>();
        for (int index = 0; index < ids.length(); index++) {
            String id = ids.optString(index, "");
            if (!id.isEmpty()) valid.add(id);
        }
        NotificationManager manager = QoptionMessagingService.notificationManager(this);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == QoptionMessagingService.ALERT) {
                String tag = notification.getTag();
                if (tag != null && !valid.contains(tag)) manager.cancel(tag, QoptionMessagingService.ALERT);
            }
        }
    }

    private void beginNotifications(String uid, JavaScriptReplyProxy reply) {
        SharedPreferences preferences = QoptionMessagingService.settings(this);
        // When the uid changes, all notifications from the previous uid are cleared before the new
        // uid is stored.
        if (!uid.equals(preferences.getString(QoptionMessagingService.ACCOUNT, ""))) {
            QoptionMessagingService.notificationManager(this).cancelAll();
            preferences.edit().putString(QoptionMessagingService.ACCOUNT, uid).apply();
        }
        registrationReply = reply;
        // The permission_requested flag means the POST_NOTIFICATIONS prompt is shown at most once
        // on API 33 and above, even if the user later denies it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !preferences.getBoolean("permission_requested", false)
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            preferences.edit().putBoolean("permission_requested", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATIONS);
        }
        // The sync runs at once, while the prompt may still be open. onRequestPermissionsResult
        // runs it again with the answer.
        synchronizeToken();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == REQUEST_NOTIFICATIONS) synchronizeToken();
    }

    /**
     * Needs a reply proxy, no request already in flight and a stored uid. If
     * QoptionMessagingService.canNotify returns false, an empty token is posted at once. Otherwise
     * the token is fetched asynchronously, and the completion re-checks that the activity is
     * alive, the proxy is set and the uid is unchanged before posting the token, or "" if the
     * fetch failed.
     */
    private void synchronizeToken() {
        if (registrationReply == null || tokenInFlight) return;
        String uid = QoptionMessagingService.settings(this)
                .getString(QoptionMessagingService.ACCOUNT, "");
        if (uid.isEmpty()) return;
        if (!QoptionMessagingService.canNotify(this)) {
            sendRegistration(uid, "");
            return;
        }
        tokenInFlight = true;
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            tokenInFlight = false;
            if (isDestroyed() || registrationReply == null) return;
            SharedPreferences preferences = QoptionMessagingService.settings(this);
            // The signed-in user changed while the token was being fetched
            if (!uid.equals(preferences.getString(QoptionMessagingService.ACCOUNT, ""))) {
                // Calling again fetches a fresh token for the new uid, since tokenInFlight was
                // already cleared above.
                synchronizeToken();
                return;
            }
            if (QoptionMessagingService.canNotify(this)) {
                sendRegistration(uid, task.isSuccessful() ? task.getResult() : "");
            }
        });
    }

    /**
     * Callers check that registrationReply is non-null before calling. Each registration carries
     * the installation value alongside the uid and token.
     */
    private void sendRegistration(String uid, String token) {
        JSONObject registration = new JSONObject();
        try {
            registration.put("type", "registration");
            registration.put("uid", uid);
            registration.put("token", token);
            registration.put("installation", QoptionMessagingService.installation(this));
            registrationReply.postMessage(registration.toString());
        } catch (JSONException ignored) {
        }
    }

    private void export(String fileName, String csv) {
        // The name must be exactly trade-history.csv or transaction-history.csv, because matches
        // tests the whole string. The CSV must be 1 to 524288 characters.
        if (!fileName.matches("(trade|transaction)-history\\.csv")
                || csv.length() > MAX_CSV_LENGTH || csv.isEmpty()) {
            Toast.makeText(this, "This CSV couldn\u2019t be exported.", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Export history")
                .setItems(new String[]{"Save CSV", "Share CSV"}, (dialog, choice) -> {
                    try {
                        // The file is cached only after a choice is made. Choice 0 saves it
                        // through the document picker and choice 1 shares it.
                        File export = cacheCsv(fileName, csv);
                        if (choice == 0) {
                            pendingExport = export;
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .setType("text/csv")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE, fileName), SAVE_CSV);
                        } else {
                            // The content URI comes from the FileProvider whose authority is the
                            // package name plus ".exports". Read access is granted by the flag and
                            // the ClipData, so the app picked in the chooser can open it.
                            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".exports", export);
                            Intent share = new Intent(Intent.ACTION_SEND)
                                    .setType("text/csv")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            share.setClipData(ClipData.newRawUri(fileName, uri));
                            startActivity(Intent.createChooser(share, "Share CSV"));
                        }
                    } catch (IOException | ActivityNotFoundException exception) {
                        Toast.makeText(this, "Couldn\u2019t export this file.", Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * First prunes stale exports, then writes the CSV as UTF-8 into a new random-UUID folder, so
     * repeated exports with the same name never overwrite each other.
     */
    private File cacheCsv(String fileName, String csv) throws IOException {
        File directory = new File(getCacheDir(), "exports");
        File[] old = directory.listFiles();
        if (old != null) {
            // Age is measured from each folder's modification time. Only files one level deep are
            // deleted before their folder.
            for (File path : old) if (System.currentTimeMillis() - path.lastModified() >= EXPORT_LIFETIME_MS) {
                File[] files = path.listFiles();
                if (files != null) for (File child : files) child.delete();
                path.delete();
            }
        }
        File parent = new File(directory, UUID.randomUUID().toString());
        // mkdirs returns false if the folder was not created, and that surfaces as the
        // export-failed toast.
        if (!parent.mkdirs()) throw new IOException("Export folder could not be created");
        File file = new File(parent, fileName);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(csv.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private static long legacyVersionCode(PackageInfo packageInfo) {
        // The deprecated int version code is read only where getLongVersionCode is unavailable,
        // below API 28.
        return packageInfo.versionCode;
    }

    /**
     * Posts an appInfo message with versionCode and versionName, where a null name is sent as "".
     * Lookup and JSON errors leave the page without a reply.
     */
    private void sendAppInfo(JavaScriptReplyProxy reply) {
        if (reply == null) return;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : legacyVersionCode(info);
            JSONObject payload = new JSONObject();
            payload.put("type", "appInfo");
            payload.put("versionCode", code);
            payload.put("versionName", info.versionName == null ? "" : info.versionName);
            reply.postMessage(payload.toString());
        } catch (PackageManager.NameNotFoundException | JSONException ignored) {
        }
    }

    private void openReleaseUrl(String url) {
        // Only URLs starting with the downloads.example HTTPS prefix are opened, and only through
        // an ACTION_VIEW intent.
        if (url == null || !url.startsWith("https://downloads.example/")) {
            Toast.makeText(this, "Invalid update link.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(this, "No browser available to download update.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // pendingExport is cleared before the copy so a repeated result cannot write the same file
        // twice.
        if (request != SAVE_CSV || pendingExport == null) return;
        File export = pendingExport;
        pendingExport = null;
        if (result != RESULT_OK || data == null || data.getData() == null) {
            export.delete();
            return;
        }
        try {
            try (FileInputStream input = new FileInputStream(export);
                 OutputStream output = getContentResolver().openOutputStream(data.getData())) {
                if (output == null) {
                    throw new IOException("The destination could not be opened");
                }
                byte[] buffer = new byte[8192];
                // The cached file is copied to the chosen document in 8192-byte chunks until read
                // returns -1.
                for (int length; (length = input.read(buffer)) != -1; ) output.write(buffer, 0, length);
            }
            Toast.makeText(this, "CSV saved.", Toast.LENGTH_SHORT).show();
        } catch (IOException exception) {
            Toast.makeText(this, "Couldn\u2019t save this file.", Toast.LENGTH_SHORT).show();
        } finally {
            // The cached file is deleted on success, failure and cancellation alike. Its empty
            // UUID folder is removed later by cacheCsv once it is 24 hours old.
            export.delete();
        }
    }
}
