/*
 * Routes engine calls to the com.galvivo.UserEngagement API by method name. setEngagementReady
 * answers synchronously with a JSON response string. setEngagementHandler registers a listener on
 * the UI thread of the most recent HiveActivity, and that listener pushes each engagement event
 * back through ICallEngine to the caller's target object.
 */
package com.galvivo.plugin;

import android.util.Log;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagement {
    private ICallEngine callEngine;

    public UserEngagement(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    public String setEngagementReady(String targetObject, final JSONObject jsonParam) {
        // optBoolean yields false when the key is missing or not a boolean, so an absent flag
        // means not ready.
        Boolean isReady = jsonParam.optBoolean("isReady");
        ResultAPI result = com.galvivo.UserEngagement.setEngagementReady(isReady);
        JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
        String resJsonParamString = resJsonParam.toString();
        return resJsonParamString;
    }

    public String setEngagementHandler(String targetObject, final JSONObject jsonParam) {
        final String targetObjectParam = targetObject;
        com.galvivo.UserEngagement.setEngagementListener(new com.galvivo.UserEngagement.EngagementListener() {
            @Override
            public void onEngagement(ResultAPI result, com.galvivo.UserEngagement.EngagementEventType engagementEventType, JSONObject param) {
                JSONObject resJsonParam = HivePlugin.createResponse(result, jsonParam);
                try {
                    // The enum constant name, such as a value's name() string, identifies the
                    // event to the engine.
                    resJsonParam.put("engagementEventType", engagementEventType.name());
                    resJsonParam.put("param", param);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String resJsonParamString = resJsonParam.toString();
                callEngine.callEngine(targetObjectParam, resJsonParamString);
            }
        });
        // The empty return only acknowledges registration; events arrive later through callEngine.
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("setEngagementReady".equals(method)) {
            return setEngagementReady(targetObject, jsonParam);
        } else {
            // Without an activity there is no UI thread to post to, so the request is dropped.
            if (HiveActivity.getRecentActivity() == null) {
                Log.e("Plugin", "HiveActivity.getRecentActivity() == null");
                com.galvivo.base.Logger.log("Plugin", "HiveActivity.getRecentActivity() == null");
                return "";
            }
            // Runs asynchronously, so this method returns before the handler is registered.
            HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any other method name is silently ignored.
                    if ("setEngagementHandler".equals(method)) {
                        setEngagementHandler(targetObject, jsonParam);
                    }
                }
            });
            return "";
        }
    }
}
