/*
 * Implements the HIVE provider type through a web login dialog and values kept in Property. Login
 * builds a JSON post body from app, device and player data plus any stored member session, then
 * opens AuthV4WebViewDialog on the membership login page. When the dialog finishes, the stored uid
 * and session values decide whether login succeeded. Logout clears those stored values and the
 * cookie, uploadProfile sends the stored profile name and image through ProfileNetwork, and
 * getUserToken returns the stored session. Friend lookup is reported as not supported.
 */
package com.galvivo.impl.Provider;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.WebCookieManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.social.HiveGraph;

import org.json.JSONObject;

public class ProviderHiveImpl extends ProviderImpl
{
    /**
     * Declared volatile so the double-checked locking in getInstance publishes only a fully
     * constructed instance.
     */
    private volatile static ProviderHiveImpl providerHiveImpl = null;
    public static ProviderHiveImpl getInstance()
    {
        if (providerHiveImpl == null)
        {
            synchronized (ProviderHiveImpl.class)
            {
                if (providerHiveImpl == null)
                    providerHiveImpl = new ProviderHiveImpl();
            }
        }
        return providerHiveImpl;
    }

    private ProviderHiveImpl()
    {
        super(AuthV4.ProviderType.HIVE);
    }

    @Override protected void login(final ProviderLoginListener listener)
    {
        Logger.i(AuthV4.TAG, "[Provider HIVE] Login");

        // May be null when no player is known, in which case player_id is sent as JSON null rather
        // than left out.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        String member = Property.getInstance().getValue("authv4.hive_member_session");
        // Without a stored member session, the literal "init" is sent in its place.
        if (TextUtils.isEmpty(member))
            member = "init";

        String did = Property.getInstance().getValue("authv4.did");

        JSONObject jsonPostData = new JSONObjectCI();
        // Any exception while building or logging the body ends login with -1 and
        // AuthV4HIVEResponseFailLogin, and no dialog is shown.
        try
        {
            jsonPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            jsonPostData.put("did", AuthV4Network.checkNull(did));
            jsonPostData.put("sdk_version", AuthV4Network.checkNull("4.8.4"));
            jsonPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            jsonPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            jsonPostData.put("os", "A");
            jsonPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            jsonPostData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            jsonPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
            jsonPostData.put("player_id", (playerInfo != null) ? playerInfo.playerId : JSONObject.NULL);
            jsonPostData.put("member", AuthV4Network.checkNull(member));

            // The member session is masked before the post data is logged.
            JSONObject logData = new JSONObject(jsonPostData.toString());
            // logData is parsed from a string copy of the body, so masking member here leaves
            // jsonPostData, which is what gets sent, unchanged.
            logData.put("member", "***");
            String logMsg = "[Provider HIVE] Login, post data. \n\n" + logData.toString(4) + "\n\n";
            Logger.d(AuthV4.TAG, logMsg);
        }
        catch (Exception e)
        {
            String logMsg = "[Provider HIVE] Login, invalid post data. " + e.toString();
            Logger.w(AuthV4.TAG, logMsg);

            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4HIVEResponseFailLogin, logMsg);
            toMainThread(result, listener);

            return;
        }

        final String postData = jsonPostData.toString();
        // The dialog is built and shown inside a mainThreadHandler post, attached to
        // HiveActivity.getRecentActivity(), with the post body captured as a final string.
        mainThreadHandler.post(new Runnable()
        {
            @Override public void run()
            {
                AuthV4WebViewDialog authV4WebViewDialog = new AuthV4WebViewDialog(HiveActivity.getRecentActivity(), UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/main/login",
                        postData, "", "", AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE, new AuthV4WebViewDialog.AuthV4WebViewDialogListener()
                {
                    @Override public void onWebViewFinish(String scheme)
                    {
                        ResultAPI result;

                        // Success is judged from the stored values after the dialog closes. All
                        // three of hive_uid, hive_session and hive_member_session must be
                        // non-empty; otherwise the result is -6 with "Canceled.", even if the page
                        // only partly completed.
                        String uid = Property.getInstance().getValue("authv4.hive_uid");
                        String hiveSession = Property.getInstance().getValue("authv4.hive_session");
                        String memberSession = Property.getInstance().getValue("authv4.hive_member_session");
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(hiveSession) && !TextUtils.isEmpty(memberSession))
                        {
                            providerInfo.providerUserId = uid;
                            isLoggedIn = true;

                            result = new ResultAPI();
                        }
                        else
                        {
                            result = new ResultAPI(-6, ResultAPI.Code.AuthV4HIVEResponseFailLogin, "Canceled.");
                        }

                        toMainThread(result, listener);
                    }
                    // A page load error ends login with -5 and a message carrying the error code,
                    // description and failing URL.
                    @Override public void onReceivedError(int errorCode, String description, String failingUrl)
                    {
                        String logMsg = "[selectLogin] webView Error : errorCode : " + errorCode + " decsription : "+ description + " failingURL : " + failingUrl;
                        Logger.d(AuthV4.TAG, logMsg);

                        ResultAPI result = new ResultAPI(-5, ResultAPI.Code.AuthV4HIVEResponseFailLogin, logMsg);
                        toMainThread(result, listener);
                    }
                });
                authV4WebViewDialog.show();
            }
        });
    }

    @Override protected void logout(final ProviderLogoutListener listener)
    {
        Logger.i(AuthV4.TAG, "[Provider HIVE] logout");

        // Emptying these three keys makes a later login send the "init" member session and makes
        // getUserToken return an empty string.
        Property.getInstance().setValue("authv4.hive_uid", "");
        Property.getInstance().setValue("authv4.hive_session", "");
        Property.getInstance().setValue("authv4.hive_member_session", "");
        // writeProperties comes after all three setValue calls, so the cleared values are written
        // together in one call.
        Property.getInstance().writeProperties();

        WebCookieManager.removeCookie(HiveGraph.PEPPERMINT_QPYOU_COOKIE_URL);

        providerInfo.providerUserId = null;
        // The cookie removal and the reset of the id and flag both finish before any result is
        // posted to the listener.
        this.isLoggedIn = false;

        // The success result goes through a mainThreadHandler post and then toMainThread, after
        // all local state has been reset.
        mainThreadHandler.post(new Runnable()
        {
            @Override public void run()
            {
                Logger.d(AuthV4.TAG, "[Provider HIVE] logout success.");
                toMainThread(new ResultAPI(), listener);
            }
        });
    }

    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    @Override protected void uploadProfile(final ProviderUploadProfileListener listener)
    {
        // The inherited isLoggedIn() decides here, and the name and image come from stored
        // properties rather than from the login response.
        if (isLoggedIn() && providerInfo != null)
        {
            String profileName = Property.getInstance().getValue("authv4.hive_profile_name");
            String profileImg = Property.getInstance().getValue("authv4.hive_profile_img");
            ProfileNetwork.getInstance().upload(AuthV4.ProviderType.HIVE, profileImg, profileName, new HttpClient.HttpRequestListener()
            {
                @Override public void onHttpRequest(final ResultAPI uploadResult, HttpClient.HttpClientResponse httpClientResponse)
                {
                    // A failed upload is replaced by -98 with AuthV4HIVENetworkErrorUploadProfile
                    // and an empty message, and it reaches the listener directly from the HTTP
                    // callback. A successful upload is forwarded unchanged through
                    // mainThreadHandler.
                    if (uploadResult.isFailure())
                    {
                        ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4HIVENetworkErrorUploadProfile, "");
                        Logger.d("[Provider Facebook] uploadProfile: " + result);
                        if (listener != null)
                            listener.onProviderUploadProfileListener(result);
                    }
                    else
                    {
                        if (listener != null)
                        {
                            mainThreadHandler.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    listener.onProviderUploadProfileListener(uploadResult);
                                }
                            });
                        }

                    }
                }
            });
        }
        else
        {
            Logger.w("[Provider Hive] uploadProfile ignored.");
            // When not logged in, the listener gets -9 with AuthV4HIVEResponseFailUploadProfile
            // through mainThreadHandler; without a listener only the warning is logged.
            if (listener != null)
            {
                mainThreadHandler.post(new Runnable()
                {
                    @Override public void run()
                    {
                        listener.onProviderUploadProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4HIVEResponseFailUploadProfile, "[Provider Hive] uploadProfile ignored."));
                    }
                });

            }
        }
    }
    @Override protected void getFriends(ProviderFriendsListener listener)
    {
        Logger.w(AuthV4.TAG, "[getFriends] Hive is not supported provider.");

        if (listener != null)
        {
            mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The code here is AuthV4ProviderNotSupportGetFriends, and the friend list is
                    // null rather than empty.
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Hive is not supported provider."), null);
                }
            });
        }
    }
    @Override public String getUserToken()
    {
        // Returns the stored hive_session value, which logout empties.
        return Property.getInstance().getValue("authv4.hive_session");
    }
}
