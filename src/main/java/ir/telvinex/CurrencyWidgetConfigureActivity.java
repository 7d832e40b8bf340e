/*
 * Lets the user choose which currency one widget shows. onCreate sets a cancelled result, reads
 * the widget id from the launching intent and wires the views, then LoadCurrenciesTask downloads
 * the feed and keeps only allowed codes, in feed order. When loading finishes, the list is stored
 * in currencyItems and the previously saved code is preselected. The dropdown changes
 * selectedIndex, and confirm saves the code under the same key CurrencyWidget reads, refreshes
 * that widget, schedules background updates and returns RESULT_OK. currencyItems and selectedIndex
 * are shared by the task, the dropdown and the confirm button, all on the main thread.
 */
package ir.telvinex;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrencyWidgetConfigureActivity extends Activity {

    /**
     * The id stays INVALID unless the launching intent carries one, in which case onCreate
     * finishes at once.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The list is empty until a load succeeds, and the click handlers treat an empty list as not
     * ready. selectedIndex always indexes into this list.
     */
    public List<CurrencyItem> currencyItems = new ArrayList<>();
    public int selectedIndex = 0;
    public TextView selectedCurrencyView;
    public Button confirmButton;
    public ListPopupWindow currencyPopup;

    /**
     * code holds the feed's "ab" value and is what gets saved to preferences. displayName is the
     * text shown in the picker.
     */
    public static class CurrencyItem {
        String code;
        String displayName;
        String type;
        public CurrencyItem(String code, String displayName, String type) {
            this.code = code;
            this.displayName = displayName;
            this.type = type;
        }
    }

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Setting the result to cancelled first means any exit other than confirm (the close
        // button, back, or an early finish) reports a cancelled configuration to the widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.currency_widget_configure);

        // Make the status bar and navigation bar transparent and adjust flags for edge-to-edge
        getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        // These flags let the layout draw behind the transparent status and navigation bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        selectedCurrencyView = findViewById(R.id.selected_currency_text);
        confirmButton = findViewById(R.id.confirm_button);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        findViewById(R.id.close_btn).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        findViewById(R.id.currency_icon).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Intentionally does nothing
                    }
                }
        );

        // The first tap opens the list and a second tap closes it. Taps are ignored until the list
        // has loaded.
        selectedCurrencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currencyPopup != null && currencyPopup.isShowing()) {
                    currencyPopup.dismiss();
                } else if (!currencyItems.isEmpty()) {
                    showCurrencyDropdown();
                }
            }
        });

        // The order relative to the confirm listener does not matter, because onPostExecute is
        // posted to the main thread and cannot run before onCreate returns.
        new LoadCurrenciesTask().execute();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currencyItems.isEmpty()) {
                    Toast.makeText(CurrencyWidgetConfigureActivity.this, "Please wait...", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The index is valid here because it is set only from list positions, in
                // onPostExecute or in the dropdown handler.
                CurrencyItem selected = currencyItems.get(selectedIndex);
                SharedPreferences.Editor prefs = getSharedPreferences("CurrencyWidgetPrefs", Context.MODE_PRIVATE).edit();
                // This writes the same "currency_<id>" key that CurrencyWidget.updateAppWidget
                // reads, so the refresh on the next line sees the new code.
                prefs.putString("currency_" + appWidgetId, selected.code);
                prefs.apply();

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CurrencyWidgetConfigureActivity.this);
                CurrencyWidget.updateAppWidget(CurrencyWidgetConfigureActivity.this, appWidgetManager, appWidgetId);
                // This reschedules the periodic job with REPLACE and adds a one-time job, in
                // addition to the immediate refresh above.
                CurrencyWidget.scheduleWidgetUpdate(CurrencyWidgetConfigureActivity.this);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

    /**
     * A new popup and adapter are built on every open. Names are added in currencyItems order, so
     * a clicked position is also an index into currencyItems.
     */
    private void showCurrencyDropdown() {
        // Prepare names only
        java.util.ArrayList<String> displayNames = new java.util.ArrayList<>();
        for (CurrencyItem item : currencyItems) {
            displayNames.add(item.displayName);
        }

        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(this, R.layout.dropdown_item, displayNames);

        currencyPopup = new ListPopupWindow(this);
        currencyPopup.setAnchorView(selectedCurrencyView);
        currencyPopup.setAdapter(adapter);
        // The width is read from the anchor at open time, so the popup matches the width of the
        // selection field. The height is a fixed 600 pixels.
        currencyPopup.setWidth(selectedCurrencyView.getWidth());
        currencyPopup.setHeight(600);
        currencyPopup.setVerticalOffset(-1);
        // Use our custom background resource
        currencyPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_popup_bg));
        currencyPopup.setModal(true);
        currencyPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);

        currencyPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                selectedCurrencyView.setText(currencyItems.get(position).displayName);
                currencyPopup.dismiss();
            }
        });

        // getListView returns the list only after show, so the styling below must come after this
        // call.
        currencyPopup.show();

        // Apply styles after show to ensure ListView exists
        android.widget.ListView listView = currencyPopup.getListView();
        if (listView != null) {
            listView.setDivider(new android.graphics.drawable.ColorDrawable(0x33FFFFFF));
            listView.setDividerHeight(1);
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            listView.setVerticalScrollBarEnabled(false);
            listView.setSelector(android.R.color.transparent);
        }
    }

    /**
     * As an inner, non-static class, the task can write the activity's currencyItems and
     * selectedIndex directly.
     */
    public class LoadCurrenciesTask extends AsyncTask<Void, Void, List<CurrencyItem>> {

        @Override
        public List<CurrencyItem> doInBackground(Void... voids) {
            List<CurrencyItem> list = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://rates.example/Client/cache/currency_data.json");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                StringBuilder response = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                }

                JSONObject robustData = new JSONObject(response.toString());
                JSONArray dataArray = robustData.getJSONArray("data");

                // Only these codes are offered. Entries appear in feed order, not in this array's
                // order, and a code missing from the feed is simply absent. Unlike
                // FetchCurrencyTask, the match on "ab" here is case-sensitive.
                String[] requestedCurrencies = {
                        "usd", "eur", "gbp", "chf", "aud", "cad", "cny", "sar", "aed", "iqd", "bhd", "nok",
                        "sek", "jpy", "inr", "rub", "sgd", "hkd", "try", "btc", "eth", "usdt", "bnb", "xrp", "ltc",
                        "azadi", "emami", "half", "quarter", "gerami", "gram", "mithqal"
                };

                java.util.Set<String> allowedSet = new java.util.HashSet<>();
                for (String code : requestedCurrencies) {
                    allowedSet.add(code);
                }

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject item = dataArray.getJSONObject(i);
                    // getString throws if "ab", "en" or "ty" is missing from any entry, which ends
                    // the loop at that point.
                    String ab = item.getString("ab");
                    String en = item.getString("en");
                    String ty = item.getString("ty");

                    if (en.equals("Tether USDT")) {
                        en = "Tether";
                    }

                    if (allowedSet.contains(ab)) {
                        list.add(new CurrencyItem(ab, en, ty));
                    }
                }

            } catch (Exception e) {
                // After an exception, the entries added before the failure are still returned, so
                // a partial list can reach onPostExecute.
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return list;
        }

        @Override
        public void onPostExecute(List<CurrencyItem> list) {
            // doInBackground never returns null, so the error toast appears only when the list is
            // empty, either because loading failed early or because no allowed code was present.
            if (list != null && !list.isEmpty()) {
                currencyItems = list;
                SharedPreferences prefs = getSharedPreferences("CurrencyWidgetPrefs", Context.MODE_PRIVATE);
                String savedCode = prefs.getString("currency_" + appWidgetId, "usd");

                // If the saved code (or the default "usd") is not in the list, the first entry is
                // preselected. For example, a saved "gbp" missing from the feed leaves index 0.
                selectedIndex = 0;
                for (int i = 0; i < currencyItems.size(); i++) {
                    if (currencyItems.get(i).code.equalsIgnoreCase(savedCode)) {
                        selectedIndex = i;
                        break;
                    }
                }

                selectedCurrencyView.setText(currencyItems.get(selectedIndex).displayName);
            } else {
                Toast.makeText(CurrencyWidgetConfigureActivity.this, "Connection error", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
