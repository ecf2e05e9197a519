/*
 * Builds and sends the social server requests. Each public method wraps a request type in a
 * Protocol, sets its parameters, usually attaches the map from getDefaultData under the cookies
 * key, and passes the reply to a callback. The toResultAPI overloads turn replies into ResultAPI
 * values, and the private JSON extensions turn user or friend data into ProfileHive or
 * ProfileGetUser objects. Most methods give request a callback object; profileGetUser,
 * profileGetUserEx, getFriends and getInvitations instead call request() and read the response
 * directly, the last two on a new thread. getDefaultData merges the entries kept through
 * addDefaultData and removeDefaultData with device, app and account values, so anything added
 * there goes out with every later request that attaches cookies.
 */
package com.galvivo.social

import android.os.Build
import android.text.TextUtils
import android.util.Base64

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesService
import com.prilerex.hiveprotocol.socialapi.AcaLoginPlayGamesServiceSet
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs
import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.prilerex.hiveprotocol.socialapi.UserEx
import com.prilerex.hiveprotocol.socialapi.UserMe
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.prilerex.hiveprotocol.socialapi.UserModify
import com.prilerex.hiveprotocol.socialapi.Users
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAll
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAllEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGame
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGameEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInvite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsOutGame
import com.prilerex.hiveprotocol.socialfriendapi.FriendsOutGameEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialotherapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialotherapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialotherapi.SocialOtherApi
import com.prilerex.hiveprotocol.socialotherapi.UploadImage
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.FriendType
import com.galvivo.SocialHive.FriendsFacebookRequestParam
import com.galvivo.SocialHive.FriendsReceiveListParam
import com.galvivo.SocialHive.FriendsRejectRequestParam
import com.galvivo.SocialHive.FriendsRequestParam
import com.galvivo.SocialHive.GetFriendsParam
import com.galvivo.SocialHive.GuestGenerateParam
import com.galvivo.SocialHive.GuestLoginParam
import com.galvivo.SocialHive.GuestStatusSaveDataParam
import com.galvivo.SocialHive.HiveRelationRoute
import com.galvivo.SocialHive.MessageContent
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.SocialBadge
import com.galvivo.SocialHive.UploadImageParam
import com.galvivo.SocialHive.UploadSaveDataParam
import com.galvivo.SocialHive.WallWriteParam
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.appendQueryParameters

import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HiveGraph {
    /**
     * On API level 10 (GINGERBREAD_MR1) and below the host is stored without a leading dot; on any
     * newer release the dot is prepended. The value is fixed once, when the object is first
     * initialised.
     */
    val PEPPERMINT_QPYOU_COOKIE_URL: String
            = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) "qpyou.cn" else ".qpyou.cn"

    /**
     * Extra entries merged into every map that getDefaultData returns. addDefaultData,
     * removeDefaultData and getDefaultData all synchronize on this object while they touch it.
     * Fixed keys written by getDefaultData win over entries here that have the same name.
     */
    var additionalDefaultData: HashMap<String, String> = HashMap()

    /**
     * Each public overload takes result, errorCode and errorMsg off its own response type and
     * hands them to the private mapper, so all three response families map codes the same way.
     */
    fun toResultAPI(response: SocialApi.SocialApiResponse): ResultAPI {
        return toResultAPI(response.result, response.errorCode, response.errorMsg)
    }

    fun toResultAPI(response: SocialOtherApi.SocialOtherApiResponse): ResultAPI {
        return toResultAPI(response.result, response.errorCode, response.errorMsg)
    }

    fun toResultAPI(response: SocialFriendApi.SocialFriendApiResponse): ResultAPI {
        return toResultAPI(response.result, response.errorCode, response.errorMsg)
    }

    /**
     * A failed transport result wins over any server code: the ResultAPI then carries NETWORK and
     * the core result's message, and responseCode and message are ignored. Otherwise the server
     * code picks the outcome.
     */
    private fun toResultAPI(coreResult: Result, responseCode: Int, message: String?): ResultAPI {
        return if (coreResult.isFailure) {
            ResultAPI(ResultAPI.NETWORK,
                    ResultAPI.Code.SocialHIVEResponseFail,
                    coreResult.message)
        } else {
            // resultCode and udpResultCode are vals assigned exactly once in each when branch, so
            // any new branch must set both or the code will not compile.
            val resultCode: Int
            val udpResultCode: ResultAPI.Code
            var resultMessage = message
            // Worked cases: 0 gives SUCCESS/Success with the server message. 2300 is also SUCCESS
            // but carries Code.RefundUser, so a caller that checks only the int code sees success.
            // 1300, 1101 and 1201 give RESPONSE_FAIL with a fixed message that replaces the
            // server's. Any other code, for instance 42, gives RESPONSE_FAIL and keeps the
            // server's message, which may be null.
            when (responseCode) {
                0 -> {
                    resultCode = ResultAPI.SUCCESS
                    udpResultCode = ResultAPI.Code.Success
                }

                2300 -> {
                    resultCode = ResultAPI.SUCCESS
                    udpResultCode = ResultAPI.Code.RefundUser
                }

                1300 -> {
                    resultCode = ResultAPI.RESPONSE_FAIL
                    udpResultCode = ResultAPI.Code.SocialHIVEResponseFail
                    resultMessage = "hive-Authorization Failed"
                }

                1101 -> {
                    resultCode = ResultAPI.RESPONSE_FAIL
                    udpResultCode = ResultAPI.Code.SocialHIVEResponseFail
                    resultMessage = "hive-DB ERROR Failed"
                }

                1201 -> {
                    resultCode = ResultAPI.RESPONSE_FAIL
                    udpResultCode = ResultAPI.Code.SocialHIVEResponseFail
                    resultMessage = "hive-Server ERROR failed"
                }

                else -> {
                    resultCode = ResultAPI.RESPONSE_FAIL
                    udpResultCode = ResultAPI.Code.SocialHIVEResponseFail
                }
            }
            ResultAPI(resultCode, udpResultCode, resultMessage)
        }
    }

    /**
     * Public entry point for other classes. The JvmName is needed because this function and the
     * private extension below would otherwise both compile to toProfileHive(JSONObject) on the
     * JVM.
     */
    @JvmName("toProfileHiveOf")
    fun toProfileHive(json: JSONObject): ProfileHive = json.toProfileHive()

    /**
     * Maps one user object from the server onto a new ProfileHive. uid and identifier fall back to
     * an empty string when their key is absent, while the other text fields fall back to null.
     */
    private fun JSONObject.toProfileHive(): ProfileHive {
        val profileHive = ProfileHive()
        profileHive.uid = this.optString("uid")
        profileHive.identifier = this.optString("id")
        profileHive.userName = this.optString("name", null)
        profileHive.email = this.optString("email", null)
        profileHive.facebookId = this.optString("fbid", null)
        profileHive.profileImageUrl = this.optString("picture", null)
        profileHive.country = this.optString("country", null)
        profileHive.birthday = this.optString("birthday", null)
        profileHive.gender = this.optString("gender", null)
        profileHive.comment = this.optString("comment", null)

        // is_test_account is read as a number: any non-zero value means true, and a missing key
        // reads as 0, which means false.
        profileHive.testAccount = (this.optInt("is_test_account") != 0)
        profileHive.cached = this.optBoolean("cached", false)

        profileHive.assnet = this.optString("assnet")

        // gameFriend is assigned only when the server sent the key and is left untouched
        // otherwise; getFriends relies on this to fill in a default for entries that lack it.
        if (this.has("game_friend")) {
            profileHive.gameFriend = this.optBoolean("game_friend", false)
        }

        // The flags are tested in order and the first true one wins, so an entry with both
        // is_facebook and is_game true becomes FACEBOOK. If no flag is true or present, the route
        // is DEFAULT.
        profileHive.relationRoute = when {
            this.optBoolean("is_hive", false) -> HiveRelationRoute.HIVE
            this.optBoolean("is_facebook", false) -> HiveRelationRoute.FACEBOOK
            this.optBoolean("is_game", false) -> HiveRelationRoute.GAME
            this.optBoolean("is_contact", false) -> HiveRelationRoute.CONTACT
            else -> HiveRelationRoute.DEFAULT
        }

        return profileHive
    }

    /**
     * Maps one profile entry onto SocialHive.ProfileGetUser. Every field is read as a string, and
     * any absent key leaves that field null.
     */
    private fun JSONObject.toProfileGetUser(): SocialHive.ProfileGetUser {
        val profileHive = SocialHive.ProfileGetUser()
        profileHive.playerId = this.optString("player_id", null)
        profileHive.userId = this.optString("user_id", null)
        profileHive.publisherId = this.optString("publisher_id", null)
        profileHive.idpIndex = this.optString("idp_index", null)
        profileHive.profileName = this.optString("profile_name", null)
        profileHive.defaultImg = this.optString("default_img", null)
        profileHive.profileImg = this.optString("profile_img", null)
        profileHive.imageType = this.optString("image_type", null)
        profileHive.status = this.optString("status", null)
        profileHive.adddate = this.optString("adddate", null)
        profileHive.moddate = this.optString("moddate", null)
        profileHive.idpId = this.optString("idp_id", null)

        return profileHive
    }

    /**
     * Sends the account's vid_type, the configured app id, the stored retry counter and the cookie
     * map; DeviceUsePgsCallback wraps the caller's callback for the reply.
     */
    fun deviceUsePgs(callback: (resultAPI: ResultAPI, data: DeviceUsePgs, isAlreadyRegistered: Boolean, retryPgs: Int) -> Unit) {
        val protocol = Protocol { DeviceUsePgs() }
        // The retry counter is stored as text under RETRY_PGS, with "0" when unset. If the stored
        // text is not an integer, toInt throws NumberFormatException before the request is sent.
        val retryPgs = Property.INSTANCE.getValue(SocialKeys.RETRY_PGS, "0").toInt()
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_retrypgs, retryPgs)
        // If building the JSONObject from the merged default data throws a JSONException, the
        // exception is only printed and the request still goes out, without the cookies parameter.
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request(DeviceUsePgsCallback(callback))
    }

    /**
     * Sends UserMe with vid_type and the cookie map; userMeEx sends the same request minus
     * vid_type.
     */
    fun userMe(callback: (resultAPI: ResultAPI, data: UserMe, profileHive: ProfileHive?) -> Unit) {
        val protocol = Protocol { UserMe() }
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.request(UserMeCallback(callback))
    }

    fun userMeEx(callback: (resultAPI: ResultAPI, data: UserMeEx, profileHive: ProfileHive?) -> Unit) {
        val protocol = Protocol { UserMeEx() }
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.request(UserMeExCallback(callback))
    }

    /**
     * subPath is written onto the UserEx object before request() is called. When jsonData is
     * given, its guest_uid and did are copied into the request; a missing key is sent as an empty
     * string, because optString without a fallback returns "".
     */
    fun userEx(subPath: String, jsonData: JSONObject?, callback: (resultAPI: ResultAPI, data: UserEx, profileHive: ProfileHive?) -> Unit) {
        val protocol = Protocol { UserEx() }
        (protocol.protocol as UserEx).subPath = subPath
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            if (null != jsonData) {
                protocol.setParam(HiveKeys.KEY_guest_uid, jsonData.optString("guest_uid"))
                protocol.setParam(HiveKeys.KEY_did, jsonData.optString("did"))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.request(UserExCallback(callback))
    }

    /**
     * Turns the uid collection into a JSON array, so an empty collection sends []. Unlike
     * usersInfo, this also sends vid_type.
     */
    fun users(uidList: Collection<String>, callback: (resultAPI: ResultAPI, data: Users, profileHiveList: ArrayList<ProfileHive>) -> Unit) {
        val protocol = Protocol { Users() }
        try {
            protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
            protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.request(UsersCallback(callback))
    }

    /**
     * Sends the same uid array as users, but without vid_type; UsersInfoCallback receives the
     * reply.
     */
    fun usersInfo(uidList: Collection<String>, callback: (resultAPI: ResultAPI, data: UsersInfo, profileHiveList: ArrayList<ProfileHive>) -> Unit) {
        val protocol = Protocol { UsersInfo() }
        try {
            protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        protocol.request(UsersInfoCallback(callback))
    }

    /**
     * Runs synchronously: request() is called on the caller's thread and the object it returns is
     * read at once, so the callback runs before this method returns. user_id is always sent as an
     * array, even for a single uid.
     */
    fun profileGetUser(uidList: Collection<String>, callback: (resultAPI: ResultAPI, data: ProfileGetUser, profileGetUserList: ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val protocol = Protocol { ProfileGetUser() }
        try {
            protocol.setParam("user_id", JSONArray(uidList))
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val protocolRequest = protocol.request()
        val profileGetUserList = ArrayList<SocialHive.ProfileGetUser>()
        // The cast throws ClassCastException if request() returns anything other than a
        // ProfileGetUser.
        val request = protocolRequest as ProfileGetUser
        val resultAPI: ResultAPI

        val response = request.response
        resultAPI = toResultAPI(response)

        // A null data array leaves the list empty. Entries that are not JSON objects make
        // optJSONObject return null and are skipped, so the list may be shorter than the array.
        val dataJSONArray = response.dataListJsonArray
        dataJSONArray?.apply {
            val length = this.length()
            if (length > 0) {
                for (i in 0 until length) {
                    val obj = this.optJSONObject(i) ?: continue

                    profileGetUserList.add(obj.toProfileGetUser())
                }
            }
        }

        callback(resultAPI, request, profileGetUserList)
    }

    /**
     * Sends the same request as profileGetUser, with two differences. A single uid is sent as a
     * bare value rather than a one-element array: ["a"] sends user_id = "a", while ["a","b"] sends
     * the array. The callback also gets the response's raw resultCode instead of a mapped
     * ResultAPI. An empty collection goes through the array branch and sends [].
     */
    fun profileGetUserEx(uidList: Collection<String>, callback: (resultCode: Int, data: ProfileGetUser, profileGetUserList: ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val protocol = Protocol { ProfileGetUser() }
        try {
            if (uidList.size == 1) {
                // get(0) takes the first element in the collection's iteration order, which for a
                // one-element collection is its only uid.
                val uid = JSONArray(uidList).get(0)
                protocol.setParam("user_id", uid)

            } else {
                protocol.setParam("user_id", JSONArray(uidList))
            }

            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val protocolRequest = protocol.request()
        val profileGetUserList = ArrayList<SocialHive.ProfileGetUser>()
        val request = protocolRequest as ProfileGetUser


        val response = request.response
        // resultCode is passed through without going through toResultAPI, so callers must
        // interpret the server code themselves.
        val resultCode = response.resultCode

        val dataJSONArray = response.dataListJsonArray
        dataJSONArray?.apply {
            val length = this.length()
            if (length > 0) {
                for (i in 0 until length) {
                    val obj = this.optJSONObject(i) ?: continue

                    profileGetUserList.add(obj.toProfileGetUser())
                }
            }
        }

        callback(resultCode, request, profileGetUserList)
    }

    /**
     * Sends the data and hash exactly as held in the param, together with the cookie map. The hash
     * is taken as given and is not computed here.
     */
    @Deprecated("")
    fun uploadSaveData(uploadSaveDataParam: UploadSaveDataParam, callback: (resultAPI: ResultAPI, data: SaveDataUpload) -> Unit) {
        val protocol = Protocol { SaveDataUpload() }
        try {
            protocol.setParam("data", uploadSaveDataParam.data)
            protocol.setParam("hash", uploadSaveDataParam.hash)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.request(SaveDataUploadCallback(callback))
    }


    /**
     * Sends only the cookie map, with no per-call parameters.
     */
    @Deprecated("")
    fun downloadSaveData(callback: (resultAPI: ResultAPI, data: SaveDataDownload) -> Unit) {
        val protocol = Protocol { SaveDataDownload() }
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.request(DownloadSaveDataCallback(callback))
    }


    /**
     * Like downloadSaveData, this sends only the cookie map.
     */
    @Deprecated("")
    fun deleteSaveData(callback: (resultAPI: ResultAPI, data: SaveDataDelete) -> Unit) {
        val protocol = Protocol { SaveDataDelete() }
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.request(DeleteSaveDataCallback(callback))
    }

    /**
     * Sends the image from the param plus the cookie map; UploadImageCallback wraps the caller's
     * callback.
     */
    fun uploadImage(uploadImageParam: UploadImageParam, callback: (resultAPI: ResultAPI, data: UploadImage) -> Unit) {
        val protocol = Protocol { UploadImage() }
        try {
            protocol.setParam("image", uploadImageParam.image)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        protocol.request(UploadImageCallback(callback))
    }

    /**
     * Unlike the other methods, this handles the reply inline: the lambda casts the finished
     * request back to WallWrite and maps its response with toResultAPI.
     */
    @Deprecated("")
    fun wallWrite(wallWriteParam: WallWriteParam, callback: (resultAPI: ResultAPI, data: WallWrite) -> Unit) {
        val protocol = Protocol { WallWrite() }
        try {
            protocol.setParam("text", wallWriteParam.text)
            protocol.setParam("picture", wallWriteParam.picture)
            protocol.setParam("video_link", wallWriteParam.videoLink)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        protocol.request { protocolRequest ->
            val request = protocolRequest as WallWrite
            val response = request.response
            callback(toResultAPI(response), request)
        }
    }

    /**
     * Sends the uid from the param and the cookie map; RejectRequestCallback wraps the caller's
     * callback.
     */
    fun rejectRequest(friendsRejectRequestParam: FriendsRejectRequestParam, callback: (resultAPI: ResultAPI, data: FriendsRejectRequest) -> Unit) {
        val protocol = Protocol { FriendsRejectRequest() }
        try {
            protocol.setParam("uid", friendsRejectRequestParam.uid)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        protocol.request(RejectRequestCallback(callback))
    }

    /**
     * friend_uid and show_status are forwarded exactly as held in the param.
     */
    fun friendsRequest(friendsRequestParam: FriendsRequestParam, callback: (resultAPI: ResultAPI, data: FriendsRequest) -> Unit) {
        val protocol = Protocol { FriendsRequest() }
        try {
            protocol.setParam("friend_uid", friendsRequestParam.friendUid)
            protocol.setParam("show_status", friendsRequestParam.showStatus)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.request(FriendsRequestCallback(callback))
    }

    /**
     * The four param fields are sent as token, appid, service and type. appid here is the param's
     * facebookAppId, not the configured app id that deviceUsePgs sends.
     */
    fun friendsFacebookRequest(friendsFacebookRequestParam: FriendsFacebookRequestParam, callback: (resultAPI: ResultAPI, data: FriendsFacebookRequest) -> Unit) {
        val protocol = Protocol { FriendsFacebookRequest() }
        try {
            protocol.setParam("token", friendsFacebookRequestParam.token)
            protocol.setParam("appid", friendsFacebookRequestParam.facebookAppId)
            protocol.setParam("service", friendsFacebookRequestParam.service)
            protocol.setParam("type", friendsFacebookRequestParam.type)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.request(FriendsFacebookRequestCallback(callback))
    }

    /**
     * count is forwarded unchanged; unlike the limit handling in getFriends, no default or bound
     * is applied.
     */
    fun friendsReceiveList(friendsReceiveListParam: FriendsReceiveListParam, callback: (resultAPI: ResultAPI, data: FriendsReceiveList) -> Unit) {
        val protocol = Protocol { FriendsReceiveList() }
        try {
            protocol.setParam("count", friendsReceiveListParam.count)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        protocol.request(FriendsReceiveListCallback(callback))
    }

    /**
     * Sends the uid from the param and the cookie map.
     */
    @Deprecated("")
    fun guestStatusSaveData(guestStatusSaveDataParam: GuestStatusSaveDataParam, callback: (resultAPI: ResultAPI, data: GuestStatusSaveData) -> Unit) {
        val protocol = Protocol { GuestStatusSaveData() }
        try {
            protocol.setParam("uid", guestStatusSaveDataParam.uid)
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        protocol.request(GuestStatusSaveDataCallback(callback))
    }

    /**
     * Sends only the cookie map.
     */
    fun userMeNotification(callback: (resultAPI: ResultAPI, data: UserMeNotification) -> Unit) {
        val protocol = Protocol { UserMeNotification() }
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.request(UserMeNotificationCallback(callback))
    }

    /**
     * vid_type and comment are set outside the try block, because only the cookie map construction
     * is guarded.
     */
    fun userModify(comment: String, callback: (resultAPI: ResultAPI, data: UserModify) -> Unit) {
        val protocol = Protocol { UserModify() }
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
        protocol.setParam(HiveKeys.KEY_comment, comment)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        protocol.request(UserModifyCallback(callback))
    }

    /**
     * Always runs on a newly started thread, so the callback runs on that background thread, not
     * on the caller's. The when below is an expression with no else, so it must cover every
     * FriendType. Each branch assigns resultAPI and yields the friend array, which is what lets
     * resultAPI be a val that is read afterwards.
     */
    fun getFriends(isV2Request: Boolean, friendType: FriendType, getFriendsParam: GetFriendsParam?, callback: (resultAPI: ResultAPI, profileHiveList: ArrayList<ProfileHive>) -> Unit) {
        Thread(Runnable {
            val resultAPI: ResultAPI
            val profileHiveList = ArrayList<ProfileHive>()


            // For ALL_GAME, IN_GAME and OUT_GAME, isV2Request picks the plain or the Ex request
            // type, and both send vid_type and cookies. INVITED has a single request type and
            // ignores isV2Request.
            val contentJSONArray: JSONArray? = when (friendType) {
                FriendType.ALL_GAME -> {
                    if (!isV2Request) {
                        val protocol = Protocol { FriendsAll() }
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // request() is called directly on this background thread, and its result
                        // is cast back to the request type created just above.
                        val protocolRequest = protocol.request()
                        val request = protocolRequest as FriendsAll
                        val response = request.response
                        resultAPI = toResultAPI(response)
                        response.friendJsonArray
                    } else {
                        val protocol = Protocol { FriendsAllEx() }
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val protocolRequest = protocol.request()
                        val request = protocolRequest as FriendsAllEx
                        val response = request.response
                        resultAPI = toResultAPI(response)
                        response.friendJsonArray
                    }
                }
                FriendType.IN_GAME -> {
                    if (!isV2Request) {
                        val protocol = Protocol { FriendsInGame() }
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val protocolRequest = protocol.request()
                        val request = protocolRequest as FriendsInGame
                        val response = request.response
                        resultAPI = toResultAPI(response)
                        response.friendJsonArray
                    } else {
                        val protocol = Protocol { FriendsInGameEx() }
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val protocolRequest = protocol.request()
                        val request = protocolRequest as FriendsInGameEx
                        val response = request.response
                        resultAPI = toResultAPI(response)
                        response.friendJsonArray
                    }
                }
                FriendType.OUT_GAME -> {
                    if (!isV2Request) {
                        val protocol = Protocol { FriendsOutGame() }
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val protocolRequest = protocol.request()
                        val request = protocolRequest as FriendsOutGame
                        val response = request.response
                        resultAPI = toResultAPI(response)
                        response.friendJsonArray
                    } else {
                        val protocol = Protocol { FriendsOutGameEx() }
                        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        val protocolRequest = protocol.request()
                        val request = protocolRequest as FriendsOutGameEx
                        val response = request.response
                        resultAPI = toResultAPI(response)
                        response.friendJsonArray
                    }
                }
                FriendType.INVITED -> {
                    val protocol = Protocol { FriendsInvite() }
                    // limit is sent only when a param is given. A negative limit becomes 50, and
                    // zero or above is sent as is: -1 sends 50 and 0 sends 0. A null param sends
                    // no limit at all.
                    if (null != getFriendsParam) {
                        if (getFriendsParam.limit < 0) {
                            protocol.setParam("limit", 50)
                        } else {
                            protocol.setParam("limit", getFriendsParam.limit)
                        }
                    }
                    protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
                    try {
                        protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val protocolRequest = protocol.request()
                    val request = protocolRequest as FriendsInvite
                    val response = request.response
                    resultAPI = toResultAPI(response)
                    response.friendJsonArray
                }
            }

            // A null array leaves the list empty, and entries that are not objects are skipped.
            contentJSONArray?.apply {
                val length = this.length()
                if (length > 0) {
                    for (i in 0 until length) {
                        val obj = this.optJSONObject(i) ?: continue

                        // When the server omitted game_friend, the entry defaults to true for
                        // IN_GAME and to false for every other type. A value sent by the server is
                        // kept.
                        val isIngame = friendType == FriendType.IN_GAME
                        val profileHive = obj.toProfileHive()
                        if (profileHive.gameFriend == null) {
                            profileHive.gameFriend = isIngame
                        }

                        profileHiveList.add(profileHive)
                    }
                }
            }

            callback(resultAPI, profileHiveList)
        }).start()
    }

    /**
     * Sends the same FriendsInvite request as getFriends with INVITED, but returns the raw content
     * object instead of parsed profiles and sends no vid_type. It runs on a new thread, so the
     * callback does too.
     */
    fun getInvitations(getFriendsParam: GetFriendsParam?, callback: (resultAPI: ResultAPI, result: JSONObject) -> Unit) {
        Thread(Runnable {
            val protocol = Protocol { FriendsInvite() }
            // Here limit is sent only when it is positive; 0 or a negative limit sends no limit.
            // In getFriends, by contrast, a negative limit becomes 50.
            if (null != getFriendsParam && getFriendsParam.limit > 0) {
                protocol.setParam("limit", getFriendsParam.limit)
            }
            try {
                protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val protocolRequest = protocol.request()
            val request = protocolRequest as FriendsInvite
            val response = request.response
            val resultAPI = toResultAPI(response)
            val result = response.contentJSONObject
            callback(resultAPI, result)
        }).start()
    }

    /**
     * Every message field and the cookie map are set first. appendQueryParameters is then called
     * after all parameters and just before the request is sent.
     */
    fun messageWrite(messageContent: MessageContent, isInvite: Boolean, callback: (resultAPI: ResultAPI, messageWrite: MessageWrite) -> Unit) {
        val protocol = Protocol { MessageWrite() }
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
        protocol.setParam(HiveKeys.KEY_uid, messageContent.uid)
        protocol.setParam(HiveKeys.KEY_text, messageContent.message)
        protocol.setParam(HiveKeys.KEY_picture, messageContent.imageUrl)
        protocol.setParam(HiveKeys.KEY_thumbnail, messageContent.thumbnailUrl)
        protocol.setParam(HiveKeys.KEY_push, messageContent.usePush)
        protocol.setParam(HiveKeys.KEY_invite, isInvite)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.appendQueryParameters(protocol)
        protocol.request(MessageWriteCallback(callback))
    }

    /**
     * Sends only the cookie map.
     */
    fun requestDeviceRegistered(callback: (resultAPI: ResultAPI, data: DeviceRegistered) -> Unit) {
        val protocol = Protocol { DeviceRegistered() }
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }


        protocol.request(DeviceRegisteredCallback(callback))
    }

    /**
     * Copies every key of jsonData into a request parameter with its raw value. Unlike most
     * methods here, no cookie map is added, and a null jsonData sends the request with no
     * parameters.
     */
    fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, callback: (resultAPI: ResultAPI, data: AcaLoginPlayGamesService) -> Unit) {
        val protocol = Protocol { AcaLoginPlayGamesService() }
        if (null != jsonData) {
            for (key in jsonData.keys()) {
                protocol.setParam(key, jsonData.opt(key))
            }
        }


        protocol.request(AcaLoginPlayGamesServiceCallback(callback))
    }

    /**
     * Uses the same key-by-key copy as requestAcaLoginPlayGamesService; the two differ only in
     * request type and callback.
     */
    fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, callback: (resultAPI: ResultAPI, data: AcaLoginPlayGamesServiceSet) -> Unit) {
        val protocol = Protocol { AcaLoginPlayGamesServiceSet() }
        if (null != jsonData) {
            for (key in jsonData.keys()) {
                protocol.setParam(key, jsonData.opt(key))
            }
        }


        protocol.request(AcaLoginPlayGamesServiceSetCallback(callback))
    }

    /**
     * guest_uid is left out when it is empty, so an empty uid sends the request with no parameters
     * rather than an empty value.
     */
    fun requestGuestKey(guestUid: String, callback: (resultAPI: ResultAPI, data: GuestKey) -> Unit) {
        val protocol = Protocol { GuestKey() }
        if (!TextUtils.isEmpty(guestUid)) {
            protocol.setParam("guest_uid", guestUid)
        }


        protocol.request(GuestKeyCallback(callback))
    }

    /**
     * Sends no cookie map. requestType, subPath and the public key are set on the GuestGenerate
     * object itself, while the signature is sent as a parameter along with app id, device id,
     * native version and country.
     */
    fun requestGuestGenerate(guestGenerateParam: GuestGenerateParam, callback: (resultAPI: ResultAPI, data: GuestGenerate) -> Unit) {
        val protocol = Protocol { GuestGenerate() }
        val guestGenerate = protocol.protocol as GuestGenerate
        guestGenerate.requestType = 1
        guestGenerate.subPath = ""
        guestGenerate.publicKey = guestGenerateParam.publicKey
        protocol.setParam("signature", guestGenerateParam.signature)
        protocol.setParam("appid", ConfigurationImpl.peppermintInitAppId)
        protocol.setParam("did", AuthImpl.getDID())
        protocol.setParam("native_version", ConfigurationImpl.peppermintNativeVersion)
        protocol.setParam("hive_country", ConfigurationImpl.hiveCountry)
        // expire_time is the current time in whole seconds, as text; integer division drops the
        // milliseconds, so 12345678 ms gives "12345".
        protocol.setParam("expire_time", (System.currentTimeMillis() / 1000).toString())

        protocol.request(GuestGenerateCallback(callback))
    }

    /**
     * Sends the same parameters as requestGuestGenerate, plus guest_uid.
     */
    fun requestGuestLogin(guestLoginParam: GuestLoginParam, callback: (resultAPI: ResultAPI, data: GuestLogin) -> Unit) {
        val protocol = Protocol { GuestLogin() }
        val guestLogin = protocol.protocol as GuestLogin
        guestLogin.requestType = 1
        guestLogin.subPath = ""
        guestLogin.publicKey = guestLoginParam.publicKey
        protocol.setParam("signature", guestLoginParam.signature)
        protocol.setParam("appid", ConfigurationImpl.peppermintInitAppId)
        protocol.setParam("did", AuthImpl.getDID())
        protocol.setParam("native_version", ConfigurationImpl.peppermintNativeVersion)
        protocol.setParam("hive_country", ConfigurationImpl.hiveCountry)
        protocol.setParam("expire_time", (System.currentTimeMillis() / 1000).toString())
        protocol.setParam("guest_uid", guestLoginParam.guestUid)
        // The current uid is stored before request() is called, so it stays set even if the login
        // then fails.
        AuthImpl.setPeppermintCurrentUid(guestLoginParam.guestUid)
        protocol.request(GuestLoginCallback(callback))
    }

    /**
     * Copies jsonData key by key, like the PlayGamesService requests, and adds no cookie map.
     */
    fun requestSocialConnect(jsonData: JSONObject?, callback: (resultAPI: ResultAPI, data: SocialConnect) -> Unit) {
        val protocol = Protocol { SocialConnect() }
        if (null != jsonData) {
            for (key in jsonData.keys()) {
                protocol.setParam(key, jsonData.opt(key))
            }
        }


        protocol.request(SocialConnectCallback(callback))
    }

    /**
     * Sends a bare request to the given subPath with requestType 2 and no parameters, not even the
     * cookie map.
     */
    fun requestUndefinedRequest(subPath: String, callback: (resultAPI: ResultAPI, data: UndefinedRequest) -> Unit) {
        val protocol = Protocol { UndefinedRequest() }
        val undefinedRequest = protocol.protocol as UndefinedRequest
        undefinedRequest.requestType = 2
        undefinedRequest.subPath = subPath
        protocol.request(UndefinedRequestCallback(callback))
    }

    // 친구요청/메시지에 대한 카운트 조회
    fun messageNotiCount(callback: (resultAPI: ResultAPI, messageNotiCount: MessageNotiCount, socialBadge: SocialBadge) -> Unit) {
        // Sends vid_type and the cookie map; MessageNotiCountCallback wraps the caller's callback.
        val protocol = Protocol { MessageNotiCount() }
        protocol.setParam(HiveKeys.KEY_vid_type, HiveLifecycle.getAccount().vidType)
        try {
            protocol.setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.request(MessageNotiCountCallback(callback))
    }

    // MD5(key) + MD5(plainText) + AES(plainText)
    @Throws(Exception::class)
    fun encodeHashAES(enKey: String, plainText: String): String {
        // Both hashes and the cipher are computed from UTF-8 bytes. The key's hash is cipher2 and
        // comes first, followed by the text's hash, cipher1. When encryptAES returns null, the
        // result is only the two hashes joined.
        val cipher2 = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, enKey.toByteArray(Charset.forName("UTF-8")))
        val cipher1 = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, plainText.toByteArray(Charset.forName("UTF-8")))
        val cipher3 = Crypto.encryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, enKey, plainText.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)

        return if (null != cipher3) {
            // String(cipher3) decodes the returned bytes as UTF-8 text.
            val cipher3Str = String(cipher3)

            cipher2 + cipher1 + cipher3Str
        } else {
            cipher2 + cipher1
        }
    }

    /**
     * A null key is ignored, and an existing key has its value replaced.
     */
    @Synchronized
    fun addDefaultData(key: String?, value: String) {
        if (null != key) {
            additionalDefaultData.put(key, value)
        }
    }

    /**
     * A null key, or a key that is not present, leaves the map unchanged.
     */
    @Synchronized
    fun removeDefaultData(key: String?) {
        if (null != key) {
            additionalDefaultData.remove(key)
        }
    }

    /**
     * Called for every request that attaches cookies, so the timestamp and the encrypted ids are
     * regenerated on each call.
     */
    @Synchronized
    fun getDefaultData(): Map<String, String> {
        // Copies the extra entries first and then writes the fixed keys, so a fixed key overwrites
        // an extra one: after addDefaultData("platform", "x") the map still holds "android". It
        // runs under the same lock as add and remove, so the copy sees a consistent map.
        val data = HashMap<String, String>(additionalDefaultData)

        data.put("peppermint_version", ConfigurationImpl.peppermintNativeVersion)
        data.put("appid", Configuration.appId)
        // A null device model is sent as an empty string rather than left out.
        data.put("device", Android.getDeviceModel() ?: "")
        data.put("platform", "android")
        data.put("os_version", Build.VERSION.RELEASE)
        // The device id comes from AuthKeys.DID, falls back to AuthV4Keys.DID, and then to an
        // empty string.
        data.put("did", Property.INSTANCE.getValue(AuthKeys.DID) ?: Property.INSTANCE.getValue(AuthV4Keys.DID, ""))
        data.put("enable_cookie", "no")

        // Each stored value is added only if it is non-null and not blank; a blank value leaves
        // any same-named entry from additionalDefaultData in place.
        var value = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        if (null != value && !value.isBlank()) {
            data.put("peppermint", value)
        }

        value = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)
        if (null != value && !value.isBlank()) {
            data.put("peppermint_guest", value)
        }

        // All three encoded values use the same millisecond timestamp as their key, so hub_ck3,
        // hub_ck4 and android_id are encrypted under one key per call. A missing id is encrypted
        // as the text "null".
        val timeMillis = System.currentTimeMillis().toString()
        val androidId = Android.getAndroidId()
        val advertisingId = Android.getAdvertisingId()

        // If either encoding throws, neither hub_ck3 nor hub_ck4 is written, because both puts
        // come after both encodings. The exception is printed and the map is still returned.
        try {
            val hubCk1 = encodeHashAES(timeMillis, androidId ?: "null")
            val hubCk2 = encodeHashAES(timeMillis, advertisingId ?: "null")
            data.put("hub_ck3", hubCk1)
            data.put("hub_ck4", hubCk2)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // android_id repeats the hubCk1 computation with the same inputs, but in its own try
        // block, so a failure here only drops this key.
        try {
            val hubCk1 = encodeHashAES(timeMillis, androidId ?: "null")
            data.put("android_id", hubCk1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // vid_type and vid are added only when the account has them; a null value leaves any extra
        // entry of the same name in place.
        val account = HiveLifecycle.getAccount()
        account.vidType?.let { data.put("vid_type", it) }
        account.vid?.let { data.put("vid", it) }

        LoggerImpl.dL("androidId=$androidId")

        return data
    }
}
