package ir.telvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import ir.telvinex.stubs.Loopback;
import ir.telvinex.stubs.RateFeed;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

public class CurrencyWidgetTest extends AppTest {
    /**
     * The four entries cover each price shape: eur has no prices, usd has both bp and sp, usdt has
     * a null bp and an sp, and gram has neither. The tests expect bp first, then sp, then 0, so
     * usd shows 1,250,000,000 as 1.2B, usdt shows 943,000 and gram shows 0.
     */
    static final String FEED = feed(
            entry("eur", "Euro", "[]"),
            entry("usd", "US Dollar", "[{\"ts\": \"1\", \"bp\": 1250000000, \"sp\": 7}]"),
            entry("usdt", "Tether USDT", "[{\"ts\": \"1\", \"bp\": null, \"sp\": 943000}]"),
            entry("gram", "Gold Gram", "[{\"ts\": \"1\"}]"));

    HttpServer server;
    ShadowAppWidgetManager widgets;

    @Before
    public void placeHost() throws Exception {
        // A synchronous executor makes enqueued work run inline, so states read right after
        // enqueue are final.
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        widgets = shadowOf(AppWidgetManager.getInstance(context()));
        server = RateFeed.start(FEED);
    }

    /**
     * Tests that swap the feed assign the new server to the field, so this stops whichever one is
     * current.
     */
    @After
    public void stopFeed() {
        Loopback.stop(RateFeed.HOST, server);
    }

    static String feed(String... entries) {
        return "{\"data\": [" + String.join(",", entries) + "]}";
    }

    /**
     * Builds one feed item; for example entry("eur", "Euro", "[]") gives {"ab": "eur", "en":
     * "Euro", "ty": "currency", "ps": []}, and feed() wraps the items in a "data" array.
     */
    static String entry(String code, String name, String prices) {
        return "{\"ab\": \"" + code + "\", \"en\": \"" + name + "\", \"ty\": \"currency\", \"ps\": " + prices + "}";
    }

    static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    static List<WorkInfo> work(String tag) throws Exception {
        return WorkManager.getInstance(context()).getWorkInfosByTag(tag).get();
    }

    /**
     * True when at least one request with the tag is waiting to run; cancelled or finished work
     * does not count.
     */
    static boolean enqueued(String tag) throws Exception {
        return work(tag).stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED);
    }

    /**
     * Saves the currency for the widget, asks for a redraw and waits for the background task and
     * its onPostExecute, so the widget view is final on return.
     */
    void show(int widgetId, String code) {
        prefs("CurrencyWidgetPrefs").edit().putString("currency_" + widgetId, code).commit();
        CurrencyWidget.updateAppWidget(context(), AppWidgetManager.getInstance(context()), widgetId);
        drainAsyncTasks();
    }

    @Test
    public void placedWidgetShowsTheSavedCurrencyAndOpensItsConfigureScreen() throws Exception {
        // Nothing is saved for this id, and the test expects the US dollar, so that is the default
        // currency.
        int id = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
        drainAsyncTasks();
        View view = widgets.getViewFor(id);
        assertEquals("US Dollar", text(view, R.id.widget_currency_name));
        assertEquals("1.2B", text(view, R.id.widget_currency_price));
        // A fixed label, then the time of day in 12-hour form with an AM or PM suffix.
        assertTrue(text(view, R.id.widget_update_time).matches("Last updated • \\d{1,2}:\\d{2} [AP]M"));
        ImageView flag = view.findViewById(R.id.widget_currency_icon);
        assertEquals(R.drawable.flag_for_united_states_1f1fa_1f1f8, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertTrue(enqueued("currency_widget_update"));
        assertTrue(enqueued("currency_widget_connectivity"));

        // Tapping the widget is expected to start the configure screen for this widget's id.
        view.performClick();
        Intent configure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CurrencyWidgetConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void broadcastsScheduleCancelDropAndRedraw() throws Exception {
        CurrencyWidget receiver = new CurrencyWidget();
        receiver.onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertTrue(enqueued("currency_widget_update"));
        assertTrue(enqueued("currency_widget_connectivity"));

        // Two widgets' choices, so the delete can be shown to remove only the one it names.
        prefs("CurrencyWidgetPrefs").edit().putString("currency_41", "eur").putString("currency_42", "usd").commit();
        receiver.onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 41));
        assertFalse(prefs("CurrencyWidgetPrefs").contains("currency_41"));
        assertTrue(prefs("CurrencyWidgetPrefs").contains("currency_42"));

        // Disabling, sent when the last widget is removed, is expected to cancel both kinds of
        // scheduled work.
        receiver.onReceive(context(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(enqueued("currency_widget_update"));
        assertFalse(enqueued("currency_widget_connectivity"));

        int id = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
        drainAsyncTasks();
        // The feed is swapped for one with a new usd price, so the redraw after the package update
        // can be told apart from the first draw.
        Loopback.stop(RateFeed.HOST, server);
        server = RateFeed.start(feed(entry("usd", "US Dollar", "[{\"ts\": \"2\", \"bp\": 987654}]")));
        receiver.onReceive(context(), new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        drainAsyncTasks();
        // 987,654 is under a million, so it is shown in full with grouping rather than compacted.
        assertEquals("987,654", text(widgets.getViewFor(id), R.id.widget_currency_price));
        assertTrue(enqueued("currency_widget_update"));
    }

    @Test
    public void workerUpdatesEveryWidgetAndRecordsTheTime() throws Exception {
        int[] ids = widgets.createWidgets(CurrencyWidget.class, R.layout.currency_widget_normal, 2);
        drainAsyncTasks();
        // The second widget switches to usdt, so the worker's redraw shows up as a name change.
        prefs("CurrencyWidgetPrefs").edit().putString("currency_" + ids[1], "usdt").commit();
        // Connectivity work was already queued by placing the widgets; the worker is expected to
        // add exactly one more.
        int queued = work("currency_widget_connectivity").size();
        long before = System.currentTimeMillis();

        OneTimeWorkRequest request = OneTimeWorkRequest.from(CurrencyWidgetUpdateWorker.class);
        WorkManager.getInstance(context()).enqueue(request).getResult().get();
        drainAsyncTasks();
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context()).getWorkInfoById(request.getId()).get().getState());
        assertEquals("Tether", text(widgets.getViewFor(ids[1]), R.id.widget_currency_name));
        assertTrue(prefs("CurrencyWidgetPrefs").getLong("last_widget_update", 0) >= before);
        assertEquals(queued + 1, work("currency_widget_connectivity").size());
    }

    @Test
    public void workerWithinFifteenMinutesOnlyEnqueuesAndFailsWithoutAWidget() throws Exception {
        WorkManager workManager = WorkManager.getInstance(context());
        OneTimeWorkRequest noWidget = OneTimeWorkRequest.from(CurrencyWidgetUpdateWorker.class);
        // With no widget placed, the worker is expected to fail.
        workManager.enqueue(noWidget).getResult().get();
        assertEquals(WorkInfo.State.FAILED, workManager.getWorkInfoById(noWidget.getId()).get().getState());

        int id = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
        drainAsyncTasks();
        // A last update one minute ago falls inside the fifteen-minute window.
        prefs("CurrencyWidgetPrefs").edit().putString("currency_" + id, "usdt")
                .putLong("last_widget_update", System.currentTimeMillis() - 60_000).commit();
        int queued = work("currency_widget_connectivity").size();
        OneTimeWorkRequest soon = OneTimeWorkRequest.from(CurrencyWidgetUpdateWorker.class);
        workManager.enqueue(soon).getResult().get();
        drainAsyncTasks();
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(soon.getId()).get().getState());
        // Still US Dollar although usdt is now saved: inside the window the worker does not redraw
        // and only enqueues one more connectivity request.
        assertEquals("US Dollar", text(widgets.getViewFor(id), R.id.widget_currency_name));
        assertEquals(queued + 1, work("currency_widget_connectivity").size());
    }

    @Test
    public void compactAmountsAndFlagNames() {
        // Amounts are cut, not rounded, to one decimal: 1,299,999,999 gives 1.2B and 1,999,999
        // gives 1.9M, and a zero decimal is dropped, so 2,050,000,000 gives 2B.
        assertEquals("1.2B", CurrencyWidget.formatCompactAmount(1_299_999_999L));
        assertEquals("2B", CurrencyWidget.formatCompactAmount(2_050_000_000L));
        assertEquals("1.9M", CurrencyWidget.formatCompactAmount(1_999_999));
        assertEquals("1M", CurrencyWidget.formatCompactAmount(1_049_999));
        assertEquals("987,654", CurrencyWidget.formatCompactAmount(987_654));
        // Negative amounts are not compacted, only grouped.
        assertEquals("-5,000,000", CurrencyWidget.formatCompactAmount(-5_000_000));
        assertEquals(R.drawable.bitcoin, CurrencyWidget.getFlagDrawableId(context(), "btc"));
        // Codes match regardless of case, and an unknown code falls back to the globe.
        assertEquals(R.drawable.small_orange_diamond_1f538, CurrencyWidget.getFlagDrawableId(context(), "GrAm"));
        assertEquals(R.drawable.earth_globe_americas_1f30e, CurrencyWidget.getFlagDrawableId(context(), "xyz"));
    }

    @Test
    public void pricesFallBackFromBpToSpToZeroAndBadFetchesLeaveTheWidget() throws Exception {
        int id = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
        show(id, "usdt");
        assertEquals("Tether", text(widgets.getViewFor(id), R.id.widget_currency_name));
        assertEquals("943,000", text(widgets.getViewFor(id), R.id.widget_currency_price));
        show(id, "gram");
        assertEquals("0", text(widgets.getViewFor(id), R.id.widget_currency_price));

        // Each of the next four fetches fails in its own way, and none may change the widget: the
        // final checks still find the gram values.
        show(id, "eur"); // empty ps
        show(id, "xyz"); // no such entry
        // Stopping, restarting and stopping again leaves nothing listening at the feed's host, so
        // the next fetch cannot connect.
        Loopback.stop(RateFeed.HOST, server);
        server = RateFeed.start("{\"data\": 5}");
        show(id, "gram"); // unreadable feed
        Loopback.stop(RateFeed.HOST, server);
        server = RateFeed.start(FEED);
        Loopback.stop(RateFeed.HOST, server);
        show(id, "usd"); // server unreachable
        assertEquals("Gold Gram", text(widgets.getViewFor(id), R.id.widget_currency_name));
        assertEquals("0", text(widgets.getViewFor(id), R.id.widget_currency_price));
    }

    @Test
    public void xiaomiRedmiAndPocoDevicesGetTheirOwnLayout() {
        int normal = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
        View placed = widgets.getViewFor(normal);
        drainAsyncTasks();
        // The same view object after the redraw means the layout did not change on this device.
        assertSame(placed, widgets.getViewFor(normal));
        String[][] devices = {{"MANUFACTURER", "Xiaomi"}, {"BRAND", "Redmi"}, {"BRAND", "POCO"}};
        for (String[] device : devices) {
            // Both fields are reset each round, so only the field under test marks the device.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Google");
            ReflectionHelpers.setStaticField(Build.class, "BRAND", "google");
            ReflectionHelpers.setStaticField(Build.class, device[0], device[1]);
            int id = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
            placed = widgets.getViewFor(id);
            drainAsyncTasks();
            // A new view object means the update used a different layout for this device.
            assertNotSame(device[1], placed, widgets.getViewFor(id));
            assertEquals("US Dollar", text(widgets.getViewFor(id), R.id.widget_currency_name));
        }
    }
}
