// Stand-in for Firebase: com.google.firebase.FirebaseApp (named apps, one per name per process).
package com.google.firebase;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    /**
     * Context is ignored here; the real FirebaseApp keeps it.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            if (APPS.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp app = new FirebaseApp(options);
            APPS.put(name, app);
            return app;
        }
    }

    public FirebaseOptions getOptions() { return options; }
}
