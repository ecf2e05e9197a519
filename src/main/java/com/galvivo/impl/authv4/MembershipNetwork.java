/*
 * Sends the membership get-session request for the saved player and parses the reply. getSession
 * reads the stored device id and serialized player info, fails early through the listener when no
 * player info can be restored, and otherwise posts a JSON body of app, device and player fields to
 * the membership URL. The player token goes in the Authorization header. ResponseGetSession turns
 * the HTTP result into a session key and member string.
 */
package com.galvivo.impl.authv4;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONObject;

public class MembershipNetwork {
    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built instance; the
     * second null check inside the lock stops two threads from each creating one.
     */
    private static volatile MembershipNetwork membershipNetwork = null;

    public static MembershipNetwork getInstance() {
        if (membershipNetwork == null) {
            synchronized (MembershipNetwork.class) {
                if (membershipNetwork == null)
                    membershipNetwork = new MembershipNetwork();
            }
        }
        return membershipNetwork;
    }

    private MembershipNetwork(){

    }

    /**
     * Maps null or empty strings to JSONObject.NULL, so "" is sent as a JSON null rather than an
     * empty string.
     */
    public static Object checkNull(String input) {
        return TextUtils.isEmpty(input) ? JSONObject.NULL : input;
    }

    /**
     * API /api/player/get-session
     */

    public void getSession(HttpClient.HttpRequestListener httpRequestListener) {
        final ConfigurationImpl configImpl = ConfigurationImpl.getInstance();
        String device_id = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        // A null result clears and persists the stored player info, then reports
        // AuthV4InvalidSavedPlayerInfo with no response; the return keeps the request from being
        // sent.
        if (playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            ResultAPI resultAPI = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info.");
            httpRequestListener.onHttpRequest(resultAPI, null);
            return;
        }

        JSONObject jsonObjectRequest = new JSONObjectCI();

        // A failing put is only printed, and the request is still sent with the fields added
        // before it.
        try {
            jsonObjectRequest.put("appid", checkNull(configImpl.getAppId()));
            jsonObjectRequest.put("did", checkNull(device_id));
            jsonObjectRequest.put("sdk_version", checkNull("4.8.4"));
            jsonObjectRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonObjectRequest.put("os_api_level", Android.getOSVersionCode());
            jsonObjectRequest.put("os", "android");
            jsonObjectRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObjectRequest.put("country", checkNull(Android.getCountry()));
            // Unlike the other fields, player_id is put as-is, without checkNull.
            jsonObjectRequest.put("player_id", playerInfo.playerId);
            jsonObjectRequest.put("player_token", checkNull(playerInfo.playerToken));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String json = jsonObjectRequest.toString();

        UrlManager urlManager = UrlManager.getInstance();
        String player_id_url = urlManager.getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/api/player/get-session";

        HttpClient http = new HttpClient(player_id_url);
        http.addHeader("Authorization", playerInfo.playerToken);
        http.requestHttp(json, Crypto.CryptoHashType.SHA256, httpRequestListener);
    }

    public static class ResponseGetSession extends AuthV4Network.Response{
        public String hiveSession;
        public String member;

        public ResponseGetSession(HttpClient.HttpClientResponse httpClientResponse) {
            super(httpClientResponse);

            // Both fields are read only when the reply carries a data object; on failure
            // hiveSession is set to null and member keeps its default.
            if(isSuccess()) {
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    hiveSession = data.optString("session_key");
                    member = data.optString("member");
                }
            } else {
                hiveSession = null;
            }
        }

        /**
         * Built from a ResultAPI alone, so both fields stay null.
         */
        public ResponseGetSession(ResultAPI result) {
            super(result);
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(super.toString() + "\n");
            stringBuilder.append("Membership session key: " + hiveSession).append("\n");
            return stringBuilder.toString();
        }
    }
}
