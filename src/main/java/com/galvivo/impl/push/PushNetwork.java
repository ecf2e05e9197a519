/*
 * Builds JSON request bodies for the push server's endpoints and posts them through HttpClient,
 * and parses the server's JSON replies into small response classes. Each request method starts
 * with the app id from ConfigurationImpl. Every method except sender also adds the device id
 * stored under "auth.did" in Property. The endpoint path is appended to the PUSH base URL from
 * UrlManager, and the result reaches the caller only through the given listener. Each response
 * class parses one reply string into public fields; fields the parse does not reach keep their
 * defaults, such as errno -1 and error null.
 */
package com.galvivo.impl.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.authv4.AuthV4Network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class get network data from push server.
 *
 */
public class PushNetwork
{
	/**
	 * Created eagerly, and the constructor is private, so getInstance always returns this one
	 * object.
	 */
	private static PushNetwork pushNetwork = new PushNetwork();
	
	public static PushNetwork getInstance() { return pushNetwork; }
	
	private PushNetwork() { }
	
	public void sender(HttpClient.HttpRequestListener listener)
	{
	    // The body carries only appid; a JSONException from put is printed and the request is
	    // still sent with whatever keys were added.
	    JSONObject param = new JSONObject();
	    try
	    {
	    	param.put("appid", ConfigurationImpl.getInstance().getAppId());
	    } catch( JSONException e)
	    {	e.printStackTrace(); }
	    String requestJson = param.toString();
		
		HttpClient httpClient = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/sender.php" );
		httpClient.requestHttp( requestJson, listener );
	}

	/**
	 * Asks the server for this device's push agreement settings; the reply fields match
	 * ResponseAgreeV1Get.
	 */
	public void agree_v1_get(HttpClient.HttpRequestListener listener)
	{
		JSONObjectCI param = new JSONObjectCI();
		try
		{
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			// The device id is read without a loadProperties check; token_reg is the only method
			// here that loads Property first.
			param.put("did", com.galvivo.base.Property.getInstance().getValue("auth.did"));
			// Adds the VID entry through JSONObjectCI's single-key put; the value it writes is
			// decided inside JSONObjectCI.
			param.put(JSONObjectCI.KEY.VID);
		} catch (JSONException e)
		{	e.printStackTrace();	}
		
		String requestJson = param.toString();
		
		HttpClient httpClient = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/agree/v1/get.php" );
		httpClient.requestHttp( requestJson, listener );
	}
	public static class ResponseAgreeV1Get
	{
		public ResponseAgreeV1Get(String resopnseContent)
		{
			originalJson = resopnseContent;
			try
			{
				// An empty or null body is turned into a JSONException, so it takes the same path
				// as malformed JSON and sets responseFail.
				if (TextUtils.isEmpty(originalJson))
				{
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jsonObj = new JSONObject(originalJson);
				// Fields are filled in order and each get throws on a missing key. For example, a
				// reply with errno and error but no agreement keeps agreement -1, ad_push true and
				// night_push false, with responseFail true.
				errno = jsonObj.getInt("errno");
				error = jsonObj.getString("error");
				agreement = jsonObj.getInt("agreement");
				// Only an exact 1 maps to true; 0 or any other number gives false.
				ad_push = jsonObj.getInt("ad_push") == 1 ? true : false;
				night_push = jsonObj.getInt("night_push") == 1 ? true : false;
				
			} catch (JSONException e)
			{
				e.printStackTrace();
				responseFail = true;
			}
		}
		
		public int errno = -1;
		public String error = null;
		public int agreement = -1;
		/**
		 * These defaults stay in place whenever parsing stops before these keys, so a failed parse
		 * reports ad_push on and night_push off.
		 */
		public boolean ad_push = true;
		public boolean night_push = false;
		public String originalJson = null;
		
		/**
		 * True when the body is empty, is not JSON, or lacks any of the five keys.
		 */
		public boolean responseFail = false;
		
		/**
		 * Rebuilt from the parsed fields rather than from originalJson, so the flags come out as
		 * JSON booleans, not the server's 1/0.
		 */
		public JSONObject toJson()
		{
			JSONObject resJson = new JSONObject();
			try
			{
				resJson.put("errno", errno);
				resJson.put("error", error);
				resJson.put("agreement", agreement);
				resJson.put("ad_push", ad_push);
				resJson.put("night_push", night_push);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return resJson;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("ResponseAgreeV1Get ").append( toJson().toString() ).append("\n");
			return sb.toString();
		}
	}

	
	/**
	 * Sends the two RemotePush flags as 1 or 0, the same encoding ResponseAgreeV1Get decodes.
	 */
	public void agree_v1_set(Push.RemotePush remotePush, HttpClient.HttpRequestListener listener)
	{
		JSONObjectCI param = new JSONObjectCI();
		try
		{
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("did", com.galvivo.base.Property.getInstance().getValue("auth.did"));
			param.put(JSONObjectCI.KEY.VID);
			param.put("ad_push", remotePush.isAgreeNotice ? 1 : 0);
			param.put("night_push", remotePush.isAgreeNight ? 1 : 0);
		} catch (JSONException e)
		{	e.printStackTrace();	}
		
		String requestJson = param.toString();
		
		HttpClient httpClient = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/agree/v1/set.php" );
		httpClient.requestHttp( requestJson, listener );
	}

	public static class ResponseAgreeV1Set
	{
		public ResponseAgreeV1Set(String resopnseContent)
		{
			originalJson = resopnseContent;
			try
			{
				// Sets responseFail before throwing; the catch below sets it again, so the outcome
				// matches the malformed-JSON case.
				if (TextUtils.isEmpty(originalJson))
				{
					responseFail = true;
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jsonObj = new JSONObject(originalJson);
				errno = jsonObj.getInt("errno");
				error = jsonObj.getString("error");
			} catch (JSONException e)
			{
				e.printStackTrace();
				responseFail = true;
			}
		}
		
		public int errno = -1;
		public String error = null;
		public String originalJson = null;
		
		public boolean responseFail = false;
		
		public JSONObject toJson()
		{
			JSONObject resJson = new JSONObject();
			try
			{
				resJson.put("errno", errno);
				resJson.put("error", error);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return resJson;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("ResponseAgreeV1Get ").append( toJson().toString() ).append("\n");
			return sb.toString();
		}
	}
	
	
	/**
	 * Registers this device's push tokens with the server, together with its login state and
	 * device and app details.
	 */
	public void token_reg(HttpClient.HttpRequestListener listener)
	{
		Context context = Configuration.getContext();
		JSONObjectCI param = new JSONObjectCI();

		try
		{
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("os", "A");
			param.put("did", com.galvivo.base.Property.getInstance().getValue("auth.did"));
			
			String vidStatus = null;
			Auth.Account account = Auth.getAccount();
			param.put(JSONObjectCI.KEY.VID);
			// Maps the account to vidstatus. No account or a null vid gives "register", an empty
			// vid gives "logout", and any other vid gives "login". UNREGISTER is never chosen
			// here.
			if( account != null ){
				if( account.vid != null ) {
					if( !"".equals(account.vid) ) vidStatus = VIDSTATUS.LOGIN.getValue();
					else vidStatus = VIDSTATUS.LOGOUT.getValue();
				} else {
					vidStatus = VIDSTATUS.REGISTER.getValue();
				}
			} else {
				vidStatus = VIDSTATUS.REGISTER.getValue();
			}
			param.put("vidstatus", vidStatus );
			
			// The stored push tokens are read next, so Property is loaded from the context first
			// if it has not been loaded yet.
			if (!Property.getInstance().isLoaded())
			{
				Property.getInstance().loadProperties(context);
			}
			String regId = Property.getInstance().getValue("push.regid_fcm");
			String senderId = Property.getInstance().getValue("push.senderid");
			String regId_amazon = Property.getInstance().getValue("push.regid_amazon");
			String regId_jpush = Property.getInstance().getValue("push.regid_jpush");
			// All four token fields are sent in one request, so a single registration carries the
			// FCM, Amazon and JPush values side by side.
			param.put("gcm_token", regId );
			param.put("gcm_sender" , senderId);
			param.put("amazon_token", regId_amazon );
			param.put("jpush_token", regId_jpush );
			
			param.put("device", Android.getDeviceModel());

			param.put("country", AuthV4Network.checkNull(Android.getCountry()));
			param.put("appver", Android.getAppVersion(context));
			param.put("libver", Configuration.getHiveSDKVersion());

		} catch (JSONException e)
		{	e.printStackTrace();	}
		
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/token_reg.php" );
		httpClient.requestHttp( requestJson, listener );
	}
	public static class ResponseTokenReg
	{
		/**
		 * Has no empty-body check and no responseFail flag. A body that is not valid JSON is
		 * printed and leaves errno -1 and error null, so errno is the only failure signal.
		 */
		public ResponseTokenReg(String responseContent)
		{
			originalJson = responseContent;
			try
			{
				JSONObject jsonObj = new JSONObject(responseContent);
				errno = jsonObj.getInt("errno");
				error = jsonObj.getString("error");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		public int errno = -1;
		public String error = null;
		public String originalJson = null;
		public JSONObject toJson()
		{
			JSONObject resJson = new JSONObject();
			try
			{
				resJson.put("errno", errno);
				resJson.put("error", error);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return resJson;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("ResponseTokenReg ").append( toJson().toString() ).append("\n");
			return sb.toString();
		}
	}

	
	/**
	 * The body carries only appid, os and did, with no VID and no tokens.
	 */
	public void token_unreg(HttpClient.HttpRequestListener listener)
	{
		JSONObjectCI param = new JSONObjectCI();
		try
		{
			param.put("appid", ConfigurationImpl.getInstance().getAppId());
			param.put("os", "A");
			param.put("did", com.galvivo.base.Property.getInstance().getValue("auth.did"));
		} catch (JSONException e)
		{	e.printStackTrace();	}
		
		String requestJson = param.toString();
		
		HttpClient httpClient = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/token_unreg.php" );
		httpClient.requestHttp( requestJson, listener );
	}

	
	
	/**
	 * extra must not be null, because sendtype and bulk_id are read from it directly. The platform
	 * field is always "gcm", whichever provider delivered the push.
	 */
	public void confirm(Bundle extra, HttpClient.HttpRequestListener listener)
	{
		JSONObjectCI param = new JSONObjectCI();
		try
		{
			param.put("appid",	ConfigurationImpl.getInstance().getAppId());
			param.put("platform", "gcm");
			param.put("sendtype", extra.getString("sendtype") );
			param.put("bulk_id", extra.getString("bulk_id") );
			param.put("did", com.galvivo.base.Property.getInstance().getValue("auth.did") );
			param.put(JSONObjectCI.KEY.VID);
			
			param.put("country", AuthV4Network.checkNull(Android.getCountry()));
			
		} catch (JSONException e)
		{	e.printStackTrace();	}
		
		String requestJson = param.toString();
		HttpClient httpClient = new HttpClient( UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH) + "/confirm.php" );
		httpClient.requestHttp( requestJson, listener );
	}
	
	public static class ResponseConfirm
	{
		/**
		 * Parses like ResponseTokenReg: on failure nothing flags it except errno staying -1.
		 */
		public ResponseConfirm(String responseContent)
		{
			originalJson = responseContent;
			
			try
			{
				JSONObject jsonObj = new JSONObject(responseContent);
				errno = jsonObj.getInt("errno");
				error = jsonObj.getString("error");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		public int errno = -1;
		public String error = null;
		public String originalJson = null;
		
		public JSONObject toJson()
		{
			JSONObject resJson = new JSONObject();
			try
			{
				resJson.put("errno", errno);
				resJson.put("error", error);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return resJson;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("ResponseTokenReg ").append( toJson().toString() ).append("\n");
			return sb.toString();
		}
	}
	

	
	
	
	
	/**
	 * An empty body is sent to the catch like bad JSON, but no failure flag exists here. errno -1
	 * or a null sender marks the failure.
	 */
	public static class ResponseSender
	{
		public ResponseSender(String responseContent)
		{
			originalJson = responseContent;
			
			try
			{
				if (TextUtils.isEmpty(originalJson))
				{
					throw new JSONException("responseContent is null");
				}
				
				JSONObject jsonObj = new JSONObject(originalJson);
				errno = jsonObj.getInt("errno");
				error = jsonObj.getString("error");
				sender = jsonObj.getString("sender");
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		public int errno = -1;
		public String error = null;
		public String sender = null;
		public String originalJson = null;
		
		public JSONObject toJson()
		{
			JSONObject resJson = new JSONObject();
			try
			{
				resJson.put("errno", errno);
				resJson.put("error", error);
				resJson.put("sender", sender);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return resJson;
		}
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("ResponseSender ").append( toJson().toString() ).append("\n");
			return sb.toString();
		}
	}
	
	/**
	 * Each constant carries the lowercase string that token_reg sends as vidstatus.
	 */
	public enum VIDSTATUS {
		REGISTER("register"),
		LOGIN("login"),
		LOGOUT("logout"),
		UNREGISTER("unregister");
		String value = null;
		VIDSTATUS(String _value) { this.value = _value; }
		public String getValue() { return value; }
	}
}
