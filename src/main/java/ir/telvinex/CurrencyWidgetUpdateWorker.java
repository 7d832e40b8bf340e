package ir.telvinex;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * CurrencyWidgetUpdateWorker (Lightweight Widget Updater):
 * - Updates all currency widgets when at least 15 minutes have passed since the last update.
 * - Re-enqueues itself (with a connected-network constraint) after each run.
 */
public class CurrencyWidgetUpdateWorker extends Worker {
    private static final String PREFS_NAME = "CurrencyWidgetPrefs";
    private static final String KEY_LAST_WIDGET_UPDATE = "last_widget_update";

    private static final long MIN_UPDATE_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 15;

    /**
     * Constructs a new CurrencyWidgetUpdateWorker.
     * Uses standard Android Worker constructor.
     */
    public CurrencyWidgetUpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * If the minimum interval has passed, updates every widget and stores LAST_WIDGET_UPDATE;
     * fails when no widget exists. Otherwise only re-enqueues the next run.
     */
    @NonNull
    @Override
    public final ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long lastUpdate = prefs.getLong(KEY_LAST_WIDGET_UPDATE, 0);
        long nowMillis = System.currentTimeMillis();

        // Throttle to avoid excessive updates
        if (MIN_UPDATE_INTERVAL > nowMillis - lastUpdate) {
            enqueueUpdate(context); // Re-enqueue next update
            return Result.success();
        }

        ComponentName componentName = new ComponentName(context, CurrencyWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);

        if (widgetIds != null && widgetIds.length > 0) {
            for (int widgetId : widgetIds) {
                CurrencyWidget.updateAppWidget(context, appWidgetManager, widgetId);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_LAST_WIDGET_UPDATE, System.currentTimeMillis());
            editor.apply();
            enqueueUpdate(context);
            return Result.success();
        }
        return Result.failure();
    }

    public static void enqueueUpdate(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CurrencyWidgetUpdateWorker.class)
                .addTag("currency_widget_connectivity")
                .setConstraints(constraints)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(request);
    }
}
