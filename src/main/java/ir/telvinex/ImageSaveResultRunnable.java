/*
 * Reports an image save outcome to the page by calling an optional JavaScript function in the
 * activity's WebView. Mode 0 calls onImageSaveSuccess, and every other mode calls
 * onImageSaveError. As a result, a missing MediaStore row, an undecodable image and an exception
 * all look the same to the page.
 */
package ir.telvinex;

public final class ImageSaveResultRunnable implements Runnable {
    public final int mode;
    public final BackgroundTask task;

    public ImageSaveResultRunnable(BackgroundTask task, int mode) {
        this.mode = mode;
        this.task = task;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0:
            {
                final MainActivity activity = (MainActivity) task.context;
                // The typeof guard turns the call into a no-op when the page defines no such
                // function.
                activity.webView.evaluateJavascript("if (typeof onImageSaveSuccess === 'function') { onImageSaveSuccess(); }", null);
                return;
            }
            case 1:
            {
                final MainActivity activity = (MainActivity) task.context;
                activity.webView.evaluateJavascript("if (typeof onImageSaveError === 'function') { onImageSaveError(); }", null);
                return;
            }
            default:
            {
                final MainActivity activity = (MainActivity) task.context;
                activity.webView.evaluateJavascript("if (typeof onImageSaveError === 'function') { onImageSaveError(); }", null);
                return;
            }
        }
    }
}
