/*
 * Applies UI changes on the main thread, chosen by mode. Mode 0 sets the status and navigation bar
 * colours and icon contrast from a theme name. Mode 2 shows a short toast. Any other mode shows
 * the error overlay with the message: it brings the loading layout to the front at full opacity,
 * fades the overlay in over 300 ms while it slides down 20 px, and stops the WebView loading.
 */
package ir.telvinex;

import android.view.View;

public final class UiUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final int mode;

    public UiUpdateRunnable(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0:
            {
                // Only the exact string "light" selects the light bars with dark icons. Any other
                // value gets the dark colours and clears both light flags.
                if (message.equals("light")) { activity.getWindow().setNavigationBarColor(0xFFF2F2F7); activity.getWindow().setStatusBarColor(0xFFF2F2F7); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); } else { activity.getWindow().setNavigationBarColor(0xFF040404); activity.getWindow().setStatusBarColor(0xFF040404); activity.getWindow().getDecorView().setSystemUiVisibility(0); }
                return;
            }
            case 2:
            {
                android.widget.Toast.makeText(activity, message, android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            default:
            {
                String finalMessage = message; 
                // Setting loadFailed first makes the load callbacks that check it stop posting
                // further errors.
                activity.loadFailed = true;
                // The stored language defaults to "en". For "fa", only the two known English
                // messages are swapped for fixed Persian text, and any other message is shown as
                // given.
                android.content.SharedPreferences prefs = activity.getSharedPreferences("TelvinexApp", android.content.Context.MODE_PRIVATE); String lang = prefs.getString("app_language", "en"); if (lang.equals("fa")) { if (finalMessage.equals("Connection error, please try again.")) { finalMessage = "خطا در اتصال، لطفا دوباره تلاش کنید."; } else if (finalMessage.equals("This version is no longer available")) { finalMessage = "این نسخه دیگر در دسترس نیست"; } } 
                activity.messageText.setText(finalMessage); 
                // Explicitly apply our custom font to the message text so it stays consistent
                try {
                    // The font asset is loaded on every call. If loading fails, the exception is
                    // printed and the current typeface stays.
                    android.graphics.Typeface customFont = android.graphics.Typeface.createFromAsset(activity.getAssets(), "fonts/iransans.ttf"); 
                    activity.messageText.setTypeface(customFont);
                } catch (Exception e) { e.printStackTrace(); }
                
                // Apply RTL and LTR to the layout container for Persian language
                if (lang.equals("fa")) {
                    // Direction is set on every call, so switching back from Persian restores
                    // left-to-right.
                    activity.overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                } else {
                    activity.overlayLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
                
                // Hide the logo when access to this version was denied
                if (activity.retrying == true) { activity.logoImage.setVisibility(View.GONE); } else { activity.logoImage.setVisibility(View.VISIBLE); } activity.loadingLayout.setVisibility(View.VISIBLE); activity.loadingLayout.setAlpha(1f); activity.loadingLayout.bringToFront(); activity.overlayLayout.setVisibility(View.VISIBLE); activity.overlayLayout.setAlpha(0f); activity.overlayLayout.setTranslationY(-20f); activity.overlayLayout.animate().alpha(1f).translationY(0f).setDuration(300).setInterpolator(new android.view.animation.DecelerateInterpolator()).start(); if (activity.webView != null) activity.webView.stopLoading(); 
                return;
            }
        }
    }
}
