/*
 * Builds JSON request bodies for a profile service, sends them through HttpClient, and parses two
 * kinds of reply. getPlayer, upload and uploadFile post with a SHA256 hash type to paths under the
 * PROFILE_API base URL. getUserOrigin posts with an ISCRYPT header of "0" and no hash type. Both
 * upload methods first load the saved player info from Property and stop with an error result if
 * it cannot be deserialized, because its token is needed for the Authorization header. The nested
 * Response subclasses fill their typed fields only when isSuccess() holds.
 */
package com.galvivo.impl.authv4;

import android.text.TextUtils;
import android.util.Base64;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileNetwork {

    // Singleton design pattern
    private volatile static ProfileNetwork profileNetwork = null;
    /**
     * Double-checked locking: the field is volatile, so a thread that passes the unlocked null
     * check sees a fully built instance, and the second check inside the lock stops two racing
     * threads from each creating one.
     */
    public static ProfileNetwork getInstance() {
        if (profileNetwork == null) {
            synchronized (ProfileNetwork.class) {
                if (profileNetwork == null) {
                    profileNetwork = new ProfileNetwork();
                }
            }
        }

        return profileNetwork;
    }
    private ProfileNetwork() {
    }

    /**
     * Maps null or empty strings to JSONObject.NULL, so the key is still written as JSON null;
     * org.json's put with a plain null would remove the key instead. For example, checkNull("")
     * gives null in the output and checkNull("KR") gives "KR".
     */
    public static Object checkNull(String value) {
        return TextUtils.isEmpty(value) ? JSONObject.NULL : value;
    }

    /**
     * Sends the appid, the device country and the requested player ids. The listener receives the
     * raw HTTP result, which callers can wrap in ResponseGetPlayer.
     */
    public void getPlayer(ArrayList<Long> playerIdList, final HttpClient.HttpRequestListener listener) {
        ConfigurationImpl inst = ConfigurationImpl.getInstance();

        JSONArray playerIdArray = new JSONArray();
        try {
            // A null list leaves the array empty, and the request still goes out with "player_id":
            // [].
            if (playerIdList != null) {
                for (int i=0; i<playerIdList.size(); ++i)
                    playerIdArray.put(playerIdList.get(i));
            }
        }
        catch (Exception e) { e.printStackTrace(); }

        JSONObject object = new JSONObjectCI();
        try {
            object.put("appid", checkNull(inst.getAppId()));
            object.put("country", checkNull(Android.getCountry()));
            object.put("player_id", playerIdArray);
        }
        catch (Exception e) { e.printStackTrace(); }
        String requestJson = object.toString();
        final HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/get-player");
        httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA256, listener);
    }

    /**
     * Uploads a profile image URL and name for the saved player, together with device and app
     * details. The request is signed with the saved player token.
     */
    public void upload(AuthV4.ProviderType providerType, String profileImageUrl, String profileName, final HttpClient.HttpRequestListener listener) {
        ConfigurationImpl inst = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        // Undeserializable saved info is cleared and persisted, so later calls also see it as
        // missing. The listener is then called on this thread with AuthV4InvalidSavedPlayerInfo
        // and a null response, and no request is sent.
        if (playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            listener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        JSONObject object = new JSONObjectCI();
        try {
            object.put("appid", checkNull(inst.getAppId()));
            object.put("did", checkNull(did));
            // The SDK version is a fixed literal, not read from configuration.
            object.put("sdk_version", checkNull("4.8.4"));
            object.put("os_version", checkNull(Android.getOSVersion()));
            // The API level is put as returned, without checkNull, and "os" is always the literal
            // "A".
            object.put("os_api_level", Android.getOSVersionCode());
            object.put("os", "A");
            object.put("device_model", checkNull(Android.getDeviceModel()));
            object.put("country", checkNull(Android.getCountry()));
            object.put("game_language", checkNull(inst.getHiveLanguage()));
            // playerId is taken straight from the deserialized info and is not null-mapped.
            object.put("player_id", playerInfo.playerId);
            object.put("idp_id", checkNull(providerType.getValue()));
            object.put("profile_img", checkNull(profileImageUrl));
            object.put("profile_name", checkNull(profileName));

        }
        catch (Exception e) { e.printStackTrace(); }
        String requestJson = object.toString();
        final HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/upload");
        // The saved player token is the whole Authorization header value, with no scheme prefix
        // added.
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA256, listener);
    }

    /**
     * Works like upload, but sends the raw image bytes and posts to upload-file instead.
     */
    public void uploadFile(AuthV4.ProviderType providerType, byte[] img_file, String profileName, final HttpClient.HttpRequestListener listener) {
        ConfigurationImpl inst = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if (playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            listener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }
        // Base64.CRLF keeps the default line wrapping but ends each line with CRLF, so the encoded
        // image contains line breaks. An empty array encodes to "", which checkNull turns into
        // JSON null.
        String base64_file = Base64.encodeToString(img_file, Base64.CRLF);

        JSONObject object = new JSONObjectCI();
        try {
            object.put("appid", checkNull(inst.getAppId()));
            object.put("did", checkNull(did));
            object.put("sdk_version", checkNull("4.8.4"));
            object.put("os_version", checkNull(Android.getOSVersion()));
            object.put("os_api_level", Android.getOSVersionCode());
            object.put("os", "A");
            object.put("device_model", checkNull(Android.getDeviceModel()));
            object.put("country", checkNull(Android.getCountry()));
            object.put("game_language", checkNull(inst.getHiveLanguage()));
            object.put("player_id", playerInfo.playerId);
            object.put("idp_id", checkNull(providerType.getValue()));
            object.put("profile_img", checkNull(base64_file));
            object.put("profile_name", checkNull(profileName));
        }
        catch (Exception e) { e.printStackTrace(); }
        String requestJson = object.toString();
        final HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/upload-file");
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(requestJson, Crypto.CryptoHashType.SHA256, listener);
    }

    /**
     * Sends only user_id. This path has no /v4 prefix and no Authorization header.
     */
    public void getUserOrigin(String userId, final HttpClient.HttpRequestListener listener) {
        JSONObject object = new JSONObjectCI();
        try {
            object.put("user_id", checkNull(userId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String requestJson = object.toString();

        final HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/profile/get-user-origin");
        httpClient.addHeader("ISCRYPT", "0");
        // This requestHttp overload takes no hash type, unlike the other three requests.
        httpClient.requestHttp(requestJson, listener);
    }

    /**
     * Holds the parsed profiles from a get-player reply, or a list left null when the call failed.
     */
    public static class ResponseGetPlayer extends AuthV4Network.Response {
        public ArrayList<AuthV4.ProfileInfo> profileInfoList;
        public ResponseGetPlayer(ResultAPI resultAPI) {
            super(resultAPI);
        }
        /**
         * The inherited jsonObject holds the reply body. A missing "data" array gives an empty
         * list, not null. An entry without a numeric player_id makes getLong throw, so that entry
         * is skipped with a warning that logs the whole array. Missing profile_name or profile_img
         * become "" through optString.
         */
        public ResponseGetPlayer(HttpClient.HttpClientResponse serverResponse) {
            super(serverResponse);

            if (isSuccess()) {
                profileInfoList = new ArrayList<>();
                JSONArray jsonArr = jsonObject.optJSONArray("data");
                if (jsonArr != null) {
                    for (int i=0; i<jsonArr.length(); ++i) {
                        AuthV4.ProfileInfo profileInfo = new AuthV4.ProfileInfo();
                        try {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            profileInfo.playerId = jsonObj.getLong("player_id");
                            profileInfo.playerName = jsonObj.optString("profile_name");
                            profileInfo.playerImageUrl = jsonObj.optString("profile_img");
                            profileInfoList.add(profileInfo);
                        } catch (Exception e) {
                            Logger.w("invaild profile info. : " + jsonArr);
                        }
                    }
                }
            } else
                profileInfoList = null;
        }

        /**
         * The "ProviderTypeList:" label introduces the profile entries. Each entry is followed by
         * a blank line.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("" + super.toString() + "\n");
            if (profileInfoList != null) {
                sb.append("ProviderTypeList:");
                for (AuthV4.ProfileInfo profileInfo : profileInfoList) {
                    sb.append(" ").append(profileInfo).append("\n\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * Holds the user_id, profile_name, profile_img and idp_id from a get-user-origin reply.
     */
    public static class ResponseGetUserOrigin extends AuthV4Network.Response {
        public String userId;
        public String profileName;
        public String profileImg;
        public String idpId;

        public ResponseGetUserOrigin(ResultAPI resultAPI) {
            super(resultAPI);
        }
        public ResponseGetUserOrigin(HttpClient.HttpClientResponse serverResponse) {
            super(serverResponse);

            // On success with no "data" object, all four fields stay null. Keys missing inside
            // "data" become "".
            if (isSuccess()) {
                JSONObject jsonObject_data = jsonObject.optJSONObject("data");
                if (jsonObject_data != null) {
                    userId = jsonObject_data.optString("user_id");
                    profileName = jsonObject_data.optString("profile_name");
                    profileImg = jsonObject_data.optString("profile_img");
                    idpId = jsonObject_data.optString("idp_id");
                }
            } else {
                userId = null;
                profileName = null;
                profileImg = null;
                idpId = null;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("ResponseGetUserOrigin: \n");
            sb.append("    " + "userId: " + userId + "\n");
            sb.append("    " + "profileName: " + profileName + "\n");
            sb.append("    " + "profileImg: " + profileImg + "\n");
            sb.append("    " + "idpId: " + idpId + "\n");
            sb.append("\n");

            return sb.toString();
        }
    }

}
