/*
 * Queues engagement URIs and plays them back one at a time, sending each to the auth, social,
 * promotion or coupon flow it names, or to the game's listener. processURI and setLoggedIn add
 * events or change state and then call handleEvents, which runs only while the class is both ready
 * and logged in. Each started flow reports START to the listener, and its callback reports END and
 * then calls handleEvents again. Because of that, the queue is worked through one callback at a
 * time and never in a single loop. setEngagementReady can only enable processing after login and
 * after a listener is set.
 */
package com.galvivo.impl;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialHive;
import com.galvivo.UserEngagement;
import com.galvivo.base.Logger;
import com.galvivo.impl.userengagement.UserEngagementCoupon;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementImpl {
	/**
	 * The tag is the simple name of Promotion, so log lines from this class carry that name.
	 */
	public static final String TAG = Promotion.class.getSimpleName();
	/**
	 * Created eagerly and returned by getInstance; the private constructor keeps it the only
	 * instance.
	 */
	private static UserEngagementImpl instance = new UserEngagementImpl();

	/**
	 * These two flags are static while the listener and queue are instance fields; with one
	 * instance they act as shared state for the whole class.
	 */
	private static boolean isReadyToProcess = false;
	private static boolean isLoggedIn = false;
	private UserEngagement.EngagementListener engagementListener = null;
	/**
	 * FIFO queue of validated events: processURI appends at the end and handleEvents takes from
	 * index 0.
	 */
	private ArrayList<UserEngagementEvent> userEngagementEvents = new ArrayList<UserEngagementEvent>();

	public static UserEngagementImpl getInstance() {
		return instance;
	}
	private UserEngagementImpl() {
	}


	/*************
	 * External interface API
	 *************/
	public UserEngagement.EngagementListener getEngagementListener() {
		return engagementListener;
	}

	public void setEngagementListener(UserEngagement.EngagementListener listener) {
		this.engagementListener = listener;
	}

	/**
	 * Returns code 0 on success and -2 on any refusal. Example: logged in with no listener gives
	 * setAcquisitionAchieved, then (-2, "listener NOT registered"), and the ready flag stays
	 * false. Enabling twice gives (-2, "Already set enabled").
	 */
	public ResultAPI setEngagementReady(boolean bEnabled) {
		ResultAPI result = null;

		if (bEnabled == true) {
			Logger.w(TAG, "Try to enable");

			if (isReadyToProcess) {
				Logger.w(TAG, "Already set enabled");
				result = new ResultAPI(-2, "Already set enabled");
			} else {
				if (isLoggedIn) {
					Logger.d(TAG, "Logged in OK.");

					// This runs before the listener check, so acquisition is marked even when
					// enabling then fails.
					PromotionImpl promotionImpl = PromotionImpl.getInstance();
					promotionImpl.setAcquisitionAchieved();

					if (engagementListener != null) {
						Logger.d(TAG, "listener registered OK");
						// The flag must be true before handleEvents is called, because
						// handleEvents returns at once without it.
						isReadyToProcess = true;
						handleEvents();
						Logger.w(TAG, "set true");
						result = new ResultAPI(0, "set true");
					} else {
						Logger.d(TAG, "listener NOT registered");
						result = new ResultAPI(-2, "listener NOT registered");
					}
				} else {
					Logger.w(TAG, "NOT logged in.");
					result = new ResultAPI(-2, "NOT logged in");
				}
			}
		} else {
			Logger.w(TAG, "Try to disable");
			// Disabling always succeeds, and events queued later wait until processing is enabled
			// again.
			isReadyToProcess = false;
			Logger.w(TAG, "set false");
			result = new ResultAPI(0, "set false");
		}

		return result;
	}

	/**
	 * Logging out also disables processing. After a new login the caller must call
	 * setEngagementReady(true) again before queued events run.
	 */
	public void setLoggedIn(boolean bLoggedIn) {
		isLoggedIn = bLoggedIn;

		if (bLoggedIn == true) {
			handleEvents();
		} else {
			setEngagementReady(false);
		}
	}

	public boolean processURI(String uri){
		Logger.apiCalledLog(TAG, uri);
		boolean retVal = false;

		try {
			UserEngagementEvent uee = new UserEngagementEvent(uri);
			Logger.w(TAG, uee.toJson().toString());
			// Only events whose validation is OK are queued; others return false and are dropped.
			if (uee.getValidationResult() == UserEngagementEvent.ValidationResult.OK) {
				userEngagementEvents.add(uee);
				handleEvents();
				retVal = true;
			}
		} catch (Exception e) {
			// Any exception from parsing or logging the URI lands here, and the method then
			// returns false.
			e.printStackTrace();
		}
		Logger.apiReturnLog(TAG, Boolean.toString(retVal));
		return retVal;
	}

	/**
	 * Starts a coupon consumption whose outcome arrives only through the given listener.
	 */
	public void consumeCoupon(String couponCode, CouponListener cl) {
		UserEngagementCoupon ec = new UserEngagementCoupon(couponCode, cl);
		ec.consume();
	}


	/*************
	 * Internal interface API
	 *************/
	private void handleEvents() {
		// Takes one event per call. The next event runs either from a flow's completion callback
		// or, when nothing asynchronous was started, from a direct recursive call.
		if (isReadyToProcess && isLoggedIn && userEngagementEvents.isEmpty() == false) {
			Logger.w(TAG, "[UserEngagementImpl::handleEvents]");

			// The event is removed before it is handled, so an event whose handler fails is not
			// retried.
			UserEngagementEvent userEngagementEvent = userEngagementEvents.get(0);
			userEngagementEvents.remove(0);

			Logger.w(TAG, "[UserEngagementImpl::handleEvents] Event : " + userEngagementEvent.toString());

			String host = userEngagementEvent.getHost();
			switch (host) {
			case "hive":
				String eventScheme = userEngagementEvent.getScheme();
				switch (eventScheme) {
				case "interwork":

					break;
				case "push":

					break;
				default:
					break;
				}

				// Handle interwork
				String api = userEngagementEvent.getPath();
				HashMap<String, String> param = userEngagementEvent.getHashMapQuery();
				// A false result means no flow was started and no callback will come, so the next
				// event is handled at once.
				if (!handleInterwork(api, param)) {
					handleEvents();
				}
				break;
			// Game events go straight to the listener as {"api": path, "param": raw query string}.
			// With no listener they are dropped, and the queue still moves on.
			case "game":
				api = userEngagementEvent.getPath();
				String userData = userEngagementEvent.getQuery();

				if (engagementListener != null) {
					JSONObject jsonObj = new JSONObject();
					try {
						jsonObj.put("api", api);
						jsonObj.put("param", userData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.EVENT, jsonObj);
				}
				handleEvents();
				break;
			// Unknown hosts are logged and skipped.
			default:
				Logger.w(TAG, "[UserEngagementImpl::handleEvents] Unknown host..");
				handleEvents();
				break;
			}
		}
	}

	/**
	 * Looks up the path, such as "/socialcafe", in InterworkApi; an unknown path returns false.
	 * True means an asynchronous flow was started that will call handleEvents itself.
	 */
	private boolean handleInterwork(String api, HashMap<String, String> parameter) {
		boolean handled = false;

		InterworkApi interworkApi = InterworkApi.getInterworkApi(api);
		if (interworkApi != null) {
			// Found
			switch (interworkApi.getInterworkTarget()) {
			case AUTH:
				handled = handleAuth(interworkApi, parameter);
				break;
			case SOCIAL:
				handled = handleSocial(interworkApi, parameter);
				break;
			case PROMOTION:
				handled = handlePromotion(interworkApi, parameter);
				break;
			case USERENGAGEMENT:
				handled = handleUserEngagement(interworkApi, parameter);
				break;

			default:
				// Ignored..go to next event
				break;
			}
		}

		return handled;
	}

	private boolean handleAuth(InterworkApi api, HashMap<String, String> parameter) {
		boolean handled = false;
		String vidType = new String();

		// vidType stays empty unless the account reports "v1" or "v4", and an empty type matches
		// no branch below.
		AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
		if (accountV4 != null) {
			if (accountV4.vidType.equals("v1")) {
				vidType = "v1";
			} else if (accountV4.vidType.equals("v4")) {
				vidType = "v4";
			}
		}

		switch (api) {
		case AUTHLOGIN:
			Logger.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN");

			if (vidType.equals("v1")) {
				Auth.Account guestAccount = AuthImpl.getInstance().getAccount();
				// A v1 login is skipped only when logged in and the guest account already has a
				// uid; handled then stays false.
				if (isLoggedIn && guestAccount != null && guestAccount.uid != null) {
					// If already logged in as member user, just ignored.
					Logger.d(TAG, "[UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.");
					break;
				}

				onEngagementStart();
				Auth.login(Auth.LoginType.ACCOUNT, new Auth.AuthLoginListener() {
					@Override
					public void onAuthLogin(ResultAPI ret, Auth.LoginType type, Auth.Account currentAccount, Auth.Account usedAccount) {
						if (engagementListener != null) {
							JSONObject jsonObj = new JSONObject();
							if (ret.isSuccess()) {
								try {
									jsonObj.put("loginType", type.name());
									jsonObj.put("currentAccount",  currentAccount.toJSON());
									jsonObj.put("usedAccount",  usedAccount.toJSON());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The listener always gets a fresh ResultAPI, not ret. On a failed
							// login the JSON object is sent empty.
							engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.AUTH_LOGIN, jsonObj);
						}

						// END is sent before handleEvents, so the listener sees it before the next
						// event's START.
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
				break;
			} if (vidType.equals("v4")) {
			}
			break;
		default:
			Logger.d(TAG, "[UserEngagementImpl::handleAuth] default");
			break;
		}

		return handled;
	}

	/**
	 * v1 accounts use SocialHive dialogs and messages keyed by vid; v4 accounts use AuthV4 screens
	 * for cafe and inquiry only.
	 */
	private boolean handleSocial(InterworkApi api, HashMap<String, String> parameter) {
		boolean handled = false;
		String vidType = new String();
		String vid = null;

		AuthV4Impl.AccountV4 accountV4 = AuthV4Impl.getAccountV4();
		if (accountV4 != null) {
			vid = accountV4.vid;

			if (accountV4.vidType.equals("v1")) {
				vidType = "v1";
			} else if (accountV4.vidType.equals("v4")) {
				vidType = "v4";
			}
		}

		switch (api) {
		case SOCIALCAFE:
			Logger.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALCAFE");

			if (vidType.equals("v1")) {
				// A v1 account with no vid starts nothing, so the event is skipped.
				if (vid == null) {
					handled = false;
					break;
				}

				onEngagementStart();
				SocialHiveImpl.getInstance().showHiveDialog(SocialHive.HiveDialogType.HOME, vid, new SocialHive.ShowHiveDialogListener() {
					@Override
					public void onShowHiveDialog(ResultAPI ret) {
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
				break;
			} if (vidType.equals("v4")) {
				onEngagementStart();
				AuthV4Impl.getInstance().showCafe(new AuthV4.AuthV4ShowCafeListener() {
					@Override
					public void onAuthV4ShowCafe(ResultAPI ret) {
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
			}
			break;
		case SOCIALINQUIRY:
			Logger.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALINQUERY");

			if (vidType.equals("v1")) {
				if (vid == null) {
					handled = false;
					break;
				}

				onEngagementStart();
				SocialHiveImpl.getInstance().showHiveDialog(SocialHive.HiveDialogType.INQUIRY, vid, new SocialHive.ShowHiveDialogListener() {
					@Override
					public void onShowHiveDialog(ResultAPI ret) {
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
				break;
			} if (vidType.equals("v4")) {
				onEngagementStart();
				AuthV4Impl.getInstance().showInquiry(new AuthV4.AuthV4ShowInquiryListener() {
					@Override
					public void onAuthV4ShowInquiry(ResultAPI ret) {
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
			}
			break;
		case SOCIALINVITATION:
			Logger.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALINVIATATION");

			if (vidType.equals("v1")) {
				// The target user comes from the "uid" query parameter, and the invitation is sent
				// with an empty message text.
				String targetUid = parameter.get("uid");

				if (vid == null || targetUid == null) {
					handled = false;
					break;
				}

				String message = "";
				SocialHive.MessageContent messageContent = new SocialHive.MessageContent(vid, targetUid, message, "", "", false);

				onEngagementStart();
				SocialHiveImpl.getInstance().sendInvitationMessage(messageContent, new SocialHive.SendMessageListener() {
					@Override
					public void onSendMessage(ResultAPI ret) {
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
			} if (vidType.equals("v4")) {
				// Not yet ready for v4
				handled = false;
			}
			break;
		case SOCIALMESSAGE:
			Logger.d(TAG, "[UserEngagementImpl::handleSocial] SOCIALMESSAGE");
			if (vidType.equals("v1")) {
				String targetUid = parameter.get("uid");
				// The message text comes from "text" and may be null; only a missing vid or uid
				// cancels sending.
				String message = parameter.get("text");

				if (vid == null || targetUid == null) {
					handled = false;
					break;
				}

				SocialHive.MessageContent messageContent = new SocialHive.MessageContent(vid, targetUid, message, "", "", false);

				onEngagementStart();
				SocialHiveImpl.getInstance().sendMessage(messageContent, new SocialHive.SendMessageListener() {
					@Override
					public void onSendMessage(ResultAPI ret) {
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
				break;
			} if (vidType.equals("v4")) {
				// Not yet ready for v4
				handled = false;
			}
			break;
		default:
			Logger.d(Auth.TAG, "[Auth::handleSocial] default");
			break;
		}

		return handled;
	}

	private boolean handlePromotion(InterworkApi api, HashMap<String, String> parameter) {
		// This starts as true, unlike the other handlers, so every branch that starts nothing must
		// set it false.
		boolean handled = true;

		switch (api) {
		case OFFERWALLSHOW:
			Logger.d(TAG, "[UserEngagementImpl::handlePromotion] OFFERWALLSHOW");
			onEngagementStart();
			PromotionImpl.getInstance().showOfferwall(new Promotion.PromotionViewListener() {
				@Override
				public void onPromotionView(ResultAPI ret, Promotion.PromotionViewResultType type) {
					// Only CLOSED ends the engagement and moves the queue on; other view results
					// leave it waiting.
					switch (type) {
					case CLOSED:
						onEngagementEnd();
						handleEvents();
						break;

					default:
						break;
					}
				}
			});
			break;
		case PROMOTIONSHOW:
			// if there's old promotion, then close quietly..
			Logger.d(TAG, "[UserEngagementImpl::handlePromotion] PROMOTIONSHOW");

			// "type" chooses the view. Example: type=news shows NEWS. type=banner with no
			// content_key shows custom contents keyed "banner", and content_key=abc would show
			// "abc" instead.
			String viewId = parameter.get("type");

			if (viewId != null) {
				// Any promotion dialog already on screen is asked to close before the new view
				// opens.
				if (PromotionImpl.getInstance().mPromotionDialogListener != null) {
					PromotionImpl.getInstance().mPromotionDialogListener.needDialogClosed(new ResultAPI());
				}

				onEngagementStart();
				Promotion.PromotionViewListener viewListener = new Promotion.PromotionViewListener() {
					@Override
					public void onPromotionView(ResultAPI ret, Promotion.PromotionViewResultType type) {
						switch (type) {
						case CLOSED:
							onEngagementEnd();
							handleEvents();
							break;

						default:
							break;
						}
					}
				};
				String contentKey = parameter.get("content_key");
				if (viewId.equals("news")) {
					PromotionImpl.getInstance().showPromotion(Promotion.PromotionViewType.NEWS, true, viewListener);
				} else if (viewId.equals("notice")) {
					PromotionImpl.getInstance().showPromotion(Promotion.PromotionViewType.NOTICE, true, viewListener);
				} else {
					PromotionImpl.getInstance().showCustomContents(Promotion.PromotionCustomType.VIEW, contentKey != null ? contentKey : viewId, viewListener);
				}
			} else {
				handled = false;
			}
			break;

		default:
			Logger.d(TAG, "[UserEngagementImpl::handlePromotion] default");
			handled = false;
			break;
		}

		return handled;
	}

	private boolean handleUserEngagement(InterworkApi api, HashMap<String, String> parameter) {
		boolean handled = false;

		switch (api) {
		case PROMOTIONCOUPON:
			Logger.d(TAG, "[UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON");
			// Without "couponid" nothing is started and the event is skipped.
			String couponCode = parameter.get("couponid");

			if (couponCode != null) {
				onEngagementStart();
				// The listener gets the coupon's numeric result code and message under "code" and
				// "message", followed by END.
				consumeCoupon(couponCode, new CouponListener() {
					@Override
					public void onCouponConsume(ResultAPI ret, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage) {
						if (engagementListener != null) {
							JSONObject jsonObj = new JSONObject();
							try {
								jsonObj.put("code", resultCode.getValue());
								jsonObj.put("message", resultMessage);
								engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.COUPON, jsonObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						onEngagementEnd();
						handleEvents();
					}
				});
				handled = true;
			}
			break;
		default:
			Logger.d(TAG, "[UserEngagementImpl::handleUserEngagement] default");
			break;
		}

		return handled;
	}

	/**
	 * Sent just before each asynchronous flow starts, so START and END bracket a single flow.
	 */
	private void onEngagementStart() {
		if (engagementListener != null) {
			engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.START, null);
		}
	}

	private void onEngagementEnd() {
		if (engagementListener != null) {
			engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.END, null);
		}
	}


	/*************
	 * Interwork Api Definition
	 **************/
	public enum InterworkApi {
		// Auth
		AUTHLOGIN("/authlogin", InterworkTarget.AUTH),
		// Social
		SOCIALCAFE("/socialcafe", InterworkTarget.SOCIAL),
		SOCIALINQUIRY("/socialinquiry", InterworkTarget.SOCIAL),
		SOCIALMESSAGE("/socialmessage", InterworkTarget.SOCIAL),
		SOCIALINVITATION("/socialinvitation", InterworkTarget.SOCIAL),
		// Promotion
		PROMOTIONSHOW("/promotionshow", InterworkTarget.PROMOTION),
		OFFERWALLSHOW("/offerwallshow", InterworkTarget.PROMOTION),
		// User-Engagement
		PROMOTIONCOUPON("/promotioncoupon", InterworkTarget.USERENGAGEMENT);

		/**
		 * A single map holds two key types: the path strings and the targets.
		 */
		private static HashMap<Object, InterworkApi> map = new HashMap<Object, InterworkApi>();
		static {
			for(InterworkApi api : InterworkApi.values()) {
				map.put(api.value, api);
				// Targets are shared, so each target key ends up on the last constant declared
				// with it. For example, SOCIAL maps to SOCIALINVITATION and PROMOTION maps to
				// OFFERWALLSHOW.
				map.put(api.interworkTarget, api);
			}
		}

		private String value;
		private InterworkTarget interworkTarget;

		InterworkApi(String value, InterworkTarget target) {
			this.value = value;
			this.interworkTarget = target;
		}

		public String getValue() {
			return value;
		}

		public InterworkTarget getInterworkTarget() {
			return interworkTarget;
		}

		/**
		 * Exact path match, leading slash included; an unknown or null key returns null.
		 */
		public static InterworkApi getInterworkApi(String key) {
			return (InterworkApi)map.get(key);
		}

		/**
		 * Returns one constant per target as filled in above, and null for GAME, which no constant
		 * uses.
		 */
		public static InterworkApi getInterworkApi(InterworkTarget key) {
			return (InterworkApi)map.get(key);
		}
	}

	/* Target for this Interwork */
	public enum InterworkTarget {
		AUTH("/auth"),
		SOCIAL("/social"),
		PROMOTION("/promotion"),
		USERENGAGEMENT("/userengagement"),
		GAME("/game");

		private String value;

		InterworkTarget(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	/**
	 * Called once per consumption with the coupon result and message.
	 */
	public interface CouponListener{
		void onCouponConsume(ResultAPI ret, UserEngagementCoupon.CouponConsumeResult resultCode, String resultMessage);
	}
}
