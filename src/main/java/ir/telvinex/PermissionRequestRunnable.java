/*
 * Completes the reveal step for a StartupRunnable. Mode 0 fades the loading layout out over 300 ms
 * and passes a DispatchRunnable built from this object as the animation's end action. Any other
 * mode asks for notification permission on Android 13 and later when it is not yet granted. Below
 * Android 13 it does nothing, and exceptions from the check or the request are ignored.
 */
package ir.telvinex;

import android.os.Build;

import unnamed.DispatchRunnable;

public final class PermissionRequestRunnable implements Runnable {
    public final int mode;
    public final StartupRunnable host;

    public PermissionRequestRunnable(StartupRunnable host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0:
            {
                final MainActivity activity = host.activity;
                activity.loadingLayout.animate().alpha(0f).setDuration(300).withEndAction(new DispatchRunnable(1, this)).start(); 
                return;
            }
            default:
            {
                final MainActivity activity = host.activity;
                // Check Notification Permission for Android 13+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { try { if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) { activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001); } } catch (Exception ignored) {} }
                return;
            }
        }
    }
}
