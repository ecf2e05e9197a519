/*
 * Bridges native game code to the Promotion API: native code calls the static native* entry points
 * with plain ints and strings, and each one translates them into Promotion enums and calls.
 * Results come back asynchronously through listeners, which encode them as an error code plus
 * either an int result code or a JSON string and pass them to the matching native callback
 * declared at the end of the class. The Activity and SurfaceViewWrapper statics are shared by
 * every entry point and are filled only by the two-argument constructor. nativePromotionInit and
 * nativeShowUAShare do nothing until that constructor has run.
 */
package com.daldavel.module.hivepromotion;

import android.app.Activity;

import com.daldavel.module.hivepromotion.Promotion.AppInvitationData;
import com.daldavel.module.hivepromotion.Promotion.BannerInfoData;
import com.daldavel.module.hivepromotion.Promotion.PromotionBadge;
import com.daldavel.module.hivepromotion.Promotion.PromotionCustomType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewInfo;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewResultType;
import com.daldavel.module.hivepromotion.Promotion.PromotionViewType;
import com.daldavel.module.hivepromotion.Promotion.PromotionWebviewNativeResult;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.galvivo.ResultAPI;
import com.galvivo.analytics.logger.LoggerImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state of its own: everything it needs lives in static fields, so entry points
 * work even when called without an object.
 */
public class PromotionJNI {

	/**
	 * Tag passed to every LoggerImpl call in this class.
	 */
	public static final String TAG = "PromotionJNI";

	/**
	 * Lazily created object returned by getInstance; the constructors never assign it.
	 */
	private static PromotionJNI instance = null;
	/**
	 * Host Activity, needed by Promotion.init and for posting the share dialog to the UI thread;
	 * stays null until the two-argument constructor runs.
	 */
	private static Activity activity = null;
	/**
	 * Kept alongside activity; getInstance chooses a constructor only when both activity and this
	 * field are non-null.
	 */
	private static SurfaceViewWrapper glView = null;

	/**
	 * Creates the object on first call and returns the same one afterwards. If the statics were
	 * set earlier, it builds through the two-argument constructor, which registers that new object
	 * with native code. Otherwise it uses the no-argument constructor, which registers nothing.
	 */
	public static PromotionJNI getInstance() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion getInstance");

		if (instance == null) {
			if (activity != null && glView != null) {
				instance = new PromotionJNI(activity, glView);
			} else {
				instance = new PromotionJNI();
			}
		}

		return instance;
	}

	/**
	 * Only logs: it neither stores an Activity nor calls nativeHivePromotionInitialize.
	 */
	public PromotionJNI() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion Constructor");
	}

	/**
	 * Publishes the Activity and view to the static fields before handing this object to native
	 * code. A native side that reacts to the registration by calling back in then finds them set.
	 */
	public PromotionJNI(Activity activity, SurfaceViewWrapper glView) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion Constructor with activity, glview");

		PromotionJNI.activity = activity;
		PromotionJNI.glView = glView;
		nativeHivePromotionInitialize(this);
	}

    /**
     * Skipped silently when no Activity has been stored yet, so the two-argument constructor must
     * run first for Promotion to be initialised.
     */
    public static void nativePromotionInit() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativePromotionInit");

        if (activity != null) Promotion.init(activity);
    }

	/**
	 * Maps viewIndex -1 and 0 to the two banner types (both report BANNER_OPEN), 1 to NEWS and 2
	 * to NOTICE. Any other index leaves the type null and the base result 0, and both are still
	 * passed on. doneDimmedLayer is true only for the value 1; 0, 2 or -1 all give false.
	 */
	public static void nativeShowPromotion(int viewIndex, int doneDimmedLayer, String tagetUrl) {
	    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowPromotion");

	    int result = 0;
	    boolean isDoneDimmedLayer = (doneDimmedLayer == 1) ? true : false;
	    PromotionViewType vType = null;

	    switch(viewIndex) {
	    case -1:
	        vType = PromotionViewType.BANNERLEGACY;
	        result = PromotionWebviewNativeResult.BANNER_OPEN.getValue();
	        break;
	    case 0:
	        vType = PromotionViewType.BANNER;
	        result = PromotionWebviewNativeResult.BANNER_OPEN.getValue();
            break;
	    case 1:
	        vType = PromotionViewType.NEWS;
	        result = PromotionWebviewNativeResult.NEWS_OPEN.getValue();
            break;
	    case 2:
	        vType = PromotionViewType.NOTICE;
	        result = PromotionWebviewNativeResult.NOTICE_OPEN.getValue();
            break;
	    default:
	        break;
	    }

	    // Final copies let the anonymous listener capture the chosen base code and view type.
	    final int baseResult = result;
	    final PromotionViewType v = vType;

	    Promotion.showPromotion(vType, isDoneDimmedLayer, tagetUrl, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {

                // Each callback starts again from the open code of the requested view, so earlier
                // events never carry over.
                int result = baseResult;

                // A close is reported as the open code plus one. For example, a NEWS view
                // (viewIndex 1) that closes sends NEWS_OPEN + 1.
                if (type == PromotionViewResultType.CLOSED) {
                    result += 1;
                }

                // Playback events replace the code with one shared value that does not depend on
                // the view type.
                if (type == PromotionViewResultType.START_PLAYBACK) {
                    result = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (type == PromotionViewResultType.FINISH_PLAYBACK) {
                    result = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }

                // Only NEWS and NOTICE have their own go-back codes. A GOBACK on either banner
                // type keeps the banner open code.
                if (type == PromotionViewResultType.GOBACK && v == PromotionViewType.NEWS) {
                    result = PromotionWebviewNativeResult.NEWS_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionViewType.NOTICE) {
                    result = PromotionWebviewNativeResult.NOTICE_GOBACK.getValue();
                }

                // Passes the ResultAPI error code next to the result code, so native code gets
                // both even when the view failed to open.
                nativeHivePromotionViewCallback(rapi.getErrorCode(), result);

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowPromotion, errorCode : " + rapi.getErrorCode());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowPromotion, result : " + result);
            }
        });
	}

	/**
	 * Maps viewIndex 0 to 3 onto the four custom content types, each with its own open code. Other
	 * indexes pass a null type and a base result of 0. Case 3 falls into default, which only
	 * breaks, so DIRECT still gets DIRECT_OPEN.
	 */
	public static void nativeShowCustomContents(int viewIndex, String metadataKey, String jsonParameter) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContents");

        int result = 0;
        PromotionCustomType vType = null;

        switch(viewIndex) {
        case 0:
            vType = PromotionCustomType.VIEW;
            result = PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
            break;
        case 1:
            vType = PromotionCustomType.BOARD;
            result = PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
            break;
        case 2:
            vType = PromotionCustomType.SPOT;
            result = PromotionWebviewNativeResult.SPOT_OPEN.getValue();
            break;
        case 3:
            vType = PromotionCustomType.DIRECT;
            result = PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
        default:
            break;
        }

        final int baseResult = result;
        final PromotionCustomType v = vType;

        Promotion.showCustomContents(vType, metadataKey, jsonParameter, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {

                // Uses the same encoding as nativeShowPromotion: the open code, plus one when
                // closed, overridden by the shared playback codes and then by the per-type go-back
                // code.
                int result = baseResult;

                if (type == PromotionViewResultType.CLOSED) {
                    result += 1;
                }

                if (type == PromotionViewResultType.START_PLAYBACK) {
                    result = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (type == PromotionViewResultType.FINISH_PLAYBACK) {
                    result = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }

                // Each custom type has its own go-back code. With a null type (unknown index),
                // GOBACK leaves the result at 0.
                if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.VIEW) {
                    result = PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.BOARD) {
                    result = PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.SPOT) {
                    result = PromotionWebviewNativeResult.SPOT_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.DIRECT) {
                    result = PromotionWebviewNativeResult.DIRECT_GOBACK.getValue();
                }

                nativeHivePromotionViewCallback(rapi.getErrorCode(), result);

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContents, errorCode : " + rapi.getErrorCode());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContents, result : " + result);
            }
        });
	}

    /**
     * Same index mapping and result encoding as nativeShowCustomContents. The only difference is
     * that it calls Promotion.showCustomContentsOnGameWindow.
     */
    public static void nativeShowCustomContentsOnGameWindow(int viewIndex, String metadataKey, String jsonParameter) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContentsOnGameWindow");

        int result = 0;
        PromotionCustomType vType = null;

        switch(viewIndex) {
        case 0:
            vType = PromotionCustomType.VIEW;
            result = PromotionWebviewNativeResult.CUSTOM_VIEW_OPEN.getValue();
            break;
        case 1:
            vType = PromotionCustomType.BOARD;
            result = PromotionWebviewNativeResult.CUSTOM_BOARD_OPEN.getValue();
            break;
        case 2:
            vType = PromotionCustomType.SPOT;
            result = PromotionWebviewNativeResult.SPOT_OPEN.getValue();
            break;
        case 3:
            vType = PromotionCustomType.DIRECT;
            result = PromotionWebviewNativeResult.DIRECT_OPEN.getValue();
        default:
            break;
        }

        final int baseResult = result;
        final PromotionCustomType v = vType;

        Promotion.showCustomContentsOnGameWindow(vType, metadataKey, jsonParameter, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {

                // Starts again from the captured open code for every event, as in the other view
                // listeners.
                int result = baseResult;

                if (type == PromotionViewResultType.CLOSED) {
                    result += 1;
                }

                if (type == PromotionViewResultType.START_PLAYBACK) {
                    result = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (type == PromotionViewResultType.FINISH_PLAYBACK) {
                    result = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }

                // Chooses the go-back code from the type captured when the request was made, not
                // from anything in the callback.
                if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.VIEW) {
                    result = PromotionWebviewNativeResult.CUSTOM_VIEW_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.BOARD) {
                    result = PromotionWebviewNativeResult.CUSTOM_BOARD_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.SPOT) {
                    result = PromotionWebviewNativeResult.SPOT_GOBACK.getValue();
                } else if (type == PromotionViewResultType.GOBACK && v == PromotionCustomType.DIRECT) {
                    result = PromotionWebviewNativeResult.DIRECT_GOBACK.getValue();
                }

                nativeHivePromotionViewCallback(rapi.getErrorCode(), result);

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContentsOnGameWindow, errorCode : " + rapi.getErrorCode());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowCustomContentsOnGameWindow, result : " + result);
            }
        });
    }

    /**
     * Unlike the other entry points, this one is synchronous and returns its answer directly
     * instead of going through a native callback.
     */
    public static int nativeGetOfferwallState() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetOfferwallState");
        // 0 when enabled, 1 otherwise
        int offerwall = 1;

        // Only ENABLED maps to 0, so any state added to the enum later is reported as 1.
        switch (Promotion.getOfferwallState()) {
        case ENABLED:
            offerwall = 0;
            break;
        default:
            break;
        }

        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetOfferwallState : " + offerwall);
        return offerwall;
    }

    /**
     * The offerwall has a single fixed base code, so no index mapping is needed.
     */
    public static void nativeShowOfferwall(String tagetUrl) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowOfferwall");

        Promotion.showOfferwall(tagetUrl, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {
                // CLOSED gives OFFERWALL_OPEN + 1, and playback events give the shared playback
                // codes. Any GOBACK gives OFFERWALL_GOBACK whatever happened before.
                int result = PromotionWebviewNativeResult.OFFERWALL_OPEN.getValue();

                if (type == PromotionViewResultType.CLOSED) {
                    result += 1;
                }

                if (type == PromotionViewResultType.START_PLAYBACK) {
                    result = PromotionWebviewNativeResult.START_PLAYBACK.getValue();
                } else if (type == PromotionViewResultType.FINISH_PLAYBACK) {
                    result = PromotionWebviewNativeResult.FINISH_PLAYBACK.getValue();
                }

                if (type == PromotionViewResultType.GOBACK) {
                    result = PromotionWebviewNativeResult.OFFERWALL_GOBACK.getValue();
                }

                nativeHivePromotionViewCallback(rapi.getErrorCode(), result);

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowOfferwall, errorCode : " + rapi.getErrorCode());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowOfferwall, result : " + result);
            }
        });
    }

	/**
	 * Only two outcomes reach native code: REVIEW_CLOSE on CLOSED, and REVIEW_OPEN for every other
	 * event type.
	 */
	public static void nativeShowReview(String tagetUrl) {
	    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowReview");

	    Promotion.showReview(tagetUrl, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {

                int result = PromotionWebviewNativeResult.REVIEW_OPEN.getValue();

                if (type == PromotionViewResultType.CLOSED) {
                    result = PromotionWebviewNativeResult.REVIEW_CLOSE.getValue();
                }

                nativeHivePromotionViewCallback(rapi.getErrorCode(), result);

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowReview, errorCode : " + rapi.getErrorCode());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowReview, result : " + result);
            }
        });
	}

    /**
     * The listener ignores every result, so native code gets no callback for this view.
     */
    public static void nativeShowNativeReview(String metadataKey) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowNativeReview");

        Promotion.showNativeReview(metadataKey, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {
                // empty
            }
        });
    }

    /**
     * Encodes the exit view as offsets from MORE_GAMES_OPEN: +1 for CLOSED, +2 for NEED_TO_EXIT,
     * unchanged for anything else. If MORE_GAMES_OPEN were N, an exit request would send N + 2.
     */
    public static void nativeShowExit(String tagetUrl) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowExit");

        Promotion.showExit(tagetUrl, new Promotion.PromotionViewListener() {
            @Override
            public void onPromotionView(ResultAPI rapi, PromotionViewResultType type) {

                int result = PromotionWebviewNativeResult.MORE_GAMES_OPEN.getValue();

                switch(type) {
                case CLOSED:
                    result += 1;
                    break;
                case NEED_TO_EXIT:
                    result += 2;
                    break;
                default:
                    break;
                }

                nativeHivePromotionViewCallback(rapi.getErrorCode(), result);

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowExit, errorCode : " + rapi.getErrorCode());
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowExit, result : " + result);
            }
        });
    }

    /**
     * Uses the same 0 to 3 index mapping as the custom-content calls, with no result code. The
     * answer goes to nativeHivePromotionInfoCallback as a JSON array string.
     */
    public static void nativeGetViewInfo(int viewIndex, String metadataKey, String jsonParameter) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetViewInfo");

        Promotion.PromotionCustomType vType = null;

        switch(viewIndex) {
        case 0:
            vType = PromotionCustomType.VIEW;
            break;
        case 1:
            vType = PromotionCustomType.BOARD;
            break;
        case 2:
            vType = PromotionCustomType.SPOT;
            break;
        case 3:
            vType = PromotionCustomType.DIRECT;
        default:
            break;
        }

        Promotion.getViewInfo(vType, metadataKey, jsonParameter, new Promotion.PromotionViewInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI rapi, ArrayList<PromotionViewInfo> marketinginfo) {

                // Each PromotionViewInfo is put at its own list index, so the array keeps the
                // listener's order.
                JSONArray jsonArray = new JSONArray();

                // A JSONException stops the loop, but the partly filled array is still sent below
                // with the unchanged error code.
                try {
                    for(int i = 0; i < marketinginfo.size(); i++) {
                        jsonArray.put(i, marketinginfo.get(i).toJSON());
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                // Native code receives "[]" when the list is empty.
                nativeHivePromotionInfoCallback(rapi.getErrorCode(), jsonArray.toString());

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetViewInfo, errorCode : " + rapi.getErrorCode());

                // Guards only the log line, since Android's JSONArray.toString returns null when
                // it cannot serialise. The callback above has already received that value.
                if(jsonArray.toString() == null) 
                    return;
                else 
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetViewInfo, result : " + jsonArray.toString());
            }
        });
    }

    /**
     * Same pattern as nativeGetViewInfo: each PromotionBadge is serialised into a JSON array by
     * index and sent through the badge callback.
     */
    public static void nativeGetBadgeInfo(String metadataKey) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBadgeInfo");

        Promotion.getBadgeInfo(metadataKey, new Promotion.PromotionBadgeInfoListener() {
            @Override
            public void onReceiveInfo(ResultAPI rapi, ArrayList<PromotionBadge> badge) {

                JSONArray jsonArray = new JSONArray();

                // On a JSONException the badges converted so far are still delivered.
                try {
                    for(int i = 0; i < badge.size(); i++) {
                        jsonArray.put(i, badge.get(i).toJSON());
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                nativeHivePromotionBadgeCallback(rapi.getErrorCode(), jsonArray.toString());

                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBadgeInfo, errorCode : " + rapi.getErrorCode());

                // Affects only logging; the native callback has already been made with the same
                // string.
                if(jsonArray.toString() == null) 
                    return;
                else 
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBadgeInfo, result : " + jsonArray.toString());
            }
        });
    }

    /**
     * Rebuilds the banner list: it parses the raw JSON array string and wraps each element in
     * BannerInfoData. The JSON sent to native code is whatever BannerInfoData.toJSON produces, not
     * the original text.
     */
    public static void nativeGetBannerInfo(String bannerType, String userInfo, String additionalInfo) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo");

        Promotion.getBannerInfo(bannerType, userInfo, additionalInfo, new Promotion.GetBannerInfoListener() {
            @Override
            public void onGetBannerInfoData(ResultAPI rapi, String bannerDataJSOString) {

                try {
                    // A null payload sends an empty string instead of "[]", so native code must
                    // treat "" as no data.
                    if (bannerDataJSOString != null) {
                        JSONArray bannerInfoDataList = new JSONArray();
                        JSONArray bannerObjectDataArray = new JSONArray(bannerDataJSOString);
                        
                        for(int i = 0 ; i < bannerObjectDataArray.length() ; ++i) {
                            // Each element must be a JSON object. Any other element makes the cast
                            // fail, and the whole call falls through to the catch below.
                            BannerInfoData data = new BannerInfoData((JSONObject) bannerObjectDataArray.get(i));
                            JSONObject temp = data.toJSON();
                            bannerInfoDataList.put(temp);
                        }
                        
                        // On success the error code is passed on but not logged; only the two
                        // failure paths log it.
                        nativeHivePromotionBannerInfoCallback(rapi.getErrorCode(), bannerInfoDataList.toString());
                        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, result : " + bannerInfoDataList.toString());
                    } else {
                        nativeHivePromotionBannerInfoCallback(rapi.getErrorCode(), "");
                        
                        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, errorCode : " + rapi.getErrorCode());
                        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, result : " + "");
                    }

                } catch (Exception e) {
                    // Catches every failure, including malformed JSON and bad element types, and
                    // reports it as an empty string with the error code from rapi. A parse failure
                    // therefore does not change the error code.
                    nativeHivePromotionBannerInfoCallback(rapi.getErrorCode(), "");
                    
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, errorCode : " + rapi.getErrorCode());
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetBannerInfo, result : " + "");
                }
            }
        });
    }
    
    /**
     * Forwards the invitation data as JSON text, or an empty string when the listener gets null.
     */
    public static void nativeGetAppInvitationData(String campaignKey, String additionalInfo) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData");
        
        Promotion.getAppInvitationData(campaignKey, additionalInfo, new Promotion.AppInvitationDataListener() {

            @Override
            public void onAppInvitationData(ResultAPI rapi, AppInvitationData appInvitationData) {
                LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData, errorCode : " + rapi.getErrorCode());
                
                if( appInvitationData != null) {
                    // toJson is called twice, once for the callback and once for the log, so the
                    // two strings come from separate serialisations.
                    nativeHivePromotionUAAppInvitationDataCallback(rapi.getErrorCode(), appInvitationData.toJson().toString());

                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData, result : " + appInvitationData.toJson().toString());
                } else {
                    nativeHivePromotionUAAppInvitationDataCallback(rapi.getErrorCode(), "");
                
                    LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeGetAppInvitationData, result : " + "");
                }
            }
        });
    }

    /**
     * Parameters are final so the Runnable can capture them. If no Activity is stored, the call
     * returns without showing anything and without any native callback.
     */
    public static void nativeShowUAShare(final String inviteMessage, final String inviteLink) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowUAShare");
        
        if(activity != null) {
            // Promotion.showUAShare is posted to the Activity's UI thread, so it runs later than
            // this method returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Promotion.showUAShare(inviteMessage, inviteLink, new Promotion.PromotionShareListener() {
                        @Override
                        public void onPromotionShare(ResultAPI rapi) {
                            // The share result carries only an error code and no result value.
                            nativeHivePromotionUAShareCallback(rapi.getErrorCode()); 
                            
                            LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeShowUAShare, errorCode : " + rapi.getErrorCode());
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Passes the value to Promotion as is, null included. Only the log line is skipped for null.
     */
    public static void nativeSetAdditionalInfo(String value) {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeSetAdditionalInfo");
        
        Promotion.setAdditionalInfo(value);
        
        if(value != null) {
            LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeSetAdditionalInfo : " + value);
        }
    }
    
    /**
     * Takes no arguments and returns nothing; any outcome stays inside Promotion.
     */
    public static void nativeUpdatePromotionData() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeUpdatePromotionData");
        
        Promotion.updatePromotionData();
    }

	// Get PromotionLib Version
	public static String nativeHivePromotionGetVersion() {
        LoggerImpl.INSTANCE.i(TAG, "[HivePromotion JNI] HivePromotion nativeHivePromotionGetVersion");

		// Returns the string from Promotion unchanged, synchronously like nativeGetOfferwallState.
		return Promotion.getVersion();
	}

	/**
	 * These are implemented in native code, and the listeners above call them to hand results
	 * back. Each takes the ResultAPI error code first, followed by an int code or a JSON string
	 * (empty when there is no data).
	 */
	public static native void nativeHivePromotionViewCallback(int errorCode, int result);
   	public static native void nativeHivePromotionInfoCallback(int errorCode, String result);
   	public static native void nativeHivePromotionBadgeCallback(int errorCode, String result);
	public static native void nativeHivePromotionBannerInfoCallback(int errorCode, String result);
	/**
	 * Called from the two-argument constructor to give native code a reference to the Java object.
	 */
	public static native void nativeHivePromotionInitialize(PromotionJNI hivepromotion);
	public static native void nativeHivePromotionUAShareCallback(int errorCode);
	public static native void nativeHivePromotionUAAppInvitationDataCallback(int errorCode, String result);
}
