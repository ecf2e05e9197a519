/*
 * Answers promotion requests by driving the Mercury library for banners, notices, reviews, badges
 * and custom views, the Offerwall library, and PromotionImpl for invitation data. The static entry
 * points take a JSON string, parsed with gson into a C2SModuleArgument, or an argument object,
 * plus an optional completion handler; when the handler is null, one that forwards to delegate is
 * made. An asynchronous request pushes its handler into completionHandlerList under an API key,
 * and a later library callback pops that key with a result or an error, often through
 * runOnUiThread. Info and Show write the static callType, showType and badgeType just before
 * calling Mercury, and the callbacks read them back, so a callback sees the context of whichever
 * request came last.
 */
package com.daldavel.module;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.promotion.PromotionImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Mercury and one Offerwall per module object; the static methods reach them through the
 * promotion reference, so that reference must point to an initialized C2SModulePromotion before
 * any request is made.
 */
public class C2SModulePromotion extends C2SModule {
	
	final String SOCIAL_LOGIN 			= "social_login";
	final String SOCIAL_CAFE 			= "social_cafe";
	final String SOCIAL_INQUERY 		= "social_inquery";
	final String MERCURY_SHOW 			= "mercury_show";
	final String OFFERWALL_SHOW			= "offerwall_show";
	final String SOCIAL_MESSAGE 		= "social_message";
	final String SOCIAL_INVITATION 		= "social_invitation";
	final String SOCIAL_SELECT 			= "social_select";
	final String GAME_ 					= "game_";
	final String GAME_IAPSTORE 			= "game_iapstore";
	final String GAME_POSTBOX 			= "game_postbox";

	/**
	 * Tags stored in callType so the shared Mercury callbacks can tell whether a show, a badge
	 * query or a view-info query is outstanding.
	 */
	private static final String	CALL_TYPE_BADGE_INFO	= "badgeInfo" ;
	private static final String	CALL_TYPE_VIEW_INFO		= "viewInfo" ;
	private static final String	CALL_TYPE_SHOW			= "show" ;
	
	public Mercury libMercury;
    public Offerwall libOfferwall;

	/**
	 * The callbacks call equals on callType and showType, so both must be non-null when Mercury
	 * calls back; a request that fails validation sets callType back to null.
	 */
	private static String callType		= null;
	private static String showType		= null;
	/**
	 * Holds the numeric viewId for a custom view, or the template number sent to Mercury for a
	 * named badge view, for example -21 for main.
	 */
	private static int badgeType		= 0;

	/**
	 * Binds both libraries to whatever activity HiveActivity reports as most recent when the
	 * module object is created.
	 */
	public C2SModulePromotion() {
        if (libMercury == null) {
            libMercury = new Mercury(HiveActivity.INSTANCE.getRecentActivity());
            libOfferwall = new Offerwall(HiveActivity.INSTANCE.getRecentActivity());
        }
    }

	/**
	 * Reads useStaging and the optional useImageBanner flag, which is false when absent, installs
	 * the show callback on Mercury and starts Offerwall with its own callback; always returns an
	 * empty error. The callbacks installed here are what pop the handlers that Show pushes.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		boolean	useStaging	= arg.getBoolean("useStaging") ;
		arg.getBoolean("showLog") ;

		boolean useImageBanner = (arg.containsKey("useImageBanner") ? arg.getBoolean("useImageBanner") : false) ;
		
		// Show uses the legacy full-banner template while Mercury.getImageLoaderInitState() is
		// false, so this flag affects which full-banner template is used later.
		if( useImageBanner ){
			libMercury.initImageLoader();
		}

		libMercury.setCallBack( new FnMercuryCB() ) ;

        // Passes the value social.uid holds at this moment; a later change to that field does not
        // change the argument already passed.
        libOfferwall.initialize(social.uid, useStaging, new FnOfferwallCB());
		
		return new C2SModuleError() ;
	}

	// Promotion Show Callback
    private class FnMercuryCB implements Mercury.MercuryCB {
		
		/**
		 * Dispatches Mercury result codes by callType. Under show, close and go-back codes pop the
		 * PromotionShow handler, and playback codes go straight to delegate. Under badgeInfo,
		 * every code produces a badge answer. Any other callType, including viewInfo, is ignored
		 * here.
		 */
		@Override
		public void mercuryCallBack(int result) {
			if( callType.equals(CALL_TYPE_SHOW) ) {
				C2SModuleArgument capuseCmsResult;
				switch( result )
				{
				case 17: {	// video playback started
					// Playback events call delegate directly instead of popping, so the
					// PromotionShow handler stays queued for the later close.
					C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
					delegateArgVideoStart.put("state", "start");

					final C2SModuleArgument delegateArgVideoStartFinal = delegateArgVideoStart;

					// deliver on the UI thread
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							delegate.C2SModuleResult(C2SModuleApi.PromotionPlayback, delegateArgVideoStartFinal, null);

						}
					}) ;
				} break;

				case 18: {	// video playback finished
					C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
					delegateArgVideoFinish.put("state", "finish");

					final C2SModuleArgument delegateArgVideoFinishFinal = delegateArgVideoFinish;

					// deliver on the UI thread
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							delegate.C2SModuleResult(C2SModuleApi.PromotionPlayback, delegateArgVideoFinishFinal, null);

						}
					}) ;
				} break; 				

				// Each of these codes ends the view; the result carries the showType set by Show,
				// the current offerwall state when the library is present, and state close.
				case 2:
				case 4:
				case 6:
				case 8:
				case 10: {	// view closed
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument argument = new C2SModuleArgument();
							argument.put("type", showType);
							if (promotion != null && promotion.libOfferwall != null) {
								argument.put("offerwallState", promotion.libOfferwall.getOfferwallState());
							}
							argument.put("state", "close");

							// Runs inside the Runnable, so the handler is called on the UI thread.
							completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);

						}
					}) ;
				} break;

				// Same payload as a close, but with state goback.
				case 19:
				case 20:
				case 21:
				case 22: {	// go back
					HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							C2SModuleArgument argument = new C2SModuleArgument();
							argument.put("type", showType);
							if (promotion != null && promotion.libOfferwall != null) {
								argument.put("offerwallState", promotion.libOfferwall.getOfferwallState());
							}
							argument.put("state", "goback");

							completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);

						}
					}) ;
				} break;

				case 16: {	// network disconnected
					if( showType.equals("review"))
					{
						// no callback for the review popup
					}
					else
					{
						// Pops an error with no argument, so the caller sees a failure rather than
						// a close; this pop and the ones for 14 and 15 run on whatever thread
						// Mercury calls back on, not through runOnUiThread.
						C2SModuleError error = new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation);

						completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, error);
					}
				} break;

				// Codes 14 and 15 differ only in finishApp, 0 versus -1; the key is added only
				// when promotion and its Mercury are present.
				case 14:
					capuseCmsResult = new C2SModuleArgument();
					capuseCmsResult.put("type", showType);
					if (promotion != null && promotion.libMercury != null) {
						capuseCmsResult.put("finishApp", 0);
					}

					completionHandlerList.Pop(C2SModuleApi.PromotionShow, capuseCmsResult, null);
					break;

				case 15:
					capuseCmsResult = new C2SModuleArgument();
					capuseCmsResult.put("type", showType);
					if (promotion != null && promotion.libMercury != null) {
						capuseCmsResult.put("finishApp", -1);
					}

					completionHandlerList.Pop(C2SModuleApi.PromotionShow, capuseCmsResult, null);
					break;

				default:
					break;
				}				
			}
			else if( callType.equals(CALL_TYPE_BADGE_INFO) ) {
				C2SModuleArgument argument = new C2SModuleArgument();
				argument.put("type", "badge");

				// Custom views echo the numeric id saved in badgeType; named views echo showType,
				// so a badge query for notice or event reports viewId main.
				if( showType.equals("customWebview") ) {
					argument.put("viewId", badgeType);
				} else {
					argument.put("viewId", showType);
				}


				// Only code -23 maps to badgeType none; every other code reports new.
				if( result == -23 ) {
					argument.put("badgeType", "none");
				} else {
					argument.put("badgeType", "new");
				}
				completionHandlerList.Pop(C2SModuleApi.PromotionInfo, argument, null);
			}
        }
    }
    
    /**
     * Turns Offerwall events into results: a close pops PromotionShow with type offerwall and the
     * current state, a network drop pops an error, activation changes go to delegate without
     * touching the queue, and an open is ignored.
     */
    private class FnOfferwallCB implements Offerwall.OfferwallCB {
    	
		@Override
		public void offerwallCallBack(int result) {
			
			switch (result) {
			case Offerwall.OFFERWALL_OPEN:
				break;
			case Offerwall.OFFERWALL_CLOSE:
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread( new Runnable() {
					@Override
					public void run() {
						C2SModuleArgument argument = new C2SModuleArgument();
						argument.put("type", "offerwall");
						if (promotion != null && promotion.libOfferwall != null) {
							argument.put("offerwallState", promotion.libOfferwall.getOfferwallState());
						}

						completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);
					}
				}) ;				
				break;
				
			case Offerwall.OFFERWALL_NETWORK_DISCONNECT:

				C2SModuleError error = new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation);
				completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, error);
				break;
				
			case Offerwall.OFFERWALL_ACTIVATION:
			case Offerwall.OFFERWALL_DEACTIVATION: {
				// The event code itself is sent as offerwallState, not a value read back from the
				// library.
				final int offerwallState = result;
				HiveActivity.INSTANCE.getRecentActivity().runOnUiThread( new Runnable() {
					@Override
					public void run() {
						C2SModuleArgument callbackResult = new C2SModuleArgument() ;

						callbackResult.put( "offerwallState", offerwallState );

						delegate.C2SModuleResult( C2SModuleApi.PromotionShow,  callbackResult, null);

					}
				}) ;				
				break;
			}
			
			default:
				break;
			}			
		}		
	}

	/**
	 * Receives view-info data requested by Info; being static, it sees only the static context
	 * fields, and it acts only while callType is viewInfo.
	 */
	private static class FnMercuryCBWithData implements Mercury.MercuryCBWithData {

		@Override
		public void mercuryCallBackWithData(int code, String resultData) {

			if( callType.equals(CALL_TYPE_VIEW_INFO) )
			{
				// Any non-zero code pops an error with no argument.
				if( code != 0 ) {

					C2SModuleError error = new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation);
					completionHandlerList.Pop(C2SModuleApi.PromotionInfo, null, error);
				} else {
					C2SModuleArgument argument = new C2SModuleArgument();
					argument.put("type", "view");
					if(showType.equals("customWebview") ) {
						argument.put("viewId", badgeType);
					} else {
						argument.put("viewId", showType);
					}

					// Parsing and re-serializing passes the data on as JSON text; if parsing
					// fails, data is left out but the pop still reports success.
					try {
						JSONObject jsObject = new JSONObject( resultData ) ;

						argument.put("data", jsObject.toString());
					} catch( JSONException e ) {
						e.printStackTrace();
					}

					completionHandlerList.Pop(C2SModuleApi.PromotionInfo, argument, null);

				}
			}
		}
    }

    
    /**
     * Picks the on-game-window display when requested; choice is the Mercury template id or custom
     * view id that Show selected.
     */
    private static void mercuryShowEx( String userID, int choice, String url, boolean supportOnGameWindow ) {
    	if(supportOnGameWindow) {
    		promotion.libMercury.mercuryShowExOnGameWindow(userID, choice, url);
    	} else {
    		promotion.libMercury.mercuryShowEx(userID, choice, url);
    	}
    }
    
    /**
     * Maps Mercury's open, close and network-disconnect codes to their constant names; any other
     * code yields an empty string.
     */
    private String getStringMercuryResult( int result ) {
		String stringResult = "";
		switch( result )
		{
		case Mercury.MERCURY_FULL_BANNER_OPENED:
			stringResult = "MERCURY_FULL_BANNER_OPENED";
			break;
		case Mercury.MERCURY_FULL_BANNER_CLOSED:
			stringResult = "MERCURY_FULL_BANNER_CLOSED";
			break;
		case Mercury.MERCURY_MAIN_PAGE_OPENED:
			stringResult = "MERCURY_MAIN_PAGE_OPENED";
			break;
		case Mercury.MERCURY_MAIN_PAGE_CLOSED:
			stringResult = "MERCURY_MAIN_PAGE_CLOSED";
			break;
		case Mercury.MERCURY_NOTICE_ONLY_OPENED:
			stringResult = "MERCURY_NOTICE_ONLY_OPENED";
			break;
		case Mercury.MERCURY_NOTICE_ONLY_CLOSED:
			stringResult = "MERCURY_NOTICE_ONLY_CLOSED";
			break;
		case Mercury.MERCURY_CUSTOM_OPENED:
			stringResult = "MERCURY_CUSTOM_OPENED";
			break;
		case Mercury.MERCURY_CUSTOM_CLOSED:
			stringResult = "MERCURY_CUSTOM_CLOSED";
			break;
		case Mercury.MERCURY_NETWORK_DISCONNECTED:
			stringResult = "MERCURY_NETWORK_DISCONNECTED";
			break;
		}	
		return stringResult;
	}
	
    /**
     * Same mapping for Offerwall codes; an unknown code yields an empty string.
     */
    private String getStringOfferwallResult( int result ) {
    	String stringResult = "";
    	switch( result )
		{
		case Offerwall.OFFERWALL_OPEN:
			stringResult = "OFFERWALL_OPEN";
			break;
		case Offerwall.OFFERWALL_CLOSE:
			stringResult = "OFFERWALL_CLOSE";
			break;
		case Offerwall.OFFERWALL_NETWORK_DISCONNECT:
			stringResult = "OFFERWALL_NETWORK_DISCONNECT";
			break;
		case Offerwall.OFFERWALL_DEACTIVATION:
			stringResult = "OFFERWALL_DEACTIVATION";
			break;
		case Offerwall.OFFERWALL_ACTIVATION:
			stringResult = "OFFERWALL_ACTIVATION";
			break;
		}
		return stringResult;
    }
    
    /**
     * Returns the Offerwall state, or -15 when the promotion instance or its Offerwall is not
     * available.
     */
    public static int GetOfferwallState() {
    	int state = -15;
		if( promotion != null && promotion.libOfferwall != null) {
			state = promotion.libOfferwall.getOfferwallState();
		}
    	return state;
    }
    
    /**
     * A null or empty string means no arguments; malformed JSON returns InvalidJsonFormat with the
     * parser message and sends no request. The other string overloads in this class follow the
     * same rules.
     */
    public static C2SModuleError Info(String pJson ) {
    	
    	C2SModuleArgument pArgument = null ;
    	if( pJson != null && pJson.isEmpty() == false ) {
	    	try {
	    		pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
	    	} catch( Exception e ) {
	    		return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
	    	}
    	}    	
    	return C2SModulePromotion.Info( pArgument, null ) ;
    }

    public static C2SModuleError Info(String pJson, C2SModuleCompletionHandler pHandler ) {
    	
    	C2SModuleArgument pArgument = null ;
    	if( pJson != null && pJson.isEmpty() == false ) {
	    	try {
	    		pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
	    	} catch( Exception e ) {
	    		return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
	    	}
    	}    	
    	return C2SModulePromotion.Info( pArgument, pHandler ) ;
    }    
    
    public static C2SModuleError Info(C2SModuleArgument pArgument ) {
    	return Info( pArgument, null ) ;
    } 
    
    /**
     * Answers badge or view queries. A default handler is made first, then a missing vid returns
     * NeedLogin before any state changes. A type other than badge or view returns an empty error
     * without pushing a handler or calling Mercury.
     */
    public static C2SModuleError Info(C2SModuleArgument pArgument, C2SModuleCompletionHandler pHandler ) {

		if( pArgument == null ) {
			pArgument = new C2SModuleArgument() ;
		}
		
		if( pHandler == null ) {
			pHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult( C2SModuleApi.PromotionInfo, result, error ) ;
				}
			} ;
		}

		if( social.vid == null ) {
			return new C2SModuleError( "virtual id is missing", C2SModuleError.Code.NeedLogin) ;
		}

		String type 		= pArgument.getString("type");

		int templateType = 0;

		if( "badge".equals(type) ) {
			callType = CALL_TYPE_BADGE_INFO;

			// A non-zero numeric viewId marks a custom view; 0 sends the code on to read viewId as
			// a name.
			int viewId = pArgument.getInteger("viewId");

			if (viewId != 0) {
				showType = "customWebview";
				badgeType = viewId;
				templateType = viewId;
			} else {

				String viewId2 = pArgument.getString("viewId");



				// Maps names to templates: fullBanner is -20, main, notice and event are all -21
				// with showType main, and noticeOnly is -22; an unknown name clears callType and
				// badgeType and returns InvalidArg before anything is pushed.
				if( "fullBanner".equals(viewId2) ) {
					showType = "fullBanner";
					templateType = -20;
					badgeType = -20;
				} else if( "main".equals(viewId2) ) {
					showType = "main";
					templateType = -21;
					badgeType = -21;
				} else if ("notice".equals(viewId2)) {
					showType = "main";
					templateType = -21;
					badgeType = -21;
				} else if ("event".equals(viewId2)) {
					showType = "main";
					templateType = -21;
					badgeType = -21;
				} else if ("noticeOnly".equals(viewId2)) {
					showType = "noticeOnly";
					templateType = -22;
					badgeType = -22;
				} else {
					callType = null;
					badgeType = 0;
					return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
				}
			}



			// The handler is pushed before the Mercury call, so it is queued by the time the badge
			// branch of FnMercuryCB pops it.
			completionHandlerList.Push(C2SModuleApi.PromotionInfo, pHandler);
			promotion.libMercury.mercuryGetBadge(templateType);
			
		} else if( "view".equals(type) ) {
			callType = CALL_TYPE_VIEW_INFO;
			int	viewID;
			String userID		= social.uid;

			// For a custom view, the numeric id itself is the template id sent to Mercury.
			int viewId_custom = pArgument.getInteger("viewId");
			if(viewId_custom != 0) {
				showType = "customWebview";
				badgeType = viewId_custom;
				viewID = viewId_custom;

				completionHandlerList.Push(C2SModuleApi.PromotionInfo, pHandler);

				promotion.libMercury.mercuryGetCustomViewInfo(userID, viewID, new FnMercuryCBWithData());
			} else {

				// Unlike the badge path, notice and event keep their own showType and templates
				// here, and main is not accepted; an unknown name clears callType and returns
				// InvalidArg without pushing.
				String viewId2 = pArgument.getString("viewId");
				if ("fullBanner".equals(viewId2)) {
					showType = "fullBanner";
					viewID = Mercury.TEMPLATE_ID_FULLPAGE;

					completionHandlerList.Push(C2SModuleApi.PromotionInfo, pHandler);

					promotion.libMercury.mercuryGetCustomViewInfo(userID, viewID, new FnMercuryCBWithData());
				} else if ("notice".equals(viewId2)) {
					showType = "notice";
					viewID = Mercury.TEMPLATE_ID_NOTICE_FULLPAGE;

					completionHandlerList.Push(C2SModuleApi.PromotionInfo, pHandler);

					promotion.libMercury.mercuryGetCustomViewInfo(userID, viewID, new FnMercuryCBWithData());
				} else if ("event".equals(viewId2)) {
					showType = "event";
					viewID = Mercury.TEMPLATE_ID_EVENT_FULLPAGE;

					completionHandlerList.Push(C2SModuleApi.PromotionInfo, pHandler);

					promotion.libMercury.mercuryGetCustomViewInfo(userID, viewID, new FnMercuryCBWithData());
				} else if ("noticeOnly".equals(viewId2)) {
					showType = "noticeOnly";
					viewID = Mercury.TEMPLATE_ID_NOTICE_ONLY;

					completionHandlerList.Push(C2SModuleApi.PromotionInfo, pHandler);

					promotion.libMercury.mercuryGetCustomViewInfo(userID, viewID, new FnMercuryCBWithData());
				} else {
					callType = null;
					return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
				}
			}
		}
		return new C2SModuleError();
    }    	    

    public static C2SModuleError Show(String pJson) {
    	
    	C2SModuleArgument pArgument = null ;
    	if( pJson != null && pJson.isEmpty() == false ) {
	    	try {
	    		pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
	    	} catch( Exception e ) {
	    		return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
	    	}
    	}    	
    	return C2SModulePromotion.Show( pArgument, null ) ;
    }    
    
    public static C2SModuleError Show(String pJson, C2SModuleCompletionHandler pHandler) {
    	
    	C2SModuleArgument pArgument = null ;
    	if( pJson != null && pJson.isEmpty() == false ) {
	    	try {
	    		pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
	    	} catch( Exception e ) {
	    		return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
	    	}
    	}
    	return C2SModulePromotion.Show( pArgument, pHandler ) ;
    }

    public static C2SModuleError Show(C2SModuleArgument pArgument) {
    	return Show( pArgument, null ) ;
    }    
    
    /**
     * Opens a promotion view chosen by type, after the same default-handler and login checks as
     * Info. Most types push the PromotionShow handler before calling Mercury or Offerwall; review
     * and reviewEx push none, so no pop follows for them.
     */
    public static C2SModuleError Show(C2SModuleArgument pArgument, C2SModuleCompletionHandler pHandler) {

		if( pArgument == null ) {
			pArgument = new C2SModuleArgument() ;
		}
		
		if( pHandler == null ) {
			pHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument result, C2SModuleError error) {
					delegate.C2SModuleResult( C2SModuleApi.PromotionShow, result, error ) ;
				}
			} ;
		}

		if( social.vid == null ) {
			return new C2SModuleError( "virtual id is missing", C2SModuleError.Code.NeedLogin) ;
		}
		
		
		String type 			= pArgument.getString("type");
		boolean isForcedShow	= pArgument.getBoolean("forced");
		String additionalInfo	= pArgument.getString("additionalInfo");
		
		pArgument.getString("fullBanner");
		boolean supportOnGameWindow = pArgument.getBoolean("onGameWindow");
		
		
		
		// drop line breaks outside of double-quoted text
		if ( (additionalInfo!= null) && additionalInfo.contains("\n") ) {
			// Copies characters one at a time into removalBuf and skips each newline that has an
			// even number of double quotes before it, counting every double-quote character.
			StringBuffer buf = new StringBuffer(additionalInfo);
			StringBuffer removalBuf = new StringBuffer();

			// Example, where \n is a newline: {\n"k":"a\nb"\n} loses the first newline (no quotes
			// yet) and the last (four quotes), keeps the one after the third quote, and becomes
			// {"k":"a\nb"}.
			int dqmCount = 0;
			for (int i=0; i<buf.length(); i++) {
				if (buf.toString().substring(i, i+1).equals("\"")) {
		            dqmCount++;
		        }
				if ( (buf.toString().substring(i, i+1).equals("\n") ) && (dqmCount%2 == 0) ) {
					continue;
		        }
				
				removalBuf.append(buf.charAt(i));
			}
			
			additionalInfo = removalBuf.toString();
			
		}

		
		// Set before the type check so the callbacks treat the next Mercury result as a show; the
		// final else sets it back to null.
		callType = CALL_TYPE_SHOW;
		
		if( "notice".equals(type) ) {

			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			showType = "notice";
			
			// forced picks the forced template variant for notice, event and noticeOnly; the other
			// types ignore it.
			if(isForcedShow) {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_NOTICE_FULLPAGE_FORCE, additionalInfo, supportOnGameWindow );
			} else {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_NOTICE_FULLPAGE, additionalInfo, supportOnGameWindow );
			}
				
		} else if( "event".equals(type) ) {

			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			showType = "event";
			
			if(isForcedShow) {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_EVENT_FULLPAGE_FORCED, additionalInfo, supportOnGameWindow);
			} else {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_EVENT_FULLPAGE, additionalInfo, supportOnGameWindow);
			}
			
		} else if( "fullBanner".equals(type) ) {
			
			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			showType = "fullBanner";
			
			// Without an initialized image loader the legacy full-banner template is used;
			// fullBannerLegacy below always uses it.
			if( !Mercury.getImageLoaderInitState() ) {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_FULLPAGE_LEGACY, additionalInfo, supportOnGameWindow);
			} else {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_FULLPAGE, additionalInfo, supportOnGameWindow);
			}
		} else if( "fullBannerLegacy".equals(type) ) {
			
			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			showType = "fullBanner";
			
			mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_FULLPAGE_LEGACY, additionalInfo, supportOnGameWindow);
			
		} else if( "noticeOnly".equals(type) ) {
			
			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			showType = "noticeOnly";
			
			if(isForcedShow) {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_NOTICE_ONLY_FORCED, additionalInfo, supportOnGameWindow );
			} else {
				mercuryShowEx(social.uid, Mercury.TEMPLATE_ID_NOTICE_ONLY, additionalInfo, supportOnGameWindow);
			}
			
		} else if( "customWebview".equals(type) ) {
			
			// The numeric viewId is passed to Mercury as the template choice; queryData is read
			// with any exception caught and defaults to an empty string.
			int viewId = pArgument.getInteger("viewId");

			String queryData_webview = "";
			try {
				queryData_webview = pArgument.getString("queryData");
				if (TextUtils.isEmpty(queryData_webview)) {
					queryData_webview = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
				queryData_webview = "";
			}


			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			showType = "customWebview";
			

			if(TextUtils.isEmpty(queryData_webview))
				mercuryShowEx(social.uid, viewId, additionalInfo, supportOnGameWindow );
			else
				mercuryShowEx(social.uid, viewId, additionalInfo, supportOnGameWindow );
			
		} else if( "review".equals(type) ) {
			
			// Values are captured before the popup is posted to the UI thread: social.vid goes in
			// as gameID and ActiveUser.getDID() as virtualID.
			final String userID = social.uid;
			final String gameID = social.vid;
			final String virtualID = ActiveUser.getDID();
			
			showType = "review";

			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promotion.libMercury.showReviewPopup(userID, gameID, virtualID ) ;
				}
			});
			
		} else if( "reviewEx".equals(type) ) {
			
			final String userID = social.uid;
			final String gameID = social.vid;
			final String virtualID = ActiveUser.getDID();
			
			showType = "reviewEx";
			
			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promotion.libMercury.showNativeReviewPopup(userID, gameID, virtualID ) ;
				}
			});
			
		} else if( "moreGames".equals(type) ) {

			// Unlike review, moreGames queues a handler before posting its popup to the UI thread.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			
			final String userID = social.uid;
			final String gameID = social.vid;
			final String virtualID = ActiveUser.getDID();
			
			showType = "moreGames";

			HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					promotion.libMercury.showMoregamesPopup(userID, gameID, virtualID ) ;
				}
			});
		} else if( "offerwall".equals(type) ) {
			
			// Offerwall gets only additionalInfo; showType is not changed here, and FnOfferwallCB
			// reports type offerwall itself when it pops this handler.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, pHandler);
			try {
				pArgument.getString("queryData");
			} catch( Exception e ) {
				e.printStackTrace();
			}
			
			promotion.libOfferwall.showEx(additionalInfo);
		} else {
			callType = null;
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
		

		return new C2SModuleError();
    }  
    
	public static C2SModuleError Acquisition(String pJson) {
		C2SModuleArgument pArgument = null ;
    	if(pJson != null && pJson.isEmpty() == false) {
			try {
				pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
			} catch( Exception e ) {
				return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
			}
    	}
    	return C2SModulePromotion.Acquisition( pArgument, null ) ;
	}
	
	public static C2SModuleError Acquisition(String pJson, C2SModuleCompletionHandler pHandler) {
		C2SModuleArgument pArgument = null ;
    	if(pJson != null && pJson.isEmpty() == false) {
			try {
				pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
			} catch( Exception e ) {
				return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
			}
    	}
		return C2SModulePromotion.Acquisition( pArgument, pHandler ) ;
	}
	
	public static C2SModuleError Acquisition(C2SModuleArgument pArgument) {
		return Acquisition(pArgument, null);
	}
	
	/**
	 * Handles sharing and invitation requests by type. linkShare and qrcodeShare start a share
	 * chooser at once and need no login or handler, qrcodeSave reports NotSupported, senderInfo
	 * fetches the inviter's vid, and any other type, including none, fetches invitation data. Only
	 * the last two require social.vid and use the completion queue.
	 */
	public static C2SModuleError Acquisition(C2SModuleArgument pArgument, C2SModuleCompletionHandler pHandler) {
		if(pArgument == null){
			pArgument = new C2SModuleArgument();
		}
		String type = pArgument.getString("type");

		if( "linkShare".equals(type) ) {
			Object url			= pArgument.getObject("url") ;
			// An empty or absent url returns InvalidArg before anything is shared.
			if( TextUtils.isEmpty((String)url) ) {
				return new C2SModuleError( "invite link url is missing", C2SModuleError.Code.InvalidArg) ;
			}
			
			// Adds st=11 to the query, so a url ending in ?x=1 becomes ?x=1&st=11; with message
			// Join, the shared text is Join, a newline, then that url.
			Uri uri	= Uri.parse((String)url);
			if(uri != null){
				url = uri
						.buildUpon()
						.appendQueryParameter("st", ""+11)
						.toString();
			}
			String title		= pArgument.getString("title");
			String message		= pArgument.getString("message");
			
			StringBuffer buf = new StringBuffer();
			
			if(!TextUtils.isEmpty(message)){
				buf.append(message);
				buf.append("\n");
			}
			buf.append(url);
			
			String linkUrl = buf.toString();

			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			if(!TextUtils.isEmpty(title)){
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
			}
			intent.putExtra(Intent.EXTRA_TEXT, linkUrl);
			intent.setType("text/plain");
			// Failures to start the chooser are ignored, and the method still reports success.
			try {
				HiveActivity.INSTANCE.getRecentActivity().startActivity(Intent.createChooser(intent, "Share"));
			} catch( Exception e ) {}
			
			return new C2SModuleError() ;
			
		} else if( "qrcodeShare".equals(type) ) {	
			
			
			// data is a hex string of image bytes; hexToByteArray turns it into bytes, padding an
			// odd length with a leading 0.
			String  qrcodeHex = pArgument.getString("data");
			byte[] qrcodeImg = hexToByteArray(qrcodeHex);
			
			

			if( TextUtils.isEmpty(qrcodeHex) ) {
				return new C2SModuleError( "qrcode data is missing", C2SModuleError.Code.InvalidArg) ;
			}
			
			File file;
			FileOutputStream output;
			// The PNG is written under a fixed name in the app cache directory, and any earlier
			// file is deleted first, so each share replaces the last image.
			String fileName = "hive_qrshare_temp.png";

			try {
				Context context = HiveActivity.INSTANCE.getRecentActivity().getApplicationContext();

				file = new File(context.getCacheDir(), fileName);
				if (file.exists()) {
					file.delete();
				}

				output = new FileOutputStream(file);
				// Re-encodes the bytes as PNG at quality 100; if they cannot be decoded, the
				// resulting exception is caught below and reported as FailOperation.
				Bitmap bitmap = BitmapFactory.decodeByteArray(qrcodeImg, 0, qrcodeImg.length);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.close();

				Uri uri;
				// From API 24 a file must be shared through a FileProvider content Uri, here with
				// the app id plus .provider as authority; older versions use a plain file Uri.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					uri = FileProvider.getUriForFile(context, Configuration.INSTANCE.getAppId() + ".provider", file);
				}else{
					uri = Uri.fromFile(file);
				}

				Intent shareInfoIntent = new Intent(Intent.ACTION_SEND);
				shareInfoIntent.setType("image/*");

				String title			= pArgument.getString("title");
				String message			= pArgument.getString("message");

				if(!TextUtils.isEmpty(title)){
					shareInfoIntent.putExtra(Intent.EXTRA_SUBJECT ,  title);
				}
				if(!TextUtils.isEmpty(message)){
					shareInfoIntent.putExtra(Intent.EXTRA_TEXT ,  message);
				}
				shareInfoIntent.putExtra(Intent.EXTRA_STREAM ,  uri);

				 HiveActivity.INSTANCE.getRecentActivity().startActivity(Intent.createChooser(shareInfoIntent, "Share"));
			} catch (Exception e) {
				e.printStackTrace();
				return new C2SModuleError( "qrcode share fail.", C2SModuleError.Code.FailOperation) ;
			}
			return new C2SModuleError();
			
		} else if( "qrcodeSave".equals(type) ) {
			return new C2SModuleError( "Not Supported API.", C2SModuleError.Code.NotSupported) ;
		} else if( "senderInfo".equals(type) ) {
			// Login is checked after the default handler is made; each listener call pops once,
			// and on failure senderVid is an empty string and the error is ServerResponseFail.
			if(pHandler == null){
				pHandler = new C2SModuleCompletionHandler() {
					@Override
					public void onComplete(@Nullable C2SModuleArgument arg, @Nullable C2SModuleError error) {
						delegate.C2SModuleResult( C2SModuleApi.PromotionAcquisition, arg, error ) ;
					}
				} ;
			}

			if( social.vid == null ) {
				return new C2SModuleError( "virtual id is missing", C2SModuleError.Code.NeedLogin) ;
			}

			completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, pHandler);
			PromotionImpl.INSTANCE.getAppInvitationSenderInfo(new Promotion.AppInvitationSenderInfoListener() {
				@Override
				public void onAppInvitationSenderInfo(@NonNull ResultAPI result, @Nullable Promotion.AppInvitationSenderInfo data) {
					if(result.getCode() == ResultAPI.Code.Success && data != null){
						C2SModuleArgument resultInfo = new C2SModuleArgument();
						resultInfo.put("senderVid", data.getSenderVid());

						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, resultInfo, null);
					}else{
						C2SModuleArgument resultInfo = new C2SModuleArgument();
						resultInfo.put("senderVid", "");

						completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, resultInfo,
								new C2SModuleError(result.getErrorMessage() + "(" + result.getErrorCode() + ")",
								C2SModuleError.Code.ServerResponseFail));

					}
				}
			});
			return new C2SModuleError() ;
		}
		
		// Default path for invitation data, with its own default handler and login check.
		if(pHandler == null){
			pHandler = new C2SModuleCompletionHandler() {
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult( C2SModuleApi.PromotionAcquisition, arg, error ) ;
				}
			} ;
		}
		
		if( social.vid == null ) {
			return new C2SModuleError( "virtual id is missing", C2SModuleError.Code.NeedLogin) ;
		}
		
		String additionalInfo = "";
		// With useHivePromotion the additional info comes from PromotionImpl; otherwise the
		// caller's additionalInfo, or an empty string, is stored in PromotionImpl before the
		// request.
		if(social.useHivePromotion){
			additionalInfo = PromotionImpl.getAdditionalInfo();
		}else {
			additionalInfo = pArgument.getString("additionalInfo");
			if(TextUtils.isEmpty(additionalInfo)){
				additionalInfo = "";
			}
			PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
		}

		try {
			new JSONObject(additionalInfo).toString();
		} catch (JSONException e) {}

		// The handler is queued before the request so the listener's pop finds it.
		completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, pHandler);
		PromotionImpl.INSTANCE.getAppInvitationData(new Promotion.AppInvitationDataListener() {
			@Override
			public void onAppInvitationData(@NotNull ResultAPI result,@org.jetbrains.annotations.Nullable Promotion.AppInvitationData data) {
				if(result.getCode() == ResultAPI.Code.Success && data != null){

					C2SModuleArgument resultInfo = new C2SModuleArgument();

					resultInfo.put("inviteCommonLink", data.getInviteCommonLink());
					resultInfo.put("inviteHivemsgLink", data.getInviteHivemsgLink());

					// The qrcode bytes are sent as lowercase hex, or as null when they are absent
					// or empty.
					resultInfo.put("qrcode", byteArrayToHex(data.getQrcode()));

					//eachCampaigns
					LinkedList<C2SModuleArgument> eachCampain_list = new LinkedList<C2SModuleArgument>();
					// Each campaign's item JSON object is copied key by key into an argument; a
					// missing item becomes an empty string, and a JSON error stops the copy but
					// keeps the keys already copied.
					List<Promotion.AppInvitationCampaign> eachCampaigns = data.getEachCampaignList();
					for(Promotion.AppInvitationCampaign c : eachCampaigns){
						C2SModuleArgument eachCampaign = new C2SModuleArgument();
						eachCampaign.put("title", c.getTitle());
						eachCampaign.put("desc", c.getDescription());
						eachCampaign.put("imgURL", c.getImageUrl());
						eachCampaign.put("order", c.getOrder());

						C2SModuleArgument item = new C2SModuleArgument();
						JSONObject campaignItem = c.getItem();
						if (campaignItem != null) {
							@SuppressWarnings("unchecked")
							Iterator<String> keys = campaignItem.keys();
							try {
								while (keys.hasNext()) {
									String key = keys.next();
									item.put(key, campaignItem.get(key));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							eachCampaign.put("item", item);
						}else {
							eachCampaign.put("item","");
						}
						eachCampaign.put("count",c.getCount());
						eachCampaign.put("limit", c.getLimit());
						eachCampain_list.add(eachCampaign);
					}
					resultInfo.put("eachCampaigns", eachCampain_list);

					//stageCampaigns
					LinkedList<C2SModuleArgument> stageCampaign_list = new LinkedList<C2SModuleArgument>();
					// Stage campaigns are converted the same way as the each-campaign list.
					List<Promotion.AppInvitationCampaignStage> stageCampaigns = data.getStageCampaignList();
					for(Promotion.AppInvitationCampaignStage c : stageCampaigns){
						C2SModuleArgument stageCampaign = new C2SModuleArgument();
						stageCampaign.put("title", c.getTitle());
						stageCampaign.put("desc", c.getDescription());
						stageCampaign.put("imgURL", c.getImageUrl());
						stageCampaign.put("order", c.getOrder());
						C2SModuleArgument item = new C2SModuleArgument();
						JSONObject stageCampaignItem = c.getItem();
						if (stageCampaignItem != null) {
							@SuppressWarnings("unchecked")
							Iterator<String> keys = stageCampaignItem.keys();
							try {
								while (keys.hasNext()) {
									String key = keys.next();
									item.put(key, stageCampaignItem.get(key));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							stageCampaign.put("item", item);
						} else {
							stageCampaign.put("item", "");
						}
						stageCampaign.put("count", c.getCount());
						stageCampaign.put("limit", c.getLimit());
						stageCampaign_list.add(stageCampaign);
					}
					resultInfo.put("stageCampaigns", stageCampaign_list);

					completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, resultInfo, null);
				}else{
					// On failure the pop carries no argument, only a FailOperation error built
					// from the result's message and code.
					completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, null,
							new C2SModuleError(result.getErrorMessage() + "(" + result.getErrorCode() + ")",
							C2SModuleError.Code.FailOperation));
				}
			}
		});

		return new C2SModuleError();
	}

    public static C2SModuleError GetBannerInfo(String pJson ) {
        C2SModuleArgument pArgument = null ;
        if( pJson != null && pJson.isEmpty() == false ) {
            try {
                pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
            } catch( Exception e ) {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
            }
        }
        return C2SModulePromotion.GetBannerInfo( pArgument, null ) ;
    }

    public static C2SModuleError GetBannerInfo(String pJson, C2SModuleCompletionHandler pHandler ) {
        C2SModuleArgument pArgument = null ;
        if( pJson != null && pJson.isEmpty() == false ) {
            try {
                pArgument = gson.fromJson( pJson, C2SModuleArgument.class ) ;
            } catch( Exception e ) {
                return new C2SModuleError( e.getMessage(), C2SModuleError.Code.InvalidJsonFormat ) ;
            }
        }
        return C2SModulePromotion.GetBannerInfo( pArgument, pHandler ) ;
    }

    public static C2SModuleError GetBannerInfo(C2SModuleArgument pArgument ) {
        return GetBannerInfo( pArgument, null ) ;
    }

    /**
     * Requires a non-empty campaignType and bannerType, checked after the default handler is made;
     * there is no login check, and the handler is pushed before Mercury is asked.
     */
    public static C2SModuleError GetBannerInfo(C2SModuleArgument pArgument, C2SModuleCompletionHandler pHandler ) {

        if( pArgument == null ) {
            pArgument = new C2SModuleArgument() ;
        }

        if( pHandler == null ) {
            pHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument result, C2SModuleError error) {
                    delegate.C2SModuleResult( C2SModuleApi.PromotionGetBannerInfo, result, error ) ;
                }
            } ;
        }

        String campaignType = pArgument.getString("campaignType");
        String bannerType = pArgument.getString("bannerType");

        if( TextUtils.isEmpty(campaignType) ) {
            return new C2SModuleError( "CampaignType is missing", C2SModuleError.Code.InvalidArg) ;
        }

        if( TextUtils.isEmpty(bannerType) ) {
            return new C2SModuleError( "bannerType is missing", C2SModuleError.Code.InvalidArg) ;
        }


        completionHandlerList.Push(C2SModuleApi.PromotionGetBannerInfo, pHandler);

        promotion.libMercury.getBannerInfo(campaignType, bannerType, new Mercury.MercuryCBWithData() {

            @Override
            public void mercuryCallBackWithData(int code, String strJson) {

                // On code 0 the bannerinfo field of the reply is returned as a string; a reply
                // that is not JSON or lacks bannerinfo pops a FailOperation error that still
                // carries both types, as does any non-zero code.
                if( code == 0 ) {
                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.put("campaignType", campaignType);
                    argument.put("bannerType", bannerType);


                    try {
                        JSONObject jsObject = new JSONObject( strJson ) ;
                        argument.put("data", jsObject.getString("bannerinfo"));

                        completionHandlerList.Pop(C2SModuleApi.PromotionGetBannerInfo, argument, null);

                    } catch( JSONException e ) {
                        e.printStackTrace();

                        C2SModuleError error = new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation);
                        completionHandlerList.Pop(C2SModuleApi.PromotionGetBannerInfo, argument, error);
                    }
                } else {
                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.put("campaignType", campaignType);
                    argument.put("bannerType", bannerType);
                    C2SModuleError error = new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation);
                    completionHandlerList.Pop(C2SModuleApi.PromotionGetBannerInfo, argument, error);
                }
            }
        });

        return new C2SModuleError();
    }


	/**
	 * Two hex digits make one byte, high digit first; an odd length is padded with a leading 0, so
	 * abc gives bytes 0x0a and 0xbc. Null or empty input returns null.
	 */
	static byte[] hexToByteArray(String hex) {
	    if(hex == null || hex.length() == 0){
	        return null;
	    }

	    if(hex.length() % 2 != 0){
	        hex = "0"+hex;
	    }

	    try {

	        byte[] ba = new byte[hex.length() / 2];
	        for (int i = 0; i < hex.length(); i++){
	            // i is advanced once inside the expression and once by the loop, so each pass
	            // consumes a pair of digits and i/2 indexes the byte.
	            ba[i/2] = (byte) ((Character.digit(hex.charAt(i++), 16) << 4) + Character.digit(hex.charAt(i), 16));
	        }
	        return ba;
	    }
	    catch (Exception pe) {

	        return null;
	    }
	}

	/**
	 * Masks each byte to 0..255 and keeps the last two digits of a 0-prefixed hex string, so -1
	 * gives ff and 5 gives 05; null or empty input returns null.
	 */
	static String byteArrayToHex(byte[] ba) {
	    if (ba == null || ba.length == 0) {
	        return null;
	    }

	    StringBuffer sb = new StringBuffer(ba.length * 2);
	    String hexNumber;
	    for (int x = 0; x < ba.length; x++) {
	        hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
	        sb.append(hexNumber.substring(hexNumber.length() - 2));
	    }
	    return sb.toString();
	}

	/**
	 * The lifecycle hooks below take no action for this module.
	 */
	@Override
	public void onStartInternal() {
	}

	@Override
	public void onRestartInternal() {
	}

	@Override
	public void onResumeInternal() {
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
	}

	@Override
	public void onPauseInternal() {
	}

	@Override
	public void onStopInternal() {
	}

	@Override
	public void onDestroyInternal() {
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
