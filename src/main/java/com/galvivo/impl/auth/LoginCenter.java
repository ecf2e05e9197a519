/*
 * Builds the JSON request bodies for the login-center calls (pre-login, guest login, member login,
 * logout, update, vid lookup and uid lookup) and parses the replies into plain result objects.
 * Each request method first makes sure Property has loaded the stored settings, then reads the
 * saved device id, the guest and account credentials and the social uid/token from it. It fills a
 * JSONObjectCI, serialises it, appends an endpoint path to the LOGINCENTER base URL and hands the
 * body to a new HttpClient with SHA1 as the hash type. The nested Response classes each take the
 * raw reply text and set errno, error and any payload fields, with errno left at -1 when the text
 * cannot be parsed.
 */
package com.galvivo.impl.auth;

import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto.CryptoHashType;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.HttpClient.HttpRequestListener;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.base.UrlManager.UrlKeys;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCenter
{
	/**
	 * Created eagerly when the class loads, and the constructor is private, so getInstance always
	 * returns this single shared instance.
	 */
	private static LoginCenter loginCenter = new LoginCenter(); 
	
    public static LoginCenter getInstance()
    {
        return loginCenter;
    }
	
    private LoginCenter()
    {
    }
    
    /**
     * Maps both null and "" to the JSONObject.NULL sentinel, so the caller stores an explicit JSON
     * null rather than an empty string. Any other text is returned as is.
     */
    public static Object checkNull(String str) {
    	return (TextUtils.isEmpty(str) ? JSONObject.NULL : str);  
    }
    
	//初始化接口
	public void preLogin(HttpRequestListener httpRequestListener)
	{
		
		// Every request method repeats this check because the values below are read from Property.
		// Loading on first use with the application context means a caller does not need to load
		// the settings before the first request.
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		// The device id may be absent on a first run. preLogin therefore adds it only when it is
		// non-empty, whereas guestLogin and later methods put it without any check.
		String did = 			Property.getInstance().getValue("auth.did");			  

		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			requestJson.put("appid", 		ConfigurationImpl.getInstance().getAppId());
			if (!TextUtils.isEmpty(did)) {
				requestJson.put("did", did);
			}
		} 
		catch (Exception e) 
		{
			// Any failure while filling the body is only logged. The request below is still sent
			// with whatever keys were added before the exception.
			e.printStackTrace();
		}
	
		String json_data = requestJson.toString();
		
		//1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        // The endpoint path is appended to the LOGINCENTER base URL, so the base must not already
        // end with a path that conflicts with "/api/preLogin".
        url = url + "/api/preLogin";

        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
    	// A new HttpClient is built for each call. The result of requestHttp is not kept here;
    	// getUid is the only method that returns it.
    	httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//游客登录接口
	public void guestLogin(HttpRequestListener httpRequestListener) {
		
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		String did = 			Property.getInstance().getValue("auth.did");			  
		String guest_vid = 		Property.getInstance().getValue("auth.guest_vid");		
		String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");	
		String guest_sessionkey=Property.getInstance().getValue("auth.guest_session_key");	
		
		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			//基本信息
			requestJson.put("appid", 		ConfigurationImpl.getInstance().getAppId());
			requestJson.put("did", 			did);
			
			//如果获得了游客vid，则传入游客的vid
			if (!TextUtils.isEmpty(guest_vid) && !TextUtils.isEmpty(guest_sessionkey)) {
				requestJson.put("vid", 			guest_vid);
				requestJson.put("vid_type", 	guest_vid_type);
				requestJson.put("sessionkey", 	guest_sessionkey);
			}
			
			//国家信息
			requestJson.put("country", 		checkNull(Android.getCountry()));
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		String json_data = requestJson.toString();
		//1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        url = url + "/api/guestLogin";
        
        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
    	httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//会员登录接口
	public void login(HttpRequestListener httpRequestListener) {
		
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		String did = 				Property.getInstance().getValue("auth.did");
		String guest_vid = 			Property.getInstance().getValue("auth.guest_vid");		
		String guest_vid_type = 	Property.getInstance().getValue("auth.guest_vid_type");	
		String guest_sessionkey =	Property.getInstance().getValue("auth.guest_session_key");	
		String account_vid = 		Property.getInstance().getValue("auth.account_vid");		
		String account_vid_type = 	Property.getInstance().getValue("auth.account_vid_type");	
		String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");	
		
		String vid = null;
		String vid_type = null;
		String sessionkey = null;
		//优先取会员的vid；没有则取游客的vid
		vid = (TextUtils.isEmpty(account_vid)) ? 
				(TextUtils.isEmpty(guest_vid)) ? null : guest_vid : 
				account_vid;
		// vid_type and sessionkey are picked independently of vid. If account_vid is set but
		// account_session_key is empty and guest_session_key is set, the request pairs the account
		// vid with the guest session key.
		vid_type = (TextUtils.isEmpty(account_vid_type)) ? 
				(TextUtils.isEmpty(guest_vid_type)) ? null : guest_vid_type : 
				account_vid_type;
		sessionkey = (TextUtils.isEmpty(account_sessionkey)) ? 
				(TextUtils.isEmpty(guest_sessionkey)) ? null : guest_sessionkey : 
				account_sessionkey;
		
		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			//基本信息
			requestJson.put("appid", 		ConfigurationImpl.getInstance().getAppId());
			requestJson.put("did", 			did);
			
			//社交平台身份信息
			requestJson.put("platform", 	"hub");
			requestJson.put("uid", 			Property.getInstance().getValue("social.uid"));
			requestJson.put("token", 		Property.getInstance().getValue("social.session_token"));
			
			//如果有vid和sessionkey，则一并传入
			if (!TextUtils.isEmpty(vid) && !TextUtils.isEmpty(sessionkey)) {
				requestJson.put("vid", 			vid);
				requestJson.put("vid_type", 	vid_type);
				requestJson.put("sessionkey", 	sessionkey);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		String json_data = requestJson.toString();
		
		//1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        url = url + "/api/login";

        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
    	httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//注销接口
	public void logout(HttpRequestListener httpRequestListener) {
		
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		String did = 				Property.getInstance().getValue("auth.did");	
		String guest_vid = 			Property.getInstance().getValue("auth.guest_vid");		
		String guest_vid_type = 	Property.getInstance().getValue("auth.guest_vid_type");	
		String guest_sessionkey =	Property.getInstance().getValue("auth.guest_session_key");	
		String account_vid = 		Property.getInstance().getValue("auth.account_vid");		
		String account_vid_type = 	Property.getInstance().getValue("auth.account_vid_type");	
		String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");	
		
		String vid = null;
		String vid_type = null;
		String sessionkey = null;
		//优先取会员的vid；没有则取游客的vid
		vid = (TextUtils.isEmpty(account_vid)) ? 
				(TextUtils.isEmpty(guest_vid)) ? null : guest_vid : 
				account_vid;
		vid_type = (TextUtils.isEmpty(account_vid_type)) ? 
				(TextUtils.isEmpty(guest_vid_type)) ? null : guest_vid_type : 
				account_vid_type;
		sessionkey = (TextUtils.isEmpty(account_sessionkey)) ? 
				(TextUtils.isEmpty(guest_sessionkey)) ? null : guest_sessionkey : 
				account_sessionkey;
		
		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			//基本信息
			requestJson.put("appid", 		ConfigurationImpl.getInstance().getAppId());
			requestJson.put("did", 			did);
			// Unlike login, these three keys are put without checking for empty values. This can
			// include the nulls chosen above.
			requestJson.put("vid", 			vid);
			requestJson.put("vid_type", 	vid_type);
			requestJson.put("sessionkey", 	sessionkey);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		String json_data = requestJson.toString();
		
		//1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        url = url + "/api/logout";

        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
    	httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//更新接口
	public void update(String update_vid, HttpRequestListener httpRequestListener)
	{
		
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		// Only the guest credentials are read here. The account values are not consulted, so the
		// body always carries the guest vid and session key as the current identity.
		String did = 			Property.getInstance().getValue("auth.did");			  
		String guest_vid = 		Property.getInstance().getValue("auth.guest_vid");		
		String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");	
		String guest_sessionkey=Property.getInstance().getValue("auth.guest_session_key");	
		
		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			//基本信息
			requestJson.put("appid", 		ConfigurationImpl.getInstance().getAppId());
			requestJson.put("did", 			did);
			requestJson.put("vid", 			guest_vid);
			requestJson.put("vid_type", 	guest_vid_type);
			requestJson.put("sessionkey", 	guest_sessionkey);
			
			//社交平台身份信息
			requestJson.put("platform", 	"hub");
			requestJson.put("uid", 			Property.getInstance().getValue("social.uid"));
			requestJson.put("token", 		Property.getInstance().getValue("social.session_token"));
			
			//要更新的vid
			requestJson.put("update_vid", update_vid);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		String json_data = requestJson.toString();
		//1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        url = url + "/api/update";
        
        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
    	httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//查询vid接口
	public void getVid(List<String> uid_list, HttpRequestListener httpRequestListener) {
		
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		String did = 				Property.getInstance().getValue("auth.did");	
		String guest_vid = 			Property.getInstance().getValue("auth.guest_vid");		
		String guest_vid_type = 	Property.getInstance().getValue("auth.guest_vid_type");	
		String guest_sessionkey =	Property.getInstance().getValue("auth.guest_session_key");	
		String account_vid = 		Property.getInstance().getValue("auth.account_vid");		
		String account_vid_type = 	Property.getInstance().getValue("auth.account_vid_type");	
		String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");	
		
		String vid = null;
		String vid_type = null;
		String sessionkey = null;
		//优先取会员的vid；没有则取游客的vid
		vid = (TextUtils.isEmpty(account_vid)) ? 
				(TextUtils.isEmpty(guest_vid)) ? null : guest_vid : 
				account_vid;
		vid_type = (TextUtils.isEmpty(account_vid_type)) ? 
				(TextUtils.isEmpty(guest_vid_type)) ? null : guest_vid_type : 
				account_vid_type;
		sessionkey = (TextUtils.isEmpty(account_sessionkey)) ? 
				(TextUtils.isEmpty(guest_sessionkey)) ? null : guest_sessionkey : 
				account_sessionkey;

		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			//身份认证信息
			requestJson.put("appid", 		Configuration.getAppId());
			requestJson.put("did", 			did);
			
			//social身份认证信息
			requestJson.put("platform", 	"hub");
			
			//登录信息
			requestJson.put("vid", 			vid);
			requestJson.put("vid_type", 	vid_type);
			requestJson.put("sessionkey",	sessionkey);
			
			//需要查询的uid列表
			JSONArray objArray = new JSONArray(uid_list);
			requestJson.put("uid_list", objArray);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		String json_data = requestJson.toString();
		
        //1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        url = url + "/api/getVid";

        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
    	httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//查询uid接口
	public HttpClientResponse getUid(List<String> vid_list, HttpRequestListener httpRequestListener) {
		
		if (!Property.getInstance().isLoaded())
		{
			Property.getInstance().loadProperties(Configuration.getContext());
		}
		
		String did = 				Property.getInstance().getValue("auth.did");	
		String guest_vid = 			Property.getInstance().getValue("auth.guest_vid");		
		String guest_vid_type = 	Property.getInstance().getValue("auth.guest_vid_type");	
		String guest_sessionkey =	Property.getInstance().getValue("auth.guest_session_key");	
		String account_vid = 		Property.getInstance().getValue("auth.account_vid");		
		String account_vid_type = 	Property.getInstance().getValue("auth.account_vid_type");	
		String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");	
		
		String vid = null;
		String vid_type = null;
		String sessionkey = null;
		//优先取会员的vid；没有则取游客的vid
		vid = (TextUtils.isEmpty(account_vid)) ? 
				(TextUtils.isEmpty(guest_vid)) ? null : guest_vid : 
				account_vid;
		vid_type = (TextUtils.isEmpty(account_vid_type)) ? 
				(TextUtils.isEmpty(guest_vid_type)) ? null : guest_vid_type : 
				account_vid_type;
		sessionkey = (TextUtils.isEmpty(account_sessionkey)) ? 
				(TextUtils.isEmpty(guest_sessionkey)) ? null : guest_sessionkey : 
				account_sessionkey;
		
		JSONObjectCI requestJson = new JSONObjectCI();
		try 
		{
			//身份认证信息
			requestJson.put("appid", 		ConfigurationImpl.getInstance().getAppId());
			requestJson.put("did", 			did);
			
			//social身份认证信息
			requestJson.put("platform", 	"hub");
			
			//登录信息
			requestJson.put("vid", 			vid);
			requestJson.put("vid_type", 	vid_type);
			requestJson.put("sessionkey",	sessionkey);
			
			//需要查询的vid列表
			JSONArray objArray = new JSONArray(vid_list);
			requestJson.put("vid_list", objArray);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String json_data = requestJson.toString();
		
        //1.get http request url
		String url = UrlManager.getInstance().getUrl(UrlKeys.LOGINCENTER);
        url = url + "/api/getUid";

        //2.request server by http
        HttpClient httpClient = new HttpClient(url);
        return httpClient.requestHttp(json_data, CryptoHashType.SHA1, httpRequestListener);
	}
	
	//登录中心返回数据
    public static class ResponsePreLogin {

        public int errno;
        public String error;
        
        public String vid;
        public String platform;
        public String uid;
        
        public String originalJson;

        public ResponsePreLogin(String responseContent)
        {
        	// Defaults are set first so that a parse failure part way through leaves well-defined
        	// values. Fields parsed before the failure keep what they read.
        	errno = -1;
        	error = null;
        	vid = null;
        	platform = null;
        	uid = null;
        	originalJson = null;
        	
        	// The raw text is kept even when it cannot be parsed, so a caller can inspect or log
        	// what the server sent.
        	originalJson = responseContent;

            try {
            	// Empty or null input is turned into a JSONException so that it takes the same
            	// catch path as malformed JSON and ends with errno -1.
            	if (TextUtils.isEmpty(originalJson)) {
            		throw new JSONException("responseContent is null");
            	}
            	
                JSONObject jObj = new JSONObject(responseContent);

                // getInt is strict, so a reply without errno throws and ends with errno -1. The
                // other fields use optString, which yields "" rather than null when a key is
                // missing.
                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                
                vid = jObj.optString("vid");
                platform = jObj.optString("platform");
                uid = jObj.optString("uid");

            } catch (JSONException e) {
                e.printStackTrace();
                // errno is reset because getInt may have already set it before a later step threw.
                // error gets the "[JSONException] " prefix so parse failures can be told apart
                // from server messages.
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }
        
        @Override
        public String toString() {
        	// originalJson is left out of the summary, so the raw reply does not show in this
        	// text.
        	return "errno=" + errno + ", error=" + error 
        			+ ", vid=" + vid + ", platform=" + platform + ", uid=" + uid;
        }
    }
    
    //登录中心返回数据
    public static class ResponseGuestLogin {
    	
        public int errno;
        public String error;
        
        public String guestVid;
        public String guestSessionkey;
        
        public String block_title;
        public String block_message;
        public String block_button;
        /**
         * It stays -1 unless the reply has errno 2000 and a block object with an integer action.
         */
        public int block_action;
        public String block_customerButton;
        public String block_customerLink;
        
        public String originalJson;

        public ResponseGuestLogin(String responseContent) {
        	errno = -1;
        	error = null;
        	guestVid = null;
        	guestSessionkey = null;
        	
        	block_title = null;
        	block_message = null;
        	block_button = null;
        	block_action = -1;
        	block_customerButton = null;
        	block_customerLink = null;
        	
        	originalJson = null;
        	
        	originalJson = responseContent;
			
            try 
            {
            	if (TextUtils.isEmpty(originalJson)) {
            		throw new JSONException("responseContent is null");
            	}
            	
                JSONObject jObj = new JSONObject(responseContent);
                
                //基本信息
        		errno = jObj.getInt("errno");
        		error = jObj.optString("error");
        		
        		//游客身份信息
        		guestVid = jObj.optString("vid");
        		// Both values default to "" when the reply lacks them. Callers storing them as
        		// guest credentials will save empty strings, which the request methods treat as
        		// absent.
        		guestSessionkey = jObj.optString("sessionkey");
        		
        		//如果是账号拉黑，解析拉黑属性
        		if (errno == 2000) {
        			// getJSONObject throws when "block" is missing or is not an object. A reply of
        			// {"errno":2000} with no block therefore ends as errno -1 with a JSONException
        			// message, not as 2000.
        			JSONObject jObj_block = jObj.getJSONObject("block");
        			block_title 		= jObj_block.optString("title");
        			block_message 		= jObj_block.optString("message");
        			block_button 		= jObj_block.optString("button");
        			// action, customerButton and customerLink use strict getters, so a block
        			// object missing any of them turns the whole result into errno -1. title,
        			// message and button fall back to "".
        			block_action 		= jObj_block.getInt("action");
        			block_customerButton= jObj_block.getString("customerButton");
        			block_customerLink 	= jObj_block.getString("customerLink");
        		}
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
                
                errno = -1;
        		error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
        	return "errno=" + errno + ", error=" + error 
        			+ ", vid=" + guestVid + ", sessionkey=" + guestSessionkey
        			+ ", block_title=" + block_title 
        			+ ", block_message=" + block_message + ", block_button=" + block_button
        			+ ", block_action=" + block_action + ", customerButton=" + block_customerButton
        			+ ", customerLink=" + block_customerLink;
        }
    }
    
    //登录中心返回数据
    public static class ResponseLogin {
    	
        public int errno;
        public String error;
        
        public String accountVid;
        public String accountSessionkey;
        
        public String url;
        
        public String block_title;
        public String block_message;
        public String block_button;
        public int block_action;
        public String block_customerButton;
        public String block_customerLink;
        
        public String originalJson;

        public ResponseLogin(String responseContent) {
        	errno = -1;
        	error = null;
        	accountVid = null;
        	accountSessionkey = null;
        	url = null;
        	
        	block_title = null;
        	block_message = null;
        	block_button = null;
        	block_action = -1;
        	block_customerButton = null;
        	block_customerLink = null;
        	
        	originalJson = null;
        	
        	originalJson = responseContent;
			
            try 
            {
            	if (TextUtils.isEmpty(originalJson)) {
            		throw new JSONException("responseContent is null");
            	}
            	
                JSONObject jObj = new JSONObject(responseContent);
                
                //基本信息
        		errno = jObj.getInt("errno");
        		error = jObj.optString("error");
        		
        		//账号身份信息
        		accountVid = jObj.optString("vid");
        		accountSessionkey = jObj.optString("sessionkey");
        		// url is read for every errno and is "" when absent.
        		url = jObj.optString("url");
        		
        		//如果是账号拉黑，解析拉黑属性
        		if (errno == 2000) {
        			JSONObject jObj_block = jObj.getJSONObject("block");
        			block_title 		= jObj_block.optString("title");
        			block_message 		= jObj_block.optString("message");
        			block_button 		= jObj_block.optString("button");
        			block_action 		= jObj_block.getInt("action");
        			block_customerButton= jObj_block.getString("customerButton");
        			block_customerLink 	= jObj_block.getString("customerLink");
        		}
                
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
                
                errno = -1;
        		error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
        	return "errno=" + errno + ", error=" + error 
        			+ ", vid=" + accountVid + ", sessionkey=" + accountSessionkey
        			+ ", url=" + url
        			+ ", block_title=" + block_title 
        			+ ", block_message=" + block_message + ", block_button=" + block_button
        			+ ", block_action=" + block_action + ", customerButton=" + block_customerButton
        			+ ", customerLink=" + block_customerLink;
        }
    }
    
    /**
     * Logout replies carry only a status, so just errno and error are parsed.
     */
    public static class ResponseLogout {

        public int errno;
        public String error;
        
        public String originalJson;
        
        public ResponseLogout(String responseContent)
        {
        	errno = -1;
        	error = null;
        	originalJson = null;
        	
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
	
    //登录中心返回数据
    public static class ResponseUpdate {
    	
        public int errno;
        public String error;
        
        public String accountVid;
        public String accountSessionkey;
        
        public String originalJson;

        public ResponseUpdate(String responseContent) {
        	errno = -1;
        	error = null;
        	accountVid = null;
        	accountSessionkey = null;
        	
        	originalJson = null;
        	
        	originalJson = responseContent;
			
            try 
            {
            	if (TextUtils.isEmpty(originalJson)) {
            		throw new JSONException("responseContent is null");
            	}
            	
                JSONObject jObj = new JSONObject(responseContent);
                
                //基本信息
        		errno = jObj.getInt("errno");
        		error = jObj.optString("error");
        		
        		//账号身份信息
        		accountVid = jObj.optString("vid");
        		accountSessionkey = jObj.optString("sessionkey");
        		
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
                
                errno = -1;
        		error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
        	return "errno=" + errno + ", error=" + error 
        			+ ", vid=" + accountVid + ", sessionkey=" + accountSessionkey;
        }
    }
    
    /**
     * Holds the vid lookup answer as a list of strings.
     */
    public static class ResponseGetVid {

        public int errno;
        public String error;
        
        public List<String> vidList;
        
        public String originalJson;
        
        public ResponseGetVid(String responseContent)
        {
        	errno = -1;
        	error = null;
        	vidList = null;
        	originalJson = null;
        	
        	originalJson = responseContent;

            try {
            	if (TextUtils.isEmpty(originalJson)) {
            		throw new JSONException("responseContent is null");
            	}
            	
                JSONObject jObj = new JSONObject(responseContent);

                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                // The list is created only after errno has parsed. It stays null when the reply is
                // empty or lacks errno, and is empty when "vid_list" is missing or not an array.
                vidList = new ArrayList<String>();
                JSONArray jArray = jObj.optJSONArray("vid_list");
                
                if (jArray != null) {
                	for (int i = 0; i < jArray.length(); i++) {
                		// Each element is converted with toString, so a number 5 becomes "5" and a
                		// JSON null becomes "null" rather than being skipped.
                		vidList.add(jArray.get(i).toString());
                	}
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }
        
        @Override
        public String toString() {
        	StringBuilder builder = new StringBuilder();
        	// The vids follow the label, each preceded by a space, for example "errno=0,
        	// error=vidList= a b". Nothing is printed after the label when the list is null.
        	builder.append("errno=").append(errno)
        		.append(", error=").append(error)
        		.append("vidList=");
        	if (vidList != null) {
        		for(String vid : vidList) {
        			builder.append(" " + vid);
        		}
        	}
        	
        	return builder.toString();
        }
    }
    
    /**
     * Holds the uid lookup answer, parsed the same way as ResponseGetVid but from "uid_list".
     */
    public static class ResponseGetUid {

        public int errno;
        public String error;
        
        public List<String> uidList;
        
        public String originalJson;
        
        public ResponseGetUid(String responseContent)
        {
        	errno = -1;
        	error = null;
        	uidList = null;
        	originalJson = null;
        	
        	originalJson = responseContent;

            try {
            	if (TextUtils.isEmpty(originalJson)) {
            		throw new JSONException("responseContent is null");
            	}
            	
                JSONObject jObj = new JSONObject(responseContent);

                errno = jObj.getInt("errno");
                error = jObj.optString("error");
                // As in ResponseGetVid, a null list means errno could not be read, while an empty
                // list means no usable "uid_list" array was present.
                uidList = new ArrayList<String>();
                JSONArray jArray = jObj.optJSONArray("uid_list");
                
                if (jArray != null) {
                	for (int i = 0; i < jArray.length(); i++) {
                		uidList.add(jArray.get(i).toString());
                	}
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }
        
        @Override
        public String toString() {
        	StringBuilder builder = new StringBuilder();
        	// This has the same layout as ResponseGetVid.toString, with the label "uidlist=".
        	builder.append("errno=").append(errno)
        		.append(", error=").append(error)
        		.append("uidlist=");
        	if (uidList != null) {
        		for(String vid : uidList) {
        			builder.append(" " + vid);
        		}
        	}
        	
        	return builder.toString();
        }
    }
}
