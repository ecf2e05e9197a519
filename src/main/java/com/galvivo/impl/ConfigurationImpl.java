/*
 * Holds the SDK's process-wide settings in one shared instance and fills them from the raw
 * resource "hive_config", read as XML into JSON, where each key under "properties" feeds one
 * field. Every setter marks its key in mapChangedByAPI, and parseXmlConfigurationFile only
 * overwrites keys that are still unmarked, so values set in code survive a later re-parse of the
 * file. Country, time zone and game language live instead in the shared Property store and are
 * cached in fields after the first read. setHiveLanguage maps a raw language code onto a supported
 * code, persists it and switches the resource locale, while the nested HiveTimeZone wraps a JSON
 * object of zone fields for storage as text. Configuration.getContext() must return a context
 * before parsing or app-id lookup can do anything.
 */
package com.galvivo.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvivo.Analytics;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationImpl {

    /**
     * Returned by getHiveCountry when the store holds no country, and then cached exactly like a
     * real value.
     */
    public static final String HIVE_COUNTRY_DEFAULT = "UNKNOWN";

    /**
     * Built when the class loads, so the constructor's parse uses whatever context Configuration
     * holds at that moment; with none set it logs, returns false, and the field initializers below
     * stay in force until parseXmlConfigurationFile() is called again.
     */
    private static final ConfigurationImpl configurationImpl = new ConfigurationImpl();

    /**
     * Returns the instance created at class load; the constructor is public, so any other instance
     * built with it has its own flags and its own parse.
     */
    public static ConfigurationImpl getInstance() {
        return configurationImpl;
    }

    /**
     * Null until first read: getAppId fills it with the package name once a context exists, and a
     * successful parse replaces it with the file's "appId" when one is given.
     */
    private String appId = null;
    /**
     * The initializers on these fields only hold until a successful parse, which applies its own
     * fallbacks for keys absent from the file, e.g. zone SANDBOX, useLog true and maxGameLogSize
     * 10 rather than REAL, false and 50.
     */
    private Configuration.ZoneType zone = Configuration.ZoneType.REAL;
    private String serverId = "";
    private String qqAppId = "";
    private String vkAppId = "";
    private String wechatAppId = "";
    private String wechatAppSecret = "";
    private String wechatPaymentKey = "";
    private String googleServerClientId = "";
    private Boolean useLog = false;
    private Boolean usePush = true;
    /**
     * Starts empty, so getUseCustomUI(type) answers false for every type until a parse or
     * setUseCustomUI fills it.
     */
    private Map<Configuration.HIVECustomUIType, Object> hiveCustomUI = new HashMap<Configuration.HIVECustomUIType, Object>();
    /**
     * Stored as given, negatives included; getSystemUI reports anything below zero as 0.
     */
    private int systemUI = 0;
    private Map<Configuration.HIVEPermissionType, Object> hivePermissions = new HashMap<Configuration.HIVEPermissionType, Object>();
    private String company = "C2S";
    private String channel = "HIVE";
    private String market = "GO";
    private int httpConnectTimeout = 10; //default
    private int httpReadTimeout = 15; //default
    private int maxGameLogSize = 50; //default
    private List<Analytics.Tracker> trackers = new ArrayList<>();
    /**
     * Null means the file has no "facebookPermissions" entry, which the parse keeps distinct from
     * an empty list for an entry without values.
     */
    private List<String> facebookPermissions = null;

    /**
     * Maps each ConfigKeys string to whether a setter has written that key; the parse skips a key
     * whose flag is true. Every key the parse checks must be present here, because the Boolean
     * from get is unboxed and a missing entry would throw, abort the remaining keys and make the
     * parse return false.
     */
    private Map<String, Boolean> mapChangedByAPI;

    /**
     * Each string serves three roles: the element name under "properties" in the config file, the
     * flag key in mapChangedByAPI, and the key in the map built by toMap. TRACKER names the child
     * element inside "trackers".
     */
    private enum ConfigKeys {
        APP_ID("appId"),
        SERVER_ID("serverId"),
        ZONE("zone"),
        USE_LOG("useLog"),
        USE_PUSH("usePush"),
        COMPANY("company"),
        CHANNEL("channel"),
        MARKET("market"),
        GAME_LANGUAGE("gameLanguage"),
        PERMISSIONS("permissions"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        TRACKERS("trackers"),
        TRACKER("tracker"),
        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        USE_CUSTOM_UI("useCustomUI"),
        SIGN_IN("signin"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount"),
        SYSTEM_UI("systemUI"),
        FACEBOOK_PERMISSIONS("facebookPermissions");

        private String value;
        ConfigKeys(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
    };

    /**
     * The flag table has to exist before parsing, since the parse reads a flag for every key; with
     * all flags false the file's values and fallbacks are applied to every field.
     */
    public ConfigurationImpl() {
        //초기화
        resetTableForChangedValueByAPI();
        parseXmlConfigurationFile();
    }

    /**
     * Builds a text report of linked SDK versions, "Facebook SDK=..." and "Google Play Service
     * SDK=..." joined by a newline, leaving out a part whose version can't be obtained; with both
     * missing the result is an empty string. Each do-while(false) block is a breakable section, so
     * a break skips only that SDK.
     */
    public String getReferenceSDKVersion() {
        StringBuffer sbResult = new StringBuffer();

        String strGoogleServicesVersion = null;
        String strFacebookVersion = null;

        // Facebook
        do {
            // Calls the Facebook SDK's static getSdkVersion through reflection, so no compile-time
            // link to that library is needed; a null result skips the Facebook part.
            Object objVersion = Android.invokeStaticMethod(
                    "com.facebook.FacebookSdk",
                    "getSdkVersion",
                    null
            );
            if (objVersion == null) {
                break;
            }

            strFacebookVersion = (String) objVersion;

            sbResult.append("Facebook SDK=").append(strFacebookVersion);

        } while (false);

        // Google Service
        do {
            try {
                Context context = Configuration.getContext();
                PackageManager pm = context.getPackageManager();
                String strPkgName = context.getPackageName();
                // Any exception here, such as a missing package entry or a null metaData bundle,
                // is swallowed and leaves the version null, which skips the Google part.
                ApplicationInfo info = pm.getApplicationInfo(strPkgName, PackageManager.GET_META_DATA);

                // Bundle.getInt returns 0 when the key is absent from a present bundle, so in that
                // case the report reads "Google Play Service SDK=0".
                int intVersion = info.metaData.getInt("com.google.android.gms.version");
                strGoogleServicesVersion = String.valueOf(intVersion);
            } catch (Exception e) {
            }

            if (strGoogleServicesVersion == null) {
                break;
            }

            if (strGoogleServicesVersion.length() <= 0) {
                break;
            }

            // The newline is added only after a Facebook entry, so a lone Google entry has no
            // leading separator.
            if (strFacebookVersion != null) {
                sbResult.append("\n");
            }

            sbResult.append("Google Play Service SDK=").append(strGoogleServicesVersion);

        } while (false);

        return sbResult.toString();
    }


    /**
     * Creates a fresh table with every tracked key unmarked, undoing all setter overrides so the
     * next parse rewrites every field from the file. GAME_LANGUAGE is listed although the parse
     * does not read it; setHiveLanguage marks it when called with internalCalled false.
     */
    protected void resetTableForChangedValueByAPI() {
        mapChangedByAPI = new HashMap<>();

        mapChangedByAPI.put(ConfigKeys.APP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.SERVER_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.ZONE.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_LOG.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_PUSH.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.PERMISSIONS.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.COMPANY.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.CHANNEL.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.MARKET.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.TRACKERS.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.QQAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.VKAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATAPP_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATAPP_SECRET.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.WECHATPAYMENT_KEY.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.USE_CUSTOM_UI.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.getValue(), false);
        mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), false);
    }

    /**
     * Returns null and caches nothing when no context is set; otherwise returns the explicit or
     * parsed id, falling back once to the package name, which is then kept. During construction
     * appId is still null, so the parse fallback for "appId" becomes the package name.
     */
    public String getAppId() {

        String strAppID = null;

        Context context = Configuration.getContext();
        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()");
        } else {
            if (appId == null) {
                appId = Android.getPackageName(context);
            }
            strAppID = appId;
        }
        return strAppID;
    }
    /**
     * Marking the key makes later parses keep this id; a null here makes the next getAppId with a
     * context fall back to the package name again.
     */
    public void setAppId(String appId) {
        this.appId = appId;
        mapChangedByAPI.put(ConfigKeys.APP_ID.getValue(), true);
    }

    public Configuration.ZoneType getZone() {
        return this.zone;
    }
    public void setZone(Configuration.ZoneType zone) {
        this.zone = zone;
        mapChangedByAPI.put(ConfigKeys.ZONE.getValue(), true);
    }

    public String getServerId() {
        return serverId;
    }
    /**
     * The field is set and flagged before the account check, and the server-selection log goes out
     * only when AuthV4Impl holds an account with a non-empty vid, so a call before sign-in just
     * stores the id.
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
        mapChangedByAPI.put(ConfigKeys.SERVER_ID.getValue(), true);

        // vid 가 있는 경우 서버 선택 로그 전송
        AuthV4Impl.AccountV4 accV4 = AuthV4Impl.getAccountV4();
        if(accV4 != null && !TextUtils.isEmpty(accV4.vid)) {
            AnalyticsImpl.getInstance().sendLoginServerSelectLog();
        }
    }

    /**
     * Property key under which the country code persists between runs.
     */
    private static final String KEY_HIVE_COUNTRY = "config.hiveCountry";
    private String mHiveCountry = null;
    /**
     * The first call loads Property if needed and reads the stored country, with
     * HIVE_COUNTRY_DEFAULT as fallback; the result is cached, so later calls never read the store
     * again even if it changes.
     */
    public String getHiveCountry() {
        String strHiveCountry = null;

        do {
            // 1. 캐쉬에서 확보 후 리턴
            if (mHiveCountry != null) {
                strHiveCountry = mHiveCountry;
                break;
            }

            // 2. Property 에서 확보 후 리턴
            Property prop = Property.getInstance();
            if (prop.isLoaded() == false) {
                prop.loadProperties();
            }
            String strHiveCountryInEtc = prop.getValue(KEY_HIVE_COUNTRY, HIVE_COUNTRY_DEFAULT);
            mHiveCountry = strHiveCountryInEtc;

            strHiveCountry = mHiveCountry;
        } while (false);

        return strHiveCountry;
    }
    /**
     * Null and a value equal to the cache are ignored; any other value updates the cache and is
     * written to Property at once. When getHiveCountry has never run the cache is null, so the
     * first non-null set always writes.
     */
    public void setHiveCountry(String hiveCountry) {
        do {
            if (hiveCountry == null) {
                // 무시
                break;
            }

            if (hiveCountry.equals(mHiveCountry)) {
                // 무시
                break;
            }

            // 캐쉬
            mHiveCountry = hiveCountry;

            // 저장
            Property prop = Property.getInstance();
            if (prop.isLoaded() == false) {
                prop.loadProperties();
            }

            prop.setValue(KEY_HIVE_COUNTRY, mHiveCountry);
            prop.writeProperties();

        } while (false);


    }


    /**
     * Property key holding the JSON text produced by HiveTimeZone.toString.
     */
    private static final String KEY_HIVE_TIMEZONE = "config.hiveTimezone";
    private HiveTimeZone mHiveTimeZone = null;
    /**
     * Cached after the first read like the country; when nothing is stored, a HiveTimeZone built
     * from null is created and cached, so this method never returns null but may return an
     * instance holding no JSON object.
     */
    public HiveTimeZone getHiveTimeZone() {
        HiveTimeZone strHiveTimeZone = null;

        do {
            // 1. 캐쉬에서 확보 후 리턴
            if (mHiveTimeZone != null) {
                strHiveTimeZone = mHiveTimeZone;
                break;
            }

            // 2. Property 에서 확보 후 리턴
            Property prop = Property.getInstance();
            if (prop.isLoaded() == false) {
                prop.loadProperties();
            }
            String strHiveTimeZoneInEtc = prop.getValue(KEY_HIVE_TIMEZONE);
            mHiveTimeZone = new HiveTimeZone(strHiveTimeZoneInEtc);

            strHiveTimeZone = mHiveTimeZone;
        } while (false);

        return strHiveTimeZone;
    }
    /**
     * Rejects null, instances whose toJSONObject() gives null, and instances equal to the cache;
     * otherwise caches the argument and writes its JSON text. Because toJSONObject() was non-null,
     * toString() yields non-null text for setValue.
     */
    public void setHiveTimeZone(HiveTimeZone hiveTimeZone) {
        do {
            if (hiveTimeZone == null) {
                // 무시
                break;
            }

            if (hiveTimeZone.toJSONObject() == null) {
                // 무시
                break;
            }

            if (hiveTimeZone.equals(mHiveTimeZone)) {
                // 무시
                break;
            }

            // 캐쉬
            mHiveTimeZone = hiveTimeZone;

            // 저장
            Property prop = Property.getInstance();
            if (prop.isLoaded() == false) {
                prop.loadProperties();
            }
            prop.setValue(KEY_HIVE_TIMEZONE, mHiveTimeZone.toString());
            prop.writeProperties();

        } while (false);
    }


    /**
     * Wraps one JSON object with the fields zone_id, country_code, zone_name, country_name,
     * abbreviation, gmt_offset and dst, copying each string value into a member. toString, equals
     * and toJSONObject work from the held object, not from the members.
     */
    public static class HiveTimeZone {

        /**
         * Null when built from null or unparsable text; every member then stays null as well.
         */
        private JSONObject mJSONObject = null;

        private String mZoneId = null;
        private String mCountryCode = null;
        private String mZoneName = null;
        private String mCountryName = null;
        private String mAbbreviation = null;
        private String mGmtOffset = null;
        private String mDst = null;

        /**
         * Malformed text prints a trace and leaves mJSONObject null, so setMembers returns at
         * once; a null string skips both steps.
         */
        public HiveTimeZone(String strJSONObject) {
            do {
                if (strJSONObject == null) {
                    // 무시
                    break;
                }

                try {
                    mJSONObject = new JSONObject(strJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                setMembers();

            } while (false);
        }

        /**
         * Keeps the caller's object itself, so later changes to it show in toString and
         * toJSONObject but not in members already copied.
         */
        public HiveTimeZone(JSONObject jsonObject) {
            mJSONObject = jsonObject;
            setMembers();
        }

        /**
         * Each field is read in its own try, so a missing key, which makes JSONObject.get throw,
         * only prints a trace while the other fields are still read. Only String values are taken:
         * a numeric gmt_offset leaves mGmtOffset null.
         */
        private void setMembers() {
            do {
                if (mJSONObject == null) {
                    break;
                }

                // zone_id
                try {
                    Object obj = mJSONObject.get("zone_id");
                    if (obj instanceof String) {
                        mZoneId = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // country_code
                try {
                    Object obj = mJSONObject.get("country_code");
                    if (obj instanceof String) {
                        mCountryCode = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // zone_name
                try {
                    Object obj = mJSONObject.get("zone_name");
                    if (obj instanceof String) {
                        mZoneName = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // country_name
                try {
                    Object obj = mJSONObject.get("country_name");
                    if (obj instanceof String) {
                        mCountryName = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // abbreviation
                try {
                    Object obj = mJSONObject.get("abbreviation");
                    if (obj instanceof String) {
                        mAbbreviation = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // gmt_offset
                try {
                    Object obj = mJSONObject.get("gmt_offset");
                    if (obj instanceof String) {
                        mGmtOffset = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // dst
                try {
                    Object obj = mJSONObject.get("dst");
                    if (obj instanceof String) {
                        mDst = (String) obj;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (false);


        }

        /**
         * Returns the JSON text of toJSONObject(), or null when that is null.
         */
        @Override
        public String toString() {
            String strHiveTimeZone = null;

            do {
                JSONObject jsonObject = toJSONObject();
                if (jsonObject == null) {
                    // 무시
                    break;
                }

                strHiveTimeZone = jsonObject.toString();

            } while (false);

            return strHiveTimeZone;
        }

        /**
         * The same reference is equal; otherwise the argument must be a HiveTimeZone and the two
         * held JSON objects must be equal by JSONObject.equals. This instance's mJSONObject is
         * dereferenced, so it must be non-null for any non-identical comparison.
         */
        @Override
        public boolean equals(Object object) {
            boolean blRet = false;

            do {
                if (this == object) {
                    blRet = true;
                    break;
                }

                if (object instanceof HiveTimeZone == false) {
                    break;
                }

                HiveTimeZone hiveTimeZone = (HiveTimeZone) object;

                if (mJSONObject.equals(hiveTimeZone.mJSONObject) == false) {
                    break;
                }

                blRet = true;
            } while (false);

            return blRet;
        }

        /**
         * Returns the held object when there is one, otherwise whatever generateJSONObject
         * produces from the members.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObjectRet = null;

            do {
                if (mJSONObject != null) {
                    jsonObjectRet = mJSONObject;
                    break;
                }

                jsonObjectRet = generateJSONObject();
            } while (false);

            return jsonObjectRet;
        }

        /**
         * Each key is put even for a null member, using JSONObject.NULL, because putting a plain
         * null would leave the key out.
         */
        private JSONObject generateJSONObject() {
            JSONObject jsonObjectRet = new JSONObject();

            // zone_id
            try {
                jsonObjectRet.put("zone_id", mZoneId != null ? mZoneId : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // country_code
            try {
                jsonObjectRet.put("country_code", mCountryCode != null ? mCountryCode : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // zone_name
            try {
                jsonObjectRet.put("zone_name", mZoneName != null ? mZoneName : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // country_name
            try {
                jsonObjectRet.put("country_name", mCountryName != null ? mCountryName : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // abbreviation
            try {
                jsonObjectRet.put("abbreviation", mAbbreviation != null ? mAbbreviation : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // gmt_offset
            try {
                jsonObjectRet.put("gmt_offset", mGmtOffset != null ? mGmtOffset : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // dst
            try {
                jsonObjectRet.put("dst", mDst != null ? mDst : JSONObject.NULL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObjectRet.length() != 0) {
                jsonObjectRet = null;
            }

            return jsonObjectRet;
        }
    }


    /**
     * Holds the raw argument of setHiveLanguage first and, on the paths that reach the end of that
     * method, the resolved code.
     */
    private static final String KEY_GAME_LANGUAGE = "config.gameLanguage";

    /**
     * Loads Property with the app context if needed and re-resolves the stored language, which may
     * be null and then falls back to the device language; internalCalled true leaves the
     * GAME_LANGUAGE flag untouched. Each call repeats the full lookup and may write Property and
     * change the resource locale.
     */
    public String getHiveLanguage() {
        if (Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String language = Property.getInstance().getValue(KEY_GAME_LANGUAGE);

        return setHiveLanguage(language, true);
    }
    /**
     * Resolves a language code to a supported one in up to four lookups: language plus script,
     * language plus country, language alone, and for the marker "exception" a second table.
     * Example with no script code found: "ko" on a device set to KR builds "ko_KR", misses, then
     * finds "ko" alone, saves "ko" and sets a Korean resource locale.
     */
    public String setHiveLanguage(String language, Boolean internalCalled) {
        String HIVE_DEFAULT_LANGUAGE = "en";

        // A null argument takes the device language and is not stored at this point; a non-null
        // one is saved to Property as given before any lookup.
        if (language == null) {
            language = Android.getLanguage();
        }
        else {
            if (Property.getInstance().isLoaded() == false) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            // Because of this early write, the stored value stays raw on every path that returns
            // before the final update below, including the early table hits and the "en"
            // fallbacks.
            Property.getInstance().setValue(KEY_GAME_LANGUAGE, language);
            Property.getInstance().writeProperties(Configuration.getContext());
        }

        // Only outside callers mark the key; getHiveLanguage passes true.
        if (internalCalled == false) {
            //changed by API
            mapChangedByAPI.put(ConfigKeys.GAME_LANGUAGE.getValue(), true);
        }

        // SDK내 KEY로 직접 사용할 수 있는 지원 언어 리스트
        String EXCEPTION_LANGUAGE_STRING = "exception";
        // Keys are plain lowercase codes, "<language>-<script>" forms and case-sensitive
        // "<language>_<COUNTRY>" forms, and values are the codes to return. Plain "zh" maps to the
        // marker, so the later steps choose between simplified and traditional.
        String strLanguageTable =
                "{"
                        + "\"ko\":\"ko\","    // Korean(KOREA)
                        + "\"en\":\"en\","    // English
                        + "\"ja\":\"ja\","    // Japanese(JAPAN)
                        + "\"zh-hans\":\"zh-hans\"," // Simplified Chinese
                        + "\"zh-hant\":\"zh-hant\"," // Traditional Chinese
                        + "\"ru\":\"ru\","     // Russian
                        + "\"de\":\"de\","    // German(GERMANY)
                        + "\"fr\":\"fr\","    // French(France)
                        + "\"es\":\"es\","    // Spanish(Spain)
                        + "\"id\":\"id\","    // Indonesian(Indonesia)
                        + "\"th\":\"th\","    // Thai(Thailand)
                        + "\"tr\":\"tr\","    // Turkish(Turkey)
                        + "\"vi\":\"vi\","    // Vietnamese(Vietnam)
                        + "\"it\":\"it\","    // Italian(Italy)
                        + "\"pt\":\"pt\","    // Portuguese
                        + "\"zh\":\"" + EXCEPTION_LANGUAGE_STRING + "\"," // 복수의 대상 분류 후 처리
                        + "\"zh_HK\":\"zh-hant\"," // Chinese Hong Kong
                        + "\"zh_TW\":\"zh-hant\"," // Chinese Taiwan
                        + "\"zh_MO\":\"zh-hant\"," // Chinese Macau
                        + "\"zh_CN\":\"zh-hans\"," // Chinese Mainland
                        + "\"zh_SG\":\"zh-hans\""
                        + "}";
        JSONObject jsonDataStandardLanguageTable = null;
        try {
            jsonDataStandardLanguageTable = new JSONObject(strLanguageTable);
        } catch (JSONException e) {
            e.printStackTrace();
            return HIVE_DEFAULT_LANGUAGE;
        }

        // fail safe 용 table
        String strExceptionLanguageTable =
                "{"
                        + "\"zh\":\"zh-hant\""
                        + "}";
        // Consulted only when a lookup yields the marker; it sends plain "zh" to "zh-hant". A
        // parse failure leaves it null, and the marker then resolves to "en".
        JSONObject jsonDataExceptionLanguageTable = null;
        try {
            jsonDataExceptionLanguageTable = new JSONObject(strExceptionLanguageTable);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonDataExceptionLanguageTable = null;
        }

        String strHiveLanguage = null;

        // Lowercased copy used to build keys; the steps below overwrite it, which is why the
        // language-only step lowercases the original argument again.
        String strLanguage = language.toLowerCase(Locale.US);

        // 1. Android 5.0 이상에서는 Script Code 가져오기
        String strScriptCode = null;
        // Any failure in the reflective script lookup, including a null result hitting
        // toLowerCase, is caught and leaves strScriptCode null, so the country steps decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Class<?> currentLocaleClass = Locale.getDefault().getClass();
                Method getScriptMethod = currentLocaleClass.getMethod("getScript", String.class);
                strScriptCode = (String)getScriptMethod.invoke(currentLocaleClass);
                strScriptCode = strScriptCode.toLowerCase(Locale.US);
            }
            catch (Exception ex)
            {
                ex.getStackTrace();
                strScriptCode = null;
            }
        }

        // 2. Android 5.0 이하이거나, 5.0 이상에서 Script 값으로 매칭된 다국어 없을때 Country 값 가져오기
        // 내부 데이터 테이블의 구성상 country 값은 제대로 된 값이 오지 않는 경우가 있어서 이 테이블을 통해 걸러내기.
        String strCountry = Locale.getDefault().getCountry().toUpperCase(Locale.US);
        // A country outside Locale.getISOCountries() is not used as a country: its lowercase text
        // becomes the script code when none was found, and the country step is skipped.
        if (Arrays.asList(Locale.getISOCountries()).contains(strCountry) == false)
        {
            // 2.1 Script 값이 없으면 country 값을 소문자로 바꿔 Script 로 사용
            if (strScriptCode == null)
            {
                strScriptCode = strCountry.toLowerCase(Locale.US);
            }

            // 2.2 잘못된 country 값이니 유효성 확인도 안하고 null 처리.
            strCountry = null;
        }

        String strFallback = null;

        // script 값으로 조회
        if (strScriptCode != null) {
            // The key joins language and script with a hyphen, e.g. "zh" and "hant" give
            // "zh-hant". A match other than the marker returns at once, skipping the Property
            // update and locale change at the end; a marker is cleared so the later steps run.
            strLanguage = String.format("%s-%s", strLanguage, strScriptCode); // 내부 테이블 키 구성 패턴은 <언어-Script코드>
            strLanguage = strLanguage.toLowerCase(Locale.US); // 내부 테이블 값은 해당 케이스에서는 항상 소문자만 들어옴

            try {
                strFallback = jsonDataStandardLanguageTable.optString(strLanguage, null);
                if (strFallback != null) {
                    if (strFallback.equals(EXCEPTION_LANGUAGE_STRING) == true) {
                        strFallback = null;
                    }
                    else {
                        return strFallback;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                strFallback = null;
            }
        }

        // Country값으로 조회
        if (strCountry != null) {

            // 1. 내부 테이블 키 구성 패턴은 <언어_Country>
            // 2. "zh_CN" 같이 대소문자를 구분해야 하는 키가 있으므로 국가 Code를 그대로 넣는다.
            strLanguage = String.format("%s_%s", strLanguage, strCountry); // 내부 테이블 키 구성 패턴은 <언어_Country>

            // The key extends strLanguage as the script step left it, so after a script it reads
            // like "zh-hans_CN", which the table lacks; without a script "zh_TW" maps to "zh-hant"
            // and returns at once, again without saving or setting the locale.
            try {
                strFallback = jsonDataStandardLanguageTable.optString(strLanguage, null);
                if (strFallback != null) {
                    if (strFallback.equals(EXCEPTION_LANGUAGE_STRING) == true) {
                        strFallback = null;
                    }
                    else {
                        return strFallback;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                strFallback = null;
            }
        }

        // 키 조회가 되지 않았다면 언어 값만으로 조회한다.
        if (strFallback == null) {
            // Looks up the language alone from the original argument, so "zh" and "ZH" both give
            // "zh"; unlike the earlier steps, a marker result is kept here and handled below.
            strLanguage = language.toLowerCase(Locale.US);
            try {
                strFallback = jsonDataStandardLanguageTable.optString(strLanguage, null);
            } catch (Exception ex) {
                ex.getStackTrace();
                strFallback = null;
            }
        }

        // 테이블에서 찾지 못했을때 최종 기본값 설정
        if (strFallback == null) {
            // With no table entry, "en" is returned and applied to resources, but Property keeps
            // the raw value saved earlier, or its previous value when the argument was null.
            strFallback = HIVE_DEFAULT_LANGUAGE;
            strHiveLanguage = strFallback;

            Resource.updateLocale(Configuration.getContext(), new Locale(strHiveLanguage));
            return strHiveLanguage;
        }

        // 키를 찾았어도 exception 값이 들어있는 경우에는 추가 처리한다.
        if (strFallback.equals(EXCEPTION_LANGUAGE_STRING) == true) {
            // A marker can only come from the language-only step, so strLanguage here is the plain
            // lowercased language. Example: "zh" with country "US" misses "zh_US", gets the marker
            // from "zh", then "zh-hant" from this table.
            if (jsonDataExceptionLanguageTable != null) {
                strFallback = null;
                try {
                    strFallback = jsonDataExceptionLanguageTable.optString(strLanguage, null);
                } catch (Exception ex) {
                }
            }
            else {
                strFallback = null;
            }

            // exception 테이블을 통해 가져온 값에까지 문제가 발생했다면 기본 언어로 설정한다.
            if (strFallback == null) {
                // A failed exception lookup ends at "en" with the same effect as the miss above.
                strFallback = HIVE_DEFAULT_LANGUAGE;
                strHiveLanguage = strFallback;

                Resource.updateLocale(Configuration.getContext(), new Locale(strHiveLanguage));
                return strHiveLanguage;
            }
        }

        // 최종적으로 리턴할 언어를 대입
        strHiveLanguage = strFallback;

        // 내부 값 갱신
        if (Property.getInstance().isLoaded() == false) {
            // Reached only by results of the language-only or exception step; the resolved code is
            // stored, so getHiveLanguage reads it next time.
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        Property.getInstance().setValue(KEY_GAME_LANGUAGE, strHiveLanguage);

        // set resource locale
        switch (strHiveLanguage) {
            // The two Chinese codes map to the platform's simplified and traditional Chinese
            // locale constants; every other code becomes the language of a new Locale directly.
            case "zh-hans":
                Resource.updateLocale(Configuration.getContext(), Locale.SIMPLIFIED_CHINESE);
                break;
            case "zh-hant":
                Resource.updateLocale(Configuration.getContext(), Locale.TRADITIONAL_CHINESE);
                break;
            default:
                Resource.updateLocale(Configuration.getContext(), new Locale(strHiveLanguage));
                break;
        }

        // When Property is not in autosave mode, the value set above is written out here
        // explicitly.
        if (Property.getInstance().isAutosave() == false) {
            Property.getInstance().writeProperties(Configuration.getContext());
        }

        return strHiveLanguage;
    }

    public Boolean getUseLog() {
        return useLog;
    }
    public void setUseLog(Boolean useLog) {
        this.useLog = useLog;
        mapChangedByAPI.put(ConfigKeys.USE_LOG.getValue(), true);
    }

    public Boolean getUsePush() {
        return usePush;
    }
    public void setUsePush(Boolean usePush) {
        this.usePush = usePush;
        mapChangedByAPI.put(ConfigKeys.USE_PUSH.getValue(), true);
    }

    /**
     * Returns the live map, so a caller's changes affect this instance without marking the key.
     */
    public Map<Configuration.HIVEPermissionType, Object> getPermissions() {
        return hivePermissions;
    }
    /**
     * Replaces the whole map and marks the key, so later parses leave SDWRITE and any other
     * entries as given.
     */
    public void setPermissions(Map<Configuration.HIVEPermissionType, Object> hivePermissions) {
        this.hivePermissions = hivePermissions;
        mapChangedByAPI.put(ConfigKeys.PERMISSIONS.getValue(), true);
    }
    /**
     * Null when the file lacks the entry and no setter has run.
     */
    public List<String> getFacebookPermissions() { return this.facebookPermissions; }
    public void setFacebookPermissions(List<String> facebookPermissions) {
        this.facebookPermissions = facebookPermissions;
        mapChangedByAPI.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), true);
    }

    public String getCompany() {
        return company;
    }
    public void setCompany(String company) {
        this.company = company;
        mapChangedByAPI.put(ConfigKeys.COMPANY.getValue(), true);
    }

    public String getChannel() {
        return channel;
    }
    public void setChannel(String channel) {
        this.channel = channel;
        mapChangedByAPI.put(ConfigKeys.CHANNEL.getValue(), true);
    }

    public String getMarket() {
        return market;
    }
    public void setMarket(String market) {
        this.market = market;
        mapChangedByAPI.put(ConfigKeys.MARKET.getValue(), true);
    }

    public int getHttpConnectTimeout() {
        return httpConnectTimeout;
    }
    public void setHttpConnectTimeout(int timeout) {
        this.httpConnectTimeout = timeout;
        mapChangedByAPI.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), true);
    }

    public int getHttpReadTimeout() {
        return httpReadTimeout;
    }
    public void setHttpReadTimeout(int timeout) {
        this.httpReadTimeout = timeout;
        mapChangedByAPI.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), true);
    }

    public int getMaxGameLogSize() {
        return maxGameLogSize;
    }
    public void setMaxGameLogSize(int size) {
        this.maxGameLogSize = size;
        mapChangedByAPI.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), true);
    }

    /**
     * Returns the live list; changes through it are not marked, so the next unmarked parse
     * replaces them.
     */
    public List<Analytics.Tracker> getTrackers() {
        return trackers;
    }

    /**
     * Marks the key, so later parses skip the whole tracker block and keep this list.
     */
    public void setTrackers(List<Analytics.Tracker> trackers) {
        this.trackers = trackers;
        mapChangedByAPI.put(ConfigKeys.TRACKERS.getValue(), true);
    }

    /**
     * Can be called again once a context is set, e.g. after construction ran without one; keys set
     * through setters keep their values.
     */
    public Boolean parseXmlConfigurationFile() {
        Context context = Configuration.getContext();
        String fileName = "hive_config";
        return parseXmlConfigurationFile(context, fileName);
    }

    /**
     * Returns true only when every key under "properties" was processed; a null context, missing
     * resource or unreadable XML logs and returns false with no field changed.
     */
    protected Boolean parseXmlConfigurationFile(Context context, String fileName) {
        String file = fileName;
        Boolean rt = false;

        do {
            if (context == null) {
                Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()");
                break;
            }
            // Resource name without extension; the log messages refer to it as hive_config.xml.
            InputStream in = Resource.openRawResource(context, file);
            if (in == null) {
                Log.e("HIVE", file + " file not found!");
                break;
            }
            JSONObject jsonData = Resource.readXmlToJSON(in);
            if (jsonData == null) {
                Log.e("HIVE", "hive_config.xml file is invalid format!");
                break;
            }

            try {
                // getJSONObject throws when the root has no "properties" object, which ends the
                // parse before any field changes.
                JSONObject elementProperites = jsonData.getJSONObject("properties");

                // Fallbacks for missing keys: zone SANDBOX, connect timeout 10, read timeout 15.
                String default_zone = Configuration.ZoneType.SANDBOX.getValue();
                int default_httpConnectTimeout = 10;
                int default_httpReadTimeout = 15;

                //changed by API
                if (!mapChangedByAPI.get(ConfigKeys.APP_ID.getValue())) {
                    String default_appId = getAppId();
                    this.appId = elementProperites.optString(ConfigKeys.APP_ID.getValue(), default_appId);
                }
                // The text is uppercased and looked up with valueOf, so "real" and "Real" both
                // give REAL; an unknown name throws IllegalArgumentException, and every key after
                // this one is skipped.
                if (!mapChangedByAPI.get(ConfigKeys.ZONE.getValue())) {
                    this.zone = Configuration.ZoneType.valueOf(elementProperites.optString(ConfigKeys.ZONE.getValue(), default_zone).toUpperCase(Locale.US));
                }
                // optBoolean falls back to true when the key is absent; the round trip through a
                // string and parseBoolean leaves that boolean unchanged.
                if (!mapChangedByAPI.get(ConfigKeys.USE_LOG.getValue())) {
                    this.useLog = Boolean.parseBoolean(
                            elementProperites.optBoolean(ConfigKeys.USE_LOG.getValue(), true)
                                    ? "true" : "false");
                }
                if (!mapChangedByAPI.get(ConfigKeys.USE_PUSH.getValue())) {
                    this.usePush = Boolean.parseBoolean(
                            elementProperites.optBoolean(ConfigKeys.USE_PUSH.getValue(), true)
                                    ? "true" : "false");
                }
                if (!mapChangedByAPI.get(ConfigKeys.SERVER_ID.getValue())) {
                    this.serverId = elementProperites.optString(ConfigKeys.SERVER_ID.getValue(), "");
                }

                // The map is rebuilt with SDWRITE false, and only the exact text "true" under
                // "permissions" turns it on; "True" or "yes" leave it false.
                if (!mapChangedByAPI.get(ConfigKeys.PERMISSIONS.getValue())) {
                    hivePermissions = new HashMap<Configuration.HIVEPermissionType, Object>();
                    hivePermissions.put(Configuration.HIVEPermissionType.SDWRITE, false);

                    JSONObject permissionsElement = elementProperites.optJSONObject(ConfigKeys.PERMISSIONS.getValue());
                    if (permissionsElement != null) {
                        String value = permissionsElement.optString(Configuration.HIVEPermissionType.SDWRITE.getValue(), "false");
                        hivePermissions.put(Configuration.HIVEPermissionType.SDWRITE, "true".equals(value) ? true : false);
                    }
                }

                if (!mapChangedByAPI.get(ConfigKeys.COMPANY.getValue())) {
                    this.company = elementProperites.optString(ConfigKeys.COMPANY.getValue(), "C2S");
                }
                if (!mapChangedByAPI.get(ConfigKeys.CHANNEL.getValue())) {
                    this.channel = elementProperites.optString(ConfigKeys.CHANNEL.getValue(), "HIVE");
                }
                if (!mapChangedByAPI.get(ConfigKeys.MARKET.getValue())) {
                    this.market = elementProperites.optString(ConfigKeys.MARKET.getValue(), "GO");
                }
                if (!mapChangedByAPI.get(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue())) {
                    this.httpConnectTimeout = elementProperites.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), default_httpConnectTimeout);
                }
                if (!mapChangedByAPI.get(ConfigKeys.HTTP_READ_TIMEOUT.getValue())) {
                    this.httpReadTimeout = elementProperites.optInt(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), default_httpReadTimeout);
                }
                // Fallback here is 10 when the file omits the key.
                if (!mapChangedByAPI.get(ConfigKeys.MAX_GAMELOG_SIZE.getValue())) {
                    this.maxGameLogSize = elementProperites.optInt(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), 10);
                }

                // All four custom UI switches default to true; once a "useCustomUI" element
                // exists, each switch is true only when its text is exactly "true", so "TRUE"
                // turns it off.
                if (!mapChangedByAPI.get(ConfigKeys.USE_CUSTOM_UI.getValue())) {
                    hiveCustomUI = new HashMap<Configuration.HIVECustomUIType, Object>();
                    hiveCustomUI.put(Configuration.HIVECustomUIType.SIGN_IN, true);
                    hiveCustomUI.put(Configuration.HIVECustomUIType.CONNECT, true);
                    hiveCustomUI.put(Configuration.HIVECustomUIType.ACHIEVEMENT, true);
                    hiveCustomUI.put(Configuration.HIVECustomUIType.SYNC_ACCOUNT, true);
                    JSONObject useCustomUIElement = elementProperites.optJSONObject(ConfigKeys.USE_CUSTOM_UI.getValue());
                    if (useCustomUIElement != null) {
                        String value_signin = useCustomUIElement.optString(Configuration.HIVECustomUIType.SIGN_IN.getValue(), "true");
                        hiveCustomUI.put(Configuration.HIVECustomUIType.SIGN_IN, "true".equals(value_signin) ? true : false);
                        String value_connect = useCustomUIElement.optString(Configuration.HIVECustomUIType.CONNECT.getValue(), "true");
                        hiveCustomUI.put(Configuration.HIVECustomUIType.CONNECT, "true".equals(value_connect) ? true : false);
                        String value_achiemement = useCustomUIElement.optString(Configuration.HIVECustomUIType.ACHIEVEMENT.getValue(), "true");
                        hiveCustomUI.put(Configuration.HIVECustomUIType.ACHIEVEMENT, "true".equals(value_achiemement) ? true : false);
                        String value_sync_account = useCustomUIElement.optString(Configuration.HIVECustomUIType.SYNC_ACCOUNT.getValue(), "true");
                        hiveCustomUI.put(Configuration.HIVECustomUIType.SYNC_ACCOUNT, "true".equals(value_sync_account) ? true : false);
                    }
                }

                if (!mapChangedByAPI.get(ConfigKeys.FACEBOOK_PERMISSIONS.getValue())) {

                    JSONObject element = elementProperites.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.getValue());

                        // Three outcomes: key absent gives null, key present with a non-object
                        // value gives an empty list, and an object gives its "value" entries in
                        // order.
                        if (!elementProperites.has(ConfigKeys.FACEBOOK_PERMISSIONS.getValue())) {
                            this.facebookPermissions = null;
                        } else {
                        this.facebookPermissions = new ArrayList<String>();
                        if (element != null) {
                            // optJSONArray gives null for a single value, so has() tells a lone
                            // value from none; a lone one is wrapped, e.g. {"value":"email"}
                            // yields ["email"].
                            JSONArray jsonArray = element.optJSONArray("value");
                            if (jsonArray == null && element.has("value")) {
                                String value = element.optString("value");
                                jsonArray = new JSONArray();
                                jsonArray.put(value);
                            }

                            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                String value = jsonArray.optString(i);
                                this.facebookPermissions.add(value);
                            }
                        }
                    }
                }

                // Rebuilt from scratch on each unmarked parse, so trackers removed from the file
                // disappear; "tracker" may be one object or an array, and a single object is
                // wrapped so both go through the same loop.
                if (!mapChangedByAPI.get(ConfigKeys.TRACKERS.getValue())) {
                    this.trackers = new ArrayList<Analytics.Tracker>();

                    // tracker 가 없어도 이후 항목은 계속 읽는다
                    do {
                        JSONObject trackersObj = elementProperites.optJSONObject(ConfigKeys.TRACKERS.getValue());
                        if (trackersObj == null) {
                            break;
                        }

                        JSONArray trackerArr = trackersObj.optJSONArray(ConfigKeys.TRACKER.getValue());
                        if (trackerArr == null) {
                            if (trackersObj.has(ConfigKeys.TRACKER.getValue()) == false) {
                                break;
                            }
                            JSONObject trackerObj = trackersObj.optJSONObject(ConfigKeys.TRACKER.getValue());
                            trackerArr = new JSONArray();
                            trackerArr.put(trackerObj);
                        }

                        // Each entry must be an object with "@name", "@id" and "@key"; entries
                        // missing any of them, or whose uppercased name is no
                        // Analytics.TrackingType constant, are skipped without stopping the loop.
                        for (int i = 0; i < trackerArr.length(); i++) {
                            JSONObject obj = trackerArr.optJSONObject(i);
                            if (obj == null) {
                                continue;
                            }

                            String name = obj.optString("@name", null);
                            String id = obj.optString("@id", null);
                            String key = obj.optString("@key", null);

                            if (name == null || id == null || key == null) {
                                continue;
                            }

                            // Absent attributes default to false for disableAdvertisementOptimize
                            // and true for facebookEventLogging; present ones go through
                            // parseBoolean, so any text but a case-insensitive "true" gives false.
                            String disableAdvertisementOptimize = obj.optString("@disableAdvertisementOptimize", null);
                            String fbEventLogging = obj.optString("@facebookEventLogging", null);

                            Analytics.Tracker tracker = new Analytics.Tracker();
                            try {
                                tracker.trackingType = Analytics.TrackingType.valueOf(name.toUpperCase(Locale.US));
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                            tracker.name = name;
                            tracker.id = id;
                            tracker.key = key;
                            tracker.disableAdvertisementOptimize = disableAdvertisementOptimize == null ? false : Boolean.parseBoolean(disableAdvertisementOptimize);
                            tracker.facebookEventLogging = fbEventLogging == null ? true : Boolean.parseBoolean(fbEventLogging);

                            // The secret fields are filled only for ADJUST trackers that carry
                            // "@secretId"; the four info values then default to "".
                            String secretId = obj.optString("@secretId", null);
                            if (tracker.trackingType == Analytics.TrackingType.ADJUST && secretId != null) {
                                tracker.secretId = secretId;
                                tracker.secretInfo1 = obj.optString("@info1", "");
                                tracker.secretInfo2 = obj.optString("@info2", "");
                                tracker.secretInfo3 = obj.optString("@info3", "");
                                tracker.secretInfo4 = obj.optString("@info4", "");
                            }

                            tracker.trackerEvents = new HashMap<String, String>();
                            // The tracker joins the list before its events are read, so one
                            // without an "events" element is kept with an empty map, and events
                            // added below land in it through the shared reference.
                            this.trackers.add(tracker);

                            JSONObject trackerEventsObj = obj.optJSONObject("events");
                            if (trackerEventsObj == null) {
                                continue;
                            }

                            // Same single-object-or-array handling as for "tracker".
                            JSONArray trackerEvents = trackerEventsObj.optJSONArray("event");
                            if (trackerEvents == null) {
                                if (trackerEventsObj.has("event") == false) {
                                    continue;
                                }
                                trackerEventsObj = trackerEventsObj.optJSONObject("event");
                                trackerEvents = new JSONArray();
                                trackerEvents.put(trackerEventsObj);
                            }

                            for (int j = 0; j < trackerEvents.length(); j++) {
                                JSONObject event = trackerEvents.optJSONObject(j);
                                if (event == null) {
                                    continue;
                                }
                                String eventName = event.optString("@name", null);
                                String eventValue = event.optString("@value", null);
                                if (eventName == null || eventValue == null) {
                                    continue;
                                }

                                // Events need both a non-empty "@name" and "@value"; a repeated
                                // name overwrites the earlier value in the map.
                                if (eventName.length() == 0 || eventValue.length() == 0) {
                                    continue;
                                }
                                tracker.trackerEvents.put(eventName, eventValue);
                            }
                        }
                    } while (false);
                }

                // These six ids pass their current value, made non-null by the getter, as the
                // fallback to Android.jsonOptString, so a parse run at construction starts from ""
                // for each.
                if (!mapChangedByAPI.get(ConfigKeys.QQAPP_ID.getValue())) {
                    String default_qqAppId = getQQAppId();
                    this.qqAppId = Android.jsonOptString(elementProperites, ConfigKeys.QQAPP_ID.getValue(), default_qqAppId);
                }
                if (!mapChangedByAPI.get(ConfigKeys.VKAPP_ID.getValue())) {
                    String default_vkAppId = getVKAppId();
                    this.vkAppId = Android.jsonOptString(elementProperites, ConfigKeys.VKAPP_ID.getValue(), default_vkAppId);
                }
                if (!mapChangedByAPI.get(ConfigKeys.WECHATAPP_ID.getValue())) {
                    String default_wechatAppId = getWechatAppId();
                    this.wechatAppId = Android.jsonOptString(elementProperites, ConfigKeys.WECHATAPP_ID.getValue(), default_wechatAppId);
                }
                if (!mapChangedByAPI.get(ConfigKeys.WECHATAPP_SECRET.getValue())) {
                    String default_wechatAppSecret = getWechatAppSecret();
                    this.wechatAppSecret = Android.jsonOptString(elementProperites, ConfigKeys.WECHATAPP_SECRET.getValue(), default_wechatAppSecret);
                }
                if (!mapChangedByAPI.get(ConfigKeys.WECHATPAYMENT_KEY.getValue())) {
                    String default_wechatPaymentKey = getWechatPaymentKey();
                    this.wechatPaymentKey = Android.jsonOptString(elementProperites, ConfigKeys.WECHATPAYMENT_KEY.getValue(), default_wechatPaymentKey);
                }
                if (!mapChangedByAPI.get(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue())) {
                    String default_googleServerClientId = getGoogleServerClientID();
                    this.googleServerClientId = Android.jsonOptString(elementProperites, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), default_googleServerClientId);
                }
                // systemUI falls back to 0.
                if (!mapChangedByAPI.get(ConfigKeys.SYSTEM_UI.getValue())) {
                    this.systemUI = elementProperites.optInt(ConfigKeys.SYSTEM_UI.getValue(), 0);
                }
            } catch (Exception e) {
                // Any exception in the key block, such as the zone valueOf failure, is printed and
                // returns false; fields already assigned in this pass keep their new values.
                e.printStackTrace();
                break;
            }

            rt = true;
        } while(false);
        return rt;
    }

    /**
     * Turns a stored null into "" and keeps it, so callers and the parse fallbacks see an empty
     * string instead of null.
     */
    public String getQQAppId() {
        if (qqAppId == null) {
            qqAppId = "";
        }
        return qqAppId;
    }
    /**
     * Marking the key makes later parses keep this id; a null here reads back as "".
     */
    public void setQQAppId(String appId) {
        this.qqAppId = appId;
        mapChangedByAPI.put(ConfigKeys.QQAPP_ID.getValue(), true);
    }

    public String getVKAppId() {
        if (vkAppId == null) {
            vkAppId = "";
        }
        return vkAppId;
    }
    public void setVKAppId(String appId) {
        this.vkAppId = appId;
        mapChangedByAPI.put(ConfigKeys.VKAPP_ID.getValue(), true);
    }

    public String getWechatAppId() {
        if (wechatAppId == null) {
            wechatAppId = "";
        }
        return wechatAppId;
    }

    public String getWechatAppSecret() {
        if (wechatAppSecret == null) {
            wechatAppSecret = "";
        }
        return wechatAppSecret;
    }

    public String getWechatPaymentKey() {
        if (wechatPaymentKey == null) {
            wechatPaymentKey = "";
        }
        return wechatPaymentKey;
    }

    public String getGoogleServerClientID() {
        if (googleServerClientId == null) {
            googleServerClientId = "";
        }
        return googleServerClientId;
    }

    public Map<Configuration.HIVECustomUIType, Object> getUseCustomUI() {
        return this.hiveCustomUI;
    }
    /**
     * Replaces the map and marks the key; values are read back with a Boolean cast, so they must
     * be Boolean.
     */
    public void setUseCustomUI(Map<Configuration.HIVECustomUIType, Object> hiveCustomUI) {
        this.hiveCustomUI = hiveCustomUI;
        mapChangedByAPI.put(ConfigKeys.USE_CUSTOM_UI.getValue(), true);
    }
    /**
     * Returns false when the map is null or lacks the type; otherwise the stored Object is cast to
     * boolean, which needs a Boolean value.
     */
    public boolean getUseCustomUI(Configuration.HIVECustomUIType uiType) {
        boolean rt = false;
        do {
            if (hiveCustomUI == null) {
                break;
            }
            if (hiveCustomUI.containsKey(uiType) == false) {
                break;
            }

            rt = (boolean)hiveCustomUI.get(uiType);
        } while (false);


        return rt;
    }

    /**
     * Marks the key so later parses keep this value, even a negative one.
     */
    public void setSystemUI(int systemUI) {
        this.systemUI = systemUI;
        mapChangedByAPI.put(ConfigKeys.SYSTEM_UI.getValue(), true);
    }

    /**
     * Negative values from the setter or the file read as 0, e.g. -1 gives 0.
     */
    public int getSystemUI() {
        return this.systemUI < 0 ? 0 : this.systemUI;
    }

    /**
     * Builds a snapshot keyed by ConfigKeys strings: scalars become strings, while permissions,
     * trackers and Facebook permissions go in as the live objects and the custom UI map as its
     * toString text. Building it calls getAppId and getHiveLanguage, so it can cache the package
     * name as app id, write Property and change the resource locale.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Null when no context is set.
        map.put(ConfigKeys.APP_ID.getValue(), this.getAppId());
        map.put(ConfigKeys.SERVER_ID.getValue(), this.serverId);
        map.put(ConfigKeys.ZONE.getValue(), this.zone.name());
        map.put(ConfigKeys.USE_LOG.getValue(), String.valueOf(this.useLog));
        map.put(ConfigKeys.USE_PUSH.getValue(), String.valueOf(this.usePush));
        // Runs the full language resolution, with the side effects described at getHiveLanguage.
        map.put(ConfigKeys.GAME_LANGUAGE.getValue(), this.getHiveLanguage());
        map.put(ConfigKeys.PERMISSIONS.getValue(), this.getPermissions());
        map.put(ConfigKeys.COMPANY.getValue(), this.company);
        map.put(ConfigKeys.CHANNEL.getValue(), this.channel);
        map.put(ConfigKeys.MARKET.getValue(), this.market);
        map.put(ConfigKeys.HTTP_CONNECT_TIMEOUT.getValue(), String.valueOf(this.httpConnectTimeout));
        map.put(ConfigKeys.HTTP_READ_TIMEOUT.getValue(), String.valueOf(this.httpReadTimeout));
        map.put(ConfigKeys.MAX_GAMELOG_SIZE.getValue(), String.valueOf(this.maxGameLogSize));
        map.put(ConfigKeys.TRACKERS.getValue(), this.trackers);
        map.put(ConfigKeys.QQAPP_ID.getValue(), this.qqAppId);
        map.put(ConfigKeys.VKAPP_ID.getValue(), this.vkAppId);
        map.put(ConfigKeys.WECHATAPP_ID.getValue(), this.wechatAppId);
        map.put(ConfigKeys.WECHATAPP_SECRET.getValue(), this.wechatAppSecret);
        map.put(ConfigKeys.WECHATPAYMENT_KEY.getValue(), this.wechatPaymentKey);
        map.put(ConfigKeys.GOOGLE_SERVER_CLIENT_ID.getValue(), this.googleServerClientId);
        map.put(ConfigKeys.USE_CUSTOM_UI.getValue(), String.valueOf(this.hiveCustomUI));
        map.put(ConfigKeys.SYSTEM_UI.getValue(), String.valueOf(this.systemUI));
        map.put(ConfigKeys.FACEBOOK_PERMISSIONS.getValue(), this.facebookPermissions);
        return map;
    }
}
