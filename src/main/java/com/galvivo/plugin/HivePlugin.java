package com.galvivo.plugin;

import com.galvivo.ResultAPI;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Shared by the plugin bridges.
 */
public class HivePlugin {

    /**
     * The answer to a plugin call: the call's own parameters (so the engine can route the answer)
     * and, when there is one, the result as "resultAPI".
     */
    public static JSONObject createResponse(ResultAPI result, JSONObject param) {
        JSONObject response = new JSONObject();
        try {
            if (param != null) {
                Iterator<String> keys = param.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    response.put(key, param.get(key));
                }
            }
            if (result != null) {
                // Put after the copied parameters, so a parameter named resultAPI is overwritten
                // by the result.
                response.put("resultAPI", result.toJson());
            }
        } catch (Exception e) {
            // On a JSON failure the keys copied so far are still returned.
            e.printStackTrace();
        }
        return response;
    }
}
