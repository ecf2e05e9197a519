/*
 * Implements the social features as a singleton on top of HiveGraph requests, LoginCenter uid/vid
 * translation and the shared HiveUserCache: reading and renaming the user's own profile, friend
 * lists, profile lookup by vid, messages and invitations, web dialogs and badge counts. The
 * request methods other than getBadgeInfo first check AuthImpl initialization and report code -7
 * to the listener when it is missing. Some methods answer from a HiveGraph callback, while
 * getProfiles, sendMessage and showHiveDialog start a new Thread, make blocking calls and so call
 * their listeners off the caller's thread. Server profiles are added to HiveUserCache, and later
 * vid lookups consult that cache before asking LoginCenter. ActivityRequestManager keeps a static
 * list of pending activity and permission requests, which the two forwarding methods dispatch.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Logger;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.auth.LoginCenter;
import com.galvivo.impl.social.HiveGraph;
import com.galvivo.impl.social.HiveUserCache;
import com.galvivo.impl.social.SocialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialHiveImpl {

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static final SocialHiveImpl socialImpl = new SocialHiveImpl();

    private SocialHiveImpl() {
    }

    public static SocialHiveImpl getInstance() {
        return socialImpl;
    }


    /**
     * Fetches the signed-in user's profile through HiveGraph.userMe, caches it and reports it as a
     * one-element list; a transport failure gives the network-error code and a null list.
     */
    public void getMyProfile(final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onProfile(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            return;
        }

        HiveGraph.getInstance().userMe(new HttpClient.HttpRequestListener() {

            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                if (resultApi.isSuccess()) {
                    // The profile is parsed from the raw body, and a missing profile yields the
                    // response-fail code rather than an empty list.
                    final HiveGraph.ResponseUserMe response = new HiveGraph.ResponseUserMe(httpClientResponse.content);
                    if (response == null || response.profile == null) {
                        ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, "");
                        listener.onProfile(result, null);
                        return;
                    }
                    List<SocialHive.ProfileHive> profileLists = Arrays.asList(response.profile);
                    // Caching here puts this profile where the cache lookups in the other methods
                    // can find it without a server call.
                    HiveUserCache.getInstance().addProfile(response.profile);

                    // The reported code comes from the parsed response, not from the transport
                    // result.
                    listener.onProfile(response.resultApi, profileLists);
                } else {
                    ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetMyProfile, "");
                    listener.onProfile(result, null);
                }
            }
        });
    }

    /**
     * Stores displayName as the user's comment through HiveGraph.userModify; null or empty names
     * are rejected with -1 before any request, and every listener call here passes a null profile
     * list, so success is signalled by the result alone.
     */
    public void setMyProfile(final String displayName, final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onProfile(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            return;
        }

        if (displayName == null || displayName.isEmpty()) {
            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null);
            return;
        }

        // The body starts from the common keys JSONObjectCI supplies for VID_SOCIAL; if adding
        // them throws, the error is only printed and the request still goes out.
        JSONObjectCI json = new JSONObjectCI();
        JSONObjectCI.KEY keys[] = {
                JSONObjectCI.KEY.VID_SOCIAL
        };
        try {
            json.put(keys);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The name is sent under the key comment, the same key getFriends reads back into
            // ProfileHive.comment.
            json.putOpt("comment", displayName);
            HiveGraph.getInstance().userModify(json, new HttpClient.HttpRequestListener() {

                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                    if (resultApi.isSuccess()) {
                        try {
                            JSONObject jsonObject = new JSONObject(httpClientResponse.content);
                            // The server's error_code decides success, because a successful
                            // transport can still carry a rejected update; a body without
                            // error_code throws and is reported as the response-fail code.
                            int errorCode = jsonObject.getInt("error_code");
                            if (errorCode == 0) {
                                listener.onProfile(new ResultAPI(0, ResultAPI.Code.Success, ""), null);
                            } else {
                                listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null);
                        }
                    } else {
                        new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSetMyProfile, "");
                        // On transport failure the listener receives the transport's own
                        // ResultAPI.
                        listener.onProfile(resultApi, null);
                    }
                }
            });
        } catch (JSONException e) {
            // A JSONException from putOpt or from starting the request lands here and is reported
            // as the invalid-parameter code -99.
            e.printStackTrace();
            listener.onProfile(new ResultAPI(-99, ResultAPI.Code.SocialHIVEInvalidParamSetMyProfile, ""), null);
        }
    }

    /**
     * Loads friends of the given type, builds a ProfileHive per entry, then chains
     * LoginCenter.getVid to fill in the vid of each uid before caching and returning the list;
     * once the friend list parses, the listener is answered from inside that second callback.
     */
    public void getFriends(SocialHive.FriendType friendType, final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onProfile(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            return;
        }
        HiveGraph.getInstance().getFriends(friendType, new HttpClient.HttpRequestListener() {
            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess()) {
                    JSONObject object = null;
                    try {
                        object = new JSONObject(response.content);
                        int errorCode = object.getInt("error_code");
                        // A non-zero error_code carries the server's error_msg into the result
                        // message.
                        if (errorCode != 0) {
                            String errorMessage = object.optString("error_msg");
                            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, errorMessage), null);
                            return;
                        }
                        JSONArray friendList = object.optJSONArray("friend_list");
                        // profileList and uidList are filled in the same order, so index i of one
                        // matches index i of the other, which the vid assignment below depends on.
                        final List<SocialHive.ProfileHive> profileList = new Vector<>();
                        final List<String> uidList = new Vector<>();
                        // Entries without a gameFriend flag default to true only when IN_GAME
                        // friends were requested.
                        final boolean defaultGameFriend = friendType.equals(SocialHive.FriendType.IN_GAME);
                        if (friendList != null && friendList.length() > 0) {
                            // If an entry is not a JSON object, optJSONObject returns null, the
                            // next access throws, and the outer catch reports -99 with a null
                            // list.
                            for (int index = 0; index < friendList.length(); index++) {
                                JSONObject friend = friendList.optJSONObject(index);
                                SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
                                profile.uid = friend.optString("uid");
                                profile.identifier = friend.optString("id");
                                // name and comment default to null instead of the empty string
                                // optString gives for missing keys.
                                profile.userName = friend.optString("name", null);
                                profile.profileImageUrl = friend.optString("picture");
                                profile.country = friend.optString("country");
                                profile.comment = friend.optString("comment", null);
                                // is_test_account arrives as a number; any non-zero value marks a
                                // test account.
                                profile.testAccount = friend.optInt("is_test_account") != 0;
                                profile.cached = friend.optBoolean("cached");
                                profile.assnet = friend.optString("assnet");
                                profile.gameFriend = friend.optBoolean("gameFriend", defaultGameFriend);

                                // The flags are tested in a fixed priority, so an entry marked
                                // both is_hive and is_facebook gets HIVE, and one with none set
                                // falls back to DEFAULT.
                                if (friend.optBoolean("is_hive")) {
                                    profile.relationRoute = SocialHive.HiveRelationRoute.HIVE;
                                } else if (friend.optBoolean("is_facebook")) {
                                    profile.relationRoute = SocialHive.HiveRelationRoute.FACEBOOK;
                                } else if (friend.optBoolean("is_game")) {
                                    profile.relationRoute = SocialHive.HiveRelationRoute.GAME;
                                } else if (friend.optBoolean("is_contact")) {
                                    profile.relationRoute = SocialHive.HiveRelationRoute.CONTACT;
                                } else {
                                    profile.relationRoute = SocialHive.HiveRelationRoute.DEFAULT;
                                }

                                profileList.add(profile);
                                uidList.add(profile.uid);
                            }
                        }

                        // The vid request is made even when the friend list was empty, in which
                        // case uidList is empty too.
                        LoginCenter.getInstance().getVid(uidList, new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                                if (resultApi.isSuccess()) {
                                    try {
                                        JSONObject object = new JSONObject(response.content);
                                        Integer errno = object.getInt("errno");
                                        // A non-zero errno replaces the result with the
                                        // response-fail code and returns, and the finally block
                                        // below still delivers it along with the profiles as built
                                        // so far.
                                        if (errno != 0) {
                                            errno.intValue();
                                            resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "");
                                            return;
                                        }

                                        JSONArray vidArray = object.getJSONArray("vid_list");
                                        final int uidCount = uidList.size();
                                        final int vidCount = vidArray.length();
                                        // Vids are matched to profiles by position, so they are
                                        // written only when the counts agree; e.g. 3 uids and 3
                                        // vids set profile 0..2 to vid 0..2, while 3 uids and 2
                                        // vids assign none, yet the profiles are still cached and
                                        // returned.
                                        if (uidCount == vidCount) {
                                            for (int index = 0; index < vidCount; index++) {
                                                String vid = vidArray.getString(index);
                                                SocialHive.ProfileHive profile = profileList.get(index);
                                                profile.vid = vid;
                                            }
                                        }
                                        HiveUserCache.getInstance().addProfiles(profileList);
                                    } catch (Exception e) {
                                        resultApi = new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "");
                                        e.printStackTrace();
                                    } finally {
                                        // Being in finally, this runs on every path through the
                                        // try, with resultApi holding either the transport success
                                        // or the failure set above.
                                        listener.onProfile(resultApi, profileList);
                                    }
                                } else {
                                    resultApi = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "");
                                    listener.onProfile(resultApi, null);
                                }
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                        listener.onProfile(new ResultAPI(
                                -99,
                                ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null);
                    }
                } else {
                    new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "");
                    // A transport failure of the friend request passes the transport's own
                    // ResultAPI through.
                    listener.onProfile(resultApi, null);
                }
            }
        });
    }

    /**
     * Maps each vid to a uid, taking cached profiles first and translating the rest with a
     * blocking LoginCenter.getUid call, then fetches all those uids at once with HiveGraph.users;
     * it runs on a new thread, and a null listener is accepted.
     */
    public void getProfiles(final String[] vidLists, final SocialHive.ProfileListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
            }
            return;
        }

        if (vidLists == null || vidLists.length == 0) {
            if (listener != null) {
                listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // vidList starts with every requested vid and shrinks as vids are resolved;
                // whatever remains at the end becomes a placeholder profile.
                List<String> vidList = new ArrayList<String>(Arrays.asList(vidLists));
                Map<String, String> uidToVidMap = new ArrayMap<>();

                // Only the uid of a cached profile is used here; the profile itself is fetched
                // again below with the others.
                for (String vid : vidLists) {
                    SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                    if (profile != null) {
                        vidList.remove(vid);
                        uidToVidMap.put(profile.uid, vid);
                    }
                }

                if (!vidList.isEmpty()) {
                    HttpClient.HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
                    final LoginCenter.ResponseGetUid getUidResponse = new LoginCenter.ResponseGetUid(httpClientResponse.content);
                    // A failed translation ends the whole call with -8 and the server's error
                    // text, even if some vids came from the cache.
                    if (getUidResponse.errno != 0) {
                        if (listener != null) {
                            listener.onProfile(new ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, getUidResponse.error), null);
                        }
                        return;
                    }

                    // One uid must come back per vid asked, because the two lists are paired by
                    // position next.
                    if (vidList.size() != getUidResponse.uidList.size()) {
                        if (listener != null) {
                            listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles,
                                    "Request vidLists has not vaild vid"), null);
                        }
                        return;
                    }

                    String[] uids = getUidResponse.uidList.toArray(new String[getUidResponse.uidList.size()]);
                    String[] vids = vidList.toArray(new String[vidList.size()]);
                    // Example: vids [a, b] answered with uids ["17", "0"] map 17 to a and leave b
                    // in vidList, so b later comes back as a placeholder.
                    for (int i = 0; i < uids.length; i++) {
                        String uid = uids[i];
                        String vid = vids[i];
                        // "0" means no uid was found for this vid
                        if (!"0".equals(uid)) {
                            uidToVidMap.put(uid, vid);
                        }
                    }
                }

                // One blocking users request covers cached and translated uids alike; as the keys
                // form a set, a uid reached from two vids is requested once and keeps the vid put
                // last.
                HttpClient.HttpClientResponse httpClientResponse = HiveGraph.getInstance().users(uidToVidMap.keySet(), null);
                final HiveGraph.ResponseUsers usersResponse = new HiveGraph.ResponseUsers(httpClientResponse.content);
                if (usersResponse.errorCode != 0) {
                    if (listener != null) {
                        listener.onProfile(new ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, usersResponse.errorMessage), null);
                    }
                    return;
                }

                // Every requested uid must come back as a profile; otherwise the call fails with
                // -1 instead of returning a partial list.
                if (usersResponse.profileList.size() != uidToVidMap.size()) {
                    if (listener != null) {
                        listener.onProfile(new ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetProfiles,
                                "Response profile does not match vid count"), null);
                    }
                    return;
                }

                List<SocialHive.ProfileHive> resultProfileLists = new ArrayList<>();

                for (SocialHive.ProfileHive profile : usersResponse.profileList) {
                    // The vid is restored from the map because the users response is keyed by uid,
                    // and removing it from vidList marks that vid as answered.
                    profile.vid = uidToVidMap.get(profile.uid);
                    resultProfileLists.add(profile);
                    vidList.remove(profile.vid);
                }
                // Only server profiles are cached; the placeholders added below are not.
                HiveUserCache.getInstance().addProfiles(resultProfileLists);

                if (!vidList.isEmpty()) {
                    // Each vid still unanswered becomes a profile with just that vid and a null
                    // uid, so unresolved vids show up in the result instead of failing the call.
                    for (String vid : vidList) {
                        SocialHive.ProfileHive profile = new SocialHive.ProfileHive();
                        profile.vid = vid;
                        profile.uid = null;
                        resultProfileLists.add(profile);
                    }
                }

                if (listener != null) {
                    // A default-constructed ResultAPI is reported together with the list,
                    // placeholders included.
                    listener.onProfile(new ResultAPI(), resultProfileLists);
                }
            }
        }).start();
    }

    /**
     * Sends a message on a background thread; when messageContent.uid is empty, the
     * comma-separated vids in messageContent.vid are turned into uids, from the cache first and
     * then LoginCenter.getUid, and written back into the caller's messageContent.uid before the
     * blocking HiveGraph.messageWrite.
     */
    public void sendMessage(final SocialHive.MessageContent messageContent, final SocialHive.SendMessageListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onSendMessage(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(messageContent.uid)) {
                    if (TextUtils.isEmpty(messageContent.vid)) {
                        listener.onSendMessage(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."));
                        return;
                    }

                    // The vid string is trimmed as a whole and split on commas, so "a,b" gives [a,
                    // b] while spaces around individual entries are kept.
                    List<String> vidList = new ArrayList<String>(Arrays.asList(TextUtils.split(messageContent.vid.trim(), ",")));
                    List<String> uidList = new ArrayList<String>();
                    // Iterating over an array copy lets the loop remove cached vids from vidList
                    // without disturbing the iteration.
                    for (String vid : vidList.toArray(new String[vidList.size()])) {
                        SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                        if (profile != null) {
                            vidList.remove(vid);
                            uidList.add(profile.uid);
                        }
                    }

                    if (!vidList.isEmpty()) {
                        HttpClient.HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
                        final LoginCenter.ResponseGetUid getUidResponse = new LoginCenter.ResponseGetUid(httpClientResponse.content);
                        // A failed translation ends the send with the response-fail code.
                        if (getUidResponse.errno != 0) {
                            ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "");
                            listener.onSendMessage(result);
                            return;
                        }

                        // Server uids are appended only when one came back per vid; on a count
                        // mismatch just the cached uids are used.
                        if (vidList.size() == getUidResponse.uidList.size()) {
                            for (String uid : getUidResponse.uidList) {
                                uidList.add(uid);
                            }
                        }
                    }

                    // The uids are joined with commas, so [11, 12] becomes "11,12"; an empty list
                    // gives an empty string, which the check below rejects.
                    messageContent.uid = TextUtils.join(",", uidList);
                }

                if (TextUtils.isEmpty(messageContent.uid)) {
                    listener.onSendMessage(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"));
                } else {

                    HttpClient.HttpClientResponse response = HiveGraph.getInstance().messageWrite(messageContent, false, null);
                    // Success of the write is read from the parsed response body, while a
                    // transport failure maps to the network-error code.
                    if (response.resultApi.isSuccess()) {
                        HiveGraph.ResponseMessageWrite messageWriteResponse = new HiveGraph.ResponseMessageWrite(response.content);
                        listener.onSendMessage(messageWriteResponse.resultApi);
                    } else {
                        ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, "");
                        listener.onSendMessage(result);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends an invitation through messageWrite with its second argument true; unlike sendMessage
     * it requires messageContent.uid to be filled already, does no vid translation, and answers
     * from the request callback instead of a thread.
     */
    public void sendInvitationMessage(SocialHive.MessageContent messageContent, final SocialHive.SendMessageListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onSendMessage(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""));
            return;
        }

        if (TextUtils.isEmpty(messageContent.uid)) {
            listener.onSendMessage(new ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value."));
        } else {

            HiveGraph.getInstance().messageWrite(messageContent, true, new HttpClient.HttpRequestListener() {

                @Override
                public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                    if (resultApi.isSuccess()) {
                        HiveGraph.ResponseMessageWrite messageWriteResponse = new HiveGraph.ResponseMessageWrite(response.content);
                        listener.onSendMessage(messageWriteResponse.resultApi);
                    } else {
                        ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendInvitationMessage, "");
                        listener.onSendMessage(result);
                    }
                }
            });
        }
    }

    /**
     * Builds the social web URL for the dialog type on a background thread, resolving vid to uid
     * for message and profile pages, then opens a SocialDialog through Android.runOnMainThread,
     * since building the URL may involve a blocking network call.
     */
    public void showHiveDialog(final SocialHive.HiveDialogType hiveDialogType, final String vid,
                               final SocialHive.ShowHiveDialogListener listener) {
        if (!AuthImpl.getInstance().getIsInitialize()) {
            listener.onShowHiveDialog(new ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""));
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String url;
                // Both branches read SOCIAL_WEB_CN, so every type starts from that base, and
                // MESSAGE replaces it below.
                switch (hiveDialogType) {
                    case USER:
                        url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);
                        break;
                    default:
                        url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_WEB_CN);
                }
                // For HOME this yields the SOCIAL_WEB_CN base followed by /home; types not listed
                // keep the bare base.
                switch (hiveDialogType) {
                    case HOME:
                        url += "/home";
                        break;
                    case INQUIRY:
                        url += "/inquiry";
                        break;
                    case CAFE:
                        url += "/cafe";
                        break;
                    case GAME:
                        url += "/game";
                        break;
                    // MESSAGE switches to the SOCIAL_FRIEND_WEB base and becomes
                    // base/message/view/uid when the vid resolves, base/message otherwise.
                    case MESSAGE:
                        url = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.SOCIAL_FRIEND_WEB);
                        url += "/message";
                        if (!TextUtils.isEmpty(vid)) {
                            String uid = "";
                            SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                            if (profile == null) {
                                List<String> vidList = Arrays.asList(vid);
                                HttpClient.HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
                                final LoginCenter.ResponseGetUid getUidResponse = new LoginCenter.ResponseGetUid(httpClientResponse.content);
                                // The server uid is used only when exactly one came back; any
                                // error leaves uid empty and the URL without the view suffix.
                                if (getUidResponse.errno == 0 && getUidResponse.uidList.size() == 1) {
                                    uid = getUidResponse.uidList.get(0);
                                }
                            } else {
                                uid = profile.uid;
                            }
                            if (!TextUtils.isEmpty(uid)) {
                                url += "/view/" + uid;
                            }
                            Logger.i("SOCIAL_URL_TEST", url);
                        }
                        break;
                    case USER:
                        // USER yields base/profile/uid when the vid resolves and base/profile
                        // otherwise.
                        url += "/profile";
                        if (!TextUtils.isEmpty(vid)) {
                            String uid = "";
                            SocialHive.ProfileHive profile = HiveUserCache.getInstance().getProfileByVID(vid);
                            if (profile == null) {
                                List<String> vidList = Arrays.asList(vid);
                                HttpClient.HttpClientResponse httpClientResponse = LoginCenter.getInstance().getUid(vidList, null);
                                final LoginCenter.ResponseGetUid getUidResponse = new LoginCenter.ResponseGetUid(httpClientResponse.content);
                                if (getUidResponse.errno == 0 && getUidResponse.uidList.size() == 1) {
                                    uid = getUidResponse.uidList.get(0);
                                }
                            } else {
                                uid = profile.uid;
                            }
                            if (!TextUtils.isEmpty(uid)) {
                                url += "/" + uid;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // A final copy is needed because the main-thread Runnable can capture only
                // effectively final locals, and url is reassigned above.
                final String destUrl = new String(url);
                Logger.i("SOCIAL_URL_TEST", url);
                Android.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is passed on to SocialDialog; this method reports to it
                        // directly only in the not-initialized case.
                        SocialDialog sd = new SocialDialog(destUrl, true, listener);
                        sd.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Requests the notification count and reports the parsed badge, without the AuthImpl
     * initialization check the other request methods make; a body with no badge gives the
     * response-fail code and a null badge.
     */
    public void getBadgeInfo(final SocialHive.SocialBadgeListener listener) {
        HiveGraph.getInstance().messageNotiCount(new HttpClient.HttpRequestListener() {

            @Override
            public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse response) {
                if (resultApi.isSuccess()) {
                    HiveGraph.ResponseMessageNotiCount response_noti = new HiveGraph.ResponseMessageNotiCount(response.content);
                    if (response_noti.badge != null) {
                        listener.onSocialBadge(response_noti.resultApi, response_noti.badge);
                    } else {
                        listener.onSocialBadge(new ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetBadgeInfo, ""), null);
                    }
                } else {
                    ResultAPI result = new ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetBadgeInfo, "");
                    listener.onSocialBadge(result, null);
                }
            }
        });
    }

    /**
     * Dispatch to pending requests is by requestCode alone; the activity argument plays no part.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ActivityRequestManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission results are matched to pending requests by requestCode alone, like activity
     * results.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, final int[] grantResults) {
        ActivityRequestManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Request starts the request and returns whether a result should be awaited, and RequestCode
     * identifies which incoming result belongs to it.
     */
    public interface ActivityRequest {
        boolean Request();

        int RequestCode();
    }

    /**
     * A pending request completed by an activity result.
     */
    public interface ActivityResult extends ActivityRequest {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * A pending request completed by a permission result.
     */
    public interface PermissionsResult extends ActivityRequest {
        void onRequestPermissionsResult(int requestCode, String permissions[], final int[] grantResults);
    }

    /**
     * ActivityRequestManager's dispatch methods match only ActivityResult and PermissionsResult,
     * not this type.
     */
    public interface CallbackResult extends ActivityRequest {
        void onCallback(int resultCode, Object data);
    }

    /**
     * Keeps requests in a static list from sendRequest until a result carrying their request code
     * arrives.
     */
    public static class ActivityRequestManager {

        static List<ActivityRequest> tasks = new ArrayList<>();

        public static void sendRequest(ActivityRequest activityRequest) {
            // A request is tracked only when Request returns true, so one that does not start or
            // expects no result never waits in the list.
            if (activityRequest.Request()) {
                tasks.add(activityRequest);
            }
        }

        public static void removeRequest(ActivityRequest activityRequest) {
            // Null is ignored; otherwise the first entry equal to the argument is removed.
            if (activityRequest != null)
                tasks.remove(activityRequest);
        }

        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Looping over an array snapshot allows matched tasks to be removed from the list
            // inside the loop without a ConcurrentModificationException.
            for (Object task : tasks.toArray()) {
                if (ActivityResult.class.isInstance(task)) {
                    ActivityResult tar = (ActivityResult) task;

                    // Every task with a matching code is called and removed, so two requests
                    // sharing a code both receive the same result.
                    if (requestCode == tar.RequestCode()) {
                        Logger.i("<" + tar.getClass().getName() + ">");
                        tar.onActivityResult(requestCode, resultCode, data);
                        tasks.remove(tar);
                    }
                }
            }
        }

        public static void onRequestPermissionsResult(int requestCode, String permissions[], final int[] grantResults) {
            // Same snapshot-and-remove pattern as onActivityResult, but only PermissionsResult
            // tasks match, so tasks that implement only ActivityResult stay queued.
            for (Object task : tasks.toArray()) {
                if (PermissionsResult.class.isInstance(task)) {
                    PermissionsResult tar = (PermissionsResult) task;
                    if (requestCode == tar.RequestCode()) {
                        tar.onRequestPermissionsResult(requestCode, permissions, grantResults);
                        tasks.remove(tar);
                    }
                }
            }
        }
    }
}
