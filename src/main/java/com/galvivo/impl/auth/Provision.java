/*
 * Builds and sends the device's provisioning requests to one gateway endpoint and parses the JSON
 * replies into plain response holders. Each request method reads stored values such as "auth.did"
 * from the shared Property store, loading it first when needed. It adds app and device details to
 * a JSONObjectCI whose "api" field names the operation, and posts it to the ACTIVEUSER URL plus
 * "/gateway.php" with MD5 hashing. The nested Response classes take the reply text, default errno
 * to -1, and fill typed fields, so callers can check errno before reading anything else.
 */
package com.galvivo.impl.auth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.authv4.AuthV4Network;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Eagerly created singleton; the private constructor means getInstance() is the only way to reach
 * the request methods.
 */
public class Provision {
	/**
	 * Created when the class loads, so getInstance() never returns null and needs no locking.
	 */
	static private Provision provision = new Provision();
	static public Provision getInstance() {
		return provision;
	}

	private Provision() {
		//nothing
	}

	/**
	 * Requests the combined configuration (agreement, extra agreement, notice, country and
	 * timezone) that ResponseGetConfig parses. It runs on the caller's thread and hands the result
	 * to callback through HttpClient.requestHttp.
	 */
	public void getConfig(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();

		// Properties are loaded lazily here, so the "auth.*" reads below see stored values even
		// when this is the first call after start-up.
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String strDid = Property.getInstance().getValue("auth.did");
		String strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
		int iAgreementVersion = 0;
		try{
			if(!TextUtils.isEmpty(strAgreementVersion)) {
				iAgreementVersion = Integer.valueOf(strAgreementVersion);
			}
		}catch(Exception e){}
		// Every branch below overwrites this starting 0, so the value sent is either a parsed
		// integer or JSONObject.NULL.
		Object iAgreementState = 0;

		String strAgreemendSms = Property.getInstance().getValue("auth.agreement_ex_state");
		// Example: a stored "1" gives 1, while "" or a non-number such as "x" gives
		// JSONObject.NULL. NULL makes "agreement_sms" appear as an explicit JSON null rather than
		// being left out.
		try{
			if(!TextUtils.isEmpty(strAgreemendSms)) {
				iAgreementState = Integer.valueOf(strAgreemendSms);
			}else{
				iAgreementState = JSONObject.NULL;
			}
		}catch(Exception e){
			iAgreementState = JSONObject.NULL;
		}

		// shifted by the local offset to the device's wall-clock time
		long currentTimeUTC = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		// getOffset returns milliseconds for the current instant, including daylight saving.
		// Example: in a zone nine hours ahead of UTC it returns 32400000.
		int timezoneOffset = tz.getOffset(System.currentTimeMillis());
		currentTimeUTC += timezoneOffset;

		// A put that throws is caught below, so every later field is skipped, yet the body is
		// still sent with whatever was added before the failure.
		JSONObjectCI obj = new JSONObjectCI();
		try {
			obj.put("api", "get_config");
			obj.put("appid", Configuration.getAppId());
			obj.put("appversion", Android.getAppVersion(context));
			obj.put("platform", "A");

			if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);

			obj.put("mcc", Android.getMobileCountryCode(context));
			obj.put("mdn", Android.getMobileDeviceNumber(context));

			obj.put("country", AuthV4Network.checkNull(Android.getCountry()));
			obj.put("agreement_version", 0);
			obj.put("agreement_sms", iAgreementState);

			// Both values are sent in whole seconds. With the nine-hour example, timestamp is (now
			// + 32400000) / 1000 and timezone_offset is 32400, so the server can subtract the
			// offset to recover UTC.
			obj.put("timestamp", currentTimeUTC / 1000);
			obj.put("timezone_offset", timezoneOffset / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		// Every request in this class goes to the same gateway path with MD5 hashing; only the
		// "api" field tells the operations apart.
		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
	}

	/**
	 * Builds the same device and agreement fields as getConfig but with api "get_agreement" and no
	 * timestamp or timezone fields; the reply fits ResponseGetAgreement.
	 */
	public void getAgreement(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();

		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String strDid = Property.getInstance().getValue("auth.did");
		String strAgreementVersion = Property.getInstance().getValue("auth.agreement_version");
		int iAgreementVersion = 0;
		try{
			if(!TextUtils.isEmpty(strAgreementVersion)) {
				iAgreementVersion = Integer.valueOf(strAgreementVersion);
			}
		}catch(Exception e){}
		Object iAgreementState = 0;
		// Same parse rule as in getConfig: an empty or non-numeric stored state is sent as JSON
		// null.
		String strAgreemendSms = Property.getInstance().getValue("auth.agreement_ex_state");
		try{
			if(!TextUtils.isEmpty(strAgreemendSms)) {
				iAgreementState = Integer.valueOf(strAgreemendSms);
			}else{
				iAgreementState = JSONObject.NULL;
			}
		}catch(Exception e){
			iAgreementState = JSONObject.NULL;
		}

		JSONObjectCI obj = new JSONObjectCI();
		try {
			obj.put("api", "get_agreement");
			obj.put("appid", Configuration.getAppId());
			obj.put("appversion", Android.getAppVersion(context));
			obj.put("platform", "A");

			if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);

			obj.put("mcc", Android.getMobileCountryCode(context));
			obj.put("mdn", Android.getMobileDeviceNumber(context));
			obj.put("country", AuthV4Network.checkNull(Android.getCountry()));
			obj.put("agreement_version", 0);
			obj.put("agreement_sms", iAgreementState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
	}

	/**
	 * Requests only the notice. It reuses getConfig's local-time timestamp and offset pair but
	 * sends no agreement fields; the reply fits ResponseGetNotice.
	 */
	public void getNotice(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();

		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String strDid = Property.getInstance().getValue("auth.did");

		JSONObjectCI obj = new JSONObjectCI();
		// shifted by the local offset to the device's wall-clock time
		long currentTimeUTC = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		int timezoneOffset = tz.getOffset(System.currentTimeMillis());
		currentTimeUTC += timezoneOffset;

		try {
			obj.put("api", "get_notice");
			obj.put("appid", Configuration.getAppId());
			obj.put("appversion", Android.getAppVersion(context));
			obj.put("platform", "A");

			// "did" is added only after the device has one stored, so a first request goes out
			// without it.
			if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);

			obj.put("mcc", Android.getMobileCountryCode(context));
			obj.put("mdn", Android.getMobileDeviceNumber(context));
			obj.put("country", AuthV4Network.checkNull(Android.getCountry()));

			obj.put("timestamp", currentTimeUTC / 1000);
			obj.put("timezone_offset", timezoneOffset / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
	}



	/**
	 * Sends the "download" record with a broad device profile. All the work, from loading
	 * properties to the request itself, runs on a new thread, so this method returns at once and
	 * callback is reached from that thread's request.
	 */
	public void download(final HttpClient.HttpRequestListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = Configuration.getContext();

				if (!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}
				String strDid = Property.getInstance().getValue("auth.did");
				if (!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}
				String referrer = Property.getInstance().getValue("auth.referrer");

				// Nested object sent under "versions", with one SDK version entry keyed by name.
				JSONObject versions = new JSONObject();
				try {
					versions.put("hivev4", "4.8.4");
				} catch (Exception e) {
					e.printStackTrace();
				}

				JSONObjectCI obj = new JSONObjectCI();
				try {
					obj.put("api", "download");
					obj.put("appid", Configuration.getAppId());
					obj.put("appversion", Android.getAppVersion(context));
					obj.put("platform", "A");

					if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);

					obj.put("mdn", Android.getMobileDeviceNumber(context));
					obj.put("imei", Android.getDeviceID(context));
					obj.put("android_id", Android.getAndroidId(context));
					obj.put("osversion", Android.getOSVersion());
					obj.put("device", Android.getDeviceModel());
					obj.put("country", AuthV4Network.checkNull(Android.getCountry()));
					// Rooting is sent as the string "1" or "0" here and in updateDid, while getDid
					// sends "true" or "false".
					obj.put("hacking", Android.isRooting() ? "1" : "0");
					// The context must be an Activity. Otherwise the cast throws, the catch below
					// swallows it, and every later field, including referrer, versions and zone,
					// is missing from the body.
					obj.put("emulator", Android.isEmulator((Activity) context));
					obj.put("referrer", referrer);
					obj.put("versions", versions);
					obj.put("advertising_id", Android.getSyncAdvertisingID(context));
					obj.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));

					// "did" and "advertising_id" are written again after the zone; a repeated put
					// keeps the value set last.
					obj.put("zone", Configuration.getZone().name());
					obj.put("did", Property.getInstance().getValue("auth.did"));

					obj.put("advertising_id", Android.getSyncAdvertisingID(context));

				} catch (Exception e) {
					e.printStackTrace();
				}
				String body = obj.toString();

				HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
				// Retry is turned off for this request only; the other methods keep HttpClient's
				// default.
				httpClient.setRetry(false);
				httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
			}
		}).start();
	}

	/**
	 * Asks for a device id on the caller's thread. "did" comes straight from Property without the
	 * load check the other methods make, and the "emulator" cast comes second, so a non-Activity
	 * context leaves only "api" in the body.
	 */
	public void getDid(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();

		JSONObjectCI obj = new JSONObjectCI();
		try {
			obj.put("api", "get_did");
			obj.put("emulator", Android.isEmulator((Activity) context));
			obj.put("mdn", Android.getMobileDeviceNumber(context));
			obj.put("imei", Android.getDeviceID(context));
			obj.put("zone", Configuration.getZone().name());
			obj.put("did", Property.getInstance().getValue("auth.did"));
			obj.put("country", Android.getCountry());
			obj.put("device", Android.getDeviceModel());
			obj.put("osversion", Android.getOSVersion());
			// The API level is sent as a string, not a number.
			obj.put("os_api_level", String.valueOf(Android.getOSVersionCode()));
			obj.put("hacking", String.valueOf(Android.isRooting()));
			obj.put("advertising_id", Android.getSyncAdvertisingID(context));
			obj.put("android_id", Android.getAndroidId(context));

			String app_version = Android.getAppVersion(Configuration.getContext());
			obj.put("appversion", app_version);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
	}

	/**
	 * Like download, it builds and sends its "update_did" body on a new thread and returns at
	 * once. The reply fits ResponseUpdataDid, whose "did" field carries the id the server returns.
	 */
	public void updateDid(final HttpClient.HttpRequestListener callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = Configuration.getContext();
				if (!Property.getInstance().isLoaded()) {
					Property.getInstance().loadProperties(context);
				}
				String strDid = Property.getInstance().getValue("auth.did");

				JSONObjectCI obj = new JSONObjectCI();
				try {
					obj.put("api", "update_did");
					obj.put("appid", Configuration.getAppId());

					if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);
					obj.put("platform", "A");

					obj.put("mdn", Android.getMobileDeviceNumber(context));
					obj.put("imei", Android.getDeviceID(context));
					obj.put("android_id", Android.getAndroidId(context));
					obj.put("osversion", Android.getOSVersion());
					obj.put("device", Android.getDeviceModel());
					obj.put("hacking", Android.isRooting() ? "1" : "0");
					obj.put("emulator", Android.isEmulator((Activity) context));
					obj.put("advertising_id", Android.getSyncAdvertisingID(context));
					obj.put("is_limit_ad_tracking", Android.getSyncIsLimitAdTracking(context));

					obj.put("zone", Configuration.getZone().name());
					// Rewrites "did" from the store directly; when the stored value is empty, the
					// key may be written here despite the check above.
					obj.put("did", Property.getInstance().getValue("auth.did"));

					obj.put("country", Android.getCountry());
					obj.put("os_api_level", String.valueOf(Android.getOSVersionCode()));
					String app_version = Android.getAppVersion(Configuration.getContext());
					// This request names the key "app_version", while the others use "appversion".
					obj.put("app_version", app_version);

				} catch (Exception e) {
					e.printStackTrace();
				}
				String body = obj.toString();
				HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
				httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
			}
		}).start();
	}

	/**
	 * Uploads the stored session list under "sessions", then passes each session's start and
	 * length to AnalyticsImpl. Both steps use the same parsed array, and the analytics step runs
	 * right after requestHttp is called.
	 */
	public void sessionLog(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();
		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		String strDid = Property.getInstance().getValue("auth.did");

		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		String sessionDataJson = Property.getInstance().getValue("auth.session_data");
		JSONArray jSession = null;
		// A missing, empty or unparsable "auth.session_data" leaves jSession null, so the request
		// goes without "sessions" and no analytics calls follow.
		if(!TextUtils.isEmpty(sessionDataJson)){
			try {
				jSession = new JSONArray(Property.getInstance().getValue("auth.session_data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		JSONObjectCI obj = new JSONObjectCI();
		try {
			obj.put("api", "session_log");
			obj.put("appid", Configuration.getAppId());

			if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);
			if(jSession!=null){
				obj.put("sessions", jSession);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);


		// Each entry must be an object with numeric "start" and "length". The first entry that
		// lacks either throws, which ends the loop; entries before it have already been reported.
		if(jSession!=null){
			try {
				for (int i = 0; i < jSession.length(); i++) {
					JSONObject sessionObj = jSession.getJSONObject(i);
					long start = sessionObj.getLong("start");
					long length = sessionObj.getLong("length");
					AnalyticsImpl.getInstance().sendSessionTimespan(start, length);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the stored agreement answers. Each of "agreement", "agreement_ex" and "vid" is added
	 * only when non-empty, so the server sees just the fields that are known; the reply fits
	 * ResponseAgreement.
	 */
	public void agreement(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();

		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String strDid = Property.getInstance().getValue("auth.did");
		String agreement_data = Property.getInstance().getValue("auth.agreement_data");
		String agreement_ex_data = Property.getInstance().getValue("auth.agreement_ex_data");

		JSONObjectCI obj = new JSONObjectCI();
		try {
			obj.put("api", "agreement");
			obj.put("appid", Configuration.getAppId());
			obj.put("appversion", Android.getAppVersion(context));
			obj.put("platform", "A");

			if (!TextUtils.isEmpty(strDid)) obj.put("did", strDid);

			obj.put("mcc", Android.getMobileCountryCode(context));
			obj.put("country", AuthV4Network.checkNull(Android.getCountry()));
			if (!TextUtils.isEmpty(agreement_data)) {
				obj.put("agreement", agreement_data);
			}
			if (!TextUtils.isEmpty(agreement_ex_data)) {
				obj.put("agreement_ex", agreement_ex_data);
			}
			// Reads the logged-in id from the static AuthImpl field at send time, so whatever
			// value it holds at this moment is what gets sent.
			if (!TextUtils.isEmpty(AuthImpl.loginedVid)) {
				obj.put("vid", AuthImpl.loginedVid);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
	}







	/**
	 * Reports the stored install referrer with the app id and version; the reply fits
	 * ResponseReferrer.
	 */
	public void referrer(HttpClient.HttpRequestListener callback) {
		Context context = Configuration.getContext();

		if(!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		String referrer = Property.getInstance().getValue("auth.referrer");

		JSONObjectCI obj = new JSONObjectCI();
		try {
			obj.put("api", "referrer");
			obj.put("appid", Configuration.getAppId());
			obj.put("appversion", Android.getAppVersion(context));
			obj.put("referrer", referrer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String body = obj.toString();

		HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.ACTIVEUSER) + "/gateway.php");
		httpClient.requestHttp(body, Crypto.CryptoHashType.MD5, callback);
	}





	/**
	 * Parses a referrer reply into errno and error and keeps the raw text in originalJson. On any
	 * parse problem, errno stays -1 and error starts with "[JSONException] ".
	 */
	public static class ResponseReferrer {
		public int errno = -1;
		public String error = null;
		public String originalJson = null;

		public ResponseReferrer(final String responseContent) {
			originalJson = responseContent;

			try {
				// An empty or null reply goes through the same catch as bad JSON, so callers need
				// only check errno.
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				// getInt throws when "errno" is missing or not a number, which also sends control
				// to the catch.
				errno = jObj.getInt("errno");
				// optString gives "" when "error" is missing, so after a good parse error is never
				// null.
				error = jObj.optString("error");
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error;
		}
	}

	/**
	 * Parses the reply to agreement() in the same way as ResponseReferrer: errno and error, with
	 * -1 and a "[JSONException] " message on any failure.
	 */
	public static class ResponseAgreement {
		public int errno = -1;
		public String error = null;
		public String originalJson = null;

		public ResponseAgreement(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(responseContent);
				errno = jObj.getInt("errno");
				error = jObj.optString("error");
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error;
		}
	}

	/**
	 * Parses a session_log reply, plus the optional "config" limits. session_max_num defaults to 1
	 * and session_max_time to 0, both when "config" is missing and when a key inside it is
	 * missing.
	 */
	public static class ResponseSessionLog {
		public int errno = -1;
		public String error = null;

		public int session_max_num = 1;
		public int session_max_time = 0;
		public String originalJson = null;

		public ResponseSessionLog(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);

				errno = jObj.getInt("errno");
				error = jObj.optString("error");

				// optJSONObject returns null for a missing or non-object "config", which leaves
				// both limits at their defaults.
				JSONObject config = jObj.optJSONObject("config");
				if(config!=null) {
					session_max_num = config.optInt("session_max_num", 1);
					session_max_time = config.optInt("session_max_time", 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error +
				", session_max_num=" + session_max_num +
				", session_max_time=" + session_max_time
			;
		}
	}

	/**
	 * Parses an update_did reply into errno, error and the returned did.
	 */
	public static class ResponseUpdataDid {
		public int errno = -1;
		public String error = null;
		public String did = null;
		public String originalJson = null;

		public ResponseUpdataDid(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);

				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				// A reply without "did" gives "" rather than null, so an empty check covers both
				// cases.
				did = jObj.optString("did");
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", did=" + did;
		}
	}

	/**
	 * Parses a download reply: errno, error, did, and the same optional session limits as
	 * ResponseSessionLog, with the same defaults of 1 and 0.
	 */
	public static class ResponseDownload {
		public int errno = -1;
		public String error = null;
		public String did = null;

		public int session_max_num = 1;
		public int session_max_time = 0;
		public String originalJson = null;

		public ResponseDownload(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);

				errno = jObj.getInt("errno");
				error = jObj.optString("error");
				did = jObj.optString("did");

				JSONObject config = jObj.optJSONObject("config");
				if(config!=null) {
					session_max_num = config.optInt("session_max_num", 1);
					session_max_time = config.optInt("session_max_time", 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + ", did=" + did +					
				", session_max_num=" + session_max_num +
				", session_max_time=" + session_max_time;
		}
	}

	/**
	 * Parses a get_notice reply. notice_show is 1 when a "notice" object is present and 0 when it
	 * is not; it stays -1 only when parsing fails before that point.
	 */
	public static class ResponseGetNotice {
		public int errno = -1;
		public String error = null;

		public int notice_show = -1;
		public String notice_title = "";
		public String notice_message = "";
		public String notice_button = "";
		public int notice_action = -1;
		public String notice_url = "";
		public int remaining_time = -1;


		public String originalJson = null;

		public ResponseGetNotice(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);
				JSONObject noticeObj = new JSONObject();
				errno = jObj.getInt("errno");
				error = jObj.optString("error");

				noticeObj = jObj.optJSONObject("notice");

				// With no notice object, the text fields stay "" and notice_action and
				// remaining_time stay -1.
				if(noticeObj == null) notice_show = 0;
				else {
					notice_show = 1;
					notice_title = noticeObj.optString("title");
					notice_message = noticeObj.optString("message");
					notice_button = noticeObj.optString("button");
					// Inside a present notice, a missing "action" or "remaining_time" gives 0 from
					// optInt, not -1, so -1 means the notice itself was absent.
					notice_action = noticeObj.optInt("action");
					notice_url = noticeObj.optString("url");
					remaining_time = noticeObj.optInt("remaining_time");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + 
				", notice_show=" + notice_show +
				", notice_title=" + notice_title +
				", notice_message=" + notice_message +
				", notice_button=" + notice_button +
				", notice_action=" + notice_action +
				", notice_url=" + notice_url +
				", remaining_time=" + remaining_time;
		}
	}


	/**
	 * Parses a get_agreement reply into agreement, extra agreement, country and timezone fields.
	 * The agreement and extra agreement sections use different absence rules, explained below.
	 */
	public static class ResponseGetAgreement {
		public int errno = -1;
		public String error = null;
		public String originalJson = null;

		public int agreement_show = -1;
		public int agreement_version = -1;
		public String agreement_url = "";
		public String agreement_review_url = "";

		public int agreement_ex_show = -1;
		public String agreement_ex_url = "";

		public String hive_country = "";

		public ConfigurationImpl.HiveTimeZone timezone = null;
		
		public ResponseGetAgreement(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);
				JSONObject agreementObj = new JSONObject();
				JSONObject agreement_exObj = new JSONObject();
				JSONObject timezoneObj= new JSONObject();

				errno = jObj.getInt("errno");
				error = jObj.optString("error");

				agreementObj = jObj.optJSONObject("agreement");
				agreement_exObj = jObj.optJSONObject("agreement_ex");
				String strHiveCountry = jObj.optString("hive_country");
				timezoneObj = jObj.optJSONObject("timezone");

				// When "agreement" is missing, agreement_show and agreement_version stay -1. When
				// it is present, missing keys inside it become 0 or "".
				if(agreementObj != null) {
					agreement_show = agreementObj.optInt("show");
					agreement_version = agreementObj.optInt("version");
					agreement_url = agreementObj.optString("url");
					agreement_review_url = agreementObj.optString("review_url");
				}
				// The extra agreement marks absence with 0, unlike agreement_show, which keeps -1;
				// its url is "" when missing.
				if(agreement_exObj == null) agreement_ex_show = 0;
				else {
					agreement_ex_show = 1;
					agreement_ex_url = agreement_exObj.optString("url");
				}

				// optString never returns null, so hive_country becomes "" when the key is
				// missing.
				if(strHiveCountry!=null) {
					hive_country = strHiveCountry;
				}

				// timezone stays null unless the reply holds a "timezone" object, which
				// ConfigurationImpl.HiveTimeZone then reads.
				if(timezoneObj != null) {
					timezone =  new ConfigurationImpl.HiveTimeZone(timezoneObj);
				}
						
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + 
				", agreement_show=" + agreement_show +
				", agreement_version=" + agreement_version +
				", agreement_url=" + agreement_url +
				", agreement_review_url=" + agreement_review_url +
				", agreement_ex_show=" + agreement_ex_show +
				", agreement_ex_url=" + agreement_ex_url +
				", hive_country=" + hive_country +
				", timezone=" + timezone;
		}
	}

	/**
	 * Parses a get_config reply, which combines the agreement, extra agreement and notice sections
	 * with country and timezone. Each section follows the same absence rules as
	 * ResponseGetAgreement and ResponseGetNotice.
	 */
	public static class ResponseGetConfig {
		public int errno = -1;
		public String error = null;
		public String originalJson = null;

		public int agreement_show = -1;
		public int agreement_version = -1;
		public String agreement_url = "";
		public String agreement_review_url = "";

		public int agreement_ex_show = -1;
		public String agreement_ex_url = "";

		public int notice_show = -1;
		public String notice_title = "";
		public String notice_message = "";
		public String notice_button = "";
		public int notice_action = -1;
		public String notice_url = "";

		public String hive_country = "";

		public ConfigurationImpl.HiveTimeZone timezone = null;

		public ResponseGetConfig(final String responseContent) {
			originalJson = responseContent;

			try {
				if (TextUtils.isEmpty(originalJson)) {
					throw new JSONException("responseContent is null");
				}

				JSONObject jObj = new JSONObject(originalJson);
				JSONObject agreementObj = new JSONObject();
				JSONObject agreement_exObj = new JSONObject();
				JSONObject noticeObj = new JSONObject();
				JSONObject timezoneObj = new JSONObject();

				errno = jObj.getInt("errno");
				error = jObj.optString("error");

				agreementObj = jObj.optJSONObject("agreement");
				agreement_exObj = jObj.optJSONObject("agreement_ex");
				noticeObj = jObj.optJSONObject("notice");
				String strHiveCountry = jObj.optString("hive_country");
				timezoneObj = jObj.optJSONObject("timezone");

				if(agreementObj != null) {
					agreement_show = agreementObj.optInt("show");
					agreement_version = agreementObj.optInt("version");
					agreement_url = agreementObj.optString("url");
					agreement_review_url = agreementObj.optString("review_url");
				}
				if(agreement_exObj == null) agreement_ex_show = 0;
				else {
					agreement_ex_show = 1;
					agreement_ex_url = agreement_exObj.optString("url");
				}
				// The notice here has no remaining_time; only ResponseGetNotice reads that key.
				if(noticeObj == null) notice_show = 0;
				else {
					notice_show = 1;
					notice_title = noticeObj.optString("title");
					notice_message = noticeObj.optString("message");
					notice_button = noticeObj.optString("button");
					notice_action = noticeObj.optInt("action");
					notice_url = noticeObj.optString("url");
				}

				if(strHiveCountry!=null) {
					hive_country = strHiveCountry;
				}

				if(timezoneObj != null) {
					timezone =  new ConfigurationImpl.HiveTimeZone(timezoneObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				errno = -1;
				error = "[JSONException] " + e.toString();
			}
		}

		/**
		 * The text lists errno, error and the agreement and notice fields; hive_country and
		 * timezone are not included.
		 */
		@Override
		public String toString() {
			return "errno=" + errno + ", error=" + error + 
				", agreement_show=" + agreement_show +
				", agreement_version=" + agreement_version +
				", agreement_url=" + agreement_url +
				", agreement_review_url=" + agreement_review_url +
				", agreement_ex_show=" + agreement_ex_show +
				", agreement_ex_url=" + agreement_ex_url +
				", notice_show=" + notice_show +
				", notice_title=" + notice_title +
				", notice_message=" + notice_message +
				", notice_button=" + notice_button +
				", notice_action=" + notice_action +
				", notice_url=" + notice_url;
		}
	}
}
