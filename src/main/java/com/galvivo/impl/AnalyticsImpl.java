/*
 * Keeps one shared instance that starts the Adjust, Singular and PartyTrack SDKs from the
 * configured tracker list, then forwards named events, revenue, a custom user ID, Adjust lifecycle
 * calls and install referrers to whichever trackers are enabled. initialize() must run first: it
 * fills isEnableTrackers and trackerEvents, which the tracker-facing calls read, and ends by
 * reporting install, update and open events. Each event name is translated through the tracker's
 * own event table, so a name with no entry is not sent to that tracker. JSON logs for first open,
 * review clicks, sessions and other categories go through the AnalyticsLogTransfer singleton.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.galvivo.Analytics;
import com.galvivo.Analytics.Tracker;
import com.galvivo.Analytics.TrackingType;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.Configuration.ZoneType;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.analytics.AnalyticsLogTransfer;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularInstallReceiver;

import it.partytrack.sdk.ReferrerReceiver;
import it.partytrack.sdk.Track;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl
{
	/**
	 * Created eagerly when the class loads; the private constructor means getInstance() is the
	 * only way to reach it.
	 */
	private static final AnalyticsImpl analyticsImpl = new AnalyticsImpl();
	private List<AnalyticsRevenue> analyticsRevenues;
	/**
	 * Enable flag per tracker, keyed by TrackingType.getValue(). A key that is absent reads as
	 * null, and every check treats null the same as false.
	 */
	private Map<String, Boolean> isEnableTrackers = new HashMap<String, Boolean>();
	/**
	 * Per tracker, maps this module's event names (such as "Purchase") to that tracker's own event
	 * token. It is filled in initialize() from each configured Tracker.
	 */
	private Map<String, Map<String, String>> trackerEvents = new HashMap<String, Map<String, String>>();

	private AnalyticsImpl() {
		AnalyticsLogTransfer.getInstance(); // make sure the log transfer singleton exists early
	}

	public static AnalyticsImpl getInstance()
	{
		return analyticsImpl;
	}

	public void initialize()
	{
		Context context = Configuration.getContext();
		ZoneType zone = Configuration.getZone();
		Boolean useLog = Configuration.getUseLog();

		// Starting with every type set to false means a tracker that is not configured, has an
		// empty key, or whose SDK class is absent stays disabled.
		for (Analytics.TrackingType type : Analytics.TrackingType.values()) {
			isEnableTrackers.put(type.getValue(), false);
		}

		List<Analytics.Tracker> trackers = Configuration.getTrackers();
		if (null != trackers && !trackers.isEmpty())
		{
			for (Analytics.Tracker item : trackers)
			{
				TrackingType trackingType = item.trackingType;

				// ========================================================== AdJust
				if (trackingType == TrackingType.ADJUST)
				{
					// Adjust needs an app token in key; without one the tracker is skipped and its
					// flag stays false.
					if ( (null == item.key) || (item.key.equals("") == true) )
					{
						continue;
					}
					// The SDK is looked up by class name so the app still runs without the Adjust
					// library packaged; continue then leaves the flag false.
					if (isExistClass("com.adjust.sdk.AdjustConfig"))
					{
						Map<String, String> events = item.trackerEvents;
						trackerEvents.put(TrackingType.ADJUST.getValue(), events);

						// Only ZoneType.REAL selects production; every other zone reports to the
						// sandbox.
						String environment;
						if (zone == ZoneType.REAL) {
							environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
						} else {
							environment = AdjustConfig.ENVIRONMENT_SANDBOX;
						}
						String appToken = item.key;
						AdjustConfig config = new AdjustConfig(context, appToken, environment);
						// The app secret is applied only when all five values are non-empty, and
						// each one goes through Long.parseLong, so each has to be a decimal
						// integer.
						if (!TextUtils.isEmpty(item.secretId)
								&& !TextUtils.isEmpty(item.secretInfo1)
								&& !TextUtils.isEmpty(item.secretInfo2)
								&& !TextUtils.isEmpty(item.secretInfo3)
								&& !TextUtils.isEmpty(item.secretInfo4))
						{
							config.setAppSecret(Long.parseLong(item.secretId),
									Long.parseLong(item.secretInfo1),
									Long.parseLong(item.secretInfo2),
									Long.parseLong(item.secretInfo3),
									Long.parseLong(item.secretInfo4));
							Log.i("HIVE", "<Adjust> setAppSecret value is set.");
						}
						else
						{
							Log.i("HIVE", "<Adjust> more than one of setAppSecret value is empty.");
						}
						// Starts the SDK with this config; the enable flag is set at the bottom of
						// the loop.
						Adjust.onCreate(config);
					}
					else
					{
						continue;
					}
				}

				// ========================================================== Singular
				else if (trackingType == TrackingType.SINGULAR)
				{
					// Singular takes its API key from id and its secret from key, and both must be
					// non-empty.
					if ((null == item.id) || (item.id.equals("") == true))
					{
						continue;
					}
					if ((null == item.key) || (item.key.equals("") == true))
					{
						continue;
					}
					if (isExistClass("com.singular.sdk.SingularConfig"))
					{
						Map<String, String> events = item.trackerEvents;
						trackerEvents.put(TrackingType.SINGULAR.getValue(), events);

						String apiKey = item.id;
						String secretKey = item.key;
						final SingularConfig singularConfig = new SingularConfig(apiKey, secretKey);
						Singular.init(context, singularConfig);
					}
					else
					{
						continue;
					}
				}

				// ========================================================== PartyTrack
				else if (trackingType == Analytics.TrackingType.PARTYTRACK)
				{
					if ((null == item.id) || (item.id.equals("") == true))
					{
						continue;
					}
					if ((null == item.key) || (item.key.equals("") == true))
					{
						continue;
					}
					if (isExistClass("it.partytrack.sdk.Track"))
					{
						Map<String, String> events = item.trackerEvents;
						trackerEvents.put(Analytics.TrackingType.PARTYTRACK.getValue(), events);

						// PartyTrack debug output follows the app-wide useLog setting.
						Track.setDebugMode(useLog);
						if (item.disableAdvertisementOptimize)
						{
							Track.disableAdvertisementOptimize();
						}
						// id has to parse as an int app ID. A parse or start failure is printed
						// and the tracker is skipped, so its flag stays false.
						try {
							int appId = Integer.parseInt(item.id);
							String appKey = item.key;
							Track.start(context, appId, appKey);
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
					}
					else
					{
						continue;
					}
				}

				// Reached only when no branch hit continue, meaning the SDK was started; a
				// tracking type matched by none of the branches also ends up marked true here.
				isEnableTrackers.put(trackingType.getValue(), true);
			}
		}

		// Runs after the trackers start and before sendInstallOrUpdate, whose install or update
		// path sends a JSON log through the transfer.
		AnalyticsLogTransfer.getInstance().initialize();

		sendInstallOrUpdate();
	}

	/**
	 * Both overloads hand the log unchanged to the AnalyticsLogTransfer singleton.
	 */
	public void sendAnalyticsLog( Map<String,Object> logData )
	{
		AnalyticsLogTransfer nalyticsLogTransfer =  AnalyticsLogTransfer.getInstance();
		nalyticsLogTransfer.sendAnalyticsLog(logData);
	}

	public void sendAnalyticsLog( JSONObject logData )
	{
		AnalyticsLogTransfer nalyticsLogTransfer =  AnalyticsLogTransfer.getInstance();
		nalyticsLogTransfer.sendAnalyticsLog(logData);
	}
	
	/**
	 * Tells Singular the user is under 13, but only while Singular is enabled; otherwise nothing
	 * happens.
	 */
	protected void setAgeGateU13()
	{
		String trackerType = TrackingType.SINGULAR.getValue();
		Boolean isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Singular.trackingUnder13();
		}
	}

	/**
	 * Can change a flag at any time. false, or null, stops event, revenue, user ID and Adjust
	 * lifecycle forwarding for that tracker, but the SDK is not stopped.
	 */
	public void setEnableTracker(Analytics.TrackingType trackingType, Boolean isEnable) {

		if (null != isEnableTrackers) {
			isEnableTrackers.put(trackingType.getValue(), isEnable);
		} else {
			Logger.d("isEnableTrackers was null");
		}
	}

	/**
	 * For each enabled tracker, looks eventName up in that tracker's table and sends the mapped
	 * token. For example, "Open" with an Adjust entry "abc" calls Adjust.trackEvent with token
	 * "abc".
	 */
	public void sendEvent(String eventName)
	{
		Auth.getAccount();
		AuthV4.getPlayerInfo();

		// AdJust
		String trackerType = TrackingType.ADJUST.getValue();
		Boolean isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Map<String, String> trackerEvent = trackerEvents.get(trackerType);
			if (null != trackerEvent)
			{
				String eventValue = trackerEvent.get(eventName);
				if (null != eventValue)
				{
					AdjustEvent adjustEvent = new AdjustEvent(eventValue);
					if (null != adjustEvent)
					{
						Adjust.trackEvent(adjustEvent);
					}
				}
			}
		}

		// Singular
		trackerType = TrackingType.SINGULAR.getValue();
		isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Map<String, String> trackerEvent = trackerEvents.get(trackerType);
			if (null != trackerEvent)
			{
				String eventValue = trackerEvent.get(eventName);
				if (null != eventValue)
				{
					Singular.event(eventValue);
				}
			}
		}

		// partyTrack
		trackerType = TrackingType.PARTYTRACK.getValue();
		isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Map<String, String> trackerEvent = trackerEvents.get(trackerType);
			if (null != trackerEvent)
			{
				String eventValue = trackerEvent.get(eventName);
				if (null != eventValue)
				{
					Track.event(eventValue);
				}
			}
		}

		// Only the Install and Update names continue on to build a hive_first_open log; every
		// other name returns here after the tracker sends.
		String installType;
		if (eventName.equals(AnalyticsDefineEvent.INSTALL.getValue()))
		{
			installType = "install";
		}
		else if (eventName.equals(AnalyticsDefineEvent.UPDATE.getValue()))
		{
			installType = "update";
		}
		else
		{
			return;
		}

		JSONObject data = new JSONObject();
		try
		{
			// Properties are loaded on demand so the stored auth.referrer can be read even when
			// nothing loaded them earlier.
			if (Property.getInstance().isLoaded() == false) {
				Property.getInstance().loadProperties(Configuration.getContext());
			}
			data.put("category"			, "hive_first_open");
			data.put("referrer"			, Property.getInstance().getValue("auth.referrer"));
			data.put("adid"				, Android.getAdvertisingId());
			data.put("installType"		, installType);
		}
		catch(JSONException e)
		{
			// A JSONException is only printed, and the partly filled object is still sent.
			e.printStackTrace();
		}
		sendAnalyticsLog( data );
	}

	public void setAnalyticsRevenues( List<AnalyticsRevenue> analyticsRevenues )
	{
		this.analyticsRevenues = analyticsRevenues;
	}

	/**
	 * With no name given, revenue is reported under the Purchase event.
	 */
	public void sendRevenueEvent(AnalyticsRevenue analyticsRevenue)
	{
		sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.getValue(), analyticsRevenue);
	}

	/**
	 * Only Adjust uses eventName, through its event table, and it receives the revenue and refId
	 * as the order ID. Singular and PartyTrack are called directly with the price whatever
	 * eventName is.
	 */
	public void sendRevenueEvent(String eventName, AnalyticsRevenue analyticsRevenue) {
		Auth.getAccount();
		AuthV4.getPlayerInfo();

		// AdJust
		String trackerType = TrackingType.ADJUST.getValue();
		Boolean isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Map<String, String> trackerEvent = trackerEvents.get(trackerType);
			if (null != trackerEvent)
			{
				String eventValue = trackerEvent.get(eventName);
				AdjustEvent event = new AdjustEvent(eventValue);
				event.setRevenue(analyticsRevenue.getPriceDouble(), analyticsRevenue.currency);
				event.setOrderId(analyticsRevenue.refId);
				Adjust.trackEvent(event);
			}
		}

		// Singular
		trackerType = Analytics.TrackingType.SINGULAR.getValue();
		isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Singular.revenue(analyticsRevenue.currency, analyticsRevenue.getPriceDouble(), analyticsRevenue.refId, analyticsRevenue.description, "Inapp_Item", 1, analyticsRevenue.getPriceDouble());
		}

		// partyTrack
		trackerType = TrackingType.PARTYTRACK.getValue();
		isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			// PartyTrack gets the float price and itemCount, which defaults to 1.
			Track.payment(analyticsRevenue.description, analyticsRevenue.getPriceFloat(), analyticsRevenue.currency, analyticsRevenue.itemCount);
		}
	}

	/**
	 * Purchase data. Both price getters try the price string first, then amountMicros, then
	 * formattedString.
	 */
	public static class AnalyticsRevenue {
		public String	currency;
		public String	price;
		public long		amountMicros;
		public String	formattedString;
		public String	refId;
		public String	pid;
		public String	description;
		public String	title;
		public int		itemCount = 1;

		/**
		 * price is parsed with a US-locale NumberFormat, so "1,234.5" gives
		 * 1234.5. If that fails, everything except digits and dots is stripped. With no price,
		 * amountMicros 990000 gives 0.99, or formattedString "$1.99" gives 1.99. With all three
		 * unset the result is 0. A string with no digits makes Float.valueOf throw
		 * NumberFormatException.
		 */
		public float getPriceFloat()
		{
			float f = 0;
			if (null == price)
			{
				if ( 0 != amountMicros )
				{
					f = amountMicros / 1000000f;
				}
				else if ( null != formattedString )
				{
					f = Float.valueOf(formattedString.replaceAll("[^0-9.]", ""));
				}
			}
			else
			{
				try {
					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					Number num = nf.parse(price);
					f = num.floatValue();
				} catch(Exception e){
					f = Float.valueOf(price.replaceAll("[^0-9.]", ""));
				}
			}
			return f;
		}

		/**
		 * Follows the same order and fallbacks as getPriceFloat in double precision; for example,
		 * no price and amountMicros 1990000 give 1.99.
		 */
		public double getPriceDouble()
		{
			double f = 0;
			if (null == price)
			{
				if ( 0 != amountMicros )
				{
					f = amountMicros / 1000000d;
				}
				else if ( null != formattedString )
				{
					f = Double.valueOf(formattedString.replaceAll("[^0-9.]", ""));
				}
			}
			else
			{
				try {
					NumberFormat nf = NumberFormat.getInstance(Locale.US);
					Number num = nf.parse(price);
					f = num.doubleValue();
				} catch(Exception e){
					f = Double.valueOf(price.replaceAll("[^0-9.]", ""));
				}
			}
			return f;
		}
	};

	
	/**
	 * Module event names; getValue() is the key looked up in each tracker's event table.
	 */
	static public enum AnalyticsDefineEvent
	{
		OPEN				( "Open" ),
		LOGIN				( "Login" ),
		INSTALL				( "Install" ),
		UPDATE				( "Update" ),
		PURCHASE			( "Purchase" ),
		TUTORIAL_COMPLETE	( "TutorialComplete" );

		private String value;

		AnalyticsDefineEvent( String value ) {
			this.value = value;
		}
		
		public String getValue() { 
			return value; 
		}
	}

	/**
	 * Compares the appVer saved under this class's property name with the current app version. No
	 * saved value means Install, a different value means Update, and an equal value means only
	 * Open is sent.
	 */
	private void sendInstallOrUpdate()
	{
		Property prop = new Property(this.getClass().getSimpleName());
		prop.loadProperties();

		AnalyticsDefineEvent type = AnalyticsDefineEvent.OPEN;
		String prevVersion = prop.getValue("appVer","");
		if (0 == prevVersion.length()) { type = AnalyticsDefineEvent.INSTALL; }
		else if (!TextUtils.equals(prevVersion, Android.getAppVersion(Configuration.getContext()))) { type = AnalyticsDefineEvent.UPDATE; }

		// The new version is written only after the Install or Update event is sent, so each
		// version change reports once; Open is sent on every call.
		if (type != AnalyticsDefineEvent.OPEN)
		{
			sendEvent(type.getValue());

			// The text comes out in the device's default time zone, because no zone is set on the
			// formatter; the GMT calendar only supplies the current instant.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
			Date currentLocalTime = cal.getTime();
			String sentTime = dateFormat.format(currentLocalTime);

			prop.setValue("appVer", Android.getAppVersion(Configuration.getContext()));
			prop.setValue("recentlySentType", type.getValue());
			prop.setValue("sentTime", sentTime);
			prop.writeProperties();
		}

		sendEvent(AnalyticsDefineEvent.OPEN.getValue());
	}

	public void sendReviewClick( String buttonType )
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("category"		, "hive_review_click");
			// buttonType is lower-cased with Locale.US; orient is "1" for portrait and "2" for any
			// other orientation.
			data.put("buttontype"		, buttonType.toLowerCase(Locale.US));
			data.put("orient",	(Configuration.getContext().getResources().getConfiguration().orientation == 	android.content.res.Configuration.ORIENTATION_PORTRAIT ) ? "1" : "2");
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		sendAnalyticsLog( data );
	}

	public void sendSessionTimespan( long startSec, long lengthSec )
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("category"		, "hive_session_timespan");
			// startSec and lengthSec are stored exactly as passed.
			data.put("session_start"	, startSec);
			data.put("session_length"	, lengthSec);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		sendAnalyticsLog( data );
	}

	public void sendLoginServerSelectLog(){

		JSONObject data = new JSONObject();
		try
		{
			// This log carries only its category.
			data.put("category"		, "hive_login_server_select_log");

		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		sendAnalyticsLog( data );

	}

	public void sendClientEmulatorBaseDataLog( String emulator, String baseData ){

		JSONObject data = new JSONObject();
		try
		{
			data.put("category"		, "hive_client_emulator_base_data_log");
			data.put("emulator"		, emulator);
			data.put("baseData"		, baseData);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		sendAnalyticsLog( data );

	}

	/**
	 * A null or empty vid clears Singular's custom user ID rather than setting it; none of this
	 * happens while Singular is disabled.
	 */
	public void setCustomUserID( String vid )
	{
		String trackerType = Analytics.TrackingType.SINGULAR.getValue();
		Boolean isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			if (!TextUtils.isEmpty(vid))
				Singular.setCustomUserId(vid);
			else
				Singular.unsetCustomUserId();
		}

	}

	/**
	 * Only Adjust takes lifecycle calls, and only while its flag is true; onPause works the same
	 * way.
	 */
	public void onResume(Activity activity)
	{
		String trackerType = TrackingType.ADJUST.getValue();
		Boolean isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Adjust.onResume();
		}
	}
	public void onPause(Activity activity)
	{
		String trackerType = TrackingType.ADJUST.getValue();
		Boolean isEnable = isEnableTrackers.get(trackerType);
		if (null != isEnable && isEnable)
		{
			Adjust.onPause();
		}
	}

	/**
	 * Class.forName also initializes the class; any Exception it throws is read as "not present".
	 */
	private boolean isExistClass(String className)
	{
		boolean ret = true;
		try
		{
			Class.forName(className);
		}
		catch(Exception e)
		{
			ret = false;
		}
		return ret;
	}

	/**
	 * Reads trackers from a fresh ConfigurationImpl parse rather than the in-memory flags, so it
	 * does not depend on initialize(). The referrer intent goes to the receiver of each configured
	 * SDK whose class is present, and keys are not checked.
	 */
	public void onReferrerReceive(Context context, Intent intent)
	{
		ConfigurationImpl config = new ConfigurationImpl();
		config.parseXmlConfigurationFile();
		List<Tracker> trackers = config.getTrackers();
		if (null != trackers && !trackers.isEmpty())
		{
			for (Tracker item : trackers)
			{
				TrackingType trackingType = item.trackingType;

				// ========================================================== AdJust
				if (trackingType == TrackingType.ADJUST)
				{
					if (isExistClass("com.adjust.sdk.AdjustConfig"))
					{
						AdjustReferrerReceiver adjustRecv = new AdjustReferrerReceiver();
						adjustRecv.onReceive(context, intent);
					}
				}
				else if (trackingType == TrackingType.PARTYTRACK)
				{
					if (isExistClass("it.partytrack.sdk.Track"))
					{
						ReferrerReceiver partyRecv = new ReferrerReceiver();
						partyRecv.onReceive(context, intent);
					}
				}
				// ========================================================== Singular
				else if (trackingType == Analytics.TrackingType.SINGULAR)
				{
					if (isExistClass("com.singular.sdk.SingularConfig"))
					{
						SingularInstallReceiver singularRecv = new SingularInstallReceiver();
						singularRecv.onReceive(context, intent);
					}
				}
			}
		}
	}
};
