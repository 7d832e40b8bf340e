package ir.telvinex;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.DispatchRunnable;

/* 
 * Custom WebViewClient to handle loading finished/error events.
 */
public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Fallback for older API versions
        if(!activity.contentLoaded && !activity.loadFailed) {
            activity.timeoutHandler.removeCallbacksAndMessages(null);
            activity.showMessage("Connection error, please try again.");
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Catch main frame loading errors
        if(request.isForMainFrame() && !activity.contentLoaded && !activity.loadFailed) {
            activity.timeoutHandler.removeCallbacksAndMessages(null);
            activity.showMessage("Connection error, please try again.");
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        int statusCode = errorResponse.getStatusCode();
        // If the main document returns an error code (404, 500, etc)
        if (request.isForMainFrame() && statusCode >= 400) {
            if(!activity.contentLoaded && !activity.loadFailed) {
                activity.timeoutHandler.removeCallbacksAndMessages(null);
                activity.showMessage("Connection error, please try again.");
            }
        }
    }

    /* Schedule the post-load handling after a short delay */
    @Override
    public void onPageFinished(WebView v, String url) {
        super.onPageFinished(v, url);
        if (!activity.contentLoaded && !activity.loadFailed) {
            activity.timeoutHandler.removeCallbacksAndMessages(null);
            activity.timeoutHandler.postDelayed(new DispatchRunnable(2, this), 1500);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!url.contains("support.google.com/accounts")
                && !url.contains("accounts.google.com/TOS")
                && !url.contains("policies.google.com")) {
            // For all other URLs, load them inside the WebView
            view.loadUrl(url);
        }
        // Returning true will prevent the WebView from doing its default action (loading
        // the URL)
        return true;
    }
}
