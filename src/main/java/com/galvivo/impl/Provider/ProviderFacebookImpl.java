/*
 * Connects the FACEBOOK provider type to SocialFacebookImpl. Login fetches the user's own profile,
 * keeps it, and takes its uid as the provider user id, while logout disconnects and clears that
 * id. uploadProfile later sends the profile kept by login through ProfileNetwork, so an upload
 * only has data after a successful login. isLoggedIn re-reads the login state from
 * SocialFacebookImpl on every call, and the user token is its access token. getFriends turns the
 * friend profiles into a list of uids.
 */
package com.galvivo.impl.Provider;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.SocialFacebook;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.authv4.ProfileNetwork;

import java.util.ArrayList;
import java.util.List;

public class ProviderFacebookImpl extends ProviderImpl
{
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private volatile static ProviderFacebookImpl providerFacebookImpl = null;

    /**
     * Holds the profile from the last successful login and stays null until then; uploadProfile
     * takes the image URL and name from it.
     */
    private SocialFacebook.ProfileFacebook localProfile = null;

    public static ProviderFacebookImpl getInstance()
    {
        if (providerFacebookImpl == null)
        {
            synchronized (ProviderFacebookImpl.class)
            {
                if (providerFacebookImpl == null)
                    providerFacebookImpl = new ProviderFacebookImpl();
            }
        }
        return providerFacebookImpl;
    }

    private ProviderFacebookImpl()
    {
        super(AuthV4.ProviderType.FACEBOOK);
    }

    @Override protected void login(final ProviderLoginListener listener)
    {
        Logger.d(AuthV4.TAG, "[Provider Facebook] Login");
        SocialFacebookImpl.getInstance().getMyProfile(new SocialFacebook.ProfileListener()
        {
            @Override public void onProfile(ResultAPI resultApi, List<SocialFacebook.ProfileFacebook> profileFacebookList)
            {
                Logger.d(AuthV4.TAG, "[Provider Facebook] Login" + resultApi.toString());
                ResultAPI result = resultApi;
                if (resultApi.isSuccess() && profileFacebookList != null)
                {
                    // Only a list holding exactly one profile is taken; with any other count
                    // providerUserId keeps whatever value it already had.
                    if (!profileFacebookList.isEmpty() && profileFacebookList.size() == 1)
                    {
                        localProfile = profileFacebookList.get(0);
                        providerInfo.providerUserId = localProfile.uid;
                        isLoggedIn = true;
                    }

                    // A successful lookup still becomes error -8 with
                    // AuthV4FacebookResponseFailLogin if no uid was recorded, while a failed
                    // lookup or a null list passes resultApi through unchanged.
                    if (TextUtils.isEmpty(providerInfo.providerUserId))
                        result = new ResultAPI(-8, ResultAPI.Code.AuthV4FacebookResponseFailLogin, "facebook profile uid is empty.");
                }
                Logger.d(AuthV4.TAG, "[Provider Facebook] providerInfo: " + providerInfo);
                toMainThread(result, listener);
            }
        });
    }

    @Override protected void logout(ProviderLogoutListener listener)
    {
        Logger.d(AuthV4.TAG, "[Provider Facebook] Logout");
        // The SDK session is dropped before the local id and flag are reset, and the listener then
        // gets a default ResultAPI with no failure path.
        SocialFacebookImpl.getInstance().disconnect();

        providerInfo.providerUserId = null;
        this.isLoggedIn = false;

        toMainThread(new ResultAPI(), listener);
    }
    @Override
    protected void uploadProfile() {
        uploadProfile(null);
    }

    @Override protected void uploadProfile(final ProviderUploadProfileListener listener)
    {
        // isLoggedIn() refreshes the flag from SocialFacebookImpl, so an upload needs both a live
        // connection and a profile saved by login.
        if (isLoggedIn() && localProfile != null)
        {
            ProfileNetwork.getInstance().upload(AuthV4.ProviderType.FACEBOOK, localProfile.profileImageUrl, localProfile.username, new HttpClient.HttpRequestListener()
            {
                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse)
                {
                    // On failure the network result is replaced by -98 with
                    // AuthV4FacebookNetworkErrorUploadProfile and an empty message; on success it
                    // is forwarded as is. Both paths call the listener directly from the HTTP
                    // callback instead of posting it.
                    if (resultApi.isFailure())
                    {
                        ResultAPI result = new ResultAPI(-98, ResultAPI.Code.AuthV4FacebookNetworkErrorUploadProfile, "");
                        Logger.d("[Provider Facebook] uploadProfile: " + result);
                        if (listener != null)
                            listener.onProviderUploadProfileListener(result);
                    }
                    else
                    {
                        Logger.d("[Provider Facebook] uploadProfile: " + resultApi);
                        if (listener != null)
                            listener.onProviderUploadProfileListener(resultApi);
                    }
                }
            });
        }
        else
        {
                Logger.w("[Provider Facebook] uploadProfile ignored.");
            // When not logged in or when no profile is held, the listener gets -9 with
            // AuthV4FacebookResponseFailUploadProfile through mainThreadHandler.
            if (listener != null)
            {
                mainThreadHandler.post(new Runnable()
                {
                        @Override public void run()
                    {
                        listener.onProviderUploadProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4FacebookResponseFailUploadProfile, "[Provider Facebook] uploadProfile ignored."));
                    }
                });
            }
        }
    }
    @Override public boolean isLoggedIn(){
        // Overwrites the cached flag with the current SocialFacebookImpl connection state, so the
        // flag can turn false without logout being called here.
        isLoggedIn = SocialFacebookImpl.getInstance().isConnected();
        return isLoggedIn;
    }

    @Override public String getUserToken()
    {
        return SocialFacebookImpl.getInstance().getAccessToken();
    }

    @Override
    public void getFriends(final ProviderFriendsListener listener)
    {
        Logger.d(AuthV4.TAG, "[Provider Facebook] getFriends");
        SocialFacebookImpl.getInstance().getFriends(new SocialFacebook.ProfileListener()
        {
            @Override public void onProfile(ResultAPI resultFromFacebook, List<SocialFacebook.ProfileFacebook> profileFacebookList)
            {
                ResultAPI result;
                List<String> uidList = null;

                if (resultFromFacebook.isSuccess())
                {
                    uidList = new ArrayList<String>();
                    if (profileFacebookList.size() > 0)
                    {
                        for (int i = 0; i < profileFacebookList.size(); i++)
                        {
                            uidList.add(profileFacebookList.get(i).uid);
                        }

                        result = new ResultAPI();
                    }
                    else
                    {
                        Logger.w(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.");
                        // Zero friends still counts as success (code 0 with Success, plus a
                        // message) and yields an empty, non-null list. For example, three friend
                        // profiles give a three-uid list and a default ResultAPI, while a failed
                        // lookup leaves the list null.
                        result = new ResultAPI(0, ResultAPI.Code.Success, "[Provider Facebook] getFriends Friend : 0.");
                    }
                }
                else
                {
                    Logger.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.");
                    result = new ResultAPI(-8, ResultAPI.Code.AuthV4FacebookResponseFailGetFriends, "[Provider Facebook] getFriends Fail.");
                }

                final ResultAPI api = result;
                // uidList is reassigned after its null initializer, so it is not effectively final
                // and cannot be captured by the Runnable directly.
                final List<String> list = uidList;
                mainThreadHandler.post(new Runnable()
                {
                    @Override public void run()
                    {
                        listener.onProviderFriendsListener(api, list);
                    }
                });
            }
        });
    }
}
