/*
 * Parses a URI string into scheme, host, path and query, and records whether it passes a fixed
 * scheme and host check. The constructor does all parsing and validation up front. The getters
 * then return the captured parts, and toJson or getHashMapQuery rebuild the query from the stored
 * Uri. The validation result is mutable state: the constructor sets it and toJson can later
 * overwrite it.
 */
package com.galvivo.impl.userengagement;

import android.net.Uri;

import com.galvivo.Configuration;
import com.galvivo.base.Android;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementEvent {

    public static enum ValidationResult {

        OK(0),
        FAIL(-1000),
        INVALIDURI(-1001),
        INVALIDSCHEME(-1002),
        INVALIDHOST(-1003),
        INVALIDJSONFORMAT(-1004),
        UNKNOWNERROR(-2000);

        private int value;
        private ValidationResult(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    private Uri uri = null;
    private String scheme = null;
    private String host = null;
    private String path =  null;
    private String query = null;
    private Set<String> queryParameterNames = null;

    /**
     * Starts as OK and each later failure overwrites it, so a URI failing both checks ends as
     * INVALIDHOST, and an exception ends as INVALIDURI.
     */
    private ValidationResult validationResult = ValidationResult.OK;



    public UserEngagementEvent (String uriString) {
        // Any exception lands here. For example, a string with no scheme leaves scheme null, which
        // makes validateScheme throw and leaves host, path and query null.
        try {
            uri = Uri.parse(uriString);

            scheme = uri.getScheme();
            if (!validateScheme()) {
                validationResult = ValidationResult.INVALIDSCHEME;
            }

            host = uri.getHost();
            if (!validateHost()) {
                validationResult = ValidationResult.INVALIDHOST;
            }

            path = uri.getPath();

            query = uri.getQuery();
            queryParameterNames = uri.getQueryParameterNames();

        } catch (Exception e) {
            e.printStackTrace();
            validationResult = ValidationResult.INVALIDURI;
        }
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The org.json put drops a key when its value is null, so missing parts, or a query that
     * failed to convert, are absent rather than null-valued.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scheme", scheme);
            jsonObject.put("host", host);
            jsonObject.put("path", path);
            jsonObject.put("query", toJsonQuery());
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the caller gets null and the event is marked INVALIDJSONFORMAT.
            jsonObject = null;
            validationResult = ValidationResult.INVALIDJSONFORMAT;
        }
        return jsonObject;
    }

    /**
     * Requires a constructor that got as far as reading the parameter names. Repeated names keep
     * only the first value: ?a=1&a=2 gives a=1.
     */
    public HashMap<String,String> getHashMapQuery() {
        HashMap<String,String> hashMap = new HashMap<>();
        Iterator<String> itr = queryParameterNames.iterator();
        while (itr.hasNext()) {
            String name = itr.next();
            hashMap.put(name, uri.getQueryParameter(name));
        }

        return hashMap;
    }


    /**
     * Case-sensitive match against fixed schemes or the app's own package name.
     */
    private boolean validateScheme() {
        return (scheme.equals("push")
                || scheme.equals("interwork")
                || scheme.equals("httpsrwork")
                || scheme.equals("intent")
                || scheme.equals(Android.getPackageName(Configuration.getContext())));
    }

    private boolean validateHost() {
        // Case-sensitive; a missing host makes equals throw, which the constructor turns into
        // INVALIDURI.
        return (host.equals("hive") || host.equals("game"));
    }

    private JSONObject toJsonQuery() {
        JSONObject jsonObject = new JSONObject();
        try {
            Iterator<String> itr = queryParameterNames.iterator();
            while (itr.hasNext()) {
                String name = itr.next();
                jsonObject.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
            validationResult = ValidationResult.INVALIDJSONFORMAT;
        }
        return jsonObject;
    }
}
