// Stand-in for the VK SDK's com.vk.sdk.api.VKParameters: a request's parameters.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {}
