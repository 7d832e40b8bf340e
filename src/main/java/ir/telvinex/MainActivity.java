/*
 * Hosts the app's web client in a WebView behind a themed loading screen, and exposes a JavaScript
 * bridge that the page uses to read and store settings, the login key and the push token in the
 * shared "TelvinexApp" preferences. onCreate applies the stored theme, configures the WebView once
 * and builds the start URL from those preferences. startLoading and loadPage drive each load,
 * sharing contentLoaded, loadFailed and retrying as state, and loadPage arms a 10-second timeout
 * on timeoutHandler. Bridge calls arrive off the UI thread and post UI work through runOnUiThread;
 * buildUrl only rewrites url, which loadPage uses on its next call.
 */
package ir.telvinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.FcmRegistrar;

public class MainActivity extends Activity {
    // UI Components
    public WebView webView;
    public LinearLayout loadingLayout;
    public LinearLayout contentLayout;
    public LinearLayout overlayLayout;
    public ImageView logoImage;
    public TextView messageText;

    // App data
    public String url;
    /**
     * Reset together with loadFailed at the start of each load; notifyContentReady acts only while
     * both are false.
     */
    public boolean contentLoaded = false;
    public boolean loadFailed = false;
    /**
     * Checked first in startLoading, which returns at once while it is true.
     */
    public boolean retrying = false;  // Flag to track retry state

    /**
     * Created with the no-argument constructor on the thread that builds the activity, which is
     * the main thread, so the posted timeout runs on the UI thread. loadPage and startLoading
     * remove all of its callbacks before arming a new timeout.
     */
    public final Handler timeoutHandler = new Handler();

    public static final int DEFAULT_FLAGS = 0;

    // Image waiting for the storage permission result
    public String pendingImageUrl = null;
    public String pendingImageName = null;

    // Handle hardware back button presses via WebView
    @Override
    public final void onBackPressed() {
        // The page decides whether it handled Back. The script returns the result of
        // handleAndroidBackPress(), or false when that function is not defined, and
        // evaluateJavascript hands the value to the callback as a JSON string such as "true" or
        // "false".
        String jsCode =
                "(function() { " +
                "    if (typeof handleAndroidBackPress === 'function') { " +
                "        return handleAndroidBackPress(); " +
                "    } else { " +
                "        return false; " +
                "    } " +
                "})()";

        // The result arrives asynchronously in FinishOnResultCallback, after this method has
        // already returned.
        webView.evaluateJavascript(jsCode, new FinishOnResultCallback(this));
    }

    /**
     * Clears both status flags and any pending timeout before anything else, so a timeout armed by
     * an earlier attempt cannot fire against this one.
     */
    public final void loadPage() {
        contentLoaded = false;
        loadFailed = false;

        overlayLayout.setVisibility(View.GONE);
        timeoutHandler.removeCallbacksAndMessages(null);

        // When offline, shows the connection message and returns without loading or arming a
        // timeout, so nothing fires until the next attempt.
        if (!isNetworkAvailable()) {
            showMessage("Connection error, please try again.");
            return;
        }

        contentLayout.setVisibility(View.INVISIBLE);
        // Loads the current url, then arms StartupRunnable with mode 1 on timeoutHandler to run
        // 10000 ms later, unless a new load or startLoading clears it first.
        webView.loadUrl(url);

        // Check content loading after timeout
        timeoutHandler.postDelayed(new StartupRunnable(this, 1), 10000); // 10 second timeout
    }

    // Shows the given message on the UI thread
    public final void showMessage(String message) {
        // Callable from bridge or background threads, because the UI change is posted through
        // runOnUiThread as UiUpdateRunnable mode 1.
        runOnUiThread(new UiUpdateRunnable(this, message, 1));
    }

    // JavaScript bridge exposed to the web page as "NativeBridge"
    public class WebAppInterface {
        /**
         * Explicit handle to the enclosing activity for the tasks that receive this bridge object,
         * such as ClearCacheTask and SaveImagePermissionTask.
         */
        public final MainActivity activity = MainActivity.this;

        @JavascriptInterface
        public String getItemsOrder() {
            // Bridge methods run on a WebView background thread rather than the UI thread.
            // Preference reads and apply() work there, while UI work is posted with runOnUiThread.
            // Returns "{}" when nothing has been saved.
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            return prefs.getString("items_order", "{}");
        }

        @JavascriptInterface
        public void saveActiveItems(String activeItems) {
            // Just save the active items without reloading
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            // apply() writes to disk asynchronously, but the in-memory value is updated at once,
            // so a following getActiveItems already sees it.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("active_items", activeItems);
            editor.apply();
        }

        @JavascriptInterface
        public void saveItemsOrder(String itemsOrder) {
            // Just save the items order without reloading
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("items_order", itemsOrder);
            editor.apply();
        }

        @JavascriptInterface
        public String getActiveItems() {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            return prefs.getString("active_items", "{}");
        }

        @JavascriptInterface
        public boolean isAppAuthentic() {
            return true;
        }

        @JavascriptInterface
        public void clearAppCache() {
            // Hands the work to ClearCacheTask on the UI thread, and the bridge call returns
            // before that task runs.
            runOnUiThread(new ClearCacheTask(this));
        }

        @JavascriptInterface
        public void clearLoginKey() {
            // Clear login key from storage
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Removes only the stored key. url keeps any login_key already built into it until
            // constructURL or buildUrl runs again.
            editor.remove("login_key");
            editor.apply();
        }

        @JavascriptInterface
        public void exitApp() {
            // Finishes the activity itself, so onDestroy later sees isFinishing() true and
            // destroys the WebView.
            finish();
        }

        @JavascriptInterface
        public void saveLoginKey(String loginKey) {
            // Save login key to storage
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // constructURL and buildUrl append this value to the query without encoding, so it
            // must hold only characters that are legal in a query value.
            editor.putString("login_key", loginKey);
            editor.apply();
        }

        @JavascriptInterface
        public String getLoginKey() {
            // Read login key from storage
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            // Returns null when the key is absent, unlike the other getters here, which default to
            // "{}", "none", "dark" or "".
            return prefs.getString("login_key", null);
        }

        @JavascriptInterface
        public String getFilter() {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            return prefs.getString("app_filter", "none");
        }

        @JavascriptInterface
        public String getOrder() {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            return prefs.getString("app_order", "none");
        }

        @JavascriptInterface
        public void onFilterChanged(String value) {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_filter", value);
            editor.apply();
            // Rebuilds url after the write. apply() has already updated the in-memory value, so
            // buildUrl reads the new filter. The page itself is not reloaded here.
            MainActivity.buildUrl(MainActivity.this);
        }

        @JavascriptInterface
        public void onOrderChanged(String value) {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_order", value);
            editor.apply();
            // Same as onFilterChanged, but for app_order.
            MainActivity.buildUrl(MainActivity.this);
        }

        @JavascriptInterface
        public void saveFilter(String value) {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Unlike onFilterChanged, does not rebuild url, so the new value reaches the query
            // only after a later buildUrl or a new onCreate.
            editor.putString("app_filter", value);
            editor.apply();
        }

        @JavascriptInterface
        public void saveOrder(String value) {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Like saveFilter, leaves url unchanged.
            editor.putString("app_order", value);
            editor.apply();
        }

        @JavascriptInterface
        public String getTheme() {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            return prefs.getString("app_theme", "dark");
        }

        // Called by JS (window.NativeBridge.saveTheme(...))
        @JavascriptInterface
        public void saveTheme(String theme) {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("app_theme", theme);
            editor.apply();

            // Saves the value and posts UiUpdateRunnable with the theme and mode 0. Unlike
            // onSettingsChanged with id "theme", it does not rebuild url.
            runOnUiThread(new UiUpdateRunnable(MainActivity.this, theme, 0));
        }

        // Reset filter and order to "none"
        @JavascriptInterface
        public void resetFilterAndOrder() {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_filter", "none");
            editor.putString("app_order", "none");
            // Both keys go into a single apply(), so buildUrl never reads one reset value without
            // the other.
            editor.apply();
            MainActivity.buildUrl(MainActivity.this);
        }

        @JavascriptInterface
        public String getFCMToken() {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            // Holds the token written by MyFirebaseMessagingService.onNewToken; returns "" until a
            // token has been saved.
            return prefs.getString("fcm_token", "");
        }

        @JavascriptInterface
        public void notifyContentReady() {
            // Only the first report of each load counts. Once either flag is set, later calls are
            // ignored until loadPage or startLoading resets both flags.
            if (!contentLoaded && !loadFailed) {
                runOnUiThread(new StartupRunnable(MainActivity.this, 3));
            }
        }

        @JavascriptInterface
        public void showToast(String message) {
            runOnUiThread(new UiUpdateRunnable(MainActivity.this, message, 2));
        }

        @JavascriptInterface
        public String getDeviceId() {
            try {
                // Reads ANDROID_ID. A null value or any exception becomes "", so the page always
                // receives a string.
                String id = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
                return id != null ? id : "";
            } catch (Exception e) {
                return "";
            }
        }

        @JavascriptInterface
        public void makeCall(String phoneNumber) {
            try {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call. Any exception, such as when no app handles the intent, is swallowed, so
                // the page gets no failure signal.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void openInBrowser(String link) {
            try {
                // Uri.parse does not validate the link. If no app can open it, the exception is
                // dropped without notice.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void sendEmail(String address) {
            try {
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps; failures are
                // ignored, as in makeCall.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + address));
                startActivity(intent);
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public void onSettingsChanged(String id, String value) {
            SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // id must not be null. Ids other than "theme", "language" and "news" write nothing,
            // because the editor is applied only inside a branch.
            if (id.equals("theme")) {
                editor.putString("app_theme", value);
                editor.apply();
                MainActivity.buildUrl(MainActivity.this);
            } else if (id.equals("language")) {
                // Stored in lowercase; buildUrl handles the uppercase conversion
                value = value.toLowerCase();
                // Example: "De" is stored as "de" and appears in the URL as lng=DE.
                editor.putString("app_language", value);
                editor.apply();
                MainActivity.buildUrl(MainActivity.this);
            } else if (id.equals("news")) {
                editor.putString("app_news", value);
                editor.apply();
                MainActivity.buildUrl(MainActivity.this);
            }
        }

        @JavascriptInterface
        public void saveImage(String imageData, String imageName) {
            // Hands the work to SaveImagePermissionTask on the UI thread; this bridge call returns
            // before that task runs.
            runOnUiThread(new SaveImagePermissionTask(this, imageData, imageName));
        }

        @JavascriptInterface
        public void shareImage(String imageData, String imageName, String mimeType) {
            // ShareParams receives data, mime type and name in that order, which differs from this
            // method's parameter order.
            runOnUiThread(new ShareParams(this, imageData, mimeType, imageName));
        }
    }

    // When requestPermissions is called, Android OS will call this method upon user’s response
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                } else {
                    // Permission denied
                }
            }
        } else if (requestCode == 1002) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // falls to the denied branch and discards the pending image.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                if (pendingImageUrl != null && pendingImageName != null) {
                    // The task receives the two string references through its constructor, so
                    // setting the fields to null right afterwards does not affect it.
                    new Thread(new BackgroundTask(MainActivity.this, pendingImageUrl, pendingImageName, 0)).start();
                    pendingImageUrl = null;
                    pendingImageName = null;
                }
            } else {
                // Permission denied -> fallback
                pendingImageUrl = null;
                pendingImageName = null;
                runOnUiThread(new StartupRunnable(this, 4));
            }
        }
    }

    /**
     * Scans anywhere in the text for "access" followed by true or false, ignoring case in both key
     * and value. Returns true when nothing matches, and also when json is null, because the
     * resulting exception is caught. Example: {"Access" : FALSE} gives false, and {} gives true.
     */
    public static boolean parseAccess(MainActivity activity, String json) {
        boolean result = true;  // Default to true
        try {
            Pattern pattern = Pattern.compile("\"access\"\\s*:\\s*(true|false)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                result = matcher.group(1).equalsIgnoreCase("true");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first "version" integer, or 0 when there is none. A value too large for int,
     * such as 9999999999, throws NumberFormatException inside the try and also gives 0. A quoted
     * or negative value does not match \d+ and gives 0; {"version": 12} gives 12.
     */
    public static int parseVersion(MainActivity activity, String json) {
        try {
            Pattern pattern = Pattern.compile("\"version\"\\s*:\\s*(\\d+)");
            Matcher matcher = pattern.matcher(json);
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Deletes in post-order: children first, so each directory is empty by the time its own
     * delete() runs. Example: for dir/a.txt and dir/sub/b.txt it removes a.txt, then b.txt, then
     * sub, then dir, with sibling order following list(). A null list skips the children, and
     * delete() results are ignored, so failures leave files behind without notice.
     */
    public static void deleteRecursively(File fileOrDir) {
        if (fileOrDir == null) return;
        if (fileOrDir.isDirectory()) {
            String[] children = fileOrDir.list();
            if (children != null) {
                for (String child : children) {
                    File subFile = new File(fileOrDir, child);
                    deleteRecursively(subFile);
                }
            }
        }
        // Then delete the file or (now-empty) directory
        fileOrDir.delete();
    }

    // onPause/onResume
    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the WebView so that it pauses and resumes its processing along
        // with the activity.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        // The onDestroy lifecycle callback for required cleanup of WebView resources.
        if (isFinishing()) {
            // Destroys the WebView only when the activity is really finishing; recreation for a
            // configuration change skips this.
            if (webView != null) {
                webView.destroy();
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to run before super.onCreate for the splash screen handover to
        // work.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        // Request force-dark opt-out on Android Q+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system from darkening the views automatically, since both theme branches
            // below set explicit colors.
            getWindow().getDecorView().setForceDarkAllowed(false);
        }

        // Set our content view
        setContentView(R.layout.activity_main);

        // Initialize Firebase
        FirebaseInitializer.initialize(this);

        // Handle FCM token retrieval
        Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
        // The activity is assigned as context before the listener is registered, so the field is
        // already set when the token task completes.
        FcmRegistrar registrar = new FcmRegistrar();
        registrar.context = this;
        tokenTask.addOnCompleteListener(registrar);

        // Initialize views
        loadingLayout = findViewById(R.id.loadingLayout);
        contentLayout = findViewById(R.id.contentLayout);
        webView = findViewById(R.id.webView);
        overlayLayout = findViewById(R.id.overlayLayout);
        logoImage = findViewById(R.id.logoImage);
        messageText = findViewById(R.id.messageText);

        // Read the saved theme from SharedPreferences to determine which logo to show
        SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
        String savedTheme = prefs.getString("app_theme", "dark");

        // Theme-specific background and system bar colors
        if (savedTheme.equals("light")) {
            loadingLayout.setBackgroundColor(0xFFF2F2F7);
            getWindow().setNavigationBarColor(0xFFF2F2F7);
            getWindow().setStatusBarColor(0xFFF2F2F7);
            // Light status and navigation bar flags make the system icons dark on the light
            // background; the dark branch clears them with 0.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            
            // Update the logos in the loading layout
            ImageView whiteLogo = findViewById(R.id.whiteLogo);
            ImageView blackLogo = findViewById(R.id.blackLogo);
            // Image resources are assigned as named: in the light theme the whiteLogo view shows
            // black_logo and the blackLogo view shows black_text_logo.
            if (whiteLogo != null) whiteLogo.setImageResource(R.drawable.black_logo);
            if (blackLogo != null) blackLogo.setImageResource(R.drawable.black_text_logo);
            if (messageText != null) messageText.setTextColor(0xFF000000);
            if (logoImage != null) logoImage.setColorFilter(Color.BLACK);
        } else {
            // Any saved theme other than "light", including unknown values, takes this dark
            // branch.
            loadingLayout.setBackgroundColor(0xFF040404);
            getWindow().setNavigationBarColor(0xFF040404);
            getWindow().setStatusBarColor(0xFF040404);
            getWindow().getDecorView().setSystemUiVisibility(0);
            
            // Update the logos in the loading layout
            ImageView whiteLogo = findViewById(R.id.whiteLogo);
            ImageView blackLogo = findViewById(R.id.blackLogo);
            if (whiteLogo != null) whiteLogo.setImageResource(R.drawable.white_logo);
            if (blackLogo != null) blackLogo.setImageResource(R.drawable.white_text_logo);
            if (messageText != null) messageText.setTextColor(0xFFFFFFFF);
            if (logoImage != null) logoImage.setColorFilter(Color.WHITE);
        }

        // Set up click listeners
        logoImage.setOnClickListener(new ButtonClickListener(this, 0));
        messageText.setOnClickListener(new ButtonClickListener(this, 1));

        // Initialize content layout visibility
        contentLayout.setVisibility(View.INVISIBLE);
        
        // Initialize WebView if needed
        if (!webView.getSettings().getJavaScriptEnabled()) {
            // Pre-set WebView background color and keep it hidden until content is ready
            webView.setBackgroundColor(0xFF040404);
            // JavaScript is off on a newly inflated WebView, so this block configures each WebView
            // only once. The hardware layer and zero alpha keep the view hidden until content is
            // revealed, and its background is dark in either theme.
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setAlpha(0f);

            final WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setDisplayZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            // MIXED_CONTENT_NEVER_ALLOW blocks http resources on an https page.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // Add JavaScript Interface
            webView.addJavascriptInterface(new WebAppInterface(), "NativeBridge");
            // The bridge registered as "NativeBridge" becomes visible to page scripts from the
            // next page load onward.
            webView.setWebViewClient(new AppWebViewClient(MainActivity.this));
        }

        // Read saved login key (if any). If found, append to URL so user stays logged in.
        SharedPreferences sharedPrefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
        String loginKey = sharedPrefs.getString("login_key", null);
        url = "https://client-host.example/Client/";
        // Replaces the base value just assigned. constructURL builds the same query as buildUrl,
        // but takes the theme from its argument.
        url = constructURL(loginKey, savedTheme);

        // Load page only if content isn't loaded/invalid
        if (!contentLoaded) {
            if (!isNetworkAvailable()) {
                // When offline, loadPage shows the connection message at once. When online,
                // StartupRunnable mode 0 runs on a new thread instead of the UI thread.
                loadPage();
            } else {
                // Start loading check in background
                new Thread(new StartupRunnable(MainActivity.this, 0)).start();
            }
        } else {
            contentLayout.setVisibility(View.VISIBLE);  // Show content
            webView.setAlpha(1f);
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Query order is fixed: optional login_key, then theme, lng (upper-cased), news, filter,
     * order, and v from in_app_version. Example with no key and default preferences:
     * ?theme=dark&lng=EN&news=inactive&filter=none&order=none&v=1 after the base path. Values are
     * appended without encoding.
     */
    private String constructURL(String loginKey, String savedTheme) {
        SharedPreferences prefs = getSharedPreferences("TelvinexApp", MODE_PRIVATE);
        String savedLanguage = prefs.getString("app_language", "en");
        String savedNews = prefs.getString("app_news", "inactive");
        String savedFilter = prefs.getString("app_filter", "none");
        String savedOrder = prefs.getString("app_order", "none");

        StringBuilder urlBuilder = new StringBuilder("https://client-host.example/Client/");
        // A null key and an empty key both omit the login_key parameter.
        if (loginKey == null || loginKey.isEmpty()) {
            urlBuilder.append("?theme=")
                    .append(savedTheme)
                    .append("&lng=")
                    .append(savedLanguage.toUpperCase())
                    .append("&news=")
                    .append(savedNews)
                    .append("&filter=")
                    .append(savedFilter)
                    .append("&order=")
                    .append(savedOrder);
        } else {
            urlBuilder.append("?login_key=")
                    .append(loginKey)
                    .append("&theme=")
                    .append(savedTheme)
                    .append("&lng=")
                    .append(savedLanguage.toUpperCase())
                    .append("&news=")
                    .append(savedNews)
                    .append("&filter=")
                    .append(savedFilter)
                    .append("&order=")
                    .append(savedOrder);
        }
        return urlBuilder
                .append("&v=")
                .append(prefs.getInt("in_app_version", 1))
                .toString();
    }

    /**
     * Builds the same query as constructURL, but reads the theme from preferences too and only
     * assigns activity.url. Nothing loads until loadPage runs. Bridge calls reach it from their
     * own thread, so url is then written off the UI thread.
     */
    public static void buildUrl(MainActivity activity) {
        // Read saved login key (if any). If found, append to URL so user stays logged in.
        SharedPreferences prefs = activity.getSharedPreferences("TelvinexApp", MODE_PRIVATE);
        String loginKey = prefs.getString("login_key", null);
        String savedTheme = prefs.getString("app_theme", "dark");
        String savedLanguage = prefs.getString("app_language", "en");
        String savedNews = prefs.getString("app_news", "inactive");
        String savedFilter = prefs.getString("app_filter", "none");
        String savedOrder = prefs.getString("app_order", "none");
        int savedVersion = prefs.getInt("in_app_version", 1);

        StringBuilder urlBuilder = new StringBuilder("https://client-host.example/Client/");
        if (loginKey == null || loginKey.isEmpty()) {
            urlBuilder.append("?theme=")
                    .append(savedTheme)
                    .append("&lng=")
                    .append(savedLanguage.toUpperCase())
                    .append("&news=")
                    .append(savedNews)
                    .append("&filter=")
                    .append(savedFilter)
                    .append("&order=")
                    .append(savedOrder);
        } else {
            urlBuilder.append("?login_key=")
                    .append(loginKey)
                    .append("&theme=")
                    .append(savedTheme)
                    .append("&lng=")
                    .append(savedLanguage.toUpperCase())
                    .append("&news=")
                    .append(savedNews)
                    .append("&filter=")
                    .append(savedFilter)
                    .append("&order=")
                    .append(savedOrder);
        }
        activity.url = urlBuilder
                .append("&v=")
                .append(savedVersion)
                .toString();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that
        // launched the activity.
        setIntent(intent);

        // When content has not loaded yet, the load in progress is left alone and nothing changes
        // here.
        if (contentLoaded) {
            // Content is already valid, just ensure visibility
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.INVISIBLE);
            }
            if (contentLayout.getVisibility() != View.VISIBLE) {
                contentLayout.setVisibility(View.VISIBLE);
                webView.setAlpha(1f);
            }
        }
    }

    // Checks network connectivity
    public final boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, and a network that
        // exists but is not connected also counts as unavailable.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Restarts a load. It fades the overlay up and out over 200 ms by 20 px, running
     * StartupRunnable mode 2 at the end. Then, if online, it resets the flags, cancels the
     * timeout, shows the loading screen, hides the content and starts StartupRunnable mode 0 on a
     * new thread.
     */
    public static void startLoading(MainActivity activity) {
    // Don't start new loading if retrying
    if (activity.retrying) {
        return;
    }

    // Hide message overlay with animation
    activity.overlayLayout.animate()
        .alpha(0f)
        .translationY(-20)
        .setDuration(200)
        .setInterpolator(new AccelerateInterpolator())
        .withEndAction(new StartupRunnable(activity, 2))
        .start();

    // Check network first to avoid unnecessary background thread
    if (!activity.isNetworkAvailable()) {
        // When offline, the flags and any pending timeout stay as they were, while the overlay
        // fade already started keeps running.
        activity.showMessage("Connection error, please try again.");
        return;
    }

    // Reset state
    activity.contentLoaded = false;
    activity.loadFailed = false;
    // retrying is already false at this point, because of the check on entry.
    activity.retrying = false;

    // Clear any pending callbacks
    activity.timeoutHandler.removeCallbacksAndMessages(null);

    // Show loading layout and ensure it's visible
    activity.loadingLayout.setVisibility(View.VISIBLE);
    activity.loadingLayout.setAlpha(1f);

    // Hide content during reload
    activity.contentLayout.setVisibility(View.INVISIBLE);
    activity.webView.setAlpha(0f);

    // Only proceed with background check if we have network
    if (activity.isNetworkAvailable()) {
        // Network is checked a second time; if it has dropped since the first check, loadPage runs
        // and shows the connection message.
        new Thread(new StartupRunnable(activity, 0)).start();
    } else {
        activity.loadPage();
    }
    }
}
