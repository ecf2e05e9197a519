/*
 * Builds the form-encoded request for consuming a coupon and sends it through HttpClient.
 * consumeCoupon gathers language, coupon, account identifiers, app id, device id, server and extra
 * info into query parameters. It encodes them as the request body and posts to the coupon URL from
 * UrlManager, leaving the reply to the caller's listener.
 */
package com.galvivo.impl.userengagement;

import android.content.Context;
import android.net.Uri;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementNetwork {

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static UserEngagementNetwork instance = new UserEngagementNetwork();

    private UserEngagementNetwork() {
    }

    /**
     * UserEngagement関連オペレーション・シングルトンインスタンス取得
     * @return UserEngagementインスタンス
     */
    public static UserEngagementNetwork getInstance() {
        return instance;
    }

    public void consumeCoupon (String couponCode, HttpClient.HttpRequestListener listener) {
        Context context = Configuration.getContext();

        Uri.Builder builder = new Uri.Builder();

        try {
            // パラメータ組み立て
            builder.appendQueryParameter("lang", ConfigurationImpl.getInstance().getHiveLanguage());
            builder.appendQueryParameter("coupon", couponCode);
            builder.appendQueryParameter("platform", "k");
            Auth.Account account = Auth.getAccount();
            if (account != null) {
                // vid_type is sent only alongside a vid: V4 accounts report their own type, and
                // any other account sends v1.
                if (account.vid != null) {

                    builder.appendQueryParameter("k", account.vid);

                    if (account instanceof AuthV4Impl.AccountV4) {
                        AuthV4Impl.AccountV4 ac = (AuthV4Impl.AccountV4) account;
                        builder.appendQueryParameter("vid_type", ac.vidType);
                    } else {
                        builder.appendQueryParameter("vid_type", "v1");
                    }
                }

                // h is added independently of vid, so an account may send either, both or neither.
                if(account.uid != null) {
                    builder.appendQueryParameter("h", account.uid);
                }
            }
            builder.appendQueryParameter("appid", Configuration.getAppId());
            // Properties are loaded on demand before the device id is read from them.
            if (!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(context);
            }

            String did = Property.getInstance().getValue("auth.did");
            builder.appendQueryParameter("did", did);

            String serverId = ConfigurationImpl.getInstance().getServerId();
            JSONObject jsonObj = new JSONObject();
            // Falls back to ko, giving etc={"server":"ko"}.
            if (serverId == null) serverId = "ko";

            jsonObj.put("server", serverId);
            builder.appendQueryParameter("etc", jsonObj.toString());

            String additionalinfo = PromotionImpl.getInstance().getAddtionalInfo();
            builder.appendQueryParameter("additionalinfo", additionalinfo);
            // The current time in milliseconds makes each request body differ.
            builder.appendQueryParameter("dummy", String.valueOf(System.currentTimeMillis()));

        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObjectCI jsonObject = new JSONObjectCI();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            builder.appendQueryParameter(key, jsonObject.optString(key));
        }

        // The encoded query, such as lang=..&coupon=.., is sent as the body, matching the
        // URL-encoded content type set below.
        String requestQuery = builder.build().getEncodedQuery();
        UrlManager urlManager = UrlManager.getInstance();
        String urlString = urlManager.getUrl(UrlManager.UrlKeys.USER_ENGAGEMENT_COUPON);

        HttpClient httpClient = new HttpClient(urlString);
        httpClient.setContentTypeHeader(HttpClient.HttpContentType.URL_ENCODING.getValue());
        httpClient.requestHttp(requestQuery, listener);
    }
}
