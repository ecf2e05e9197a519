// Stand-in for the VK SDK's com.vk.sdk.api.VKResponse.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public JSONObject json;

    public VKResponse(JSONObject json) { this.json = json; }
}
