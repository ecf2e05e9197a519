/*
 * Wraps the promotion engine reached through PromotionImpl.INSTANCE behind this module's own
 * enums, data classes and listener interfaces. Each public static method maps its arguments to the
 * com.galvivo.Promotion counterparts with private converters and calls the engine. An anonymous
 * adapter receives the engine's callback, converts the result into this module's types, and then
 * calls the caller's listener. Methods taking a view or custom type return early, with no
 * callback, when that type cannot be mapped. The wrapper methods keep no state of their own:
 * additional info and the logging flag live in the engine and Logger, and getAppInvitationData
 * swaps additional info in for one request and restores it afterwards.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;
import android.text.TextUtils;

import com.daldavel.module.view.util.PromotionUAShareDialog;
import com.prilerex.hivecore.Logger;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.DataModel;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper that converts this module's types to and from the com.galvivo.Promotion types and
 * forwards each call to PromotionImpl.INSTANCE.
 */
public class Promotion {
	/**
	 * Public tag for callers; LOG_TAG holds the same text and is the one this class passes to the
	 * engine logger.
	 */
	public final static String TAG = "HivePromotion";
	private static final String LOG_TAG = "HivePromotion";


	/**
	 * Indicated a type of view.
	 */
	public static enum PromotionViewType {
		BANNERLEGACY("bannerlegacy"),
		BANNER("banner"),
		NEWS("news"),
		NOTICE("notice");
		
		/**
		 * Wire string for each constant; get() looks constants up by this string.
		 */
		private String value;
		private PromotionViewType(String str) {
			this.value = str;
		}
		
		public String getValue() {
			return this.value;
		}
		
		/**
		 * Filled once from values() in the static block below, so get("news") returns NEWS while
		 * any other string, or null, returns null rather than throwing.
		 */
		private static Map<String, PromotionViewType> map = new HashMap<String, PromotionViewType>();
		static {
			// Runs after the constants exist, because enum constants are initialised before the
			// static fields and blocks declared after them.
			for(PromotionViewType type : PromotionViewType.values()) {
				map.put(type.getValue(), type);
			}
		}
		
		/**
		 * Lookup is case-sensitive: get("NEWS") returns null because only the lowercase strings
		 * are keys.
		 */
		public static PromotionViewType get(String str) {
			return map.get(str);
		}
	}
	
	/**
	 * Custom content kinds; getPromotionCustomType converts them to the engine's enum, and get()
	 * behaves like PromotionViewType.get.
	 */
	public static enum PromotionCustomType {
		VIEW("view"),
		BOARD("board"),
		SPOT("spot"),
		DIRECT("direct");
		
		private String value;
		private PromotionCustomType(String str) {
			this.value = str;
		}
		
		public String getValue() {
			return this.value;
		}
		
		private static Map<String, PromotionCustomType> map = new HashMap<String, PromotionCustomType>();
		static {
			for(PromotionCustomType type : PromotionCustomType.values()) {
				map.put(type.getValue(), type);
			}
		}
		
		/**
		 * Reverse of getValue for custom types; an unknown string gives null.
		 */
		public static PromotionCustomType get(String str) {
			return map.get(str);
		}
	}
	
	/**
	 * Each target carries two strings: getValue returns the first and getPromotionKey the second;
	 * unlike the other enums, no string lookup map is built here.
	 */
	public static enum PromotionBadgeTarget {
		NEWS("news","promotion.time_requested_new"),
		NOTICE("notice","promotion.time_requested_notice"),
		CUSTOMVIEW("customview","promotion.time_requested_customview"),
		CUSTOMBOARD("customboard","promotion.time_requested_customboard");
		
		private String value;
		private String mPmKey;
		private PromotionBadgeTarget(String str,String key) {
			this.value = str;
			this.mPmKey = key;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public String getPromotionKey() {
			return this.mPmKey;
		}
	}
	
	/**
	 * Returned by getOfferwallState; getOfferwallStateValue returns the matching lowercase string
	 * instead of the constant.
	 */
	public static enum OfferwallState {
		ENABLED("enabled"),
		DISABLED("disabled"),
		UNKNOWN("unknown");
		
		private String value;
		private OfferwallState(String str) {
			this.value = str;
		}
		
		public String getValue() {
			return this.value;
		}
	}
	
	/**
	 * Result kinds handed to PromotionViewListener; getPromotionViewResultType maps each engine
	 * result of the same name onto one of these six.
	 */
	public static enum PromotionViewResultType {
		OPENED,
		CLOSED,
		START_PLAYBACK,
		FINISH_PLAYBACK,
		NEED_TO_EXIT,
		GOBACK,
	}
	
	/**
	 * Codes run from 0 to 29 in declaration order, so getValue equals ordinal for every constant;
	 * inserting a constant anywhere but the end would break that match.
	 */
	public static enum PromotionWebviewNativeResult {
		NEWS_OPEN(0), NEWS_CLOSE(1),
		NOTICE_OPEN(2), NOTICE_CLOSE(3),
		BANNER_OPEN(4), BANNER_CLOSE(5),
		CUSTOM_VIEW_OPEN(6), CUSTOM_VIEW_CLOSE(7),
		CUSTOM_BOARD_OPEN(8), CUSTOM_BOARD_CLOSE(9),
		SPOT_OPEN(10), SPOT_CLOSE(11),
		DIRECT_OPEN(12), DIRECT_CLOSE(13),
		OFFERWALL_OPEN(14), OFFERWALL_CLOSE(15),
		REVIEW_OPEN(16), REVIEW_CLOSE(17),
		MORE_GAMES_OPEN(18), MORE_GAMES_CLOSE(19), MORE_GAMES_EXIT(20),
		START_PLAYBACK(21),
		FINISH_PLAYBACK(22),
		NEWS_GOBACK(23),
		NOTICE_GOBACK(24),
		CUSTOM_VIEW_GOBACK(25),
		CUSTOM_BOARD_GOBACK(26),
		SPOT_GOBACK(27),
		DIRECT_GOBACK(28),
		OFFERWALL_GOBACK(29);
		
		private int value;
		
		private PromotionWebviewNativeResult(int val) {
			setValue(val);
		}
		
		private void setValue(int val) {
			this.value = val;
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	/**
	 * Entry for getViewInfo results; getPromotionViewInfoList sets url to the engine's text or ""
	 * and postString to a parsed object or an empty one.
	 */
	public static class PromotionViewInfo extends DataModel {
		public String url;
		public JSONObject postString;
		
		public PromotionViewInfo (String url, JSONObject postString) {
			this.url = url;
			this.postString = postString;
		}
	}
	
	/**
	 * Built by getPromotionBadgeInfoList, which sets target for every entry and turns null or
	 * empty keys and types into empty strings.
	 */
	public static class PromotionBadge extends DataModel {
		public PromotionBadgeTarget target;  //NEWS,NOTICE,CUSTOMVIEW, CUSTOMBOARD
		public String contentsKey;
		public String badgeType;
		
		public PromotionBadge (){	}
		public PromotionBadge (PromotionBadgeTarget target, String contentsKey, String type) {
			this.target = target;
			this.contentsKey = contentsKey;
			this.badgeType = type;
		}
	}
	
	/**
	 * Invitation payload built field by field, from a JSON string, or by the getAppInvitationData
	 * converter near the end of the class.
	 */
	public static class AppInvitationData {		
		public byte[] qrcode;
		public String inviteCommonLink;
		public String inviteHivemsgLink;
		public String inviteFacebookLink;
		public String inviteMessage;
		/**
		 * Holds the raw input when built from a JSON string and the engine object's own JSON when
		 * built by the converter, so toJson can echo the source beside the flattened fields.
		 */
		public String originalJson;
		public AppInvitationCampaign[] eachCampaigns;
		public AppInvitationCampaign[] stageCampaigns;
		
		public AppInvitationData() {}
		
		public AppInvitationData(String inviteCommonLink, String inviteHivemsgLink, String inviteFacebookLink, String inviteMessage, byte[] qrCode, 
				AppInvitationCampaign[] eachCampaigns, AppInvitationCampaign[] stageCampaigns) 
		{
			this.qrcode = qrCode;
			this.inviteCommonLink = inviteCommonLink;
			this.inviteHivemsgLink = inviteHivemsgLink;
			this.inviteFacebookLink = inviteFacebookLink;
			this.inviteMessage = inviteMessage;
			this.eachCampaigns = eachCampaigns;
			this.stageCampaigns = stageCampaigns;
			this.originalJson = this.originalJson;
		}
		
		/**
		 * Expects invite_message, an invite_link object with qrcode, common, hivemsg and facebook,
		 * and a campaigns object with each and stage arrays; a null or empty string throws
		 * JSONException before any parsing.
		 */
		public AppInvitationData(String jsonString) throws JSONException {
			if(TextUtils.isEmpty(jsonString)) {
				throw new JSONException("jsonCampaignInfo is null");
			}
			
			this.originalJson =  jsonString;
			JSONObject json = new JSONObject(jsonString);
			this.inviteMessage = json.optString("invite_message");
			
			JSONObject invite_link_json = json.optJSONObject("invite_link");
			// The QR code arrives as hex text and is decoded to bytes; toJson encodes it back to
			// hex.
			this.qrcode =  hexToByteArray(invite_link_json.optString("qrcode"));
			this.inviteCommonLink = invite_link_json.optString("common");
			this.inviteHivemsgLink = invite_link_json.optString("hivemsg");
			this.inviteFacebookLink = invite_link_json.optString("facebook");
			
			JSONObject campaign_json = json.optJSONObject("campaigns");
			// Both arrays go through the same helper; a campaign's isEachCampaign flag comes from
			// whether it carries a goal key, not from which array held it.
			this.eachCampaigns = createCampaignList(campaign_json.optJSONArray("each"));
			this.stageCampaigns = createCampaignList(campaign_json.optJSONArray("stage"));
			
		}
		
		/**
		 * Rejects a missing array instead of returning an empty one, so a payload lacking each or
		 * stage fails the whole parse. Each element is turned back into text and parsed by the
		 * AppInvitationCampaign string constructor, so the same key handling applies as for a
		 * standalone campaign; an element that is not an object makes getJSONObject throw.
		 */
		AppInvitationCampaign[] createCampaignList(JSONArray arr) throws JSONException {			
			if(arr == null) {
				throw new JSONException("Invalid campaign list");
			}
			
			int size = arr.length();
			AppInvitationCampaign[] campaignList = new AppInvitationCampaign[size];
			
			for(int i=0; i<size; i++) {
				AppInvitationCampaign campaign = new AppInvitationCampaign(arr.getJSONObject(i).toString());
				campaignList[i] = campaign;
			}
			
			return campaignList;
		}
		
		/**
		 * Returns null for null or empty input. Odd-length input gets a leading zero so digits
		 * pair from the right: "abc" becomes "0abc" and decodes to the two bytes 0x0a and 0xbc.
		 */
		byte[] hexToByteArray(String byteArrayToString) { 
			if(byteArrayToString == null || byteArrayToString.length() == 0) 
				return null;

			if(byteArrayToString.length() % 2 != 0) { 
				byteArrayToString = "0" + byteArrayToString;
			}

			try {
				byte[] byte_array_result = new byte[byteArrayToString.length() / 2];

				for(int i = 0; i < byte_array_result.length; ++i) {
					// The high digit is shifted left four bits and the low digit added; for "bc",
					// 11<<4 is 176, which casts to byte -80, and adding 12 gives -68, the signed
					// form of 0xbc. The compound += narrows the sum back to byte.
					byte_array_result[i] = (byte) (Character.digit ( byteArrayToString.charAt ( 2 * i ), 16 ) << 4);
					byte_array_result[i] += (byte) Character.digit ( byteArrayToString.charAt ( 2 * i + 1 ), 16 );
				}

				return byte_array_result;
			} catch(Exception e) {
			}

			return null; 
		}
		
		/**
		 * Inverse of hexToByteArray, producing lowercase hex. Masking with 0xff turns -68 into
		 * 188, written as "bc"; values below 16 get a leading zero so 0x0a becomes "0a" and not
		 * "a". Null or empty input gives null, not an empty string.
		 */
		String byteArrayToHex(byte[] ba) {
			if(ba==null||ba.length ==0){
				return null;
			}
			
			try {
				StringBuffer sb = new StringBuffer();
				for(int i=0;i<ba.length;++i)
				{
					int var = ba[i] & 0xff;
					if(var<0x10){
						sb.append("0");
					}
					sb.append(Long.toString(ba[i]&0xff,16));
				}
				return sb.toString();
			} catch (Exception e) {
			}
			
			return null;
		}
		
		/**
		 * Writes camelCase keys that differ from the snake_case, nested keys the string
		 * constructor reads, so this output cannot be fed back into that constructor; originalJson
		 * carries the source for that. A put that throws is printed and the partly filled object
		 * is still returned. Null campaign arrays become empty JSON arrays, and passing null to
		 * JSONObject.put removes the key, so a null qrcode or link leaves its key out.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			
			try {
				json.put("inviteCommonLink", this.inviteCommonLink);
				json.put("inviteHivemsgLink", this.inviteHivemsgLink);
				json.put("inviteFacebookLink", this.inviteFacebookLink);
				json.put("inviteMessage", this.inviteMessage);
				json.put("qrcode", this.byteArrayToHex(this.qrcode));
				
				JSONArray each_json_array = new JSONArray();
				if (this.eachCampaigns != null) {
					for(AppInvitationCampaign campaign : this.eachCampaigns) {
						each_json_array.put(campaign.toJson());
					}
				}
				json.put("eachCampaigns", each_json_array);
				
				JSONArray stage_json_array = new JSONArray();
				if (this.stageCampaigns != null) {
					for(AppInvitationCampaign campaign : this.stageCampaigns) {
						stage_json_array.put(campaign.toJson());
					}
				}
				json.put("stageCampaigns", stage_json_array);
				json.put("originalJson", this.originalJson);
			}catch(JSONException e) {
				e.printStackTrace();
			}
			
			return json;
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(this.toJson().toString());
			return buf.toString();
		}
	}
	
	/**
	 * One invitation campaign; goalCount and goalTotal only carry meaning when isEachCampaign is
	 * true, which toJson checks before writing them.
	 */
	public static class AppInvitationCampaign {		
		public String title;
		public String description;
		public String imageUrl;
		public JSONObject item;
		public int count;
		public int limit;
		public int goalCount;
		public int goalTotal;
		public boolean isEachCampaign = false;

		public AppInvitationCampaign() {}
		
		public AppInvitationCampaign(String title, String description, String imageUrl, JSONObject item, 
				int count, int limit, int goalCount, int goalTotal) 
		{
			this.title = title;
			this.description = description;
			this.imageUrl = imageUrl;
			this.item = item;
			this.count = count;
			this.limit = limit;
			this.goalCount = goalCount;
			this.goalTotal = goalTotal;
		}
		
		
		/**
		 * Missing keys fall back to optString's empty string and optInt's 0. The presence of a
		 * goal key is what marks an each campaign; without it the goal fields stay 0 and
		 * isEachCampaign stays false.
		 */
		public AppInvitationCampaign(String jsonCampaignInfo) throws JSONException {
			if(TextUtils.isEmpty(jsonCampaignInfo)) {
				throw new JSONException("jsonCampaignInfo is null");
			}

			JSONObject json = new JSONObject(jsonCampaignInfo);
			this.title = json.optString("title");
			this.description = json.optString("description");
			this.imageUrl = json.optString("img");
			this.item = json.optJSONObject("item");
			this.count = json.optInt("count");
			this.limit = json.optInt("limit");
			
			if(json.has("goal")){
				this.goalCount = json.optJSONObject("goal").optInt("count");
				this.goalTotal = json.optJSONObject("goal").optInt("total");;
				this.isEachCampaign = true;
			}
		}

		/**
		 * Keys are camelCase and img is written back as imageUrl; goalCount and goalTotal appear
		 * only when isEachCampaign is set.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("title", this.title);
				json.put("description", this.description);
				json.put("imageUrl", this.imageUrl);
				json.put("item", this.item);
				json.put("count", this.count);
				json.put("limit", this.limit);
				if(this.isEachCampaign){
					json.put("goalCount", this.goalCount);
					json.put("goalTotal", this.goalTotal);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(this.toJson().toString());
			return buf.toString();
		}
	
	}
	
	/**
	 * Action listener for showing view.
	 */
	public interface PromotionViewListener {
		/**
		 * Called from the engine's callback with its ResultAPI passed on unchanged and the result
		 * type converted; that type is null if the engine sends a result this class does not map.
		 */
		void onPromotionView(ResultAPI rest,PromotionViewResultType prt);
	}
	
	/**
	 * Action listener for getting view info.
	 */
	public interface PromotionViewInfoListener {
		/**
		 * infoList is null when the engine delivered no list; otherwise it holds one entry per
		 * non-null engine entry.
		 */
		void onReceiveInfo(ResultAPI rest,ArrayList<PromotionViewInfo> infoList);
	}
	
	/**
	 * Action listener for getting badge info.
	 */
	public interface PromotionBadgeInfoListener {
		/**
		 * badgeInfoList is null when the engine delivered none, otherwise one converted badge per
		 * engine badge.
		 */
		void onReceiveInfo(ResultAPI rest, ArrayList<PromotionBadge> badgeInfoList);
	}

	/**
	 * @interface AppInvitationDataListener
	 * @brief Callback interface to receive app invitation data
	 */
	public interface AppInvitationDataListener {
		void onAppInvitationData(ResultAPI res, AppInvitationData AppInvitationData);
	}
	
	/**
	 * @interface PromotionShareListener
	 * @brief Callback interface to receive result of sharing
	 */
	public interface PromotionShareListener {
		void onPromotionShare(ResultAPI res);
	}

	/**
	 * Action listener for banner info data 
	 */
	public interface GetBannerInfoListener {
		/**
		 * bannerData is a JSON array string of the banners' original objects, or null when the
		 * engine returned no banners or an empty list.
		 */
		void onGetBannerInfoData(ResultAPI restAPI, String bannerData);
	}
	
	/**
	 * This is banner's info class 
	 *
	 */
	public static class BannerInfoData {
		/**
		 * Stays 0 when the source JSON has no pid or an empty one.
		 */
		public int pid = 0;
		public String imageUrl; //banner image
		public String linkUrl; //banner link
		public String displayStartDate; //display start date
		public String displayEndDate;
		public int utcStartDate; //utc start date
		public int utcEndDate;
		public String typeLink;
		public String typeBanner;
		public String interworkData;
		
		public BannerInfoData() {			
		}
		
		public BannerInfoData(int pid, String imageUrl, String linkUrl, String displayStartDate,
				String displayEndDate, int utcStartDate, int utcEndDate, String typeLink, String typeBanner, String interworkData) {
			this.pid = pid;
			this.imageUrl = imageUrl;
			this.linkUrl = linkUrl;
			this.displayStartDate = displayStartDate;
			this.displayEndDate = displayEndDate;
			this.utcStartDate = utcStartDate;
			this.utcEndDate = utcEndDate;
			this.typeLink = typeLink;
			this.typeBanner = typeBanner;
			this.interworkData = interworkData;
		}
		
		/**
		 * A null object leaves every field at its default. pid is read as text and parsed, so "12"
		 * gives 12; because it is the first step, a non-numeric pid throws NumberFormatException
		 * into the empty catch and every other field stays unset too. Missing text keys give empty
		 * strings and missing time keys give 0.
		 */
		public BannerInfoData(JSONObject jsonObject) {
			if(jsonObject == null) return;
			try {
				if(!TextUtils.isEmpty(jsonObject.optString("pid"))){
					this.pid = Integer.parseInt(jsonObject.optString("pid"));
				}
				this.imageUrl = jsonObject.optString("image");
				this.linkUrl = jsonObject.optString("link");
				this.displayStartDate = jsonObject.optString("start_date");
				this.displayEndDate = jsonObject.optString("end_date");
				this.utcStartDate = jsonObject.optInt("start_unixtimstamp");;
				this.utcEndDate = jsonObject.optInt("end_unixtimstamp");;
				this.typeLink = jsonObject.optString("type_link");
				this.typeBanner = jsonObject.optString("type_banner");
				this.interworkData = jsonObject.optString("interworkData");
			} catch (Exception e) {
			}
		}

		/**
		 * Writes camelCase keys such as imageUrl and linkUrl rather than the source keys, so the
		 * result does not round-trip through the JSON constructor; any failing put is swallowed
		 * and the partial object returned.
		 */
		public JSONObject toJSON(){
			JSONObject jsonData = new JSONObject();
			
			try {
				jsonData.put("pid", pid);
				jsonData.put("imageUrl",imageUrl);
				jsonData.put("linkUrl",linkUrl);
				jsonData.put("displayStartDate",displayStartDate);
				jsonData.put("displayEndDate",displayEndDate);
				jsonData.put("utcStartDate",utcStartDate);
				jsonData.put("utcEndDate",utcEndDate);
				jsonData.put("typeLink",typeLink);
				jsonData.put("typeBanner",typeBanner);
				jsonData.put("interworkData",interworkData);
			} catch (Exception e) {
			}
			
			return jsonData;
		}
		
	}

	/** Constructor. **/
	public Promotion() {}
	
	/**
	* @property initialize
	* @brief Initialize API of module. Has no effect.
	* @param pActivity
	* @return None
	*/
	public static void init(Activity pActivity) {}
	
	/**
	* @property setLogged
	* @brief Whether logging should assign or not
	* @param log
	* @return None
	*/
	public static void setLogged(boolean log) {
		// Logs through the engine logger first, then sets the enable flag held by Logger.INSTANCE.
		LoggerImpl.INSTANCE.i(LOG_TAG, "[setLogged]");
		Logger.INSTANCE.setLogEnable(log);
	}
	

	/**
	* @property showPromotion
	* @brief Show promotion view by viewType.
	
	* @param viewType. view type 'BANNERLEGACY' or 'BANNER' or 'NEWS' or 'NOTICE'
	* @param isShowBlankView. passed on to the promotion view
	* @param listener. callback listener
	* @return None
	*/
	public static void showPromotion(final PromotionViewType viewType, final Boolean isShowBlankView,
			String customVariable, final PromotionViewListener listener) {
		// A null or unmapped viewType returns here, so the listener receives no callback at all in
		// that case; the mapping runs again below to get the value that is passed on.
		if (getPromotionViewType(viewType) == null) {
			return;
		}

		// The adapter converts the engine's result type before forwarding; listener is called
		// without a null check, so it must be non-null.
		PromotionImpl.INSTANCE.showPromotion(getPromotionViewType(viewType), isShowBlankView, null,
				new com.galvivo.Promotion.PromotionViewListener() {

					@Override
					public void onPromotionView(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
						listener.onPromotionView(resultAPI,
								getPromotionViewResultType(promotionViewResultType));

					}
				});

	}

	/**
	 * @property showNews
	 * @brief Show news view.

	 * @param placementID. placement id
	 * @param listener. callback listener
	 * @return None
	 */
	public static void showNews(final String placementID, final PromotionViewListener listener) {

		// Always shows the NEWS view with the blank-view flag true, and passes placementID as the
		// third argument.
		PromotionImpl.INSTANCE.showPromotion(getPromotionViewType(PromotionViewType.NEWS), true,
				placementID, new com.galvivo.Promotion.PromotionViewListener() {

					@Override
					public void onPromotionView(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
						listener.onPromotionView(resultAPI,
								getPromotionViewResultType(promotionViewResultType));


					}
				});

	}

	/**
	 * Compares by identity one constant at a time; null or any unlisted constant returns null,
	 * which callers treat as a reason to stop.
	 */
	private static com.galvivo.Promotion.PromotionViewType getPromotionViewType(
			PromotionViewType viewType) {
		if (viewType == PromotionViewType.BANNERLEGACY) {
			return com.galvivo.Promotion.PromotionViewType.BANNERLEGACY;
		} else if (viewType == PromotionViewType.BANNER) {
			return com.galvivo.Promotion.PromotionViewType.BANNER;
		} else if (viewType == PromotionViewType.NEWS) {
			return com.galvivo.Promotion.PromotionViewType.NEWS;
		} else if (viewType == PromotionViewType.NOTICE) {
			return com.galvivo.Promotion.PromotionViewType.NOTICE;
		} else {
			return null;
		}
	}

	/**
	 * Same pattern in the other direction; an engine result outside these six becomes null and is
	 * still handed to the listener.
	 */
	private static PromotionViewResultType getPromotionViewResultType(
			com.galvivo.Promotion.PromotionViewResultType result) {
		if (result == com.galvivo.Promotion.PromotionViewResultType.OPENED) {
			return PromotionViewResultType.OPENED;
		} else if (result == com.galvivo.Promotion.PromotionViewResultType.CLOSED) {
			return PromotionViewResultType.CLOSED;
		} else if (result == com.galvivo.Promotion.PromotionViewResultType.START_PLAYBACK) {
			return PromotionViewResultType.START_PLAYBACK;
		} else if (result == com.galvivo.Promotion.PromotionViewResultType.FINISH_PLAYBACK) {
			return PromotionViewResultType.FINISH_PLAYBACK;
		} else if (result == com.galvivo.Promotion.PromotionViewResultType.NEED_TO_EXIT) {
			return PromotionViewResultType.NEED_TO_EXIT;
		} else if (result == com.galvivo.Promotion.PromotionViewResultType.GOBACK) {
			return PromotionViewResultType.GOBACK;
		} else {
			return null;
		}
	}

	/**
	 * @property showCustomContents
	 * @brief Show custom view by promotion custom type. 
	 * @param customType. custom type 'VIEW' or 'BOARD' or 'SPOT' or 'DIRECT'
	 * @param customValue. custom value
	 * @param customVariable. user params
	 * @param facebookRequestId. facebook request id
	 * @param listener. callback listener
	 * @return None
	 */
	public static void showCustomContents(final PromotionCustomType customType, final String customValue, final String customVariable,
			String facebookRequestId, final PromotionViewListener listener) {

		// Same early return as showPromotion when customType cannot be mapped, so no callback
		// follows.
		if (getPromotionCustomType(customType) == null) {
			return;
		}

		// The third argument is true here and in the four-argument overload, and false in
		// showCustomContentsOnGameWindow; that flag is the only difference between these paths.
		PromotionImpl.INSTANCE.showCustomContents(getPromotionCustomType(customType),
				customValue, true, new com.galvivo.Promotion.PromotionViewListener() {

					@Override
					public void onPromotionView(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {

						listener.onPromotionView(resultAPI,
								getPromotionViewResultType(promotionViewResultType));

					}
				});

	}

	/**
	 * Custom-type counterpart of getPromotionViewType; null in gives null out.
	 */
	private static com.galvivo.Promotion.PromotionCustomType getPromotionCustomType(
			PromotionCustomType customType) {
		if (customType == PromotionCustomType.VIEW) {
			return com.galvivo.Promotion.PromotionCustomType.VIEW;
		} else if (customType == PromotionCustomType.BOARD) {
			return com.galvivo.Promotion.PromotionCustomType.BOARD;
		} else if (customType == PromotionCustomType.SPOT) {
			return com.galvivo.Promotion.PromotionCustomType.SPOT;
		} else if (customType == PromotionCustomType.DIRECT) {
			return com.galvivo.Promotion.PromotionCustomType.DIRECT;
		} else {
			return null;
		}

	}
	
	/**
	 * Same engine call as the five-argument overload, for callers without facebookRequestId.
	 */
	public static void showCustomContents(final PromotionCustomType customType, final String customValue, final String customVariable, 
			final PromotionViewListener listener)
	{
		if (getPromotionCustomType(customType) == null) {
			return;
		}

		PromotionImpl.INSTANCE.showCustomContents(getPromotionCustomType(customType),
				customValue, true, new com.galvivo.Promotion.PromotionViewListener() {

					@Override
					public void onPromotionView(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {

						listener.onPromotionView(resultAPI,
								getPromotionViewResultType(promotionViewResultType));

					}
				});
	}

	/**
	 * @property showCustomContentsOnGameWindow
	 * @brief Show custom view by promotion custom type on game window. 
	 * @param customType. custom type 'VIEW' or 'BOARD' or 'SPOT' or 'DIRECT'
	 * @param customValue. custom value
	 * @param customVariable. user params
	 * @param listener. callback listener
	 * @return None
	 */
	public static void showCustomContentsOnGameWindow(final PromotionCustomType customType, final String customValue, final String customVariable,
			final PromotionViewListener listener) {
		if (getPromotionCustomType(customType) == null) {
			return;
		}

		// false here, where the other showCustomContents paths pass true.
		PromotionImpl.INSTANCE.showCustomContents(getPromotionCustomType(customType),
				customValue, false, new com.galvivo.Promotion.PromotionViewListener() {

					@Override
					public void onPromotionView(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {

						listener.onPromotionView(resultAPI,
								getPromotionViewResultType(promotionViewResultType));

					}
				});

	}

	/**
	 * Asks the engine up to twice, once per comparison; anything other than ENABLED or DISABLED,
	 * including null, becomes UNKNOWN.
	 */
	public static OfferwallState getOfferwallState() {
		if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.ENABLED) {
			return OfferwallState.ENABLED;
		} else if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.DISABLED) {
			return OfferwallState.DISABLED;
		} else {
			return OfferwallState.UNKNOWN;
		}
	}

	/**
	 * @property getOfferwallStateValue
	 * @brief Returns a string that expresses the state of current Offerwall. 
	 * @param none
	 * @return OfferwallState. ("enabled" / "disabled" / "unknown")
	 */
	public static String getOfferwallStateValue() {
		// Same mapping as getOfferwallState but returns the constant's string, so a disabled
		// offerwall yields "disabled".
		if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.ENABLED) {
			return OfferwallState.ENABLED.getValue();
		} else if (PromotionImpl.INSTANCE.getOfferwallState() == com.galvivo.Promotion.OfferwallState.DISABLED) {
			return OfferwallState.DISABLED.getValue();
		} else {
			return OfferwallState.UNKNOWN.getValue();
		}
	}

	/**
	 * @property showOfferwall
	 * @brief Show offerwall. 
	 * @param customValue. custom value
	 * @param customVariable. user params
	 * @param listener. callback listener
	 * @return None
	 */
	public static void showOfferwall(final String customValue, final String customVariable, final PromotionViewListener listener) {
		// Results reach listener only after getPromotionViewResultType has converted them.
		PromotionImpl.INSTANCE.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {

			@Override
			public void onPromotionView(
					@NotNull com.galvivo.ResultAPI resultAPI,
					@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {

				listener.onPromotionView(resultAPI,
						getPromotionViewResultType(promotionViewResultType));

			}
		});
	}
	
	/** @property showOfferwall
	* @brief Show offerwall.
	* @param customValue. custom value
	* @param listener. callback listener
	* @return None
	*/ 
	public static void showOfferwall(final String customValue, final PromotionViewListener listener) {
		PromotionImpl.INSTANCE.showOfferwall(new com.galvivo.Promotion.PromotionViewListener() {
	
			@Override
			public void onPromotionView(
					@NotNull com.galvivo.ResultAPI resultAPI,
					@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {
	
				listener.onPromotionView(resultAPI,
						getPromotionViewResultType(promotionViewResultType));
	
			}
		});
	}

	/**
	 * @property showReview
	 * @brief Show review. 
	 * @param customValue. custom value
	 * @param listener. callback listener
	 * @return None
	 */
	public static void showReview(final String customValue, final PromotionViewListener listener) {
		PromotionImpl.INSTANCE.showReview(new com.galvivo.Promotion.PromotionViewListener() {

			@Override
			public void onPromotionView(
					@NotNull com.galvivo.ResultAPI resultAPI,
					@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {

				listener.onPromotionView(resultAPI,
						getPromotionViewResultType(promotionViewResultType));

			}
		});
	}

	/**
	 * @property showNativeReview
	 * @brief Show native review popup. 
	 * @param customValue. custom value
	 * @param listener. not called
	 * @return None
	 */
	public static void showNativeReview(final String customValue,
			final PromotionViewListener listener) {
		PromotionImpl.INSTANCE.showNativeReview();
	}

	/**
	 * @property showExit
	 * @brief Show exit. 
	 * @param customValue
	 * @param listener
	 * @return None
	 */
	public static void showExit(final String customValue, final PromotionViewListener listener) {
		PromotionImpl.INSTANCE.showExit(new com.galvivo.Promotion.PromotionViewListener() {

			@Override
			public void onPromotionView(
					@NotNull com.galvivo.ResultAPI resultAPI,
					@NotNull com.galvivo.Promotion.PromotionViewResultType promotionViewResultType) {

				listener.onPromotionView(resultAPI,
						getPromotionViewResultType(promotionViewResultType));

			}
		});
	}

	/**
	 * @property getViewInfo
	 * @brief Get view info(url, postString) for specific promotion custom type.
	 * @param customType. custom type
	 * @param customValue. custom value
	 * @param listener. callback listener
	 * @return None
	 */
	public static void getViewInfo(final PromotionCustomType customType, final String customValue,
			final String customVariable, final PromotionViewInfoListener listener) {
		// An unmapped customType returns with no callback, as in the show methods.
		if (getPromotionCustomType(customType) == null) {
			return;
		}

		PromotionImpl.INSTANCE.getViewInfo(getPromotionCustomType(customType), customValue,
				new com.galvivo.Promotion.PromotionViewInfoListener() {

					@Override
					public void onReceiveInfo(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@Nullable ArrayList<com.galvivo.Promotion.PromotionViewInfo> infoList) {

						// A null engine list is passed on as null by the converter.
						listener.onReceiveInfo(resultAPI, getPromotionViewInfoList(infoList));

					}
				});

	}

	/**
	 * Copies each non-null engine entry into a new PromotionViewInfo; null entries are dropped, so
	 * three entries with one null give a list of two. A null list returns null rather than an
	 * empty list.
	 */
	private static ArrayList<PromotionViewInfo> getPromotionViewInfoList(
			ArrayList<com.galvivo.Promotion.PromotionViewInfo> list) {
		if (list != null) {
			ArrayList<PromotionViewInfo> promotionViewInfoList = new ArrayList<Promotion.PromotionViewInfo>();
			for (int i = 0; i < list.size(); i++) {
				// Starts with url "" and a null postString; both are replaced below for every
				// entry that is kept.
				PromotionViewInfo info = new PromotionViewInfo("", null);
				if (list.get(i) != null) {
					if (!TextUtils.isEmpty(list.get(i).getUrl())) {
						info.url = list.get(i).getUrl();
					} else {
						info.url = "";
					}
					// Text that fails to parse lands in the catch and becomes an empty object, so
					// postString is never null in the output.
					try {
						info.postString = new JSONObject(list.get(i).getPostString());
					} catch (Exception e) {
						info.postString = new JSONObject();
					}

					promotionViewInfoList.add(info);
				}
			}

			return promotionViewInfoList;
		} else {
			return null;
		}
	}

	/**
	 * @property getBadgeInfo
	 * @brief Get badge information. 
	 * @param customValue. custom value
	 * @param listener. callback listener
	 * @return None
	 */
	public static void getBadgeInfo(final String customValue, final PromotionBadgeInfoListener listener) {
		// The engine's list is converted before the listener sees it; a null list stays null.
		PromotionImpl.INSTANCE.getBadgeInfo(new com.galvivo.Promotion.PromotionBadgeInfoListener() {

			@Override
			public void onReceiveInfo(
					@NotNull com.galvivo.ResultAPI resultAPI,
					@Nullable ArrayList<com.galvivo.Promotion.PromotionBadge> badgeInfoList) {

				listener.onReceiveInfo(resultAPI, getPromotionBadgeInfoList(badgeInfoList));

			}
		});
	}

	/**
	 * A target that is not NEWS, NOTICE or CUSTOMVIEW, including null, falls through to
	 * CUSTOMBOARD, so every output entry has a target. Null or empty contents keys and badge types
	 * become empty strings, and a null list returns null.
	 */
	private static ArrayList<PromotionBadge> getPromotionBadgeInfoList(
			ArrayList<com.galvivo.Promotion.PromotionBadge> list) {
		if (list != null) {
			ArrayList<PromotionBadge> promotionBadgeInfoList = new ArrayList<Promotion.PromotionBadge>();
			for (int i = 0; i < list.size(); i++) {
				PromotionBadge info = new PromotionBadge();
				if (list.get(i).getTarget() == com.galvivo.Promotion.PromotionBadgeTarget.NEWS) {
					info.target = PromotionBadgeTarget.NEWS;
				} else if (list.get(i).getTarget() == com.galvivo.Promotion.PromotionBadgeTarget.NOTICE) {
					info.target = PromotionBadgeTarget.NOTICE;
				} else if (list.get(i).getTarget() == com.galvivo.Promotion.PromotionBadgeTarget.CUSTOMVIEW) {
					info.target = PromotionBadgeTarget.CUSTOMVIEW;
				} else {
					info.target = PromotionBadgeTarget.CUSTOMBOARD;
				}

				if (!TextUtils.isEmpty(list.get(i).getContentsKey())) {
					info.contentsKey = list.get(i).getContentsKey();
				} else {
					info.contentsKey = "";
				}
				if (!TextUtils.isEmpty(list.get(i).getBadgeType())) {
					info.badgeType = list.get(i).getBadgeType();
				} else {
					info.badgeType = "";
				}

				promotionBadgeInfoList.add(info);
			}

			return promotionBadgeInfoList;

		} else {
			return null;
		}
	}

	/**
	 * @property getAppInvitationData
	 * @brief Get App Invitation Data. 
	 * @param customValue. custom value
	 * @param additionalInfo. additional information used for this request only
	 * @param listener. callback listener
	 * @return None
	 */
	public static void getAppInvitationData(final String customValue, final String additionalInfo,
			final AppInvitationDataListener listener) {
		// The current value is captured first so it can be written back once the response arrives.
		final String oriAdditionalInfo = getAdditionalInfo();
		// A null or empty override leaves the current value in place; the restore in the callback
		// then writes back the same value.
		if (!TextUtils.isEmpty(additionalInfo)) {
			setAdditionalInfo(additionalInfo);
		}

		PromotionImpl.INSTANCE.getAppInvitationData(new com.galvivo.Promotion.AppInvitationDataListener() {

			@Override
			public void onAppInvitationData(@NotNull com.galvivo.ResultAPI resultAPI,
					@Nullable com.galvivo.Promotion.AppInvitationData data) {

				// The listener runs before the restore, so code inside it still sees the override;
				// any call made between the request and this callback sees it as well.
				listener.onAppInvitationData(resultAPI, getAppInvitationData(data));
				setAdditionalInfo(oriAdditionalInfo);
			}
		});

	}

	/**
	 * Copies engine data field by field. A missing or empty campaign list leaves that array null
	 * rather than empty, and toJson later writes null arrays as empty JSON arrays. Only title,
	 * description, imageUrl, item, count and limit are copied per campaign, so goalCount,
	 * goalTotal and isEachCampaign keep their defaults and campaign toJson leaves out the goal
	 * keys.
	 */
	private static AppInvitationData getAppInvitationData(com.galvivo.Promotion.AppInvitationData data) {
		if (data != null) {
			AppInvitationData appInvitationData = new AppInvitationData();

			appInvitationData.qrcode = data.getQrcode();
			appInvitationData.inviteCommonLink = data.getInviteCommonLink();
			appInvitationData.inviteHivemsgLink = data.getInviteHivemsgLink();
			appInvitationData.inviteFacebookLink = data.getInviteFacebookLink();
			appInvitationData.inviteMessage = data.getInviteMessage();

			if (data.getEachCampaignList() != null && data.getEachCampaignList().size() > 0) {
				AppInvitationCampaign[] eachCampaign = new AppInvitationCampaign[data
						.getEachCampaignList().size()];
				for (int i = 0; i < data.getEachCampaignList().size(); i++) {
					eachCampaign[i] = new AppInvitationCampaign();
					eachCampaign[i].title = data.getEachCampaignList().get(i).getTitle();
					eachCampaign[i].description = data.getEachCampaignList().get(i)
							.getDescription();
					eachCampaign[i].imageUrl = data.getEachCampaignList().get(i).getImageUrl();
					eachCampaign[i].item = data.getEachCampaignList().get(i).getItem();
					eachCampaign[i].count = data.getEachCampaignList().get(i).getCount();
					eachCampaign[i].limit = data.getEachCampaignList().get(i).getLimit();
				}
				appInvitationData.eachCampaigns = eachCampaign;
			}
			
			
			// Same copy as the each list, applied to the stage campaigns.
			if (data.getStageCampaignList() != null && data.getStageCampaignList().size() > 0) {
				AppInvitationCampaign[] stageCampaign = new AppInvitationCampaign[data
						.getStageCampaignList().size()];
				for (int i = 0; i < data.getStageCampaignList().size(); i++) {
					stageCampaign[i] = new AppInvitationCampaign();
					stageCampaign[i].title = data.getStageCampaignList().get(i).getTitle();
					stageCampaign[i].description = data.getStageCampaignList().get(i)
							.getDescription();
					stageCampaign[i].imageUrl = data.getStageCampaignList().get(i).getImageUrl();
					stageCampaign[i].item = data.getStageCampaignList().get(i).getItem();
					stageCampaign[i].count = data.getStageCampaignList().get(i).getCount();
					stageCampaign[i].limit = data.getStageCampaignList().get(i).getLimit();
				}
				appInvitationData.stageCampaigns = stageCampaign;
			}
			
			// Set from the engine object's own toJson, so its layout follows that object rather
			// than the snake_case input the string constructor reads.
			appInvitationData.originalJson = data.toJson().toString();
			
			return appInvitationData;

		} else {
			return null;
		}
	}
	
	/**
	 * @property showUAShare
	 * @brief Show platform standard content sharing view. 
	 * @param message. share message
	 * @param link. share link
	 * @param listener. callback listener
	 * @return None
	 */
    public static void showUAShare(String message, String link, final PromotionShareListener listener)
    {
    	// The engine result is passed on unchanged; only the listener type differs from the
    	// overload below.
    	PromotionImpl.INSTANCE.showUAShare(message, link, new com.galvivo.Promotion.PromotionShareListener()
		{
			@Override
    		public void onPromotionShare(@NotNull com.galvivo.ResultAPI result) 
			{
				listener.onPromotionShare(result);
    		}
		});
    }
    
    /**
	 * @property showUAShare
	 * @brief Show platform standard content sharing view. 
	 * @param message. share message
	 * @param link. share link
	 * @param listener. callback listener
	 * @return None
	 */
    public static void showUAShare(String message, String link,
			final PromotionUAShareDialog.PromotionShareListener listener)
	{
		// Same engine call, reporting to the listener type declared by PromotionUAShareDialog.
		PromotionImpl.INSTANCE.showUAShare(message, link, new com.galvivo.Promotion.PromotionShareListener()
		{
			@Override
			public void onPromotionShare(@NotNull com.galvivo.ResultAPI result) 
			{
				listener.onPromotionShare(result);
			}
		});
	}
    
    
    /**
	 * @property setAdditionalInfo
	 * @brief Set additional information. 
	 * @param additionalInfo. additional information
	 * @return None
	 */
	public static void setAdditionalInfo(String additionalInfo)
    {
    	// The value lives in the engine; getAppInvitationData swaps it for one request through
    	// this setter and getAdditionalInfo.
    	PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
    }
	
	public static String getAdditionalInfo(){
    	return PromotionImpl.INSTANCE.getAdditionalInfo();
    }
	
	/**
	 * @property getBannerInfo
	 * @brief Get banner info 
	 * @param listener onGetBannerInfoData is invoked
	 * @return None
	 */
	public static void getBannerInfo(final String variable1, String keyName, String variable2, final GetBannerInfoListener listener) {
		// variable1 and keyName go to the engine's banner request; banners come back as objects
		// and getBannerData joins them into one JSON array string.
		PromotionImpl.INSTANCE.getBannerInfoString(variable1, keyName, 
				new com.galvivo.Promotion.PromotionBannerInfoListener() {
					
					@Override
					public void onReceiveInfo(
							@NotNull com.galvivo.ResultAPI resultAPI,
							@Nullable ArrayList<com.galvivo.Promotion.PromotionBanner> bannerList) {
						
						listener.onGetBannerInfoData(resultAPI, getBannerData(bannerList));
					}
				});
	}
	
	
	
	/**
	 * Puts each banner's getOriginBannerJsonObj into a JSONArray in list order, so two banners
	 * give a string of the form [{...},{...}]. A null or empty list returns null, not "[]".
	 */
	private static String getBannerData(
			ArrayList<com.galvivo.Promotion.PromotionBanner> bannerList) {
		
		if (bannerList != null && bannerList.size() > 0) {
			
			JSONArray jsonArray = new JSONArray();
			
			for (int i = 0; i < bannerList.size(); i++) {
				JSONObject obj =  new JSONObject();
				obj = bannerList.get(i).getOriginBannerJsonObj();
				jsonArray.put(obj);
			}
			
			return jsonArray.toString();
			
		} else {
			return null;
		}
		
	}

	/**
	 * @property getVersion
	 * @brief Get version of module
	 * @param none
	 * @return String
	 */
	public static String getVersion() {
		// Reads the version from the engine's configuration object, not from this class.
		return ConfigurationImpl.INSTANCE.getModuleVersion();
	}
	
	/**
	 * @property updatePromotionData
	 * @brief Request promotion navigation data again
	 */
	public static void updatePromotionData() {
		// Asks the engine to request navigation data again; this call takes no listener and
		// reports no result.
		PromotionImpl.INSTANCE.requestNavigation();
	}
	
}
