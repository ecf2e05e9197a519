/*
 * Singleton helper that marks promotion engagement ready, logs network results and runs Play Games
 * Services (PGS) auto login. prepareAutoLoginForPGS checks the static enablePGSAutoLogin flag,
 * then any stored session through getPeppermintSessionType, then Google Play services and games v2
 * support. Only then does it fetch a player id on a new thread and exchange it for uid and session
 * values through the shared peppermint.asyncRequest, storing them with ModuleUtilManager.
 * pgsPlayerIdUpdate follows the same gates but re-sends the player id only when it differs from
 * the saved one. setEnablePGSAutoLogin(true) must run before either flow does any network work.
 */
package com.daldavel.peppermint.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daldavel.module.modulemanager.ModuleUtilManager;
import com.daldavel.peppermint.Peppermint;
import com.daldavel.peppermint.PeppermintCallback;
import com.daldavel.peppermint.PeppermintConstant;
import com.prilerex.hivecore.Configuration;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.SocialV4;
import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.auth.AuthImpl;
import com.galvivo.base.Property;
import com.galvivo.promotion.PromotionImpl;
import com.galvivo.social.SocialKeys;
import com.galvivo.social.provider.SocialV4ProviderAdapter;

import org.json.JSONObject;

public class PeppermintUtilManager {
    private static final String LOG_TAG = "PeppermintUtilManager";
    /**
     * Created eagerly when the class loads; getInstance returns this field.
     */
    public static PeppermintUtilManager peppermintUtilManager = new PeppermintUtilManager();
    /**
     * One Peppermint instance shared by requestUidSessionFromPlayerId and requestUpdatePlayerId
     * for their asyncRequest calls.
     */
    private static Peppermint peppermint = new Peppermint();
    /**
     * Starts false, so both PGS flows return early until setEnablePGSAutoLogin(true) is called;
     * being static, the value is shared by every caller.
     */
    private static boolean enablePGSAutoLogin = false;

    public static PeppermintUtilManager getInstance() {
        return peppermintUtilManager;
    }

    /**
     * Private so the only instance is the one in peppermintUtilManager.
     */
    private PeppermintUtilManager() {
    }

    // region HiveSCheme

    public void setEngagementForHiveScheme() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setEngagementForHiveScheme");
        // The registered listener drops every engagement event it receives; engagement is marked
        // ready only after it is set.
        PromotionImpl.INSTANCE.setEngagementListener(new Promotion.EngagementListener() {
            @Override
            public void onEngagement(@NonNull ResultAPI resultAPI, @NonNull Promotion.EngagementEventType type, @NonNull Promotion.EngagementEventState state, @Nullable JSONObject responseJsonData) {
                // no implement.
            }
        });
        PromotionImpl.INSTANCE.setEngagementReady(true);
    }
    // endregion

    // region Network common method.
    public void showLogWithJsonData(ResultAPI result, String methodName, JSONObject responseJsonData) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "showLogWithJsonData");
        // A null result logs nothing past the entry line, and an empty methodName returns early
        // even when JSON data was given.
        if (result != null) {
            if (TextUtils.isEmpty(methodName)) {
                return;
            }
            // Only Code.Success is logged as success; every other code is logged as fail.
            if (result.getCode() == ResultAPI.Code.Success) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + methodName + " success");
            } else {
                LoggerImpl.INSTANCE.i(LOG_TAG, "PeppermintPlugin " + methodName + " fail");
            }

            try {
                // An empty JSONObject still prints as "{}", which is not empty, so it is logged
                // too.
                if (responseJsonData != null && !TextUtils.isEmpty(responseJsonData.toString())) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, methodName + " responseJsonData : " + responseJsonData.toString());
                }
            } catch (Exception e) {
                // no implement
            }
        }
    }
    // endregion

    // region PGS auto login
    public String getPeppermintSessionType() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType");
        // Stays null when neither key has a value or when reading the properties throws.
        String type = null;

        try {
            String peppermintValue = Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getPEPPERMINT());
            String peppermintGuestKeyValue = Property.Companion.getINSTANCE().getValue(SocialKeys.INSTANCE.getPEPPERMINT_GUEST());

            // The guest key is checked first, so when both keys hold values the result is
            // "peppermint_guest".
            if (!TextUtils.isEmpty(peppermintGuestKeyValue)) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint_guest");
                type = "peppermint_guest";
            } else if (!TextUtils.isEmpty(peppermintValue)) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type peppermint");
                type = "peppermint";
            }

        } catch (Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType exception : " + e.toString());
        }

        // Callers treat null as no stored session; prepareAutoLoginForPGS goes on to the PGS
        // request only in that case.
        if (type == null) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "getPeppermintSessionType type is null");
        }
        return type;
    }

    /**
     * Builds a failure reply with type, error_code and error_msg but no loginType key; with a null
     * callback nothing is built.
     */
    public void failResponseForPGS(String loginType, int error_code, String msg, final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS");
        if (responseCallback == null) {
            return;
        }
        JSONObject jsonResponse = new JSONObject();
        // If a put throws, the error is logged and the callback still runs with the keys added so
        // far.
        try {
            jsonResponse.put("type", loginType);
            jsonResponse.put("error_code", error_code);
            jsonResponse.put("error_msg", msg);
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "failResponseForePGS exception : " + e.toString());
        }

        responseCallback.run(jsonResponse);
    }

    public void prepareAutoLoginForPGS(final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS on");
        // Disabled state answers with error_code 2000 and loginType "hive" without touching the
        // session or Google services.
        if (!enablePGSAutoLogin) {
            // pgs auto login disable setting state.
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin false");
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("type", "pgs/check_login");
                jsonResponse.put("error_code", 2000);
                jsonResponse.put("error_msg", "Not enable pgs auto login.");
                jsonResponse.put("loginType", "hive");
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS enablePGSAutoLogin exception : " + e.toString());
            }
            responseCallback.run(jsonResponse);
            return;
        }

        // An existing session stops the flow with error_code 2402 and no request is made.
        String sessionType = getPeppermintSessionType();
        if (sessionType != null) {
            // already exist session.
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exist.");
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("type", "pgs/check_login");
                jsonResponse.put("error_code", 2402);
                jsonResponse.put("error_msg", "Session is already exist.(" + sessionType + ")");
                // "peppermint" maps to "auto_hive" and anything else to "auto_guest"; for example
                // a stored guest key gives "peppermint_guest", which becomes "auto_guest".
                jsonResponse.put("loginType", sessionType.equals("peppermint") ? "auto_hive" : "auto_guest");

            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS existPeppermintKey exception : " + e.toString());
            }
            responseCallback.run(jsonResponse);
            return;
        }

        // PGS prepare
        if (SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGooglePlayServicesAvailable() && SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGamesV2()) {
            // The player id lookup and session request start on a new thread, so this method
            // returns without waiting for responseCallback in this branch.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestUidSessionFromPlayerId(new PeppermintCallback() {
                        @Override
                        public void run(JSONObject uidSessionJson) {
                            // uidSessionJson is null when requestUidSessionFromPlayerId fails; the
                            // put on the next lines then throws and the catch replies with
                            // error_code 2403.
                            if (uidSessionJson != null) {
                                // the response carries session credentials, so only the result code is logged
                                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS  callback json data : error_code " + uidSessionJson.optInt("error_code"));
                            }
                            JSONObject jsonResult = new JSONObject();
                            try {
                                // The caller receives uidSessionJson itself, with type and
                                // loginType added to the server's fields.
                                uidSessionJson.put("type", "pgs/check_login");
                                // error_code 0 means the server issued a session; a missing
                                // error_code makes getInt throw, which also ends in the 2403
                                // reply.
                                if (uidSessionJson.getInt("error_code") == 0) {
                                    // request success
                                    jsonResult.put("uid", uidSessionJson.getString("uid"));
                                    jsonResult.put("did", uidSessionJson.getString("did"));
                                    jsonResult.put("sessionkey", uidSessionJson.getString("sessionkey"));
                                    jsonResult.put("peppermint", uidSessionJson.getString("peppermint"));

                                    // The stored uid, session token and peppermint value persist
                                    // the new session; requestUpdatePlayerId later reads the
                                    // peppermint value back through ModuleUtilManager.getProperty.
                                    ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID(), uidSessionJson.getString("uid"));
                                    ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getUID_SESSION_TOKEN(), uidSessionJson.getString("sessionkey"));
                                    ModuleUtilManager.getInstance().setProperty(SocialKeys.INSTANCE.getPEPPERMINT(), uidSessionJson.getString("peppermint"));

                                    // On success loginType is "auto_hive"; any non-zero error_code
                                    // keeps the server's error fields and sets loginType
                                    // "hive_pgs".
                                    uidSessionJson.put("loginType", "auto_hive");
                                } else {
                                    // request fail
                                    uidSessionJson.put("loginType", "hive_pgs");
                                }

                                if (responseCallback != null) {
                                    responseCallback.run(uidSessionJson);
                                }
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS  exception : " + e.toString());
                                // A fresh object is built because uidSessionJson may be null or
                                // only partly filled when the exception hit.
                                JSONObject exceptionResult = new JSONObject();
                                try {
                                    exceptionResult.put("type", "pgs/check_login");
                                    exceptionResult.put("error_code", 2403);
                                    exceptionResult.put("error_msg", "Parsing error.");
                                    exceptionResult.put("loginType", "hive_pgs");
                                } catch (Exception e2) {
                                    // no implement.
                                }
                                if (responseCallback != null) {
                                    responseCallback.run(exceptionResult);
                                }
                                return;
                            }

                        }
                    });
                }
            }).start();
        } else {
            // google service is not available.
            LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable false or isGamesV2 false.");
            JSONObject jsonResponse = new JSONObject();
            try {
                jsonResponse.put("type", "pgs/check_login");
                jsonResponse.put("error_code", 2401);
                jsonResponse.put("error_msg", "Google service is not available.");
                jsonResponse.put("loginType", "hive");
            } catch (Exception e) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "prepareAutoLoginForPGS isGooglePlayServicesAvailable exception : " + e.toString());
            }
            responseCallback.run(jsonResponse);
        }
    }

    /**
     * Asks the Google provider for the player id, which arrives as a JSON string, adds appid and
     * did, and sends it as "aca_login_play_games_service". Every failure path passes null to
     * responseCallback.
     */
    private void requestUidSessionFromPlayerId(final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId");
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
            @Override
            public void onComplete(@NonNull ResultAPI resultAPI, @NonNull String result) {
                // Needs both a Success code and a non-empty result string before parsing.
                if (resultAPI.getCode() == ResultAPI.Code.Success && !TextUtils.isEmpty(result)) {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task success");
                    try {
                        // A result that is not valid JSON throws here and is reported as null to
                        // the callback.
                        JSONObject jsonRequest = new JSONObject(result);
                        jsonRequest.put("appid", Configuration.INSTANCE.getAppId());
                        jsonRequest.put("did", AuthImpl.INSTANCE.getDID());
                        peppermint.asyncRequest("aca_login_play_games_service", jsonRequest, responseCallback);
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task process exception");
                        responseCallback.run(null);
                    }
                } else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUidSessionFromPlayerId, task fail");
                    responseCallback.run(null);
                }
            }
        });
    }

    /**
     * Checks only Play services availability, not isGamesV2, unlike the two PGS flows; an
     * exception from the check counts as unavailable.
     */
    public boolean isPGSAvailable() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable");
        try {
            if (SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGooglePlayServicesAvailable()) {
                LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable true");
                return true;
            }
        } catch (Exception e) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable exception : " + e.toString());
        }
        LoggerImpl.INSTANCE.i(LOG_TAG, "isPGSAvailable isGooglePlayServicesAvailable false");
        return false;
    }

    /**
     * Has no callback; its only effect is the player id saved under PEPPERMINT_DATA_PGS_PLAYERID
     * when the server accepts it.
     */
    public void pgsPlayerIdUpdate() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate");
        // Like prepareAutoLoginForPGS, nothing happens until auto login has been enabled.
        if (!enablePGSAutoLogin) {
            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate enablePGSAutoLogin false");
            return;
        }
        if ((SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGooglePlayServicesAvailable()) && SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).isGamesV2()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestUpdatePlayerId(new PeppermintCallback() {
                        @Override
                        public void run(JSONObject responseJson) {
                            try {
                                if (responseJson != null) {
                                    LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate, callback json : " + responseJson.toString());
                                    // Only error_code 0 saves the returned google_player_id; other
                                    // codes leave the saved id unchanged, so the next update sends
                                    // the request again.
                                    if (responseJson.getInt("error_code") == 0) {
                                        String playerId = responseJson.getString("google_player_id");
                                        ModuleUtilManager.getInstance().setProperty(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID, playerId == null ? "" : playerId);
                                    }
                                }
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate exception : " + e.toString());
                            }
                        }
                    });
                }
            }).start();
        } else {
            LoggerImpl.INSTANCE.i(LOG_TAG, "pgsPlayerIdUpdate isGooglePlayServicesAvailable or isGamesV2 false");
        }
    }

    /**
     * Compares the current player id with the saved one and calls the server only when they
     * differ; responseCallback is never called when no request is sent.
     */
    private void requestUpdatePlayerId(final PeppermintCallback responseCallback) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId");
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.GOOGLE).requestPlayerId(new SocialV4ProviderAdapter.SocialV4RequestListener() {
            @Override
            public void onComplete(@NonNull ResultAPI resultAPI, @NonNull String result) {
                // Unlike requestUidSessionFromPlayerId, the ResultAPI code is not checked here; a
                // non-empty result alone lets parsing go ahead.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        String savedPlayerId = ModuleUtilManager.getInstance().getProperty(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID);
                        JSONObject jsonRequest = new JSONObject(result);
                        String currentPlayerId = jsonRequest.getString("google_player_id");
                        // An empty current id clears the saved id and returns without a request or
                        // a callback.
                        if (TextUtils.isEmpty(currentPlayerId)) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId current PGS PlayerId is empty");
                            ModuleUtilManager.getInstance().setProperty(PeppermintConstant.PEPPERMINT_DATA_PGS_PLAYERID, "");
                            return;
                        }
                        // A request goes out when nothing is saved or the id changed; for example
                        // saved "A" and current "B" sends it, while saved "A" and current "A"
                        // skips it.
                        if (savedPlayerId == null || (currentPlayerId != null && !currentPlayerId.equals(savedPlayerId))) {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId asyncRequest call.");
                            // If adding appid or peppermint fails, the error is logged and the
                            // request is still sent with the fields already present.
                            try {
                                jsonRequest.put("appid", Configuration.INSTANCE.getAppId());
                                jsonRequest.put("peppermint", ModuleUtilManager.getInstance().getProperty(SocialKeys.INSTANCE.getPEPPERMINT()));
                            } catch (Exception e) {
                                LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json exception : " + e.toString());
                            }
                            // When the server returns error_code 0, pgsPlayerIdUpdate saves the
                            // id, so a later call with the same id takes the skip branch.
                            peppermint.asyncRequest("aca_login_play_games_service_set", jsonRequest, responseCallback);
                        } else {
                            LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId savedPlayerId is not null and savedPlayerId equals currentPlayerId.");
                        }
                    } catch (Exception e) {
                        LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json parse exception : " + e.toString());
                    }
                } else {
                    LoggerImpl.INSTANCE.i(LOG_TAG, "requestUpdatePlayerId json is null.");
                }
            }
        });
    }

    public void setEnablePGSAutoLogin(boolean value) {
        LoggerImpl.INSTANCE.i(LOG_TAG, "setEnablePGSAutoLogin (" + value + ")");
        // Static, so the new value applies to every later call of both PGS flows.
        enablePGSAutoLogin = value;
    }

    public boolean getEnablePGSAutoLogin() {
        LoggerImpl.INSTANCE.i(LOG_TAG, "getEnablePGSAutoLogin (" + enablePGSAutoLogin + ")");
        // Returns the shared static flag that gates prepareAutoLoginForPGS and pgsPlayerIdUpdate.
        return enablePGSAutoLogin;
    }
    // endregion
}
