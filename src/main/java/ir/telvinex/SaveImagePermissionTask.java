/*
 * Decides whether an image save from the page can start now or has to wait for a storage
 * permission. If the check passes, it starts a mode-0 BackgroundTask on a new thread. Otherwise it
 * parks the image data and name on the activity and requests the permission under request code
 * 1002.
 */
package ir.telvinex;

import android.content.Context;
import android.os.Build;

public final class SaveImagePermissionTask implements Runnable {
    public final String imageData;
    public final String fileName;
    public final MainActivity.WebAppInterface bridge;

    public SaveImagePermissionTask(MainActivity.WebAppInterface bridge, String imageData, String fileName) {
        this.bridge = bridge;
        this.imageData = imageData;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Context context = bridge.activity; 
        boolean hasPermission = false; 
        
        // Android 13 and later checks READ_MEDIA_IMAGES and treats a failing check as granted.
        // Android 10 to 12 needs no permission because the save goes through MediaStore. Older
        // versions check WRITE_EXTERNAL_STORAGE, and a failure there leaves the permission denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { try { hasPermission = context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED; } catch (Exception e) { hasPermission = true; } } 
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { hasPermission = true; } 
        else { try { hasPermission = context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED; } catch (Exception e) {} } 
        
        if (hasPermission) { 
            new Thread(new BackgroundTask(bridge.activity, imageData, fileName, 0)).start(); 
        } else { 
            // The request is stored on the activity so it outlives this task while the permission
            // dialog is open.
            bridge.activity.pendingImageUrl = imageData; bridge.activity.pendingImageName = fileName; 
            try { 
                // On Android 10 to 12, hasPermission is already true, so a request is only made on
                // 13 and later or below 10.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { 
                    bridge.activity.requestPermissions(new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 1002); 
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { 
                    bridge.activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002); 
                } 
            } catch (Exception e) {} 
        }
    }
}
