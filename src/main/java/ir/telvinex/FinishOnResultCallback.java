package ir.telvinex;

import android.webkit.ValueCallback;

/*
 * Finishes the activity when the evaluated script returns null, "false" or "null".
 */
public final class FinishOnResultCallback implements ValueCallback<String> {

    public final MainActivity activity;

    public FinishOnResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String value) {
        if (value == null || value.equals("false") || value.equals("null")) {
            activity.finish();
        }
    }

}
