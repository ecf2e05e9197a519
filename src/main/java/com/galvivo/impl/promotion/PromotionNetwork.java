/*
 * Builds JSON request bodies for the promotion server, posts them to endpoints under the
 * NEW_PROMOTION base URL, and parses the replies into plain result objects. Every api method fills
 * a small endpoint-specific object, passes it to generateRequestObject to wrap it beside shared
 * "user" and "game" sections, then sends the string through a new HttpClient with the caller's
 * listener. The static additionalInfo value, set from outside, is copied into every body's game
 * section. The nested Response classes each take the raw response text and read fields into public
 * members, keeping their defaults for whatever cannot be read.
 */
package com.galvivo.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Promotion;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Promotion 관련한 API 통신 담당함.
public class PromotionNetwork
{
	// 항상 같은 Instance 를 반환함.
	public static PromotionNetwork getInstance()
	{
		return promotionNetwork;
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static PromotionNetwork promotionNetwork = new PromotionNetwork();

	private PromotionNetwork()
	{

	}

	// 각 API가 필요한 기본적인 Json 정보처리 및 JSON구조 생성.
	// Promotion 네트워크에 공통적으로 필요한 정보들을 포함하는 JSONObject 생성.
	// 파라메타로 특정 Promotion에 대한것만 주하면 됨.(jsonObjPromotion) 해당 내용을 포함하여 리턴.
	public JSONObject generateRequestObject(JSONObject jsonObjPromotion)
	{
		Context context = Configuration.getContext();
		// The outer object gets its keys only at the end of the try block, so a JSONException in
		// any earlier step returns an empty object rather than a partial one.
		JSONObject param = new JSONObject();

		try
		{
			JSONObjectCI paramUser = new JSONObjectCI();			// uid가 paramUser에 들어있음.

			// uid정보채우기
			Auth.Account account = Auth.getAccount();
			paramUser.put("uid", account != null ? account.uid : null);

			// vid 정보 채우기. 값이 없으면 기본값으로 채운다.
			paramUser.put(new JSONObjectCI.KEY[] { JSONObjectCI.KEY.VID });
			// Runs after the VID key has been requested through the KEY array; the fallback pair
			// is written only when that left the value empty, so "vid_type" appears only in the
			// fallback case.
			if (TextUtils.isEmpty(paramUser.optString(JSONObjectCI.KEY.VID.getValue())))
			{
				paramUser.put(JSONObjectCI.KEY.VID.getValue(), "-703");
				paramUser.put("vid_type", "v1");
			}

			String gameServerId = ConfigurationImpl.getInstance().getServerId();
			// A null server id becomes "", so "world" is always written as a string.
			if (gameServerId == null)
			{
				gameServerId = "";
			}
			paramUser.put("world", gameServerId);

			// HiveSDK 내부적으로 사용하는 did 정보 채우기.
			if (!Property.getInstance().isLoaded())
			{
				// Properties are loaded on first use so the "auth.did" lookup below has data to
				// read.
				Property.getInstance().loadProperties(context);
			}
			String did = Property.getInstance().getValue("auth.did");
			paramUser.put("did", did);

			// Android API 로 부터 제공되는 mac, imei 등 정보 채우기
			paramUser.put("mac", Android.getMacAddress(context));
			paramUser.put("mcc", Android.getMobileCountryCode(context));
			paramUser.put("advertising_id", Android.getAdvertisingId());
			// The boolean is sent as 1 or 0, not as true or false.
			paramUser.put("is_limit_ad_tracking", Android.getIsLimitAdTracking() ? 1 : 0);
			paramUser.put("imei", Android.getDeviceID(context));
			// checkNull turns an empty country or the text "null" into JSON null.
			paramUser.put("country", checkNull(Android.getCountry()));

			// 디바이스 디스플레이 크기
			Point size = Android.getDisplaySize(context);
			// Width and height are sent as strings, for example "1080", not as numbers.
			paramUser.put("width", String.valueOf(size.x));
			paramUser.put("height", String.valueOf(size.y));

			paramUser.put("device", Android.getDeviceModel());
			paramUser.put("os_version", Android.getOSVersion());

			// game 데이터 포멧을 채움.
			JSONObject paramGame = new JSONObject();				// gameinfo 파라미터가 여기에 들어 있음.
			paramGame.put("appid", Configuration.getAppId());
			paramGame.put("app_version", Android.getAppVersion(context));
			paramGame.put("app_versioncode", Android.getAppVersionCode(context));
			// JSONObject.NULL is used because org.json's put with a plain null removes the key,
			// while this keeps "lib_version": null in the body.
			paramGame.put("lib_version", JSONObject.NULL);
			// sdk_version 은 user 쪽에서 game 쪽으로 옮긴다.
			paramGame.put("sdk_version", paramUser.get("sdk_version"));
			paramUser.remove("sdk_version");
			// getAddtionalInfo never returns null, so "additionalinfo" is always present, at least
			// as "".
			paramGame.put("additionalinfo", getAddtionalInfo());

			// user 와 game 을 param 데이터 포멧안에 담음
			param.put("user", paramUser);
			param.put("game", paramGame);

			// promotion request마다 필요한 제각각인 정보들을 여기에 포함함.
			// 샘플 내용은 다음과 같다.
			// param(부모object): {user, game, promotion(여기)} 이런식으로 들어감.
			// promotion = {forced,on,content_key:captain} 이런식으로.
			param.put("promotion", jsonObjPromotion);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// When jsonObjPromotion is null, org.json's put removes the key, so the body has only
		// "user" and "game".
		return param;
	}


	// 새로운 Promotion 번들을 보기 위한 데가 init.
	public void apiInit(String content_key, Promotion.PromotionWebviewType type_webview, Boolean forced,
			HttpClient.HttpRequestListener listener)
	{
		// Passes a null deeplink, which leaves "deeplink" out of the promotion object.
		apiInit(content_key, type_webview, forced, null, listener);
	}

	// Deeplink 정보를 포함하는 버전.
	// 이 API를 통해 받아온 응답에서, URL을 집어넣어서 해당 URL을 웹뷰로 표시해 주면 된다.
	public void apiInit(String content_key, Promotion.PromotionWebviewType type_webview, Boolean forced,
			JSONObject argDeeplinkJsonObj, HttpClient.HttpRequestListener listener)
	{
		JSONObject jsonObjPromotion = new JSONObject();
		JSONObject jsonDeeplink = argDeeplinkJsonObj;

		// Promotion 관련 body를 생성.
		try
		{
			// type_webview must be non-null and forced is unboxed, so a null in either throws
			// before any request is made.
			jsonObjPromotion.put("content_key", content_key);
			// Init requests always send pid 0; other endpoints send a real pid.
			jsonObjPromotion.put("pid", 0);
			jsonObjPromotion.put("type_webview", type_webview.getValue());
			// true becomes "on" and false becomes "off".
			jsonObjPromotion.put("forced", forced ? "on" : "off");
			jsonObjPromotion.put("deeplink", jsonDeeplink);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		// Promotion JSON outer와 Promotion 정보를 합친다.
		JSONObject param = generateRequestObject(jsonObjPromotion);

		// 통신에 사용할 String 정보 생성.
		String requestJson = param.toString();
		// The endpoint is the NEW_PROMOTION base URL with "/api/init" appended; the listener goes
		// to the client together with the serialized body.
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/init");
		httpClient.requestHttp(requestJson, listener);
	}

	// 평점주기 정보 가져오는 api
	public void apiReview(HttpClient.HttpRequestListener listener)
	{
		// No endpoint-specific fields, so the body holds only the shared sections.
		JSONObject param = generateRequestObject(null);						// 특정 promotion정보가 없는 안체로 base json을 가져온다.
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review");
		httpClient.requestHttp(requestJson, listener);
	}

	// Review 버튼을 클릭했다면 이쪽으로 가면 된다.
	public void apiReviewClick(String userSelected, HttpClient.HttpRequestListener listener)
	{
		JSONObject jsonObjPromotion = new JSONObject();
		try
		{
			//next, no, ok
			jsonObjPromotion.put("type_button", userSelected);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/review/click");
		httpClient.requestHttp(requestJson, listener);


		// The analytics event is sent right after the request is issued, without waiting for or
		// checking the server reply.
		AnalyticsImpl.getInstance().sendReviewClick(userSelected);
	}

	// more game 정보 가져오는 api
	public void apiMoregames(HttpClient.HttpRequestListener listener)
	{
		JSONObject param = generateRequestObject(null);						// 특정 promotion정보가 없는 안체로 base json을 가져온다.
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames");
		httpClient.requestHttp(requestJson, listener);
	}

	// More Game 선택버튼 Click.
	public void apiMoregamesClick(String userSelected, HttpClient.HttpRequestListener listener)
	{
		JSONObject jsonObjPromotion = new JSONObject();
		try
		{
			// The button value from the caller is sent as given.
			jsonObjPromotion.put("type_button", userSelected);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/api/moregames/click");
		httpClient.requestHttp(requestJson, listener);
	}

	// Video End
	public void apiVideoEnd(int pid, HttpClient.HttpRequestListener listener)
	{
		JSONObject jsonObjPromotion = new JSONObject();
		try
		{
			// pid names the promotion whose video ended.
			jsonObjPromotion.put("pid", pid);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/video/end");
		httpClient.requestHttp(requestJson, listener);
	}

	// Video Close
	public void apiVideoClose(int pid, String type, String errorMessage, int runtime, HttpClient.HttpRequestListener listener)
	{
		JSONObject jsonObjPromotion = new JSONObject();
		try
		{
			jsonObjPromotion.put("pid", pid);
			// type, errorMessage and runtime go into the body as given; a null type or message
			// removes that key under org.json's put.
			jsonObjPromotion.put("type_video_close", type);
			jsonObjPromotion.put("message", errorMessage);
			jsonObjPromotion.put("runtime", runtime);

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		JSONObject param = generateRequestObject(jsonObjPromotion);
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/video/close");
		httpClient.requestHttp(requestJson, listener);
	}


	// App Invitation 정보 획득
	public void appInvitationData(HttpClient.HttpRequestListener listener)
	{
		JSONObject param = generateRequestObject(null);						// 특정 promotion정보가 없는 안체로 base json을 가져온다.
		String requestJson = param.toString();
		// Posts only the shared sections, to a path outside the "/api" prefix.
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.NEW_PROMOTION) + "/ua/user");
		httpClient.requestHttp(requestJson, listener);
	}


	// null string -> JSONObject.NULL 변환.
	private static Object checkNull(String str)
	{
		// Examples: null or "" gives JSONObject.NULL, "null" gives JSONObject.NULL, and "abc"
		// gives "abc".
		Object retValue = str;
		if(TextUtils.isEmpty(str))
		{
			retValue = JSONObject.NULL;
		}
		else if(TextUtils.equals("null", str))
		{
			retValue = JSONObject.NULL;
		}

		return retValue;
	}

	// additionalInfo 로 보내는 데이터를 셋팅한다.
	private static String additionalInfo = null;
	/**
	 * Stored in a static field, so the value is shared by all callers and is sent with every later
	 * request until replaced.
	 */
	public static void setAdditionalInfo(String string)
	{
		additionalInfo = string;
	}

	public static String getAddtionalInfo()
	{
		// Both null and "" become "", so callers always get a non-null string.
		String result = additionalInfo;
		if(TextUtils.isEmpty(additionalInfo))
		{
			result = "";
		}
		return result;
	}

	/**
	 * Parsed reply for the review endpoint; the label fields feed the review dialog's title,
	 * message and three buttons.
	 */
	public static class ResponseReview
	{
		// review 관련 결과 내용.
		public int result_code = -1;
		public String result_message = null;
		public int state = -1;
		public String url = null;

		public String language = null;

		/**
		 * Fixed button identifiers, apart from the server-provided labels.
		 */
		public final String key_ok = "ok";
		public final String key_no = "no";
		public final String key_next = "next";

		public String label_ok = null;
		public String label_no = null;
		public String label_next = null;

		public String label_title = null;
		public String label_msg = null;

		private String originalJson = null;

		public ResponseReview(String responseContent)
		{
			originalJson = responseContent;
			try
			{
				// An empty or null reply is routed to the catch block, so every field keeps its
				// initial value, such as result_code -1.
				if (TextUtils.isEmpty(originalJson))
				{
					throw new JSONException("responseContent is null");
				}
				JSONObject jsonObj = new JSONObject(originalJson);
				// optInt returns 0 for a missing key, so after a successful parse a missing
				// result_code reads 0, not -1.
				result_code = jsonObj.optInt("result_code");
				result_message = jsonObj.optString("result_message");
				state = jsonObj.optInt("state");

				// url and labels are read only when state is 1; otherwise they stay null.
				if (state == 1)
				{
					// state가 1이면 서버가 아래 내용 채워줌.
					url = jsonObj.optString("url");
					JSONObject jsonObjLabel = jsonObj.optJSONObject("label");

					if (jsonObjLabel != null)
					{
						label_title = jsonObjLabel.optString("title");
						label_msg = jsonObjLabel.optString("msg");
						// Missing button labels fall back to the key text, for example "ok"; title
						// and msg fall back to "".
						label_ok = jsonObjLabel.optString("ok", "ok");
						label_no = jsonObjLabel.optString("no", "no");
						label_next = jsonObjLabel.optString("next", "next");
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public String toString()
		{
			// The url and label part is appended only for state 1, mirroring the parsing rule.
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(result_code).append(", ").
					append("result_message=").append(result_message).append(", ").
					append("state=").append(state);
			if(state == 1)
			{
				retVal.append("url=").append(url);
				retVal.append("label:{").
						append("label_title=").append(label_title).
						append("label_msg=").append(label_msg).
						append("label_ok=").append(label_ok).append("label_no=").
						append(label_no).append("label_next").append(label_next).append("}");
			}
			return retVal.toString();
		}
	}

	/**
	 * Both fields are required; getInt and getString throw on missing keys.
	 */
	public static class ResponseReviewClick
	{
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseReviewClick(String responseContent)
		{
			originalJson = responseContent;
			try
			{
				if (TextUtils.isEmpty(originalJson))
				{
					throw new JSONException("responseContent is null");
				}
				JSONObject jsonObj = new JSONObject(originalJson);
				// If result_message is missing, result_code is already set but the message stays
				// null.
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parsed reply for the more-games endpoint; unlike the review reply, url and labels are read
	 * regardless of any state value.
	 */
	public static class ResponseMoregames
	{
		// more games 관련 결과 내용.
		public int result_code = -1;
		public String result_message = null;

		public String url = null;
		public String language = null;

		public final String key_more = "more";
		public final String key_close = "close";
		public final String key_cancel = "cancel";

		public String label_msg = null;
		public String label_more = null;
		public String label_close = null;
		public String label_cancel = null;

		private String originalJson = null;

		public ResponseMoregames(String responseContent)
		{
			originalJson = responseContent;
			try
			{
				if (TextUtils.isEmpty(originalJson))
				{
					throw new JSONException("responseContent is null");
				}
				JSONObject jsonObj = new JSONObject(originalJson);
				result_code = jsonObj.optInt("result_code");
				result_message = jsonObj.optString("result_message");

				// A missing url becomes "", not null.
				url = jsonObj.optString("url");

				JSONObject jsonObjLabel = jsonObj.optJSONObject("label");
				if (jsonObjLabel != null)
				{
					// Defaults apply only when the label object exists; without it all four labels
					// stay null.
					label_msg = jsonObjLabel.optString("msg", "Exit?");
					label_more = jsonObjLabel.optString("more", "more");
					label_close = jsonObjLabel.optString("close", "close");
					label_cancel = jsonObjLabel.optString("cancel", "cancel");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public String toString()
		{
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(result_code).append(", ").
					append("result_message=").append(result_message).
					append("url=").append(url);
			retVal.append("label:{").
					append("label_msg=").append(label_msg).
					append("label_more=").append(label_more).
					append("label_close=").append(label_close).
					append("label_cancel=").append(label_cancel).
					append("}");
			return retVal.toString();
		}
	}

	public static class ResponseVideoEnd
	{
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseVideoEnd(String responseContent)
		{
			originalJson = responseContent;
			try
			{
				// An unparseable reply leaves result_code -1 and result_message null.
				JSONObject jsonObj = new JSONObject(originalJson);
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same parsing as ResponseVideoEnd, for the video-close endpoint.
	 */
	public static class ResponseVideoClose
	{
		public int result_code = -1;
		public String result_message = null;

		private String originalJson = null;

		public ResponseVideoClose(String responseContent)
		{
			originalJson = responseContent;
			try
			{
				JSONObject jsonObj = new JSONObject(originalJson);
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parsed reply for the init endpoint, holding one WebviewInfo for each element of the
	 * "webview" array.
	 */
	public static class ResponseInit
	{
		// initialize 관련 결과 내용.
		public int result_code;
		public String result_message;
		public int count;
		public ArrayList<WebviewInfo> webview_infos = new ArrayList<>();

		public String rawdata = null;

		/**
		 * One promotion webview entry; its optional badge and appearance objects become null when
		 * absent.
		 */
		public static class WebviewInfo
		{
			public String url = null;
			public String type_webview = null;
			public String content_key = null;
			public int pid = 0;
			public int state = 0;
			public Badge badge = null;
			public String style = null;
			public ViewAppearance appearance = null;
			public String rawdata = null;

			public static class Badge
			{
				public String type_badge;
				public int startdate;
				public int expire;
				public String rawdata = null;

				/**
				 * All three fields are required; a failure on one leaves it and the fields after
				 * it at null or 0.
				 */
				public Badge(JSONObject jsonObj)
				{
					rawdata = jsonObj.toString();
					try
					{
						type_badge = jsonObj.getString("type_badge");
						startdate = jsonObj.getInt("startdate");
						expire = jsonObj.getInt("expire");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public String toString()
				{
					return "type_badge=" + type_badge + ", startdate=" + startdate + ", expire=" + expire;
				}
			};

			/**
			 * Colors keep these defaults unless the server sends the matching key.
			 */
			public static class ViewAppearance
			{
				public String type;
				public String frame_color = "#ff9030";
				public String navbar_color = "#ba9d81";
				public String navbar_button_inactive_color = "#f9f9f9";

				public String rawdata = null;

				public ViewAppearance(JSONObject jsonObj)
				{
					rawdata = jsonObj.toString();
					try
					{
						// type is read first and is required, so a missing type stops parsing and
						// every color keeps its default.
						type = jsonObj.getString("type");
						if (jsonObj.has("frame_color"))
						{
							frame_color = jsonObj.getString("frame_color");
						}
						if (jsonObj.has("navbar_color"))
						{
							navbar_color = jsonObj.getString("navbar_color");
						}
						if (jsonObj.has("navbar_button_inactive_color"))
						{
							navbar_button_inactive_color = jsonObj.getString("navbar_button_inactive_color");
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public String toString()
				{
					return "type=" +type+
							", frame_color=" + frame_color +
							", navbar_color=" + navbar_color +
							", navbar_button_inactive_color=" + navbar_button_inactive_color;
				}
			}

			public WebviewInfo(JSONObject jsonObj)
			{
				rawdata = jsonObj.toString();
				// Missing string keys become "" and missing ints become 0 through the opt getters.
				url = jsonObj.optString("url");
				type_webview = jsonObj.optString("type_webview");
				content_key = jsonObj.optString("content_key");
				pid = jsonObj.optInt("pid");
				state = jsonObj.optInt("state");
				// A badge is built only when "badge" is a JSON object.
				JSONObject jsonObjBadge = jsonObj.optJSONObject("badge");
				if (jsonObjBadge != null)
				{
					badge = new Badge(jsonObjBadge);
				}
				else
				{
					badge = null;
				}
				style = jsonObj.optString("style");
				JSONObject jsonObjAppearance = jsonObj.optJSONObject("appearance");
				if (jsonObjAppearance != null)
				{
					appearance = new ViewAppearance(jsonObjAppearance);
				}
				else
				{
					appearance = null;
				}
			}

			@Override
			public String toString()
			{
				StringBuilder retVal = new StringBuilder();
				retVal.append("url_landing=").append(url).append(", ").
						append("type_webview=").append(type_webview).append(", ").
						append("content_key=").append(content_key).append(", ").
						append("pid=").append(pid).append(", ").
						append("state_activation=").append(state).append(", ").
						append("badge={").
						append(badge != null ? badge.toString() : null)
						.append("}").append(", ").
						append("style=").append(style).append(", ").
						append("appearance={")
						.append(appearance != null ? appearance.toString(): null)
						.append("}");
				return retVal.toString();
			}
		};

		public ResponseInit(String responseContent)
		{
			rawdata = responseContent;
			try
			{
				JSONObject jsonObj = new JSONObject(rawdata);
				result_code = jsonObj.getInt("result_code");
				result_message = jsonObj.getString("result_message");
				// count comes from the server and is not checked against the array length; a
				// missing count also skips array parsing.
				count = jsonObj.getInt("count");
				JSONArray jsonArrayWebview = jsonObj.optJSONArray("webview");
				if (jsonArrayWebview != null)
				{
					for (int i = 0; i < jsonArrayWebview.length(); i++)
					{
						// A non-object element throws, ending the loop, while entries already
						// added stay in the list.
						WebviewInfo webviewInfo = new WebviewInfo(jsonArrayWebview.getJSONObject(i));
						webview_infos.add(webviewInfo);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public String toString()
		{
			StringBuilder retVal = new StringBuilder();
			retVal.append("result_code=").append(result_code).append(", ").
					append("result_message=").append(result_message).append(", ").
					append("count_webview=").append(count).append(", ").
					append("webview=[");
			// Entries are printed in list order, separated by ", ", and each is wrapped in braces.
			for(int i = 0; i < (webview_infos == null ? 0 : webview_infos.size()); i++)
			{
				if(i > 0)
				{
					retVal.append(", ");
				}
				retVal.append("{");
				retVal.append(webview_infos.get(i).toString());
				retVal.append("}");
			}
			retVal.append("]");
			return retVal.toString();
		}
	}
}
