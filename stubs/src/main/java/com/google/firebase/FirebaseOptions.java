// Stand-in for Firebase: com.google.firebase.FirebaseOptions (+ Builder).
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId, projectId, apiKey;

    private FirebaseOptions(Builder b) { applicationId = b.applicationId; projectId = b.projectId; apiKey = b.apiKey; }

    public String getApplicationId() { return applicationId; }
    public String getProjectId() { return projectId; }
    public String getApiKey() { return apiKey; }

    public static final class Builder {
        private String applicationId, projectId, apiKey;

        public Builder setApplicationId(String id) { applicationId = id; return this; }
        public Builder setProjectId(String id) { projectId = id; return this; }
        public Builder setApiKey(String key) { apiKey = key; return this; }

        public FirebaseOptions build() {
            // A whitespace-only id passes here; the real build rejects it.
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
