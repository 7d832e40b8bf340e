/*
 * Runs MainActivity's startup and reveal steps, chosen by mode. Mode 0 runs off the UI thread: it
 * starts the access and version fetches, waits for both, then posts the final BackgroundTask to
 * the UI thread. Mode 1 shows a connection error if nothing has loaded or failed yet. Mode 2 hides
 * the overlay and mode 3 reveals the content. Any other mode tells the page that image permission
 * was denied.
 */
package ir.telvinex;

import android.os.Handler;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class StartupRunnable implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public StartupRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0:
            {
                // Access defaults to true and version to 0, so a failed fetch neither blocks the
                // app nor signals an update.
                final boolean[] appAccessResult = {true};
                final int[] newVersionFound = {0};
                final CountDownLatch latch = new CountDownLatch(2);
                new Thread(new BackgroundTask(this, appAccessResult, latch, 1)).start();
                new Thread(new BackgroundTask(this, newVersionFound, latch, 2)).start();

                try {
                    // Waits at most 2.5 s. After a timeout, the arrays carry whatever the fetches
                    // have written so far.
                    latch.await(2500, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new BackgroundTask(this, appAccessResult, newVersionFound, 3));
                return;
            }
            case 1:
            {
                if (!activity.contentLoaded && !activity.loadFailed) {
                    activity.showMessage("Connection error, please try again.");
                }
                return;
            }
            case 2:
            {
                activity.overlayLayout.setVisibility(View.GONE);
                return;
            }
            case 3:
            {
                activity.contentLayout.setVisibility(View.VISIBLE);
                activity.contentLayout.bringToFront();
                activity.loadingLayout.bringToFront();
                activity.webView.animate().alpha(1f).setDuration(200).start();
                
                new Handler().postDelayed(new PermissionRequestRunnable(this, 0), 150);
                // The error and finish callbacks check contentLoaded, so once it is set they leave
                // the shown page alone.
                activity.contentLoaded = true;
                new Handler().postDelayed(new PermissionRequestRunnable(this, 1), 5000);
                return;
            }
            default:
            {
                activity.webView.evaluateJavascript("if (typeof onImageSavePermissionDenied === 'function') { onImageSavePermissionDenied(); }", null);
                return;
            }
        }
    }
}
