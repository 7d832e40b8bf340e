package ir.telvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTest {
    @Test
    public void launchLoadsThePageBuiltFromThePreferences() {
        prefs("TelvinexApp").edit().putString("app_theme", "light").putString("app_language", "fa")
                .putString("app_news", "active").putString("app_filter", "gold").putString("app_order", "asc")
                .putString("login_key", "K1").putInt("in_app_version", 3).commit();
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.getJavascriptInterface("NativeBridge") instanceof MainActivity.WebAppInterface);
        assertTrue(web.getWebViewClient() instanceof AppWebViewClient);
        assertEquals("https://client-host.example/Client/?login_key=K1&theme=light&lng=FA&news=active"
                + "&filter=gold&order=asc&v=3", web.getLastLoadedUrl());
        assertEquals(0xFFF2F2F7, ((ColorDrawable) activity.loadingLayout.getBackground()).getColor());
        ImageView logo = activity.findViewById(R.id.whiteLogo);
        assertEquals(R.drawable.black_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
