/*
 * Builds an ACTION_SEND intent for the PNG content URI with the share text and subject, then shows
 * a chooser titled with the subject. Failures such as no app being able to handle it are ignored.
 */
package ir.telvinex;

import android.content.Intent;
import android.net.Uri;

public final class ShareImageTask implements Runnable {
    public final ShareImageSaver task;
    public final Uri uri;

    public ShareImageTask(ShareImageSaver task, Uri uri) {
        this.task = task;
        this.uri = uri;
    }

    @Override
    public void run() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, task.shareData.text);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, task.shareData.subject);
            // The read grant lets the receiving app open the FileProvider URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            task.shareData.bridge.activity.startActivity(Intent.createChooser(shareIntent, task.shareData.subject));
        } catch (Exception e) {
            // Ignore
        }
    }
}
