// Stand-in for the VK SDK's com.vk.sdk.api.VKApi: the users and friends method groups.
package com.vk.sdk.api;

public final class VKApi {
    private VKApi() {}

    public static Methods users() { return new Methods("users"); }
    public static Methods friends() { return new Methods("friends"); }

    public static final class Methods {
        private final String group;

        Methods(String group) { this.group = group; }

        public VKRequest get(VKParameters parameters) { return new VKRequest(group + ".get", parameters); }
    }
}
