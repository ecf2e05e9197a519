/*
 * Public promotion API: each call logs its arguments through LoggerImpl, hands the work to
 * PromotionImpl and logs the return, so results that come later reach the caller through the
 * listener interfaces declared here. Enums map fixed wire strings to types, and their get lookups
 * turn a string back into a constant. Data models are filled from JSON: AppInvitationData parses
 * an invitation document, and its helper methods build AppInvitationCampaign and
 * AppInvitationCampaignStage objects from each array element. Each data model can write itself
 * back to JSON through toJson, and toString is built on that output.
 */
package com.galvivo

import com.prilerex.hivecore.StringUtil
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.promotion.PromotionImpl
import com.galvivo.promotion.PromotionKeys

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Promotion {
  /**
   * The simple class name of this object, passed as the tag to every LoggerImpl call below.
   */
  val TAG = Promotion::class.java.simpleName

  /**
   * The value strings are the wire names; BANNERLEGACY is the only view type whose wire name is
   * not its lowercased constant name plus nothing else, "bannerlegacy".
   */
  enum class PromotionViewType(val value: String) {
    BANNERLEGACY("bannerlegacy"),
    BANNER("banner"),
    NEWS("news"),
    NOTICE("notice");

    companion object {
      /**
       * Scans every constant and compares value with exact, case-sensitive equality, so
       * get("news") gives NEWS but get("News") or an unknown string gives null.
       */
      fun get(value: String): PromotionViewType? {
        for (viewType in values()) {
          if (value == viewType.value) {
            return viewType
          }
        }
        return null
      }
    }
  }

  /**
   * The event reported to PromotionViewListener.onPromotionView as a promotion view moves through
   * its life.
   */
  enum class PromotionViewResultType {
    OPENED, CLOSED, START_PLAYBACK, FINISH_PLAYBACK, NEED_TO_EXIT, GOBACK,
  }

  enum class PromotionCustomType(val value: String) {
    VIEW("view"),
    BOARD("board"),
    SPOT("spot"),
    DIRECT("direct");

    companion object {
      /**
       * Same linear lookup as PromotionViewType.get: exact match on value, or null if nothing
       * matches.
       */
      fun get(value: String): PromotionCustomType? {
        for (customType in values()) {
          if (value == customType.value) {
            return customType
          }
        }
        return null
      }
    }
  }

  /**
   * Wire names use lowercase with underscores, e.g. CUSTOM_BOARD is "custom_board", so get needs
   * that exact form.
   */
  enum class PromotionWebviewType(val value: String) {
    ALL("all"),
    NEWS("news"),
    NOTICE("notice"),
    BANNER("banner"),
    SPOT("spot"),
    CUSTOM_BOARD("custom_board"),
    CUSTOM_VIEW("custom_view"),
    OFFERWALL("offerwall"),
    UA("ua"),
    DIRECT("direct"),
    COMPANION("companion"),
    BANNER_DETAIL("banner_detail");

    companion object {
      /**
       * Returns null for unmatched text, so a caller must handle a missing type, e.g.
       * get("custom-board") gives null.
       */
      fun get(value: String): PromotionWebviewType? {
        for (webviewType in values()) {
          if (value == webviewType.value) {
            return webviewType
          }
        }
        return null
      }
    }
  }

  enum class PromotionCampaignType(val value: String) {
    EVENT("event"),
    NOTICE("notice"),
    ALL("all");

    companion object {
      /**
       * Lookup over EVENT, NOTICE and ALL; a null result means the string names none of them.
       */
      fun get(value: String): PromotionCampaignType? {
        for (campaignType in values()) {
          if (value == campaignType.value) {
            return campaignType
          }
        }
        return null
      }
    }
  }

  enum class PromotionBannerType(val value: String) {
    GREAT("great"),
    SMALL("small"),
    ROLLING("rolling");

    companion object {
      /**
       * Matches "great", "small" or "rolling" exactly; any other text, including "", gives null.
       */
      fun get(value: String): PromotionBannerType? {
        for (bannerType in values()) {
          if (value == bannerType.value) {
            return bannerType
          }
        }
        return null
      }
    }
  }

  /**
   * Pairs each badge target's wire name with a PromotionKeys key; unlike the enums above it has no
   * get lookup, so callers pick a constant directly.
   */
  enum class PromotionBadgeTarget(val value: String, val promotionKey: String) {
    NEWS("news", PromotionKeys.TIME_REQUESTED_NEWS),
    NOTICE("notice", PromotionKeys.TIME_REQUESTED_NOTICE),
    CUSTOMVIEW("customview", PromotionKeys.TIME_REQUESTED_CUSTOMVIEW),
    CUSTOMBOARD("customboard", PromotionKeys.TIME_REQUESTED_CUSTOMBOARD)
  }

  /**
   * Its value is the text written to the return log by getOfferwallState.
   */
  enum class OfferwallState(val value: String) {
    ENABLED("enabled"),
    DISABLED("disabled"),
    UNKNOWN("unknown");
  }

  /**
   * Each listener receives a ResultAPI together with its payload; the payload parameters other
   * than this one are nullable, so a failed result can arrive with no data.
   */
  interface PromotionViewListener {
    fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType)
  }

  interface PromotionViewInfoListener {
    /**
     * viewInfo is nullable and may be null alongside the result.
     */
    fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
  }

  interface PromotionBadgeInfoListener {
    fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
  }

  interface PromotionBannerInfoListener {
    fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<PromotionBanner>?)
  }

  interface PromotionViewInfoWithJSONListener {
    fun onReceiveInfo(result: ResultAPI, viewData: JSONObject?)
  }

  interface AppInvitationDataListener {
    fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
  }

  interface AppInvitationSenderInfoListener {
    fun onAppInvitationSenderInfo(
      result: ResultAPI,
      appInvitationSenderInfo: AppInvitationSenderInfo?
    )
  }

  interface PromotionShareListener {
    fun onPromotionShare(result: ResultAPI)
  }

  /**
   * Holds a url and a postString, both non-null, as the view info payload for
   * PromotionViewInfoListener.
   */
  class PromotionViewInfo(
    var url: String,
    var postString: String
  ) : DataModel() {

  }

  /**
   * A badge names its target, the campaign's contentsKey and a badgeType string.
   */
  class PromotionBadge(
    var target: PromotionBadgeTarget,
    var contentsKey: String,
    var badgeType: String
  ) : DataModel() {

  }

  /**
   * Every field starts empty, zero or null, so the no-argument constructor yields a banner with no
   * content.
   */
  class PromotionBanner : DataModel {
    var imageUrl: String = ""
    var linkUrl: String = ""
    var displayStartDate: String = ""
    var displayEndDate: String = ""
    var typeLink: String = ""
    var typeBanner: String = ""
    var interworkData: String = ""
    var pid: Int = 0
    var utcStartDate: Long = 0
    var utcEndDate: Long = 0
    var originBannerJsonObj: JSONObject? = null

    constructor() : super()

    // Fills the banner from its json description.
    constructor(bannerJsonObj: JSONObject) : super() {
      // optInt falls back to 0 when "pid" is missing or not a number, matching the field's
      // default.
      pid = bannerJsonObj.optInt("pid", 0)
      // org.json optString returns "" for a missing key, so absent text fields stay empty rather
      // than null.
      imageUrl = bannerJsonObj.optString("image")
      linkUrl = bannerJsonObj.optString("link")
      displayStartDate = bannerJsonObj.optString("start_date")
      displayEndDate = bannerJsonObj.optString("end_date")
      // The key names are read exactly as spelled here; a missing or non-numeric value leaves the
      // time at 0.
      utcStartDate = bannerJsonObj.optLong("start_unixtimstamp")
      utcEndDate = bannerJsonObj.optLong("end_unixtimstamp")
      typeLink = bannerJsonObj.optString("type_link")
      typeBanner = bannerJsonObj.optString("type_banner")
      interworkData = bannerJsonObj.optString("interwork_data")
      // Keeps a reference to the same JSONObject it was parsed from, so changes made to that
      // object later show through this field.
      originBannerJsonObj = bannerJsonObj
    }
  }

  /**
   * A campaign that also tracks progress toward a goal, as goalCount out of goalTotal.
   */
  class AppInvitationCampaignStage : AppInvitationCampaign {
    var goalCount: Int
    var goalTotal: Int

    constructor(
      title: String,
      description: String,
      imageUrl: String,
      order: Int,
      item: JSONObject,
      count: Int,
      limit: Int,
      goalCount: Int,
      goalTotal: Int
    ) : super(title, description, imageUrl, order, item, count, limit) {
      this.goalCount = goalCount
      this.goalTotal = goalTotal
    }

    /**
     * The parent constructor parses the text first and this one parses it again to read the nested
     * goal object.
     */
    @Throws(JSONException::class)
    constructor(jsonCampaignInfo: String) :
        super(jsonCampaignInfo) {
      val jsonCampaign = JSONObject(jsonCampaignInfo)
      // getJSONObject and getInt throw JSONException when "goal", "count" or "total" is missing or
      // of the wrong type, so every stage entry needs all three.
      val jsonGoal = jsonCampaign.getJSONObject("goal")
      goalCount = jsonGoal.getInt("count")
      goalTotal = jsonGoal.getInt("total")
    }

    /**
     * Adds flat goalCount and goalTotal keys to the parent's output instead of the nested goal
     * object that the string constructor reads, so this output is not in the parsed input format.
     */
    override fun toJson(): JSONObject {
      val json: JSONObject = super.toJson()

      try {
        json.put("goalCount", goalCount)
        json.put("goalTotal", goalTotal)
      } catch (e: JSONException) {
        e.printStackTrace()
      }

      return json
    }
  }

  /**
   * Base campaign used for the "each" list; the stage variant extends it.
   */
  open class AppInvitationCampaign {
    var title: String
    var description: String
    var imageUrl: String
    var order: Int
    var item: JSONObject?
    var count: Int
    var limit: Int

    constructor(
      title: String,
      description: String,
      imageUrl: String,
      order: Int,
      item: JSONObject,
      count: Int,
      limit: Int
    ) {
      this.title = title
      this.description = description
      this.imageUrl = imageUrl
      this.order = order
      this.item = item
      this.count = count
      this.limit = limit
    }

    @Throws(JSONException::class)
    constructor(jsonCampaignInfo: String) {
        // Blank or whitespace-only text is rejected before parsing; other text that is not a JSON
        // object makes the JSONObject constructor throw.
        if (jsonCampaignInfo.isBlank()) {
            throw JSONException("jsonCampaignInfo is blank")
        }

        val jsonCampaign = JSONObject(jsonCampaignInfo)
        // The opt readers default a missing field: title, description and img become "", order,
        // count and limit become 0, and item becomes null.
        this.title = jsonCampaign.optString("title")
        this.description = jsonCampaign.optString("description")
        this.imageUrl = jsonCampaign.optString("img")
        this.order = jsonCampaign.optInt("order")
        this.item = jsonCampaign.optJSONObject("item")
        this.count = jsonCampaign.optInt("count")
        this.limit = jsonCampaign.optInt("limit")
    }

    /**
     * Output keys differ from input keys, e.g. "img" is read but "imageUrl" is written.
     */
    open fun toJson(): JSONObject {
      val json = JSONObject()

      try {
        json.put("title", title)
        json.put("description", description)
        json.put("imageUrl", imageUrl)
        json.put("order", order)
        // org.json put with a null value removes the key, so a campaign whose item is null has no
        // "item" key in its output.
        json.put("item", item)
        json.put("count", count)
        json.put("limit", limit)
      } catch (e: JSONException) {
        e.printStackTrace()
      }

      return json
    }

    override fun toString(): String {
      val sb = StringBuffer()
      // Gives "Campaign " followed by the JSON text and a newline, e.g. Campaign {"title":"A",...}
      // then a line break.
      return sb.append("Campaign ").append(toJson().toString()).append("\n").toString()
    }
  }

  /**
   * Invitation links, invite message, QR code bytes and the two campaign lists, built from
   * explicit values or parsed from a JSON document.
   */
  class AppInvitationData {
    constructor(
      inviteCommonlink: String,
      inviteHivemsgLink: String,
      inviteFacebookLink: String,
      inviteMessage: String,
      qrcode: ByteArray,
      eachCampaignList: ArrayList<AppInvitationCampaign>,
      stageCampaignList: ArrayList<AppInvitationCampaignStage>
    ) {
      this.qrcode = qrcode
      this.inviteCommonLink = inviteCommonlink
      this.inviteHivemsgLink = inviteHivemsgLink
      this.inviteFacebookLink = inviteFacebookLink
      this.inviteMessage = inviteMessage
      this.eachCampaignList = eachCampaignList
      this.stageCampaignList = stageCampaignList
    }

    // Make the AppInvitationData from json document.
    @Throws(Exception::class)
    constructor(jsonUaDataInfo: String) {
      // Blank input is rejected before any parsing.
      if (jsonUaDataInfo.isBlank()) {
        throw JSONException("jsonCampaignInfo is null")
      }
      val jsonUaData = JSONObject(jsonUaDataInfo)
      // Invite Link
      val jsonForInviteLink = jsonUaData.optJSONObject("invite_link")
      this.inviteMessage = jsonUaData.optString("invite_message")
      // If "invite_link" is missing, optJSONObject gives null and this call throws
      // NullPointerException, which the constructor's @Throws(Exception) covers; otherwise the
      // qrcode text becomes bytes through StringUtil.toHexByteArray, and toJson turns them back
      // with StringUtil.toHexString.
      this.qrcode = StringUtil.toHexByteArray(jsonForInviteLink.optString("qrcode"))
      this.inviteCommonLink = jsonForInviteLink.optString("common")
      this.inviteHivemsgLink = jsonForInviteLink.optString("hivemsg")
      this.inviteFacebookLink = jsonForInviteLink.optString("facebook")

      // Campaign
      val jsonCampaignInfo = jsonUaData.optJSONObject("campaigns")
      // A missing "campaigns" object makes this throw in the same way; a missing "each" or "stage"
      // array reaches the helpers as null and they throw JSONException.
      this.eachCampaignList = createCampaignList(jsonCampaignInfo.optJSONArray("each"))
      this.stageCampaignList = createCampaignStageList(jsonCampaignInfo.optJSONArray("stage"))
    }

    /**
     * Declared after the constructors; each constructor assigns all of these non-null properties.
     */
    var inviteCommonLink: String
    var inviteHivemsgLink: String
    var inviteFacebookLink: String
    var inviteMessage: String
    public var qrcode: ByteArray? = null
    var eachCampaignList: ArrayList<AppInvitationCampaign>
    var stageCampaignList: ArrayList<AppInvitationCampaignStage>

    /**
     * Builds one AppInvitationCampaign per array element; a null array throws, an empty one gives
     * an empty list, and one bad element aborts the whole list.
     */
    @Throws(Exception::class)
    internal fun createCampaignList(jsonArrayCampaign: JSONArray?):
        ArrayList<AppInvitationCampaign> {
      if (jsonArrayCampaign == null) {
        throw JSONException("Invalid campaign list")
      }
      val eachCampaignList = ArrayList<AppInvitationCampaign>()
      var count = 0
      val eachCount = jsonArrayCampaign.length()
      if (eachCount > 0) {
        for (i in 0 until eachCount) {
          // The element is turned back into text because the campaign constructor takes a String
          // and parses it again.
          val campaign = AppInvitationCampaign(jsonArrayCampaign.getJSONObject(i).toString())
          eachCampaignList.add(campaign)
          // count reaches eachCount only after the last element, e.g. with 3 elements it reads 1,
          // 2, 3 and breaks after index 2, where the loop would end anyway.
          if (++count >= eachCount) {
            break
          }
        }
      }

      return eachCampaignList
    }

    /**
     * Same flow as createCampaignList, but each element also needs the nested goal object, or the
     * stage constructor throws.
     */
    @Throws(Exception::class)
    internal fun createCampaignStageList(jsonArrayCampaign: JSONArray?):
        ArrayList<AppInvitationCampaignStage> {
      if (jsonArrayCampaign == null) {
        throw JSONException("Invalid campaign stage list")
      }
      val stageCampaignList = ArrayList<AppInvitationCampaignStage>()
      var count = 0
      val stageCount = jsonArrayCampaign.length()
      if (stageCount > 0) {
        for (i in 0 until stageCount) {
          val stageCampaign = AppInvitationCampaignStage(jsonArrayCampaign.getJSONObject(i)
              .toString())
          stageCampaignList.add(stageCampaign)
          // As in createCampaignList, the break fires only after the last element.
          if (++count >= stageCount) {
            break
          }
        }
      }
      return stageCampaignList
    }

    fun toJson(): JSONObject {
      val json = JSONObject()

      try {
        json.put("inviteCommonLink", inviteCommonLink)
        json.put("inviteHivemsgLink", inviteHivemsgLink)
        json.put("inviteFacebookLink", inviteFacebookLink)
        // A null qrcode is passed as null, which removes the key; otherwise the bytes are written
        // as hex text.
        json.put("qrcode", if (qrcode == null) null else StringUtil.toHexString(qrcode!!))

        var eachJsonArray = JSONArray()
        for (eachCampaign in eachCampaignList) {
          // Each campaign is put into the array as its toJson() result, so the serialized text
          // holds nested campaign objects.
          eachJsonArray.put(eachCampaign.toJson())
        }
        json.put("eachCampaignList", eachJsonArray)

        var stageJsonArray = JSONArray()
        for (stageCampaign in stageCampaignList) {
          // toJson is the stage override, so each entry also carries goalCount and goalTotal.
          stageJsonArray.put(stageCampaign.toJson())
        }
        json.put("stageCampaignList", stageJsonArray)
      } catch (e: JSONException) {
        e.printStackTrace()
      }

      return json
    }

    override fun toString(): String {
      val sb = StringBuffer()
      // Prefixes the JSON text with "AppInvitationData " and ends with a newline.
      return sb.append("AppInvitationData ").append(toJson().toString()).append("\n").toString()
    }
  }

  /**
   * Result of asking who sent the invitation: a status code and the sender's vid.
   */
  class AppInvitationSenderInfo {
    /**
     * Starts at -1 and an empty vid; the one-argument constructor sets only the status and leaves
     * senderVid empty.
     */
    var resultStatus: Int = -1
    var senderVid: String = ""

    constructor(resultStatus: Int) {
      this.resultStatus = resultStatus
      senderVid = ""
    }

    constructor(resultStatus: Int, senderVid: String) {
      this.resultStatus = resultStatus
      this.senderVid = senderVid
    }

    fun toJson(): JSONObject {
      val json = JSONObject()

      try {
        json.put("resultStatus", resultStatus)
        json.put("senderVid", senderVid)
      } catch (e: JSONException) {
        e.printStackTrace()
      }

      return json
    }

    override fun toString(): String {
      val sb = StringBuffer()
      return sb.append("AppInvitationSenderInfo ").append(toJson().toString()).append("\n").toString()
    }
  }

  /**
   * Wire names for engagement events, each prefixed "engagement_" except EVENT_TYPE, which is
   * "engagement" alone; no get lookup is defined.
   */
  enum class EngagementEventType(val value: String) {
    EVENT_TYPE(         "engagement"),
    PROMOTION_VIEW(     "engagement_promotion_view"),
    OFFERWALL_VIEW(     "engagement_offerwall_view"),
    USERACQUISTION(     "engagement_useracquistion"),
    COUPON(             "engagement_coupon"),
    AUTH_LOGIN_VIEW(    "engagement_login"),
    SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
    SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
    SOCIAL_PROFILE_VIEW("engagement_social_profile"),
    EVENT(              "engagement_event"),
    IAP_UPDATED(        "engagement_iapupdated"),
    IAP_PURCHASE(       "engagement_iappurchase"),
    IAP_PROMOTE(        "engagement_iappromote"),
    COMPANION(          "engagement_companion")
  }

  /**
   * The state paired with an EngagementEventType in each EngagementListener callback.
   */
  enum class EngagementEventState(val value: String) {
    BEGIN( "engagement_begin"),
    FINISH("engagement_finish"),
    START( "engagement_start"),
    END(   "engagement_end")
  }

  interface EngagementListener {
    /**
     * param is nullable, so events may carry no extra data.
     */
    fun onEngagement(
      result: ResultAPI,
      engagementEventType: EngagementEventType,
      engagementEventState: EngagementEventState,
      param: JSONObject?
    )
  }

  /**
   * Processes the URI.
   *
   * @param uri The uri string.
   * @return Boolean indicating whether the processing is successful or not.
   */
  fun processURI(uri: String): Boolean {
    // Returns PromotionImpl's Boolean unchanged after logging it.
    LoggerImpl.apiCalledLog(TAG, String.format("uri = %s", uri))

    val ret = PromotionImpl.processURI(uri)

    LoggerImpl.apiReturnLog(TAG, "return : $ret")

    return ret
  }

  /**
   * Shows the promotion view with given arguments.
   *
   *
   *
   * @param promotionType the type of the promotion view (bannerlegacy, banner, news or notice).
   * @param listener      the callback when this APIs complete job.
   */
  fun showPromotion(
    promotionType: PromotionViewType,
    isForced: Boolean,
    listener: PromotionViewListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The caller's isForced is passed on and the menu argument is null, unlike showNews.
    PromotionImpl.showPromotion(promotionType, isForced, null, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }
  fun showNews(menu: String, listener: PromotionViewListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("menu = $menu, listener = %s", listener))
    // Always shows NEWS with isForced set to true and passes the caller's menu.
    PromotionImpl.showPromotion(PromotionViewType.NEWS, true, menu, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Shows the custom contents with given arguments.
   *
   *
   *
   * @param promotionCustomType the type of the custom view (board, view, spot, etc).
   * @param contentsKey         the unique key of campaign.
   * @param listener            the callback when this APIs complete job.
   */
  fun showCustomContents(
    promotionCustomType: PromotionCustomType,
    contentsKey: String,
    listener: PromotionViewListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The third argument true is the only thing that sets this apart from
    // showCustomContentsOnGameWindow, which passes false.
    PromotionImpl.showCustomContents(promotionCustomType, contentsKey, true, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Shows the custom contents on the game window.
   *
   *
   *
   * @param promotionCustomType the type of the custom view (board, view, spot, etc).
   * @param contentsKey         the unique key of campaign.
   * @param listener            the callback when this APIs complete job.
   */
  fun showCustomContentsOnGameWindow(
    promotionCustomType: PromotionCustomType,
    contentsKey: String,
    listener: PromotionViewListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // Passes false where showCustomContents passes true; everything else is identical.
    PromotionImpl.showCustomContents(promotionCustomType, contentsKey, false, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the state of the offerwall.
   *
   *
   *
   * @return  OfferwallState
   */
  fun getOfferwallState(): OfferwallState {
    LoggerImpl.apiCalledLog(TAG, "")

    val ret: OfferwallState = PromotionImpl.getOfferwallState()

    // Logs the state's wire text, e.g. "enabled" for ENABLED.
    LoggerImpl.apiReturnLog(TAG, ret.value)

    return ret
  }

  /**
   * Show the offerwall.
   */
  fun showOfferwall(listener: PromotionViewListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The listener is handed to PromotionImpl unchanged.
    PromotionImpl.showOfferwall(listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Shows the native review.
   */
  fun showNativeReview() {
    LoggerImpl.apiCalledLog(TAG, "")
    // Takes no listener, unlike showReview, so the caller gets no result through this call.
    PromotionImpl.showNativeReview()
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Shows the in app review.
   */
  fun showReview(listener: PromotionViewListener) {
    LoggerImpl.apiCalledLog(TAG, "")
    // The call log here records an empty string and not the listener.
    PromotionImpl.showReview(listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Shows the exit popup
   */
  fun showExit(listener: PromotionViewListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The listener is handed to PromotionImpl unchanged.
    PromotionImpl.showExit(listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the viewinfo of promotion.
   *
   *
   *
   * @param content_key   the unique key of campaign.
   * @param listener      the callback when this APIs complete job.
   */
  fun getViewInfo(
    promotionCustomType: PromotionCustomType,
    content_key: String,
    listener: PromotionViewInfoListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The type and content_key are passed on unchanged; results come back through the listener.
    PromotionImpl.getViewInfo(promotionCustomType, content_key, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the badges of promotion.
   *
   *
   *
   * @param listener      the callback when this APIs complete job.
   */
  fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // Badges arrive through the listener as a nullable list of PromotionBadge.
    PromotionImpl.getBadgeInfo(listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the banner infos.
   *
   *
   * @param bannerType   the type of the banner (great, small or rolling).
   * @param campaignType the type of the campaign (all, event or notice).
   * @param listener      the callback when this APIs complete job.
   */
  fun getBannerInfo(
    campaignType: PromotionCampaignType,
    bannerType: PromotionBannerType,
    listener: PromotionBannerInfoListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The signature takes campaignType before bannerType, while the doc comment lists bannerType
    // first, so callers must follow the signature's order.
    PromotionImpl.getBannerInfo(campaignType, bannerType, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the banner infos with banner type and campaign type.
   *
   * @param campaignType The string of campaign type.
   * @param bannerType The string of banner type.
   * @param listener      the callback when this APIs complete job.
   * @see .getBannerInfo
   */
  fun getBannerInfoString(
    campaignType: String,
    bannerType: String,
    listener: PromotionBannerInfoListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // Passes the raw strings on unchanged, unlike getBannerInfo, which takes the enums.
    PromotionImpl.getBannerInfoString(campaignType, bannerType, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the app invitation information.
   *
   * @param listener The listener to get AppInvitationData.
   */
  fun getAppInvitationData(listener: AppInvitationDataListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // Data arrives later as a nullable AppInvitationData through the listener.
    PromotionImpl.getAppInvitationData(listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Gets the VID of user invited from this user.
   *
   * @param listener The listener to handle AppInvitationSenderInfo.
   */
  fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // The sender info arrives through the listener and may be null.
    PromotionImpl.getAppInvitationSenderInfo(listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Shows the social share dialog.
   *
   * @param inviteMessage Inviting message.
   * @param inviteLink The invite link to be shared.
   * @param listener The listener to get the share result(success, cancel or fail)
   */
  fun showUAShare(
    inviteMessage: String,
    inviteLink: String,
    listener: PromotionShareListener
  ) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // Message and link are passed on unchanged; the share outcome arrives through the listener.
    PromotionImpl.showUAShare(inviteMessage, inviteLink, listener)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Set the other additional infomations to clarify the exact position users engage the feature.
   *
   * @param additionalInfo An additional custom data.
   */
  fun setAdditionalInfo(additionalInfo: String) {
    // The formatted string is empty, so additionalInfo itself never appears in the call log.
    LoggerImpl.apiCalledLog(TAG, String.format(""))
    PromotionImpl.setAdditionalInfo(additionalInfo)
    LoggerImpl.apiReturnLog(TAG, "")
  }

  /**
   * Set engagement ready.
   *
   * @param bReady indicates whether engagment is ready or not
   * @return result of the request
   */
  fun setEngagementReady(bReady: Boolean): ResultAPI {
    LoggerImpl.apiCalledLog(TAG, String.format("bReady = %s", bReady))
    // The ResultAPI comes from PromotionImpl and is logged through string templating before being
    // returned.
    val result = PromotionImpl.setEngagementReady(bReady)
    LoggerImpl.apiReturnLog(TAG, "result : $result")
    return result
  }

  /**
   * Registers EngagementListener
   *
   * @param listener The listener to get EngagementEventType and EngagementEventState
   */
  fun setEngagementListener(listener: EngagementListener) {
    LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
    // Unlike the other calls, no return log is written after registering.
    PromotionImpl.setEngagementListener(listener)
  }

  /**
   * Refresh promotion data.
   *
   */
  fun updatePromotionData() {
    // Writes no call or return log; it only calls PromotionImpl.requestNavigation.
    PromotionImpl.requestNavigation()
  }
}
