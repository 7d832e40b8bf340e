/*
 * Wipes the WebView cache and back history, the app cache directory and all web storage data. An
 * exception is printed and swallowed, and any steps after it are skipped.
 */
package ir.telvinex;

public final class ClearCacheTask implements Runnable {
    public final MainActivity.WebAppInterface bridge;

    public ClearCacheTask(MainActivity.WebAppInterface bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        try {
            final MainActivity activity = this.bridge.activity;
            activity.webView.clearCache(true);
            activity.webView.clearHistory();
            MainActivity.deleteRecursively(activity.getCacheDir());
            android.webkit.WebStorage.getInstance().deleteAllData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
