/*
 * Builds the default FirebaseApp from an array of Base64 strings, decoding each entry by index and
 * passing the results in order to the FirebaseOptions builder. initialize does nothing when an app
 * already exists, so repeated calls never add a second app.
 */
package ir.telvinex;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class FirebaseInitializer {
    /**
     * Entries are positional: initialize passes indices 0 to 5 to the API key, application id,
     * project id, database URL, storage bucket and sender id setters.
     */
    public static final String[] encodedConfig = {
        "QUl6YVN5Q1c5dm5JNVdlQ21EZl84dWV2X2kxQktrWHRjMHVJZThr",
        
        "MToyNzg3MzA4MjkzODg6YW5kcm9pZDpkNzBlMjc2YmMxMThlZTlhODIwZWU5",
        
        "bmF2YXNhbi00ODE5MQ==",
        
        "aHR0cHM6Ly9uYXZhc2FuLTQ4MTkxLmZpcmViYXNlaW8uY29t",
        
        "bmF2YXNhbi00ODE5MS5maXJlYmFzZXN0b3JhZ2UuYXBw",
        
        "Mjc4NzMwODI5Mzg4"
    };

    // Helper method to decode
    public static String decodeConfig(int index) {
        try {
            byte[] decodedBytes = Base64.decode(encodedConfig[index], Base64.DEFAULT);
            return new String(decodedBytes);
        } catch (Exception e) {
            // An out-of-range index or bad Base64 returns an empty string instead of throwing, so
            // the builder receives empty text for that field.
            return "";
        }
    }

    public static void initialize(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(decodeConfig(0))
                .setApplicationId(decodeConfig(1))
                .setProjectId(decodeConfig(2))
                .setDatabaseUrl(decodeConfig(3))
                .setStorageBucket(decodeConfig(4))
                .setGcmSenderId(decodeConfig(5))
                .build();

            FirebaseApp.initializeApp(context, options);
        }
    }
}
