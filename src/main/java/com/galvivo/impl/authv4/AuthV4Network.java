/*
 * Builds and sends the JSON requests for the AuthV4 and provision server endpoints, and parses
 * each reply into a typed response object. Each request method reads shared device, configuration
 * and stored-property values (device id, saved agreements, saved or in-memory player info), fills
 * a JSONObjectCI body, and hands it to HttpClient with the caller's listener. Each nested Response
 * subclass takes the resulting HttpClientResponse, and the base constructor maps the server's
 * result_code to a ResultAPI before the subclass parses its own data section. Subclasses that hit
 * malformed data replace the result with an error instead of throwing, so callers always receive a
 * response whose result is set.
 */
package com.galvivo.impl.authv4;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.auth.MaintenanceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state, so one shared instance serves every request; each call builds a new
 * HttpClient and JSON body.
 */
public class AuthV4Network
{
    /**
     * Created eagerly when the class loads and never replaced, so getInstance always returns the
     * same object.
     */
    private static AuthV4Network authV4Network = new AuthV4Network();

    public static AuthV4Network getInstance()
    {
        return authV4Network;
    }

    private AuthV4Network()
    {
    }

    /**
     * Base parse result for every endpoint. After either constructor returns, result is never
     * null, so subclasses and callers may read result.code directly. The blacklist fields are
     * filled only by setBlacklistData, which the base constructor calls for result_code 2001 and
     * ResponseBlacklist calls on success.
     */
    public static class Response
    {
        public ResultAPI result;
        /**
         * originalJsonString keeps the raw body for logging even when parsing fails; jsonObject
         * stays null unless the body parsed as JSON.
         */
        public String originalJsonString;
        public JSONObject jsonObject;

        /**
         * Set true only when setBlacklistData builds blacklistInfo without an exception;
         * showBlacklistDialog relies on it to decide whether blacklistInfo is usable.
         */
        public boolean isShowDialog = false;
        public int remainingTime = 0;
        public String remainingTimeMsg = null;
        public String blockTitle, blockMsg, blockUrl, blockButton;
        public int blockAction;
        public String blockCustomerButton, blockCustomerLink; // for blackList

        /**
         * Remains null unless setBlacklistData succeeds; it is the single item passed to the
         * listener after the blacklist dialog closes.
         */
        public AuthV4.AuthV4MaintenanceInfo blacklistInfo = null;

        /**
         * Used when no server reply exists; a null argument becomes a -5
         * AuthV4InvalidServerResponse result, so result is never left null.
         */
        public Response(ResultAPI result)
        {
            if(result == null) {
                this.result = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidServerResponse, "bad response content");
            } else {
                this.result = result;
            }
        }
        /**
         * Turns a raw HTTP reply into a ResultAPI. A null reply, an empty body, unparsable JSON or
         * a missing integer result_code all end as a -5 AuthV4InvalidServerResponse result;
         * otherwise the switch below maps the server code.
         */
        public Response(HttpClient.HttpClientResponse httpRequestResponse)
        {
            if(httpRequestResponse == null)
            {
                result = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidServerResponse, "bad httpClientResponse");
                return;
            }

            // Stored before parsing so toString and the exception log below can show the raw body
            // even when JSON parsing fails.
            originalJsonString = httpRequestResponse.content;
            try
            {
                // TextUtils.isEmpty treats null and "" alike, so a reply with no content is
                // reported as a network failure rather than a JSON error.
                if( TextUtils.isEmpty(originalJsonString) )
                {
                    result = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidServerResponse, "request network failed");
                }
                else
                {
                    jsonObject = new JSONObject(originalJsonString);
                    // getInt throws when result_code is absent or not numeric; the catch below
                    // then turns that into a -5 result.
                    int resultCode = jsonObject.getInt("result_code");

                    int errorCode;
                    ResultAPI.Code code;
                    // Maps server codes to SDK error numbers and codes. For example result_code
                    // 7003 gives -9 AuthV4InvalidSession, 1001 gives 20 AuthV4AlreadyAuthorized,
                    // and any code not listed, such as 500, gives -8
                    // AuthV4ServerResponseNotSuccessful.
                    switch(resultCode)
                    {
                    case 0: errorCode = 0; code = ResultAPI.Code.Success; break;

                    case 7000:
                    case 7001:
                    case 7002:
                    case 7003:
                    case 7004:
                    case 7005:
                    case 7006:
                    case 7007:
                    case 7008:
                    // The ten codes 7000 through 7009 all collapse into the same invalid-session
                    // result, so callers cannot tell them apart from the ResultAPI alone.
                    case 7009: errorCode = -9; code = ResultAPI.Code.AuthV4InvalidSession; break;

                    case 1001: errorCode = 20; code = ResultAPI.Code.AuthV4AlreadyAuthorized; break;
                    case 1002: errorCode = -11; code = ResultAPI.Code.AuthV4ConflictPlayer; break;
                    case 2001: errorCode = -12; code = ResultAPI.Code.AuthV4UserInBlacklist; break;
                    default: errorCode = -8; code = ResultAPI.Code.AuthV4ServerResponseNotSuccessful; break;
                    }

                    // optString returns "" when result_msg is missing, so the message is never
                    // null here.
                    result = new ResultAPI(errorCode, code, jsonObject.optString("result_msg"));
                    // Only the blacklist code triggers parsing of the block data here; for every
                    // other code the blacklist fields keep their defaults and isShowDialog stays
                    // false.
                    if( code == ResultAPI.Code.AuthV4UserInBlacklist ) {
                        setBlacklistData();
                    }
                }
            }
            catch (Exception ex)
            {
                // toString is virtual, so a subclass override runs here before the subclass's own
                // field initializers have run; subclass fields therefore print as null in this
                // message.
                String tmp_msg = "create Response Exception: " + ex.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );

                result = new ResultAPI(-5, ResultAPI.Code.AuthV4InvalidServerResponse, tmp_msg);
            }
        }

        /**
         * Reads the block details from the data object into the public fields and builds
         * blacklistInfo. A missing data object or any other exception leaves isShowDialog false so
         * showBlacklistDialog falls back to calling the listener without a dialog.
         */
        protected void setBlacklistData() {
            try {
                JSONObject dataData = jsonObject.getJSONObject("data");
                blockTitle   = dataData.optString("block_category_title");
                blockMsg     = dataData.optString("block_msg");
                blockUrl     = dataData.optString("block_category_url");
                // When block_category_action is absent or not numeric the action defaults to 2
                // before being converted by findValue.
                blockAction  = dataData.optInt("block_category_action", 2);
                // -1 marks a missing remaining_time; the message-building step below depends on
                // this sentinel.
                remainingTime    = dataData.optInt("remaining_time", -1);
                remainingTimeMsg = dataData.optString("remaining_time_msg", "");
                blockButton = dataData.optString("block_button");
                blockCustomerButton = dataData.optString("customerButton");
                blockCustomerLink   = dataData.optString("customerLink");

                // When the server gives no button text, the platform's localized OK string is used
                // in upper case, or the literal "OK" if that resource is empty.
                if(TextUtils.isEmpty(blockButton)) {
                    String OK = Configuration.getContext().getResources().getString(android.R.string.ok);
                    blockButton = TextUtils.isEmpty(OK) ? "OK" : OK.toUpperCase(Locale.US);
                }

                String msg;
                // The remaining-time text is appended only when remaining_time was absent (left at
                // -1) and a non-empty remaining_time_msg was sent; e.g. blockMsg "Blocked" and
                // remainingTimeMsg "2 days left" give "Blocked\n\n2 days left".
                if(remainingTime == -1 && !TextUtils.isEmpty(remainingTimeMsg)) {
                    msg = blockMsg + "\n\n" + remainingTimeMsg;
                } else {
                    msg = blockMsg;
                }

                // Start and end date are passed as empty strings because the blacklist reply
                // carries none; the customer button and link are passed through unchanged.
                blacklistInfo = new AuthV4.AuthV4MaintenanceInfo(
                        blockTitle, msg, blockButton,
                        AuthV4.AuthV4MaintenanceActionType.findValue(blockAction), blockUrl,
                        remainingTime, "", "",
                        blockCustomerButton, blockCustomerLink);

                // Set last, after every field and blacklistInfo are assigned, so a true value
                // guarantees blacklistInfo is non-null.
                isShowDialog = true;
            } catch(Exception e) {
                Logger.w("invaild blacklist data: " + e.toString());
                isShowDialog = false;
            }
        }

        /**
         * The null check is defensive; both constructors always assign result.
         */
        public boolean isSuccess() { return (result != null) ? result.isSuccess() : false; }

        //blacklist
        public void showBlacklistDialog(final AuthV4.AuthV4MaintenanceListener listener) {
            // Without valid blacklist data the listener is called at once, on the caller's thread,
            // with a null info list.
            if(!isShowDialog) {
                listener.onAuthV4Maintenance(result, null);
                return;
            }

            // The dialog is created and shown on the main looper, since the caller may be on any
            // thread; this method returns before the dialog appears.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    MaintenanceDialog dialog = new MaintenanceDialog(Configuration.getContext(),
                            blacklistInfo,
                            new DialogInterface.OnDismissListener() {
                                @Override public void onDismiss(DialogInterface dialog) {
                                    // The listener is called only when the dialog is dismissed,
                                    // with a one-item list holding blacklistInfo and the same
                                    // result this response carries.
                                    ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenance_infos = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();
                                    maintenance_infos.add(blacklistInfo);
                                    listener.onAuthV4Maintenance(result, maintenance_infos);
                                }
                            });
                    dialog.show();
                }
            });
        }

        @Override
        public String toString()
        {
            // Shows the ResultAPI followed by the body, pretty-printed with a four-space indent
            // when it parsed, else the raw string.
            StringBuilder builder = new StringBuilder();
            builder.append("Response Info: ").append("\n")
                    .append( result ).append("\n")
                    .append("\nOriginal Message: ").append("\n");

            try
            {
                // toString(4) can throw on values JSON cannot print, in which case the raw body is
                // used instead.
                builder.append( (jsonObject != null) ? jsonObject.toString(4) : originalJsonString );
            }
            catch (Exception ex)
            {
                builder.append( originalJsonString );
            }

            return builder.toString();
        }
    }

    /**
     * Turns null or empty strings into JSONObject.NULL so the key still appears in the request as
     * JSON null; putting a plain null would remove the key from the object instead.
     */
    public static Object checkNull(String s) { return TextUtils.isEmpty(s) ? JSONObject.NULL : s; }

    // /auth/signin
    public static class ResponseAuthSignIn extends Response
    {
        /**
         * Null whenever the sign-in failed or its data could not be read.
         */
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignIn(ResultAPI result) { super(result); }
        /**
         * On success, builds a fresh player from data.player_id, the first Authorization response
         * header as the token, and the locally saved device id. The provider map starts empty. Any
         * missing piece clears playerInfo and replaces the result with -8
         * AuthV4InvalidServerResponse.
         */
        public ResponseAuthSignIn(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            // Parsing is skipped for non-success results, including blacklist and invalid-session
            // replies, so playerInfo stays null.
            if( !isSuccess())
            {
                playerInfo = null;
                return;
            }
            
            playerInfo = new AuthV4.PlayerInfo();
            try
            {
                JSONObject tmp_data = jsonObject.getJSONObject("data");
                playerInfo.playerId = tmp_data.getLong("player_id");
                // A missing Authorization header makes get return null and the call throws, which
                // the catch below reports as invalid player data.
                playerInfo.playerToken = httpRequestResponse.headerFields.get("Authorization").get(0);
                // The device id is taken from local properties, not from the reply.
                playerInfo.did = Property.getInstance().getValue("authv4.did");
                playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
            }
            catch(Exception e)
            {
                // playerInfo is cleared so callers never see a half-filled player alongside the
                // error result.
                playerInfo = null;

                String tmp_msg = "ResponseAuthSignIn Exception: " + e.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );
                result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "invaild player data. " + tmp_msg);
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * Sends the device-level sign-in body with the stored device id and any saved agreement
     * consents; no player id or Authorization header is sent.
     */
    public void authSignIn(HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        // Saved consent records are sent back as a JSON array; an empty or unparsable value is
        // logged and sent as JSON null under the agreement key.
        String saved_agreed_data = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray json_agreed_data = null;
        try
        {
            if( !TextUtils.isEmpty(saved_agreed_data) )
            {
                json_agreed_data = new JSONArray(saved_agreed_data);
            }
        }
        catch(Exception e)
        {
            Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        // Each put below sits in one try block, so if a put throws, the remaining fields are
        // skipped and the partly filled body is still sent.
        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));

            // The agreement key is always present, holding either the parsed array or JSON null.
            if( json_agreed_data != null )
            {
                json.put("agreement", json_agreed_data);
            }
            else
            {
                json.put("agreement", JSONObject.NULL);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        // The endpoint path is appended to the AuthV4 base URL held by UrlManager.
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signin");

        // The request is asynchronous through HttpClient; the listener receives the outcome and
        // the caller builds ResponseAuthSignIn from it.
        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }


    // /auth/signinplayer
    public static class ResponseAuthSignInPlayer extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInPlayer(ResultAPI result) { super(result); }
        /**
         * On success, the player is taken from the locally saved player_info_json rather than the
         * reply, and its provider map is rebuilt from the reply's data array. Unreadable saved
         * data is wiped and persisted before failing with -8.
         */
        public ResponseAuthSignInPlayer(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess() )
            {
                playerInfo = null;
                return;
            }

            playerInfo = null;
            try
            {
                // The saved token and player id are reused as they are; the reply supplies only
                // provider links.
                String tmp_local_player_info_json = Property.getInstance().getValue("authv4.player_info_json");
                playerInfo = AuthV4.PlayerInfo.deserialize( tmp_local_player_info_json );
                // Clearing and writing the property before throwing keeps the next start from
                // retrying the same corrupt data.
                if (playerInfo == null) {
                    Property.getInstance().setValue("authv4.player_info_json", "");
                    Property.getInstance().writeProperties();
                    throw new Exception("invaild local player info data: " + tmp_local_player_info_json);
                }

                // When data is absent the provider map keeps whatever deserialize restored; when
                // present it is replaced by a new map built only from the entries below.
                JSONArray tmp_data =  jsonObject.optJSONArray("data");
                if (tmp_data != null) {
                    playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
                    for (int i = 0; i < tmp_data.length(); ++i) {
                        AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();

                        try {
                            JSONObject tmp_provider = tmp_data.getJSONObject(i);
                            Long providerPalyerId = tmp_provider.getLong("player_id");
                            String providerUid = tmp_provider.getString("idp_user_id");
                            String provider = tmp_provider.getString("idp_id");

                            // Only links belonging to the saved player are kept; the Long unboxes
                            // for the comparison, and a missing player_id throws into the
                            // per-entry catch.
                            if (playerInfo.playerId == providerPalyerId) {
                                providerInfo.providerType = AuthV4.ProviderType.getProviderType(provider);
                                // Skips unknown provider ids, GUEST and AUTO links, and entries
                                // whose user id is empty or "-1"; e.g. {idp_id of a known
                                // provider, idp_user_id "-1"} is dropped.
                                if (providerInfo.providerType == null || providerInfo.providerType == AuthV4.ProviderType.GUEST || providerInfo.providerType == AuthV4.ProviderType.AUTO || TextUtils.isEmpty(providerUid) || TextUtils.equals("-1", providerUid)) {
                                    continue;
                                }

                                providerInfo.providerUserId = providerUid;
                                playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                            }
                        } catch (Exception e) {
                            // A bad entry is logged and skipped so one malformed link does not
                            // fail the whole sign-in.
                            Logger.w("invaild provider info. : " + tmp_data.toString(4));
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure, including the corrupt saved-data case above, ends with no player
                // and a -8 result.
                playerInfo = null;

                String tmp_msg = "ResponseAuthSignInPlayer Exception: " + e.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );
                result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "invaild player data: " + tmp_msg);
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * Re-authenticates the saved player: it needs a readable player_info_json, sends its player_id
     * in the body and its token in the Authorization header.
     */
    public void authSignInPlayer(HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        // The saved JSON is the source here, not the in-memory player held by AuthV4Impl.
        AuthV4.PlayerInfo local_player_info = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if( local_player_info == null )
        {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            // The listener is called synchronously with a -1 AuthV4InvalidSavedPlayerInfo result
            // and no response, after the bad saved value has been cleared and persisted.
            listener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        String saved_agreed_data = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray json_agreed_data = null;
        try
        {
            if( !TextUtils.isEmpty(saved_agreed_data) )
            {
                json_agreed_data = new JSONArray(saved_agreed_data);
            }
        }
        catch(Exception e)
        {
            Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            // The player_id put is the only body field that distinguishes this request from
            // authSignIn.
            json.put("player_id", local_player_info.playerId);

            if( json_agreed_data != null )
            {
                json.put("agreement", json_agreed_data);
            }
            else
            {
                json.put("agreement", JSONObject.NULL);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinplayer");

        // The saved token authenticates the request; the reply's own Authorization header is not
        // read by ResponseAuthSignInPlayer.
        httpRequest.addHeader("Authorization", local_player_info.playerToken);
        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /auth/signinidp
    public static class ResponseAuthSignInIDP extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInIDP(ResultAPI result) { super(result); }
        /**
         * On success, builds a new player from data.player_id, the Authorization header token and
         * the stored device id, then adds the signed-in provider and any extra providers from
         * data.list. An unknown idp_id for the main provider fails the whole response with -8.
         */
        public ResponseAuthSignInIDP(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess())
            {
                playerInfo = null;
                return;
            }

            playerInfo = new AuthV4.PlayerInfo();
            try
            {
                // data must hold player_id, idp_user_id and idp_id; a missing one throws into the
                // catch below.
                JSONObject tmp_data = jsonObject.getJSONObject("data");
                playerInfo.playerId = tmp_data.getLong("player_id");
                playerInfo.playerToken = httpRequestResponse.headerFields.get("Authorization").get(0);
                playerInfo.did = Property.getInstance().getValue("authv4.did");
                playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();

                AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                providerInfo.providerUserId = tmp_data.getString("idp_user_id");
                String tmp_idp_id = tmp_data.getString("idp_id");
                providerInfo.providerType = AuthV4.ProviderType.getProviderType(tmp_idp_id);
                // The main provider must resolve to a known type; unlike the list entries below,
                // an unknown one is treated as invalid player data.
                if( providerInfo.providerType == null )
                {
                    throw new Exception("invaild provider type.");
                }

                playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);

                // Extra linked providers are optional; non-object entries are skipped and
                // optString yields "" for missing fields.
                JSONArray tmp_list = tmp_data.optJSONArray("list");
                if(tmp_list != null) {
                    for(int i=0; i<tmp_list.length(); ++i) {
                        JSONObject obj = tmp_list.optJSONObject(i);
                        if(obj == null)
                            continue;

                        AuthV4.ProviderInfo pi = new AuthV4.ProviderInfo();
                        try {
                            pi.providerUserId = obj.optString("idp_user_id");
                            pi.providerType = AuthV4.ProviderType.getProviderType(obj.optString("idp_id"));
                            // GUEST and AUTO are not added; because the map is keyed by type, a
                            // list entry of the same type as the main provider replaces it.
                            if( (pi.providerType != AuthV4.ProviderType.GUEST) && (pi.providerType != AuthV4.ProviderType.AUTO) )
                                playerInfo.providerInfoData.put(pi.providerType, pi);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                playerInfo = null;

                String tmp_msg = "ResponseAuthSignInIDP Exception: " + e.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );
                result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "invaild player data: " + tmp_msg);
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * Shorthand that sends no provider app id, which checkNull turns into JSON null.
     */
    public void authSignInIDP(AuthV4.ProviderType provider_type, String provider_user_id, HttpClient.HttpRequestListener listener)
    {
        authSignInIDP(provider_type, provider_user_id, null, listener);
    }
    /**
     * Signs in with an identity provider. The provider token comes from ProviderImpl when an
     * instance exists for the type and is otherwise sent as JSON null.
     */
    public void authSignInIDP(AuthV4.ProviderType provider_type, String provider_user_id, String provider_app_id, HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        String provider_user_token = null;
        ProviderImpl providerImpl = ProviderImpl.getInstance(provider_type);
        if(providerImpl != null) {
            provider_user_token = providerImpl.getUserToken();
        }

        String saved_agreed_data = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray json_agreed_data = null;
        try
        {
            if( !TextUtils.isEmpty(saved_agreed_data) )
            {
                json_agreed_data = new JSONArray(saved_agreed_data);
            }
        }
        catch(Exception e)
        {
            Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            // provider_type.getValue() supplies the idp_id string, the same form the replies use
            // and ProviderType.getProviderType maps back.
            json.put("idp_id", checkNull(provider_type.getValue()));
            json.put("idp_user_id", checkNull(provider_user_id));
            json.put("idp_token", checkNull(provider_user_token));
            json.put("idp_appid", checkNull(provider_app_id));

            if( json_agreed_data != null )
            {
                json.put("agreement", json_agreed_data);
            }
            else
            {
                json.put("agreement", JSONObject.NULL);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinidp");

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /idp
    public static class ResponseIDP extends Response
    {
        /**
         * Null after a failed request; an empty list when data is absent or every entry was
         * skipped.
         */
        public ArrayList<AuthV4.ProviderType> providerTypeList;

        public ResponseIDP(ResultAPI result) { super(result); }
        /**
         * On success, collects the provider types listed in data. Entries whose idp_id is unknown
         * are dropped silently; malformed entries are logged and dropped; neither changes the
         * result.
         */
        public ResponseIDP(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess())
            {
                providerTypeList = null;
                return;
            }

            providerTypeList = new ArrayList<AuthV4.ProviderType>();
            JSONArray tmp_data = jsonObject.optJSONArray("data");
            if( tmp_data != null )
            {
                for(int i = 0; i < tmp_data.length(); ++i)
                {
                    try
                    {
                        JSONObject tmp_tmp_data = tmp_data.getJSONObject(i);
                        String tmp_idp_id = tmp_tmp_data.getString("idp_id");
                        AuthV4.ProviderType tmp_type = AuthV4.ProviderType.getProviderType(tmp_idp_id);
                        if( tmp_type != null )
                        {
                            providerTypeList.add(tmp_type);
                        }
                    }
                    catch(Exception e)
                    {
                        Logger.w("invaild provider info. : " + tmp_data);
                    }
                }
            }
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString()).append("\n");

            if(providerTypeList != null)
            {
                builder.append("ProviderTypeList:");
                for(AuthV4.ProviderType type : providerTypeList) builder.append(" ").append(type);
            }

            return builder.toString();
        }
    }

    /**
     * Requests the provider list with the same device body as authSignIn, without player or
     * Authorization data.
     */
    public void idp(HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        String saved_agreed_data = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray json_agreed_data = null;
        try
        {
            if( !TextUtils.isEmpty(saved_agreed_data) )
            {
                json_agreed_data = new JSONArray(saved_agreed_data);
            }
        }
        catch(Exception e)
        {
            Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
        }

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));

            if( json_agreed_data != null )
            {
                json.put("agreement", json_agreed_data);
            }
            else
            {
                json.put("agreement", JSONObject.NULL);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/idp");

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /auth/connect
    public static class ResponseAuthConnect extends Response
    {
        /**
         * Set only when the reply reports a conflicting player; null for success and every other
         * result.
         */
        public AuthV4.PlayerInfo conflictPlayerInfo;

        public ResponseAuthConnect(ResultAPI result) { super(result); }
        /**
         * Parses the conflicting player only for result_code 1002, mapped to AuthV4ConflictPlayer
         * by the base constructor. If that data is incomplete, the result becomes -8
         * AuthV4ConflictPlayerHandlingFail so callers do not treat it as an ordinary conflict.
         */
        public ResponseAuthConnect(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);

            // result is always set by the base constructor, so reading code here cannot hit a null
            // result.
            if(result.code == ResultAPI.Code.AuthV4ConflictPlayer)
            {
                conflictPlayerInfo = new AuthV4.PlayerInfo();
                try
                {
                    JSONObject tmp_data = jsonObject.getJSONObject("data");
                    conflictPlayerInfo.playerId = tmp_data.getLong("player_id");
                    // The other player's token is not part of the reply, so it is set to an empty
                    // string rather than null.
                    conflictPlayerInfo.playerToken = "";
                    conflictPlayerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();

                    AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                    providerInfo.providerUserId = tmp_data.getString("idp_user_id");
                    String tmp_idp_id = tmp_data.getString("idp_id");
                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(tmp_idp_id);
                    if( providerInfo.providerType == null )
                    {
                        throw new Exception("invaild provider type.");
                    }

                    conflictPlayerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                }
                catch(Exception e)
                {
                    conflictPlayerInfo = null;

                    String tmp_msg = "ResponseAuthConnect Exception: " + e.toString() + ", \n" + this.toString();
                    Logger.w( tmp_msg );
                    // A conflict reply without usable data is reported with a dedicated code
                    // instead of AuthV4InvalidServerResponse.
                    result = new ResultAPI(-8, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail, "invaild CONFLICT_PLAYER data: " + tmp_msg);
                }
            }
            else
            {
                conflictPlayerInfo = null;
            }
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString()).append("\n\n");

            if(conflictPlayerInfo != null)
            {
                builder.append("Conflict AuthV4: " + conflictPlayerInfo);
            }

            return builder.toString();
        }
    }

    public void authConnect(AuthV4.ProviderType provider_type, String provider_user_id, HttpClient.HttpRequestListener listener)
    {
        authConnect(provider_type, provider_user_id, null, listener);
    }
    /**
     * Links a provider account to the current player. The in-memory player from AuthV4Impl
     * supplies player_id and the Authorization header when one exists; without one, both are
     * omitted and the request is still sent.
     */
    public void authConnect(AuthV4.ProviderType provider_type, String provider_user_id, String provider_app_id, HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        // Unlike the sign-in requests, this reads the player held in memory, not the saved
        // player_info_json, and sends no agreement data.
        AuthV4.PlayerInfo local_player_info = AuthV4Impl.getInstance().getPlayerInfo();

        String provider_user_token = null;
        ProviderImpl providerImpl = ProviderImpl.getInstance(provider_type);
        if(providerImpl != null) {
            provider_user_token = providerImpl.getUserToken();
        }

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            json.put("idp_id", checkNull(provider_type.getValue()));
            json.put("idp_user_id", checkNull(provider_user_id));
            json.put("idp_token", checkNull(provider_user_token));
            
            // Omitted rather than sent as null, so the body has no player_id key when no player is
            // held.
            if(local_player_info != null) {
                json.put("player_id", local_player_info.playerId);
            }
            
            json.put("idp_appid", checkNull(provider_app_id));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/connect");
        // The header is added only with a player, matching the body's player_id.
        if(local_player_info != null) {
            httpRequest.addHeader("Authorization", local_player_info.playerToken);
        }

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /auth/disconnect
    public static class ResponseAuthDisconnect extends Response
    {
        /**
         * Carries only the mapped result; the reply's data is not read.
         */
        public ResponseAuthDisconnect(ResultAPI result) { super(result); }
        public ResponseAuthDisconnect(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
        }
    }

    public void authDisconnect(AuthV4.ProviderType provider_type, String provider_user_id, HttpClient.HttpRequestListener listener)
    {
        authDisconnect(provider_type, provider_user_id, null, listener);
    }
    /**
     * Unlinks a provider account from the current player; the body mirrors authConnect but carries
     * no provider token.
     */
    public void authDisconnect(AuthV4.ProviderType provider_type, String provider_user_id, String provider_app_id, HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo local_player_info = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            json.put("idp_id", checkNull(provider_type.getValue()));
            json.put("idp_user_id", checkNull(provider_user_id));

            if(local_player_info != null) {
                json.put("player_id", local_player_info.playerId);
            }

            json.put("idp_appid", checkNull(provider_app_id));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/disconnect");
        if(local_player_info != null) {
            httpRequest.addHeader("Authorization", local_player_info.playerToken);
        }

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /auth/selectidp
    public static class ResponseAuthSelectIDP extends Response
    {
        public ResponseAuthSelectIDP(ResultAPI result) { super(result); }
        public ResponseAuthSelectIDP(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
        }
    }

    /**
     * Sends the player's choice after a connect conflict. The top-level player_id is the current
     * player, while the nested player object names conflict_player_id together with the provider
     * type and user id that caused the conflict.
     */
    public void authSelectIDP(AuthV4.ProviderType provider_type, String provider_user_id, long conflict_player_id,  HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo local_player_info = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            json.put("idp_id", checkNull(provider_type.getValue()));
            json.put("idp_user_id", checkNull(provider_user_id));

            if(local_player_info != null) {
                json.put("player_id", local_player_info.playerId);
            }

            // A plain JSONObject holds the nested player data; only the outer body uses
            // JSONObjectCI.
            JSONObject player = new JSONObject();
            player.put("player_id", conflict_player_id);
            player.put("idp_id", checkNull(provider_type.getValue()));
            player.put("idp_user_id", checkNull(provider_user_id));
            json.put("player", player);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/selectidp");
        if(local_player_info != null) {
            httpRequest.addHeader("Authorization", local_player_info.playerToken);
        }

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }


    // /blacklist
    public static class ResponseBlacklist extends Response
    {
        public ResponseBlacklist(ResultAPI result) { super(result); }
        /**
         * On success, reads the block data through setBlacklistData; the base constructor also
         * calls it for result_code 2001, and since that code is not a success, at most one of the
         * two calls runs for any reply.
         */
        public ResponseBlacklist(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess() )
            {
                return;
            }

            // A success reply without a data object leaves isShowDialog false, so
            // showBlacklistDialog just calls the listener.
            setBlacklistData();
        }
    }

    /**
     * Queries block status for the device and, when one is held in memory, the current player;
     * player_id and Authorization are omitted otherwise.
     */
    public void blacklist(HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo local_player_info = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));

            if(local_player_info != null) {
                json.put("player_id", local_player_info.playerId);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/blacklist");
        if(local_player_info != null) {
            httpRequest.addHeader("Authorization", local_player_info.playerToken);
        }

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /provision/get-info
    public static class ResponseProvisionGet extends Response
    {
        /**
         * All of these stay null when the request failed; after a success the two lists are always
         * non-null, even if later parsing failed.
         */
        public String did;
        public String hiveCountry;
        public ArrayList<AuthV4Impl.Agreement> agreementList;
        public String reviewUrl;
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;
        public JSONObject mirrorDomain;
        public ConfigurationImpl.HiveTimeZone timezone = null;

        public ResponseProvisionGet(ResultAPI result) { super(result); }
        /**
         * On success, reads device id, country, agreement definitions, maintenance notices, mirror
         * data and time zone from data. Bad agreement or maintenance entries are logged and
         * skipped; a missing data object turns the result into -8 while keeping the two empty
         * lists.
         */
        public ResponseProvisionGet(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess() )
            {
                return;
            }

            // Allocated before the try so callers can iterate them even when the reply's data is
            // missing.
            agreementList = new ArrayList<AuthV4Impl.Agreement>();
            maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

            try {
                JSONObject data = jsonObject.getJSONObject("data");

                // did and hiveCountry are read before the agreement loop because every Agreement
                // built below is given these values.
                did = data.optString("did");
                hiveCountry = data.optString("hive_country");

                JSONArray agreements = data.optJSONArray("agreement");
                if (agreements != null) {
                    for (int i = 0; i < agreements.length(); i++) {
                        JSONObject obj = agreements.optJSONObject(i);
                        AuthV4Impl.Agreement.ViewMode viewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                        if (obj == null)
                            continue;

                        try {
                            boolean show = obj.optBoolean("show");
                            // An unrecognised or missing view_mode falls back to OPTION; the
                            // default assigned above is replaced inside the try.
                            viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode(obj.optString("view_mode"));
                            if (viewMode == null) viewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                            String type = obj.optString("type");
                            // An agreement without a type is rejected by throwing into the
                            // per-entry catch, which logs and skips only this entry.
                            if (TextUtils.isEmpty(type))
                                throw new Exception("invalid agreement type: " + type);
                            String url = obj.optString("url");
                            String groupCode = obj.optString("group_code");
                            // version defaults to -1 when missing or not numeric.
                            int version = obj.optInt("version", -1);
                            String _reviewUrl = obj.optString("review_url");
                            String appScheme = obj.optString("scheme");

                            // reviewUrl is taken only from entries of type terms with a non-empty
                            // review_url; if several qualify, the last one read wins.
                            if (TextUtils.equals(type, "terms")) {
                                if (!TextUtils.isEmpty(_reviewUrl))
                                    reviewUrl = _reviewUrl;
                            }

                            // Each agreement keeps its own review_url as well, whatever its type.
                            agreementList.add(new AuthV4Impl.Agreement(did, hiveCountry, show, viewMode, type, url, groupCode, version, _reviewUrl, appScheme));
                        } catch (Exception e) {
                            Logger.w("ResponseProvisionGet agreement data exception: " + e.toString());
                        }
                    }
                }

                JSONArray maintenances = data.optJSONArray("maintenance");
                if (maintenances != null) {
                    for (int i = 0; i < maintenances.length(); i++) {
                        JSONObject obj = maintenances.optJSONObject(i);
                        if (obj == null)
                            continue;

                        try {
                            String title = obj.optString("title");
                            String message = obj.optString("message");
                            String button = obj.optString("button");
                            // optInt returns 0 when action is missing; any value findValue cannot
                            // map falls back to DONE.
                            AuthV4.AuthV4MaintenanceActionType action = AuthV4.AuthV4MaintenanceActionType.findValue(obj.optInt("action"));
                            if (action == null) action = AuthV4.AuthV4MaintenanceActionType.DONE;
                            String url = obj.optString("url");
                            // remaining_time defaults to 0 here, unlike the -1 sentinel used for
                            // blacklist data.
                            int remainingTime = obj.optInt("remaining_time");
                            String startDate = obj.optString("start_date");
                            String endDate = obj.optString("end_date");

                            maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate));
                        } catch (Exception e) {
                            Logger.w("ResponseProvisionGet maintenance data exception: " + e.toString());
                        }
                    }
                }

                // The mirror data is kept as the raw JSON object; other code interprets it.
                JSONObject mirror_data = data.optJSONObject("mirror");
                if(mirror_data != null) {
                    mirrorDomain = mirror_data;
                }

                // timezone stays null when the reply has no timezone object; HiveTimeZone builds
                // its own value from the object.
                JSONObject timezone_data = data.optJSONObject("timezone");
                if(timezone_data != null){
                    timezone = new ConfigurationImpl.HiveTimeZone(timezone_data);
                }
            }
            catch(Exception e)
            {
                // Reached when data is missing or a getter throws outside the per-entry catches;
                // fields already read remain set.
                String tmp_msg = "ResponseProvisionGet Exception: " + e.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );
                result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "invaild ProvisionGet data: " + tmp_msg);
            }
        }

        /**
         * Adds only separators to the base output; the parsed fields are not printed.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString()).append("\n\n");

            return builder.toString();
        }
    }

    /**
     * The whole body, including gathering device identifiers, runs on a new thread, so this method
     * returns at once and the listener is not called on the caller's thread by this code.
     */
    public void provisionGet(final HttpClient.HttpRequestListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Context context = Configuration.getContext();
                ConfigurationImpl config = ConfigurationImpl.getInstance();

                String did = Property.getInstance().getValue("authv4.did");
                long localUtcNowMilli = System.currentTimeMillis();
                TimeZone tz = TimeZone.getDefault();
                int timeZoneOffsetMilli = tz.getOffset(System.currentTimeMillis());

                // Local wall-clock seconds are sent as timestamp. Worked example: with the default
                // zone at UTC+9, getOffset returns 32,400,000 ms, so timezone_offset is 32400 and
                // timestamp is (now + 32,400,000) / 1000; getOffset includes daylight saving, and
                // integer division truncates, so -18,000,000 ms gives -18000.
                long serverNowMilli = localUtcNowMilli + timeZoneOffsetMilli;

                String savedAgreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
                JSONArray json_agreed_data = null;
                try {
                    if (!TextUtils.isEmpty(savedAgreedData)) {
                        json_agreed_data = new JSONArray(savedAgreedData);
                    }
                } catch (Exception e) {
                    Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                }

                // Round-trips the version code through a string to an int; if that fails it stays
                // 0, and 0 is sent as JSON null below, e.g. version code 30 is sent as 30.
                int os_api_level = 0;
                try {
                    os_api_level = Integer.parseInt(String.valueOf(Android.getOSVersionCode()));
                } catch(Exception e) {
                }

                JSONObject json = new JSONObjectCI();

                try
                {
                    json.put("appid", checkNull(config.getAppId()));
                    json.put("app_version", checkNull(Android.getAppVersion(context)));
                    json.put("advertising_id", checkNull(Android.getSyncAdvertisingID(context)));
                    json.put("country", checkNull(Android.getCountry()));
                    json.put("language", checkNull(Android.getLanguage()));
                    json.put("game_language", checkNull(config.getHiveLanguage()));
                    json.put("did", checkNull(did));
                    json.put("mdn", checkNull(Android.getMobileDeviceNumber(context)));
                    json.put("timestamp", serverNowMilli / 1000);
                    json.put("timezone_offset", timeZoneOffsetMilli / 1000);
                    json.put("imei", checkNull(Android.getDeviceID(context)));
                    json.put("zone", checkNull(Configuration.getZone().name()));
                    json.put("device_model", checkNull(Android.getDeviceModel()));
                    json.put("os_version", checkNull(Android.getOSVersion()));
                    // Here and in provisionSet a zero level is sent as JSON null, while the AuthV4
                    // requests put the raw version code directly.
                    json.put("os_api_level", (os_api_level == 0) ? JSONObject.NULL : os_api_level);
                    // String.valueOf of a boolean is never empty, so this key always holds "true"
                    // or "false", not null.
                    json.put("is_hack", checkNull(String.valueOf(Android.isRooting()) ));
                    json.put("emulator", checkNull(Android.isEmulator((Activity) context)));
                    json.put("android_id", checkNull(Android.getAndroidId(context)));

                    if( json_agreed_data != null )
                    {
                        json.put("agreement", json_agreed_data);
                    }
                    else
                    {
                        json.put("agreement", JSONObject.NULL);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                String data = json.toString();
                String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION);
                HttpClient httpRequest = new HttpClient(url + "/provision/get-info");

                httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
            }
        }).start();
    }

    // /provision/add-download
    public static class ResponseProvisionDownload extends Response
    {
        public ResponseProvisionDownload(ResultAPI result) { super(result); }
        public ResponseProvisionDownload(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
        }
    }

    /**
     * Reports a download on the caller's thread. Unlike provisionGet it reads the install referrer
     * from properties and sends the module version under module_version.hivev4.
     */
    public void provisionDownload(HttpClient.HttpRequestListener listener)
    {
        Context context = Configuration.getContext();
        ConfigurationImpl config = ConfigurationImpl.getInstance();

        String did = Property.getInstance().getValue("authv4.did");

        // Properties are loaded on demand so the referrer below is read from the stored values;
        // the device id above was read before this check.
        if( !Property.getInstance().isLoaded() )
        {
            Property.getInstance().loadProperties(context);
        }

        String referrer = Property.getInstance().getValue("auth.referrer");

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("app_version", checkNull(Android.getAppVersion(context)));
            json.put("os", "A");
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os_api_level", Android.getOSVersionCode());
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("language", checkNull(Android.getLanguage()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            json.put("referrer", checkNull(referrer));

            JSONObject moduleVersion = new JSONObject();
            moduleVersion.put("hivev4", "4.8.4");
            json.put("module_version", moduleVersion);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        // The path is appended to the provision base URL rather than the AuthV4 one.
        HttpClient httpRequestAsync = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/add-download");
        // Retry is switched off for this request only; every other request keeps HttpClient's
        // default.
        httpRequestAsync.setRetry(false);

        httpRequestAsync.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /provision/addset-info
    public static class ResponseProvisionSet extends Response
    {
        public ResponseProvisionSet(ResultAPI result) { super(result); }
        public ResponseProvisionSet(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
        }
    }

    /**
     * Sends provision updates on a new thread. isSendAgreement picks the mode: false allows the
     * device and download sections, true allows only the agreement section. Each section is sent
     * as an object only when its check reports a change, otherwise as JSON null.
     */
    public void provisionSet(final boolean isSendAgreement, final HttpClient.HttpRequestListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ConfigurationImpl config = ConfigurationImpl.getInstance();

                String did = Property.getInstance().getValue("authv4.did");
                AuthV4.PlayerInfo local_player_info = AuthV4Impl.getInstance().getPlayerInfo();
                long playerId = (local_player_info == null) ? 0 : local_player_info.playerId;

                // Both checks are called on every run, whatever the mode, before the mode masks
                // their results.
                boolean isChanged = AuthV4Verifier.checkDeviceChanged();
                boolean isDownloadChanged = AuthV4Verifier.checkDownload(false);

                boolean isAgreementChanged = false;
                // Agreements count as pending when the stored authv4.agreement_is_sent flag is
                // missing or not "true".
                if(!Boolean.parseBoolean(Property.getInstance().getValue("authv4.agreement_is_sent", "false"))) {
                    isAgreementChanged = true;
                }

                // Worked example: with isSendAgreement false, a changed device and an unchanged
                // download, device is sent, download and agreement are null; with isSendAgreement
                // true and agreements not yet sent, device and download are null and only
                // agreement can be sent.
                isChanged = (isChanged && !isSendAgreement) ? true : false;
                isDownloadChanged = (isDownloadChanged && !isSendAgreement) ? true : false;
                isAgreementChanged = (isAgreementChanged && isSendAgreement) ? true : false;

                // The sent list is a JSON object keyed by player id string; an empty or unparsable
                // stored value is treated as an empty object.
                String sets = Property.getInstance().getValue("authv4.agreement_sent_player_list");
                JSONObject json = null;
                try {
                    if(TextUtils.isEmpty(sets)) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(sets);
                    }
                } catch(Exception e) {
                    json = new JSONObject();
                }

                // If the current player's id, or "0" when no player is held, is already a key,
                // agreements are not resent; e.g. keys {"123"} and player 123 clear the flag.
                Iterator<String> keys = json.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    if(TextUtils.equals(key, String.valueOf(playerId))) {
                        isAgreementChanged = false;
                    }
                }

                // The level comes from AuthV4Verifier as a string; a parse failure leaves 0, which
                // the sections send as JSON null.
                int os_api_level = 0;
                try {
                    os_api_level = Integer.parseInt(AuthV4Verifier.getOsApiLevel());
                } catch(Exception e) {
                }

                String referrer = Property.getInstance().getValue("auth.referrer");

                String savedAgreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
                JSONArray json_agreed_data = null;
                try {
                    if (!TextUtils.isEmpty(savedAgreedData)) {
                        json_agreed_data = new JSONArray(savedAgreedData);
                    }
                } catch (Exception e) {
                    Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                }

                JSONObject json2 = new JSONObjectCI();

                try
                {
                    json2.put("appid", checkNull(config.getAppId()));
                    json2.put("did", checkNull(did));

                    // player_id is omitted when no player is held in memory, while the local
                    // playerId used above falls back to 0.
                    if(local_player_info != null) {
                        json2.put("player_id", local_player_info.playerId);
                    }

                    //device
                    if(isChanged) {
                        // Device values are taken from AuthV4Verifier rather than Android, so they
                        // match what the change check compared.
                        JSONObject device = new JSONObject();
                        device.put("app_version", checkNull(AuthV4Verifier.getCurVersion()));
                        device.put("country", checkNull(AuthV4Verifier.getCountry()));
                        device.put("language", checkNull(AuthV4Verifier.getLanguage()));
                        device.put("game_language", checkNull(AuthV4Verifier.getGameLanguage()));
                        device.put("device_model", checkNull(AuthV4Verifier.getDeviceModel()));
                        device.put("os_version", checkNull(AuthV4Verifier.getOsVersion()));
                        device.put("os_api_level", (os_api_level == 0) ? JSONObject.NULL : os_api_level);
                        device.put("is_hack", checkNull(AuthV4Verifier.getIsRooting()));
                        device.put("emulator", checkNull(AuthV4Verifier.getEmulator()));
                        device.put("advertising_id", checkNull(AuthV4Verifier.getAdvertisingId()));
                        device.put("imei", checkNull(AuthV4Verifier.getDeviceId()));
                        device.put("android_id", checkNull(AuthV4Verifier.getAndroidId()));
                        device.put("mdn", checkNull(AuthV4Verifier.getMdn()));
                        device.put("zone", checkNull(AuthV4Verifier.getZone()));
                        device.put("did", checkNull(AuthV4Verifier.getDid()));

                        json2.put("device", device);
                    } else {
                        json2.put("device", JSONObject.NULL);
                    }

                    //download
                    if(isDownloadChanged) {
                        // The download section repeats the country under both country and
                        // device_country, and sends vendor_id and device_token as JSON null.
                        JSONObject download = new JSONObject();
                        download.put("app_version", checkNull(AuthV4Verifier.getCurVersion()));
                        download.put("os", "A");
                        download.put("os_version", checkNull(AuthV4Verifier.getOsVersion()));
                        download.put("os_api_level", (os_api_level == 0) ? JSONObject.NULL : os_api_level);
                        download.put("device_model", checkNull(AuthV4Verifier.getDeviceModel()));
                        download.put("country", checkNull(AuthV4Verifier.getCountry()));
                        download.put("device_country", checkNull(AuthV4Verifier.getCountry()));
                        download.put("language", checkNull(AuthV4Verifier.getLanguage()));
                        download.put("game_language", checkNull(AuthV4Verifier.getGameLanguage()));
                        download.put("referrer", checkNull(referrer));
                        download.put("advertising_id", checkNull(AuthV4Verifier.getAdvertisingId()));
                        download.put("imei", checkNull(AuthV4Verifier.getDeviceId()));
                        download.put("android_id", checkNull(AuthV4Verifier.getAndroidId()));
                        download.put("mdn", checkNull(AuthV4Verifier.getMdn()));
                        download.put("vendor_id", JSONObject.NULL);
                        download.put("device_token", JSONObject.NULL);
                        download.put("is_hack", checkNull(AuthV4Verifier.getIsRooting()));
                        download.put("emulator", checkNull(AuthV4Verifier.getEmulator()));

                        JSONObject moduleVersion = new JSONObject();
                        moduleVersion.put("hivev4", "4.8.4");
                        download.put("module_version", moduleVersion);

                        json2.put("download", download);
                    } else {
                        json2.put("download", JSONObject.NULL);
                    }

                    //agreement
                    if(isAgreementChanged) {
                        // Even with pending agreements, unparsable or missing saved consent data
                        // is sent as JSON null.
                        if( json_agreed_data != null )
                        {
                            json2.put("agreement", json_agreed_data);
                        }
                        else
                        {
                            json2.put("agreement", JSONObject.NULL);
                        }
                    } else {
                        json2.put("agreement", JSONObject.NULL);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                String data = json2.toString();
                // The request is sent even when all three sections are JSON null, carrying only
                // appid, did and possibly player_id.
                HttpClient httpRequest2 = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/addset-info");

                httpRequest2.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
            }
        }).start();
    }

    // /provision/get-maintenance
    public static class ResponseProvisionMaintenance extends Response
    {
        /**
         * Initialized at declaration, so after construction it is never null, even when the
         * request failed.
         */
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

        public ResponseProvisionMaintenance(ResultAPI result)
        {
            super(result);
        }

        /**
         * On success, reads data.maintenance into maintenanceInfoList with the same field rules as
         * provision get-info: missing action or an unmapped value becomes DONE, remaining_time
         * defaults to 0, and bad entries are skipped.
         */
        public ResponseProvisionMaintenance(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess())
            {
                return;
            }

            // A missing data object replaces the result with -8 but keeps any notices already
            // added.
            try {
                JSONObject tmp_data = jsonObject.getJSONObject("data");
                JSONArray tmp_maintenances = tmp_data.optJSONArray("maintenance");
                if(tmp_maintenances != null) {
                    for (int i = 0; i < tmp_maintenances.length(); ++i) {
                        JSONObject tmp_maintenance = tmp_maintenances.optJSONObject(i);
                        if (tmp_maintenance == null)
                            continue;

                        try {
                            String title = tmp_maintenance.optString("title");
                            String message = tmp_maintenance.optString("message");
                            String button = tmp_maintenance.optString("button");
                            AuthV4.AuthV4MaintenanceActionType action = AuthV4.AuthV4MaintenanceActionType.findValue(tmp_maintenance.optInt("action"));
                            if(action == null) action = AuthV4.AuthV4MaintenanceActionType.DONE;
                            String url = tmp_maintenance.optString("url");
                            int remainingTime = tmp_maintenance.optInt("remaining_time");
                            String startDate = tmp_maintenance.optString("start_date");
                            String endDate = tmp_maintenance.optString("end_date");

                            maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate));
                        } catch (Exception e) {
                            Logger.w("ResponseProvisionMaintenance data exception: " + e.toString());
                        }
                    }
                }
            } catch(Exception e) {
                String tmp_msg = "ResponseProvisionMaintenance Exception: " + e.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );
                result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "invaild Maintenance data: " + tmp_msg);
            }
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString()).append("\n");
            builder.append("Maintenance Info List: ");
            // When the base constructor logs an error it calls this override before the field
            // initializer has run, so the list is still null there and this branch prints null.
            if(maintenanceInfoList != null) {
                for (AuthV4.AuthV4MaintenanceInfo info : maintenanceInfoList)
                    builder.append("\n").append(info);
            } else {
                builder.append("null\n");
            }

            return builder.toString();
        }
    }

    /**
     * Asks for maintenance notices on the caller's thread; the time fields follow the same
     * local-offset arithmetic as provisionGet, and server_id adds the configured game server.
     */
    public void provisionMaintenance(HttpClient.HttpRequestListener listener)
    {
        Context context = Configuration.getContext();
        ConfigurationImpl config = ConfigurationImpl.getInstance();

        String did = Property.getInstance().getValue("authv4.did");
        long localUtcNowMilli = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        int timeZoneOffsetMilli = tz.getOffset(System.currentTimeMillis());

        long serverNowMilli = localUtcNowMilli + timeZoneOffsetMilli;

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("app_version", checkNull(Android.getAppVersion(context)));
            json.put("did", checkNull(did));
            // The configured server id lets the reply cover that server's notices; an empty id is
            // sent as JSON null.
            json.put("server_id", checkNull(config.getServerId()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("language", checkNull(Android.getLanguage()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            json.put("timestamp", serverNowMilli / 1000);
            json.put("timezone_offset", timeZoneOffsetMilli / 1000);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        String url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION);
        HttpClient httpRequest = new HttpClient(url + "/provision/get-maintenance");

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /player/get-idpuid
    public static class ResponseProviderFriendsList extends Response
    {
        /**
         * Maps each provider user id to its player id; duplicate user ids keep the last player id
         * read. Empty after a failed request.
         */
        public HashMap<String, Long> mapIdpFromProviderUid = new HashMap<String, Long>();

        public ResponseProviderFriendsList(ResultAPI result) { super(result); }
        public ResponseProviderFriendsList(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);
            if( !isSuccess())
            {
                return;
            }

            try
            {
                Logger.w("ResponseProviderFriendsList  Enter " + "isSuccess");

                // A missing data array is logged and leaves the map empty without changing the
                // success result.
                JSONArray tmp_data = jsonObject.optJSONArray("data");
                if( tmp_data != null )
                {
                    for(int i = 0; i < tmp_data.length(); ++i)
                    {
                        try
                        {
                            JSONObject TmpData = tmp_data.getJSONObject(i);
                            Logger.w(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : " + TmpData.toString());

                            String TmpIdpUID = TmpData.getString("idp_user_id");
                            Long TmpPid = TmpData.getLong("player_id");
                            // getLong throws for a missing or non-numeric player_id, so that entry
                            // is logged and skipped while the rest are still read.
                            mapIdpFromProviderUid.put(TmpIdpUID, TmpPid);
                        }
                        catch(Exception e)
                        {
                            Logger.w(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : " + tmp_data);
                            Logger.w(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                        }

                    }
                }
                else
                {
                    Logger.w("ResponseProviderFriendsList  data NULL ......" );
                }
            }
            catch(Exception e)
            {
                String tmp_msg = "ResponseProviderFriendsList Exception: " + e.toString() + ", \n" + this.toString();
                Logger.w( tmp_msg );
                result = new ResultAPI(-8, ResultAPI.Code.AuthV4InvalidServerResponse, "invaild ProviderFriendsList data: " + tmp_msg);
            }
            finally
            {
                Logger.w(AuthV4.TAG,"mapIdpFromProviderUid finally Result ::::: " + mapIdpFromProviderUid.toString());
            }
        }

        public static CountDownLatch loopLatch;

    }
    /**
     * Looks up player ids for provider user ids passed as one string. The in-memory player from
     * AuthV4Impl must be non-null: its id goes in the body and its token in the Authorization
     * header.
     */
    public void playerGetIdpUid(AuthV4.ProviderType provider_type, String provider_user_ids, HttpClient.HttpRequestListener listener)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo local_player_info = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            json.put("did", checkNull(did));
            json.put("sdk_version", checkNull("4.8.4"));
            json.put("os_version", checkNull(Android.getOSVersion()));
            json.put("os", "A");
            json.put("device_model", checkNull(Android.getDeviceModel()));
            json.put("country", checkNull(Android.getCountry()));
            json.put("game_language", checkNull(config.getHiveLanguage()));
            // Unlike the other AuthV4 bodies, no os_api_level is sent here.
            json.put("player_id", local_player_info.playerId);
            json.put("idp_id", checkNull(provider_type.getValue()));
            json.put("idp_user_id", checkNull(provider_user_ids));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-idpuid");
        httpRequest.addHeader("Authorization", local_player_info.playerToken);

        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }

    // /player/get-policy

    public static class ResponseGetPolicy extends Response
    {
        /**
         * playerId is read as text with optString even though other replies read player_id as a
         * number.
         */
        public String playerId;
        public String idpUserId;
        public boolean isPolicy;
        public String url;

        public ResponseGetPolicy(ResultAPI result) { super(result); }
        /**
         * On failure isPolicy is false and url null. On success the fields come from the data
         * object; when data is absent they keep their defaults, false and null.
         */
        public ResponseGetPolicy(HttpClient.HttpClientResponse httpRequestResponse)
        {
            super(httpRequestResponse);

            if( !isSuccess() )
            {
                isPolicy = false;
                url = null;
                return;
            }

            // optString yields "" for missing keys, so with data present the strings are never
            // null.
            JSONObject data = jsonObject.optJSONObject("data");
            if( data != null )
            {
                playerId = data.optString("player_id");
                idpUserId = data.optString("idp_user_id");
                isPolicy = data.optBoolean("is_policy");
                url = data.optString("url");
            }
        }

        /**
         * The isPolicy and url parts are joined with no separator between them.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(super.toString())
                    .append("\n")
                    .append("isPolicy : " + isPolicy)
                    .append("url : " + url)
                    .append("\n")
            ;
            return builder.toString();
        }
    }
    /**
     * Fetches the policy of the given type for the saved player. Like authSignInPlayer, it needs a
     * readable player_info_json and otherwise clears it and reports -1
     * AuthV4InvalidSavedPlayerInfo to the listener synchronously.
     */
    public void getPolicy(HttpClient.HttpRequestListener listener, String policyType)
    {
        ConfigurationImpl config = ConfigurationImpl.getInstance();
        AuthV4.PlayerInfo local_player_info = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));
        if( local_player_info == null )
        {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            listener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        JSONObject json = new JSONObjectCI();

        try
        {
            json.put("appid", checkNull(config.getAppId()));
            // Only appid, player_id and policy_type are sent; no device fields are included.
            json.put("player_id", local_player_info.playerId);
            json.put("policy_type", checkNull(policyType));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String data = json.toString();
        HttpClient httpRequest = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-policy");

        // The saved token, not the in-memory player's, authenticates this request.
        httpRequest.addHeader("Authorization", local_player_info.playerToken);
        httpRequest.requestHttp(data, Crypto.CryptoHashType.SHA256, listener);
    }
}
