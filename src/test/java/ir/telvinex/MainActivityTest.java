/*
 * Tests MainActivity, the WebView host, under Robolectric. It covers the page URL built from
 * stored preferences, and the overlay shown for a refused app version, for being offline, and for
 * main-frame errors or a timeout. It also covers retrying from the overlay, content revealed when
 * the page finishes or calls the bridge, back presses handled through the page's script, and
 * lifecycle calls reaching the WebView. Each test starts from launch(), which waits until the page
 * is loaded or the overlay is up.
 */
package ir.telvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import ir.telvinex.stubs.AppServer;
import ir.telvinex.stubs.Loopback;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {
    /**
     * The expected English overlay text for network failures.
     */
    static final String CONNECTION_ERROR = "Connection error, please try again.";

    @Test
    public void launchLoadsThePageBuiltFromThePreferences() {
        // Each stored setting ends up in the query string; the test expects login_key first, the
        // language upper-cased (fa gives lng=FA) and in_app_version sent as v.
        prefs("TelvinexApp").edit().putString("app_theme", "light").putString("app_language", "fa")
                .putString("app_news", "active").putString("app_filter", "gold").putString("app_order", "asc")
                .putString("login_key", "K1").putInt("in_app_version", 3).commit();
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getJavascriptInterface("NativeBridge") instanceof MainActivity.WebAppInterface);
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertEquals("https://client-host.example/Client/?login_key=K1&theme=light&lng=FA&news=active"
                + "&filter=gold&order=asc&v=3", web.getLastLoadedUrl());
        // The light theme is expected to set this background colour and the black logo.
        assertEquals(0xFFF2F2F7, ((ColorDrawable) activity.loadingLayout.getBackground()).getColor());
        ImageView logo = activity.findViewById(R.id.whiteLogo);
        assertEquals(R.drawable.black_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedVersionShowsItsMessageAndIgnoresTaps() throws Exception {
        HttpServer server = AppServer.start(7);
        try {
            MainActivity activity = launch().get();
            assertEquals("This version is no longer available", activity.messageText.getText().toString());
            assertEquals(View.GONE, activity.logoImage.getVisibility());
            assertEquals(7, prefs("TelvinexApp").getInt("in_app_version", 0));
            assertTrue(activity.url.endsWith("&v=7"));
            activity.logoImage.performClick();
            activity.messageText.performClick();
            // Three seconds after both taps nothing has loaded and the overlay stays, so a refused
            // version offers no retry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertNull(shadowOf(activity.webView).getLastLoadedUrl());
            assertEquals(View.VISIBLE, activity.overlayLayout.getVisibility());
        } finally {
            Loopback.stop(AppServer.HOST, server);
        }
    }

    @Test
    public void offlineLaunchShowsThePersianOverlayWhenTheLanguageIsFa() {
        // A stored fa language is expected to localise the overlay text and lay it out right to
        // left.
        prefs("TelvinexApp").edit().putString("app_language", "fa").commit();
        setOnline(false);
        MainActivity activity = launch().get();
        assertEquals("خطا در اتصال، لطفا دوباره تلاش کنید.", activity.messageText.getText().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.overlayLayout.getLayoutDirection());
        assertEquals(View.VISIBLE, activity.overlayLayout.getVisibility());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void retryShowsTheOverlayAgainOfflineAndLoadsThePageOnline() {
        setOnline(false);
        MainActivity activity = launch().get();
        // The logo tap retries; while still offline, the overlay comes back with the connection
        // message.
        activity.logoImage.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.overlayLayout.getVisibility());
        assertEquals(CONNECTION_ERROR, activity.messageText.getText().toString());

        setOnline(true);
        // The message text is also a retry target; once online it loads the same URL and hides the
        // overlay.
        activity.messageText.performClick();
        waitFor(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(activity.url, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.GONE, activity.overlayLayout.getVisibility());
    }

    @Test
    public void finishedPageIsShownAndNotificationsAreAskedFor() {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(activity.webView);
        // The page-finished callback is driven directly because Robolectric's WebView does not
        // really load pages.
        web.getWebViewClient().onPageFinished(activity.webView, activity.url);
        // After 1.5 s the content is visible, but the loading layer only becomes invisible after 5
        // s more, with the WebView fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.contentLoaded);
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, activity.loadingLayout.getVisibility());
        assertEquals(1f, activity.webView.getAlpha(), 0f);
        // Notification permission is asked for once the page has been shown.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Links load inside the WebView; Google's account help and policy links are ignored.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://policies.google.com/x"));
        // The Google policy link is reported as handled yet not loaded, so the last loaded URL is
        // still the page.
        assertEquals(activity.url, web.getLastLoadedUrl());
        // Other links load inside the WebView itself.
        web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://client-host.example/Client/n");
        assertEquals("https://client-host.example/Client/n", web.getLastLoadedUrl());
    }

    @Test
    public void pageCallingNotifyContentReadyIsShown() {
        MainActivity activity = launch().get();
        ((MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("NativeBridge"))
                .notifyContentReady();
        // The looper is run so any work the bridge call hands to the main thread is done before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.contentLoaded);
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
    }

    @Test
    public void mainFrameErrorsAndTheTimeoutShowTheOverlayButSubResourceErrorsDoNot() {
        MainActivity activity = launch().get();
        AppWebViewClient client = (AppWebViewClient) shadowOf(activity.webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() {
                return -2;
            }

            @Override public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // Only the request's frame differs between these calls and the next one, and only the
        // main-frame call is expected to fail the load.
        client.onReceivedError(activity.webView, request(false), error);
        client.onReceivedHttpError(activity.webView, request(false), response(404));
        assertFalse(activity.loadFailed);

        client.onReceivedError(activity.webView, request(true), error);
        assertOverlay(activity);

        // Reloads before the next kind of failure is checked.
        activity.loadPage();
        client.onReceivedHttpError(activity.webView, request(true), response(500));
        assertOverlay(activity);

        // This time no callback arrives; ten seconds of idling are expected to trip the load
        // timeout and show the overlay.
        activity.loadPage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertOverlay(activity);
    }

    @Test
    public void backFinishesUnlessThePageHandlesIt() {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(activity.webView);
        // The back press is first offered to the page's handleAndroidBackPress() script, and its
        // answer decides: "true" keeps the activity, while "null" or, in the next test, "false"
        // finishes it.
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("handleAndroidBackPress()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageWithoutABackHandlerAnswersFalseAndTheAppFinishes() {
        MainActivity activity = launch().get();
        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebViewAndANewIntentShowsLoadedContent() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.webView);
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        // With content already marked as loaded, a new intent is expected to show the content at
        // once instead of the loading layer.
        activity.contentLoaded = true;
        controller.newIntent(new Intent(activity, MainActivity.class));
        assertEquals(View.INVISIBLE, activity.loadingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        assertEquals(1f, activity.webView.getAlpha(), 0f);

        // The WebView is expected to be destroyed along with the activity.
        activity.finish();
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }

    static void setOnline(boolean online) {
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        // A null active network stands for offline; online is a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void assertOverlay(MainActivity activity) {
        assertTrue(activity.loadFailed);
        assertEquals(View.VISIBLE, activity.overlayLayout.getVisibility());
        assertEquals(CONNECTION_ERROR, activity.messageText.getText().toString());
    }

    static WebResourceRequest request(boolean mainFrame) {
        // A dynamic proxy answers isForMainFrame with the given flag and every other call with one
        // fixed Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse("https://client-host.example/"));
    }

    static WebResourceResponse response(int status) {
        // A response carrying only the status code the test needs; headers and body are null.
        return new WebResourceResponse("text/html", "utf-8", status, "Status", null, null);
    }
}
