/*
 * Holds the public social API in one singleton: listener interfaces for results, parameter and
 * data model classes, enums that carry a string value, and call wrappers. Most wrappers log the
 * call through LoggerImpl and pass their arguments unchanged to SocialHiveImpl. They then log the
 * return and hand back whatever Int that call produced. socialRequest is different: it routes by
 * service name to handlers that look up a SocialV4ProviderAdapter, map apiName to a provider call
 * and wrap the caller's listener in a provider-specific listener. Those handlers return 0, -9 or
 * -16 themselves or pass the provider's Int through, and only some failure paths call the
 * listener. The object itself keeps no state between calls beyond TAG.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.provider.SocialV4ProviderAdapter
import org.json.JSONObject

object  SocialHive {

    /**
     * Simple class name, used as the tag for every LoggerImpl call in this object, including the
     * debug and info lines in socialRequestChina.
     */
    val TAG: String = SocialHive::class.java.simpleName

    interface ProfileListener {
        /**
         * profileList is nullable, so an implementation has to handle a null list alongside the
         * ResultAPI status.
         */
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    interface SendMessageListener {
        fun onSendMessage(result: ResultAPI)
    }

    /**
     * Same callback as SendMessageListener plus the response JSON, which may be null;
     * sendMessageEx takes this form while sendMessage and sendInvitationMessage take the plain
     * one.
     */
    interface SendMessageListenerEx {
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface GetVidListener {
        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)
    }

    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Has the same signature as AsyncRequestListener but is a separate type, so one cannot be
     * passed where the other is expected; socialRequest and its provider handlers take this one,
     * and the request wrappers take AsyncRequestListener.
     */
    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject?)
    }

    interface ShowHiveDialogListener {
        fun onShowHiveDialog(result: ResultAPI)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?)
    }

    interface SocialBadgeListener {
        /**
         * badge is nullable; getBadgeInfo is the caller here that takes this listener.
         */
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge?)
    }

    /********************************/
    /** Social Data Model           */
    /********************************/
    class MessageContent : DataModel {
        /**
         * Every field starts as an empty string or false, so all fields are non-null even when
         * only the no-arg constructor is used.
         */
        var vid: String = ""
        var uid: String = ""
        var message: String = ""
        var imageUrl: String = ""
        var thumbnailUrl: String = ""
        var usePush: Boolean = false
        var invite: Boolean = false

        constructor() : super()

        /**
         * This six-argument form leaves invite at false; only the seven-argument form below sets
         * it.
         */
        constructor(vid: String,
                    uid: String,
                    message: String,
                    imageUrl: String,
                    thumbnailUrl: String,
                    usePush: Boolean) : super() {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
        }

        constructor(vid: String,
                    uid: String,
                    message: String,
                    imageUrl: String,
                    thumbnailUrl: String,
                    usePush: Boolean,
                    invite: Boolean) : super() {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
            this.invite = invite
        }

        /**
         * Overwrites fields from JSON keys whose names differ from the fields: "text" fills
         * message, "picture" imageUrl, "thumbnail" thumbnailUrl and "push" usePush. An absent key
         * resets the field to empty or false instead of keeping its old value, and vid is never
         * touched. The has checks give the same result optString and optBoolean give for an absent
         * key. Example: {"uid":"u1","text":"hi"} yields uid u1, message hi, imageUrl empty,
         * usePush false and invite false.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.uid = jsonData.optString("uid")
            this.message = jsonData.optString("text")
            this.imageUrl = if(jsonData.has("picture")) jsonData.optString("picture") else ""
            this.thumbnailUrl = if(jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
            this.usePush = if(jsonData.has("push")) jsonData.optBoolean("push") else false
            this.invite = if(jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    /**
     * Has no toDataModel, unlike most parameter classes here, so it is filled only through its
     * constructors or property setters.
     */
    class GuestGenerateParam : DataModel {
        var signature: String = ""
        var publicKey: String = ""

        constructor() : super()

        constructor(signature: String, publicKey: String) : super() {
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * Same constructor-only shape as GuestGenerateParam, with guestUid added.
     */
    class GuestLoginParam : DataModel {
        var guestUid: String = ""
        var signature: String = ""
        var publicKey: String = ""

        constructor() : super()

        constructor(guestUid: String, signature: String, publicKey: String) : super() {
            this.guestUid = guestUid
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    class GuestAuthParam : DataModel {
        var guestUid: String = ""

        constructor() : super()

        constructor(guestUid: String) : super() {
            this.guestUid = guestUid
        }

        /**
         * Reads the snake_case key "guest_uid"; an absent key leaves guestUid empty.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.guestUid = jsonData.optString("guest_uid")
        }
    }

    class UploadSaveDataParam : DataModel {
        var data: String = ""
        var hash: String = ""

        constructor() : super()

        constructor(data: String, hash: String) : super() {
            this.data = data
            this.hash = hash
        }

        /**
         * Both fields come from keys of the same name and become empty when a key is absent.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.data = jsonData.optString("data")
            this.hash = jsonData.optString("hash")
        }
    }

    class UploadImageParam : DataModel {
        var image: String = ""

        constructor() : super()

        constructor(image: String) : super() {
            this.image = image
        }

        /**
         * An absent "image" key makes image empty.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.image = jsonData.optString("image")
        }
    }

    class WallWriteParam : DataModel {
        var text: String = ""
        var picture: String = ""
        var videoLink: String = ""

        constructor() : super()

        constructor(text: String, picture: String, videoLink: String) : super() {
            this.text = text
            this.picture = picture
            this.videoLink = videoLink
        }

        /**
         * videoLink is read from "video_link", so renaming the property does not change the JSON
         * key.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.text = jsonData.optString("text")
            this.picture = jsonData.optString("picture")
            this.videoLink = jsonData.optString("video_link")
        }
    }

    class GetFriendsParam : DataModel {
        /**
         * 0 is both the default and what toDataModel gives when "limit" is absent. getFriendsEx
         * and getInvitations also accept a null GetFriendsParam.
         */
        var limit: Int = 0

        constructor() : super()

        constructor(limit: Int) : super() {
            this.limit = limit
        }

        fun toDataModel(jsonData: JSONObject) {
            this.limit = jsonData.optInt("limit")
        }
    }

    class FriendsFacebookRequestParam : DataModel {
        var token: String = ""
        var facebookAppId: String = ""
        var service: String = ""
        var type: String = ""

        constructor() : super()

        constructor(token: String, facebookAppId: String, service: String, type: String) : super() {
            this.token = token
            this.facebookAppId = facebookAppId
            this.service = service
            this.type = type
        }

        /**
         * facebookAppId comes from "appid" and not from a key matching its name; the other three
         * fields use their own names as keys.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.token = jsonData.optString("token")
            this.facebookAppId = jsonData.optString("appid")
            this.service = jsonData.optString("service")
            this.type = jsonData.optString("type")
        }
    }

    class FriendsRejectRequestParam : DataModel {
        var uid: String = ""

        constructor() : super()

        constructor(uid: String) : super() {
            this.uid = uid
        }

        /**
         * Overwrites uid with the "uid" value, or with empty if the key is absent.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.uid = jsonData.optString("uid")
        }
    }

    class FriendsRequestParam : DataModel {
        var friendUid: String = ""
        /**
         * Defaults to true only when built with the no-arg constructor.
         */
        var showStatus: Boolean = true

        constructor() : super()

        constructor(friendUid: String, showStatus: Boolean) : super() {
            this.friendUid = friendUid
            this.showStatus = showStatus
        }

        /**
         * optBoolean returns false for an absent key, so toDataModel can flip the default.
         * Example: {"friend_uid":"f1"} gives friendUid f1 and showStatus false, not the true a
         * fresh instance starts with.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.friendUid = jsonData.optString("friend_uid")
            this.showStatus = jsonData.optBoolean("show_status")
        }
    }

    class FriendsReceiveListParam : DataModel {
        /**
         * The field starts at 5, but toDataModel writes optInt's 0 when "count" is absent; {}
         * therefore gives count 0.
         */
        var count: Int = 5

        constructor() : super()

        constructor(count: Int) : super() {
            this.count = count
        }

        fun toDataModel(jsonData: JSONObject) {
            this.count = jsonData.optInt("count")
        }
    }

    class GuestStatusSaveDataParam : DataModel {
        var uid: String = ""

        constructor() : super()

        constructor(uid: String) : super() {
            this.uid = uid
        }

        /**
         * Overwrites uid from "uid", empty when the key is absent.
         */
        fun toDataModel(jsonData: JSONObject) {
            this.uid = jsonData.optString("uid")
        }
    }

    /**
     * value is the lowercase string carried for each constant; getFriends logs friendType.value,
     * so IN_GAME shows up in the log as ingame.
     */
    enum class FriendType(val value: String) {
        IN_GAME(value = "ingame"),
        OUT_GAME(value = "outgame"),
        INVITED(value = "invited"),
        ALL_GAME(value = "allgame")
    }

    /**
     * Type of ProfileHive.relationRoute; value holds the lowercase string for each route.
     */
    enum class HiveRelationRoute(val value: String) {
        DEFAULT(value = "default"),
        HIVE(value = "hive"),
        FACEBOOK(value = "facebook"),
        GAME(value = "game"),
        CONTACT(value = "contact")
    }

    /**
     * Two values contain slashes and are not single words like the rest; showHiveDialog passes the
     * enum itself, not value, on to SocialHiveImpl.
     */
    enum class HiveDialogType(val value: String) {
        HOME(value = "home"),
        GAME(value = "game"),
        USER(value = "user"),
        INQUIRY(value = "inquiry"),
        MESSAGE(value = "message"),
        CHATBOT(value = "chatbot"),
        EDIT_PROFILE_PICTURE(value = "edit/profile/picture"),
        EDIT_FACEBOOK(value = "edit/facebook"),
        MYINQUIRY(value = "myinquiry")
    }

    /**
     * Every property is nullable and starts null, the Boolean ones included, so an unset flag
     * reads as null rather than false. Nothing in this object assigns them.
     */
    class ProfileHive : DataModel() {
        var cached: Boolean? = null
        var country: String? = null
        var email: String? = null
        var picture: String? = null
        var assnet: String? = null
        var comment: String? = null
        var facebookId: String? = null
        var gameFriend: Boolean? = null
        var birthday: String? = null
        var testAccount: Boolean? = null
        var googleplusId: String? = null
        var gender: String? = null
        var identifier: String? = null
        var profileImageUrl: String? = null
        var relationRoute: SocialHive.HiveRelationRoute? = null
        var vid: String? = null
        var userName: String? = null
        var uid: String? = null
    }

    class SocialBadge : DataModel() {
        /**
         * Starts at 0 until something assigns it.
         */
        var messageCount: Int = 0
    }

    /**
     * Fields are non-null strings and toDataModel only overwrites keys that are present.
     */
    class SocialConnectParam : DataModel {
        var uid: String = ""
        var email: String = ""
        var screenName: String = ""
        var picture: String = ""

        /**
         * The only constructor takes all four values, so no empty instance can be created.
         */
        constructor(uid: String, email: String, screenName: String, picture: String) : super() {
            this.uid = uid
            this.email = email
            this.screenName = screenName
            this.picture = picture
        }

        /**
         * Unlike MessageContent, an absent key keeps the existing value. Example: built with email
         * "a" and then given {"uid":"u2"}, it ends with uid u2 and email still "a". If an
         * exception is thrown, its stack trace is printed and fields already assigned stay
         * changed.
         */
        fun toDataModel(jsonData: JSONObject) {
            try {
                if (jsonData.has("uid")) {
                    uid = jsonData.optString("uid")
                }
                if (jsonData.has("email")) {
                    email = jsonData.optString("email")
                }
                if (jsonData.has("screen_name")) {
                    screenName = jsonData.optString("screen_name")
                }
                if (jsonData.has("picture")) {
                    picture = jsonData.optString("picture")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Extends the same DataModel as the imported name, written out in full; every field is a
     * nullable String, the two date fields included.
     */
    class ProfileGetUser : com.galvivo.base.DataModel() {
        var profileImg: String? = null
        var imageType: String? = null
        var status: String? = null
        var moddate: String? = null
        var playerId: String? = null
        var idpId: String? = null
        var adddate: String? = null
        var defaultImg: String? = null
        var profileName: String? = null
        var idpIndex: String? = null
        var publisherId: String? = null
        var userId: String? = null


    }

    /********************************/
    /** Social Hive API             */
    /********************************/

    fun getMyProfile(listener: ProfileListener) {
        // Non-Ex wrappers return nothing, so the outcome reaches the caller only through the
        // listener. apiReturnLog runs once SocialHiveImpl.getMyProfile has returned, with an empty
        // message.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        SocialHiveImpl.getMyProfile(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The Ex form returns SocialHiveImpl's Int unchanged; this object never inspects it.
     */
    fun getMyProfileEx(listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.getMyProfileEx(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun setMyProfile(displayName: String, listener: ProfileListener) {
        // Only the listener is logged; displayName goes to SocialHiveImpl but does not appear in
        // the log line.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        SocialHiveImpl.setMyProfile(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setMyProfileEx(displayName: String, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.setMyProfileEx(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: ProfileListener) {
        // The log shows friendType.value, the lowercase string, not the constant name.
        LoggerImpl.apiCalledLog(TAG, "friendType = %s, listener = %s".format(friendType.value, listener))
        SocialHiveImpl.getFriends(friendType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getFriendsEx(friendType: SocialHive.FriendType, getFriendsParam: GetFriendsParam?, listener: ProfileListener): Int {
        // getFriendsParam may be null and is passed through as is; the log line does not include
        // it.
        LoggerImpl.apiCalledLog(TAG, "friendType = %s, listener = %s".format(friendType.value, listener))
        val result = SocialHiveImpl.getFriendsEx(friendType, getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {
        // Takes the same GetFriendsParam as getFriendsEx but answers through AsyncRequestListener
        // with JSON instead of a profile list.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.getInvitations(getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {
        // Goes to SocialHiveImpl.getProfiles, while usersInfo below sends the same kind of list to
        // requestUsersInfo; both answer through ProfileListener.
        LoggerImpl.apiCalledLog(TAG, "vidList = %s, listener = %s".format(vidList, listener))
        SocialHiveImpl.getProfiles(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun usersInfo(vidList: Array<String>, listener: ProfileListener): Int {
        LoggerImpl.apiCalledLog(TAG, "vidList = %s, listener = %s".format(vidList, listener))
        val result = SocialHiveImpl.requestUsersInfo(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun usersInfoWithUidList(uidList: Array<String>, listener: ProfileListener): Int {
        // The uid array goes to requestUsersInfoWithUidList, not to the vid-based call.
        LoggerImpl.apiCalledLog(TAG, "vidList = %s, listener = %s".format(uidList, listener))
        val result = SocialHiveImpl.requestUsersInfoWithUidList(uidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun uploadSaveData(uploadSaveDataParam: UploadSaveDataParam, listener: AsyncRequestListener): Int {
        // Upload, download and delete of save data each go to their own SocialHiveImpl method.
        // Only upload takes a parameter object.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestUploadSaveData(uploadSaveDataParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun downloadSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestDownloadSaveData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun deleteSaveData(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestDeleteSaveData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun uploadImage(uploadImageParam: UploadImageParam, listener: AsyncRequestListener): Int {
        // Passes the UploadImageParam object itself; its image string is not read or checked here.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestUploadImage(uploadImageParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun wallWrite(wallWriteParam: WallWriteParam, listener: AsyncRequestListener): Int {
        // The three WallWriteParam fields travel inside the object untouched.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestWallWrite(wallWriteParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun messageNotiCount(listener: AsyncRequestListener): Int {
        // Takes no arguments besides the listener; the JSON result reaches the listener only.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestMessageNotiCount(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun friendsRejectRequest(friendsRejectRequestParam: FriendsRejectRequestParam, listener: AsyncRequestListener): Int {
        // The reject call takes FriendsRejectRequestParam, and the request call below takes
        // FriendsRequestParam with showStatus.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestFriendsReject(friendsRejectRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun friendsRequest(friendsRequestParam: FriendsRequestParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestFriends(friendsRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun friendFacebookRequest(friendsFacebookRequestParam: FriendsFacebookRequestParam, listener: AsyncRequestListener): Int {
        // Goes to requestFriendsFacebook, a SocialHiveImpl call, and not to the provider-based
        // socialRequestFacebook below.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestFriendsFacebook(friendsFacebookRequestParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun friendsReceiveList(friendsReceiveListParam: FriendsReceiveListParam, listener: AsyncRequestListener): Int {
        // count in the parameter starts at 5 unless the caller or toDataModel changes it.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestFriendsReceiveList(friendsReceiveListParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun guestStatusSaveData(guestStatusSaveDataParam: GuestStatusSaveDataParam, listener: AsyncRequestListener): Int {
        // Only the listener is logged; the uid stays inside the parameter object.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun userMeNotification(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestUserMeNotification(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SendMessageListener) {
        // The log line includes messageContent.toString() as well as the listener.
        LoggerImpl.apiCalledLog(TAG, "messageContent = %s, listener = %s".format(messageContent.toString(), listener))
        SocialHiveImpl.sendMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SendMessageListenerEx): Int {
        LoggerImpl.apiCalledLog(TAG, "messageContent = %s, listener = %s".format(messageContent.toString(), listener))
        // Returns SocialHiveImpl's Int, and its listener also receives the response JSON, unlike
        // sendMessage.
        val result = SocialHiveImpl.sendMessageEx(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, "messageContent = %s, listener = %s".format(messageContent.toString(), listener))
        // Takes the same MessageContent as sendMessage but calls
        // SocialHiveImpl.sendInvitationMessage.
        SocialHiveImpl.sendInvitationMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun deviceRegistered(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        // Maps to SocialHiveImpl.getDeviceRegistered; the Int is returned unchanged.
        val result = SocialHiveImpl.getDeviceRegistered(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun guestCreate(listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        // Takes nothing but a listener; guestKey, guestAuth and the other guest calls below take a
        // guest uid or a parameter object.
        val result = SocialHiveImpl.requestGuestCreate(listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun guestKey(guestUid: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        val result = SocialHiveImpl.requestGuestKey(guestUid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun guestGenerate(guestGenereateParam: GuestGenerateParam, listener: AsyncRequestListener) {
        // guestGenerate and guestLogin return nothing, unlike guestCreate, guestKey and guestAuth,
        // so callers of these two get their result only through the listener.
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        SocialHiveImpl.requestGuestGenerate(guestGenereateParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun guestAuth(guestAuthParam: GuestAuthParam, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        // guestAuth passes the whole GuestAuthParam object, while guestKey passes the bare guest
        // uid string.
        val result = SocialHiveImpl.requestGuestAuth(guestAuthParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun guestLogin(guestLoginParam: GuestLoginParam, listener: AsyncRequestListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        SocialHiveImpl.requestGuestLogin(guestLoginParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun socialConnect(jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        // jsonData is nullable and passed as is; SocialConnectParam is not used on this path.
        val result = SocialHiveImpl.requestSocialConnect(jsonData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun undefinedRequest(subPath: String, listener: AsyncRequestListener): Int {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        // Only subPath is sent, with no JSON body, and subPath is not logged.
        val result = SocialHiveImpl.requestUndefinedRequest(subPath, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        // In the string template a null jsonData prints as "null".
        LoggerImpl.apiCalledLog(TAG,"subPath: $subPath, jsonData: ${jsonData?.toString()}, listener: $listener")
        val result = SocialHiveImpl.asyncRequest(subPath, jsonData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     * Routes by service name, with exact, case-sensitive matches. "facebook", "googleplus", "qq" and
     * the four names "huawei", "oppo", "vivo" and "xiaomi" each go to their own handler. Any other
     * name returns -16 and never calls the listener.
     */
    fun socialRequest(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // A subject-less when lets several equals checks share one branch; the chosen handler's
        // Int becomes the return value.
        val result: Int = when {
            service.equals("facebook") -> {
                socialRequestFacebook(service, apiName, jsonData, listener)
            }
            service.equals("googleplus") -> {
                socialRequestGoogle(service, apiName, jsonData, listener)
            }
            service.equals("qq") -> {
                socialRequestQQ(service, apiName, jsonData, listener)
            }
            service.equals("huawei")
                    || service.equals("oppo")
                    || service.equals("vivo")
                    || service.equals("xiaomi") ->  {
                // socialRequestChina never reads service and asks for whichever China provider has
                // been added, so all four names reach that same provider.
                socialRequestChina(service, apiName, jsonData, listener)
            }
            else -> {
                -16
            }
        }

        return result
    }

    /**
     * Past the null guard, every branch fetches the provider again through getInstance, and most
     * use !! on it. Branches that return directly hand back the provider's own Int; the rest
     * assign result once and fall through to the final return.
     */
    fun socialRequestFacebook(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Get Facebook Provider
        val provider: SocialV4ProviderAdapter? = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
        if (provider == null) {
            // The listener hears of the missing provider, and the caller also gets -9.
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4FacebookResponseError, ""), null)
            return -9
        }
        // result is a val, so each branch that does not return early must assign it exactly once
        // or the code will not compile.
        val result: Int
        when (apiName) {
            "social/connect" -> {
                // jsonData is not used for social/connect; apiName goes into the wrapper listener
                // instead.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestConnect(FacebookCodeResponseListener(apiName, listener))
            }
            "social/received_invite" -> {
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestReceivedInvite(jsonData, FacebookResponseListener(listener))
            }
            "social/share_app_activity" -> {
                // A null jsonData or an absent "link" key gives -9 without calling the listener,
                // so the caller learns of it only from the return value.
                if (jsonData == null) {
                    result = -9
                    return result
                }
                if (jsonData.has("link")) {
                    val link = jsonData.optString("link")
                    SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.postFacebookWithContentURL(link, FacebookPostListener(apiName, listener))
                    result = 0
                } else {
                    result = -9
                }
            }
            "social/invite_dialog" -> {
                // With null jsonData this branch returns 0 but shows no dialog, so no listener
                // call follows the success code.
                if (jsonData == null) {
                    result = 0
                    return result
                }

                val inviteMessageFacebook: SocialV4ProviderAdapter.SocialV4FacebookMessage = SocialV4ProviderAdapter.SocialV4FacebookMessage()
                try {
                    // uid stays an empty JSONObject; it is handed to FacebookInvitationListener
                    // exactly as built here.
                    val uid = JSONObject()
                    if (jsonData.has("message")) {
                        val message = jsonData.optString("message")
                        inviteMessageFacebook.message = message
                    } else {
                        // An absent "message" key returns -9 before any dialog is shown, again
                        // without a listener call.
                        result = -9
                        return result
                    }
                    // Invite Dialog Facebook
                    SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.showInvitationDialog(inviteMessageFacebook, FacebookInvitationListener(uid, apiName, listener))
                } catch (e: Exception) {
                    // An exception while building the message or opening the dialog gives -9 and
                    // only prints the stack trace.
                    e.printStackTrace()
                    return -9
                }
                // The dialog call above uses ?., so a null provider there skips the dialog and
                // this branch still reports 0.
                result = 0
            }

            "social/request_friends" -> {
                val providerFacebook = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                // Both branches report 0; only the non-null one starts the friends request, so
                // with a null provider nothing reaches the listener.
                if (providerFacebook == null) {
                    result = 0
                } else {
                    providerFacebook.getFacebookFriends(FacebookFriendsListener(apiName, listener))
                    result = 0
                }
            }
            "social/request_user_profile" -> {
                val providerFacebook = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)
                // Same pattern as request_friends: 0 either way, and the profile request starts
                // only when the provider is present.
                if (providerFacebook == null) {
                    result = 0
                } else {
                    providerFacebook.getMyFacebookProfile(FacebookProfileListener(apiName, listener))
                    result = 0
                }
            }
            "social/user_profile_image" -> {
                // Null jsonData gives 0 and no request. An absent "user_id" key gives -9, while
                // {"user_id":"123"} returns whatever requestUserProfileImage returns.
                if (jsonData == null) {
                    result = 0
                    return result
                }
                if (jsonData.has("user_id")) {
                    result = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!
                            .requestUserProfileImage(jsonData, FacebookShareUrlListener(listener))
                } else {
                    result = -9
                }
            }
            "social/request_user_token" -> {
                // Takes no jsonData; the provider's Int is returned directly.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestUserTokenWithResponseCallback(FacebookPlainResponseListener(listener))
            }
            "social/is_authorized" -> {
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.isAuthorized(FacebookSimpleResponseListener(listener))
            }
            "social/set_permission" -> {
                // jsonData goes to setFacebookPermissions even when it is null.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.setFacebookPermissions(jsonData, FacebookRawResponseListener(listener))
            }
            else -> {
                // Unknown apiName values return -16 without calling the listener.
                result = -16
            }
        }

        return result
    }

    /**
     * Uses the same guard shape as the Facebook handler, but reports AuthV4GoogleNotSupported to
     * the listener before returning -9.
     */
    fun socialRequestGoogle(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE) == null) {
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4GoogleNotSupported, ""), null)
            return -9
        }
        val result: Int
        when (apiName) {
            "social/share_app_activity" -> {
                // Builds a fixed error body. For apiName "social/share_app_activity" it is
                // {"service":"googleplus","type":"social/share_app_activity","error_code":-101,"error_msg":"not
                // supported"}.
                val response: JSONObject = JSONObject()
                try {
                    response.put("service", "googleplus")
                    response.put("type", apiName)
                    response.put("error_code", -101)
                    response.put("error_msg", "not supported")
                } catch (e: Exception) {
                    // If a put throws, the stack trace is printed and the listener still gets
                    // whatever was added before it.
                    e.printStackTrace()
                }
                val resultAPI: ResultAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleCancelConnect)
                listener.onComplete(resultAPI, response)
                // The listener has been called with NOT_SUPPORTED and SocialGoogleCancelConnect,
                // yet the caller also gets -16. This is the one -16 in this file that comes with a
                // listener call.
                result = -16
            }
            "social/connect" -> {
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.requestSocialConnect(GoogleCodeResponseListener(apiName, listener))
            }
            "social/request_user_profile" -> {
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.getMyGoogleProfile(GoogleProfileListener(apiName, listener))
                // Returns 0 without looking at anything getMyGoogleProfile produces.
                return 0
            }
            "social/is_authorized" -> {
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.isAuthorized(GoogleResponseListener(listener))
            }
            else -> {
                // Any other apiName returns -16 and the listener is not called.
                result = -16
            }
        }

        return result
    }

    /**
     * QQ answers "social/request_user_token" (signing in to QQ first) and "social/logout" through
     * its provider's scheme handlers; every other apiName returns -16.
     */
    fun socialRequestQQ(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Unlike the Facebook and Google handlers there is no null check: a missing QQ provider
        // makes !! throw NullPointerException to the caller. jsonData and service are not read.
        val provider = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.QQ)!!
        when (apiName) {
            "social/request_user_token" -> provider.handleSocialRequestUserTokenScheme(ChinaSocialRequestListener(listener))
            "social/logout" -> provider.handleSocialLogoutScheme(ChinaSocialRequestListener(listener))
            else -> return -16
        }
        // 0 is returned as soon as either scheme handler call returns.
        return 0
    }

    fun socialRequestChina(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        val result: Int
        val provider: SocialV4ProviderAdapter? = SocialV4ProviderAdapter.getAddedChinaProvider()
        if (provider == null) {
            LoggerImpl.d(TAG, "Provider is null")
            // A missing China provider is logged at debug level, then reported as INVALID_PARAM
            // with SocialInvalidParam before -9 is returned.
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialInvalidParam), null)
            return -9
        }

        when (apiName) {
            "social/appexit" -> {
                // social/appexit is the only apiName handled; jsonData is not read.
                LoggerImpl.i(TAG, "social/appexit handleSocialRequestAppExitScheme")
                provider.handleSocialRequestAppExitScheme(ChinaSocialRequestListener(listener))
                result = 0
            }
            else -> {
                // Every other apiName gives -16 without calling the listener.
                result = -16
            }
        }

        return result
    }

    /********************************/
    /** Social Hive UI              */
    /********************************/

    /**
     * Shows hive dialog with specified vid
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {
        LoggerImpl.apiCalledLog(TAG, "vid = %s, listener = %s".format(vid, listener))
        // Passes null for additionalInfo, which the overload below lets the caller supply;
        // hiveDialogType is not logged.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * additionalInfo may be null and goes to SocialHiveImpl as given; neither it nor
     * hiveDialogType appears in the log line.
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {
        LoggerImpl.apiCalledLog(TAG, "vid = %s, listener = %s".format(vid, listener))
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Returns nothing; the badge, possibly null, arrives only through SocialBadgeListener.
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = %s".format(listener))
        SocialHiveImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

}
