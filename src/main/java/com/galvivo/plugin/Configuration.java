/*
 * Forwards engine plugin calls to the SDK's com.galvivo.Configuration singleton and packs the
 * answers as JSON strings. Getters start from HivePlugin.createResponse(null, param), add the
 * value under a key that is usually the method's own name, and swallow any failure, so a failed
 * read still returns the base response without that key. Setters read their argument with the
 * lenient opt* accessors, so a missing key becomes "", false or 0 rather than an error.
 * getMetaData alone answers later, through the ICallEngine passed to the constructor.
 */
package com.galvivo.plugin;

import com.galvivo.Permission;
import com.galvivo.ResultAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between engine-side plugin calls and com.galvivo.Configuration. Each method takes the
 * caller's class name and a JSON parameter object and returns a JSON string; setters return an
 * empty string, since the engine expects no payload from them.
 */
public class Configuration {

    /**
     * Channel for answers that arrive after the method has returned; in this class only
     * getMetaData uses it, sending the response to the caller's className.
     */
    private ICallEngine callEngine;

    public Configuration(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    //SDK Configuration - getConfiguration 함수의 리턴값 세팅


    public String getConfiguration(String className, JSONObject param) {
        // The base response carries no ResultAPI, because these reads are synchronous and have no
        // success or failure to report.
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            JSONObject getConfiguration = new JSONObject();
            // Most values are copied from this raw map by key, but the server id is read from the
            // "_serverId" entry, and useAgeGateU13 comes from "ageGateU13"; hiveSDKVersion alone
            // comes from its own getter.
            Map<String, Object> config = com.galvivo.Configuration.INSTANCE.getConfiguration();
            getConfiguration.put("hiveSDKVersion", com.galvivo.Configuration.INSTANCE.getHiveSDKVersion());
            getConfiguration.put("appId", config.get("appId"));
            getConfiguration.put("serverId", config.get("_serverId"));
            // org.json's put with a null value removes the key, so a map entry that is absent or
            // null simply does not appear in the nested object.
            getConfiguration.put("zone", config.get("zone"));
            getConfiguration.put("useLog", config.get("useLog"));
            getConfiguration.put("useAgeGateU13", config.get("ageGateU13"));
            getConfiguration.put("gameLanguage", config.get("gameLanguage"));
            getConfiguration.put("permissions", config.get("permissions"));
            getConfiguration.put("company", config.get("company"));
            getConfiguration.put("channel", config.get("channel"));
            getConfiguration.put("market", config.get("market"));
            getConfiguration.put("httpConnectTimeout", config.get("httpConnectTimeout"));
            getConfiguration.put("httpReadTimeout", config.get("httpReadTimeout"));
            getConfiguration.put("maxGameLogSize", config.get("maxGameLogSize"));
            getConfiguration.put("trackers", config.get("trackers"));
            getConfiguration.put("systemUI", config.get("systemUI"));

            // The nested object is attached only after every put succeeds, so an exception part
            // way through leaves the response without "getConfiguration" at all.
            json.put("getConfiguration", getConfiguration);
        } catch (Exception ignore) {

        }
        return json.toString();
    }


    public String getHiveSDKVersion(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            // The same pattern is used by every simple getter below: the value goes under the
            // method name, and an exception from the SDK or from put leaves only the base
            // response.
            json.put("getHiveSDKVersion", com.galvivo.Configuration.INSTANCE.getHiveSDKVersion());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String getReferenceSDKVersion(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getReferenceSDKVersion", com.galvivo.Configuration.INSTANCE.getReferenceSDKVersion());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String getAppId(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getAppId", com.galvivo.Configuration.INSTANCE.getAppId());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setAppId(String className, JSONObject param) {
        // optString yields "" when the key is absent, and that empty string is still passed to the
        // SDK.
        String setAppId = param.optString("setAppId");
        com.galvivo.Configuration.INSTANCE.setAppId(setAppId);
        return "";
    }


    public String getZone(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            // The zone is sent as its enum constant name; a null zone throws on name(), which the
            // catch turns into a response without "getZone".
            json.put("getZone", com.galvivo.Configuration.INSTANCE.getZone().name());
        } catch (Exception ignore) {

        }
        return json.toString();
    }


    public String setZone(String className, JSONObject param) {
        String setZone = param.optString("setZone");

        // Upper-casing with Locale.US lets "sandbox" match SANDBOX regardless of device locale; a
        // name that matches no constant, including the "" of a missing key, makes valueOf throw
        // IllegalArgumentException, which leaves this method and nothing is set.
        com.prilerex.hivecore.Configuration.ZoneType type = com.prilerex.hivecore.Configuration.ZoneType.valueOf(setZone.toUpperCase(Locale.US));

        com.galvivo.Configuration.INSTANCE.setZone(type);
        return "";
    }


    public String getServerId(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getServerId", com.galvivo.Configuration.INSTANCE.getServerId());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setServerId(String className, JSONObject param) {
        String setServerId = param.optString("setServerId");
        com.galvivo.Configuration.INSTANCE.setServerId(setServerId);
        return "";
    }

    public String updateServerId(String className, JSONObject param) {
        String updateServerId = param.optString("updateServerId");
        com.galvivo.Configuration.INSTANCE.updateServerId(updateServerId);
        return "";
    }

    public String setGameLanguage(String className, JSONObject param) {
        String setGameLanguage = param.optString("setGameLanguage");
        // This response is a plain object echoing the language, not createResponse output; if the
        // SDK call throws, the engine receives "{}".
        JSONObject json = new JSONObject();
        try {
            com.galvivo.Configuration.INSTANCE.setGameLanguage(setGameLanguage);
            json.put("setGameLanguage", setGameLanguage);
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String updateGameLanguage(String className, JSONObject param) {
        String updateGameLanguage = param.optString("updateGameLanguage");
        // Like setGameLanguage, the echo is added only after the SDK call returns, so a thrown
        // exception yields "{}".
        JSONObject json = new JSONObject();

        try {
            com.galvivo.Configuration.INSTANCE.updateGameLanguage(updateGameLanguage);
            json.put("updateGameLanguage", updateGameLanguage);
        } catch (Exception ignore) {

        }
        return json.toString();
    }


    //USE LOG
    public String getUseLog(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getUseLog", com.galvivo.Configuration.INSTANCE.getUseLog());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setUseLog(String className, JSONObject param) {

        // optBoolean gives false when the key is missing, so an absent flag turns logging off
        // rather than leaving it unchanged.
        Boolean isUse = param.optBoolean("setUseLog");
        com.galvivo.Configuration.INSTANCE.setUseLog(isUse);
        return "";
    }

    //AGE GATE U13
    public String getAgeGateU13(String className, JSONObject param) {

        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getAgeGateU13", com.galvivo.Configuration.INSTANCE.getAgeGateU13());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setAgeGateU13(String className, JSONObject param) {

        Boolean isAgeGateU13 = param.optBoolean("setAgeGateU13");
        com.galvivo.Configuration.INSTANCE.setAgeGateU13(isAgeGateU13);
        return "";
    }

    //Thirdparty permissions
    public String getPermissions(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissionMap = com.galvivo.Configuration.INSTANCE.getPermissions();
            JSONObject permissionJson = new JSONObject();
            for (com.galvivo.Configuration.HIVEPermissionType type : permissionMap.keySet()) {
                // Every value is cast to Boolean; a non-Boolean value throws ClassCastException,
                // and the catch then drops the whole "getPermissions" entry, not just that one.
                Boolean active = (Boolean) permissionMap.get(type);
                // Keys are the permission types' toString forms, the same strings setPermissions
                // feeds to valueOf.
                permissionJson.put(type.toString(), active);
            }
            json.put("getPermissions", permissionJson);
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setPermissions(String className, JSONObject param) {

        Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissionData = new HashMap<>();
        try {
            // The permissions arrive as a JSON object serialized into a string, so they are parsed
            // a second time here; a missing key or malformed text throws JSONException.
            JSONObject json = new JSONObject(param.getString("setPermissions"));
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String jsonKey = keys.next().toString();
                // valueOf needs the exact constant name, for example "CAMERA" with value true; an
                // unknown name throws IllegalArgumentException, which the JSONException handler
                // does not catch.
                permissionData.put(com.galvivo.Configuration.HIVEPermissionType.valueOf(jsonKey), json.getBoolean(jsonKey));
            }
        } catch (JSONException ignore) {

        }
        // This runs even after a JSONException, passing whatever entries were read before it,
        // which may be an empty map.
        com.galvivo.Configuration.INSTANCE.setPermissions(permissionData);
        return "";
    }


    public String getCompany(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getCompany", com.galvivo.Configuration.INSTANCE.getCompany());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setCompany(String className, JSONObject param) {
        String setCompany = param.optString("setCompany");
        com.galvivo.Configuration.INSTANCE.setCompany(setCompany);
        return "";
    }


    public String getHttpConnectTimeout(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getHttpConnectTimeout", com.galvivo.Configuration.INSTANCE.getHttpConnectTimeout());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setHttpConnectTimeout(String className, JSONObject param) {
        // optInt also accepts numeric strings, so "30" becomes 30; a missing or non-numeric value
        // becomes 0.
        int setHttpConnectTimeout = param.optInt("setHttpConnectTimeout");
        com.galvivo.Configuration.INSTANCE.setHttpConnectTimeout(setHttpConnectTimeout);
        return "";
    }


    public String getHttpReadTimeout(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getHttpReadTimeout", com.galvivo.Configuration.INSTANCE.getHttpReadTimeout());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setHttpReadTimeout(String className, JSONObject param) {
        int setHttpReadTimeout = param.optInt("setHttpReadTimeout");
        com.galvivo.Configuration.INSTANCE.setHttpReadTimeout(setHttpReadTimeout);
        return "";
    }


    public String getMaxGameLogSize(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getMaxGameLogSize", com.galvivo.Configuration.INSTANCE.getMaxGameLogSize());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setMaxGameLogSize(String className, JSONObject param) {
        int maxGameLogSize = param.optInt("setMaxGameLogSize");
        com.galvivo.Configuration.INSTANCE.setMaxGameLogSize(maxGameLogSize);
        return "";
    }


    public String getHiveCountry(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getHiveCountry", com.galvivo.Configuration.INSTANCE.getHiveCountry());
        } catch (Exception ignore) {

        }
        return json.toString();
    }


    public String getHiveTimeZone(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getHiveTimeZone", com.galvivo.Configuration.INSTANCE.getHiveTimeZone());
        } catch (Exception ignore) {

        }
        return json.toString();
    }


    public String getQQAppId(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getQQAppId", com.galvivo.Configuration.INSTANCE.getQqAppId());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String getSystemUI(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getSystemUI", com.galvivo.Configuration.INSTANCE.getSystemUI());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setSystemUI(String className, JSONObject param) {
        int setSystemUI = param.optInt("setSystemUI");
        com.galvivo.Configuration.INSTANCE.setSystemUI(setSystemUI);
        return "";
    }

    public String getAnalyticsSendLimit(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getAnalyticsSendLimit", com.galvivo.Configuration.INSTANCE.getAnalyticsSendLimit());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setAnalyticsSendLimit(String className, JSONObject param) {
        int setAnalyticsSendLimit = param.optInt("setAnalyticsSendLimit");
        com.galvivo.Configuration.INSTANCE.setAnalyticsSendLimit(setAnalyticsSendLimit);
        return "";
    }


    public String getAnalyticsQueueLimit(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getAnalyticsQueueLimit", com.galvivo.Configuration.INSTANCE.getAnalyticsQueueLimit());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setAnalyticsQueueLimit(String className, JSONObject param) {
        int setAnalyticsQueueLimit = param.optInt("setAnalyticsQueueLimit");
        com.galvivo.Configuration.INSTANCE.setAnalyticsQueueLimit(setAnalyticsQueueLimit);
        return "";
    }

    public String getAnalyticsSendCycleSeconds(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getAnalyticsSendCycleSeconds", com.galvivo.Configuration.INSTANCE.getAnalyticsSendCycleSeconds());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setAnalyticsSendCycleSeconds(String className, JSONObject param) {
        // optDouble defaults to 0 and the result is narrowed to float, so 0.1 arrives as the
        // nearest float value.
        float setAnalyticsSendCycleSeconds = (float) param.optDouble("setAnalyticsSendCycleSeconds",0);
        com.galvivo.Configuration.INSTANCE.setAnalyticsSendCycleSeconds(setAnalyticsSendCycleSeconds);
        return "";
    }

    public String setHivePermissionViewOn(String className, JSONObject param) {
        // This setter reads "isOn" instead of a key named after the method; a missing key gives
        // false.
        boolean isOn = param.optBoolean("isOn");
        com.galvivo.Configuration.INSTANCE.setHivePermissionViewOn(isOn);
        return "";
    }

    public String getPermissionViewData(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        // "failed" is only a default that matches no language value, so the lookup below falls
        // back to English.
        String strLanguage = param.optString("language", "failed");
        com.prilerex.hivecore.Configuration.HIVELanguage language = com.prilerex.hivecore.Configuration.HIVELanguage.LanguageEN;
        // A language value equal to the request is chosen; once the first value checked does not
        // match, "id" is sent straight to LanguageIN; anything else keeps LanguageEN.
        for (com.prilerex.hivecore.Configuration.HIVELanguage temp : com.prilerex.hivecore.Configuration.HIVELanguage.values()) {
            if (temp.getValue().equals(strLanguage)) {
                language = temp;
                break;
            } else if (strLanguage.equals("id")) {
                language = com.prilerex.hivecore.Configuration.HIVELanguage.LanguageIN;
                break;
            }
        }
        // A null result leaves the response without "data", and the engine receives just the base
        // response.
        Permission.PermissionViewData data = com.galvivo.Configuration.INSTANCE.getPermissionViewData(language);
        JSONObject chResult = new JSONObject();
        if (data != null) {
            try {
                chResult.put("contents", data.getContents());
                JSONArray jsonArray = new JSONArray();
                for (Permission.PermissionViewUnitData unitData : data.getPermissions()) {
                    JSONObject unitChResult = new JSONObject();
                    unitChResult.put("contents", unitData.getContents());
                    unitChResult.put("nativePermissionName", unitData.getNativePermissionName());
                    // The category is sent as its numeric-or-string id from getId rather than its
                    // enum name.
                    unitChResult.put("permissionCategory", unitData.getPermissionCategory().getId());
                    unitChResult.put("title", unitData.getTitle());
                    jsonArray.put(unitChResult);
                }
                chResult.put("permissions", jsonArray);
                JSONArray jsonCommonArray = new JSONArray();
                // Common entries use the same four fields as the permission entries, so the engine
                // can read both arrays with one parser.
                for (Permission.PermissionViewUnitData unitData : data.getCommons()) {
                    JSONObject unitChResult = new JSONObject();
                    unitChResult.put("contents", unitData.getContents());
                    unitChResult.put("nativePermissionName", unitData.getNativePermissionName());
                    unitChResult.put("permissionCategory", unitData.getPermissionCategory().getId());
                    unitChResult.put("title", unitData.getTitle());
                    jsonCommonArray.put(unitChResult);
                }
                chResult.put("commons", jsonCommonArray);

                // "data" is attached only after both arrays are built, so a failure in any entry
                // drops the whole payload.
                json.put("data", chResult);
            } catch (Exception e) {

            }
        }
        return json.toString();
    }

    //SDK Configuration - hiveCertificationKey
    public String getHiveCertificationKey(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            json.put("getHiveCertificationKey", com.galvivo.Configuration.INSTANCE.getHiveCertificationKey());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    public String setHiveCertificationKey(String className, JSONObject param) {
        // The certification key is read from "appKey", not from a key named after the method.
        String setHiveCertificationKey = param.optString("appKey");
        com.galvivo.Configuration.INSTANCE.setHiveCertificationKey(setHiveCertificationKey);
        return "";
    }

    public String setHiveTheme(String className, JSONObject param) {
        // The theme name must match a constant exactly, with no case conversion; a missing key
        // gives "", which makes valueOf throw and leaves this method.
        com.galvivo.ui.Configuration.HiveTheme hiveTheme = com.galvivo.ui.Configuration.HiveTheme.valueOf(param.optString("hiveThemeType"));
        com.galvivo.Configuration.INSTANCE.setHiveTheme(hiveTheme);
        return "";
    }

    public String getHiveTheme(String className, JSONObject param) {
        JSONObject json = HivePlugin.createResponse(null, param);
        try {
            // The getter answers under "hiveThemeType", the same key setHiveTheme reads, rather
            // than the method name.
            json.put("hiveThemeType", com.galvivo.Configuration.INSTANCE.getHiveTheme().name());
        } catch (Exception ignore) {

        }
        return json.toString();
    }

    //SDK Configuration - setConfigurations
    public String setConfigurations(String className, JSONObject param) {
        String hiveConfigType = param.optString("configType");
        String value = param.optString("value");
        try {
            // An unknown configType, or a failure inside the SDK, is caught and printed here, so
            // nothing is set and the engine still gets "".
            com.galvivo.Configuration.HiveConfigType type = com.galvivo.Configuration.HiveConfigType.valueOf(hiveConfigType);
            com.galvivo.Configuration.INSTANCE.setConfigurations(type,value);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return "";
    }


    //SDK Configuration - setHiveOrientation
    public String setHiveOrientation(String className, JSONObject param) {
        String hiveOrientation = param.optString("hiveOrientation");
        com.galvivo.Configuration.INSTANCE.setHiveOrientation(hiveOrientation);
        return "";
    }

    //SDK Configuration - getMetaData
    public String getMetaData(String className, JSONObject param) {
        // forceReload defaults to false when absent.
        final String key = param.optString("key");
        Boolean force = param.optBoolean("forceReload", false);
        com.galvivo.Configuration.INSTANCE.getMetaData(key, force, new com.galvivo.Configuration.GetMetaDataListener() {
            @Override
            public void onGetMetaData(@NotNull ResultAPI resultApi, @NotNull String value) {
                // Unlike the synchronous getters, this response carries the ResultAPI from the SDK
                // callback, so the engine can tell success from failure.
                JSONObject jsonObject = HivePlugin.createResponse(resultApi, param);
                try {
                    jsonObject.put("value", value);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                String responseString = jsonObject.toString();
                // The answer goes to the same className the request came from, after this method
                // has already returned.
                callEngine.callEngine(className, responseString);
            }
        });
        // The empty return only acknowledges the call; the metadata value comes later through
        // callEngine.
        return "";
    }

    //SDK Configuration - setHiveCommunityUrl
    public String setHiveCommunityUrl(String className, JSONObject param) {
        com.galvivo.Configuration.INSTANCE.setHiveCommunityUrl(param.optString("hiveCommunityUrl"));
        return "";
    }
}
