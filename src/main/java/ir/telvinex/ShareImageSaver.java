/*
 * Prepares an image for sharing off the UI thread. It decodes the base64 data from the share
 * parameters, writes it as a PNG into an images folder in the app cache, and turns that file into
 * a content URI through FileProvider. A ShareImageTask on the UI thread then opens the share
 * chooser. An undecodable image or any exception ends the share silently.
 */
package ir.telvinex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

public final class ShareImageSaver implements Runnable {
    public final ShareParams shareData;

    public ShareImageSaver(ShareParams shareData) {
        this.shareData = shareData;
    }

    @Override
    public void run() {
        try {
            String base64Data = shareData.imageData;
            if (base64Data.contains(",")) base64Data = base64Data.split(",")[1];
            byte[] data = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp != null) {
                File imagePath = new File(shareData.bridge.activity.getCacheDir(), "images");
                imagePath.mkdirs();
                // The fixed file name means each share overwrites the previous image instead of
                // filling the cache.
                File newFile = new File(imagePath, "share_image.png");
                FileOutputStream fos = new FileOutputStream(newFile);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // The authority must match the app's declared FileProvider, or getUriForFile
                // throws and the share is dropped.
                Uri contentUri = FileProvider.getUriForFile(shareData.bridge.activity, "ir.telvinex.fileprovider", newFile);
                shareData.bridge.activity.runOnUiThread(new ShareImageTask(this, contentUri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
