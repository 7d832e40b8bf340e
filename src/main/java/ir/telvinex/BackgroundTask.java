/*
 * Runs one of four jobs chosen by mode, and the meaning of context, payload and holder changes
 * with that mode. Mode 0 decodes a base64 image, saves it as a PNG in the shared Pictures
 * collection, then posts an ImageSaveResultRunnable to the UI thread. Modes 1 and 2 each fetch
 * JSON over HTTP, write a parsed result into a one-element array and count down a shared latch.
 * The last mode runs on the UI thread after both fetches, stores their results, and then either
 * loads the page or shows a blocking message.
 */
package ir.telvinex;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

final public class BackgroundTask implements Runnable {

    public final Object context;
    /**
     * Mode 0 holds the base64 image text. Modes 1 and 3 hold a boolean[1] access flag. Mode 2
     * holds an int[1] version.
     */
    public final Serializable payload;
    /**
     * Mode 0 holds the requested file name. Modes 1 and 2 hold the CountDownLatch to release. Mode
     * 3 holds the int[1] version array.
     */
    public final Object holder;
    public final int mode;

    public BackgroundTask(Object context, Serializable payload, Object holder, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.holder = holder;
    }

    @Override
    public void run() {

        switch (mode) {
            case 0:
            {
                final MainActivity activity = (MainActivity) context;
                try {
                    String base64Data = (String) payload;
                    // Drops a data-URL header, so "data:image/png;base64,ABCD" becomes "ABCD".
                    if (base64Data.contains(",")) base64Data = base64Data.split(",")[1];
                    byte[] data = android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
                    // decodeByteArray returns null for bytes that are not a decodable image, and
                    // that case is reported as result mode 1.
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bmp != null) {
                        // Every character outside ASCII letters, digits and the range آ-ی becomes
                        // an underscore, so "my photo!" turns into "my_photo_". The millisecond
                        // suffix on the next line stops repeated saves under one name from
                        // overwriting each other.
                        String safeName = ((String) holder).replaceAll("[^a-zA-Z0-9آ-ی]", "_");
                        String fileName = safeName + "_" + System.currentTimeMillis() + ".png";
                        // From Android 10 on, the file goes through MediaStore with a relative
                        // path. Older versions write straight into the public Pictures directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Telvinex");
                            Uri imageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            if (imageUri != null) {
                                java.io.OutputStream fos = activity.getContentResolver().openOutputStream(imageUri);
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.close();
                            } else {
                                // If no row was inserted there is nothing to write to, so the
                                // error is reported and the method returns before the success
                                // callback is posted.
                                activity.runOnUiThread(new ImageSaveResultRunnable(this, 1));
                                return;
                            }
                        } else {
                            File imagesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telvinex");
                            imagesDir.mkdirs();
                            File image = new File(imagesDir, fileName);
                            FileOutputStream fos = new FileOutputStream(image);
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                            // The media-scanner broadcast makes the directly written file show up
                            // in gallery apps.
                            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            i.setData(Uri.fromFile(image));
                            activity.sendBroadcast(i);
                        }
                        activity.runOnUiThread(new ImageSaveResultRunnable(this, 0));
                    } else {
                        activity.runOnUiThread(new ImageSaveResultRunnable(this, 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as malformed base64 or a write error, is reported as
                    // result mode 2.
                    activity.runOnUiThread(new ImageSaveResultRunnable(this, 2));
                }
                return;
            }
            case 1:
            {
                try {
                    // The timestamp query stops caches from serving an old copy. On a non-200
                    // response or an exception, payload[0] keeps its initial value. The finally
                    // block counts the latch down on every path, so the waiter is not held until
                    // its timeout.
                    final String apiUrl = "https://app-server.example/Client/access3.json?t=" + System.currentTimeMillis();
                    URL url = new URL(apiUrl); HttpURLConnection conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("GET"); conn.setConnectTimeout(2000); conn.setReadTimeout(2000); conn.connect(); if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); StringBuilder sb = new StringBuilder(); String line; while ((line = reader.readLine()) != null) sb.append(line); reader.close(); final String jsonResponse = sb.toString(); ((boolean[]) payload)[0] = MainActivity.parseAccess(((StartupRunnable) context).activity, jsonResponse); } conn.disconnect(); } catch (Exception e) { e.printStackTrace(); } finally { ((CountDownLatch) holder).countDown(); } 
                return;
            }
            case 2:
            {
                HttpURLConnection conn = null;
                try {
                    final String apiUrl = "https://app-server.example/Client/in_app_updates.json?t=" + System.currentTimeMillis();
                    // Follows the same pattern as mode 1 with 2-second timeouts. payload[0]
                    // changes only when a 200 response is parsed, and the connection is closed in
                    // finally.
                    URL url = new URL(apiUrl); conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("GET"); conn.setConnectTimeout(2000); conn.setReadTimeout(2000); conn.connect(); if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { StringBuilder sb = new StringBuilder(); try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) { String line; while ((line = reader.readLine()) != null) sb.append(line); } final String jsonResponse = sb.toString(); ((int[]) payload)[0] = MainActivity.parseVersion(((StartupRunnable) context).activity, jsonResponse); } } catch (Exception e) { e.printStackTrace(); } finally { if (conn != null) conn.disconnect(); ((CountDownLatch) holder).countDown(); } 
                return;
            }
            default:
            {
                // The access flag is always stored. The version is stored only when it is
                // positive, so a failed fetch (0) keeps the old value. With local 3 and remote 5,
                // the code stores 5 and rebuilds the URL. Denied access sets retrying, which hides
                // the logo on the message overlay; otherwise the page loads.
                final StartupRunnable startupRunnable = (StartupRunnable) context; final MainActivity activity = startupRunnable.activity; SharedPreferences prefs = activity.getSharedPreferences("TelvinexApp", Context.MODE_PRIVATE); SharedPreferences.Editor editor = prefs.edit(); boolean[] accessArray = (boolean[]) payload; editor.putBoolean("app_access", accessArray[0]); int localVersion = prefs.getInt("in_app_version", 0); int[] versionArray = (int[]) holder; boolean foundNewVersion = false; if (versionArray[0] > 0) { editor.putInt("in_app_version", versionArray[0]); if (versionArray[0] > localVersion) foundNewVersion = true; } editor.apply(); if (foundNewVersion && versionArray[0] > 0) MainActivity.buildUrl(activity); if (accessArray[0] == false) { activity.retrying = true; activity.showMessage("This version is no longer available"); } else { activity.retrying = false; activity.loadPage(); } 
                return;
            }
        }
    }
}
