/*
 * Connects the module's social and account API to two back ends: the Peppermint request library,
 * which takes string serials such as "social/connect" and answers with JSON callbacks, and the
 * Auth and SocialHive singletons, which answer through typed listeners. Each Internal method
 * checks its C2SModuleArgument, starts an asynchronous request and returns an immediate
 * C2SModuleError. The real result reaches the caller later through
 * C2SModuleCompletionHandlerList.Run, called from a listener or from one of the Fn callback
 * dispatchers, and these dispatchers route on the "type" field of the response. The flags
 * progressLogin and progressShow stop logins and dialogs from overlapping, and every exit path has
 * to clear them. sessionToken and the static social record hold the logged-in identity, and
 * Initialize has to run first because it sets up Peppermint and fills social's authorization
 * state.
 */
package com.daldavel.module.internal.sns.hub;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleAppInfo;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.social.SocialHiveImpl;
import com.galvivo.standalone.HiveLifecycle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class C2SModuleSnsHub extends C2SModuleSns
{
	/**
	 * Created in the constructor against the most recent activity. Every serial-based request and
	 * dialog in this class goes through this instance, so it must exist before any Internal method
	 * runs.
	 */
	private Peppermint libPeppermint = null;
	/**
	 * Login type handed to AuthImpl.login by the guest branch. The worker thread reads it after
	 * LoginInternal has set it to GUEST, or to AUTO when both a stored guest vid and a stored
	 * guest session key exist.
	 */
	Auth.LoginType requestLoginType = null;

	private static final String LOG_TAG = "C2SModule";

	/**
	 * Needs a recent activity at construction time, because Peppermint is built from
	 * HiveActivity's current activity and not from an application context.
	 */
	public C2SModuleSnsHub()
	{
		libPeppermint = new Peppermint(HiveActivity.INSTANCE.getRecentActivity());
	}

	/**
	 * Set on entry to LoginInternal and cleared on every result path of the login listeners and of
	 * selectLoginOnAuthLoginResult. While it is true, a new LoginInternal call returns
	 * OperationPending and starts nothing. A path that forgets to clear it blocks all later
	 * logins.
	 */
	private boolean progressLogin = false;
	/**
	 * Set by ShowInternal before it opens a dialog. It is cleared either by FnHubDialogCallback or
	 * immediately when the dialog call returns a negative ticket, so a failed open does not lock
	 * out later dialogs.
	 */
	private boolean progressShow = false;

	/**
	 * This and the following lifecycle hooks have empty bodies, so activity results, intents and
	 * focus or lifecycle changes do not touch this hub's state.
	 */
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {	}
	@Override
	public void onNewIntentInternal(Intent intent) {	}
	@Override
	public void onPauseInternal() {	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {	}
	@Override
	public void onRestartInternal() {	}
	@Override
	public void onResumeInternal() {	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {	}

	@Override
	public void onDestroyInternal() {	}
	@Override
	public void onStartInternal() {	}
	@Override
	public void onStopInternal() {	}

	/**
	 * Runs in three stages: choose a zone and initialize Peppermint, build the request data, then
	 * work out whether the user is already authorized. The completion handler runs exactly once on
	 * the UI thread on each path that reaches a result, whether that result is a success or an
	 * error.
	 */
	@Override
	public void Initialize(C2SModuleArgument argument, final C2SModuleSnsInitCompletionHandler completionHandler)
    {
		String appId = C2SModuleAppInfo.getInstance().getAppId();
		boolean useStaging = argument.getBoolean("useStaging");
		int zoneType;
		// The SANDBOX configuration wins over the useStaging argument. For example, sandbox with
		// useStaging true still yields 1, production with useStaging true yields 2, and production
		// with useStaging false yields 0.
		if(ConfigurationImpl.INSTANCE.getZone() == Configuration.ZoneType.SANDBOX){
			zoneType = 1; // sandbox
		} else {
			if (useStaging == true) {
				zoneType = 2; // staging
			} else {
				zoneType = 0; // production
			}
		}

		// A nonzero result from initializeEx ends initialization before any auth state is read.
		// The handler gets FailInitialization, and the raw code goes into the message, as in
		// "initialize error(-3)".
		final int ret = libPeppermint.initializeEx(appId, zoneType);
		if (ret != 0) {
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					completionHandler.onComplete(new C2SModuleError("initialize error("+ret+")", C2SModuleError.Code.FailInitialization));
				}
			});
			return;
		}

		// If building this JSON fails, the handler is told FailConvertToJsonFormat on the UI
		// thread and the method returns before the authorization checks run.
		JSONObject sendData = new JSONObject();
		String appId2 = ConfigurationImpl.INSTANCE.getAppId();
		String did = ActiveUser.getDID();
		try {
			sendData.put("appid", appId2);
			sendData.put("did", did);
		} catch (JSONException e) {
			e.printStackTrace();
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C2SModuleError m_err = new C2SModuleError("logincenter prelogin error(prelogin sendData JSONException)", C2SModuleError.Code.FailConvertToJsonFormat);
					completionHandler.onComplete(m_err);
				}
			});
			return;
		}

		// Reads the persisted authorization flag, which defaults to "false" when it was never
		// stored, together with the two session keys that decide autoLoginType on the stored path.
		boolean isAuthenticated = Boolean.parseBoolean(Property.Companion.getINSTANCE().getValue(AuthKeys.IS_AUTHORIZED, "false"));
		String guestSessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
		String authSessionKey = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_SESSION_KEY);

		// Stored-state path. A guest session key takes priority over an account session key. If
		// neither key exists, the value becomes "authorized", because isAuthorized was just set to
		// true. This path sends no network request.
		if(isAuthenticated){
			social.isAuthorized = true;
			if(!TextUtils.isEmpty(guestSessionKey)){
				social.autoLoginType = "guest";
			} else if(!TextUtils.isEmpty(authSessionKey)){
				social.autoLoginType = "platform";
			} else {
				social.autoLoginType = social.isAuthorized?"authorized":"";
			}
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					completionHandler.onComplete(new C2SModuleError());
				}
			});
		} else {
			// When nothing is stored as authorized, the pre-login call runs on a new thread so
			// Initialize returns at once. The listener then posts its completion back to the UI
			// thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AuthImpl.INSTANCE.processLoginTypeForV1(false, null, null, new AuthImpl.PreLoginListener() {
						@Override
						public void onPreLoginFinish(@NotNull ResultAPI result, @Nullable JSONObject extraInfo) {

							if(result.getCode() == ResultAPI.Code.Success){ //success
								try {
									String vid = extraInfo.optString("vid");
									String platform = extraInfo.optString("platform");
									String uid = extraInfo.optString("uid");
									// Counts as authorized only when vid, platform and uid are all
									// non-empty. For example, a response with vid and uid but an
									// empty platform sets isAuthorized to false.
									C2SModuleSns.social.isAuthorized = !TextUtils.isEmpty(vid) && !TextUtils.isEmpty(platform) && !TextUtils.isEmpty(uid);

									String guestSessionKey = extraInfo.optString("guestSession");
									String authSessionKey = extraInfo.optString("authSession");

									// Uses the same priority as the stored path. Here, though,
									// with no session keys and isAuthorized false, autoLoginType
									// becomes the empty string and not "authorized".
									if (!TextUtils.isEmpty(guestSessionKey)) {
										C2SModuleSns.social.autoLoginType = "guest";
									} else if (!TextUtils.isEmpty(authSessionKey)) {
										C2SModuleSns.social.autoLoginType = "platform";
									} else {
										C2SModuleSns.social.autoLoginType = C2SModuleSns.social.isAuthorized ? "authorized" : "";
									}

									HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											completionHandler.onComplete(new C2SModuleError());
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else { //fail
								HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A failed pre-login reports FailOperation, and the back
										// end's error code is embedded in the message text.
										C2SModuleError m_err = new C2SModuleError("logincenter prelogin error("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation);
										completionHandler.onComplete(m_err);
									}
								});
							}
						}
					});
				}
			});
			thread.start();
		}
    }
    
	/**
	 * Hands the argument straight to FnPGSCallbackWithJSON, with no error and with the completion
	 * handler as the parameter. That method marks isPGSLogin false and pops the SocialInitialize
	 * handler. This method returns an empty error whatever happens there.
	 */
	@Override
    protected C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
    {    	
		FnPGSCallbackWithJSON(arg, null, completionHandler);
		
		return new C2SModuleError();
    }

	/**
	 * For "facebook" the answer arrives later from Peppermint's "social/is_authorized" through
	 * FnHubFacebookCallback. For any other service the method answers synchronously from the
	 * cached sessionToken.
	 */
	@Override
    protected C2SModuleError SessionInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
		String service = arg.getString("service");
	    String serial = "social/is_authorized";
	    if("facebook".equals(service)) {
	    	// Facebook requests are refused below the ICE_CREAM_SANDWICH_MR1 API level, and the
	    	// refusal happens before any request is sent. The same guard appears at every Facebook
	    	// entry point in this class.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	    		return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
	    	}
	    	int ret = libPeppermint.socialRequest("facebook", serial, null, new PeppermintCallback() {
	    		@Override
	    		public void run(JSONObject jsonObject) {
	    			FnHubFacebookCallback(jsonObject, completionHandler);
	    		}
			});
	    } else {
			// A null sessionToken means no login listener has stored a token yet, so the caller
			// gets NeedLogin as the return value and the handler is not run.
			if(sessionToken == null) {
				return new C2SModuleError("session token is missing", C2SModuleError.Code.NeedLogin);
			}
			C2SModuleArgument callbackArg = new C2SModuleArgument();
			callbackArg.put("sessionToken", sessionToken);
			C2SModuleCompletionHandlerList.Run(completionHandler, callbackArg, null);
	    }
		return new C2SModuleError();
    }

	/**
	 * Only the "googleplus" service starts a request, and its response goes to
	 * FnHubGoogleplusCallback. Any other service value returns an empty error, and this method
	 * does not run the handler.
	 */
	@Override
	protected C2SModuleError ConnectInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
    	String plusServiceName = "googleplus";
		String connectSerial = "social/connect";
    	String service = arg.getString("service");
    	if(plusServiceName.equals(service)) {
			int asyncRequestTicket = libPeppermint.socialRequest(plusServiceName, connectSerial, null, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubGoogleplusCallback(jsonObject, completionHandler);
				}
			});
	    }
    	return new C2SModuleError();
    }

	/**
	 * Dispatches on the "type" argument: "guest", "select", "customSelect", and anything else,
	 * which is treated as an account login. The returned error is the field
	 * c2sModuleErrorForLoginInternal, which a select result can overwrite before this method
	 * returns.
	 */
	@SuppressWarnings("deprecation")
	@Override
    protected C2SModuleError LoginInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
		// The stored result is reset before the pending check, so the value returned at the end
		// reflects only this call. Even a call refused as pending resets it.
		c2sModuleErrorForLoginInternal = new C2SModuleError();
		if(progressLogin) {
			return new C2SModuleError("login proceed",C2SModuleError.Code.OperationPending);
		}
		progressLogin = true;
    	String type = arg.getString("type");

		if("guest".equals(type)) { //guest
			JSONObject guestSendData = new JSONObject();

			requestLoginType = Auth.LoginType.GUEST;

			// Guest login is refused once an account vid is stored. The handler gets NeedLogin
			// with type "guest", and the same error object is also returned.
			if(!TextUtils.isEmpty(Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID))){
				progressLogin = false;
				C2SModuleArgument errorArg = new C2SModuleArgument();
				errorArg.put("type", "guest");
				C2SModuleError err = new C2SModuleError("logincenter error(need auth login)", C2SModuleError.Code.NeedLogin);
				C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
				return err;
			}

			try {
				String guestVid = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_VID);
				String guestVidSession = Property.Companion.getINSTANCE().getValue(AuthKeys.GUEST_SESSION_KEY);
				guestSendData.put("appid", C2SModuleAppInfo.getInstance().getAppId());
				guestSendData.put("did", ActiveUser.getDID());
				if(!TextUtils.isEmpty(guestVid)) {
					guestSendData.put("vid", guestVid);
				}
				if(!TextUtils.isEmpty(guestVidSession)) {
					guestSendData.put("sessionkey", guestVidSession);
				}
				// When both a guest vid and its session key are already stored, the login type
				// switches from GUEST to AUTO so the existing guest session is reused.
				if(!TextUtils.isEmpty(guestVid) && !TextUtils.isEmpty(guestVidSession)) {
					LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub Loninternal, guest vid and sessions exist");
					requestLoginType = Auth.LoginType.AUTO;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				progressLogin = false;
				C2SModuleArgument errorArg = new C2SModuleArgument();
				errorArg.put("type", "guest");
				C2SModuleError err = new C2SModuleError("logincenter error(guestlogin sendData JSONException)", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
				return err;
			}

			// AuthImpl.login runs on a worker thread, so the listener may run off the UI thread.
			// Only the SnsSession delegate notification is posted to the UI thread explicitly.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AuthImpl.INSTANCE.login(requestLoginType, new Auth.AuthLoginListener() {
						@Override
						public void onAuthLogin(@NotNull ResultAPI result, @Nullable Auth.LoginType loginType, @Nullable Auth.Account currentVidInfo, @Nullable Auth.Account usedVidInfo) {

							// NEED_INITIALIZE, IN_PROGRESS and INVALID_PARAM are grouped as "not
							// ready". Each of them clears progressLogin and reports FailOperation
							// without touching the session state.
							if(result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE() || result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS() || result.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()){ //fail
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login error response");
								progressLogin = false;
								C2SModuleArgument errorArg = new C2SModuleArgument();
								errorArg.put("type", "guest");
								C2SModuleError err = new C2SModuleError("logincenter error(guestlogin not ready)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
								return;
							}

							// On success the access token, vid and uid are stored first. The
							// delegate then gets an SnsSession event on the UI thread, and
							// progressLogin is cleared before the handler runs, so the handler may
							// start another login.
							if(result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) { //success
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login success");
								sessionToken = currentVidInfo.getAccessToken();
								C2SModuleSns.social.vid = currentVidInfo.getVid();
								C2SModuleSns.social.uid = currentVidInfo.getUid();
								HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										C2SModuleArgument arg = new C2SModuleArgument();
										arg.put("sessionToken", sessionToken);
										C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
									}
								});
								progressLogin = false;
								C2SModuleArgument callbackArg = new C2SModuleArgument();
								callbackArg.put("type", "guest");
								callbackArg.put("vid", currentVidInfo.getVid());
								callbackArg.put("sessionToken", sessionToken);
								C2SModuleCompletionHandlerList.Run(completionHandler, callbackArg, null);
							} else if(result.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) { //invalid session
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login invalid session");
								progressLogin = false;
								C2SModuleArgument errorArg = new C2SModuleArgument();
								errorArg.put("type", "guest");
								C2SModuleError err = new C2SModuleError("logincenter error(guestlogin "+ result.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
							} else if(result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) { //response error
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login response fail");
								progressLogin = false;
								C2SModuleArgument errorArg = new C2SModuleArgument();
								errorArg.put("type", "guest");
								C2SModuleError err = new C2SModuleError("logincenter error(guestlogin "+result.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
							} else if(result.getErrorCode() == ResultAPI.Companion.getNETWORK()) { //network error
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login network error");
								progressLogin = false;
								C2SModuleArgument errorArg = new C2SModuleArgument();
								errorArg.put("type", "guest");
								C2SModuleError err = new C2SModuleError("logincenter error(guestlogin network error)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
							} else {
								LoggerImpl.INSTANCE.i(LOG_TAG, "C2SModuleSnsHub LoginInternal, guest login other error");
								progressLogin = false;
								C2SModuleArgument errorArg = new C2SModuleArgument();
								errorArg.put("type", "guest");
								C2SModuleError err = new C2SModuleError("logincenter error(guestlogin response nothing)", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
							}
						}
					});
				}
			});

			thread.start();
		} else if ("select".equals(type)) {
			// Both arguments must be C2SModuleArgument objects. They are converted to JSON here,
			// then turned into maps on the worker thread for the selection UI.
			final JSONObject currentVidData = ((C2SModuleArgument)arg.getObject("currentVidData")).toJSONObject();
			final JSONObject usedVidData = ((C2SModuleArgument)arg.getObject("usedVidData")).toJSONObject();
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AuthImpl.INSTANCE.showLoginSelection(AuthImpl.INSTANCE.convertJsonToMap(currentVidData), AuthImpl.INSTANCE.convertJsonToMap(usedVidData), new Auth.AuthLoginListener() {
						@Override
						public void onAuthLogin(@NotNull ResultAPI result, @Nullable Auth.LoginType loginType, @Nullable Auth.Account currentVidInfo, @Nullable Auth.Account usedVidInfo) {
							C2SModuleSnsHub.this.selectLoginOnAuthLoginResult(result, loginType, currentVidInfo, usedVidInfo, completionHandler);
						}
					});
				}
			});
			// join blocks the calling thread until the worker's run method returns. The value
			// returned at the end of LoginInternal reflects the selection result only if the
			// listener has already run by then.
			thread.start();
			try {
				thread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if("customSelect".equals(type)) {
			// customSelect needs an active selection session in AuthImpl and a non-empty
			// selectVid. If either is missing, progressLogin is cleared and InvalidArg is returned
			// without running the handler.
			if(!AuthImpl.INSTANCE.selectionSessionCheck()) {
				progressLogin = false;
				return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg); 
			}
			final String selectVid = arg.getString("selectVid");
			if(TextUtils.isEmpty(selectVid)){
				progressLogin = false;
				return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			}
			Auth.AuthLoginListener callback = new Auth.AuthLoginListener() {
				@Override
				public void onAuthLogin(@NotNull ResultAPI result, @Nullable Auth.LoginType loginType, @Nullable Auth.Account currentVidInfo, @Nullable Auth.Account usedVidInfo) {
					C2SModuleSnsHub.this.selectLoginOnAuthLoginResult(result, loginType, currentVidInfo, usedVidInfo, completionHandler);
				}
			};
			// The caller name from LoggerImpl.getCallMethodName(2) is passed along to
			// requestUpdate. The result arrives through the same selection result handler that the
			// "select" type uses.
			String callerInfo = LoggerImpl.getCallMethodName(2);
			AuthImpl.INSTANCE.requestUpdate(selectVid, callback, callerInfo);
		}
		else { //account
			// Account login is called directly on the caller's thread, with no worker. The
			// listener applies the same grouping of codes as the guest branch.
			AuthImpl.INSTANCE.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {
				@Override
				public void onAuthLogin(@NotNull ResultAPI result, @Nullable Auth.LoginType loginType, @Nullable Auth.Account currentVidInfo, @Nullable Auth.Account usedVidInfo) {
					// Errors in this branch also carry type "guest" in their callback argument, as
					// in the guest branch.
					if(result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE() || result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS() || result.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()){ //fail
						//		Not ready
						progressLogin = false;
						C2SModuleArgument errorArg = new C2SModuleArgument();
						errorArg.put("type", "guest");
						C2SModuleError err = new C2SModuleError("logincenter error(auth not ready)", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
						return;
					}

					if(result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) { //success
						// A success that carries an access token completes the login. A success
						// without a token means a choice between two accounts is needed, so the
						// handler gets type "select" with the current and used vids and no
						// session.
						if(!TextUtils.isEmpty(currentVidInfo.getAccessToken())){
							progressLogin = false;
							sessionToken = currentVidInfo.getAccessToken();
							C2SModuleSns.social.vid = currentVidInfo.getVid();
							C2SModuleSns.social.uid = currentVidInfo.getUid();
							HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									C2SModuleArgument arg = new C2SModuleArgument();
									arg.put("sessionToken", sessionToken);
									C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
								}
							});

							C2SModuleArgument callbackArg = new C2SModuleArgument();
							callbackArg.put("vid", currentVidInfo.getVid());
							callbackArg.put("uid", currentVidInfo.getUid());
							callbackArg.put("sessionToken", sessionToken);
							// uidSession is read from the Property key "social.session_token",
							// which migrateAccountInfo also writes when it migrates old data.
							callbackArg.put("uidSession", Property.Companion.getINSTANCE().getValue("social.session_token"));
							C2SModuleCompletionHandlerList.Run(completionHandler, callbackArg, null);
						} else {
							progressLogin = false;
							C2SModuleArgument callbackArg = new C2SModuleArgument();
							callbackArg.put("type", "select");
							callbackArg.put("currentVid", currentVidInfo.getVid());
							callbackArg.put("usedVid", usedVidInfo.getVid());
							C2SModuleCompletionHandlerList.Run(completionHandler, callbackArg, null);
						}
					} else if(result.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) { //invalid session
						progressLogin = false;
						C2SModuleArgument errorArg = new C2SModuleArgument();
						errorArg.put("type", "guest");
						C2SModuleError err = new C2SModuleError("logincenter error(auth "+result.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
					} else if(result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL()) { //response error
						progressLogin = false;
						C2SModuleArgument errorArg = new C2SModuleArgument();
						errorArg.put("type", "guest");
						C2SModuleError err = new C2SModuleError("logincenter error(auth "+result.getErrorMessage()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
					} else if(result.getErrorCode() == ResultAPI.Companion.getNETWORK()) { //network error
						progressLogin = false;
						C2SModuleArgument errorArg = new C2SModuleArgument();
						errorArg.put("type", "guest");
						C2SModuleError err = new C2SModuleError("logincenter error(auth network error)", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
					} else {
						progressLogin = false;
						C2SModuleArgument errorArg = new C2SModuleArgument();
						errorArg.put("type", "guest");
						C2SModuleError err = new C2SModuleError("logincenter error(auth response nothing)", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, errorArg, err);
					}
				}
			});
		}

		// may have been replaced by the selection result
		return c2sModuleErrorForLoginInternal;
    }

	/**
	 * Holds the value that LoginInternal returns. selectLoginOnAuthLoginResult overwrites it for
	 * the not-ready, invalid-session, undefined and canceled results. Success and the remaining
	 * errors leave it unchanged.
	 */
	private C2SModuleError c2sModuleErrorForLoginInternal = new C2SModuleError();
	/**
	 * Maps the result of a login selection or an update onto the handler and onto the stored
	 * return value. Every branch clears progressLogin first, so a finished selection always
	 * releases the login guard.
	 */
	private void selectLoginOnAuthLoginResult(@NotNull final ResultAPI result, @Nullable Auth.LoginType loginType, @Nullable Auth.Account currentVidInfo, @Nullable Auth.Account usedVidInfo, C2SModuleCompletionHandler completionHandler){
		if(result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE() || result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS() || result.getErrorCode() == ResultAPI.Companion.getINVALID_PARAM()){ //fail
			//		Not ready
			progressLogin = false;
			// The not-ready codes are reported both ways: the handler gets FailOperation with the
			// numeric code in the message, and the same error is stored for LoginInternal to
			// return.
			C2SModuleError err = new C2SModuleError("select error("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			c2sModuleErrorForLoginInternal = err;
			return;
		}
		// Invalid session and undefined result only store an InvalidArg result and do not call
		// the handler. The caller sees them only through the return value.
		if (result.getErrorCode() == ResultAPI.Companion.getINVALID_SESSION()) { //invalid session
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("select error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
			c2sModuleErrorForLoginInternal = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			return;
		}
		if (result.getErrorCode() == ResultAPI.Companion.getUNDEFINED()) { //invalid arg		
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("select error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
			c2sModuleErrorForLoginInternal = new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);
			return;
		}
		// Cancelling the selection is reported as InvalidArg with a "cancel" message. It is stored
		// and also passed to the handler.
		if (result.getErrorCode() == ResultAPI.Companion.getCANCELED()) { //cancel
			progressLogin = false;
			c2sModuleErrorForLoginInternal = new C2SModuleError("webView select error(cancel)", C2SModuleError.Code.InvalidArg);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, c2sModuleErrorForLoginInternal);
			return;
		}
		// Success mirrors the account login: it stores the token, vid and uid, posts SnsSession to
		// the delegate on the UI thread, and gives the handler vid, uid and sessionToken but no
		// uidSession.
		if(result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) { //success
			progressLogin = false;
			sessionToken = currentVidInfo.getAccessToken();
			C2SModuleSns.social.vid = currentVidInfo.getVid();
			C2SModuleSns.social.uid = currentVidInfo.getUid();
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					C2SModuleArgument arg = new C2SModuleArgument();
					arg.put("sessionToken", sessionToken);
					C2SModuleSns.delegate.C2SModuleResult(C2SModuleApi.SnsSession, arg, null);
				}
			});
			C2SModuleArgument callbackArg = new C2SModuleArgument();
			callbackArg.put("vid", currentVidInfo.getVid());
			callbackArg.put("uid", currentVidInfo.getUid());
			callbackArg.put("sessionToken", sessionToken);
			C2SModuleCompletionHandlerList.Run(completionHandler, callbackArg, null);
			return;
		}
		else if(result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL() && result.getCode() == ResultAPI.Code.AuthUserInBlacklist) { //response error
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			return;
		}
		else if (result.getCode() == ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit) { 		
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("logincenter TryAuthLogin error(auth 2000)", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			return;
		}
		else if(result.getErrorCode() == ResultAPI.Companion.getRESPONSE_FAIL() && result.getCode() == ResultAPI.Code.AuthServerResponseNotSuccessful) {
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("logincenter UpdateUser error(auth " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			return;
		}
		else if(result.getErrorCode() == ResultAPI.Companion.getNETWORK() && result.getCode() == ResultAPI.Code.AuthNetworkErrorRequestUpdate) { //network error
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("logincenter UpdateUser error(response nothing)", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			return;
		}
		else {
			progressLogin = false;
			C2SModuleError err = new C2SModuleError("logincenter UpdateUser error(auth " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
			C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
			return;
		}
	}

    /**
     * For "facebook" the logout goes through Peppermint's "social/logout" and is answered in
     * FnHubFacebookCallback. Every other service goes through AuthImpl.logout, whose listener
     * passes the original logoutArg back on each path.
     */
    @Override 
    protected C2SModuleError LogoutInternal(final C2SModuleArgument logoutArg, final C2SModuleCompletionHandler completionHandler)
    {
		String service = logoutArg.getString("service");
		if("facebook".equals(service)) {
			String logoutSerial = "social/logout";
			int asyncRequestTicket = libPeppermint.socialRequest("facebook", logoutSerial, null, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubFacebookCallback(jsonObject, completionHandler);
				}
			});

		}
		else {
			AuthImpl.INSTANCE.logout(new Auth.AuthLogoutListener() {
				@Override
				public void onAuthLogout(@NotNull ResultAPI result) {

					// Not-ready and already-in-progress results are reported as separate
					// FailOperation messages that include the detailed code. The cached identity
					// is left as it was.
					if(result.getErrorCode() == ResultAPI.Companion.getNEED_INITIALIZE()){ //fail
						//		Not ready
						C2SModuleError err = new C2SModuleError("logincenter logout error(not ready : "+result.getCode()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, err);
						return;
					}

					if(result.getErrorCode() == ResultAPI.Companion.getIN_PROGRESS()){ //already in progress
						C2SModuleError err = new C2SModuleError("logincenter logout error(already in progress : "+result.getCode()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, err);
						return;
					}

					// Only a successful logout clears social.vid and social.uid.
					if(result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) { //success
						C2SModuleSns.social.vid = null;
						C2SModuleSns.social.uid = null;
						C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, null);
					} else {
						C2SModuleError err = new C2SModuleError("logincenter logout error("+result.getCode()+")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, logoutArg, err);
					}
				}
			});

		}
		return new C2SModuleError();
    }
    
    /**
     * Unregistering is not offered by this hub. Each call returns NotSupported and does not run
     * the handler.
     */
    @Override
    protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		return new C2SModuleError("deprecated", C2SModuleError.Code.NotSupported);
    }

	/**
	 * The arguments are checked in a fixed order: "vid" first, then "facebookId", then type
	 * "facebook", then type "message". Anything else requests the logged-in user's notifications.
	 * The first match decides the request, so when a vid is given, facebookId is ignored.
	 */
	@Override
	protected C2SModuleError UserInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
	{
		Object vids = arg.getObject("vid");
		Object fbid = arg.getObject("facebookId");

		String snsService = arg.getString("type");
	    String serial = "user";
    	JSONArray values = new JSONArray();
		int asyncRequestTicket = -1;

		List<String> vidValues = new ArrayList<String>();
		if(vids != null) {
			// "vid" may be one String or an Object array of Strings. A non-String element, as in
			// an array holding "a" and 5, throws on the cast and returns InvalidArg before any
			// request is sent.
			if(vids instanceof Object [] ) {
				try {
					Object [] objectArr = (Object [])vids;
					for (Object vidValue : objectArr) {
							vidValues.add((String) vidValue);
					}
				} catch(Exception e) {
					e.printStackTrace();
					return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
			} else {
				try {
					vidValues.add((String)vids);
				} catch(Exception e) {
					e.printStackTrace();
					return new C2SModuleError("InvalidArg Exception", C2SModuleError.Code.InvalidArg);
				}
			}

				// The collected vids are copied in order into an array for requestUsersInfo. Each
				// returned profile becomes one entry of "list" through
				// ConvertUserInfoToDictionary.
				String[] userVidList = new String[vidValues.size()];
				int index = 0;
				for (String vidValue : vidValues) {userVidList[index] = vidValue; index++;}

				SocialHiveImpl.INSTANCE.requestUsersInfo(userVidList, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> profile) {
						if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							C2SModuleArgument arg = new C2SModuleArgument();
							// A successful call that returns no profile list runs the handler with
							// a null argument and a null error, so callers must handle a result
							// that is empty but not an error.
							if (profile != null) {
								Object[] users = new Object[profile.size()];

								int i = 0;
								for (SocialHive.ProfileHive pr : profile) {
									users[i] = ConvertUserInfoToDictionary(pr);
									i++;
								}
								arg.put("list", users);
								C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}

						} else {
							C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("hub error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
						}
					}
				});
		}
	    else if(fbid != null) {
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
		    }
	    	serial = "social/user_profile_image";
	    	JSONObject sendData = new JSONObject();
	    	try {
	    		sendData.put("user_id", fbid);
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
		    // The Facebook user id is sent as "user_id". The image URL comes back through the
		    // "social/user_profile_image" branch of FnHubFacebookCallback.
		    asyncRequestTicket = libPeppermint.socialRequest("facebook", serial, sendData, new PeppermintCallback() {
				public void run(JSONObject jsonObject) {
					FnHubFacebookCallback(jsonObject, completionHandler);
				}
			}); 
	    	// A negative ticket means Peppermint did not queue the request. The error is returned
	    	// directly, and the handler will not be called for this request.
	    	if(asyncRequestTicket < 0) {
	    		return new C2SModuleError("user profile image error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
	    	}
	    }
		else if("facebook".equals(snsService)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
			}
			serial = "social/request_user_profile";
			asyncRequestTicket = libPeppermint.socialRequest("facebook", serial, null, new PeppermintCallback() {
				public void run(JSONObject jsonObject) {
					FnHubFacebookCallback(jsonObject, completionHandler);
				}
			});
			if(asyncRequestTicket < 0) {
				return new C2SModuleError("user profile image error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
			}
		}
		else if("message".equals(snsService)) {
	    	serial = "message/noticount";
			// "message/noticount" asks for the notification count. The response branch reads
			// data.messages_count and reports it as messageCount.
			asyncRequestTicket = libPeppermint.asyncRequest(serial, null, new PeppermintCallback() {
				public void run(JSONObject jsonObject) {
					FnHubCallbackWithJSON(jsonObject, completionHandler);
				}
			});
			if(asyncRequestTicket < 0) {
				return new C2SModuleError("notification error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
			}
	    }else {

			// The notifications request needs a non-empty social.vid and an autoLoginType of
			// "platform". Otherwise NeedLogin is returned and nothing is sent.
			if(TextUtils.isEmpty(C2SModuleSns.social.vid) || C2SModuleSns.social.autoLoginType!="platform") {
				return new C2SModuleError("User need HIVE Login.", C2SModuleError.Code.NeedLogin);
			} else {
				serial = "user/me/notifications";
				asyncRequestTicket = libPeppermint.asyncRequest(serial, null, new PeppermintCallback() {
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, completionHandler);
					}
				});
				if(asyncRequestTicket < 0) {
					return new C2SModuleError("user error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
				}
			}
	    }
		return new C2SModuleError();
    }
	    
	/**
	 * With no "service", friends come from SocialHive and the type picks the friend set: null or
	 * "all" gives ALL_GAME, "other" gives OUT_GAME, "game" gives IN_GAME. With a Facebook, Google+
	 * or Sina Weibo service, the request goes through Peppermint social serials.
	 */
	@Override
    protected C2SModuleError FriendsInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
		final String snsService = arg.getString("service");
		final String snsType = arg.getString("type");

		if( snsService == null )
		{
			if( snsType == null || "all".equals(snsType) )
			{
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.ALL_GAME, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> profile) {
						if( result.getErrorCode() == ResultAPI.Companion.getSUCCESS() )
						{
							if(profile!=null) {
								// The type string passed here has to match one of the strings that
								// convertFriendsDataToDictionary checks, or the result has neither
								// a "game" nor an "other" list.
								C2SModuleArgument arg = convertFriendsDataToDictionary("friends",profile);
								C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
							}else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						}
						else
						{
							C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("sns friends error( "+result.getErrorCode()+")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			}
			else if( "other".equals(snsType))
			{
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.OUT_GAME, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> profile) {
						if( result.getErrorCode() == ResultAPI.Companion.getSUCCESS() )
						{
							if(profile!=null) {
								C2SModuleArgument arg = convertFriendsDataToDictionary("friends/other",profile);
								C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
							}else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						}
						else
						{
							C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("sns friends error( "+result.getErrorCode()+")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			}
			else if( "game".equals(snsType) )
			{
				SocialHiveImpl.INSTANCE.getFriendsEx(SocialHive.FriendType.IN_GAME, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> profile) {
						if( result.getErrorCode() == ResultAPI.Companion.getSUCCESS() )
						{
							if(profile!=null) {
								C2SModuleArgument arg = convertFriendsDataToDictionary("friends/game",profile);
								C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
							}else {
								C2SModuleCompletionHandlerList.Run(completionHandler, null, null);
							}
						}
						else
						{
							C2SModuleCompletionHandlerList.Run(completionHandler, null, new C2SModuleError("sns friends error( "+result.getErrorCode()+")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			} else if ("getInvitations".equals(snsType)) {

				int limit = arg.getInteger("limit");
				if(limit<=0) limit = 50;

				SocialHive.GetFriendsParam param = new SocialHive.GetFriendsParam();
				param.setLimit(limit);

				SocialHiveImpl.INSTANCE.getFriends(SocialHive.FriendType.INVITED, new SocialHive.ProfileListener() {
					@Override
					public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> profile) {
						if( result.getErrorCode() == ResultAPI.Companion.getSUCCESS() )
						{

						}
						else
						{

						}
					}
				});
			}
			else { return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg); }
		}
		else if("facebook".equals(snsService) || "googleplus".equals(snsService) || "sinaweibo".equals(snsService))
		{
			// Services other than these three fall through with no request and get an empty error
			// back, and this method does not run the handler.
			if("facebook".equals(snsService)) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
				}			
			}
			
			String serial = "social/request_invitation_list";
			int asyncRequestTicket = -1;
			
			if("receivedInvite".equals(snsType))
			{
				// For received invites a missing or non-positive limit becomes 1. For example,
				// limit 0 sends {"limit":1}.
				int limit = arg.getInteger("limit");
				if(limit<=0) limit = 1;
				JSONObject param = new JSONObject();
				try {
					param.put("limit", limit);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}

				serial = "social/received_invite";
                asyncRequestTicket = libPeppermint.socialRequest(snsService, serial, param, new PeppermintCallback() {
					public void run(JSONObject jsonObject) {
						FnHubFacebookCallback(jsonObject, completionHandler);
					}
				});
				if(asyncRequestTicket < 0) {
					return new C2SModuleError("received invite error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
				}
			}
			else if("friendsList".equals(snsType))
			{
				// Fetching the Facebook friend list takes three steps. First a user token with the
				// "friends" permission is requested. Its success in FnHubFacebookCallback then
				// forwards the response to the "friends/facebook" serial. Finally
				// FnHubCallbackWithJSON maps the returned uids to vids.
				JSONObject param = new JSONObject();
				JSONArray request = new JSONArray();

				try {
					request.put("friends");
					param.put("service","facebook");
					param.put("requestPermission",request);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}

				serial = "social/request_user_token";

				asyncRequestTicket = libPeppermint.socialRequest(snsService, serial, param, new PeppermintCallback() {
					public void run(JSONObject jsonObject) {
						FnHubFacebookCallback(jsonObject, completionHandler);
					}
				});
				if(asyncRequestTicket < 0) {
					return new C2SModuleError("facebook get friends list error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
				}


			}
			else
			{
				// Any other type requests the invitation list, whose response the
				// "social/request_invitation_list" branch turns into an "other" array.
				asyncRequestTicket = libPeppermint.socialRequest(snsService, serial, null, new PeppermintCallback() {
					public void run(JSONObject jsonObject) {
						FnHubFacebookCallback(jsonObject, completionHandler);
					}
				});
				if(asyncRequestTicket < 0) {
					return new C2SModuleError("friends error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
				}
			}
		}

		return new C2SModuleError();
    }

	/**
	 * Splits the profiles by getGameFriend into a game list and an other list, then keeps only the
	 * lists that the type asks for. For example, three profiles with two game friends and type
	 * "friends/game" give a "game" array of two, and the third profile is dropped.
	 */
	private C2SModuleArgument convertFriendsDataToDictionary(String type, ArrayList<SocialHive.ProfileHive> profile) {
		LinkedList<C2SModuleArgument> friendListGame = new LinkedList<C2SModuleArgument>();
		LinkedList<C2SModuleArgument> friendListOther = new LinkedList<C2SModuleArgument>();

		LinkedList<C2SModuleArgument> tempList;

		for( int i = 0; i < profile.size(); ++i )
		{
			if( profile.get(i).getGameFriend() ) {
				tempList = friendListGame;
			} else {
				tempList = friendListOther;
			}

			C2SModuleArgument fArg = new C2SModuleArgument();
			fArg.put("vid", profile.get(i).getVid());
			fArg.put("uid", profile.get(i).getUid());
			fArg.put("nickName", profile.get(i).getIdentifier());
			fArg.put("alias", profile.get(i).getUserName());
			fArg.put("facebookId", profile.get(i).getFacebookId());
			fArg.put("profileImageURL", profile.get(i).getProfileImageUrl());
			fArg.put("country", profile.get(i).getCountry());
			// All four relation flags start as false. At most one of them is then set to true,
			// based on the relation route, and an unmatched route leaves all four false.
			fArg.put("messageBlocked", false);
			fArg.put("isFacebook", false);
			fArg.put("isHive", false);
			fArg.put("isGame", false);
			fArg.put("isContact", false);

			if (profile.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.HIVE) {
				fArg.put("isHive", true);
			} else if (profile.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.FACEBOOK) {
				fArg.put("isFacebook", true);
			} else if (profile.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.GAME) {
				fArg.put("isGame", true);
			} else if (profile.get(i).getRelationRoute() == SocialHive.HiveRelationRoute.CONTACT) {
				fArg.put("isContact", true);
			}

			tempList.add(fArg);
		}

		C2SModuleArgument friendList = new C2SModuleArgument();

		// An unrecognised type produces an empty argument with neither key.
		if( type.equals("friends") ) {
			friendList.put("game", friendListGame.toArray(new Object[friendListGame.size()]));
			friendList.put("other", friendListOther.toArray(new Object[friendListOther.size()]));
		}
		else if( type.equals("friends/other") )
		{
			friendList.put("other", friendListOther.toArray(new Object[friendListOther.size()]));
		}
		else if( type.equals("friends/game") )
		{
			friendList.put("game", friendListGame.toArray(new Object[friendListGame.size()]));
		}

		return friendList;
	}
	    
	/**
	 * Without "vid" or "uid" the message is an SNS invitation or the Facebook invite dialog, sent
	 * through Peppermint. With either of them it is a hub message sent through
	 * SocialHive.sendMessageEx.
	 */
	@Override
    protected C2SModuleError MessageInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
		Object vid = arg.getObject("vid");
        Object uid = arg.getObject("uid");
        String facebookId = arg.getString("facebookId");
        String googleplusId = arg.getString("googleplusId");
        String sinaweiboId = arg.getString("sinaweiboId");
        String snsService = arg.getString("service");
        String snsServiceType = arg.getString("type");
		boolean invite = arg.getBoolean("invite");
		boolean isLinkShare = arg.getBoolean("linkShare");
		String linkShareUrl = arg.getString("linkShareURL");

		int asyncRequestTicket = -1;

	    if( (vid == null) && (uid == null)) //hub
	    {
	    	if( (facebookId != null) || (googleplusId != null) || (sinaweiboId != null)) //SNS
	    	{
		    	// Exactly one SNS id may be given. serviceCount counts them, so facebookId
		    	// together with googleplusId gives 2 and is rejected as InvalidArg.
		    	int serviceCount = 0;
	    		String snsServiceTmp = "facebook";
	    		Object receiverTmp = null;
	    		
	    		if(facebookId != null) {
	    			snsServiceTmp = "facebook";
	    			receiverTmp = facebookId;
	    			serviceCount++;
				}
	    		if(googleplusId != null) {
	    			snsServiceTmp = "googleplus";
	    			receiverTmp = googleplusId;
	    			serviceCount++;
				}
		    	if(sinaweiboId != null) {
		    		snsServiceTmp = "sinaweibo";
		    		receiverTmp = sinaweiboId;
		    		serviceCount++;
				}
		    	
		    	if(1 < serviceCount) {
		    		return new C2SModuleError("service detection", C2SModuleError.Code.InvalidArg);
				}
		    	
		    	String message = arg.getString("message");
				if(message == null)
				{
					return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				}
				
				JSONObject sendData = new JSONObject();
				
				if(facebookId != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
					}
				}
				// An array of receivers is joined with commas. The counter only marks whether the
				// first element has been written, so an array of "a", "b" and "c" becomes "a,b,c".
				String receivers = "";
				if (receiverTmp instanceof Object[]) {
					Object [] receiverArr = (Object [])receiverTmp;
					int i = 0;
					for (Object receiverValue : receiverArr) {
						if (i != 0) receivers+=",";
						receivers += receiverValue;
						if (i == 0) i++;
					}
				} else {
					receivers = (String)receiverTmp;
				}
				
				try {
					sendData.put("message", message);
					sendData.put("to",receivers);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}
				
				// The invitation is sent to the service that was detected above, but its response
				// is still handled by FnHubFacebookCallback under "social/send_app_invitation".
				asyncRequestTicket = libPeppermint.socialRequest(snsServiceTmp, "social/send_app_invitation", sendData, new PeppermintCallback() {
					public void run(JSONObject jsonObject) {
						FnHubFacebookCallback(jsonObject, completionHandler);
					}
				});
				if(asyncRequestTicket < 0) {
					return new C2SModuleError("message write error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
				}
	    	}
			else if("facebook".equals(snsService)) // fb's custom invitation dialog
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
				}

				// When the Facebook service has no SNS id, only the "inviteDialog" type is
				// accepted, and a message is required. Any other type is InvalidArg.
				if("inviteDialog".equals(snsServiceType))
				{
					String message = arg.getString("message");

					if(message == null)
					{
						return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
					}

					JSONObject sendData = new JSONObject();

					try {
						sendData.put("message", message);
					} catch (JSONException e) {
						e.printStackTrace();
						return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
					}

					asyncRequestTicket = libPeppermint.socialRequest("facebook", "social/invite_dialog", sendData, new PeppermintCallback() {
						public void run(JSONObject jsonObject) {
							FnHubFacebookCallback(jsonObject, completionHandler);
						}
					});
					if(asyncRequestTicket < 0) {
						return new C2SModuleError("invite dialog call error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
					}

				} else {
					return new C2SModuleError("invalid argument (service:facebook)", C2SModuleError.Code.InvalidArg);
				}
			}
	    	else //HUB
	    	{
	    		return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
	    	}
	    } else {
	    	
	    	String message = arg.getString("message");
	    	// A message is required, and a vid and uid that are both "0" are rejected. A single
	    	// "0" passes; for example, vid "0" with uid "5" is accepted.
	    	if(message == null || vid == null && uid == null
					|| vid != null && uid != null && vid.equals("0") && uid.equals("0")) // check zero vid, uid
	        {
	            return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
	        }

	    	// A link share needs a non-empty linkShareURL even when invite is set, although an
	    	// invite does not append the link to the message.
	    	if(isLinkShare && TextUtils.isEmpty(linkShareUrl)){
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

			SocialHive.MessageContent messageContent = new SocialHive.MessageContent();

			// For a plain link share, a second line is appended to the message: an HTML anchor
			// whose href is the c2shub openbrowser scheme with the URL as its url parameter, and
			// whose text is the URL.
			if(isLinkShare && !invite){
				messageContent.setMessage(message+"\n<a href='c2shub://openbrowser?url="+linkShareUrl+"'>"+linkShareUrl+"</a>");
			}else {
				messageContent.setMessage(message);
			}

			// An array of vids is joined as "v1," plus "v2," and so on, and the final comma is
			// then cut off. An empty array makes substring throw, which is reported as InvalidArg
			// "Exception 1". The uid block below follows the same rule with "Exception 2".
			if(vid != null) {
				String vidList = "";
				if (vid instanceof Object[]) {
					try {
						Object [] vidArr = (Object [])vid;
						for (Object vidValue : vidArr) {
							vidList += (String)vidValue+",";
						}
						vidList = vidList.substring(0, vidList.length()-1);

					} catch(Exception e) {
						e.printStackTrace();
						C2SModuleError m_err = new C2SModuleError("logincenter message error(InvalidArg Exception 1)", C2SModuleError.Code.InvalidArg);
						return m_err;
					}
				} else {
					vidList = (String)vid;
				}
				messageContent.setVid(vidList);
			}

			if(uid!=null){
				String uidList = "";
				if (uid instanceof Object[]) {
					try {
						Object [] uidArr = (Object [])uid;
						for (Object uidValue : uidArr) {
							uidList += (String)uidValue+",";
						}
						uidList = uidList.substring(0, uidList.length()-1);
					} catch(Exception e) {
						e.printStackTrace();
						C2SModuleError m_err = new C2SModuleError("logincenter message error(InvalidArg Exception 2)", C2SModuleError.Code.InvalidArg);
						return m_err;
					}
				} else {
					uidList = (String)uid;
				}
				messageContent.setUid(uidList);
			}

			String imageURL = arg.getString("imageURL");
			if(!TextUtils.isEmpty(imageURL)){
				messageContent.setImageUrl(imageURL);
			}

			String thumbnailURL = arg.getString("thumbnailURL");
			if(!TextUtils.isEmpty(thumbnailURL)){
				messageContent.setThumbnailUrl(thumbnailURL);
			}

			boolean usePush = arg.getBoolean("usePush");
			messageContent.setUsePush(usePush);

			boolean requestInvite = arg.getBoolean("invite");
			messageContent.setInvite(requestInvite);

			int requestTicket = SocialHiveImpl.INSTANCE.sendMessageEx(messageContent, new SocialHive.SendMessageListenerEx() {
				@Override
				public void onSendMessage(@NotNull ResultAPI result, @Nullable JSONObject message) {
					if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
						if (message != null) {
							// A success counts only if the response has a non-empty "uid". Without
							// one, the handler gets FailOperation even though the send reported
							// success.
							if (!message.has("uid") || TextUtils.isEmpty(message.optString("uid"))) {
								C2SModuleError err = new C2SModuleError("uid is empty in response", C2SModuleError.Code.FailOperation);
								C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
								return;
							}

							// The response uids are split on commas, and each one is mapped to a
							// vid through SocialHive's cache. Mappings of "0" are skipped. For
							// example, "u1,u2", with u2 mapping to "0", gives uid ["u1","u2"] and
							// vid ["v1"].
							String[] uids = message.optString("uid").split(",");
							ArrayList<String> vids = new ArrayList<String>();
							for (int i = 0; i < uids.length; i++) {
								if(!SocialHiveImpl.INSTANCE.getVidFromUidWithMap(uids[i]).equals("0")) { // except zero vid
									vids.add(SocialHiveImpl.INSTANCE.getVidFromUidWithMap(uids[i]));
								}
							}

							String[] vidArr = new String[0];
							if(vids.size() > 0){
								vidArr = vids.toArray(new String[vids.size()]);
							}

							C2SModuleArgument arg = new C2SModuleArgument();
							arg.put("uid", uids);
							arg.put("vid", vidArr);
							C2SModuleCompletionHandlerList.Run(completionHandler, arg, null);
						} else {
							C2SModuleError err = new C2SModuleError("response is empty", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
						}
					} else {
						C2SModuleError err = new C2SModuleError("message write error(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(completionHandler, null, err);
					}
				}
			});

	    	// A negative ticket is reported through the handler, yet the method still returns an
	    	// empty error. Callers therefore see this failure only through the callback.
	    	if(requestTicket < 0) {
				C2SModuleError m_err = new C2SModuleError("message write error("+requestTicket+")", C2SModuleError.Code.FailOperation);
				C2SModuleCompletionHandlerList.Run(completionHandler, null, m_err);
			}
	    }
		
		return new C2SModuleError();
    }
        
	/**
	 * Checks the required fields for each service, then posts. For Sina Weibo with image data, the
	 * image is uploaded first. The upload response then resumes the post in PostInternalNext with
	 * the uploaded URL as "imageURL".
	 */
	@Override
    protected C2SModuleError PostInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
		int asyncRequestTicket = -1;
		String post_message = arg.getString("message");
    	String str_type = arg.getString("service");
    	String title_name = arg.getString("title");
    	String img_url = arg.getString("image");       	
    	String link_url = arg.getString("appLinkURL");

    	if( "googleplus".equals(str_type))
		{
			if(post_message == null)
			{
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		}
		else if( "sinaweibo".equals(str_type)) {
			// Sina Weibo needs a title, the "image" value read as a string, an app link URL and a
			// message. Google+ needs only a message, and Facebook needs only the app link URL.
			if(title_name == null || img_url == null || link_url == null || post_message == null)
			{
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		}
		else if( "facebook".equals(str_type))
		{
			if(link_url == null)
			{
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	    		return new C2SModuleError("Not Supported API.", C2SModuleError.Code.NotSupported);
		    }			
		}

		if("sinaweibo".equals(str_type)) { //sinaweibo
			Object image_data = arg.getObject("image");
			String encodedImg = null;
			if( image_data != null ) {
				// The image may be a Bitmap, raw bytes or an already encoded string. A Bitmap is
				// compressed to PNG, where the quality value is ignored, and then Base64 encoded
				// with the default flags. Any other type is InvalidArg.
				if( image_data instanceof Bitmap ) {
					Bitmap bitmap = (Bitmap)image_data;
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, bo);
					encodedImg = Base64.encodeToString(bo.toByteArray(), 0);
				} else if( image_data instanceof byte[] ) {
					encodedImg = Base64.encodeToString((byte[])image_data, 0);
				} else if( image_data instanceof String ) {
					encodedImg = (String)image_data;
				} else {
					return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				}
			}
			// Without image data there is no upload step, and control falls through to
			// PostInternalNext with the original argument.
			if( encodedImg != null ) {
				String serial = "upload/image_with_json";
				JSONObject sendData = new JSONObject();
				try {
					sendData.put("image", encodedImg);
				} catch (JSONException e) {
					e.printStackTrace();
					return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
				}
				
				// Bundles the argument and handler into one object so that the
				// "upload/image_with_json" branch can rebuild the post after the upload finishes.
				C2SModuleSnsImageUploadParameter p = new C2SModuleSnsImageUploadParameter();
				p.arg = arg;
				p.completionHandler = completionHandler;
				
				asyncRequestTicket = libPeppermint.asyncRequest(serial, sendData, new PeppermintCallback() {
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, p);
					}
				}); 
				if(asyncRequestTicket < 0) {
					return new C2SModuleError("post error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
				}
				return new C2SModuleError();
			}
		}
	    	
	    return PostInternalNext(arg, completionHandler);
    }
	    
	/**
	 * Sends the actual post. The three SNS services share "social/share_app_activity", each with
	 * its own fields. Any other service value writes to the hub wall with "wall/write", sending
	 * the text plus an optional video link and picture.
	 */
	private C2SModuleError PostInternalNext(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
	{
		int asyncRequestTicket = -1;
		String post_message = arg.getString("message");
    	String str_type = arg.getString("service");
    		    	
    	if( "facebook".equals(str_type) || "googleplus".equals(str_type) || "sinaweibo".equals(str_type)) {
			JSONObject sendData = new JSONObject();

			try	{
				if( "googleplus".equals(str_type))
				{
					sendData.put("text", post_message);
				}
				else if( "facebook".equals(str_type))
				{
					String linkURL = arg.getString("appLinkURL");
					sendData.put("link", linkURL);
				}
				else
				{
					sendData.put("name", arg.getString("title"));
					sendData.put("description", post_message);
					sendData.put("picture", arg.getString("imageURL"));
					sendData.put("link", arg.getString("appLinkURL"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}

			String serial = "social/share_app_activity";

			asyncRequestTicket = libPeppermint.socialRequest(str_type, serial, sendData, new PeppermintCallback() {
				public void run(JSONObject jsonObject) {
					FnHubFacebookCallback(jsonObject, completionHandler);
				}
			});

			if(asyncRequestTicket < 0) {
				return new C2SModuleError("post error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
			}
		}
		else {
			String imageURL = arg.getString("imageURL");
	    	String videoURL = arg.getString("videoURL");

	    	JSONObject sendData = new JSONObject();	        
			try {
				sendData.put("text", post_message);
				if( videoURL != null ) sendData.put("video_link", videoURL);
				if( imageURL != null ) sendData.put("picture", imageURL);
			} catch (JSONException e) {
				e.printStackTrace();
				return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
			}
			String serial = "wall/write";

			asyncRequestTicket = libPeppermint.asyncRequest(serial, sendData, new PeppermintCallback() {
				public void run(JSONObject jsonObject) {
					FnHubCallbackWithJSON(jsonObject, completionHandler);
				}
			});			
			if(asyncRequestTicket < 0) {
				return new C2SModuleError("post error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
			}
		}
		
		return new C2SModuleError();
	}

	/**
	 * A "message" type with a uid becomes the path "message/view/<uid>"; for example, uid "42"
	 * gives "message/view/42". "chatbot" opens the chatbot dialog, and every other type is passed
	 * to showDialog with its queryData.
	 */
	@Override
	protected C2SModuleError ShowInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
		String type = arg.getString("type");
		String uid = arg.getString("uid");

		if(type == null) {
			return new C2SModuleError("invalid type", C2SModuleError.Code.InvalidArg);
		}
		
		// Only one dialog may be open at a time. A second call before FnHubDialogCallback runs
		// gets OperationPending, and the type is not rewritten.
		if( progressShow )
		{
			return new C2SModuleError("show proceed", C2SModuleError.Code.OperationPending);				
		}
		else
		{
			if ("message".equals(type) && !TextUtils.isEmpty(uid)) {
				type = "message/view/" + uid;
			}
			progressShow = true;
		}
	    
	    // queryData keeps whatever getString returns, possibly null, and is passed to showDialog
	    // unchanged.
	    String queryData = "";        		
        try {
        	queryData = arg.getString("queryData");
        }catch(Exception e) {
        	e.printStackTrace();
        }
        
		int ret = -1;

		if( type.equals("chatbot") ) {
			String additionalInfo = arg.getString("additionalInfo");
			// A missing additionalInfo is sent as an empty string, so the chatbot call never
			// receives null.
			additionalInfo = (additionalInfo == null) ? "" : additionalInfo;
			ret = libPeppermint.showDialogForChatbot(additionalInfo, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubDialogCallback(jsonObject, completionHandler);
				}
			});
			if(ret < 0) {
				progressShow = false;
				return new C2SModuleError("show dialog error("+ret+")", C2SModuleError.Code.FailOperation);
			}
		} else {
			ret = libPeppermint.showDialog(type, queryData, new PeppermintCallback() {
				@Override
				public void run(JSONObject jsonObject) {
					FnHubDialogCallback(jsonObject, completionHandler);
				}
			});
			if(ret < 0) {
				progressShow = false;
				return new C2SModuleError("show dialog error("+ret+")", C2SModuleError.Code.FailOperation);
			}
		}

		return new C2SModuleError();
    }
    
	/**
	 * Uploads an opaque data string and its hash, and both are required. The "savedata/upload"
	 * response only passes the hub error, or null, to the handler.
	 */
	@Override
    protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
        String data = arg.getString("data");
        String hash = arg.getString("hash");
    	
    	if((data == null) || (hash == null))
    	{
	    	return new C2SModuleError("invalid arg", C2SModuleError.Code.InvalidArg);    		
    	}

        String serial = "savedata/upload";
        
        JSONObject sendData = new JSONObject();
		try {
			sendData.put("data", data);
			sendData.put("hash", hash);
		} catch (JSONException e) {
			e.printStackTrace();
			return new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat);
		}

		int asyncRequestTicket = libPeppermint.asyncRequest(serial, sendData, new PeppermintCallback() {
            public void run(JSONObject jsonObject) {
            	FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
         });
		if(asyncRequestTicket < 0) {
			return new C2SModuleError("save data error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
		}
		return new C2SModuleError();
    }
    
	/**
	 * Requests the saved data. The "savedata/download" branch of FnHubCallbackWithJSON returns
	 * data and hash, or OperationPending when the server asks for a retry.
	 */
	@Override
    protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
    {
        String serial = "savedata/download";
		int asyncRequestTicket = libPeppermint.asyncRequest(serial, null, new PeppermintCallback() {
            public void run(JSONObject jsonObject) {
            	FnHubCallbackWithJSON(jsonObject, completionHandler);
            }
         });
		if(asyncRequestTicket < 0) {
			return new C2SModuleError("load data error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);
		}
        return new C2SModuleError();
    }
	
	/**
	 * Marks the argument with isPGSLogin false and completes the pending SocialInitialize request
	 * through the module's shared handler list. The error and param arguments play no part in the
	 * result.
	 */
	@SuppressWarnings("unused")
	private void FnPGSCallbackWithJSON(C2SModuleArgument jsonObject, JSONObject error, Object param)
	{
		C2SModuleCompletionHandler completionHandler = (C2SModuleCompletionHandler)param;
		jsonObject.put("isPGSLogin", false);
		C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, jsonObject, null);
	}
    
	/**
	 * Central dispatcher for hub-serial responses. It wraps the JSON, turns a nonzero error_code
	 * into a FailOperation error, and picks a branch by "type". The param has to match what the
	 * request stored: a completion handler in most branches, an upload parameter for image
	 * uploads, and the init handler for device registration.
	 */
	private void FnHubCallbackWithJSON(JSONObject jsonObject, Object param)
	{
		LogE(jsonObject.toString());

		C2SModuleArgument arg = null;	
		C2SModuleError err = null;
    	try{
			arg = new C2SModuleArgument(jsonObject);
		}catch(JSONException e) {
			e.printStackTrace();
			err = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
			arg = null;
		}

    	String type = arg.getString("type");
    	int error_code = arg.getInteger("error_code");
    	
    	// A zero or missing error_code counts as success. Any other value, such as 5, gives "hub
    	// error(5)" while still reaching the branch, so each branch decides how to report it.
    	if( error_code != 0 )
    	{
    		err = new C2SModuleError("hub error("+error_code+")", C2SModuleError.Code.FailOperation);
    	}
    	
		// A created guest is authenticated in a second request. The guest_uid is sent to
		// "guest/auth" with the same param, so that the same handler gets the final result.
		if("guest/create".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				progressLogin = false;
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("type", "guest");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				String guest_uid = arg.getString("guest_uid");
				JSONObject sendData = new JSONObject();
		    	try {
		    		sendData.put("guest_uid",guest_uid);
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    		progressLogin = false;
		    		C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.put("type", "guest");
					C2SModuleCompletionHandlerList.Run(c, callbackArg, new C2SModuleError("JSONException", C2SModuleError.Code.FailConvertToJsonFormat));
					return;
				}

				int serialTicket = libPeppermint.asyncRequest("guest/auth", sendData, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, param);
					}
				});
				if(serialTicket < 0) {
					progressLogin = false;
					C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.put("type", "guest");
					C2SModuleCompletionHandlerList.Run(c, callbackArg, new C2SModuleError("fail guest auth", C2SModuleError.Code.FailOperation));
				}
			}
		}
		else if("guest/auth".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			// progressLogin is cleared before either outcome, because "guest/auth" is the last
			// step of the guest request chain. is_auth false is reported as an Unknown error
			// together with the callback argument.
			progressLogin = false;

			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("type", "guest");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				boolean isAuth = arg.getBoolean("is_auth");
				if(!isAuth) {
					err = new C2SModuleError("is auth:false", C2SModuleError.Code.Unknown);
				}

				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("type", "guest");

				Auth.Account tempAccount = new Auth.Account();
				String vid = tempAccount.getVid();
				callbackArg.put("vid", vid);

				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("auth".equals(type))
		{
			// These types are only logged, and their handlers are not called.
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (auth)");
		}
		else if("logout".equals(type))
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (logout)");
		}
		else if("guest/acquire_uid".equals(type))
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/acquire_uid)");
		}
		else if ("guest/bind".equals(type))
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (guest/bind)");
		}
		else if("user/me/notifications".equals(type))
		{
			// The three counts are cached in fields first. The own profile is then fetched, and
			// the counts are merged into its entry, so the result is a single-element "list".
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleCompletionHandlerList.Run(c, null, err);
			} else {
				newMessageCount = arg.getInteger("new_messages");
				newFriendCount = arg.getInteger("new_friend_count");
				newRequestCount = arg.getInteger("new_friend_request");
				SocialHiveImpl.INSTANCE.getMyProfileEx(new SocialHive.ProfileListener() {
					@Override
					public void onProfile(@NotNull ResultAPI result, @Nullable ArrayList<SocialHive.ProfileHive> profile) {
						if (result.getErrorCode() == ResultAPI.Companion.getSUCCESS()) {
							if (profile != null && profile.get(0) != null) {
								C2SModuleArgument callbackArg = new C2SModuleArgument();
								Object[] usersMultiProfile = new Object[1];
								C2SModuleArgument temp = ConvertUserInfoToDictionary(profile.get(0));
								temp.put("newMessageCount", newMessageCount);
								temp.put("newFriendCount", newFriendCount);
								temp.put("newRequestCount", newRequestCount);
								usersMultiProfile[0] = temp;
								callbackArg.put("list", usersMultiProfile);
								C2SModuleCompletionHandlerList.Run(c, callbackArg, null);
							} else {
								C2SModuleCompletionHandlerList.Run(c, null, null);
							}
						} else {
							C2SModuleCompletionHandlerList.Run(c, null, new C2SModuleError("hub error( " + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
						}
					}
				});
			}
		}
		else if("user/me".equals(type) || "users".equals(type) || "user".equals(type) || !TextUtils.isEmpty(type) && type.startsWith("user/"))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleCompletionHandlerList.Run(c, null, err);
			} else {
				Object[] users = (Object[])arg.getObject("user_list");
				C2SModuleArgument callbackArg = null;

				// Runs under the vid2uid lock because the uid-to-vid cache is also filled by the
				// Facebook friends branch. Each converted user takes its vid from uid2vid.
				synchronized (vid2uid) {
					if (users != null) {
						int vidIndex = 0;
						String tempVid;
						callbackArg = new C2SModuleArgument();

						// The output keeps the input positions, and users without a cached vid
						// leave their slot null. For example, three users where the second is
						// unmapped give a list of a, null and c.
						Object[] usersMultiProfile = new Object[users.length];
						for (Object temp : users) {
							C2SModuleArgument tempArg = ConvertUserInfoToDictionary((C2SModuleArgument) temp);
							tempVid = uid2vid.get(tempArg.get("uid"));
							if(!TextUtils.isEmpty(tempVid)) {
								tempArg.put("vid",tempVid);
								usersMultiProfile[vidIndex] = tempArg;
							}
							vidIndex++;
						}
						callbackArg.put("list", usersMultiProfile);
					} else {
						// A response without user_list is treated as one user described by the
						// whole response. The unread counts are added only for "user/me".
						callbackArg = new C2SModuleArgument();

						Object[] usersMultiProfile = new Object[1];
						C2SModuleArgument temp = ConvertUserInfoToDictionary(arg);
						if("user/me".equals(type)) {
							temp.put("newMessageCount", newMessageCount);
							temp.put("newFriendCount", newFriendCount);
							temp.put("newRequestCount", newRequestCount);
						}

						temp.put("vid", uid2vid.get(temp.get("uid")));
						usersMultiProfile[0] = temp;
						callbackArg.put("list", usersMultiProfile);

					}
				}
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("friends".equals(type) || "friends/other".equals(type) || "friends/game".equals(type))
		{
			LoggerImpl.INSTANCE.i(LOG_TAG, "not support (friends, friends/other, friends/game)");
		}
		else if("friends/facebook".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", "facebook");
				callbackArg.put("type", "friendsList");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				// Collects the Facebook uid of every friend. It then asks SocialHive for the
				// matching vids, which are assumed to come back in the same order.
				ArrayList<String> keys = new ArrayList<String>();

				Object[] friends = (Object[])arg.getObject("data");
				for (Object key : friends) {
					keys.add(((C2SModuleArgument) key).getString("uid"));
				}

				SocialHiveImpl.INSTANCE.getUidFromVid(keys, new SocialHive.GetVidListener() {
					@Override
					public void onComplete(@NotNull ResultAPI result, @Nullable ArrayList<String> vids) {
						if(result.getErrorCode() == ResultAPI.Companion.getSUCCESS()){
							LinkedList<C2SModuleArgument> list = new LinkedList<C2SModuleArgument>();
							synchronized (vid2uid) {
								try {
									// Fills both cache directions from pairs at the same index,
									// then builds one entry per friend. An unknown vid becomes
									// "0", and a missing name or picture becomes "". Any exception
									// here, such as a shorter vid list, is reported as a getvid
									// error.
									for( int i = 0; i < keys.size(); ++i ) {
										String uid = keys.get(i);
										String vid = vids.get(i);
										uid2vid.put(uid, vid);
										vid2uid.put(vid, uid);
									}
									for( int i = 0; i < friends.length; ++i ) {
										C2SModuleArgument temp = (C2SModuleArgument) friends[i];
										String uid = temp.getString("uid");
										String vid = uid2vid.get(uid);
										String fbUserName = temp.getString("name");
										String fbProfileImageURL = temp.getString("picture");
										if(TextUtils.isEmpty(vid)){vid = "0";}
										String appScopedId = temp.getString("app_scoped_id");

										C2SModuleArgument tempArg = new C2SModuleArgument();
										tempArg.put("vid", vid);
										tempArg.put("uid", uid);

										if(TextUtils.isEmpty(fbUserName)){fbUserName = "";}
										if(TextUtils.isEmpty(fbProfileImageURL)){fbProfileImageURL = "";}

										tempArg.put("fbUserName", fbUserName);
										tempArg.put("fbProfileImageURL", fbProfileImageURL);
										tempArg.put("appScopedId", appScopedId);
										list.add(tempArg);
									}
								}catch(Exception e){
									C2SModuleError err = new C2SModuleError("logincenter friends getvid error("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation);
									C2SModuleCompletionHandlerList.Run(c, null, err);
									return;
								}

							}
							C2SModuleArgument callbackArg = new C2SModuleArgument();
							callbackArg.put("service", "facebook");
							callbackArg.put("type", "friendsList");
							callbackArg.put("list", list.toArray(new Object[list.size()]));
							C2SModuleCompletionHandlerList.Run(c, callbackArg, null);

						}else{
							C2SModuleError err = new C2SModuleError("logincenter friends getvid error("+result.getErrorCode()+")", C2SModuleError.Code.FailOperation);
							C2SModuleCompletionHandlerList.Run(c, null, err);
						}
					}
				});
			}
		}
		else if("wall/write".equals(type) || "wall/write_by_user".equals(type))
		{
			// Wall writes report only the error, or null on success, with no result argument.
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			C2SModuleCompletionHandlerList.Run(c, null, err);
		}
		else if("message/write".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;

			if(err != null) {
				C2SModuleCompletionHandlerList.Run(c, null, err);
			} else {

				Object uidResult = arg.getObject("uid");
				if (uidResult == null) {
					C2SModuleError m_err = new C2SModuleError("vid or uid is missing", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(c, null, m_err);
				} else {
					// The comma-separated uids are returned in full, and vids only for uids
					// already in uid2vid. For example, "a,b" with only a cached gives uid
					// ["a","b"] and vid ["va"].
					StringTokenizer st = new StringTokenizer((String) uidResult, ",");

					int uidCount = 0;
					String[] uidMultiProfile = new String[st.countTokens()];

					List<String> vidValues = new ArrayList<String>();

					while (st.hasMoreElements()) {
						String uidValue = st.nextToken();
						uidMultiProfile[uidCount] = uidValue;
						uidCount++;

						String vidValue = uid2vid.get(uidValue);
						if(!TextUtils.isEmpty(vidValue)) {
							vidValues.add(vidValue);
						}
					}

					//valid vids
					String[] vidMultiProfile = new String[vidValues.size()];
					for (int vidCnt = 0; vidCnt < vidMultiProfile.length; vidCnt++) {
						vidMultiProfile[vidCnt] = vidValues.get(vidCnt);
					}

					if (!(uidResult instanceof Object[])) {
						uidResult = new Object[]{uidResult};
					}

					C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.put("uid", uidMultiProfile);
					callbackArg.put("vid", vidMultiProfile);

					C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
				}
			}
		}
		else if("upload/image_with_json".equals(type))
		{
			// The upload parameter gives back the original post and its handler. On success the
			// post is rebuilt from a copy without "image" but with the uploaded "imageURL", so
			// PostInternalNext sees a URL and not raw image data.
			C2SModuleSnsImageUploadParameter p = (C2SModuleSnsImageUploadParameter)param;
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)p.completionHandler;
			
			if(err != null) {
				C2SModuleCompletionHandlerList.Run(c, null, err);
			} else {
				String imgURL = arg.getString("img_url");
				C2SModuleArgument args = new C2SModuleArgument((C2SModuleArgument) p.arg);
				args.remove("image");
				args.put("imageURL",imgURL);
				
				PostInternalNext(args, c);
			}
		}
		else if("device/registered".equals(type))
		{
			// On an error, isAuthorized is set to false. The param here is the init handler, which
			// is called directly, with no handler list and no thread switch.
			if(err != null) {
				C2SModuleSns.social.isAuthorized = false;
			} else {
				boolean is_registered = arg.getBoolean("is_registered");
				C2SModuleSns.social.isAuthorized = is_registered;
			}
			C2SModuleSnsInitCompletionHandler c = (C2SModuleSnsInitCompletionHandler)param;
			c.onComplete(err);
		}
		else if("savedata/upload".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			C2SModuleCompletionHandlerList.Run(c, null, err);
		}
		else if("savedata/download".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			
			if(err != null) {
				C2SModuleCompletionHandlerList.Run(c, null, err);
			} else {
				// A server request to retry is reported as OperationPending "retry". Otherwise a
				// missing data or hash is replaced by an empty string before both are returned
				// through putData.
				boolean retry = arg.getBoolean("retry_required");
				if(retry) {
					err = new C2SModuleError("retry", C2SModuleError.Code.OperationPending);
					C2SModuleCompletionHandlerList.Run(c, null, err);
				} else {
					String data = arg.getString("data");
					String hash = arg.getString("hash");
					
					if(data == null) data = "";
					if(hash == null) hash = "";
					
					C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.putData("data", data);
					callbackArg.putData("hash", hash);
					C2SModuleCompletionHandlerList.Run(c, callbackArg, null);
				}
			}
		}
		else if("message/get_invitations".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("type", "getInvitations");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {

				// If the cast fails, messages stays an empty array, so the handler still gets a
				// "messages" key with type "getInvitations".
				Object[] messages = new Object[0];
				try {
					messages = (Object[]) arg.getObject("messages");
				}catch (Exception e){
					e.printStackTrace();
				}

				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("type", "getInvitations");
				callbackArg.put("messages", messages);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("message/noticount".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("type", "message");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				try{
					// Reads data.messages_count. A missing object or field, or any other
					// exception, becomes the same "messages data is null." FailOperation.
					C2SModuleArgument response = (C2SModuleArgument) arg.getObject("data");
					JSONObject json = response.toJSONObject();
					if(json != null) {
						int msgCount = json.getInt("messages_count");

						C2SModuleArgument callbackArg = new C2SModuleArgument();
						callbackArg.put("type", "message");
						callbackArg.put("messageCount", msgCount);
						C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
					} else {
						C2SModuleError m_err = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
						C2SModuleCompletionHandlerList.Run(c, null, m_err);
					}
				}catch(Exception e){
					C2SModuleError m_err = new C2SModuleError("messages data is null.", C2SModuleError.Code.FailOperation);
					C2SModuleCompletionHandlerList.Run(c, null, m_err);
				}
			}
		}
    }
		
	/**
	 * Handles Google+ responses. error_code 2004 maps to CancelOperation, and other nonzero codes
	 * map to FailOperation with the error text attached. Only the "social/connect" type is acted
	 * on.
	 */
	private void FnHubGoogleplusCallback(JSONObject jsonObject, Object param)
	{
		LogE(jsonObject.toString());

		C2SModuleArgument arg = null;	
		C2SModuleError err = null;
    	try{
			arg = new C2SModuleArgument(jsonObject);
		}catch(JSONException e) {
			e.printStackTrace();
			err = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
			arg = null;
		}

    	String service = arg.getString("service");
    	String type = arg.getString("type");
    	int error_code = arg.getInteger("error_code");
    	String error_msg = arg.getString("error_msg");	
    	
    	if( error_code != 0 )
    	{
			if( 2004 == error_code )
			{
				err = new C2SModuleError("hub error("+error_code+"), "+error_msg, C2SModuleError.Code.CancelOperation);	
			}
			else
			{
	    		err = new C2SModuleError("hub error("+error_code+"), "+error_msg, C2SModuleError.Code.FailOperation);    				
			}
    	}
    	
		if ("social/connect".equals(type)) {
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			// error_code 1300 starts PGSLoginProc with a null argument instead of reporting the
			// error, and the connect handler is not called on that path.
			if ( error_code == 1300 ) {
				PGSLoginProc((C2SModuleArgument)null);
			} else {
				if(err != null) {
					C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.put("service", service);
					callbackArg.put("type", "connect");
					C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
				} else {
					C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.put("service", service);
					callbackArg.put("type", "connect");
					C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
				}
			}
		}
	}

    /**
     * Handles responses to every Facebook-style social serial, including those sent for Google+
     * and Sina Weibo. error_code 3000 maps to CancelOperation, and other nonzero codes map to
     * FailOperation. Each type branch echoes "service" back to the handler.
     */
    @SuppressWarnings("unused")
	private void FnHubFacebookCallback(JSONObject jsonObject, Object param)
    {
		LogE(jsonObject.toString());

		C2SModuleArgument arg = null;	
		C2SModuleError err = null;
    	try{
			arg = new C2SModuleArgument(jsonObject);
		}catch(JSONException e) {
			e.printStackTrace();
			err = new C2SModuleError("JSONException", C2SModuleError.Code.InvalidJsonFormat);
			arg = null;
		}

    	String service = arg.getString("service");
    	String type = arg.getString("type");
    	int error_code = arg.getInteger("error_code");
    	String error_msg = arg.getString("error_msg");
    	
    	if( error_code != 0 )
    	{
			if( 3000 == error_code )
			{
				err = new C2SModuleError("hub error("+error_code+"), "+error_msg, C2SModuleError.Code.CancelOperation);					
			}
			else
			{
	    		err = new C2SModuleError("hub error("+error_code+"), "+error_msg, C2SModuleError.Code.FailOperation);    				
			}
    	}
    	
		if("social/request_invitation_list".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();	
				callbackArg.put("service", service);
				callbackArg.put("other", new C2SModuleArgument());
				callbackArg.put("game", new C2SModuleArgument());
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				// Each invitation-list user becomes a friend entry made from uid, name and
				// picture, with country only when it is present. All entries go under "other", and
				// "game" is an empty argument.
				Object [] users = (Object [])arg.getObject("users");
				LinkedList<C2SModuleArgument> list = new LinkedList<C2SModuleArgument>();
				
				for( int i = 0; i < users.length; ++i )
				{
					C2SModuleArgument jobj = (C2SModuleArgument)users[i];
					
					C2SModuleArgument friend = new C2SModuleArgument();
					friend.put("facebookId", jobj.getString("uid") );
					friend.put("nickName", jobj.getString("name") );
					if( jobj.getString("country") != null )	{
						friend.put("country", jobj.getString("country") );
					}
					friend.put("profileImageURL", jobj.getString("picture") );
					list.add(friend);
				}

				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("game", new C2SModuleArgument());
				callbackArg.put("other", list.toArray(new Object[list.size()]));

				callbackArg.put("service", service);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/send_app_invitation".equals(type) || "social/invite_dialog".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				Object[] args = new Object[0];
				try {
					// The receivers array is passed back as "facebookId". If the cast fails, an
					// empty array is sent instead.
					args = (Object[]) arg.getObject("receivers");
				}catch(Exception e){
					e.printStackTrace();
				}

				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				callbackArg.put("facebookId", args);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
			
		}
		else if("social/received_invite".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				callbackArg.put("type", "receivedInvite");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				Object receivedInvite = arg.getObject("data");
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("receivedInvite", receivedInvite);
				callbackArg.put("service", service);
				callbackArg.put("type", "receivedInvite");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/user_profile_image".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				Object url = arg.getObject("url");
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("url", url);
				callbackArg.put("service", service);				
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/request_user_profile".equals(type))
		{
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {

				C2SModuleArgument callbackArg = new C2SModuleArgument();
				// This branch reads the raw response JSON and not the wrapped argument. A missing
				// "uid" throws and becomes FailOperation. Email and username fall back to "",
				// gender, language and country are JSON null, and the remaining profile keys are
				// fixed empty strings.
				try {
					callbackArg.put("uid", jsonObject.get("uid"));
					if (jsonObject.has("email") && !TextUtils.isEmpty(jsonObject.getString("email"))){
						callbackArg.put("e-mail", jsonObject.getString("email"));
					} else {
						callbackArg.put("e-mail", "");
					}
					if (jsonObject.has("username") && !TextUtils.isEmpty(jsonObject.getString("username"))){
						callbackArg.put("screen_name", jsonObject.getString("username"));
					} else {
						callbackArg.put("screen_name", "");
					}
					callbackArg.put("gender", JSONObject.NULL);
					callbackArg.put("language", JSONObject.NULL);
					callbackArg.put("country", JSONObject.NULL);
					callbackArg.put("username", "");
					callbackArg.put("second_email", "");
					callbackArg.put("about", "");
					callbackArg.put("service", service);


				} catch (JSONException e) {
					e.printStackTrace();
					err = new C2SModuleError("request user profile error", C2SModuleError.Code.FailOperation);
				}
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/logout".equals(type))
		{
			final String sock = service;
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", sock);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", sock);
				try {
					// A "result" of 1 means logged out (true), and any other number means false. A
					// missing field becomes a FailOperation error but still returns the service.
					int res = jsonObject.getInt("result");
					if (res == 1) {
						callbackArg.putData("result", true);
					} else {
						callbackArg.putData("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					err = new C2SModuleError("facebook request error. (logout)", C2SModuleError.Code.FailOperation);
				}
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/is_authorized".equals(type))
		{
			final String sock = service;
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", sock);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", sock);
				try {
					// An is_authorized value of 1 is reported as true, and anything else as false.
					// A missing field becomes FailOperation.
					int res = jsonObject.getInt("is_authorized");
					if (res == 1) {
						callbackArg.putData("isAuthorized", true);
					} else {
						callbackArg.putData("isAuthorized", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					err = new C2SModuleError("facebook request error. (authorized)", C2SModuleError.Code.FailOperation);
				}
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/share_app_activity".equals(type)) {
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			}
		}
		else if("social/request_user_token".equals(type)) {
			C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
			if(err != null) {
				C2SModuleArgument callbackArg = new C2SModuleArgument();
				callbackArg.put("service", service);
				callbackArg.put("type","friendsList");
				C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
			} else {
				// After the user token succeeds, the whole token response is sent as the body of
				// "friends/facebook". The reply goes to FnHubCallbackWithJSON with the same
				// handler, which completes the friends list.
				int asyncRequestTicket = libPeppermint.asyncRequest("friends/facebook", jsonObject, new PeppermintCallback() {
					@Override
					public void run(JSONObject jsonObject) {
						FnHubCallbackWithJSON(jsonObject, c);
					}
				});
				if (asyncRequestTicket < 0) {
					err = new C2SModuleError("friends/facebook asyncRequest error("+asyncRequestTicket+")", C2SModuleError.Code.FailOperation);

					C2SModuleArgument callbackArg = new C2SModuleArgument();
					callbackArg.put("service", service);
					callbackArg.put("type","friendsList");
					C2SModuleCompletionHandlerList.Run(c, callbackArg, err);
				}
			}
		}
	}

	/**
	 * Releases the dialog guard and reports plain success, whatever the dialog returned.
	 */
	private void FnHubDialogCallback(JSONObject jsonObject, Object param)
	{
		progressShow = false;
		C2SModuleCompletionHandler c = (C2SModuleCompletionHandler)param;
		C2SModuleCompletionHandlerList.Run(c, null, null);
	}
	
	/**
	 * Renames hub user fields to module keys: id becomes nickName, name becomes alias and picture
	 * becomes profileImageURL. birthday, fbid, email and gender are added only when present, as
	 * birthDay, facebookId, e-mail and gender.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(C2SModuleArgument arg) {
		C2SModuleArgument retArg = new C2SModuleArgument();
		retArg.put("uid", arg.getObject("uid"));
		retArg.put("nickName", arg.getObject("id"));
		retArg.put("alias", arg.getObject("name"));
		retArg.put("profileImageURL", arg.getObject("picture"));
		retArg.put("country", arg.getObject("country"));
		retArg.put("comment", arg.getObject("comment"));
		String value = arg.getString("birthday");
		if(value != null) {retArg.put("birthDay", value);}
		value = arg.getString("fbid");
		if(value != null) {retArg.put("facebookId", value);}
		value = arg.getString("email");
		if(value != null) {retArg.put("e-mail", value);}
		value = arg.getString("gender");
		if(value != null) {retArg.put("gender", value);}		
		return retArg;
    }

	/**
	 * Builds the same shape from a SocialHive profile, including vid. E-mail and gender are added
	 * only when they are non-null.
	 */
	private C2SModuleArgument ConvertUserInfoToDictionary(SocialHive.ProfileHive profile) {
		C2SModuleArgument retArg = new C2SModuleArgument();
		retArg.put("vid", profile.getVid());
		retArg.put("uid", profile.getUid());
		retArg.put("nickName", profile.getIdentifier());
		retArg.put("alias", profile.getUserName());
		retArg.put("profileImageURL", profile.getProfileImageUrl());
		retArg.put("country", profile.getCountry());
		retArg.put("comment", profile.getComment());

		String value = profile.getEmail();
		if(value != null) {retArg.put("e-mail", value);}
		value = profile.getGender();
		if(value != null) {retArg.put("gender", value);}
		return retArg;
	}

	/**
	 * Copies the error number, vid, session key and the six block fields from an update response
	 * into a new login response object, one field at a time.
	 */
	private C2SModuleNetwork.ResponseLoginData convertResponseUpdateDataToResponseLoginData(C2SModuleNetwork.ResponseUpdateData data){
		C2SModuleNetwork.ResponseLoginData responseLoginDataFromUpdate = new C2SModuleNetwork.ResponseLoginData();

		responseLoginDataFromUpdate.errno = data.errno;
		responseLoginDataFromUpdate.vid = data.vid;
		responseLoginDataFromUpdate.sessionkey = data.sessionkey;
		responseLoginDataFromUpdate.block_title = data.block_title;
		responseLoginDataFromUpdate.block_message = data.block_message;
		responseLoginDataFromUpdate.block_button = data.block_button;
		responseLoginDataFromUpdate.block_action = data.block_action;
		responseLoginDataFromUpdate.block_customerLink = data.block_customerLink;
		responseLoginDataFromUpdate.block_customerButton = data.block_customerButton;

		return responseLoginDataFromUpdate;
	}

	/**
	 * Writes to the error log under TAG only while isShowLog is set, so callers may pass large
	 * response dumps without cost otherwise.
	 */
	private void LogE(String str) {
    	if(isShowLog) {
    		Log.e(TAG, str);
    	}
    }

	/**
	 * Runs once per install, guarded by the Property flag "account.migration". It reads older
	 * preference values and copies each non-empty one into both Property and the HiveLifecycle
	 * account. The flag is set to "true" at the end even when nothing was found.
	 */
	public static void migrateAccountInfo(){
		LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo");

		String isMigrated = Property.Companion.getINSTANCE().getValue("account.migration", "");

		if(TextUtils.isEmpty(isMigrated)){
			LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, load data");

			//account.migration value doesn't exist => first time => migration
			snsHubPreferences = HiveActivity.INSTANCE.getRecentActivity().getPreferences(0);
			snsHubSharedPreferences = HiveActivity.INSTANCE.getRecentActivity().getSharedPreferences(SDKV1_SHARED_PREFERENCES, 0);

			String hubSessionToken = getSharedPreferenceStringData(LAST_AUTH_SESSION_TOKEN);
			String guestVIDSessionKey = getSharedPreferenceStringData(LAST_GUEST_SESSION_TOKEN);
			boolean isConnect = getSharedPreferenceBooleanData("akfiekslfkeifjalgr");
			String vidOfUser = getSharedPreferenceStringData(LAST_AUTH_VID);
			String guestVID = getSharedPreferenceStringData(LAST_GUEST_VID);
			String sessionUID = getSharedPreferenceStringData(LAST_HUB_UID);
			String sessionTokenUID = getSharedPreferenceStringData(LAST_HUB_SESSION_TOKEN);

			// The guest values are applied after the account values, so when both exist the
			// account object ends up with the guest access token and guest vid. Property, by
			// contrast, keeps both under separate keys.
			if(!TextUtils.isEmpty(hubSessionToken)){
				Property.Companion.getINSTANCE().setValue("auth.account_session_key", hubSessionToken, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setAccessToken(hubSessionToken);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Hive vid session");
			}
			if(!TextUtils.isEmpty(guestVIDSessionKey)){
				Property.Companion.getINSTANCE().setValue("auth.guest_session_key", guestVIDSessionKey, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setAccessToken(guestVIDSessionKey);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Guest vid session");
			}
			if(!TextUtils.isEmpty(vidOfUser)){
				Property.Companion.getINSTANCE().setValue("auth.auth_vid", vidOfUser, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVid(vidOfUser);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Hive vid");
			}
			if(!TextUtils.isEmpty(guestVID)){
				Property.Companion.getINSTANCE().setValue("auth.guest_vid", guestVID, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setVid(guestVID);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check Guest vid");
			}
			if(!TextUtils.isEmpty(sessionUID)){
				Property.Companion.getINSTANCE().setValue("social.uid", sessionUID, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setUid(sessionUID);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check uid");
			}
			if(!TextUtils.isEmpty(sessionTokenUID)){
				Property.Companion.getINSTANCE().setValue("social.session_token", sessionTokenUID, Property.PropertySaveOption.SaveEmptyString);
				HiveLifecycle.INSTANCE.getAccount().setUidSession(sessionTokenUID);
				LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, check uid session");
			}
			// The migration marker is written last, so a crash part-way through leaves it unset,
			// and the next call repeats the whole copy.
			Property.Companion.getINSTANCE().setValue("account.migration", "true", Property.PropertySaveOption.SaveEmptyString);
			LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, done");
		} else {
			LoggerImpl.INSTANCE.i(LOG_TAG, "migrateAccountInfo, already done");
		}
	}

	/**
	 * These strings are used as-is as preference keys. Changing any of them changes which stored
	 * entries the migration and the public key getters find.
	 */
	private static final String SDKV1_SHARED_PREFERENCES = "sdkv1SharedPreferences";
	private static final String LAST_HUB_SESSION_TOKEN = "awdaskjflsdfjkjvcc";
	private static final String LAST_AUTH_SESSION_TOKEN = "awdaskjfllasjfafs";
	private static final String LAST_GUEST_SESSION_TOKEN = "adjsdaflkefjlsdf";
	private static final String LAST_HUB_UID = "awdaskjjksasfsiojlf";
	private static final String LAST_AUTH_VID = "awdaskfjdsalkkl";
	private static final String LAST_GUEST_VID = "adjlkefjlsdf";

	private static SharedPreferences snsHubPreferences;
	private static SharedPreferences snsHubSharedPreferences;

	/**
	 * Looks in the activity's own preferences first and falls back to the named shared file. An
	 * empty string counts as absent in both. An empty key, or an exception such as an unset
	 * handle, gives null.
	 */
	private static String getSharedPreferenceStringData(String key){
		LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData");
		if(TextUtils.isEmpty(key)){
			LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, key is empty");
			return null;
		} else {
			String resultString = null;
			try {
				if(!TextUtils.isEmpty(snsHubPreferences.getString(key, null))){
					resultString = snsHubPreferences.getString(key, null);
				} else if (!TextUtils.isEmpty(snsHubSharedPreferences.getString(key,null))){
					resultString = snsHubSharedPreferences.getString(key,null);
				}
			} catch(Exception e){
				LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, exception : "+e.toString());
			}

			if(!TextUtils.isEmpty(resultString)){
				LoggerImpl.INSTANCE.i(LOG_TAG, "getSharedPreferenceStringData, key : "+key+", value found");
			}
			return resultString;
		}
	}

	private static boolean getSharedPreferenceBooleanData(String key){
		// An empty key, or an exception while reading either store, gives false.
		if(TextUtils.isEmpty(key)){
			return false;
		} else {
			try{
				boolean resultPreferences = snsHubPreferences.getBoolean(key, false);
				boolean resultSharedPreferences = snsHubSharedPreferences.getBoolean(key, false);
				return resultPreferences != resultSharedPreferences;
			} catch(Exception e){
				return false;
			}
		}
	}

	/**
	 * Uses -1 as the "absent" marker. The activity preferences win unless they hold -1, in which
	 * case the shared file is read. For example, 7 in the preferences gives 7, and a missing value
	 * there with 3 in the file gives 3.
	 */
	private static int getSharedPreferenceIntData(String key){
		if(TextUtils.isEmpty(key)){
			return -1;
		} else {
			try{
				if(snsHubPreferences.getInt(key, -1) != -1){
					return snsHubPreferences.getInt(key, -1);
				} else {
					return snsHubSharedPreferences.getInt(key, -1);
				}
			} catch(Exception e){
				return -1;
			}
		}
	}

	// shared preference key of the guest vid
	public static String getGuestVidKey(){
		return LAST_GUEST_VID;
	}
	/**
	 * Returns the preference key name under which the guest session was stored, not the session
	 * value itself.
	 */
	public static String getGuestVidSessionKey(){
		return LAST_GUEST_SESSION_TOKEN;
	}

	/**
	 * Holds the post argument and its handler for the image upload step. Both fields are typed
	 * Object, so the upload branch casts them back to C2SModuleArgument and
	 * C2SModuleCompletionHandler.
	 */
	private class C2SModuleSnsImageUploadParameter
	{
		public Object arg, completionHandler;
	}
}
