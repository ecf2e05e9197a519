package com.daldavel.module;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The argument map of a module call and of its result. Nested JSON objects are held as
 * C2SModuleArgument, arrays as Object[] and JSON null as null. The typed getters give null, 0 or
 * false for a missing key.
 */
public class C2SModuleArgument extends HashMap<String, Object> {

    public C2SModuleArgument() {
    }

    public C2SModuleArgument(Map<String, ?> argument) {
        super(argument);
    }

    /**
     * JSON null becomes a null value, objects become C2SModuleArgument and arrays become Object[].
     * Numbers stay as org.json gives them (Integer, Long or Double), unlike the Gson path, where
     * every number is a Double.
     */
    public C2SModuleArgument(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, fromJson(json.get(key)));
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return new C2SModuleArgument((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] list = new Object[array.length()];
            for (int i = 0; i < list.length; i++) {
                list[i] = fromJson(array.get(i));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Ignores this map's contents and returns a new one.
     */
    public C2SModuleArgument convert(JSONObject json) throws JSONException {
        return new C2SModuleArgument(json);
    }

    public void putData(String key, Object value) {
        put(key, value);
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    public Object getObject(String key) {
        return get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A text counts as true only for "true" in any case. A number counts when its int value is
     * non-zero, so 0.5 gives false. Any other non-null value must be a Boolean.
     */
    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && (Boolean) value;
    }

    /** A number, or a text holding one; anything else gives 0 (a "viewId" may be a number or a name). */
    public int getInteger(String key) {
        // Narrows getLong's result: 3.9 or "3.9" gives 3.
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // A text is parsed as a double and truncated, so "12.7" gives 12 and "abc" gives 0.
            return value instanceof String ? (long) Double.parseDouble((String) value) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public JSONObject toJSONObject() {
        return new JSONObject(this);
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }
}
