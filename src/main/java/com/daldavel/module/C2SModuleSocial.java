/*
 * Provides static entry points for a social module. The string overloads parse JSON with Gson into
 * a C2SModuleArgument. The argument overloads then read keys, set shared configuration singletons
 * and call an ActiveUser held by the shared static social object. Initialization is asynchronous
 * and ordered: Initialize builds the sub-modules and pushes its handler under SocialInitialize,
 * initialize starts ActiveUser, FnActiveUserCB either fails or calls InitNext, and InitNext sets
 * up sns, inappV4, push and a promotion module before popping the handler. Show, Info and SendData
 * pick their behavior from the "type" key, and Show uses social without creating it.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.manager.ModuleManager;
import com.prilerex.hivecore.Configuration;
import com.prilerex.hivecore.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.galvivo.Auth;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.auth.AuthImpl;
import com.galvivo.auth.AuthKeys;
import com.galvivo.base.Property;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.permission.CheckPermission;
import com.galvivo.standalone.HiveLifecycle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses static state from C2SModule (social, sns, delegate, gson, completionHandlerList and the
 * sub-module slots), so one C2SModuleSocial instance serves every static call here.
 */
public class C2SModuleSocial extends C2SModule {
	/**
	 * Set by initialize from the top-level "useSandbox" key; when true it selects the sandbox
	 * ActiveUser server ahead of useDevelop.
	 */
	public static boolean useSandBox = false;
	/**
	 * Set by Initialize from "useDevelop" before initialize runs, and initialize reads it to pick
	 * the staging server; Initialize also maps it to the TEST zone.
	 */
	public static boolean useDevelop = false;
	/**
	 * Set by initialize from the top-level "useStaging" key; the Sns object's own "useStaging"
	 * goes to C2SModuleNetwork instead.
	 */
	public static boolean useStaging = false;
	/**
	 * Read by InitNext once promotion setup succeeds, to create the tracker when none exists yet.
	 */
	public static C2SModuleArgument argTracking = null;

	/**
	 * Created by the constructor; the Show, Info, SendData and update calls route their requests
	 * through this object.
	 */
	public ActiveUser libActiveUser = null;

	/**
	 * Default completion handlers built below forward to this delegate with their API id, so it
	 * must be set before any call that omits a handler, or the later callback dereferences a null
	 * delegate.
	 */
	public static void SetCommonResultDelegate(C2SModuleResultDelegate delegate) {
		C2SModule.delegate = delegate;
	}

	/**
	 * Held through a WeakReference so the stored Activity can still be garbage collected.
	 */
	public static void SetMainActivity(Activity activity) {
		weakActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * Without a handler the result goes to the common delegate.
	 */
	public static C2SModuleError Initialize(String strArg) { return Initialize(strArg, null); };

	/**
	 * A null or empty string skips parsing and yields a default empty argument further down; a
	 * Gson parse failure returns InvalidJsonFormat with the exception message before any state is
	 * touched, and the handler is never called. The other string overloads below follow this same
	 * pattern.
	 */
	public static C2SModuleError Initialize(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Initialize(parsed, completionHandler);
	}

	public static C2SModuleError Initialize(C2SModuleArgument arg) { return Initialize(arg, null); }

	/**
	 * The return value only tells whether setup started; the final result arrives later through
	 * completionHandler. Configuration and zone are set first, then sub-modules are created, then
	 * social.initialize starts ActiveUser, whose callback drives InitNext.
	 */
	public static C2SModuleError Initialize(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		// Without a caller handler the outcome goes to the common delegate tagged
		// SocialInitialize.
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument results, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, results, error);
				}
			};
		}

		// The whole argument is handed to the configuration as JSON before the single keys are
		// read below, with the most recent Activity as context.
		ConfigurationImpl.INSTANCE.parseArgConfigurationData(HiveActivity.INSTANCE.getRecentActivity(), arg.toJSONObject());

		C2SModuleSnsHub.migrateAccountInfo();
		HiveLifecycle.INSTANCE.setStandAlone(false);
		Configuration.INSTANCE.setInterfaceType(Configuration.InterfaceType.V1);

		// With no appId the package name is used, and only C2SModuleAppInfo receives it;
		// ConfigurationImpl gets an appId only when the argument supplies one.
		String appId = arg.getString("appId");
		if( appId == null ) {
			C2SModuleAppInfo.getInstance().setAppId( HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().getPackageName() );
		} else {
			ConfigurationImpl.INSTANCE.setAppId(appId);
			C2SModuleAppInfo.getInstance().setAppId(appId);
		}

		// Only positive values change the HTTP connect timeout; zero or negative values leave the
		// current setting.
		int timeoutSeconds = arg.getInteger("timeoutSeconds");
		if (timeoutSeconds > 0) {
			ConfigurationImpl.INSTANCE.setHttpConnectTimeout(timeoutSeconds);
		}

		// A missing sns library fails here, before social is created and before the handler is
		// pushed, so the handler is never called for this error.
		sns = C2SModuleSnsFactory.create();
		if (sns == null) {
			return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);
		}

		// The first call creates the shared instance and its ActiveUser; repeat calls reuse it, so
		// its initStatus decides what initialize does.
		if (social == null) {
			social = new C2SModuleSocial();
		}

		String serverId = arg.getString("serverId");
		String gameLanguage = arg.getString("gameLanguage");
		// Empty strings are skipped, so a blank serverId leaves the earlier value in ActiveUser.
		if (!TextUtils.isEmpty(serverId) && social.libActiveUser != null) {
			social.libActiveUser.setServerId(serverId);
		}
		if (!TextUtils.isEmpty(gameLanguage) && social.libActiveUser != null) {
			social.libActiveUser.setGameLanguage(gameLanguage);
		}

		// setHiveOrientation dereferences social, so this has to run after social is created;
		// unknown strings change nothing.
		String hiveOrientation = arg.getString("hiveOrientation");
		if (!TextUtils.isEmpty(hiveOrientation)) {
			setHiveOrientation(hiveOrientation);
		}

		// Pushed before social.initialize runs, so it is queued even when that call returns
		// OperationPending; FnActiveUserCB or InitNext pops it with the final result.
		completionHandlerList.Push(C2SModuleApi.SocialInitialize, completionHandler);

		// Defaulting to an empty argument keeps the getBoolean calls below and sns.Initialize in
		// InitNext from receiving null.
		social.argSns = (C2SModuleArgument) arg.getObject("Sns");
		if (social.argSns == null) {
			social.argSns = new C2SModuleArgument();
		}
		// These two flags come from the nested Sns object, not from the top-level argument.
		sns.isShowLog = social.argSns.getBoolean("showLog");
		C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");

		// Empty entries are dropped, e.g. ["email", "", "public_profile"] gives a two-item list;
		// an all-empty array leaves the permissions as they were, and any exception, such as a
		// non-array value, is logged while setup goes on.
		try{
			JSONObject jsonData = social.argSns.toJSONObject();

			if(jsonData != null && jsonData.has("facebookPermissions")) {
				Logger.INSTANCE.d("[C2SModuleSocial] Initialize, argSns : "+ jsonData.toString());
				JSONArray perObject = jsonData.getJSONArray("facebookPermissions");
				ArrayList<String> perList = new ArrayList<String>();
				for( int i = 0 ; i < perObject.length() ; i++ ) {
					if(!TextUtils.isEmpty(perObject.getString(i))) {
						perList.add(perObject.getString(i));
					}
				}
				if( perList.size() > 0 ) {
					Logger.INSTANCE.d("[C2SModuleSocial] Initialize, setFacebookPermissions with argSns");
					AuthImpl.INSTANCE.setFacebookPermission(perList);
				}
			}
		} catch (Exception e) {
			Logger.INSTANCE.d("[C2SModuleSocial] Initialize, setFacebookPermissions exception");
		}

		// Sandbox wins over develop: useSandbox true gives SANDBOX whatever useDevelop says,
		// otherwise useDevelop true gives TEST, and neither gives REAL.
		boolean useSandbox = arg.getBoolean("useSandbox");
		useDevelop = arg.getBoolean("useDevelop");

		if(useSandbox) {
			ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.SANDBOX);
		} else {
			if(useDevelop) {
				ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.TEST);
			} else {
				ConfigurationImpl.INSTANCE.setZone(Configuration.ZoneType.REAL);
			}
		}

		// argInappV4 stays null when the key is absent, and InitNext uses that to choose between
		// the PGS login step and completing the handler at once.
		social.argInappV4 = (C2SModuleArgument) arg.getObject("InappV4");
		if (social.argInappV4 != null) {
			if (inappV4 == null) {
				inappV4 = new C2SModuleInappV4();
			}
		}

		// Push is always created, with an empty argument if needed, because InitNext calls
		// push.initialize without a null check.
		social.argPush = (C2SModuleArgument) arg.getObject("Push");
		if (social.argPush == null) {
			social.argPush = new C2SModuleArgument();
		}

		if (push == null) {
			push = new C2SModulePush(social.argPush);
		}

		// Only one promotion variant is set up here: HivePromotion when its object is given,
		// otherwise Promotion with an empty argument by default. InitNext initializes promotion
		// when it exists and hivePromotion otherwise.
		social.argHivePromotion = (C2SModuleArgument) arg.getObject("HivePromotion");
		if (social.argHivePromotion != null) {
			if (hivePromotion == null) {
				hivePromotion = new C2SModuleHivePromotion();
			}
		} else {
			social.argPromotion = (C2SModuleArgument) arg.getObject("Promotion");
			if (social.argPromotion == null) {
				social.argPromotion = new C2SModuleArgument();
			}
			if (promotion == null) {
				promotion = new C2SModulePromotion();
			}
		}

		// The tracker is created right away only when a Tracking object is given and no tracker
		// exists yet.
		C2SModuleArgument argTracking = (C2SModuleArgument) arg.getObject("Tracking");
		if (argTracking != null) {
			if (tracking == null) {
				tracking = new C2SModuleTracker(argTracking);
			}
		}

		// Engagement logging follows the top-level showLog flag, unlike sns, which takes the Sns
		// object's flag.
		C2SModuleEngagement.setLogged(arg.getBoolean("showLog"));
		if (engagement == null) {
			engagement = new C2SModuleEngagement();
		}

		// Hands off to the instance method, whose return value becomes this call's synchronous
		// result.
		return social.initialize(arg, completionHandler);
	}

	public static C2SModuleError Show(String strArg) { return Show(strArg, null); }

	/**
	 * Parses like the Initialize string overload: null or empty gives a default argument, and bad
	 * JSON returns InvalidJsonFormat.
	 */
	public static C2SModuleError Show(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Show(parsed, completionHandler);
	}

	public static C2SModuleError Show(C2SModuleArgument arg) { return Show(arg, null); }

	/**
	 * Branches on "type"; an absent or unknown type returns InvalidArg "type is missing". The
	 * terms, notice and requestPermissionList branches use social.libActiveUser without creating
	 * social, so an earlier call such as Initialize must have created it.
	 */
	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		// The default handler reports to the delegate as SocialShow.
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument results, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialShow, results, error);
				}
			};
		}

		String type = arg.getString("type");

		if ("terms".equals(type)) {
			// An absent or empty redirectURL calls the no-argument terms screen; otherwise the URL
			// is passed on.
			String redirectURL = arg.getString("redirectURL");

			// The handler waits in completionHandlerList under SocialShow; this branch does not
			// pop it itself.
			completionHandlerList.Push(C2SModuleApi.SocialShow, completionHandler);

			if (redirectURL == null || redirectURL.length() == 0) {
				social.libActiveUser.showUserAgreeTerms();
			} else {
				social.libActiveUser.showUserAgreeTerms(redirectURL);
			}

			//C2SModuleError succeed but callback called after user agrees.
			//succeed is just means API calling succeed
			return new C2SModuleError();
		} else if ("adultAuth".equals(type)) {
			// Only a missing uid and vid together are rejected; either one alone lets the request
			// go on.
			String uid = HiveLifecycle.INSTANCE.getAccount().getUid();
			String vid = HiveLifecycle.INSTANCE.getAccount().getVid();

			if (uid == null && vid == null) {
				return new C2SModuleError("Invalid argument.(uid is null, vid is null.)", C2SModuleError.Code.InvalidArg);
			}

			// The handler is not queued here but called directly from the listener, and both
			// outcomes pass a null error, so callers must read isAdult to tell them apart.
			final C2SModuleCompletionHandler  handlerForCompletion = completionHandler;
			AuthImpl.INSTANCE.showAdultConfirm(new Auth.AuthAdultConfirmListener() {
				@Override
				public void onAuthAdultConfirm(@NotNull ResultAPI result){
					// isAdult : result.getCode() == Success
					// description : result.getCode().getKey()
					if (result.getCode() == ResultAPI.Code.Success) {
						// Results are delivered on the UI thread of the most recent Activity.
						HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// success
								C2SModuleArgument resultArg = new C2SModuleArgument();
								resultArg.put("type", "adultAuth");
								resultArg.put("isAdult", true);
								resultArg.put("description", result.getCode().getKey());
								handlerForCompletion.onComplete(resultArg, null);
							}
						});
					} else {
						HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// fail
								C2SModuleArgument resultArg = new C2SModuleArgument();
								resultArg.put("type", "adultAuth");
								resultArg.put("isAdult", false);
								resultArg.put("description", result.getCode().getKey());
								handlerForCompletion.onComplete(resultArg, null);
							}
						});
					}
				}
			});

			return new C2SModuleError();
		} else if ("notice".equals(type)) {
			// The handler is both pushed under SocialShow and captured for direct use; the popup
			// callback calls the captured one on the UI thread.
			completionHandlerList.Push(C2SModuleApi.SocialShow, completionHandler);

			final C2SModuleCompletionHandler  handlerForCompletion = completionHandler;
			ActiveUser.NoticeShowPopupCBWithData noticePopupShowCB = new ActiveUser.NoticeShowPopupCBWithData() {
				@Override
				public void noticeShowPopupCBWithData(ActiveUser.POPUP_STATE popupState) {
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("type", "notice");
							// CLOSE and UNSHOWN become the "state" values "close" and "unshown";
							// any other popup state returns only the type with a FailOperation
							// error.
							if ( popupState.getValue() == ActiveUser.POPUP_STATE.CLOSE.getValue() ) {
								resultArg.put("state", "close");
								handlerForCompletion.onComplete(resultArg, null);
							} else if ( popupState.getValue() == ActiveUser.POPUP_STATE.UNSHOWN.getValue() ) {
								resultArg.put("state", "unshown");
								handlerForCompletion.onComplete(resultArg, null);
							} else {
								handlerForCompletion.onComplete(resultArg, new C2SModuleError("C2SSocialShow notice error", C2SModuleError.Code.FailOperation));
							}
						}
					});
				}
			};
			social.libActiveUser.showNoticePopup(noticePopupShowCB);

			return new C2SModuleError();
		} else if ("requestPermission".equals(type)) {
			completionHandlerList.Push(C2SModuleApi.SocialShow, completionHandler);

			// Takes effect only when permissions have not been checked yet, by enabling the
			// storage request before requestPermission runs.
			boolean enableRequestStoragePermission = arg.getBoolean("permissionWriteExternalStorage");

			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("type", "requestPermission");
			// Below Android M (API 23) there are no runtime permissions, so the result is popped
			// at once with isChecked true, before Show returns.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
				delegateArg.put("isChecked", true);
				completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
			} else {
				// When permissions were already checked, the else branch pops right away with the
				// current flag; otherwise the listener below pops once the request finishes.
				if (!CheckPermission.INSTANCE.isChecked())  {
					Logger.INSTANCE.d("[C2SModuleSocial] requestPermission() lang="+ConfigurationImpl.INSTANCE.getHiveLanguage());
					if (enableRequestStoragePermission) {
						CheckPermission.INSTANCE.setEnableRequestStoragePermission();
					}

					// checked() runs before isChecked() is read, so the popped value is taken
					// after the flag was updated for this request.
					CheckPermission.INSTANCE.setListener(()-> {
						CheckPermission.INSTANCE.checked();
						C2SModuleArgument delegateArg2 = new C2SModuleArgument();
						delegateArg2.put("type", "requestPermission");
						delegateArg2.put("isChecked", CheckPermission.INSTANCE.isChecked());
						completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg2, null);
					});

					CheckPermission.INSTANCE.requestPermission(com.galvivo.Configuration.INSTANCE.getContext());
				} else {
					delegateArg.put("isChecked", CheckPermission.INSTANCE.isChecked());
					completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
				}
			}

			return new C2SModuleError();
		} else if ("requestPermissionList".equals(type)) {
			completionHandlerList.Push(C2SModuleApi.SocialShow, completionHandler);

			// One result object is shared by the callback and the early-exit paths, and each of
			// them sets "state" and pops it under SocialShow.
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("type", "requestPermissionList");

			ActiveUser.RequestPermissionCBWithData requestPermissionCBWithData = new ActiveUser.RequestPermissionCBWithData(){
				@Override
				public void requestPermissionCBWithData(ActiveUser.REQUEST_PERMISSION_STATE state, String grantedList, String deniedList){
					// Both lists arrive as JSON object strings holding an array under the same
					// key, e.g. {"grantedList":["a","b"]} becomes String[]{"a","b"}.
					if ( state == ActiveUser.REQUEST_PERMISSION_STATE.SUCCESS) {
						JSONObject jgrantedList = null;
						JSONObject jdeniedList = null;

						// If grantedList fails to parse, deniedList is never parsed, so both lists
						// end up null while state still reports SUCCESS.
						try{
							jgrantedList = new JSONObject(grantedList);
							jdeniedList = new JSONObject(deniedList);
						} catch(Exception e){
							e.printStackTrace();
						};

						delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.SUCCESS);

						// A missing key or a read error yields null, while an empty array yields a
						// zero-length String array.
						String[] arrGrantedList = null;
						if (jgrantedList != null && jgrantedList.has("grantedList")) {
							try {
								arrGrantedList = new String[jgrantedList.getJSONArray("grantedList").length()];

								if (jgrantedList.getJSONArray("grantedList").length() >= 1) {
									for (int i = 0; i < jgrantedList.getJSONArray("grantedList").length(); i++) {
										arrGrantedList[i] = jgrantedList.getJSONArray("grantedList").getString(i);
									}
								}

								delegateArg.put("grantedList", arrGrantedList);
							} catch (Exception e) {
								e.printStackTrace();
								delegateArg.put("grantedList", null);
							}
						} else {
							delegateArg.put("grantedList", null);
						}

						String[] arrDeniedList = null;
						if (jdeniedList != null && jdeniedList.has("deniedList")) {
							try {
								arrDeniedList = new String[jdeniedList.getJSONArray("deniedList").length()];

								if (jdeniedList.getJSONArray("deniedList").length() >= 1) {
									for (int i = 0; i < jdeniedList.getJSONArray("deniedList").length(); i++) {
										arrDeniedList[i] = jdeniedList.getJSONArray("deniedList").getString(i);
									}
								}
								delegateArg.put("deniedList", arrDeniedList);
							} catch (Exception e) {
								e.printStackTrace();
								delegateArg.put("deniedList", null);
							}
						} else {
							delegateArg.put("deniedList", null);
						}

						completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
					} else {
						// Any state other than SUCCESS is reported as ERROR with both lists null.
						delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.ERROR);
						delegateArg.put("grantedList", null);
						delegateArg.put("deniedList", null);
						completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
					}
				}
			};

			// Below Android M no request is made and NOT_SUPPORT_OS_VERSION is popped immediately.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
				delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.NOT_SUPPORT_OS_VERSION);
				completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
			} else {
				// "requests" must be an Object[] whose elements are all Strings; a missing value
				// or any non-String element reports WRONG_TYPE_DATA without calling ActiveUser.
				Object[] requestPermissionList = (Object[])arg.getObject("requests");
				if (requestPermissionList != null) {
					JSONArray requestPermissionsArray = new JSONArray();

					// Arrays type to JsonArray type.
					for (Object permission : requestPermissionList) {
						if (permission instanceof String) {
							requestPermissionsArray.put((String) permission);
						} else {
							requestPermissionList = null;
							requestPermissionsArray = null;
							break;
						}
					}

					if (requestPermissionList != null) {
						// JSONObject.put declares a checked JSONException, hence the try; a
						// failure there also reports WRONG_TYPE_DATA.
						JSONObject requestList = new JSONObject();
						try {
							requestList.put("requests", requestPermissionsArray);
						} catch (Exception e) {
							e.printStackTrace();
							requestList = null;
						}

						if (requestList != null) {
							// ActiveUser receives a string such as {"requests":["p1","p2"]} and
							// answers through requestPermissionCBWithData.
							social.libActiveUser.requestUserPermissions(requestList.toString(), requestPermissionCBWithData);
						} else {
							delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
							completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
						}
					} else {
						delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
						completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
					}
				} else {
					delegateArg.put("state", ActiveUser.REQUEST_PERMISSION_STATE.WRONG_TYPE_DATA);
					completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
				}
			}

			return new C2SModuleError();
		} else {
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
	}

	/**
	 * Same parsing as the other string overloads, passing the caller's handler on.
	 */
	public static C2SModuleError Info(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Info(parsed, completionHandler);
	}

	public static C2SModuleError Info(C2SModuleArgument arg) { return Info(arg, null); }

	/**
	 * Like the two-argument string form but always without a handler, so results go to the
	 * delegate.
	 */
	public static C2SModuleError Info(String strArg) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return Info(parsed, null);
	}

	/**
	 * Creates social on demand, so this path does not depend on Initialize having created it.
	 */
	public static C2SModuleError Info(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (social == null) {
			social = new C2SModuleSocial();
		}

		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument results, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialInfo, results, error);
				}
			};
		}

		// An absent or unknown type returns InvalidArg; in both branches the handler is called
		// directly on the UI thread and is not queued in completionHandlerList.
		String type = arg.getString("type");

		if ("notice".equals(type)) {
			final C2SModuleCompletionHandler  handlerForCompletion = completionHandler;
			ActiveUser.NoticePopupInfoCBWithData noticePopupInfoCB = new ActiveUser.NoticePopupInfoCBWithData() {
				@Override
				public void noticePopupInfoCBWithData(ActiveUser.SHOW_POPUP showPopup, String jsonParcedData) {
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("type", "notice");
							// SHOW parses the string into a Gson JsonObject for "data"; text that
							// is not a JSON object makes parsing or getAsJsonObject throw, which
							// ends in a FailOperation error instead.
							if ( showPopup.getValue() == ActiveUser.SHOW_POPUP.SHOW.getValue() ) {
								JsonObject jsonparceddata = new JsonObject();
								try {
									jsonparceddata = new Gson().fromJson(jsonParcedData, JsonElement.class).getAsJsonObject();
								} catch(Exception e) {
									e.printStackTrace();
									handlerForCompletion.onComplete(resultArg, new C2SModuleError("C2SSocialInfo notice jsonParcedData error", C2SModuleError.Code.FailOperation));
									return;
								}
								resultArg.put("show", true);
								resultArg.put("data", jsonparceddata);
								handlerForCompletion.onComplete(resultArg, null);
							} else if ( showPopup.getValue() == ActiveUser.SHOW_POPUP.NOT_SHOW.getValue() ) {
								// NOT_SHOW reports show false with null data; any other value is
								// reported as an error.
								resultArg.put("show", false);
								resultArg.put("data", null);
								handlerForCompletion.onComplete(resultArg, null);
							} else {
								handlerForCompletion.onComplete(resultArg, new C2SModuleError("C2SSocialInfo notice error", C2SModuleError.Code.FailOperation));
							}
						}
					});
				}
			};

			social.libActiveUser.getNoticePopupInfo(noticePopupInfoCB);

			return new C2SModuleError();
		} else if ("permission".equals(type)) {
			final C2SModuleCompletionHandler  handlerForCompletion = completionHandler;
			ActiveUser.PermissionViewDataCBWithData requestPermissionViewDataCB = new ActiveUser.PermissionViewDataCBWithData() {
				@Override
				public void permissionViewDataCBWithData(String jsonParcedData) {
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("type", "permission");
							// An empty or null string yields an argument holding only the type;
							// otherwise the raw string goes out unparsed as "data".
							if ( TextUtils.isEmpty(jsonParcedData) ) {
								resultArg.put("type", "permission");
								handlerForCompletion.onComplete(resultArg, null);
							} else if ( !TextUtils.isEmpty(jsonParcedData) ) {
								resultArg.put("type", "permission");
								resultArg.put("data", jsonParcedData);
								handlerForCompletion.onComplete(resultArg, null);
							} else {
								handlerForCompletion.onComplete(resultArg, new C2SModuleError("C2SSocialInfo permission error", C2SModuleError.Code.FailOperation));
							}
						}
					});
				}
			};

			social.libActiveUser.requestPermissionViewData(requestPermissionViewDataCB);

			return new C2SModuleError();
		} else {
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
	}

	public static C2SModuleError SendData(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return SendData(parsed, completionHandler);
	}

	public static C2SModuleError SendData(C2SModuleArgument arg) { return SendData(arg, null); }
	public static C2SModuleError SendData(String strArg) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return SendData(parsed, null);
	}

	/**
	 * The return value is the only outcome here; completionHandler is not called on any path.
	 */
	public static C2SModuleError SendData(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (social == null) {
			social = new C2SModuleSocial();
		}

		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		String type = arg.getString("type");

		// funnelsId is passed on as read, even when absent; optionTag becomes the empty string
		// when missing or empty.
		if ("funnelsLogs".equals(type)) {
			String funnelsId = arg.getString("funnelsId");
			String optionTag = "";

			if (!TextUtils.isEmpty(arg.getString("optionTag"))) {
				optionTag = arg.getString("optionTag");
			}

			social.libActiveUser.sendFunnelsLogs(funnelsId, optionTag);

			return new C2SModuleError();
		} else if ("analyticsLog".equals(type)) {
			// A missing analyticsLogData sends the empty string; ActiveUser returning 1 means
			// accepted, and any other value becomes InvalidArg.
			String logData = "";
			if (arg.containsKey("analyticsLogData")) {
				logData = arg.getString("analyticsLogData");
			}

			int ret = social.libActiveUser.sendAnalyticsLog(logData);
			if (ret == 1) {
				return new C2SModuleError();
			} else {
				return new C2SModuleError("invalid logData", C2SModuleError.Code.InvalidArg);
			}
		} else {
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
	}

	public static C2SModuleError SetGameInfo(String strArg) { return SetGameInfo(strArg, null); }

	public static C2SModuleError SetGameInfo(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return SetGameInfo(parsed, completionHandler);
	}

	public static C2SModuleError SetGameInfo(C2SModuleArgument arg) { return SetGameInfo(arg, null); }

	/**
	 * Needs a non-empty serverId, a non-empty gameLanguage or an emergencyMode key; an
	 * emergencyMode of false still passes this check, and then only the other two settings apply.
	 */
	public static C2SModuleError SetGameInfo(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		if (social == null) {
			social = new C2SModuleSocial();
		}

		// Only the emergency-mode path calls this handler; other calls finish with the return
		// value alone.
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument results, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.SocialSetGameInfo, results, error);
				}
			};
		}

		String serverId = arg.getString("serverId");
		String gameLanguage = arg.getString("gameLanguage");
		boolean emergencyMode = arg.getBoolean("emergencyMode");

		if (TextUtils.isEmpty(serverId) && TextUtils.isEmpty(gameLanguage) && !arg.containsKey("emergencyMode")) {
			return new C2SModuleError("Invalid argument.", C2SModuleError.Code.InvalidArg);
		} else {
			if (!TextUtils.isEmpty(serverId) && social.libActiveUser != null) {
				social.libActiveUser.setServerId(serverId);
			}
			if (!TextUtils.isEmpty(gameLanguage) && social.libActiveUser != null) {
				social.libActiveUser.setGameLanguage(gameLanguage);
			}
			if ( emergencyMode ) {
				Logger.INSTANCE.d("[C2SModuleSocial] SetGameInfo, emergencyMode");
				// The handler is called synchronously before this method returns. vid is first
				// read from stored properties, then replaced with the live account's vid when
				// setEmergencyMode reports success.
				boolean isAuth = AuthImpl.INSTANCE.setEmergencyMode();

				social.vid = Property.Companion.getINSTANCE().getValue(AuthKeys.ACCOUNT_VID);
				if ( isAuth ) {
					Logger.INSTANCE.d("[C2SModuleSocial] SetGameInfo, emergencyMode(true)");
					HiveLifecycle.HiveAccount account = HiveLifecycle.INSTANCE.getAccount();

					social.vid = account.getVid();
					try{
						// If account.toJSON or building the argument throws, the exception is
						// printed and the handler is not called at all.
						completionHandler.onComplete(new C2SModuleArgument(account.toJSON()), null);
					} catch( Exception e ){
						e.printStackTrace();
					}

				} else {
					Logger.INSTANCE.d("[C2SModuleSocial] SetGameInfo, emergencyMode(false)");
					// Failure passes a null argument with a Fail error.
					completionHandler.onComplete(null, new C2SModuleError("Account Info is Null", C2SModuleError.Code.Fail));
				}
			}

			return new C2SModuleError();
		}
	}

	public static C2SModuleError UpdateServerId(String strArg) { return UpdateServerId(strArg, null); }

	public static C2SModuleError UpdateServerId(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return UpdateServerId(parsed, completionHandler);
	}

	public static C2SModuleError UpdateServerId(C2SModuleArgument arg) { return UpdateServerId(arg, null); }

	/**
	 * Rejects an empty serverId; unlike SetGameInfo it calls updateServerId rather than
	 * setServerId and returns FailOperation when libActiveUser is null.
	 */
	public static C2SModuleError UpdateServerId(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		if (social == null) {
			social = new C2SModuleSocial();
		}

		String serverId = arg.getString("serverId");

		if (TextUtils.isEmpty(serverId)) {
			return new C2SModuleError("Invalid argument.", C2SModuleError.Code.InvalidArg);
		} else {
			if (social.libActiveUser != null) {
				social.libActiveUser.updateServerId(serverId);

				return new C2SModuleError();
			} else {
				return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);
			}
		}
	}

	public static C2SModuleError UpdateGameLanguage(String strArg) { return UpdateGameLanguage(strArg, null); }

	public static C2SModuleError UpdateGameLanguage(String strArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument parsed = null;

		if (strArg != null && !strArg.isEmpty()) {
			try {
				parsed = gson.fromJson(strArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return UpdateGameLanguage(parsed, completionHandler);
	}

	public static C2SModuleError UpdateGameLanguage(C2SModuleArgument arg) { return UpdateGameLanguage(arg, null); }

	/**
	 * Works like UpdateServerId but for gameLanguage, calling updateGameLanguage.
	 */
	public static C2SModuleError UpdateGameLanguage(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}

		if (social == null) {
			social = new C2SModuleSocial();
		}

		String gameLanguage = arg.getString("gameLanguage");

		if( TextUtils.isEmpty(gameLanguage) ) {
			return new C2SModuleError("Invalid argument.", C2SModuleError.Code.InvalidArg);
		} else {
			if (social.libActiveUser != null) {
				social.libActiveUser.updateGameLanguage(gameLanguage);

				return new C2SModuleError();
			} else {
				return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);
			}
		}
	}

	/**
	 * Returns "UNKNOWN" until some call has created social (Initialize, Info, SendData,
	 * SetGameInfo or an update call); after that the configuration's country is returned as is.
	 */
	public static String GetHiveCountryCode() {
		if( social == null ) {
			return "UNKNOWN";
		}
		return ConfigurationImpl.INSTANCE.getHiveCountry();
	}

	/**
	 * Builds an ARGB_8888 bitmap from packed color ints in row order; pixels must hold at least
	 * width times height values, e.g. 4 for a 2x2 image, or Android throws.
	 */
	public static Bitmap createBitmap(int[] pixels, int width, int height) {
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * initialize moves None to Progress, InitNext moves to Initted on success, and the sns, push,
	 * promotion and ActiveUser failure paths reset to None so Initialize can run again.
	 */
	public enum C2SModuleSocialInitStatus {
		None, Progress, Initted
	}

	public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;
	/**
	 * Read from "checkAgreement" on each initialize call, while agreementColorType is read only on
	 * the first.
	 */
	public boolean checkAgreement;
	public int agreementColorType;
	/**
	 * vid is written by the emergency-mode path of SetGameInfo.
	 */
	public String uid, vid;
	/**
	 * isAuthorized and autoLoginType are copied into the PGS login argument built by InitNext.
	 */
	public boolean isAuthorized = false;
	public String autoLoginType = "";

	public C2SModuleArgument argSns = null;
	public C2SModuleArgument argInapp = null;
	public C2SModuleArgument argInappV4 = null;
	public C2SModuleArgument argHiveIAP = null;
	public C2SModuleArgument argPostBox = null;
	public C2SModuleArgument argPush = null;
	public C2SModuleArgument argPromotion = null;
	public C2SModuleArgument argHivePromotion = null;
	public boolean useHivePromotion = false;

	/**
	 * The ActiveUser is bound to the Activity that HiveActivity reports as most recent at the
	 * moment social is first created.
	 */
	public C2SModuleSocial() {
		libActiveUser = new ActiveUser(HiveActivity.INSTANCE.getRecentActivity());
	}

	/**
	 * Notifiers are registered before start, so ActiveUser's result reaches FnActiveUserCB, which
	 * continues with InitNext.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		boolean showLog = arg.getBoolean("showLog");
		useStaging = arg.getBoolean("useStaging");
		useSandBox = arg.getBoolean("useSandbox");
		boolean enableRequestStoragePermission = arg.getBoolean("permissionWriteExternalStorage");

		C2SModuleNetwork.isShowLog = showLog;

		libActiveUser.setLogged(showLog);
		libActiveUser.setActiveUserNotifier(new FnActiveUserCB());
		libActiveUser.setUserAgreeNotifier(new FnUserAgreeCB());
		if (enableRequestStoragePermission) {
			libActiveUser.setEnableRequestStoragePermission();
		}

		// Analytics log settings.
		int sendLimit = 0;
		// Defaults pass down: without analyticsQueueLimit the queue limit copies the send limit,
		// and without analyticsSendCycleSecond the cycle copies the queue limit. For example, only
		// analyticsSendLimit 50 gives queue 50 and cycle 50, and setAnalyticsLogSettings then
		// receives (50, 0, 0).
		if(arg.containsKey("analyticsSendLimit")) {
			sendLimit = arg.getInteger("analyticsSendLimit");
		}
		int queueLimit = 0;
		if(arg.containsKey("analyticsQueueLimit")) {
			queueLimit = arg.getInteger("analyticsQueueLimit");
		} else {
			//There is no queueLimit, so queueLimit sets up with sendLimit.
			queueLimit = sendLimit;
		}
		int sendCycleSecond = 0;
		if(arg.containsKey("analyticsSendCycleSecond")) {
			sendCycleSecond = arg.getInteger("analyticsSendCycleSecond");
		} else {
			//There is no sendCycleSecond, so sendCycleSecond sets up with queueLimit.
			sendCycleSecond = queueLimit;
		}
        libActiveUser.setAnalyticsLogSettings(sendCycleSecond, 0, 0);
        // A call while Progress returns OperationPending without restarting; an Initted instance
        // restarts ActiveUser with the new checkAgreement but keeps its status, color type and
        // permission-view setting.
        switch (initStatus) {
            case None:
                initStatus = C2SModuleSocialInitStatus.Progress;

                checkAgreement = arg.getBoolean("checkAgreement");
                agreementColorType = arg.getInteger("agreementColorType");

				// The permission view is turned off only when the key is present and false;
				// otherwise ActiveUser keeps its own default.
				if (arg.containsKey("showHivePermissionView")) {
					if (!arg.getBoolean("showHivePermissionView")) {
						libActiveUser.setIsShowPermissionView(false);
					}
				}

				// Server choice: useSandBox gives SANDBOX_SERVER, else useDevelop gives
				// STAGING_SERVER, else the live server. A "showNotice" key that is present and
				// false adds the false flag; true or absent calls start without it, and the live
				// case then uses the no-argument start.
				if (useSandBox)  {
					if(arg.containsKey("showNotice")) {
						if (!arg.getBoolean("showNotice")) {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
						}
					} else {
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
                } else {
					if (useDevelop) {
						if(arg.containsKey("showNotice")) {
							if (!arg.getBoolean("showNotice")) {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
							}else{
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
							}
						}else {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
						}
            		}else {
						if (arg.containsKey("showNotice")) {
							if (!arg.getBoolean("showNotice")) {
								libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
							}else {
								libActiveUser.start();
							}
						}else {
							libActiveUser.start();
						}
					}
                }

                return new C2SModuleError();
            case Progress:
                return new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
            case Initted:
                checkAgreement = arg.getBoolean("checkAgreement");

                if (useSandBox)  {
					if(arg.containsKey("showNotice")) {
						if (!arg.getBoolean("showNotice")) {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
						}
					} else {
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
                } else {
                    if(useDevelop) {
						if(arg.containsKey("showNotice")) {
							if (!arg.getBoolean("showNotice")) {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
							}else {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
							}
						}else {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
						}
                    } else {
						if(arg.containsKey("showNotice")) {
							if (!arg.getBoolean("showNotice")) {
								libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
							}else {
								libActiveUser.start();
							}
						}else {
							libActiveUser.start();
						}
                    }
                }

                return new C2SModuleError();
        }

		// Java needs this return because the compiler does not treat a switch over an enum as
		// exhaustive.
		return new C2SModuleError();
	}

	/**
	 * Runs from FnActiveUserCB after ActiveUser succeeds; each later step runs inside the sns
	 * completion callback, in order.
	 */
	public void InitNext() {
        final C2SModuleSocial current = this;
        sns.Initialize(argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
            @Override
			public void onComplete(C2SModuleError error) {
                // A failed sns setup resets the status and pops the pending Initialize handler
                // with the sns error.
                if (error != null && error.getCode() != C2SModuleError.Code.Success) {
                    current.initStatus = C2SModuleSocialInitStatus.None;

                    completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
                } else {
                    // An inappV4 failure pops the handler with its error, and the chain then goes
                    // on to push.
                    if (inappV4 != null) {
                        C2SModuleError result = inappV4.initialize(argInappV4);
                        if (result.getCode() != C2SModuleError.Code.Success) {
                            completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, result);
                        }
                    }

                    // push exists here because Initialize creates it unconditionally.
                    C2SModuleError result = push.initialize(argPush);

                    if (result.getCode() != C2SModuleError.Code.Success) {
                        current.initStatus = C2SModuleSocialInitStatus.None;

                        completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, result);
                    } else {
                        // Initialize sets up either promotion or hivePromotion, so the else branch
                        // relies on hivePromotion having been created there.
                        if (promotion != null) {
                            result = promotion.initialize(argPromotion);

                            if (result.getCode() != C2SModuleError.Code.Success) {
                                current.initStatus = C2SModuleSocialInitStatus.None;

                                completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, result);
                                return;
                            }
                        } else {
                            result = hivePromotion.initialize(argHivePromotion);

                            if (result.getCode() != C2SModuleError.Code.Success) {
                                current.initStatus = C2SModuleSocialInitStatus.None;

                                completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, result);
                                return;
                            }
                        }

                        // Set only after sns, push and the promotion module have all succeeded.
                        current.initStatus =  C2SModuleSocialInitStatus.Initted;

                        if (argInappV4 != null) {
							// The PGS login step runs only when an InappV4 argument was given.
							// Without it, the pending handler is completed here.
							C2SModuleArgument pgsLoginArg = new C2SModuleArgument();
							pgsLoginArg.put("isAuthorized", social.isAuthorized);
							pgsLoginArg.put("autoLoginType", social.autoLoginType);
							pgsLoginArg.put("did", ActiveUser.getDID());
							sns.PGSLoginProcInternal(pgsLoginArg, null);
        				} else {
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, new C2SModuleArgument(), null);
						}

						// Reads the static argTracking field and creates the tracker only if none
						// exists.
						if (argTracking != null) {
							if (tracking == null) {
								tracking = new C2SModuleTracker(argTracking);
							}
        				}
                    }
                }
            }
        });
    }

	/**
	 * The lifecycle hooks below have no work to do in this class.
	 */
	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onStartInternal() {
	}

	@Override
	public void onStopInternal() {
	}

	@Override
	public void onRestartInternal() {
	}

	@Override
    public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}

	@Override
	public void onDestroyInternal() {
	}

	/**
	 * Maps "all" to 0, "portrait" to 1 and "landscape" to 2 for ActiveUser, and other strings are
	 * ignored; social must exist, since it is dereferenced without a check.
	 */
	private static void setHiveOrientation(String orientation) {
		switch (orientation) {
			case "all":
				social.libActiveUser.setModuleOrientation(0);
				break;
			case "landscape":
				social.libActiveUser.setModuleOrientation(2);
				break;
			case "portrait":
				social.libActiveUser.setModuleOrientation(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Only logs; the agreement result is not forwarded to any handler here.
	 */
	private class FnUserAgreeCB implements UserAgreeNotifier {
		@Override
		public void onUserAgreeResult( int result ) {
			Log.e( "UserAgreeNotifier", "onUserAgreeResult" );
		}
	}

    /**
     * A result other than 0 resets the status and fails the pending Initialize with
     * ACTIVE_USER_GETDID_FAIL; 0 goes on to InitNext on the enclosing instance.
     */
    private class FnActiveUserCB implements ActiveUserNotifier {
        @Override
        public void onActiveUserResult(int result) {
			Log.e("ActiveUserNotifier", "onActiveUserResult");
			if (result != 0) {
                // Error from ActiveUser.
                social.initStatus = C2SModuleSocialInitStatus.None;

                completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation));
            } else {
				InitNext();
            }
        }
    };

	/**
	 * Empty; permission results in this class arrive through the CheckPermission listener and the
	 * ActiveUser callback instead.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
	}
}
