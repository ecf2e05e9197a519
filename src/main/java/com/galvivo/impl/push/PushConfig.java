/*
 * Prepares incoming push-message Intents for display and handles the bookkeeping that follows.
 * setReceiveData runs first: it loads properties, reads the push switches and fills the Intent's
 * extras with normalized values (icons, colour, screen and foreground state, badge, texts, bucket
 * values, device and locale data), or returns null when push is turned off. setPushType then reads
 * the "type" extra, hands the Intent to NotificationRegister for a bar or toast display, and
 * updates the launcher badge, whose count is kept in Property under push.badge_count.
 * saveReceivedPush appends prefixed notice IDs to push.received_push and then calls PushManager.
 * The sender-ID pair stores a sorted array in a private file. The static LOG and isUseTestServer
 * flags are shared state that each setReceiveData call overwrites.
 */
package com.galvivo.impl.push;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Every member is static and the class holds no instance state; the only shared values are the two
 * flags below, and the latest setReceiveData call sets them.
 */
public class PushConfig {
	public static final String TAG = "Push";
	public static final String[] PUSH_LOG_TAGS = { 
		"Push", 
		"JPush", 
		"JPushIntentService", 
		"JPush", 
		"AmazonPush",
		"ADM"
	};

	/**
	 * Set from push.use_log on every setReceiveData call; only the exact string true turns it on.
	 * It controls stack traces in the sender-ID methods and is copied into the log extra.
	 */
	protected static boolean LOG = false;
	/**
	 * Set from push.use_test_server on every setReceiveData call; only the exact string true turns
	 * it on, and the value is copied into the isUseTestServer extra.
	 */
	protected static boolean isUseTestServer = false; 

	/**
	 * Description : setting or check data for showing system bar/toast push notification
	 * @param context android context
	 * @param receive Intent of broadcasting push message
	 */
	public static Intent setReceiveData(Context context, Intent receive) {
		// -----------------------------------------------------------------------------------------
		// 0.1 load properties
		if (!Property.getInstance().isLoaded()) {
			// Properties must be loaded before any getValue call below; once loaded, later calls
			// reuse the same instance.
			Property.getInstance().loadProperties(context);
		}
		
		// -----------------------------------------------------------------------------------------
		// 0.2 check remote logging
		RemoteLogging.getInstance().setEnableLogging(context, receive.getExtras());
		
		// -----------------------------------------------------------------------------------------
		// 1. check test or service server
		isUseTestServer = "true".equals(Property.getInstance().getValue("push.use_test_server"));  
		
		// -----------------------------------------------------------------------------------------
		// 2. check use push or not
		LOG = "true".equals(Property.getInstance().getValue("push.use_log"));
		// Only the exact value 0 disables push; a missing key or any other value leaves it on.
		// When push is disabled the method returns null, so callers must check the result before
		// using it.
		if ("0".equals(Property.getInstance().getValue("push.use_push"))) {
			Logger.i(TAG, "isPush : false");
			receive = null;
		} else {
			// -------------------------------------------------------------------------------------
			// 3. application icon resource identifier
			int iconResID = ResourceID(context, (TextUtils.isEmpty(receive.getExtras().getString("icon")) ? "" : receive.getExtras().getString("icon")), "drawable", context.getPackageName());
			boolean isCustomLargeIcon = true;
			// With no bundled resource, iconResID falls back to the app icon, and a non-empty icon
			// extra is downloaded as a URL into the iconData extra; isCustomLargeIcon ends true
			// only when the download returned bytes.
			if (iconResID == 0) {
				isCustomLargeIcon = false;
				iconResID = context.getApplicationInfo().icon;
				if (!TextUtils.isEmpty(receive.getExtras().getString("icon"))) {
					Logger.i(TAG, "ReceiveData icon setting...");
					try {
						byte[] iconData = getByteFromUrl(receive.getExtras().getString("icon"));
						if (iconData != null) {
							isCustomLargeIcon = true;
							receive.putExtra("iconData", iconData);
						} else {
							isCustomLargeIcon = false;
							Logger.i(TAG, "ReceiveData icon is null");
						}
					} catch (Exception e) {
						isCustomLargeIcon = false;
						Logger.i(TAG, "ReceiveData icon Exception : " + e.toString());
					}
				}
			}
			
			// -------------------------------------------------------------------------------------
			// 4. white small icon resource identifier
			int smallIconResID = ResourceID(context, "ic_c2s_notification_small_icon", "drawable", context.getPackageName());
			if (smallIconResID == 0) {
				smallIconResID = ResourceID(context, "ic_stat_ic_notification", "drawable", context.getPackageName());
			}
			
			boolean isWhiteSmallIcon = true;
			if (smallIconResID == 0) {
				isWhiteSmallIcon = false;
				smallIconResID = context.getApplicationInfo().icon;
			}
			receive.putExtra("smallIconResID", smallIconResID);
			
			// -------------------------------------------------------------------------------------
			// 5. lollipop (Android SDK 5.x) icon setting
			if (isCustomLargeIcon == false && isWhiteSmallIcon == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				receive.putExtra("isSetLargeIcon", false);
				Logger.i(TAG, "lollipop icon setting : false");
			} else {
				receive.putExtra("isSetLargeIcon", true);
				Logger.i(TAG, "lollipop icon setting : true");
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The colour stays 0 when icon_color is empty or its JSON lacks an integer r, g or
				// b. For example, r 255, g 0, b 0 gives Color.rgb 0xFFFF0000.
				int icon_color = 0;
				String icon_color_json = receive.getExtras().getString("icon_color");
				if (!TextUtils.isEmpty(icon_color_json)) {
					try {
						JSONObject jsonObj = new JSONObject(icon_color_json);
						
						int r = jsonObj.getInt("r");
						int g = jsonObj.getInt("g");
						int b = jsonObj.getInt("b");

						icon_color = Color.rgb(r, g, b);
					} catch (Exception e) {
						icon_color = 0;
						Logger.i(TAG, "icon color setting exception : " + e);
					}
				}

				// On Lollipop and later this replaces the incoming icon_color string with an int,
				// 0 when there is no colour; on older versions the original extra is left as it
				// arrived.
				receive.putExtra("icon_color", icon_color);
				Logger.i(TAG, "lollipop icon color setting : " + icon_color);
			}
			
			// -------------------------------------------------------------------------------------
			// 6. keyguard mode
			KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			// The screen counts as locked unless the keyguard is off and the screen is interactive
			// (isScreenOn before Lollipop), so an unlocked but dark screen still sets bScreenLock
			// to true.
			boolean bScreenLock = keyguardManager.inKeyguardRestrictedInputMode();
			Logger.i(TAG, "bScreenLock : " + bScreenLock);
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if((bScreenLock == false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? pm.isInteractive() : pm.isScreenOn())){
				bScreenLock = false;
			}else{
				bScreenLock = true;
			}
			Logger.i(TAG, "bScreenLock || !pm.isScreenOn() : " + bScreenLock);
			
			// -------------------------------------------------------------------------------------
			// 7. running current activity
			int isRunning = isRunningThisActivity(context);
			
			// -------------------------------------------------------------------------------------
			// 8. running operation local push
			boolean isLocalPushOperation = true;
			// Only the exact string false disables local push while the app runs; any other value,
			// a missing key or an exception keeps it enabled.
			try {
				isLocalPushOperation = !"false".equals(Property.getInstance().getValue("push.is_local_push_enabled_on_running"));
			} catch (Exception e) {
				isLocalPushOperation = true;
			}

			// The disable setting takes effect only when the screen is unlocked and isRunning is
			// exactly 1. A locked screen, or isRunning of 0 or 2, forces local push on; for
			// example, setting false, unlocked, with the popup showing (2), gives true.
			if (bScreenLock == true) {
				isLocalPushOperation = true;
			} else {
				if (isLocalPushOperation == false && isRunning != 1) {
					isLocalPushOperation = true;
				}
			}
			
			// -------------------------------------------------------------------------------------
			// 9. running operation remote push
			boolean isRemotePushOperation = true;
			try {
				// Same rules as the local flag, read from push.is_remote_push_enabled_on_running.
				isRemotePushOperation = !"false".equals(Property.getInstance().getValue("push.is_remote_push_enabled_on_running"));
			} catch (Exception e) {
				isRemotePushOperation = true;
			}

			if (bScreenLock == true) {
				isRemotePushOperation = true;
			} else {
				if (isRemotePushOperation == false && isRunning != 1) {
					isRemotePushOperation = true;
				}
			}
			
			// A missing or empty active extra defaults to app.
			String active = TextUtils.isEmpty(receive.getExtras().getString("active")) ? "app" : receive.getExtras().getString("active");
			receive.putExtra("active", active);

			// noticeID must end up as a String extra. getString yields null when the value arrived
			// as an int, so the int is read (default 1) and rewritten as text; any failure stores
			// 1.
			if (TextUtils.isEmpty(receive.getExtras().getString("noticeID"))) {
				Logger.i(TAG, "ReceiveData noticeID is null or not String. try convert int.");
				try {
					receive.putExtra("noticeID", String.valueOf(receive.getExtras().getInt("noticeID", 1)));
				} catch (Exception e) {
					Logger.i(TAG, e.toString());
					receive.putExtra("noticeID", "1");
				}
			}
			
			// badge is normalized to an int. A string is parsed; otherwise an existing int is
			// kept, or 1 is used. Non-numeric text such as abc throws and stores 1, and
			// setPushType reads 1 as add one.
			String strBadge = receive.getExtras().getString("badge");
			try {
				if (TextUtils.isEmpty(strBadge)) {
					receive.putExtra("badge", receive.getExtras().getInt("badge", 1));
				} else {
					receive.putExtra("badge", Integer.parseInt(strBadge));
				}
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
				receive.putExtra("badge", 1);
			}

			// bigpicture is treated as a URL and downloaded only on Jelly Bean and later; on
			// failure bigpictureData stays absent, which the log further down reports.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !TextUtils.isEmpty(receive.getExtras().getString("bigpicture"))) {
				Logger.i(TAG, "ReceiveData bigpicture setting...");
				try {
					byte[] bigpictureData = getByteFromUrl(receive.getExtras().getString("bigpicture"));
					if (bigpictureData != null) {
						receive.putExtra("bigpictureData", bigpictureData);
					} else {
						Logger.i(TAG, "ReceiveData bigpictureData is null");
					}
				} catch (Exception e) {
					Logger.i(TAG, "ReceiveData bigpicture Exception : " + e.toString());
				}
			} else {
				Logger.i(TAG, "ReceiveData bigpictureData is null or low SDK Version");
			}

			try {
				// buckettype arrives as a string (default 0) and is stored as an int clamped at 0,
				// so -3 becomes 0, and unparsable text also gives 0.
				int type = Integer.parseInt(receive.getExtras().getString("buckettype", "0"));
				if (type < 0) {
					type = 0;
				}
				receive.putExtra("buckettype", type);
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
				receive.putExtra("buckettype", 0);
			}

			try {
				// bucketsize becomes an int of at least 1 in the same way; 0 or -5 both become 1.
				int size = Integer.parseInt(receive.getExtras().getString("bucketsize", "1"));
				if (size < 1) {
					size = 1;
				}
				receive.putExtra("bucketsize", size);
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
				receive.putExtra("bucketsize", 1);
			}

			// The title is overridden in order: htmltitle replaces title, then the cn.jpush title
			// key replaces both, so that key wins when present. msg follows the same pattern, with
			// htmlmsg and then the cn.jpush alert key.
			if (!TextUtils.isEmpty(receive.getExtras().getString("htmltitle"))) {
				receive.putExtra("title", receive.getExtras().getString("htmltitle"));
			}

			if (!TextUtils.isEmpty(receive.getExtras().getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"))) {
				receive.putExtra("title", receive.getExtras().getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
			}

			if (!TextUtils.isEmpty(receive.getExtras().getString("htmlmsg"))) {
				receive.putExtra("msg", receive.getExtras().getString("htmlmsg"));
			}

			if (!TextUtils.isEmpty(receive.getExtras().getString("cn.jpush.android.ALERT"))) {
				receive.putExtra("msg", receive.getExtras().getString("cn.jpush.android.ALERT"));
			}

			// The remaining html-prefixed keys overwrite their plain counterparts only when they
			// are non-empty.
			if (!TextUtils.isEmpty(receive.getExtras().getString("htmlbigmsg"))) {
				receive.putExtra("bigmsg", receive.getExtras().getString("htmlbigmsg"));
			}

			if (!TextUtils.isEmpty(receive.getExtras().getString("htmlsummaryText"))) {
				receive.putExtra("summaryText", receive.getExtras().getString("htmlsummaryText"));
			}

			if (!TextUtils.isEmpty(receive.getExtras().getString("htmlticker"))) {
				receive.putExtra("ticker", receive.getExtras().getString("htmlticker"));
			}

			// Each display text is made non-null by writing an empty string when it is missing, so
			// later readers never receive null for these keys.
			if (TextUtils.isEmpty(receive.getExtras().getCharSequence("title"))) {
				receive.putExtra("title", "");
			}

			if (TextUtils.isEmpty(receive.getExtras().getCharSequence("msg"))) {
				receive.putExtra("msg", "");
			}

			if (TextUtils.isEmpty(receive.getExtras().getCharSequence("bigmsg"))) {
				receive.putExtra("bigmsg", "");
			}

			if (TextUtils.isEmpty(receive.getExtras().getCharSequence("summaryText"))) {
				receive.putExtra("summaryText", "");
			}

			if (TextUtils.isEmpty(receive.getExtras().getCharSequence("ticker"))) {
				receive.putExtra("ticker", "");
			}
			
			// getLauncherClassName returns null when this package has no launcher activity, and
			// that null is stored as it is.
			receive.putExtra("className", getLauncherClassName(context));
			receive.putExtra("udid", Property.getInstance().getValue("auth.did"));
			// mac is added only when non-null, so the extra can be absent.
			String mac = Android.getMacAddress(context);
			if (mac != null) {
				receive.putExtra("mac", mac);
			}
			receive.putExtra("androidid", Android.getAndroidId(context));
			receive.putExtra("isUseTestServer", isUseTestServer);
			receive.putExtra("log", LOG);
			// appid falls back to the package name when the configured id is empty.
			String appid = Configuration.getAppId();
			if (TextUtils.isEmpty(appid)) {
				appid = context.getPackageName();
			}
			receive.putExtra("appid", appid);
			receive.putExtra("packageName", context.getPackageName());
			// The values computed in steps 3 to 9 are stored under these keys, so their names must
			// match wherever the Intent is read.
			receive.putExtra("iconResID", iconResID);
			receive.putExtra("bScreenLock", bScreenLock);
			receive.putExtra("isRunning", isRunning);
			receive.putExtra("isLocalPushOperation", isLocalPushOperation);
			receive.putExtra("isRemotePushOperation", isRemotePushOperation);
			
			receive.putExtra("language", 	Android.getLanguage());
			receive.putExtra("country", 	Android.getCountry());
			receive.putExtra("hiveLanguage", ConfigurationImpl.getInstance().getHiveLanguage());
			receive.putExtra("hiveCountry", 	ConfigurationImpl.getInstance().getHiveCountry());

			// Diagnostic output only; it reads the extras back and changes nothing.
			Logger.i(TAG, "ReceiveData title : " + receive.getExtras().getCharSequence("title"));
			Logger.i(TAG, "ReceiveData msg : " + receive.getExtras().getCharSequence("msg"));
			Logger.i(TAG, "ReceiveData bigmsg : " + receive.getExtras().getCharSequence("bigmsg"));
			Logger.i(TAG, "ReceiveData summaryText : " + receive.getExtras().getCharSequence("summaryText"));
			Logger.i(TAG, "ReceiveData ticker : " + receive.getExtras().getCharSequence("ticker"));
			Logger.i(TAG, "ReceiveData noticeID : " + receive.getExtras().getString("noticeID"));
			Logger.i(TAG, "ReceiveData type : " + receive.getExtras().getString("type"));
			Logger.i(TAG, "ReceiveData icon : " + receive.getExtras().getString("icon"));
			Logger.i(TAG, "ReceiveData sound : " + receive.getExtras().getString("sound"));
			Logger.i(TAG, "ReceiveData vib : " + receive.getExtras().getString("vib"));
			Logger.i(TAG, "ReceiveData active : " + receive.getExtras().getString("active"));
			Logger.i(TAG, "ReceiveData bulk_id : " + receive.getExtras().getString("bulk_id"));
			Logger.i(TAG, "ReceiveData appid : " + receive.getExtras().getString("appid"));
			Logger.i(TAG, "ReceiveData packageName : " + receive.getExtras().getString("packageName"));
			Logger.i(TAG, "ReceiveData className : " + receive.getExtras().getString("className"));
			Logger.i(TAG, "ReceiveData udid : " + receive.getExtras().getString("udid"));
			Logger.i(TAG, "ReceiveData mac : " + receive.getExtras().getString("mac"));
			Logger.i(TAG, "ReceiveData androidid : " + receive.getExtras().getString("androidid"));
			Logger.i(TAG, "ReceiveData broadcastAction : " + receive.getExtras().getString("broadcastAction"));
			Logger.i(TAG, "ReceiveData sendtype : " + receive.getExtras().getString("sendtype"));
			Logger.i(TAG, "ReceiveData badge : " + receive.getExtras().getInt("badge"));
			Logger.i(TAG, "ReceiveData bigpicture : " + receive.getExtras().getString("bigpicture"));
			Logger.i(TAG, "ReceiveData buckettype : " + receive.getExtras().getInt("buckettype"));
			Logger.i(TAG, "ReceiveData bucketsize : " + receive.getExtras().getInt("bucketsize"));
			
			Logger.i(TAG, "-------------------------------------------------------------------");

			Logger.i(TAG, "SettingData language : " + receive.getExtras().getString("language"));
			Logger.i(TAG, "SettingData country : " + receive.getExtras().getString("country"));
			Logger.i(TAG, "SettingData hiveLanguage : " + receive.getExtras().getString("hiveLanguage"));
			Logger.i(TAG, "SettingData hiveCountry : " + receive.getExtras().getString("hiveCountry"));
			Logger.i(TAG, "SettingData iconResID : " + receive.getExtras().getInt("iconResID"));
			Logger.i(TAG, "SettingData bScreenLock : " + receive.getExtras().getBoolean("bScreenLock"));
			Logger.i(TAG, "SettingData isRunning : " + receive.getExtras().getInt("isRunning"));
			Logger.i(TAG, "SettingData isLocalPushOperation : " + receive.getExtras().getBoolean("isLocalPushOperation"));
			Logger.i(TAG, "SettingData isRemotePushOperation : " + receive.getExtras().getBoolean("isRemotePushOperation"));
			Logger.i(TAG, "SettingData isRemotePush : " + receive.getExtras().getBoolean("isRemotePush"));
			Logger.i(TAG, "SettingData is containsKey - bigpictureData : " + receive.getExtras().containsKey("bigpictureData"));
			Logger.i(TAG, "SettingData is containsKey - iconData : " + receive.getExtras().containsKey("iconData"));
			Logger.i(TAG, "SettingData is smallIconResID : " + receive.getExtras().getInt("smallIconResID"));
		}

		// Returns the same Intent object, changed in place, or null when push is disabled.
		return receive;
	}

	/**
	 * Description : start PushWakeLock activity to turn on the screen
	 * @param context android context
	 * @param receive Intent of broadcasting push message
	 */
	public static void startPushWakeLock(Context context, Intent receive) {
		// All extras, including any downloaded image bytes, are copied into the activity Intent.
		// NEW_TASK lets a context that is not an Activity start it, and EXCLUDE_FROM_RECENTS keeps
		// it out of the recents list.
		Intent i = new Intent(context, PushWakeLock.class);
		i.putExtras(receive.getExtras());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}
	
	/**
	 * Description : setting push type bar/toast each push noticeID
	 * @param context android context
	 * @param receive Intent of broadcasting push message
	 */
	public static void setPushType(Context context, Intent receive) {
		receive.getIntExtra("isRunning", 0);
		receive.getBooleanExtra("bScreenLock", false);
		
		// type is a comma-separated list, and each token triggers one display call: bar,toast
		// shows both, bar,bar posts twice, and an unknown token is treated as bar. StringTokenizer
		// skips empty tokens, so bar,,toast makes two calls.
		if (!TextUtils.isEmpty(receive.getExtras().getString("type"))) {
			StringTokenizer st = new StringTokenizer(receive.getExtras().getString("type"), ",");
			
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				if ("bar".equals(token)) {
					Logger.i(TAG, "setPushType : bar");
					NotificationRegister.setNotification(context, receive);
					continue;
				} else if ("toast".equals(token)) {
					Logger.i(TAG, "setPushType : toast");
					NotificationRegister.setToast(context, receive);
					continue;
				} else {
					Logger.i(TAG, "setPushType : token is nothing, default bar");
					NotificationRegister.setNotification(context, receive);
					continue;
				}
			}
			
		} else {
			Logger.i(TAG, "setPushType : type is null, default bar");
			NotificationRegister.setNotification(context, receive);
		}
		
		// A badge of 1, which is also the default, adds one to the saved count instead of setting
		// it; any other value, including 0, is written directly. For example, a saved 4 with badge
		// 1 becomes 5.
		int badgeCount = receive.getIntExtra("badge", 1);
		if (badgeCount == 1) {
			increaseBadge(context);
		} else {
			setBadge(context, badgeCount);
		}
	}
	
	/**
	 * Description : clear launcher icon badge
	 * @param context android context
	 * @see setBadge()
	 */
	public static void clearBadge(Context context) {
		// Writes 0 to the saved count and broadcasts it, the same way setBadge handles any
		// explicit value.
		setBadge(context, 0);
	}
	
	/**
	 * Description : increase launcher icon badge
	 * @param context android context
	 * @see setBadge()
	 */
	public static void increaseBadge(Context context) {
		// -1 is the value setBadge reads as "add one to the saved count".
		setBadge(context, -1);
	}
	
	/**
	 * Description : setting launcher icon badge
	 * @param context android context
	 * @param badgeCount badge count (-1 increases the saved count by one)
	 */
	public static void setBadge(Context context, int badgeCount) {
		Logger.i(TAG, "setBadge : " + badgeCount);

		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}

		// For example, a saved push.badge_count of 4 gives 5; a missing value uses the default 0
		// and gives 1, and unparsable text also gives 1.
		if (badgeCount == -1) {
			String strBadgeCount = Property.getInstance().getValue("push.badge_count", "0");
			try {
				badgeCount = Integer.parseInt(strBadgeCount) + 1;
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
				badgeCount = 1;
			}
		}

		// Every value is stored before the broadcast, so the next increment starts from it.
		Property.getInstance().setValue("push.badge_count", String.valueOf(badgeCount));
		Property.getInstance().writeProperties(context);

		// Broadcasts the count, package name and launcher class name on the BADGE_COUNT_UPDATE
		// action; nothing here checks whether any receiver handles it.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", badgeCount);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", getLauncherClassName(context));
		context.sendBroadcast(intent);
	}

	/**
	 * Description : convert data byte array to android image bitmap data
	 * @param data Data (byte array)
	 * @return android image bitmap data
	 */
	protected static Bitmap getBitmapFromByteArray(byte[] data) {
		Logger.i(TAG, "getBitmapFromByteArray");
		Bitmap resultBitmap = null;
		
		try {
			if (data != null) {
				// decodeByteArray returns null for bytes it cannot decode, so null covers both
				// missing and undecodable input.
				resultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		} catch (Exception e) {
			resultBitmap = null;
			Logger.i(TAG, "getBitmapFromByteArray Exception : " + e.toString());
		}
		
		return resultBitmap;
	}
	
	/**
	 * Description : download data from url as byte array
	 * @param strUrl url of the data
	 * @return downloaded data, or null on empty url or error
	 */
	protected static byte[] getByteFromUrl(String strUrl) {
		Logger.i(TAG, "getByteFromUrl : " + strUrl);

		byte[] resultData = null;

		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		HttpURLConnection conn = null;

		// Read buffer used to copy the response into baos in chunks.
		byte[] b = new byte[8096];
		int readLen = 0;

		if (TextUtils.isEmpty(strUrl)) {
			Logger.i(TAG, "url is Empty");
		} else {
			try {
				URL targeturl = new URL(strUrl);
				// The connect and read timeouts are 10 seconds each, so a stalled host holds the
				// caller for at most about that long in each phase.
				conn = (HttpURLConnection) targeturl.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				is = conn.getInputStream();

				// Copies until read returns -1 at the end of the stream; a return of 0 also ends
				// the loop.
				while (true) {
					readLen = is.read(b);
					if (readLen > 0) {
						baos.write(b, 0, readLen);
						continue;
					} else {
						break;
					}
				}

				// On any exception resultData stays null, which the callers above treat as no
				// image.
				resultData = baos.toByteArray();
			} catch (Exception e) {
				Logger.i(TAG, e.toString());
			} finally {
				// Cleanup runs on both success and failure; close errors are ignored so they never
				// replace the result.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
					}
				}

				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}

		return resultData;
	}

	/**
	 * Description : resource identifier
	 * @param context Push context
	 * @param name resource name
	 * @param defType resource type
	 * @param defPackage application package name
	 */
	protected static int ResourceID(Context context, String name, String defType, String defPackage) {
		// Returns 0 when no resource of that name and type exists, and callers use that as the
		// not-found signal.
		return context.getResources().getIdentifier(name, defType, defPackage);
	}

	/**
	 * Description : check current application running for show activity
	 * @param context android context
	 * @return 0 not in foreground, 1 running, 2 showing push popup
	 */
	protected static int isRunningThisActivity(Context context) {
		Logger.i(Push.TAG, "isRunningThisActivity check");
		String[] activePackages;
		String activeClasses = null;

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// From Lollipop on, this collects the packages of all foreground processes, and
		// activeClasses stays null, so the popup result 2 can only occur on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Logger.i(Push.TAG, "isRunningThisActivity - in Android SDK 21 higher");
			Set<String> active = new HashSet<String>();
			List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					active.addAll(Arrays.asList(processInfo.pkgList));
				}
			}
			activePackages = active.toArray(new String[active.size()]);
		} else {
			Logger.i(Push.TAG, "isRunningThisActivity - in Android 20 and before version");
			// Without GET_TASKS the check reports 0, meaning not in the foreground.
			if (context.checkCallingOrSelfPermission("android.permission.GET_TASKS") != PackageManager.PERMISSION_GRANTED) {
				Logger.i(Push.TAG, "isRunningThisActivity - GET_TASKS check return");
				return 0;
			}
			// Only the top activity of the most recent task is examined.
			List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
			ComponentName componentName = taskInfo.get(0).topActivity;
			activePackages = new String[] { componentName.getPackageName() };
			activeClasses = componentName.getClassName();
		}
		if (activePackages != null) {
			for (String activePackage : activePackages) {
				if (activePackage.equals(context.getPackageName())) {
					// Returns 2 when this package's top activity is ShowMsgActivity, and 1 for any
					// other activity of this package.
					if(activeClasses != null && TextUtils.equals(activeClasses, "com.galvivo.impl.push.ShowMsgActivity")) {
						Logger.i(Push.TAG, "isRunningThisActivity - showing popup");
						return 2;
					} else {
						Logger.i(Push.TAG, "isRunningThisActivity - gaming");
						return 1;
					}
				}
			}
		}
		Logger.i(Push.TAG, "isRunningThisActivity - show nothing");
		return 0;
	}
	
	/**
	 * Description : return applicaton launcher Activitys.class
	 * @param context android context
	 * @return Activitys.class path
	 */
	protected static String getLauncherClassName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		// Queries all launcher-category activities and returns the first one whose package matches
		// this one, compared case-insensitively; returns null when none match.
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);

		int iend = infos.size();

		for (int i = 0; i < iend; i++) {
			ResolveInfo ri = infos.get(i);
			String pkgName = ri.activityInfo.applicationInfo.packageName;
			String className = ri.activityInfo.name;

			if (pkgName.equalsIgnoreCase(context.getPackageName())) {
				Logger.i(TAG, "pkgName : " + pkgName);
				Logger.i(TAG, "return className ok : " + className);

				return className;
			}
		}

		return null;
	}

	/**
	 * Description : save data that receiving push noticeID
	 * @param context Push context
	 * @param data push data
	 */
	protected static void saveReceivedPush(Context context, Bundle data) {
		Logger.i(TAG, "saveReceivedPush() : " + data.getString("noticeID"));
		
		String noticeID = data.getString("noticeID");

		// Null IDs, blank IDs and the literal text null are skipped, and nothing is saved or sent
		// for them.
		if (noticeID != null && noticeID.trim().length() >= 1 && noticeID.compareTo("null") != 0) {
			if (data.getBoolean("isRemotePush")) {
				try {
					// Remote IDs are shifted down by 1000000 with a floor of 1: 1000005 becomes 5,
					// 999 becomes 1, and a non-number becomes 1. The result gets the gcm prefix,
					// while local IDs get local, as in local7.
					int inNoticeID = Integer.valueOf(noticeID) - 1000000;

					if (inNoticeID <= 0) {
						inNoticeID = 1;
					}

					noticeID = String.valueOf(inNoticeID);
				} catch (Exception e) {
					Logger.i(TAG, "convert original noticeID Exception : " + noticeID);
					noticeID = "1";
				}

				noticeID = "gcm" + noticeID;
			} else {
				noticeID = "local" + noticeID;
			}

			if (!Property.getInstance().isLoaded()) {
				Property.getInstance().loadProperties(context);
			}

			// Entries are appended with a | separator; an empty, blank or null-text saved value
			// starts a new list. For example, gcm5 followed by local7 gives gcm5|local7.
			StringBuffer strBuf = new StringBuffer();
			String savedReceivedPush = Property.getInstance().getValue("push.received_push");
			Logger.i(TAG, "saveReceivedPush() saved Received Push : " + savedReceivedPush);
			
			if (savedReceivedPush != null && savedReceivedPush.trim().length() >= 1 && savedReceivedPush.compareTo("null") != 0) {
				strBuf.append("|").append(noticeID);
				Property.getInstance().setValue("push.received_push", savedReceivedPush + strBuf.toString());
			} else {
				strBuf.append(noticeID);
				Property.getInstance().setValue("push.received_push", strBuf.toString());
			}
			
			// The list is written to storage before PushManager.sendReceivedPushs is called.
			Property.getInstance().writeProperties(context);
			
			PushManager.sendReceivedPushs(context);
		}
	}
	
	/**
	 * Sorts the caller's array in place and serializes it as a single object to the private file
	 * sender.dat, replacing its contents. Failures are swallowed and printed only when LOG is on,
	 * and synchronized keeps saves and loads from interleaving.
	 */
	public static synchronized void saveSenderIDs(Context context, String... list) {
		ObjectOutputStream out = null;
		try {
			Arrays.sort(list);
			
			out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput("sender.dat", Context.MODE_PRIVATE)));
			out.writeObject(list);
		} catch (Exception e) {
			if (LOG) {
				e.printStackTrace();
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		Logger.i(TAG, "[PushConfig]saveSenderIDs: " + Arrays.toString(list));
	}

	/**
	 * Returns the deserialized array sorted, or null when the file is missing or cannot be read.
	 */
	public static synchronized String[] loadSenderIDs(Context context) {
		String[] list = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new BufferedInputStream(context.openFileInput("sender.dat")));
			list = (String[]) in.readObject();
			Arrays.sort(list);
		} catch (Exception e) {
			if (LOG) {
				e.printStackTrace();
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}

		return list;
	}
}
