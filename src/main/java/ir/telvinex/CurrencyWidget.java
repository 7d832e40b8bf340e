/*
 * Keeps home-screen widgets showing one price for a chosen currency code. updateAppWidget reads
 * the code saved for each widget id, builds the RemoteViews with a tap target that opens the
 * configure screen, and starts FetchCurrencyTask. That task downloads the JSON feed off the main
 * thread, picks the entry whose "ab" matches, and then on the main thread fills in the icon, name,
 * compact price and refresh time before pushing the views. The lifecycle callbacks refresh widgets
 * and enqueue WorkManager jobs that run CurrencyWidgetUpdateWorker, and onDeleted and onDisabled
 * clear per-widget preferences and cancel those jobs by tag.
 */
package ir.telvinex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyWidget extends AppWidgetProvider {

    /**
     * Each widget refresh gets its own task. It carries the RemoteViews that updateAppWidget
     * already built, so the tap intent set there is kept when onPostExecute pushes the views.
     */
    public static class FetchCurrencyTask extends AsyncTask<Void, Void, JSONObject> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private String currencyCode;

        public FetchCurrencyTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, String currencyCode) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.currencyCode = currencyCode;
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                // Each call makes one plain GET with 10-second connect and read timeouts. If
                // either timeout passes, an exception is thrown and the method returns null.
                URL url = new URL("https://rates.example/Client/cache/currency_data.json");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // readLine drops the line breaks, which does no harm because JSON allows newlines
                // only as whitespace between tokens.
                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                JSONObject robustData = new JSONObject(response.toString());
                JSONArray dataArray = robustData.getJSONArray("data");

                // The scan returns the first entry whose "ab" equals the requested code, ignoring
                // case. If no entry matches, or anything throws (network, malformed JSON, missing
                // "data" or "ab"), the result is null.
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    String ab = item.getString("ab");
                    if (ab.equalsIgnoreCase(currencyCode)) {
                        return item;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        @Override
        public void onPostExecute(JSONObject item) {
            // A null item leaves the widget showing whatever it showed before, because
            // updateAppWidget never pushed these views itself.
            if (item == null) return;

            try {
                String en = item.getString("en");
                String ab = item.getString("ab");
                JSONArray pricesArray = item.getJSONArray("ps");

                // Only the exact feed name "Tether USDT" is shortened. The configure screen
                // applies the same rename, so both show the same label.
                String nameStr = en.equals("Tether USDT") ? "Tether" : en;

                // Only the first element of "ps" is read. An empty array skips the update
                // entirely.
                if (pricesArray.length() > 0) {
                    JSONObject latestPriceObj = pricesArray.getJSONObject(0);
                    // getString throws if "ts" is missing, and the catch below then skips the
                    // whole update.
                    String timestampStr = latestPriceObj.getString("ts");
                    // The buy price "bp" is preferred, then the sell price "sp". If both are
                    // absent or null, 0 is shown, which formats as "0".
                    long priceToFormat = 0;

                    if (latestPriceObj.has("bp") && !latestPriceObj.isNull("bp")) {
                        priceToFormat = latestPriceObj.getLong("bp");
                    } else if (latestPriceObj.has("sp") && !latestPriceObj.isNull("sp")) {
                        priceToFormat = latestPriceObj.getLong("sp");
                    }

                    // getIdentifier returns 0 when no drawable has that name. In that case the
                    // icon from the layout is left unchanged.
                    int flagDrawableId = getFlagDrawableId(context, ab);
                    if (flagDrawableId != 0) {
                        views.setImageViewResource(R.id.widget_currency_icon, flagDrawableId);
                    }

                    // The label shows the device clock at render time, not the feed's timestamp.
                    // The US locale gives English AM/PM text, such as "3:07 PM".
                    String labelText = "Last updated • " + new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US).format(new java.util.Date());
                    views.setTextViewText(R.id.widget_currency_name, nameStr);
                    views.setTextViewText(R.id.widget_currency_price, formatCompactAmount(priceToFormat));
                    views.setTextViewText(R.id.widget_update_time, labelText);

                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Amounts of a billion or more become B and amounts of a million or more become M, each with
     * at most one decimal digit that is truncated, not rounded. For example, 1_250_000_000 gives
     * left 1 and right 250_000_000/100_000_000 = 2, so "1.2B". 1_999_999 gives "1.9M" and
     * 3_000_000_000 gives "3B". Smaller values, negatives included, get US grouping: 987654
     * becomes "987,654".
     */
    public static String formatCompactAmount(long amount) {
        if (amount >= 1_000_000_000) {
            long leftValue = amount / 1_000_000_000;
            long rightValue = (amount % 1_000_000_000) / 100_000_000;
            if (rightValue == 0) {
                return String.format(Locale.US, "%dB", leftValue);
            } else {
                return String.format(Locale.US, "%d.%dB", leftValue, rightValue);
            }
        } else if (amount >= 1_000_000) {
            long leftValue = amount / 1_000_000;
            long rightValue = (amount % 1_000_000) / 100_000;
            if (rightValue == 0) {
                return String.format(Locale.US, "%dM", leftValue);
            } else {
                return String.format(Locale.US, "%d.%dM", leftValue, rightValue);
            }
        } else {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat decimalFormat = new DecimalFormat("#,###", symbols);
            return decimalFormat.format(amount);
        }
    }

    /**
     * The code is lowercased and mapped to a drawable resource name. Codes not listed fall back to
     * the globe drawable, and "mithqal" and "gram" share one icon. The lookup goes by name at run
     * time, so a renamed or missing resource yields 0 rather than a build error.
     */
    public static int getFlagDrawableId(Context context, String currencyCode) {
        String emojiCode;
        switch (currencyCode.toLowerCase()) {
            case "aed": emojiCode = "flag_for_united_arab_emirates_1f1e6_1f1ea"; break;
            case "aud": emojiCode = "flag_for_australia_1f1e6_1f1fa"; break;
            case "cad": emojiCode = "flag_for_canada_1f1e8_1f1e6"; break;
            case "chf": emojiCode = "flag_for_switzerland_1f1e8_1f1ed"; break;
            case "nok": emojiCode = "flag_for_norway_1f1f3_1f1f4"; break;
            case "sek": emojiCode = "flag_for_sweden_1f1f8_1f1ea"; break;
            case "bhd": emojiCode = "flag_for_bahrain_1f1e7_1f1ed"; break;
            case "inr": emojiCode = "flag_for_india_1f1ee_1f1f3"; break;
            case "jpy": emojiCode = "flag_for_japan_1f1ef_1f1f5"; break;
            case "rub": emojiCode = "flag_for_russia_1f1f7_1f1fa"; break;
            case "sgd": emojiCode = "flag_for_singapore_1f1f8_1f1ec"; break;
            case "hkd": emojiCode = "flag_for_hong_kong_1f1ed_1f1f0"; break;
            case "try": emojiCode = "flag_for_turkey_1f1f9_1f1f7"; break;
            case "usdt": emojiCode = "usdt_logo"; break;
            case "btc": emojiCode = "bitcoin"; break;
            case "eth": emojiCode = "ethereum"; break;
            case "ltc": emojiCode = "litecoin"; break;
            case "xrp": emojiCode = "ripple_cryptocurrency_logo_sticker__10559"; break;
            case "bnb": emojiCode = "binance_coin_bnb_icon"; break;
            case "usd": emojiCode = "flag_for_united_states_1f1fa_1f1f8"; break;
            case "eur": emojiCode = "flag_for_european_union_1f1ea_1f1fa"; break;
            case "gbp": emojiCode = "flag_for_united_kingdom_1f1ec_1f1e7"; break;
            case "iqd": emojiCode = "flag_for_iraq_1f1ee_1f1f6"; break;
            case "cny": emojiCode = "flag_for_china_1f1e8_1f1f3"; break;
            case "sar": emojiCode = "flag_for_saudi_arabia_1f1f8_1f1e6"; break;
            case "azadi": emojiCode = "full_moon_symbol_1f315"; break;
            case "emami": emojiCode = "waning_gibbous_moon_symbol_1f316"; break;
            case "half": emojiCode = "last_quarter_moon_symbol_1f317"; break;
            case "quarter": emojiCode = "waxing_gibbous_moon_symbol_1f314"; break;
            case "gerami": emojiCode = "new_moon_symbol_1f311"; break;
            case "mithqal": case "gram": emojiCode = "small_orange_diamond_1f538"; break;
            default: emojiCode = "earth_globe_americas_1f30e"; break;
        }
        return context.getResources().getIdentifier(emojiCode, "drawable", context.getPackageName());
    }

    /**
     * The job runs as soon as a network connection is available and performs one refresh. The tag
     * is what onDisabled cancels. Plain enqueue is not unique, so each call adds another
     * independent request.
     */
    public static void scheduleConnectivityWork(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest connectivityWorkRequest =
                new OneTimeWorkRequest.Builder(CurrencyWidgetUpdateWorker.class)
                        .setConstraints(constraints)
                        .addTag("currency_widget_connectivity")
                        .build();

        WorkManager.getInstance(context).enqueue(connectivityWorkRequest);
    }

    /**
     * The unique name combined with REPLACE means each call cancels the existing periodic job and
     * starts a new one. Its 15-minute initial delay therefore restarts too, while
     * scheduleConnectivityWork covers the immediate refresh. Fifteen minutes is the shortest
     * period WorkManager accepts for periodic work.
     */
    public static void schedulePeriodicUpdate(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest periodicWorkRequest =
                new PeriodicWorkRequest.Builder(CurrencyWidgetUpdateWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .setInitialDelay(15, TimeUnit.MINUTES)
                        .addTag("currency_widget_update")
                        .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "currency_widget_update",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWorkRequest);
    }

    /**
     * The configure screen calls this after a selection to set up both the periodic job and the
     * one-time job.
     */
    public static void scheduleWidgetUpdate(Context context) {
        schedulePeriodicUpdate(context);
        scheduleConnectivityWork(context);
    }

    /**
     * The preference key joins "currency_" and the widget id, so widget 42 reads "currency_42". A
     * widget with no saved choice falls back to "usd". The method returns before any data arrives,
     * and the views reach the widget only if the fetch succeeds.
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("CurrencyWidgetPrefs", Context.MODE_PRIVATE);
        String currencyCode = prefs.getString("currency_" + appWidgetId, "usd");

        // Detect Xiaomi / Redmi / POCO
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase(java.util.Locale.ROOT);
        String brand = android.os.Build.BRAND.toLowerCase(java.util.Locale.ROOT);
        // A substring match on either the lowercased manufacturer or the brand selects the
        // alternate layout. Both layouts receive the same view ids from this class and from
        // onPostExecute.
        boolean isXiaomi = manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")
                ||
                brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("poco");

        int layoutId = isXiaomi ? R.layout.currency_widget_xiaomi : R.layout.currency_widget_normal;

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        Intent intent = new Intent(context, CurrencyWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the widget id as the request code keeps each widget's PendingIntent separate.
        // Otherwise FLAG_UPDATE_CURRENT would overwrite another widget's id extra, because extras
        // alone do not make PendingIntents distinct. FLAG_IMMUTABLE is required for PendingIntents
        // on newer Android targets.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);

        // The fetch runs asynchronously, so this method does not wait for the result.
        new FetchCurrencyTask(context, appWidgetManager, appWidgetId, views, currencyCode).execute();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // All removed widgets' keys are dropped in one editor, and apply writes them to disk
        // asynchronously.
        SharedPreferences.Editor prefs = context.getSharedPreferences("CurrencyWidgetPrefs", Context.MODE_PRIVATE).edit();
        for (int appWidgetId : appWidgetIds) {
            prefs.remove("currency_" + appWidgetId);
        }
        prefs.apply();
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // onDisabled runs after the last widget is removed. The periodic job carries its unique
        // name as its tag, so both cancellations go by tag.
        WorkManager.getInstance(context).cancelAllWorkByTag("currency_widget_update");
        WorkManager.getInstance(context).cancelAllWorkByTag("currency_widget_connectivity");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // بر روی فعال‌سازی اولین ویجت، کار دوره‌ای خودکار و کار دریافتی آنلاین را اجرا کنید
        schedulePeriodicUpdate(context);
        scheduleConnectivityWork(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive still dispatches the standard widget broadcasts to onUpdate, onDeleted
        // and the others. Only the package-replaced action is handled here.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            AppWidgetManager gm = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, CurrencyWidget.class);
            // After an app update, every existing widget of this provider is refreshed, and both
            // jobs are enqueued again.
            int[] appWidgetIds = gm.getAppWidgetIds(cn);
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, gm, appWidgetId);
                }
            }
            schedulePeriodicUpdate(context);
            scheduleConnectivityWork(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget in the batch starts its own fetch. Scheduling runs once per callback, and
        // REPLACE keeps a single periodic job.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        schedulePeriodicUpdate(context);
        scheduleConnectivityWork(context);
    }
}
