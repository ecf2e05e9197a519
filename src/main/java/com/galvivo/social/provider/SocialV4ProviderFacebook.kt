/*
 * Adapts the Facebook layer in SocialFacebookImpl to the SocialV4 provider interface, and
 * registers itself in providerMap when the object is first initialized. Most methods call
 * SocialFacebookImpl.getInstance() and relay its callback. On the way they turn a null or empty
 * response string into "" or copy profile fields into SocialV4 types. Photo sharing is the one
 * path with state: it makes sure a connection exists, then launches a HiveUiActivity whose
 * lifecycle callbacks pick a gallery picture, show the share dialog and route the activity result
 * into a CallbackManager. The handle…Scheme methods build JSON payloads with service, type and
 * error_code keys and pass them to a SocialSchemeListener.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.HivePicture
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

internal object SocialV4ProviderFacebook : SocialV4ProviderAdapter(SocialV4.ProviderType.FACEBOOK) {

  init {
    // A Kotlin object runs init once, on first access, so this instance is in providerMap under
    // FACEBOOK only after something has touched SocialV4ProviderFacebook.
    providerMap.put(providerType, this)
  }

  override fun sharePhoto(listener: SharePhotoListener) {
    // When not connected, the method connects first. After a login that carries an access token it
    // calls sharePhoto again, and that second call takes the connected branch. The return below
    // stops the share flow from starting before login has finished.
    if (SocialFacebookImpl.getInstance().isConnected.not()) {
      LoggerImpl.i("ProviderFacebook is not connected")

      SocialFacebookImpl.getInstance().connect(object : FacebookCallback<LoginResult> {
        override fun onSuccess(result: LoginResult) {
          if (result.accessToken != null) {
            sharePhoto(listener)
          } else {
            // A successful login without a token counts as a failed connect, so the share never
            // starts.
            LoggerImpl.d("ProviderFacebook connect was successful, but the accessToken is null")
            listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailConnect,
                "ProviderFacebook connect was successful, but the accessToken is null"))
          }
        }

        override fun onCancel() {
          LoggerImpl.d("ProviderFacebook connect is canceled")
          listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelConnect))
        }

        override fun onError(error: FacebookException) {
          LoggerImpl.d("ProviderFacebook connect is failed. error: ${error.message}")
          listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialResponseFailConnect, error.message))
        }
      })
      return
    }

    // The host activity is launched from the most recent activity. This anonymous
    // OnActivityLifecycle receives its onCreate, onDestroy and onActivityResult, which together
    // run the gallery pick, the dialog and the result delivery.
    HiveUiActivity.launch(HiveActivity.getRecentActivity(), object : OnActivityLifecycle() {
      // Stays true until the share flow has reported a result; a destroy before that reports a failure.
      private var isInProgress = true

      // Created lazily on first use, which is the registerCallback call in onCreate. The same
      // instance must then receive onActivityResult, or the dialog's result would never reach the
      // registered callback.
      private val callbackManager by lazy { CallbackManager.Factory.create() }

      override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // The dialog is bound to the host activity, so its outcome returns through that activity's
        // onActivityResult below.
        val shareDialog = ShareDialog(activity)
        // Every branch reports to the listener and then finishes the host activity. Finishing
        // leads to onDestroy, which adds no second report because onActivityResult has already
        // cleared isInProgress.
        shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
          override fun onSuccess(result: Sharer.Result) {
            LoggerImpl.i("Success Facebook sharePhotoContent")
            listener.onShare(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
            activity.finish()
          }

          override fun onCancel() {
            LoggerImpl.i("Cancel Facebook sharePhotoContent")
            listener.onShare(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelSharePhoto))
            activity.finish()
          }

          override fun onError(error: FacebookException) {
            LoggerImpl.i("Failed Facebook sharePhotoContent")
            listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto, error.message))
            activity.finish()
          }
        })

        // The check comes before the gallery pick, so the user is not asked for a picture when
        // photo content cannot be shown. In that case the else branch reports
        // SocialResponseFailSharePhoto and finishes.
        if (ShareDialog.canShow(SharePhotoContent::class.java)) {
          // The picture arrives as a Base64 string in base64encodeString. The result code picks
          // the branch: SUCCESS shares the photo, CANCELED and anything else report and finish.
          HivePicture.getPictureFromGallery(2048, "PNG", 100, object : HivePicture.HivePictureResultListener {
            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
              when (result.errorCode) {
                ResultAPI.SUCCESS -> {
                  // isInProgress stays true here because the dialog's result is still pending. If
                  // the string cannot be decoded, convertStringToBitmap returns null and that null
                  // bitmap goes to the builder.
                  val photo = SharePhoto.Builder().setBitmap(convertStringToBitmap(base64encodeString)).build()
                  shareDialog.show(SharePhotoContent.Builder().addPhoto(photo).build())
                }
                ResultAPI.CANCELED -> {
                  // Clearing the flag before finish() keeps onDestroy from sending a second,
                  // failure result for the same attempt.
                  isInProgress = false
                  LoggerImpl.d("Canceled to get picture from gallery.")
                  listener.onShare(
                      ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelGetPictureFromGallery))
                  activity.finish()
                }
                else -> {
                  isInProgress = false
                  LoggerImpl.d("Failed to get picture from gallery.")
                  listener.onShare(
                      ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailGetPictureFromGallery))
                  activity.finish()
                }
              }
            }
          })
        } else {
          isInProgress = false
          LoggerImpl.d("Failed Facebook sharePhotoContent. ShareDialog can not show")
          listener.onShare(
              ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto))
          activity.finish()
        }
      }

      // A failure is reported only while no result has been sent, for example when the host
      // activity is destroyed before the dialog's result has arrived.
      override fun onDestroy(activity: Activity) {
        if (isInProgress) {
          LoggerImpl.d("ShareDialog's activity destroy")
          listener.onShare(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailSharePhoto,
              "ShareDialog's activity destroy"))
        }
        super.onDestroy(activity)
      }

      // Every activity result clears the flag before dispatch. The callback that follows finishes
      // the activity, and the flag keeps onDestroy from duplicating its report.
      override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)
        isInProgress = false
        // Hands the result to the CallbackManager, which delivers it to the Sharer callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
      }
    })
  }

  /**
   * Each ProfileFacebook is copied field by field into a new SocialV4FacebookProfile, and null
   * fields are kept as they are. A null profileList gives an empty list, and the ResultAPI is
   * passed on unchanged.
   */
  override fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {
    SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
      override fun onProfile(result: ResultAPI, profileList: List<SocialFacebook.ProfileFacebook>?) {
        val socialV4FacebookProfiles: ArrayList<SocialV4FacebookProfile> = arrayListOf()
        if (profileList != null) {
          for (socialV4FacebookProfileTmp: SocialFacebook.ProfileFacebook in profileList) {
            val socialV4FacebookProfile: SocialV4FacebookProfile = SocialV4FacebookProfile()
            socialV4FacebookProfile.uid = socialV4FacebookProfileTmp.uid
            socialV4FacebookProfile.email = socialV4FacebookProfileTmp.email
            socialV4FacebookProfile.username = socialV4FacebookProfileTmp.username
            socialV4FacebookProfile.profileImageUrl = socialV4FacebookProfileTmp.profileImageUrl
            socialV4FacebookProfiles.add(socialV4FacebookProfile)
          }
        }
        listener.onProfile(result, socialV4FacebookProfiles)
      }
    })
  }

  /**
   * Returns whatever int SocialFacebookImpl returns. The wrapper only swaps a null or empty
   * responseData for "", so the listener never sees null: null becomes "", and "{}" stays "{}".
   */
  override fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().requestUserTokenWithResponseCallback(object :
        SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * Same relay as above: the result passes unchanged, and a null or empty response becomes "".
   */
  override fun requestInvitationList(listener: SocialV4RequestListener) {
    SocialFacebookImpl.getInstance().requestInvitationList(object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * jsonObject goes to SocialFacebookImpl as given, null included. The int return and the ""
   * substitution for a null or empty response match the other request methods.
   */
  override fun setFacebookPermissions(jsonObject: JSONObject?, listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().setFacebookPermissions(jsonObject, object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * Unlike getMyFacebookProfile, each null field is replaced with "". A friend with no email
   * therefore arrives with email "" rather than null.
   */
  override fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {
    LoggerImpl.i("ProviderFacebook getFacebookFriends")
    SocialFacebookImpl.getInstance().getFriends(object : SocialFacebook.ProfileListener {
      override fun onProfile(result: ResultAPI, profileList: List<SocialFacebook.ProfileFacebook>?) {
        LoggerImpl.i("ProviderFacebook getFacebookFriends onProfile")
        val socialV4FacebookProfiles: ArrayList<SocialV4FacebookProfile> = arrayListOf()
        if (profileList != null) {
          for (socialV4FacebookProfileTmp: SocialFacebook.ProfileFacebook in profileList) {
            val socialV4FacebookProfile: SocialV4FacebookProfile = SocialV4FacebookProfile()

            socialV4FacebookProfile.uid = if (socialV4FacebookProfileTmp.uid != null) {
              socialV4FacebookProfileTmp.uid
            } else {
              ""
            }
            socialV4FacebookProfile.email = if (socialV4FacebookProfileTmp.email != null) {
              socialV4FacebookProfileTmp.email
            } else {
              ""
            }

            socialV4FacebookProfile.username = if (socialV4FacebookProfileTmp.username != null) {
              socialV4FacebookProfileTmp.username
            } else {
              ""
            }

            socialV4FacebookProfile.profileImageUrl = if (socialV4FacebookProfileTmp.profileImageUrl != null) {
              socialV4FacebookProfileTmp.profileImageUrl
            } else {
              ""
            }

            socialV4FacebookProfiles.add(socialV4FacebookProfile)
          }
        }
        listener.onProfile(result, socialV4FacebookProfiles)
      }
    })
  }

  /**
   * Copies recipients, data, dialogTitle and message into SocialFacebook's message type. The
   * result comes back to the listener unchanged.
   */
  override fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener) {
    var facebookMessage = SocialFacebook.SocialFacebookMessage()
    facebookMessage.recipients = messageContents.recipients
    facebookMessage.data = messageContents.data
    facebookMessage.dialogTitle = messageContents.dialogTitle
    facebookMessage.message = messageContents.message
    SocialFacebookImpl.getInstance().sendMessageFacebook(facebookMessage, object : SocialFacebook.SendMessageFacebookListener {
      override fun onSendMessageFacebook(result: ResultAPI) {
        listener.onSendMessageFacebook(result)
      }
    })
  }

  /**
   * The same four fields are copied as in sendMessageFacebook. A non-null invitedUserList is
   * copied into a new mutable list, and null stays null.
   */
  override fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) {
    var facebookMessage = SocialFacebook.SocialFacebookMessage()
    facebookMessage.recipients = inviteContents.recipients
    facebookMessage.data = inviteContents.data
    facebookMessage.dialogTitle = inviteContents.dialogTitle
    facebookMessage.message = inviteContents.message
    SocialFacebookImpl.getInstance().showInvitationDialog(facebookMessage, object : SocialFacebook.ShowInvitationDialogListener {
      override fun onShowInvitationDialog(result: ResultAPI, invitedUserList: List<String>?) {
        listener.onShowInvitationDialog(result, invitedUserList?.toMutableList())
      }
    })
  }

  /**
   * contentURL goes to postFacebook unchanged, and the result is relayed as is.
   */
  override fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) {
    SocialFacebookImpl.getInstance().postFacebook(contentURL, object : SocialFacebook.PostFacebookListener {
      override fun onPostFacebook(result: ResultAPI) {
        return listener.onPostFacebook(result)
      }
    })
  }

  /**
   * params are passed through unchanged, null included. A null or empty response reaches the
   * listener as "".
   */
  override fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {
    SocialFacebookImpl.getInstance().queryWithParams(params, object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * A plain relay; a null or empty responseData becomes "".
   */
  override fun sendBusinessModel(listener: SocialV4RequestListener) {
    SocialFacebookImpl.getInstance().sendBusinessModel(object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * The int from SocialFacebookImpl is returned as is, and a null or empty response is normalized
   * to "".
   */
  override fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().requestReceivedInvite(params, object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * Like requestReceivedInvite: params pass through, the int is returned and a missing response
   * becomes "".
   */
  override fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().requestUserProfileImage(params, object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * The connect request's return value is passed through, and an empty or null response becomes
   * "".
   */
  override fun requestConnect(listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().requestConnect(object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  /**
   * Reads the static isLogin on SocialFacebookImpl, unlike isConnected, which reads the instance
   * property.
   */
  override fun isLogin(): Boolean {
    return SocialFacebookImpl.isLogin()
  }

  /**
   * Relays the logout result. An empty or null response string becomes "".
   */
  override fun logout(listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().logout(object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  override fun isConnected(): Boolean {
    return SocialFacebookImpl.getInstance().isConnected
  }

  /**
   * The authorization state comes from SocialFacebookImpl's callback, and the payload reaches the
   * listener with null or empty normalized to "".
   */
  override fun isAuthorized(listener: SocialV4RequestListener): Int {
    return SocialFacebookImpl.getInstance().isAuthorized(object : SocialFacebook.SocialRequestListener {
      override fun onComplete(result: ResultAPI, responseData: String?) {
        if (responseData.isNullOrEmpty()) {
          listener.onComplete(result, "")
        } else {
          listener.onComplete(result, responseData)
        }
      }
    })
  }

  override fun disconnect() {
    SocialFacebookImpl.getInstance().disconnect()
  }

  /**
   * Always false for this provider.
   */
  override fun isRunningInCloud(): Boolean {
    return false
  }

  override val serviceName: String
    get() = "facebook"

  /**
   * error_code is always HUB_E_SUCCESS, and is_authorized is 1 when connected and 0 otherwise. The
   * listener gets the payload even if a put threw, in which case later keys are missing.
   */
  override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
    val payload = JSONObject()
    try {
      payload.put("service", serviceName)
      payload.put("type", "social/is_authorized")
      payload.put("error_code", HUB_E_SUCCESS)
      payload.put("is_authorized", if (isConnected()) 1 else 0)
    } catch (e: Exception) {
      LoggerImpl.w("handleSocialIsAuthorizedScheme e:${e.message}")
    }
    listener.onResult(payload)
  }

  /**
   * result is 1 when a connection existed and disconnect() was called, and 0 when there was
   * nothing to disconnect. error_code is HUB_E_SUCCESS either way.
   */
  override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
    val payload = JSONObject()
    try {
      payload.put("service", serviceName)
      payload.put("type", "social/logout")
      payload.put("error_code", HUB_E_SUCCESS)
      if (isConnected()) {
        disconnect()
        payload.put("result", 1)
      } else {
        payload.put("result", 0)
      }
    } catch (e: Exception) {
      LoggerImpl.w("handleSocialLogoutScheme e:${e.message}")
    }
    listener.onResult(payload)
  }

  /**
   * getMyProfile is used only to learn whether the call succeeds, and profileList is ignored. On
   * success, token and appid are read from SocialFacebookImpl. Otherwise only HUB_E_INVALID is
   * added.
   */
  override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
    SocialFacebookImpl.getInstance().getMyProfile { result, profileList ->
      var payload = JSONObject()
      try {
        payload.put("service", serviceName)
        payload.put("type", "social/request_user_token")
        if (result.isSuccess()) {
          payload.put("token", SocialFacebookImpl.getInstance().accessToken)
          payload.put("appid", SocialFacebookImpl.getInstance().applicationId)
          payload.put("error_code", HUB_E_SUCCESS)
        } else {
          payload.put("error_code", HUB_E_INVALID)
        }
      } catch (e: Exception) {
        LoggerImpl.w("handleSocialRequestUserTokenScheme e:${e.message}")
      }
      listener.onResult(payload)
    }
  }

  /**
   * uid and email are added only when exactly one profile comes back. An empty, null, or
   * two-or-more list, or a failed result, gives HUB_E_SOCIAL_NOTSUP.
   */
  override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
    SocialFacebookImpl.getInstance().getMyProfile { result, profileList ->
      var payload = JSONObject()
      try {
        payload.put("service", serviceName)
        payload.put("type", "social/request_user_profile")
        if (result.isSuccess()) {
          // isNullOrEmpty also smart-casts profileList to non-null, which lets size and first()
          // below compile without further checks.
          if (profileList.isNullOrEmpty() || profileList.size != 1) {
            payload.put("error_code", HUB_E_SOCIAL_NOTSUP)
          } else {
            val profile = profileList.first()
            payload.put("uid", profile.uid)
            payload.put("email", profile.email)
            payload.put("error_code", HUB_E_SUCCESS)
          }
        } else {
          payload.put("error_code", HUB_E_SOCIAL_NOTSUP)
        }
      } catch (e: Exception) {
        LoggerImpl.w("handleSocialRequestUserProfileScheme e:${e.message}")
      }
      listener.onResult(payload)
    }
  }

  /**
   * The rule is the same as for the user profile: the friend list must hold exactly one entry to
   * yield uid and email. Three friends, for example, produce HUB_E_SOCIAL_NOTSUP.
   */
  override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
    SocialFacebookImpl.getInstance().getFriends { result, profileList ->
      var payload = JSONObject()
      try {
        payload.put("service", serviceName)
        payload.put("type", "social/request_friends")
        if (result.isSuccess()) {
          if (profileList.isNullOrEmpty() || profileList.size != 1) {
            payload.put("error_code", HUB_E_SOCIAL_NOTSUP)
          } else {
            val profile = profileList.first()
            payload.put("uid", profile.uid)
            payload.put("email", profile.email)
            payload.put("error_code", HUB_E_SUCCESS)
          }
        } else {
          payload.put("error_code", HUB_E_SOCIAL_NOTSUP)
        }
      } catch (e: Exception) {
        LoggerImpl.w("handleSocialRequestFriendsScheme e:${e.message}")
      }
      listener.onResult(payload)
    }
  }

  /**
   * Decodes the string as Base64 with NO_WRAP and then decodes the bytes as an image. Any
   * exception is logged and returns the null held in bitmap. BitmapFactory itself returns null for
   * bytes it cannot decode, so the caller has to handle a null bitmap from either route.
   */
  private fun convertStringToBitmap(encodedString: String?): Bitmap? {
    var bitmap: Bitmap? = null
    return try {
      val bytes: ByteArray = Base64.decode(encodedString, Base64.NO_WRAP)
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (e: Exception) {
      LoggerImpl.d("Failed convertStringToBitmap(). \nerror: ${e.message}")
      bitmap
    }
  }

}
