/*
 * Forwards DataStore requests from the engine to the SDK's com.galvivo.DataStore singleton and
 * sends each result back through ICallEngine as a JSON string built by HivePlugin.createResponse
 * with the SDK's ResultAPI. executeNative is the dispatcher: it checks that an activity is
 * available, posts the chosen method onto that activity's UI thread and returns "" before the work
 * runs. Map-shaped results are serialized into a JSON string nested inside the response, so the
 * engine must parse that field a second time.
 */
package com.galvivo.plugin;

import android.text.TextUtils;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Bridge for com.galvivo.DataStore. Every call answers asynchronously through callEngine under the
 * caller's className, and each method returns "" immediately.
 */
public class DataStore {
    /**
     * Shared by all four callbacks; each response is routed to the className that made the
     * request.
     */
    private final ICallEngine callEngine;

    public DataStore(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    //set
    public String set(String className, JSONObject param) {
        String key = param.optString("key");
        String value = param.optString("value");
        String data = param.optString("data");
        // An empty or missing "data" selects the single key/value write; otherwise the bulk map
        // write is used and "key" and "value" are ignored.
        if (TextUtils.isEmpty(data)) {
            com.galvivo.DataStore.INSTANCE.set(key, value, new com.galvivo.DataStore.DataStoreSetListener() {
                @Override
                public void onDataStoreSet(@NotNull ResultAPI resultApi) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, param);
                    String responseString = jsonObject.toString();
                    callEngine.callEngine(className, responseString);
                }
            });
        } else {
            JSONObject json;
            try {
                // Malformed "data" becomes an empty object, so the SDK is asked to store an empty
                // map instead of the call failing.
                json = new JSONObject(data);
            } catch (Exception e) {
                json = new JSONObject();
            }

            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String mapKey = keys.next();
                // optString turns non-string values into their text form, so {"level":3} is stored
                // as "level" to "3".
                String mapValue = json.optString(mapKey);
                map.put(mapKey, mapValue);
            }

            com.galvivo.DataStore.INSTANCE.set(map, new com.galvivo.DataStore.DataStoreSetListener() {
                @Override
                public void onDataStoreSet(@NotNull ResultAPI resultApi) {
                    JSONObject jsonObject = HivePlugin.createResponse(resultApi, param);
                    String responseString = jsonObject.toString();
                    callEngine.callEngine(className, responseString);
                }
            });
        }
        return "";
    }

    //get
    public String get(String className, JSONObject param) {
        String key = param.optString("key");
        com.galvivo.DataStore.INSTANCE.get(key, new com.galvivo.DataStore.DataStoreGetListener() {
            @Override
            public void onDataStoreGet(@NotNull ResultAPI resultApi, @Nullable String data) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, param);
                // A null value leaves "data" out of the response, so the engine has to treat a
                // missing field as no stored data.
                if (null != data) {
                    try {
                        jsonObject.put("data", data);
                    } catch (Exception exception) {
                    }
                }
                String responseString = jsonObject.toString();
                callEngine.callEngine(className, responseString);
            }
        });
        return "";
    }

    //getMyData
    public String getMyData(String className, JSONObject param) {
        com.galvivo.DataStore.INSTANCE.getMyData(new com.galvivo.DataStore.DataStoreMyDataListener() {
            @Override
            public void onDataStoreMyData(@NotNull ResultAPI resultApi, @NotNull Map<String, String> map) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, param);
                JSONObject json = new JSONObject();
                try {
                    for (String key : map.keySet()) {
                        json.put(key, map.get(key));
                    }
                    // The map is stored as a serialized string rather than a nested object, so
                    // {"a":"1"} arrives as the string "{\"a\":\"1\"}".
                    jsonObject.put("myData", json.toString());
                } catch (Exception exception) {
                }
                String responseString = jsonObject.toString();
                callEngine.callEngine(className, responseString);
            }
        });

        return "";
    }

    //getUsersData
    public String getUsersData(String className, JSONObject param) {
        String key = param.optString("key");
        com.galvivo.DataStore.INSTANCE.getUsersData(key, new com.galvivo.DataStore.DataStoreUsersDataListener() {
            @Override
            public void onDataStoreUsersData(@NotNull ResultAPI resultApi, @Nullable String key, @NotNull Map<Long, String> map) {
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, param);
                JSONObject json = new JSONObject();
                try {
                    jsonObject.put("key", key);
                    for (Long usn : map.keySet()) {
                        String data = map.get(usn);
                        // User numbers become decimal string keys because JSON object keys must be
                        // strings, for example 12345 becomes "12345".
                        json.put(usn.toString(), data);
                    }
                    jsonObject.put("usersData", json.toString());
                } catch (Exception exception) {
                }
                String responseString = jsonObject.toString();
                callEngine.callEngine(className, responseString);
            }
        });
        return "";
    }

    //Runs the requested DataStore call on the UI thread
    public String executeNative(final String method, final String className, final JSONObject param) {
        // Without an initialized activity there is no UI thread to post to, so the request is
        // logged and dropped, and no callback is ever sent.
        if (!HiveActivity.INSTANCE.isActivityInitialized()) {
            com.galvivo.Logger.INSTANCE.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // The work is queued, so "" returns to the engine before any DataStore call starts;
        // results arrive later through callEngine.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A method name that matches none of the four branches does nothing, and the
                // engine receives no reply.
                if ("set".equals(method)) {
                    set(className, param);
                } else if ("get".equals(method)) {
                    get(className, param);
                } else if ("getMyData".equals(method)) {
                    getMyData(className, param);
                } else if ("getUsersData".equals(method)) {
                    getUsersData(className, param);
                }
            }
        });
        return "";
    }
}
