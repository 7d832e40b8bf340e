/*
 * Runs one of three actions chosen by `kind`, casting `target` to the type that action expects.
 * Kind 0 runs `target` as a Runnable and swallows any Exception, kind 1 swaps the activity's
 * loading screen for its content, and every other kind may queue the startup step. A `target`
 * whose type does not match `kind` throws ClassCastException inside run().
 */
package unnamed;

import android.util.Log;
import android.view.View;

import ir.telvinex.AppWebViewClient;
import ir.telvinex.MainActivity;
import ir.telvinex.PermissionRequestRunnable;
import ir.telvinex.StartupRunnable;

public final class DispatchRunnable implements Runnable {
    /**
     * Only 0 and 1 are matched exactly, so every other value, including negatives, falls through
     * to the AppWebViewClient branch.
     */
    public final int kind;

    public final Object target;

    public DispatchRunnable(
            int kind,
            Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                try {
                    ((Runnable) target).run();
                } catch (Exception ignored) {
                    Log.isLoggable("TRuntime.Executor", Log.ERROR);
                }
            }
            case 1 -> {
                PermissionRequestRunnable r = (PermissionRequestRunnable) target;
                r.host.activity.loadingLayout.setVisibility(View.INVISIBLE);
                // Alpha is restored to fully opaque after hiding, so the loading layout shows at
                // full strength if it is made visible again later.
                r.host.activity.loadingLayout.setAlpha(1f);
                r.host.activity.contentLayout.bringToFront();
            }
            default -> {
                AppWebViewClient c = (AppWebViewClient) target;
                // Showing the content (StartupRunnable mode 3) is queued only while content has
                // neither loaded nor failed and no retry is running.
                if (!c.activity.contentLoaded && !c.activity.loadFailed && !c.activity.retrying) {
                    c.activity.runOnUiThread(new StartupRunnable(c.activity, 3));
                }
            }
        }
    }
}
