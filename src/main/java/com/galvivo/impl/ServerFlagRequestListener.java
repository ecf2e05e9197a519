/*
 * Handles the HTTP reply to the server query on whether Play Games sign-in may run, and hands the
 * outcome to a SocialGoogleImpl.ServerAllowCallback. The body is parsed as JSON. On transport
 * success, the listener reads "use_pgs" and "maxretrypgs" when "error_code" matches Success and
 * stores them in Property; otherwise it falls back to the stored "social.pgs.enable". The
 * callback's allow receives the retry limit, and disallow receives a ResultAPI.
 */
package com.galvivo.impl;

import android.support.annotation.MainThread;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;

import org.json.JSONObject;

class ServerFlagRequestListener implements HttpClient.HttpRequestListener
{
    final SocialGoogleImpl owner;
    final SocialGoogleImpl.ServerAllowCallback callback;

    ServerFlagRequestListener(final SocialGoogleImpl owner, final SocialGoogleImpl.ServerAllowCallback callback)
    {
        this.owner = owner;
        this.callback = callback;
    }

    @MainThread
    @Override
    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse)
    {
        Logger.i(SocialGoogleImpl.TAG, "onHttpRequest deviceUsePGS : " + resultApi);

        Boolean bUse_pgs = false;
        String errMsg = null;

        JSONObject responseJson = null;
        try {
            // A body that is not valid JSON leaves responseJson null. With a successful transport,
            // bUse_pgs then stays false and disallow gets a null message.
            responseJson = new JSONObject(httpClientResponse.content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (resultApi.isSuccess())
        {
            // The stored limit, or 1 when none is stored, is used unless the server sends its own.
            int maxRetryPGS = Integer.parseInt(Property.getInstance().getValue("social.pgs.max_retry", "1"));

            if (responseJson != null)
            {
                Logger.i(SocialGoogleImpl.TAG, "checkServerPGSOn json" + responseJson.toString());

                // A missing error_code reads as -1 and takes the local fallback branch.
                int error_code = responseJson.optInt("error_code", -1);

                if (error_code == ResultAPI.Code.Success.getValue())
                {
                    bUse_pgs = responseJson.optBoolean("use_pgs", false);
                    maxRetryPGS = responseJson.optInt("maxretrypgs", maxRetryPGS);

                    Property.getInstance().setValue("social.pgs.enable", String.valueOf(bUse_pgs));
                    Property.getInstance().setValue("social.pgs.max_retry", String.valueOf(maxRetryPGS));

                    // With autosave off, setValue alone would not persist these values, so they
                    // are written explicitly.
                    if (!Property.getInstance().isAutosave())
                    {
                        Property.getInstance().writeProperties(Configuration.getContext());
                    }

                    if(bUse_pgs == false)
                        errMsg = "UsePGS Off(from Server)";
                }
                else
                {
                    // Boolean.valueOf gives false for a missing or non-"true" value.
                    bUse_pgs = Boolean.valueOf(Property.getInstance().getValue("social.pgs.enable"));
                    errMsg = "UsePGS Off(from Local)";
                }
            }

            if (bUse_pgs)
            {
                callback.allow(maxRetryPGS);
            }
            else
            {
                callback.disallow(new ResultAPI(-2, ResultAPI.Code.SocialGoogleResponseFailUpdateServerFlag, errMsg));
            }
        }
        else
        {
            // Any transport failure disallows, whatever the body holds.
            ResultAPI result = new ResultAPI(-98, ResultAPI.Code.SocialGoogleNetworkErrorUpdateServerFlag, "");
            callback.disallow(result);
        }

    }
}
