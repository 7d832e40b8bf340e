/*
 * Click handler that restarts loading through MainActivity.startLoading. Mode 0 and every other
 * mode take that same path, so mode does not change what a click does.
 */
package ir.telvinex;

import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int mode;

    public ButtonClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        
        switch (mode) {
            case 0:
            {
                MainActivity.startLoading(activity);
                return;
            }
            default:
            {
                MainActivity.startLoading(activity);
                return;
            }
        }
    }
}
