package com.galvivo.social

import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.AsyncRequestListener
import com.galvivo.SocialHive.ProfileListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork
import org.json.JSONObject

/**
 * Hive social (v1) on the social servers, through HiveGraph. The plain calls report every
 * outcome to their listener; the Ex and request calls return 0 once a request is started, or the
 * ResultAPI error code (NEED_INITIALIZE, INVALID_PARAM) without calling the listener.
 */
object SocialHiveImpl {
    private val TAG = SocialHiveImpl::class.java.simpleName

    /** uid -> vid, learnt from every vid or uid lookup, for getVidFromUidWithMap. */
    private val vidMap = HashMap<String, String>()

    /**
     * The answer a plain call gives its listener before AuthImpl is initialized.
     */
    private fun notInitialized() = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized)

    /**
     * Returning 0 only means the request started; its outcome goes to the listener.
     */
    private inline fun start(request: () -> Unit): Int {
        if (!AuthImpl.isInitialize) return ResultAPI.NEED_INITIALIZE
        request()
        return 0
    }

    /**
     * A null profile gives a null list, not an empty one.
     */
    private fun one(profile: SocialHive.ProfileHive?) = profile?.let { arrayListOf(it) }

    fun getMyProfile(listener: ProfileListener) {
        if (!AuthImpl.isInitialize) return listener.onProfile(notInitialized(), null)
        HiveGraph.userMe { result, _, profile -> listener.onProfile(result, one(profile)) }
    }

    fun getMyProfileEx(listener: ProfileListener): Int = start {
        HiveGraph.userMeEx { result, _, profile -> listener.onProfile(result, one(profile)) }
    }

    fun setMyProfile(displayName: String, listener: ProfileListener) {
        if (!AuthImpl.isInitialize) return listener.onProfile(notInitialized(), null)
        // Initialization is checked above, so a nonzero answer here is taken to mean the empty
        // name.
        if (setMyProfileEx(displayName, listener) != 0) {
            listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSetMyProfile), null)
        }
    }

    /** The display name is sent as the profile comment; an empty one is refused. */
    fun setMyProfileEx(displayName: String, listener: ProfileListener): Int {
        if (displayName.isEmpty()) return ResultAPI.INVALID_PARAM
        return start { HiveGraph.userModify(displayName) { result, _ -> listener.onProfile(result, null) } }
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: ProfileListener) {
        if (!AuthImpl.isInitialize) return listener.onProfile(notInitialized(), null)
        HiveGraph.getFriends(false, friendType, null) { result, list -> withVids(result, list, listener) }
    }

    /**
     * JvmOverloads gives Java callers a version without getFriendsParam.
     */
    @JvmOverloads
    fun getFriendsEx(friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam? = null, listener: ProfileListener): Int = start {
        HiveGraph.getFriends(true, friendType, getFriendsParam) { result, list -> withVids(result, list, listener) }
    }

    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: AsyncRequestListener): Int = start {
        HiveGraph.getInvitations(getFriendsParam) { result, json -> listener.onComplete(result, json) }
    }

    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {
        if (!AuthImpl.isInitialize) return listener.onProfile(notInitialized(), null)
        // An empty list is refused before any lookup.
        if (vidList.isEmpty()) {
            return listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
        }
        // Profiles are asked for by uid, so the vids are turned into uids first; the vids are put
        // back from the pairs the lookup stored.
        uidsOf(vidList.toList()) { result, uids ->
            if (result.isFailure()) listener.onProfile(result, null)
            else HiveGraph.users(uids) { usersResult, _, list -> listener.onProfile(usersResult, withMappedVids(list)) }
        }
    }

    fun requestUsersInfo(vidList: Array<String>, listener: ProfileListener): Int {
        // An empty list returns INVALID_PARAM before initialization is checked.
        if (vidList.isEmpty()) return ResultAPI.INVALID_PARAM
        return start {
            uidsOf(vidList.toList()) { result, uids ->
                if (result.isFailure()) listener.onProfile(result, null)
                else HiveGraph.usersInfo(uids) { infoResult, _, list -> listener.onProfile(infoResult, withMappedVids(list)) }
            }
        }
    }

    fun requestUsersInfoWithUidList(uidList: Array<String>, listener: ProfileListener): Int {
        if (uidList.isEmpty()) return ResultAPI.INVALID_PARAM
        // Already uids, so the vids are looked up after the profiles arrive.
        return start { HiveGraph.usersInfo(uidList.toList()) { result, _, list -> withVids(result, list, listener) } }
    }

    fun requestUploadSaveData(param: SocialHive.UploadSaveDataParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.uploadSaveData(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestDownloadSaveData(listener: AsyncRequestListener): Int = start {
        HiveGraph.downloadSaveData { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestDeleteSaveData(listener: AsyncRequestListener): Int = start {
        HiveGraph.deleteSaveData { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestUploadImage(param: SocialHive.UploadImageParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.uploadImage(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestWallWrite(param: SocialHive.WallWriteParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.wallWrite(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestMessageNotiCount(listener: AsyncRequestListener): Int = start {
        // The third callback value, the badge, is ignored here; getBadgeInfo uses it.
        HiveGraph.messageNotiCount { result, data, _ -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestFriendsReject(param: SocialHive.FriendsRejectRequestParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.rejectRequest(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestFriends(param: SocialHive.FriendsRequestParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.friendsRequest(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestFriendsFacebook(param: SocialHive.FriendsFacebookRequestParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.friendsFacebookRequest(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestFriendsReceiveList(param: SocialHive.FriendsReceiveListParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.friendsReceiveList(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestGuestStatusSaveData(param: SocialHive.GuestStatusSaveDataParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.guestStatusSaveData(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestUserMeNotification(listener: AsyncRequestListener): Int = start {
        HiveGraph.userMeNotification { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (!AuthImpl.isInitialize) return listener.onSendMessage(notInitialized())
        // A uid or a vid is needed; withUid fills the uid from the vid.
        if (messageContent.uid.isEmpty() && messageContent.vid.isEmpty()) {
            return listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."))
        }
        // sendMessage always writes with invite false.
        withUid(messageContent) { result ->
            if (result.isFailure()) listener.onSendMessage(result)
            else HiveGraph.messageWrite(messageContent, false) { writeResult, _ -> listener.onSendMessage(writeResult) }
        }
    }

    /** Like sendMessage, with the message's own invite flag; the listener also gets the answer. */
    fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
        // Unlike sendMessage, the empty-target check runs before initialization is checked.
        if (messageContent.uid.isEmpty() && messageContent.vid.isEmpty()) return ResultAPI.INVALID_PARAM
        return start {
            withUid(messageContent) { result ->
                if (result.isFailure()) listener.onSendMessage(result, null)
                else HiveGraph.messageWrite(messageContent, messageContent.invite) { writeResult, data ->
                    listener.onSendMessage(writeResult, data.response.contentJSONObject)
                }
            }
        }
    }

    /** Invitations go to a given uid only; no vid is looked up. */
    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (!AuthImpl.isInitialize) return listener.onSendMessage(notInitialized())
        if (messageContent.uid.isEmpty()) {
            return listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value."))
        }
        // Always written with invite true.
        HiveGraph.messageWrite(messageContent, true) { result, _ -> listener.onSendMessage(result) }
    }

    fun getDeviceRegistered(listener: AsyncRequestListener): Int = start {
        HiveGraph.requestDeviceRegistered { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestGuestCreate(listener: AsyncRequestListener): Int = start {
        // guest/create is sent with no body.
        HiveGraph.userEx("guest/create", null) { result, data, _ -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestGuestKey(guestUid: String, listener: AsyncRequestListener): Int = start {
        HiveGraph.requestGuestKey(guestUid) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestGuestGenerate(param: SocialHive.GuestGenerateParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.requestGuestGenerate(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestGuestLogin(param: SocialHive.GuestLoginParam, listener: AsyncRequestListener): Int = start {
        HiveGraph.requestGuestLogin(param) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestGuestAuth(param: SocialHive.GuestAuthParam, listener: AsyncRequestListener): Int = start {
        // The body is the guest uid and this device's DID.
        val guest = JSONObject().put("guest_uid", param.guestUid).put("did", AuthImpl.getDID())
        HiveGraph.userEx("guest/auth", guest) { result, data, _ -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestSocialConnect(jsonData: JSONObject?, listener: AsyncRequestListener): Int = start {
        HiveGraph.requestSocialConnect(jsonData) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    fun requestUndefinedRequest(subPath: String, listener: AsyncRequestListener): Int = start {
        HiveGraph.requestUndefinedRequest(subPath) { result, data -> listener.onComplete(result, data.response.contentJSONObject) }
    }

    /** Any social server path, with jsonData's keys and the default cookies as the body. */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int = start {
        val protocol = Protocol { UndefinedRequest() }
        protocol.protocol.requestType = 2
        protocol.protocol.subPath = subPath
        // Each top-level key of jsonData becomes a parameter; the cookies are set after, so a
        // jsonData key equal to HiveKeys.KEY_cookies is replaced.
        jsonData?.keys()?.forEach { protocol.setParam(it, jsonData.opt(it)) }
        protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        protocol.request(UndefinedRequestCallback { result, data -> listener.onComplete(result, data.response.contentJSONObject) })
    }

    /**
     * Opens the social web page of the type; USER and MESSAGE open the page of the user with vid.
     * additionalInfo, when given, is posted to the page.
     */
    fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
        if (!AuthImpl.isInitialize) return listener.onShowHiveDialog(notInitialized())
        // The dialog is always shown from the main looper, whichever thread the uid lookup answers
        // on.
        val open = { uid: String ->
            val url = when (hiveDialogType) {
                // An empty uid opens the message page without a user.
                SocialHive.HiveDialogType.MESSAGE -> UrlManager.SocialFriendWeb.message + (if (uid.isEmpty()) "" else "/view/$uid")
                SocialHive.HiveDialogType.USER -> UrlManager.SocialWeb.profile + (if (uid.isEmpty()) "" else "/$uid")
                else -> UrlManager.SocialWeb.undefinedRequest + hiveDialogType.value
            }
            LoggerImpl.i(TAG, "showHiveDialog url: $url")
            Handler(Looper.getMainLooper()).post { SocialDialog(url, additionalInfo ?: "", listener).show() }
        }
        // Only MESSAGE and USER with a non-empty vid need the uid lookup.
        val withUser = hiveDialogType == SocialHive.HiveDialogType.MESSAGE || hiveDialogType == SocialHive.HiveDialogType.USER
        if (withUser && vid.isNotEmpty()) {
            // A successful lookup has exactly one uid for the one vid; a failed one opens the page
            // without a user instead of reporting an error.
            uidsOf(listOf(vid)) { result, uids -> open(if (result.isSuccess()) uids[0] else "") }
        } else {
            open("")
        }
    }

    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        // No initialization check here; on failure the listener gets a null badge.
        HiveGraph.messageNotiCount { result, _, badge -> listener.onSocialBadge(result, if (result.isSuccess()) badge else null) }
    }

    /** The vid known for uid from earlier lookups, "0" when none is known. */
    fun getVidFromUidWithMap(uid: String): String = synchronized(vidMap) { vidMap[uid] } ?: "0"

    /** Looks up the vids of the uids, in their order. */
    fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        AuthNetwork.LoginCenter.getVid(uidList).request {
            val vids = it.response.vidList
            // The pairs are matched by position, so an answer whose count differs from the request
            // is treated as a failure.
            if (it.response.isSuccess && vids.size == uidList.size) {
                synchronized(vidMap) { uidList.forEachIndexed { i, uid -> vidMap[uid] = vids[i] } }
                listener.onComplete(ResultAPI(), ArrayList(vids))
            } else {
                listener.onComplete(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetVID), null)
            }
        }
    }

    /** Looks up the uids of the vids, in their order, and remembers each pair. */
    private fun uidsOf(vids: List<String>, callback: (ResultAPI, List<String>) -> Unit) {
        AuthNetwork.LoginCenter.getUid(ArrayList(vids)).request {
            val uids = it.response.uidList
            // On failure the raw uids are passed on as they are, possibly partial; callers check
            // the result first.
            if (it.response.isSuccess && uids.size == vids.size) {
                // Stored as uid -> vid, matched by position.
                synchronized(vidMap) { uids.forEachIndexed { i, uid -> vidMap[uid] = vids[i] } }
                callback(ResultAPI(), uids)
            } else {
                callback(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetUID), uids)
            }
        }
    }

    /** Fills the profiles' vids from the remembered pairs. */
    private fun withMappedVids(list: ArrayList<SocialHive.ProfileHive>) = list.onEach { profile ->
        synchronized(vidMap) { vidMap[profile.uid]?.let { profile.vid = it } }
    }

    /** Looks up the vids of the profiles before they go to the listener; a failed lookup leaves them without. */
    private fun withVids(friendsResult: ResultAPI, list: ArrayList<SocialHive.ProfileHive>, listener: ProfileListener) {
        // Any profile without a uid makes the sizes differ; that, a failed or empty friends
        // answer, skips the vid lookup.
        val uids = ArrayList(list.mapNotNull { it.uid })
        if (friendsResult.isFailure() || uids.size != list.size || uids.isEmpty()) return listener.onProfile(friendsResult, list)
        getUidFromVid(uids, object : SocialHive.GetVidListener {
            override fun onComplete(result: ResultAPI, vidList: ArrayList<String>?) {
                // The lookup's own result is not passed on: the listener gets friendsResult, with
                // vids filled for whichever pairs the map now holds.
                listener.onProfile(friendsResult, withMappedVids(list))
            }
        })
    }

    /** Resolves the message's comma-separated vids to its uid field when no uid is given. */
    private fun withUid(messageContent: SocialHive.MessageContent, callback: (ResultAPI) -> Unit) {
        // A given uid is used as it is, without a lookup.
        if (messageContent.uid.isNotEmpty()) return callback(ResultAPI())
        // For example vid "v1, v2" is looked up as ["v1", "v2"], and the answer ["u1", "u2"]
        // becomes uid "u1,u2"; on failure uid stays empty.
        uidsOf(messageContent.vid.split(",").map { it.trim() }) { result, uids ->
            if (result.isSuccess()) messageContent.uid = uids.joinToString(",")
            callback(result)
        }
    }
}
