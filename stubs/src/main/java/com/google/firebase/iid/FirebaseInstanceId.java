// Stand-in for Firebase Instance ID: com.google.firebase.iid.FirebaseInstanceId.
// One random instance id per process; a token is derived from it, the app and the sender id, so it
// stays the same for the same sender within the process.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final Map<FirebaseApp, FirebaseInstanceId> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    /**
     * New in every process, unlike the real id, which persists across app restarts.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);

    private FirebaseInstanceId(FirebaseApp app) { this.app = app; }

    public static synchronized FirebaseInstanceId getInstance(FirebaseApp app) {
        FirebaseInstanceId iid = INSTANCES.get(app);
        if (iid == null) INSTANCES.put(app, iid = new FirebaseInstanceId(app));
        return iid;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("INVALID_PARAMETERS");
        String seed = id + "|" + app.getOptions().getApplicationId() + "|" + authorizedEntity + "|" + scope;
        return id + ":" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
