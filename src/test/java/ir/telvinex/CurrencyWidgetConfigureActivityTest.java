package ir.telvinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListAdapter;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import ir.telvinex.stubs.Loopback;
import ir.telvinex.stubs.RateFeed;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class CurrencyWidgetConfigureActivityTest extends AppTest {
    ShadowAppWidgetManager widgets;

    /**
     * A synchronous executor makes enqueued work run inline, so the scheduled-work checks see
     * final states.
     */
    @Before
    public void placeHost() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        widgets = shadowOf(AppWidgetManager.getInstance(context()));
    }

    static CurrencyWidgetConfigureActivity open(Intent intent) {
        return Robolectric.buildActivity(CurrencyWidgetConfigureActivity.class, intent).setup().get();
    }

    static Intent configure(int widgetId) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    @Test
    public void pickAndConfirmSavesTheCurrencyRedrawsTheWidgetAndReturnsOk() throws Exception {
        // Four entries, but xau has an empty price list, and the test expects only three popup
        // items with Tether third; the listed name is expected to be "Tether", not the feed's
        // "Tether USDT".
        HttpServer server = RateFeed.start(CurrencyWidgetTest.feed(
                CurrencyWidgetTest.entry("usd", "US Dollar", "[{\"ts\": \"1\", \"bp\": 1035000}]"),
                CurrencyWidgetTest.entry("xau", "Gold Ounce", "[]"),
                CurrencyWidgetTest.entry("eur", "Euro", "[{\"ts\": \"1\", \"bp\": 1212500}]"),
                CurrencyWidgetTest.entry("usdt", "Tether USDT", "[{\"ts\": \"1\", \"sp\": 943000}]")));
        try {
            int id = widgets.createWidget(CurrencyWidget.class, R.layout.currency_widget_normal);
            // Saving eur for this id first makes the screen open with Euro selected once the feed
            // arrives.
            prefs("CurrencyWidgetPrefs").edit().putString("currency_" + id, "eur").commit();
            CurrencyWidgetConfigureActivity activity = open(configure(id));
            // The feed is loaded by an AsyncTask; draining it runs onPostExecute, so the selection
            // and the list are in place before the checks.
            drainAsyncTasks();
            assertEquals("Euro", activity.selectedCurrencyView.getText().toString());

            activity.selectedCurrencyView.performClick();
            assertTrue(activity.currencyPopup.isShowing());
            ListAdapter list = activity.currencyPopup.getListView().getAdapter();
            assertEquals(3, list.getCount());
            assertEquals("Tether", list.getItem(2));
            activity.currencyPopup.performItemClick(2);
            assertEquals("Tether", activity.selectedCurrencyView.getText().toString());

            // Confirming overwrites currency_<id> with usdt, sets RESULT_OK with the same widget
            // id and finishes.
            activity.confirmButton.performClick();
            assertEquals("usdt", prefs("CurrencyWidgetPrefs").getString("currency_" + id, null));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
            assertTrue(activity.isFinishing());
            // The redraw also runs in the background, so it is drained before the widget's name is
            // read.
            drainAsyncTasks();
            assertEquals("Tether", CurrencyWidgetTest.text(widgets.getViewFor(id), R.id.widget_currency_name));
            assertTrue(CurrencyWidgetTest.enqueued("currency_widget_update"));
        } finally {
            Loopback.stop(RateFeed.HOST, server);
        }
    }

    @Test
    public void withoutAWidgetIdTheScreenCloses() {
        // The intent has no EXTRA_APPWIDGET_ID, so there is no widget to configure.
        assertTrue(open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).isFinishing());
    }

    @Test
    public void confirmBeforeTheListWaitsAFailedLoadSaysSoAndCloseCancels() {
        // No feed is started in this test, so the list load fails; no widget was placed with this
        // id.
        CurrencyWidgetConfigureActivity activity = open(configure(7));
        activity.confirmButton.performClick();
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
        drainAsyncTasks();
        assertTrue(ShadowToast.showedToast("Connection error"));

        activity.findViewById(R.id.close_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Nothing was confirmed, so no preference was written.
        assertTrue(prefs("CurrencyWidgetPrefs").getAll().isEmpty());
    }
}
