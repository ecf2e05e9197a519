/*
 * Answers every provider operation for the APPLE provider type with a not-supported result instead
 * of doing any work. One lazily built instance is shared through getInstance. Each operation logs
 * a warning and reports code -2 with AuthV4NotSupportedProviderType. Login and logout report it
 * through toMainThread, and profile upload and friends report it through mainThreadHandler.
 */
package com.galvivo.impl.Provider;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.ProviderImpl;

public class ProviderAppleImpl extends ProviderImpl
{
    /**
     * Declared volatile so that the double-checked read in getInstance sees a fully constructed
     * instance once another thread has published it.
     */
    private volatile static ProviderAppleImpl providerAppleImpl = null;
    public static ProviderAppleImpl getInstance()
    {
        // The unlocked check skips synchronization once the instance exists, and the second check
        // inside the lock stops two threads that both saw null from each building one.
        if (providerAppleImpl == null)
        {
            synchronized (ProviderAppleImpl.class)
            {
                if (providerAppleImpl == null)
                    providerAppleImpl = new ProviderAppleImpl();
            }
        }
        return providerAppleImpl;
    }

    private ProviderAppleImpl()
    {
        super(AuthV4.ProviderType.APPLE);
    }

    @Override protected void login(ProviderLoginListener listener)
    {
        Logger.w(AuthV4.TAG, "[Login] Apple is not supported provider.");
        toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Login] Apple is not supported provider."), listener);
    }

    @Override protected void logout(ProviderLogoutListener listener)
    {
        Logger.w(AuthV4.TAG, "[Logout] Apple is not supported provider.");
        toMainThread(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Logout] Apple is not supported provider."), listener);
    }
    @Override
    protected void uploadProfile() {
        // Delegates with a null listener, so the call only logs the warning.
        uploadProfile(null);
    }

    @Override protected void uploadProfile(ProviderUploadProfileListener listener)
    {
        Logger.w(AuthV4.TAG, "[uploadProfile] Apple is not supported provider.");
        if (listener != null)
        {
            mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onProviderUploadProfileListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[uploadProfile] Apple is not supported provider."));
                }
            });
        }
    }

    @Override protected void getFriends(ProviderFriendsListener listener)
    {
        Logger.w(AuthV4.TAG, "[getFriends] Apple is not supported provider.");

        if (listener != null)
        {
            mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The friend list in this not-supported result is null, not empty.
                    listener.onProviderFriendsListener(new ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Apple is not supported provider."), null);
                }
            });
        }
    }
}
