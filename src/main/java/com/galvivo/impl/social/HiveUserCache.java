/*
 * Process-wide cache of social profiles keyed by uid, with a second map from vid to uid so a
 * profile can be found by either id. Lookups by vid go through the uid map, so a profile is
 * reachable by vid only while its uid entry exists. The ArrayMaps are not synchronized; only
 * creation of the single instance is.
 */
package com.galvivo.impl.social;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.galvivo.SocialHive;

import java.util.List;
import java.util.Map;

public class HiveUserCache
{
    private Map<String, SocialHive.ProfileHive> uidToProfile;
    private Map<String, String> vidToUid;

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HiveUserCache _instance = null;

    private HiveUserCache()
    {
        uidToProfile = new ArrayMap<>();
        vidToUid = new ArrayMap<>();
    }

    public static HiveUserCache getInstance()
    {
        if(_instance == null)
        {
            synchronized(HiveUserCache.class)
            {
                if(_instance == null)
                    _instance = new HiveUserCache();
            }
        }

        return _instance;
    }

    /**
     * Returns a snapshot array of the cached profiles; later changes to the cache do not alter it.
     */
    public SocialHive.ProfileHive[] getAllUsers()
    {
        return uidToProfile.values().toArray(new SocialHive.ProfileHive[0]);
    }

    /**
     * Profiles with a null or empty uid are dropped; an entry already stored under the same uid or
     * vid is replaced.
     */
    public void addProfile(SocialHive.ProfileHive profile)
    {
        if(profile != null && !TextUtils.isEmpty(profile.uid))
        {
            uidToProfile.put(profile.uid, profile);

            if(!TextUtils.isEmpty(profile.vid))
                vidToUid.put(profile.vid, profile.uid);
        }
    }

    public void addProfiles(List<SocialHive.ProfileHive> profiles)
    {
        for(SocialHive.ProfileHive profile : profiles)
        {
            addProfile(profile);
        }
    }

    public void addProfiles(SocialHive.ProfileHive[] profiles)
    {
        for(SocialHive.ProfileHive profile : profiles)
        {
            addProfile(profile);
        }
    }

    /**
     * The vid index entry is removed too, using the vid stored in the cached profile.
     */
    public void removeProfileByUID(String uid)
    {
        SocialHive.ProfileHive profile = uidToProfile.get(uid);

        if(profile != null)
        {
            uidToProfile.remove(uid);

            if(!TextUtils.isEmpty(profile.vid))
                vidToUid.remove(profile.vid);
        }
    }

    public SocialHive.ProfileHive getProfileByVID(String vid)
    {
        String uid = vidToUid.get(vid);

        return uid != null ? uidToProfile.get(uid) : null;
    }

    public SocialHive.ProfileHive getProfileByUID(String uid)
    {
        SocialHive.ProfileHive profile = uidToProfile.get(uid);

        if(profile != null)
        {
            return profile;
        }

        return null;
    }
}
