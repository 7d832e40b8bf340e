/*
 * Tests the JavaScript bridge that MainActivity registers on its WebView under the name
 * "NativeBridge", calling its methods directly from Java under Robolectric. Each test launches the
 * activity, fetches the bridge and checks the effects: stored preferences, the rebuilt page URL,
 * the status bar colour, started intents, the cleared cache, toasts, finishing, and the script
 * callbacks sent back to the page. The image tests run asynchronously, so they poll with waitFor
 * until the page receives the expected callback or an intent has been started.
 */
package ir.telvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class NativeBridgeTest extends AppTest {
    /**
     * A data URL of type image/png, shared by the save and share tests as valid image input.
     */
    static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    static MainActivity.WebAppInterface bridge(MainActivity activity) {
        // Reads the bridge object back from the WebView shadow by the name it was registered
        // under; the cast fails if another type was registered.
        return (MainActivity.WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("NativeBridge");
    }

    @Test
    public void preferencesAreSavedReadAndRebuildTheUrl() {
        MainActivity activity = launch().get();
        MainActivity.WebAppInterface bridge = bridge(activity);
        SharedPreferences prefs = prefs("TelvinexApp");
        bridge.saveItemsOrder("{\"usd\":1}");
        bridge.saveActiveItems("{\"usd\":true}");
        assertEquals("{\"usd\":1}", bridge.getItemsOrder());
        assertEquals("{\"usd\":true}", bridge.getActiveItems());

        bridge.saveLoginKey("abc");
        assertEquals("abc", bridge.getLoginKey());
        bridge.onFilterChanged("gold");
        // With a login key saved, a filter change rebuilds the URL with login_key as its first
        // parameter, ahead of theme.
        assertTrue(activity.url.startsWith("https://client-host.example/Client/?login_key=abc&theme=dark"));
        bridge.clearLoginKey();
        bridge.onOrderChanged("desc");
        // After the key is cleared, the next rebuild drops login_key entirely, while filter=gold
        // from the earlier change is kept alongside the new order.
        assertEquals("https://client-host.example/Client/?theme=dark&lng=EN&news=inactive&filter=gold&order=desc&v=1",
                activity.url);
        bridge.saveFilter("silver");
        bridge.saveOrder("asc");
        assertEquals("silver", bridge.getFilter());
        assertEquals("asc", bridge.getOrder());
        // saveFilter and saveOrder only store values: the URL still carries the gold/desc pair
        // from the last change event.
        assertTrue(activity.url.contains("&filter=gold&order=desc"));
        bridge.resetFilterAndOrder();
        assertTrue(activity.url.contains("&filter=none&order=none"));
        // Concatenating with "" turns a missing preference into the string "null", so the
        // assertion reports a mismatch instead of comparing against null.
        assertEquals("none", prefs.getString("app_filter", null) + "");

        bridge.saveTheme("light");
        assertEquals("light", bridge.getTheme());
        // Saving the light theme also repaints the status bar, here to the opaque colour
        // 0xFFF2F2F7.
        assertEquals(0xFFF2F2F7, activity.getWindow().getStatusBarColor());
        bridge.onSettingsChanged("theme", "dark");
        bridge.onSettingsChanged("language", "FA");
        bridge.onSettingsChanged("news", "active");
        // The language is stored in lower case ("fa"), yet the URL below carries it as given
        // ("lng=FA").
        assertEquals("fa", prefs.getString("app_language", null));
        assertEquals("https://client-host.example/Client/?theme=dark&lng=FA&news=active&filter=none&order=none&v=1",
                activity.url);

        prefs.edit().putString("fcm_token", "token-1").commit();
        assertEquals("token-1", bridge.getFCMToken());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", bridge.getDeviceId());
        // The bridge reports the app as authentic in this test environment.
        assertTrue(bridge.isAppAuthentic());
    }

    @Test
    public void actionsStartTheirIntentsClearTheCacheToastAndExit() throws Exception {
        MainActivity activity = launch().get();
        MainActivity.WebAppInterface bridge = bridge(activity);
        ShadowActivity shadow = shadowOf(activity);
        bridge.makeCall("+98 21 1234");
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The number is passed into the tel: URI unchanged, spaces included, and opens the dialer
        // rather than placing a call.
        assertEquals("tel:+98 21 1234", call.getData().toString());
        bridge.openInBrowser("https://example.org/a");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getData().toString());
        bridge.sendEmail("info@example.org");
        assertEquals(Uri.parse("mailto:info@example.org"), shadow.getNextStartedActivity().getData());

        // A file nested one directory deep shows that clearing the cache removes subdirectory
        // contents, not just top-level files.
        File cached = new File(activity.getCacheDir(), "page/data.bin");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        bridge.clearAppCache();
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled());
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        assertFalse(cached.exists());

        bridge.showToast("Saved");
        // The toast is posted to the main thread, so the looper must be drained before it becomes
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        bridge.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedImageGoesToPicturesAndThePageHearsOfIt() {
        MainActivity activity = launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The title contains a slash and a space; both must become underscores in the stored file
        // name.
        bridge(activity).saveImage(PNG, "Gold/price 1");
        waitForScript(activity.webView, "onImageSaveSuccess");
        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Telvinex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The display name is the sanitised title, an underscore, a run of digits and the .png
        // extension.
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("Gold_price_1_\\d+\\.png"));
    }

    @Test
    public void saveImageWithBadDataOrWithoutThePermission() {
        MainActivity activity = launch().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The payload is not valid base64, so saving fails and the page receives its error
        // callback.
        bridge(activity).saveImage("data:image/png;base64,====", "x");
        waitForScript(activity.webView, "onImageSaveError");

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        bridge(activity).saveImage(PNG, "a");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, asked.requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked.requestedPermissions[0]);
        // Granting request 1002 resumes the save that was waiting for the permission.
        activity.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        waitForScript(activity.webView, "onImageSaveSuccess");

        bridge(activity).saveImage(PNG, "b");
        activity.onRequestPermissionsResult(1002, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        waitForScript(activity.webView, "onImageSavePermissionDenied");
        // A denied request reports to the page and discards the waiting image, so a later grant
        // cannot save it.
        assertEquals(null, activity.pendingImageUrl);
    }

    @Test
    public void sharedImageGoesThroughTheFileProviderToAChooser() {
        MainActivity activity = launch().get();
        bridge(activity).shareImage(PNG, "Rates today", "USD 1M");
        // Sharing runs asynchronously, so the test waits until some activity has been started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The image is exposed through the app's FileProvider authority under the images path, not
        // as a raw file path.
        assertEquals(Uri.parse("content://ir.telvinex.fileprovider/images/share_image.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("USD 1M", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Rates today", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(new File(activity.getCacheDir(), "images/share_image.png").length() > 0);
    }

    static void waitForScript(WebView webView, String function) {
        // Only the most recently evaluated script is checked, so a later script hides an earlier
        // callback; String.valueOf turns a missing script into "null", which keeps polling.
        waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains(function + "()"));
    }
}
