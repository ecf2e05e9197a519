/*
 * Bridges tracking requests into the analytics and configuration singletons. The static SendEvent
 * and SetEnable calls accept either a JSON string or a C2SModuleArgument. The string overloads
 * only parse the text with the inherited gson and then pass it to the object overloads, which
 * validate the input and return a C2SModuleError describing the outcome. Constructing an instance
 * takes a per-provider tracking configuration, rewrites each known provider section into an
 * @-keyed JSON form, and publishes it to ConfigurationImpl and to stored Property values. Instance
 * state is only an item pid and a market number, and the lifecycle hooks do nothing.
 */
package com.daldavel.module;

import android.content.Intent;
import android.util.Log;

import com.prilerex.hivecore.Logger;
import com.galvivo.analytics.AnalyticsImpl;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class C2SModuleTracker extends C2SModule {
    /**
     * Log tag used only by the constructor's debug message.
     */
    private static String TAG = "C2STracking";
    private static String TRACKING_UPDATE_CHECK = "trackingupdateeventcheck";
    /**
     * Item product id, set and read through setItemPid/getItemPid; null until set.
     */
    private String pid = null;
    /**
     * Market number, 0 until setCurrentMarket is called.
     */
    private int currentMarket = 0;

    /**
     * A null or empty string skips parsing and passes a null argument on, which the object
     * overload turns into an empty argument and then rejects because the event name is missing.
     * Malformed JSON returns InvalidJsonFormat carrying the parser's message, without reaching
     * AnalyticsImpl.
     */
    static public C2SModuleError SendEvent(String argument) {
        C2SModuleArgument obj = null;

        if (argument != null && argument.isEmpty() == false) {
            try {
                obj = gson.fromJson(argument, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SendEvent(obj , null);
    }

    /**
     * Same parsing rules as the one-argument string form, but the given handler is passed through
     * to the object overload.
     */
    static public C2SModuleError SendEvent(String argument, C2SModuleCompletionHandler callback) {
        C2SModuleArgument obj = null;

        if (argument != null && argument.isEmpty() == false) {
            try {
                obj = gson.fromJson(argument, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SendEvent(obj , callback);
    }

    static public C2SModuleError SendEvent(C2SModuleArgument argument) {
        return SendEvent(argument, null);
    }

    /**
     * Does the real work for every SendEvent overload: a null argument becomes an empty one, so
     * the missing-event check below covers it.
     */
    static public C2SModuleError SendEvent(C2SModuleArgument argument, C2SModuleCompletionHandler callback) {
        if (argument == null) {
            argument = new C2SModuleArgument();
        }

        if (callback == null) {
            callback = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.TrackingSendEvent, argument, error);
                }
            };
        }

        // The event name is required; when getString returns null, whether the key is absent or
        // the argument came from a null string, the call ends with InvalidArg before anything is
        // sent.
        String key = argument.getString("event");
        if (key == null) {
            return new C2SModuleError("Tracking event name is missing", C2SModuleError.Code.InvalidArg);
        }

        JSONObject revenueObj = null;
        // Without a revenue object a plain named event is sent; with one, only a revenue event is
        // built and sent, and the event name in key is not passed to AnalyticsImpl.
        if (argument.getObject("revenue") == null) {
            AnalyticsImpl.INSTANCE.sendEvent(key);
        } else {
            try {
                // The revenue value must be a nested C2SModuleArgument; any other type makes the
                // cast throw, which lands in the catch below.
                revenueObj = ((C2SModuleArgument)argument.getObject("revenue")).toJSONObject();
                AnalyticsImpl.AnalyticsRevenue r = new AnalyticsImpl.AnalyticsRevenue();
                // getString and getInt throw when title, description, itemCount, currency or price
                // is absent, so all five fields are mandatory; price is read and forwarded as text
                // rather than as a number.
                r.setTitle(revenueObj.getString("title"));
                r.setDescription(revenueObj.getString("description"));
                r.setItemCount(revenueObj.getInt("itemCount"));
                r.setCurrency(revenueObj.getString("currency"));
                r.setPrice(revenueObj.getString("price"));
                // transactionId is optional: isNull is true both when the key is missing and when
                // it holds JSON null, and in either case no reference id is set.
                if (revenueObj.isNull("transactionId") == false) {
                    r.setRefId(revenueObj.getString("transactionId"));
                }
                AnalyticsImpl.INSTANCE.sendRevenueEvent(r);
            } catch (Exception e) {
                // Any failure while reading or sending the revenue data, including an exception
                // thrown by sendRevenueEvent itself, is reported as this single InvalidArg error.
                return new C2SModuleError("Tracking revenue info is missing", C2SModuleError.Code.InvalidArg);
            }
        }

        // Reached once the event has been handed to AnalyticsImpl; the no-argument error object is
        // the success result.
        return new C2SModuleError();
    }

    /**
     * A null or empty string yields an empty argument, which the object overload rejects;
     * malformed JSON returns InvalidJsonFormat.
     */
    static public C2SModuleError SetEnable(String argument) {
        C2SModuleArgument obj = null;

        if (argument != null && argument.isEmpty() == false) {
            try {
                obj = gson.fromJson(argument, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetEnable(obj , null);
    }

    static public C2SModuleError SetEnable(String argument, C2SModuleCompletionHandler callback) {
        C2SModuleArgument obj = null;

        if (argument != null && argument.isEmpty() == false) {
            try {
                obj = gson.fromJson(argument, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return SetEnable(obj , callback);
    }

    static public C2SModuleError SetEnable(C2SModuleArgument argument) {
        return SetEnable(argument, null);
    }

    /**
     * Does the real work for every SetEnable overload; a null argument becomes an empty one and
     * fails the key check below.
     */
    static public C2SModuleError SetEnable(C2SModuleArgument argument, C2SModuleCompletionHandler callback) {
        if (argument == null) {
            argument = new C2SModuleArgument();
        }

        if (callback == null) {
            callback = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(C2SModuleApi.TrackingSetEnable, argument, error);
                }
            };
        }

        // check parameter is valid
        if (argument.keySet().size() == 0) {
            // An empty argument, which is also what a null or empty JSON string becomes, names no
            // provider, so the call fails with InvalidArg.
            return new C2SModuleError("Tracking module name is missing.", C2SModuleError.Code.InvalidArg);
        }

        boolean result = false;

        // Each key is a provider name and its value the enabled flag, so {"Adjust": false,
        // "Singular": true} makes two setEnableProvider calls, one per key. A throw inside the
        // loop propagates out, and providers already handled keep their new setting.
        Set<String> keys = argument.keySet();
        for (String name : keys) {
            result = argument.getBoolean(name);
            AnalyticsImpl.INSTANCE.setEnableProvider(name, result);
        }

        return new C2SModuleError();
    }

    /**
     * All setup happens here, once and synchronously; a null argument leaves the configuration
     * untouched.
     */
    public C2SModuleTracker(C2SModuleArgument trackingArg) {
        Log.d(TAG, "C2SModuleTracker create.");
        // setup tracker
        setTrackingArg(trackingArg);
    }

    private void setTrackingArg(C2SModuleArgument trackingArgument) {
        final String SINGULAR = "Singular";
        final String ADJUST = "Adjust";
        final String PARTYTRACK = "Partytrack";
        final String APPSFLYER = "AppsFlyer";
        JSONObject trackingJson = new JSONObject();
        JSONArray trackerArray = new JSONArray();
        JSONObject singularJson = new JSONObject();
        JSONObject adjJson = null;
        JSONObject partytrackJson = null;
        JSONObject appsflyerJson = null;

        if (trackingArgument == null) {
            return;
        }
        // The outer try guards the conversion and the publishing. Each provider section has its
        // own inner try, so an exception in one section is logged and the remaining providers are
        // still processed.
        try {
            trackingJson = trackingArgument.toJSONObject();

            try {
                JSONObject singularEventJson;
                JSONArray singularEventArray;
                // For Singular, apiKey becomes @id and secretKey becomes @key; keys absent from
                // the input are left out of the output.
                if (trackingJson.has(SINGULAR)) {
                    singularJson = new JSONObject();
                    singularJson.put("@name", SINGULAR);
                    JSONObject singularJsonTmp = trackingJson.optJSONObject(SINGULAR);

                    if (singularJsonTmp.has("apiKey")) {
                        singularJson.put("@id", singularJsonTmp.optString("apiKey"));
                    }
                    if (singularJsonTmp.has("secretKey")) {
                        singularJson.put("@key", singularJsonTmp.optString("secretKey"));
                    }
                    // Matching maps event names to provider event values. Each pair becomes an
                    // {"@name": name, "@value": value} entry in the event array, in the key
                    // iteration order of the map.
                    if (singularJsonTmp.has("Matching") && singularJsonTmp.optJSONObject("Matching") != null) {
                        singularEventJson = new JSONObject();
                        singularEventArray = new JSONArray();
                        JSONObject mapJson = singularJsonTmp.optJSONObject("Matching");

                        boolean defaultEventExist = false;
                        Iterator<String> mapKey = mapJson.keys();
                        while(mapKey.hasNext()) {
                            String eventName = mapKey.next();
                            JSONObject eventJson = new JSONObject();

                            eventJson.put("@name",eventName);
                            eventJson.put("@value", mapJson.optString(eventName));

                            if (eventName.equals("Install"))
                                defaultEventExist = true;

                            singularEventArray.put(eventJson);
                        }

                        //attempt to set default event if data missing
                        if ( !defaultEventExist ) {
                            // When Matching is present, Singular always ends up with an Install
                            // entry: if the map lacks one, Install with the lower-case value
                            // install is appended after the configured entries.
                            try {
                                JSONObject install = new JSONObject();

                                install.put("@name", "Install");
                                install.put("@value", "install");

                                singularEventArray.put(install);
                            }catch (Exception e) {
                                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Singular setting Install event exception : " + e.toString());
                            }
                        }

                        // Wrapping the array as events.event gives the shape {"events": {"event":
                        // [...]}} shared by all four providers.
                        singularEventJson.put("event", singularEventArray);
                        singularJson.put("events", singularEventJson);
                        Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, singularEventJson : " + singularEventJson.toString());
                    }
                } else {
                    singularJson = null;
                }
            } catch (Exception se){
                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Singular data parse exception : " + se.toString());
            }

            try {
                JSONObject adjEventJson;
                JSONArray adjEventArray;
                // Adjust takes only appToken, stored as @key, and gets no @id; its Matching
                // entries are copied as they are, with no default Install entry added.
                if (trackingJson.has(ADJUST)) {
                    adjJson = new JSONObject();
                    adjJson.put("@name", ADJUST);
                    JSONObject adjJsonTmp = trackingJson.optJSONObject(ADJUST);

                    if(adjJsonTmp.has("appToken")) {
                        adjJson.put("@key", adjJsonTmp.optString("appToken"));
                    }
                    if (adjJsonTmp.has("Matching") && adjJsonTmp.optJSONObject("Matching") != null) {
                        adjEventJson = new JSONObject();
                        adjEventArray = new JSONArray();
                        JSONObject mapJson = adjJsonTmp.optJSONObject("Matching");

                        Iterator<String> mapKey = mapJson.keys();
                        while(mapKey.hasNext()) {
                            String eventName = mapKey.next();
                            JSONObject eventJson = new JSONObject();

                            eventJson.put("@name",eventName);
                            eventJson.put("@value", mapJson.optString(eventName));

                            adjEventArray.put(eventJson);
                        }
                        adjEventJson.put("event", adjEventArray);
                        adjJson.put("events", adjEventJson);
                        Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, adjustEventJson : " + adjEventJson.toString());
                    }
                } else {
                    adjJson = null;
                }
            } catch (Exception ad){
                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Adjust data parse exception : " + ad.toString());
            }

            try {
                JSONObject partytrackEventJson;
                JSONArray partytrackEventArray;
                // For Partytrack, appID maps to @id and appKey to @key; as with Adjust, no default
                // Install entry is added.
                if (trackingJson.has(PARTYTRACK)) {
                    partytrackJson = new JSONObject();
                    partytrackJson.put("@name", PARTYTRACK);
                    JSONObject ptJsonTmp = trackingJson.optJSONObject(PARTYTRACK);

                    if (ptJsonTmp.has("appID")) {
                        partytrackJson.put("@id", ptJsonTmp.optString("appID"));
                    }
                    if (ptJsonTmp.has("appKey")) {
                        partytrackJson.put("@key", ptJsonTmp.optString("appKey"));
                    }
                    if (ptJsonTmp.has("Matching") && ptJsonTmp.optJSONObject("Matching") != null) {
                        partytrackEventJson = new JSONObject();
                        partytrackEventArray = new JSONArray();
                        JSONObject mapJson = ptJsonTmp.optJSONObject("Matching");

                        Iterator<String> mapKey = mapJson.keys();
                        while(mapKey.hasNext()) {
                            String eventName = mapKey.next();
                            JSONObject eventJson = new JSONObject();

                            eventJson.put("@name",eventName);
                            eventJson.put("@value", mapJson.optString(eventName));

                            partytrackEventArray.put(eventJson);
                        }
                        partytrackEventJson.put("event", partytrackEventArray);
                        partytrackJson.put("events", partytrackEventJson);
                        Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, partytrackEventJson : " + partytrackEventJson.toString());
                    }
                } else {
                    partytrackJson = null;
                }
            } catch (Exception pt){
                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, Partytrack data parse exception : " + pt.toString());
            }

            try {
                JSONObject appflyerEventJson;
                JSONArray adjEventArray;
                // AppsFlyer gets a fixed @id literal, takes its app id from the App Store id keys
                // below, and stores key as @key.
                if (trackingJson.has(APPSFLYER)) {
                    appsflyerJson = new JSONObject();
                    appsflyerJson.put("@name", APPSFLYER);
                    appsflyerJson.put("@id", "unused");

                    JSONObject afJsonTmp = trackingJson.optJSONObject(APPSFLYER);

                    // Both spellings of the App Store id key are checked independently, and each
                    // is copied under its own @-prefixed name, so input carrying both yields both.
                    if (afJsonTmp.has("itunesConnectAppId")) {
                        appsflyerJson.put("@itunesConnectAppId", afJsonTmp.optString("itunesConnectAppId"));
                    }
                    if (afJsonTmp.has("itunseConnectAppId")) {
                        appsflyerJson.put("@itunseConnectAppId", afJsonTmp.optString("itunseConnectAppId"));
                    }
                    if (afJsonTmp.has("key")) {
                        appsflyerJson.put("@key", afJsonTmp.optString("key"));
                    }
                    if (afJsonTmp.has("Matching") && afJsonTmp.optJSONObject("Matching") != null) {
                        appflyerEventJson = new JSONObject();
                        adjEventArray = new JSONArray();

                        JSONObject mapJson = afJsonTmp.optJSONObject("Matching");

                        boolean defaultEventExist = false;
                        Iterator<String> mapKey = mapJson.keys();
                        while(mapKey.hasNext()) {
                            String eventName = mapKey.next();
                            JSONObject eventJson = new JSONObject();

                            eventJson.put("@name",eventName);
                            eventJson.put("@value", mapJson.optString(eventName));

                            if (eventName.equals("Install")) {
                                defaultEventExist = true;
                            }

                            adjEventArray.put(eventJson);
                        }

                        //attempt to set default event if data missing
                        if ( !defaultEventExist ) {
                            // Same default as Singular, but here the appended value is Install
                            // with a capital I.
                            try {
                                JSONObject install = new JSONObject();

                                install.put("@name", "Install");
                                install.put("@value", "Install");

                                adjEventArray.put(install);
                            }catch (Exception e) {
                                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, AppsFlyer setting Install event exception : " + e.toString());
                            }
                        }
                        // Despite its name, adjEventArray here holds the AppsFlyer events.
                        appflyerEventJson.put("event", adjEventArray);
                        appsflyerJson.put("events", appflyerEventJson);
                        Logger.INSTANCE.v("[C2SModuleTracker] setTrackingArg, appsFlyerEventJson : " + appflyerEventJson.toString());

                    }
                } else {
                    appsflyerJson = null;
                }

            } catch (Exception af){
                Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, AppsFlyer data parse exception : " + af.toString());
            }

            // Publishing runs in the fixed order Singular, Adjust, PartyTrack, AppsFlyer, which is
            // also the order in the tracker array. Each built provider is registered with
            // ConfigurationImpl under its name and stored in Property under trackerSDKV1 plus that
            // name, e.g. trackerSDKV1Singular.
            if (singularJson != null) {
                trackerArray.put(singularJson);
                ConfigurationImpl.INSTANCE.setProvidersWithTracker("Singular", singularJson.toString());
                Property.Companion.getINSTANCE().setValue("trackerSDKV1" + "Singular", singularJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, singularJson : " + singularJson.toString());
            }

            if (adjJson != null) {
                trackerArray.put(adjJson);
                ConfigurationImpl.INSTANCE.setProvidersWithTracker("Adjust", adjJson.toString());
                Property.Companion.getINSTANCE().setValue("trackerSDKV1" + "Adjust", adjJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, adjustJson : " + adjJson.toString());
            }

            if (partytrackJson != null) {
                trackerArray.put(partytrackJson);
                // The name used for registering and storing is PartyTrack with a capital T, while
                // the input section is read from Partytrack, so the stored key is
                // trackerSDKV1PartyTrack.
                ConfigurationImpl.INSTANCE.setProvidersWithTracker("PartyTrack",partytrackJson.toString());
                Property.Companion.getINSTANCE().setValue("trackerSDKV1" + "PartyTrack", partytrackJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, partytrackJson : " + partytrackJson.toString());
            }

            if (appsflyerJson != null) {
                trackerArray.put(appsflyerJson);
                ConfigurationImpl.INSTANCE.setProvidersWithTracker("AppsFlyer",appsflyerJson.toString());
                Property.Companion.getINSTANCE().setValue("trackerSDKV1" + "AppsFlyer",appsflyerJson.toString(), Property.PropertySaveOption.SaveEmptyString);
                Logger.INSTANCE.d("[C2SModuleTracker] setTrackingArg, appsFlyerJson : " + appsflyerJson.toString());
            }

            // setTrackers receives the array even when no provider section was present, in which
            // case it is empty. The call is skipped only when an exception escapes to the outer
            // catch.
            ConfigurationImpl.INSTANCE.setTrackers(trackerArray);

        } catch (Exception e){
            // Reached when toJSONObject or a publishing call throws. Nothing after the failing
            // step is published, and the constructor still completes normally.
            Logger.INSTANCE.w("[C2SModuleTracker] setTrackingArg, exception : " + e.toString());
        }
    }

    // Setter, Getter
    public void setItemPid(String _pid) {
        this.pid = _pid;
    }
    public String getItemPid() {
        return this.pid;
    }

    public void setCurrentMarket(int market) {
        this.currentMarket = market;
    }
    public int getCurrentMarket() {
        return this.currentMarket;
    }

    /**
     * Lifecycle and activity hooks required by C2SModule do nothing in this module; all tracking
     * work happens in the constructor and the static calls.
     */
    @Override
    public void onDestroyInternal() {

    }

    @Override
    public void onPauseInternal() {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntentInternal(Intent intent) {

    }

    @Override
    public void onRestartInternal() {

    }

    @Override
    public void onResumeInternal() {

    }

    @Override
    public void onStartInternal() {

    }

    @Override
    public void onStopInternal() {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {

    }

    /**
     * Does nothing; the pid and market values set on this instance are not cleared here.
     */
    public void reset() {

    }

    /**
     * Permission results are ignored by this module.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

}
