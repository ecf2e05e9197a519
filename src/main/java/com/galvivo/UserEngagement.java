package com.galvivo;

import com.galvivo.base.Logger;
import com.galvivo.impl.UserEngagementImpl;

import org.json.JSONObject;

/**
 * Public entry points that log each call, forward it to the shared UserEngagementImpl instance,
 * and, where there is a result, log it before returning it.
 */
public class UserEngagement {
	public static final String TAG = UserEngagement.class.getSimpleName();
	
	/**
	 * Each constant carries a fixed string, read through getValue.
	 */
	public enum EngagementEventType {
		START("engagement_start"),
		END("engagement_end"),
		EVENT("engagement_event"),
		COUPON("engagement_coupon"),
		IAP_UPDATED("engagement_iapUpdated"),
		REMOTE_PUSH("engagement_remotePush"),
		LOCAL_PUSH("engagement_localPush"),
		AUTH_LOGIN("engagement_login");


		private String value;

		EngagementEventType(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return value;
		}
	}
	
	/**
	 * Receives a ResultAPI, the event type and a JSON payload for each engagement event.
	 */
	public interface EngagementListener{
		void onEngagement(ResultAPI ret, EngagementEventType type, JSONObject data);
	}

	public static ResultAPI setEngagementReady(boolean bReady) {
		String args = String.format("bReady = %s", bReady);
		Logger.apiCalledLog(TAG, args);
		
		UserEngagementImpl impl = UserEngagementImpl.getInstance();
		// The impl's result is logged through its toString and then returned unchanged.
		ResultAPI retVal = impl.setEngagementReady(bReady);
		Logger.apiReturnLog(TAG, "result : " + retVal.toString());
		return retVal;
	}

	public static void setEngagementListener(EngagementListener listener) {
		String args = String.format("listener = %s", listener);
		Logger.apiCalledLog(TAG, args);
		
		UserEngagementImpl impl = UserEngagementImpl.getInstance();
		// Only the call is logged, since nothing is returned.
		impl.setEngagementListener(listener);
	}

	/**
	 * Instance method, unlike the two static ones, so it needs a UserEngagement object to call.
	 */
	public boolean processURI(String uri) {
		String args = String.format("uri = %s", uri);
		Logger.apiCalledLog(TAG, args);
		
		UserEngagementImpl impl = UserEngagementImpl.getInstance();
		boolean retVal = impl.processURI(uri);
		Logger.apiReturnLog(TAG, "return : " + retVal);
		return retVal;
	}
}
