/*
 * Holds the base URL of each backend service for three server zones and answers lookups against
 * whichever zone Configuration reports at call time. The private constructor fills one inner map
 * per zone, keyed by the string codes of UrlKeys, with URLs taken from UrlConsts, and getInstance
 * hands out that single eagerly built instance. getUrl and setUrl read and overwrite entries in
 * the current zone's map, copyUrlMap and debugPrint expose a zone chosen by the caller, and
 * getMirrorUrl rewrites a request URL to an alternate domain read from a JSON property. Every
 * method that touches the zone maps is synchronized on the singleton, so lookups and overrides
 * from different threads run one at a time; getMirrorUrl touches no shared state.
 */
package com.galvivo.base;

import android.text.TextUtils;

import com.galvivo.Configuration;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlManager {
    /**
     * Passed as the log tag when debugPrint sends its output to Logger.
     */
    public String TAG = UrlManager.class.getSimpleName();

    /**
     * Built during class initialization, so the constructor has filled all three zone maps before
     * any thread can reach the instance through getInstance.
     */
    private static final UrlManager urlManager = new UrlManager();

    /**
     * The outer key is a zone string ("test", "sandbox" or "real") matched against
     * ZoneType.getValue(). The inner key is a UrlKeys code such as "au", mapped to a base URL.
     * Only the constructor creates outer entries, so setUrl can change inner entries but never
     * adds a zone.
     */
    private Map<String, Map<String, String>> mapUrl = new HashMap<>();

    /**
     * Gives each of the three zone maps the same 25 keys, one per UrlKeys constant, so a lookup by
     * any UrlKeys in any zone finds a URL until setUrl replaces it. Adding a service takes a
     * UrlKeys constant, three UrlConsts entries and one put per zone here. A zone that misses its
     * put returns null from getUrl for that key.
     */
    private UrlManager() {
        //test
        mapUrl.put("test", new HashMap<String, String>());
        // Fetching the map just stored lets the puts below fill it in place; the sandbox and real
        // blocks repeat this pattern.
        Map<String, String> testMap = mapUrl.get("test");
        testMap.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_TEST.getUrl());
        testMap.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_TEST.getUrl());
        testMap.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_TEST.getUrl());
        testMap.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_TEST.getUrl());
        testMap.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_TEST.getUrl());
        testMap.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_TEST.getUrl());
        testMap.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_TEST.getUrl());
        testMap.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_TEST.getUrl());
        testMap.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_TEST.getUrl());
        testMap.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_TEST.getUrl());
        testMap.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_TEST.getUrl());
        testMap.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_TEST.getUrl());
        testMap.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_TEST.getUrl());
        testMap.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_TEST.getUrl());
        testMap.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_TEST.getUrl());
        testMap.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_TEST.getUrl());
        testMap.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_TEST.getUrl());
        testMap.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_TEST.getUrl());
        testMap.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_TEST.getUrl());
        testMap.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_TEST.getUrl());
        testMap.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_TEST.getUrl());
        testMap.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_TEST.getUrl());
        testMap.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_TEST.getUrl());
        testMap.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_TEST.getUrl());
        testMap.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_TEST.getUrl());

        //sandbox
        mapUrl.put("sandbox", new HashMap<String, String>());
        Map<String, String> sandboxMap = mapUrl.get("sandbox");
        sandboxMap.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_SANDBOX.getUrl());
        sandboxMap.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_SANDBOX.getUrl());

        //real
        mapUrl.put("real", new HashMap<String, String>());
        Map<String, String> realMap = mapUrl.get("real");
        realMap.put(UrlKeys.ACTIVEUSER.getValue(), UrlConsts.ACTIVEUSER_REAL.getUrl());
        realMap.put(UrlKeys.LOGINCENTER.getValue(), UrlConsts.LOGINCENTER_REAL.getUrl());
        realMap.put(UrlKeys.SOCIAL_API.getValue(), UrlConsts.SOCIAL_API_REAL.getUrl());
        realMap.put(UrlKeys.SOCIAL_API_CN.getValue(), UrlConsts.SOCIAL_API_CN_REAL.getUrl());
        realMap.put(UrlKeys.SOCIAL_WEB.getValue(), UrlConsts.SOCIAL_WEB_REAL.getUrl());
        realMap.put(UrlKeys.SOCIAL_WEB_CN.getValue(), UrlConsts.SOCIAL_WEB_CN_REAL.getUrl());
        realMap.put(UrlKeys.SOCIAL_FRIEND_API.getValue(), UrlConsts.SOCIAL_FRIEND_API_REAL.getUrl());
        realMap.put(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), UrlConsts.SOCIAL_FRIEND_WEB_REAL.getUrl());
        realMap.put(UrlKeys.PROMOTION.getValue(), UrlConsts.PROMOTION_REAL.getUrl());
        realMap.put(UrlKeys.NEW_PROMOTION.getValue(), UrlConsts.NEW_PROMOTION_REAL.getUrl());
        realMap.put(UrlKeys.PROMOTION_OFFERWALL.getValue(), UrlConsts.PROMOTION_OFFERWALL_REAL.getUrl());
        realMap.put(UrlKeys.PROMOTION_ACQUISITION.getValue(), UrlConsts.PROMOTION_ACQUISITION_REAL.getUrl());
        realMap.put(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), UrlConsts.USER_ENGAGEMENT_COUPON_REAL.getUrl());
        realMap.put(UrlKeys.PUSH.getValue(), UrlConsts.PUSH_REAL.getUrl());
        realMap.put(UrlKeys.IAP.getValue(), UrlConsts.IAP_REAL.getUrl());
        realMap.put(UrlKeys.IAPV4.getValue(), UrlConsts.IAPV4_REAL.getUrl());
        realMap.put(UrlKeys.IAP_LEBI_API.getValue(), UrlConsts.IAP_LEBI_API_REAL.getUrl());
        realMap.put(UrlKeys.IAP_LEBI_WEB.getValue(), UrlConsts.IAP_LEBI_WEB_REAL.getUrl());
        realMap.put(UrlKeys.ANALYTICS.getValue(), UrlConsts.ANALYTICS_REAL.getUrl());
        realMap.put(UrlKeys.ADULT_CONFIRM.getValue(), UrlConsts.ADULT_CONFIRM_REAL.getUrl());
        realMap.put(UrlKeys.AUTHV4.getValue(), UrlConsts.AUTHV4_REAL.getUrl());
        realMap.put(UrlKeys.PROVISION.getValue(), UrlConsts.PROVISION_REAL.getUrl());
        realMap.put(UrlKeys.PROFILE_WEB.getValue(), UrlConsts.PROFILE_WEB_REAL.getUrl());
        realMap.put(UrlKeys.PROFILE_API.getValue(), UrlConsts.PROFILE_API_REAL.getUrl());
        realMap.put(UrlKeys.MEMBERSHIP.getValue(), UrlConsts.MEMBERSHIP_REAL.getUrl());
    }

    /**
     * Returns the same object on every call, so an override made through setUrl is seen by every
     * caller for the rest of the process.
     */
    public static UrlManager getInstance() {
        return urlManager;
    }

    /**
     * Reads the zone from Configuration on every call, so a zone change there takes effect on the
     * next lookup. For example, when the zone's value is "sandbox", getUrl("au") returns
     * ACTIVEUSER_SANDBOX's URL, while a code that was never put, such as "xyz", returns null.
     */
    public synchronized String getUrl(String key) {
        Configuration.ZoneType zoneType = Configuration.getZone();
        Map<String, String> mapUrlConst = mapUrl.get(zoneType.getValue());
        // Reached only when the zone's string matches none of "test", "sandbox" or "real".
        if (mapUrlConst == null) {
            return null;
        }

        return mapUrlConst.get(key);
    }

    /**
     * Converts the enum to its string code and delegates. Only the delegate is synchronized, and a
     * null key throws NullPointerException before the lock is taken.
     */
    public String getUrl(UrlKeys key) {
        return getUrl(key.getValue());
    }

    public String getMirrorUrl(String requestUrl) {
        String mirrorUrl = null;
        // TextUtils.isEmpty treats both null and "" as empty, so when the property is missing the
        // method returns null before any parsing.
        String mirrorUrlStr = Property.getInstance().getValue("authv4.mirror_server_domain", "");
        if (TextUtils.isEmpty(mirrorUrlStr)) {
            return null;
        }
        try {
            JSONObject mirrorUrlJson = new JSONObject(mirrorUrlStr);
            URL url = new URL(requestUrl);
            // Only host and path form the match key. Scheme, port, query and fragment are left
            // out, so http and https requests to the same host and path match the same entry.
            String host = url.getHost() + url.getPath();
            Iterator<?> iterator = mirrorUrlJson.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // String equality is exact and case-sensitive. Keys of a JSON object are unique,
                // so at most one key can match, and the break ends the scan there.
                if (TextUtils.equals(key, host)) {
                    // Keeps the request's own scheme and puts the mirror value straight after
                    // "://", so a stored value that carries its own scheme would end up with two.
                    mirrorUrl = url.getProtocol()+"://"+mirrorUrlJson.getString(key);
                    break;
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        // null covers three cases: no property, no matching key, or a parse failure.
        return mirrorUrl;
    }

    /**
     * Overrides or adds an entry only in the map of the zone that is current at call time; the
     * other two zones keep their values. The change lives only in the singleton's memory. It lasts
     * until the process ends or another setUrl replaces it.
     */
    public synchronized void setUrl(String key, String value) {
        Configuration.ZoneType zoneType = Configuration.getZone();
        Map<String, String> mapUrlConst = mapUrl.get(zoneType.getValue());
        // A zone whose string matches no map makes the write a silent no-op, the same way getUrl
        // returns null for it.
        if (mapUrlConst == null) {
            return;
        }

        mapUrlConst.put(key, value);
    }

    /**
     * Passes the enum's string code to the synchronized overload. A null key throws
     * NullPointerException.
     */
    public void setUrl(UrlKeys key, String value) {
        setUrl(key.getValue(), value);
    }

    /**
     * Takes the zone explicitly instead of reading Configuration, so any of the three zones can be
     * read whatever zone is active. mapUrls must be non-null and writable. Entries with the same
     * keys are overwritten and other entries are kept. Because the entries are copied, later
     * setUrl calls do not change mapUrls.
     */
    public synchronized Boolean copyUrlMap(Configuration.ZoneType zoneType, Map<String, String> mapUrls) {
        Map<String, String> mapUrlConst = mapUrl.get(zoneType.getValue());
        // Returns false and leaves mapUrls untouched when the zone's string matches no map.
        if (mapUrlConst == null) {
            return false;
        }

        // Runs under the lock, so the copy never mixes entries from before and after a concurrent
        // setUrl.
        mapUrls.putAll(mapUrlConst);
        return true;
    }

    /**
     * Renders the chosen zone's map as JSON, passes the text to Logger under TAG and returns the
     * same text. Like copyUrlMap, it takes the zone as an argument instead of reading
     * Configuration.
     */
    public synchronized String debugPrint(Configuration.ZoneType zoneType) {
        Map<String, String> mapUrlConst = mapUrl.get(zoneType.getValue());
        if (mapUrlConst == null) {
            // An unknown zone produces an empty string rather than null, so callers can print the
            // result directly.
            return "";
        }

        JSONObject jsonArg = (JSONObject) Android.mapToJSON(mapUrlConst);
        try {
            // The argument 2 indents each nesting level by two spaces, which puts one key per line
            // for logging.
            String printStr = jsonArg.toString(2);
            Logger.i(TAG, printStr);
            return printStr;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only when toString throws JSONException, after the stack trace is printed.
        return "";
    }

    /**
     * Public names for the services. Each constant's string code is the inner key used in every
     * zone map, and it is also the value accepted by the String overloads of getUrl and setUrl.
     * Changing a code changes the key under which all three zones store that service. A setUrl
     * call with a code not listed here adds an extra entry instead of failing.
     */
    public enum UrlKeys {
        ACTIVEUSER("au"),
        LOGINCENTER("lc"),
        SOCIAL_API("sc_api"),
        SOCIAL_WEB("sc_web"),
        SOCIAL_API_CN("sc_api_cn"),
        SOCIAL_WEB_CN("sc_web_cn"),
        SOCIAL_FRIEND_API("sc_fri_api_cn"),
        SOCIAL_FRIEND_WEB("sc_fri_web_cn"),
        PROMOTION("pmtn"),
        NEW_PROMOTION("new_pmtn"),
        PROMOTION_OFFERWALL("pmtn_wall"),
        PROMOTION_ACQUISITION("pmtn_acquisition"),
        USER_ENGAGEMENT_COUPON("ue_coupon"),
        PUSH("push"),
        IAP("iap"),
        IAPV4("iapv4"),
        IAP_LEBI_API("iap_lebi"),
        IAP_LEBI_WEB("iap_lebi_charge"),
        ANALYTICS("analytics"),
        ADULT_CONFIRM("adult_confirm"),
        AUTHV4("authv4"),
        PROVISION("provision"),
        PROFILE_WEB("profile_web"),
        PROFILE_API("profile_api"),
        MEMBERSHIP("membership");

        private String value;

        /**
         * Stores the short code that the constructor and the String overloads use as the map key.
         */
        UrlKeys(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Pairs each UrlKeys code with one zone's base URL. Each service has three constants ending in
     * _TEST, _SANDBOX and _REAL, and the constructor places each into the matching zone map. Test
     * entries use http and sandbox and real entries use https. Some URLs are only a scheme and
     * host, while others include a path, and the acquisition entries end in "/ua/". A caller that
     * appends a path has to handle each of these forms.
     */
    private enum UrlConsts {
        ACTIVEUSER_TEST(UrlKeys.ACTIVEUSER.getValue(), "http://test.activeuser.studio-net.example"),
        ACTIVEUSER_SANDBOX(UrlKeys.ACTIVEUSER.getValue(), "https://sandbox-activeuser.platform.example"),
        ACTIVEUSER_REAL(UrlKeys.ACTIVEUSER.getValue(), "https://activeuser.platform.example"),
        LOGINCENTER_TEST(UrlKeys.LOGINCENTER.getValue(), "http://test-logincenter.studio-net.example"),
        LOGINCENTER_SANDBOX(UrlKeys.LOGINCENTER.getValue(), "https://sandbox-logincenter.platform.example"),
        LOGINCENTER_REAL(UrlKeys.LOGINCENTER.getValue(), "https://logincenter.platform.example"),
        SOCIAL_API_TEST(UrlKeys.SOCIAL_API.getValue(), "http://test-api.studio.example"),
        SOCIAL_API_SANDBOX(UrlKeys.SOCIAL_API.getValue(), "https://sandbox-api.studio.example"),
        SOCIAL_API_REAL(UrlKeys.SOCIAL_API.getValue(), "https://api.studio.example"),
        SOCIAL_API_CN_TEST(UrlKeys.SOCIAL_API_CN.getValue(), "http://test-api.platform.example"),
        SOCIAL_API_CN_SANDBOX(UrlKeys.SOCIAL_API_CN.getValue(), "https://sandbox-api.platform.example"),
        SOCIAL_API_CN_REAL(UrlKeys.SOCIAL_API_CN.getValue(), "https://api.platform.example"),
        SOCIAL_WEB_TEST(UrlKeys.SOCIAL_WEB.getValue(), "http://test-hub.studio.example"),
        SOCIAL_WEB_SANDBOX(UrlKeys.SOCIAL_WEB.getValue(), "https://sandbox-hub.studio.example"),
        SOCIAL_WEB_REAL(UrlKeys.SOCIAL_WEB.getValue(), "https://hub.studio.example"),
        SOCIAL_WEB_CN_TEST(UrlKeys.SOCIAL_WEB_CN.getValue(), "http://test-hub.platform.example"),
        SOCIAL_WEB_CN_SANDBOX(UrlKeys.SOCIAL_WEB_CN.getValue(), "https://sandbox-hub.platform.example"),
        SOCIAL_WEB_CN_REAL(UrlKeys.SOCIAL_WEB_CN.getValue(), "https://hub.platform.example"),
        SOCIAL_FRIEND_API_TEST(UrlKeys.SOCIAL_FRIEND_API.getValue(), "http://test-friend-api.platform.example/api"),
        SOCIAL_FRIEND_API_SANDBOX(UrlKeys.SOCIAL_FRIEND_API.getValue(), "https://sandbox-friend-api.platform.example/api"),
        SOCIAL_FRIEND_API_REAL(UrlKeys.SOCIAL_FRIEND_API.getValue(), "https://friend-api.platform.example/api"),
        SOCIAL_FRIEND_WEB_TEST(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "http://test-friend-hub.platform.example"),
        SOCIAL_FRIEND_WEB_SANDBOX(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "https://sandbox-friend-hub.platform.example"),
        SOCIAL_FRIEND_WEB_REAL(UrlKeys.SOCIAL_FRIEND_WEB.getValue(), "https://friend-hub.platform.example"),
        PROMOTION_TEST(UrlKeys.PROMOTION.getValue(), "http://test.mercury.studio.example"),
        PROMOTION_SANDBOX(UrlKeys.PROMOTION.getValue(), "https://sandbox-m-mercury.platform.example"),
        PROMOTION_REAL(UrlKeys.PROMOTION.getValue(), "https://m-mercury.platform.example"),
        NEW_PROMOTION_TEST(UrlKeys.NEW_PROMOTION.getValue(), "http://test-promotion.platform.example"),
        NEW_PROMOTION_SANDBOX(UrlKeys.NEW_PROMOTION.getValue(), "https://sandbox-promotion.platform.example"),
        NEW_PROMOTION_REAL(UrlKeys.NEW_PROMOTION.getValue(), "https://promotion.platform.example"),
        PROMOTION_OFFERWALL_TEST(UrlKeys.PROMOTION_OFFERWALL.getValue(), "http://test.wall.studio.example"),
        PROMOTION_OFFERWALL_SANDBOX(UrlKeys.PROMOTION_OFFERWALL.getValue(), "https://sandbox-m-wall.platform.example"),
        PROMOTION_OFFERWALL_REAL(UrlKeys.PROMOTION_OFFERWALL.getValue(), "https://m-wall.platform.example"),
        PROMOTION_ACQUISITION_TEST(UrlKeys.PROMOTION_ACQUISITION.getValue(), "http://test-promotion.platform.example/ua/"),
        PROMOTION_ACQUISITION_SANDBOX(UrlKeys.PROMOTION_ACQUISITION.getValue(), "https://sandbox-promotion.platform.example/ua/"),
        PROMOTION_ACQUISITION_REAL(UrlKeys.PROMOTION_ACQUISITION.getValue(), "https://promotion.platform.example/ua/"),
        USER_ENGAGEMENT_COUPON_TEST(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "http://test-coupon.platform.example/ci/coupon_page/version2/submit"),
        USER_ENGAGEMENT_COUPON_SANDBOX(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "https://sandbox-coupon.platform.example/ci/coupon_page/version2/submit"),
        USER_ENGAGEMENT_COUPON_REAL(UrlKeys.USER_ENGAGEMENT_COUPON.getValue(), "https://coupon.platform.example/ci/coupon_page/version2/submit"),
        PUSH_TEST(UrlKeys.PUSH.getValue(), "http://test-push.platform.example/api"),
        PUSH_SANDBOX(UrlKeys.PUSH.getValue(), "https://sandbox-push.platform.example/api"),
        PUSH_REAL(UrlKeys.PUSH.getValue(), "https://push.platform.example/api"),
        IAP_TEST(UrlKeys.IAP.getValue(), "http://test-storeiap.studio-net.example/api/call"),
        IAP_SANDBOX(UrlKeys.IAP.getValue(), "https://sandbox-storeiap.platform.example/api/call"),
        IAP_REAL(UrlKeys.IAP.getValue(), "https://storeiap.platform.example/api/call"),
        IAPV4_TEST(UrlKeys.IAPV4.getValue(), "http://test-storeiap.studio-net.example/api_v4/call"),
        IAPV4_SANDBOX(UrlKeys.IAPV4.getValue(), "https://sandbox-storeiap.platform.example/api_v4/call"),
        IAPV4_REAL(UrlKeys.IAPV4.getValue(), "https://storeiap.platform.example/api_v4/call"),
        IAP_LEBI_API_TEST(UrlKeys.IAP_LEBI_API.getValue(), "http://test-m-billapp.platform.example/module/api"),
        IAP_LEBI_API_SANDBOX(UrlKeys.IAP_LEBI_API.getValue(), "https://sandbox-m-billapp.platform.example/module/api"),
        IAP_LEBI_API_REAL(UrlKeys.IAP_LEBI_API.getValue(), "https://m-billapp.platform.example/module/api"),
        IAP_LEBI_WEB_TEST(UrlKeys.IAP_LEBI_WEB.getValue(), "http://test-m-bill.platform.example/cn/login/BillLogin.jsp"),
        IAP_LEBI_WEB_SANDBOX(UrlKeys.IAP_LEBI_WEB.getValue(), "https://sandbox-m-bill.platform.example/cn/login/BillLogin.jsp"),
        IAP_LEBI_WEB_REAL(UrlKeys.IAP_LEBI_WEB.getValue(), "https://m-bill.platform.example/cn/login/BillLogin.jsp"),
        ANALYTICS_TEST(UrlKeys.ANALYTICS.getValue(), "http://test-analytics-log.metrics.example"),
        ANALYTICS_SANDBOX(UrlKeys.ANALYTICS.getValue(), "https://sandbox-analytics-log.metrics.example"),
        ANALYTICS_REAL(UrlKeys.ANALYTICS.getValue(), "https://analytics-log.metrics.example"),
        ADULT_CONFIRM_TEST(UrlKeys.ADULT_CONFIRM.getValue(), "http://test-adult-auth.studio-net.example/api/call"),
        ADULT_CONFIRM_SANDBOX(UrlKeys.ADULT_CONFIRM.getValue(), "https://sandbox-adult-auth.platform.example/api/call"),
        ADULT_CONFIRM_REAL(UrlKeys.ADULT_CONFIRM.getValue(), "https://adult-auth.platform.example/api/call"),
        AUTHV4_TEST(UrlKeys.AUTHV4.getValue(), "http://test-auth.platform.example"),
        AUTHV4_SANDBOX(UrlKeys.AUTHV4.getValue(), "https://sandbox-auth.platform.example"),
        AUTHV4_REAL(UrlKeys.AUTHV4.getValue(), "https://auth.platform.example"),
        PROVISION_TEST(UrlKeys.PROVISION.getValue(), "http://test-provision.platform.example"),
        PROVISION_SANDBOX(UrlKeys.PROVISION.getValue(), "https://sandbox-provision.platform.example"),
        PROVISION_REAL(UrlKeys.PROVISION.getValue(), "https://provision.platform.example"),
        PROFILE_WEB_TEST(UrlKeys.PROFILE_WEB.getValue(), "http://test-profile.platform.example"),
        PROFILE_WEB_SANDBOX(UrlKeys.PROFILE_WEB.getValue(), "https://sandbox-profile.platform.example"),
        PROFILE_WEB_REAL(UrlKeys.PROFILE_WEB.getValue(), "https://profile.platform.example"),
        PROFILE_API_TEST(UrlKeys.PROFILE_API.getValue(), "http://test-api-profile.platform.example"),
        PROFILE_API_SANDBOX(UrlKeys.PROFILE_API.getValue(), "https://sandbox-api-profile.platform.example"),
        PROFILE_API_REAL(UrlKeys.PROFILE_API.getValue(), "https://api-profile.platform.example"),
        MEMBERSHIP_TEST(UrlKeys.MEMBERSHIP.getValue(), "http://test-member.platform.example"),
        MEMBERSHIP_SANDBOX(UrlKeys.MEMBERSHIP.getValue(), "https://sandbox-member.platform.example"),
        MEMBERSHIP_REAL(UrlKeys.MEMBERSHIP.getValue(), "https://member.platform.example");

        /**
         * Holds the same code as the UrlKeys constant the entry was built from. The constructor
         * reads only getUrl and stores each URL under the UrlKeys code directly.
         */
        private String value;
        private String url;

        /**
         * The key argument is read from UrlKeys.getValue() in each constant above, so the two
         * enums always agree on the codes.
         */
        UrlConsts(String key, String url) {
            this.value = key;
            this.url = url;
        }

        public String getValue() {
            return value;
        }

        public String getUrl() {
            return url;
        }
    }
}
