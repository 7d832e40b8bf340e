package ir.telvinex;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.sun.net.httpserver.HttpServer;

import ir.telvinex.stubs.RateFeed;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/*
 * The start, not a test (`mvn test -Dtest=AppStart`): runs the app under Robolectric, its host. It serves
 * stubs/sample_feed.json through the rate-feed stand-in, launches MainActivity as Android does, places one
 * currency widget, lets the startup and the fetch finish, and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        HttpServer feed = RateFeed.start(Files.readString(Paths.get("stubs/sample_feed.json")));
        // Robolectric does not start manifest providers: WorkManager's initializer is started as a device does.
        Robolectric.setupContentProvider(InitializationProvider.class, "ir.telvinex.androidx-startup");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widgetId = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);

        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end && (text(widgets.getViewFor(widgetId), R.id.widget_currency_price).isEmpty()
                || (shadowOf(activity.webView).getLastLoadedUrl() == null && !activity.loadFailed))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View widget = widgets.getViewFor(widgetId);
        System.out.println(activity.loadFailed
                ? "Overlay: " + activity.messageText.getText()
                : "WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Widget: " + text(widget, R.id.widget_currency_name) + " | "
                + text(widget, R.id.widget_currency_price) + " | " + text(widget, R.id.widget_update_time));
        feed.stop(0);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
