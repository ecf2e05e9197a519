/*
 * A JSONObject whose constructors, after building from their source, all stamp a fixed set of
 * shared context fields: language, country, server, SDK version, timezone and analytics ID. These
 * fields overwrite any same-named keys copied in from the source. Callers can add account
 * identifiers with put(KEY[]), or use the static put for plain JSONObjects. putCommonIdentifier
 * can stamp the same fields onto any other JSONObject.
 */
package com.galvivo.base;

import com.galvivo.Configuration;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSONObject Common Identifier
 */
public class JSONObjectCI extends JSONObject {

  /**
   * 일부 정보를 고정된 KEY 값으로만 설정하도록 할수 있음.
   */
  public enum KEY {
    VID("vid"),
    /**
     * Both constants use the key name "vid"; they differ only in what the static put writes for
     * them.
     */
    VID_SOCIAL("vid"),
    ;

    private String mValue = "";
    KEY(String value) {
      mValue = value;
    }

    public String getValue() {
      return mValue;
    }
  }

  public JSONObjectCI() {
    super();

    putCommonIdentifier(this);
  }

  public JSONObjectCI(Map copyFrom) {
    super(copyFrom);

    putCommonIdentifier(this);
  }

  public JSONObjectCI(JSONTokener readFrom) throws JSONException {
    super(readFrom);
    putCommonIdentifier(this);
  }

  public JSONObjectCI(String json) throws JSONException {
    super(json);
    putCommonIdentifier(this);
  }

  public JSONObjectCI(JSONObject copyFrom, String[] names) throws JSONException {
    super(copyFrom, names);
    putCommonIdentifier(this);
  }

  @Override
  public JSONObjectCI put(String name, Object value) throws JSONException {
    // Null is stored as JSONObject.NULL, so the key stays present with a JSON null instead of
    // being removed.
    super.put(name, value == null ? NULL : value);
    return this;
  }

  public JSONObjectCI put(KEY[] keys) throws JSONException
  {
    // The cast holds because the static put returns the same object it was given.
    return (JSONObjectCI)put(this, keys);
  }

  public static JSONObject put(JSONObject obj, KEY[] keys) throws JSONException
  {
    for(KEY key : keys) {
      switch (key) {
        case VID:
          AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
          // Writes only when the account and both its vid and vidType are present; otherwise
          // nothing is added for this key.
          if(accountV4 != null && accountV4.vid != null && accountV4.vidType != null) {
            obj.put(key.getValue(), accountV4.vid);
            obj.put("vid_type", accountV4.vidType);
          }
          break;
        case VID_SOCIAL:
          AuthV4Impl.AccountV4 accountV4_ = AuthV4Impl.getAccountV4();
          if(accountV4_ != null && accountV4_.vid != null && accountV4_.vidType != null) {
            // Only vid_type is written here, never the vid itself.
            obj.put("vid_type", accountV4_.vidType);
          }
          break;
      }
    }

    return obj;
  }

  public static JSONObject putCommonIdentifier(JSONObject obj) {
    // A null object is returned as null and nothing is stamped.
    if(obj == null) {
      obj = null;
    } else {
      // Each field sits in its own try, so one failing put does not stop the rest.
      try {
        obj.put("language", Android.getLanguage());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        obj.put("game_language", ConfigurationImpl.getInstance().getHiveLanguage());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        obj.put("device_country", Android.getCountry());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        String strHiveCountry = ConfigurationImpl.getInstance().getHiveCountry();
        obj.put("hive_country", strHiveCountry);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        obj.put("server_id", Configuration.getServerId());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        obj.put("sdk_version", Configuration.getHiveSDKVersion());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        obj.put("timezone", ConfigurationImpl.getInstance().getHiveTimeZone().toJSONObject());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      try {
        // The AnalyticsID object is stored as is and is serialized through its toString, the
        // Base64 form.
        obj.put("analytics_id", AnalyticsID.getInstance());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return obj;
  }

}
