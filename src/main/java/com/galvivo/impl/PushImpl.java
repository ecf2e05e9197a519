/*
 * Registers the device for push and handles local and remote push settings. initialize asks the
 * server for a sender ID and merges it with the caller's extra IDs into a deduplicated, sorted
 * set. It compares that set and the stored token's age with what was saved before, then either
 * fetches a new FCM token on a background thread or hands the stored token to PushManager. Local
 * push calls go to PushManager. Remote push consent is read from or written to the server through
 * PushNetwork, and each success is stored in Property. The three public sender-ID fields are
 * shared state that initialize writes and its token thread reads.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.push.PushConfig;
import com.galvivo.impl.push.PushManager;
import com.galvivo.impl.push.PushNetwork;
import com.galvivo.impl.push.RemoteLogging;

import java.util.Arrays;
import java.util.HashSet;

public class PushImpl {
    // 싱글톤 처리
    private static final PushImpl pushImpl = new PushImpl();
    /**
     * Returns the single eagerly built instance; the private constructor means every caller shares
     * the same sender-ID fields.
     */
    public static PushImpl getInstance() {
        return pushImpl;
    }
    private PushImpl() {
    }



    /**
     * Sender ID from the last successful server response in initialize; null until then, and also
     * written to the "push.senderid" property.
     */
    public String senderID = null;
    /**
     * The caller's array as passed to initialize, held by reference; it may be null or empty.
     */
    public String[] extendedSenderIDs = null;
    /**
     * The deduplicated, sorted union of the extra IDs and the server ID; the token thread saves
     * this array once it gets a token.
     */
    public String[] uniqueSenderIDs = null;
    /**
     * @brief 푸쉬 서버에 자신의 디바이스 정보를 등록한다
     * @param senderIDs 추가로 등록할 SenderID 목록
     */
    public void initialize(final String[] senderIDs) {
        Logger.getCallMethodName(2);

        // Captured here because the server callback and the token thread below both use it after
        // initialize has returned.
        final Context context = Configuration.getContext();
        // 원격 로그 수집 및 전송
        RemoteLogging.getInstance().collectAndSendLog(HiveActivity.getRecentActivity());

        // Null or empty input is allowed; it is only logged, and the server's sender ID is then
        // used alone.
        if (senderIDs == null || senderIDs.length == 0) {
            Logger.i(Push.TAG, "No extend senderIds. This is not error.");
        }

        Logger.i(Push.TAG, "senderIds : " + Arrays.toString(senderIDs));
        // Push SenderID 를 설졍하고, PushNetwork 서버 요청 및 처리를 수행
        extendedSenderIDs = senderIDs;
        // All registration work happens in this response callback, so initialize returns before
        // any token is requested; a failed request is only logged.
        PushNetwork.getInstance().sender(
                new HttpClient.HttpRequestListener() {
                    public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse) {
                        if (!resultApi.isSuccess()) {
                            Logger.w(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.sender> failed : " + resultApi.toString());
                        } else {
                            final PushNetwork.ResponseSender responseSender = new PushNetwork.ResponseSender(httpClientResponse.content);
                            Logger.i(Push.TAG, "[PushNetwork::ResponseSender] " + responseSender.toString());

                            // 서버 요청과 응답 처리에 성공하였다면, 응답에서 넘어온 SenderID 를 설정값과 함께 영구적으로 저장
                            senderID = responseSender.sender;
                            // Properties are loaded on demand before the set and write, the same
                            // pattern getRemotePush and setRemotePush use.
                            if (!Property.getInstance().isLoaded()) {
                                Property.getInstance().loadProperties(Configuration.getContext());
                            }

                            // The sender ID is persisted even when empty, but an empty or null
                            // value stops the flow at the check below.
                            Property.getInstance().setValue("push.senderid", senderID);
                            Property.getInstance().writeProperties(Configuration.getContext());

                            if (!TextUtils.isEmpty(senderID)) {
                                try {
                                    // The stored FCM token; null or empty means there is no
                                    // earlier registration to reuse.
                                    String oldSenderID = Property.getInstance().getValue("push.regid_fcm");
                                    // A missing date defaults to "0", so expiredAt becomes
                                    // 1209600000 and any current time is past it, which forces a
                                    // new token; a non-numeric value throws and the outer catch
                                    // skips registration.
                                    final String reg_dt = Property.getInstance().getValue("push.fcm_registration_date", "0");

                                    final long reg_time = System.currentTimeMillis();
                                    // 토큰 유효 기간 2주
                                    final long expiredAt = Long.parseLong(reg_dt) + 1209600000L;
                                    Logger.i(Push.TAG, "time over : " + (reg_time - expiredAt));

                                    // Clearing the old token makes the empty-token test below
                                    // true, so an expired token is always replaced.
                                    if (reg_time >= expiredAt) {
                                        Logger.i(Push.TAG, "Token life over 2 weeks.");
                                        oldSenderID = null;
                                    }


                                    // The set saved after the last successful token fetch; it is
                                    // compared with the new set to detect changes.
                                    String[] oldSenderIDs = PushConfig.loadSenderIDs(context);
                                    String[] newSenderIDs = null;
                                    // The server ID goes last; for example, extras {"a","b"} with
                                    // server "s" give {"a","b","s"}.
                                    if (extendedSenderIDs != null && extendedSenderIDs.length != 0) {
                                        newSenderIDs = Arrays.copyOf(extendedSenderIDs, extendedSenderIDs.length + 1);
                                        newSenderIDs[newSenderIDs.length - 1] = senderID;
                                    } else {
                                        newSenderIDs = new String[]{senderID};
                                    }

                                    try {
                                        // The HashSet drops duplicates but loses order, which is
                                        // why the result is sorted next.
                                        uniqueSenderIDs = new HashSet<String>(Arrays.asList(newSenderIDs)).toArray(new String[0]);
                                        Logger.i(Push.TAG, "set unique SenderIDs : " + Arrays.toString(uniqueSenderIDs));
                                    }
                                    catch(Exception exception)
                                    {
                                        Logger.w(Push.TAG, "Wrong SenderIDs : " + exception.toString());
                                    }

                                    // Sorting makes the comparison independent of input order, and
                                    // the set is saved in this sorted form at the save step below.
                                    Arrays.sort(uniqueSenderIDs);

                                    Logger.i(Push.TAG, "registrationAccount - RegistrationId : " + oldSenderID);
                                    Logger.i(Push.TAG, "registrationAccount - old senderIDs : " + Arrays.toString(oldSenderIDs));
                                    Logger.i(Push.TAG, "registrationAccount - new senderIDs : " + Arrays.toString(uniqueSenderIDs));

                                    // True only when both arrays have the same length and the same
                                    // elements in order; a null saved set never equals the new
                                    // one.
                                    boolean isArraysEquals = Arrays.equals(uniqueSenderIDs, oldSenderIDs);
                                    Logger.i(Push.TAG, "registrationAccount - isArraysEquals : " + isArraysEquals);

                                    // A new token is requested when there is no valid stored token
                                    // or the sender set has changed; otherwise the stored token is
                                    // reused below.
                                    if ((TextUtils.isEmpty(oldSenderID) || !isArraysEquals) && uniqueSenderIDs.length != 0) {
                                        Logger.i(Push.TAG, "registrationAccount : regist");

                                        // Built before the thread starts; for example, {"a","s"}
                                        // becomes "a,s". The non-empty check above keeps
                                        // getFlatSenderIds from throwing.
                                        final String flatSenderIds = getFlatSenderIds(uniqueSenderIDs);
                                        // 토큰 요청은 별도 스레드에서 수행
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs off the calling thread because getToken
                                                // blocks; any exception from the Firebase calls is
                                                // logged, and the saved set and token are left as
                                                // they were.
                                                try {
                                                    FirebaseOptions options;
                                                    options = new FirebaseOptions.Builder()
                                                            .setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
                                                            .build();

                                                    FirebaseApp app = FirebaseApp.initializeApp(context, options, "hivesdkfcm");
                                                    // Asks for a token authorized for every sender in
                                                    // the comma-joined list, under the "FCM" scope.
                                                    String token = FirebaseInstanceId.getInstance(app).getToken(flatSenderIds, "FCM");

                                                    Logger.i(Push.TAG, "registration Account - FirebaseInstanceId token : " + token);
                                                    // The set is saved only after a token arrives, so a
                                                    // failed fetch leaves the old set in place and the
                                                    // next initialize sees a difference and tries again.
                                                    PushConfig.saveSenderIDs(context, uniqueSenderIDs);

                                                    PushManager.getInstance(context).fcmRegistered(token);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Logger.w(Push.TAG, "registration Account - failed to FirebaseInstanceId getToken. : " + e.toString());
                                                }
                                            }
                                        }).start();
                                    } else if (!TextUtils.isEmpty(oldSenderID)) {
                                        // Set unchanged and token still inside its 14 days: the
                                        // stored token is handed to PushManager again without a
                                        // network fetch.
                                        PushManager.getInstance(context).fcmRegistered(oldSenderID);
                                    }
                                } catch (Exception ignore) {
                                    // Any failure in parsing, merging or comparison is swallowed
                                    // here, so initialize reports nothing to its caller.
                                    ignore.printStackTrace();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * @brief PUSH 서버에 푸쉬를 받을 디바이스(클라이언트) 정보를 서버에 등록한다
     */
    public void registerToken() {
        Logger.getCallMethodName(2);
        // The response is parsed and logged only; there is no listener, so callers cannot learn
        // the outcome.
        PushNetwork.getInstance().token_reg(
                new HttpClient.HttpRequestListener() {
                    public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse) {
                        if (!resultApi.isSuccess()) {
                            Logger.w(Push.TAG, "[PushImpl::registerToken] <PushNetwork.token_reg> failed : " + resultApi.toString());
                        }
                        else {
                            final PushNetwork.ResponseTokenReg responseTokenReg = new PushNetwork.ResponseTokenReg(httpClientResponse.content);
                            Logger.i(Push.TAG, "[PushNetwork::ResponseSender] " + responseTokenReg.toString());
                        }
                    }
                });
    }

    /**
     * @brief 단말기에 로컬 푸쉬를 등록하는 메소드
     * @param localPush LocalPush 메시지
     */
    public void registerLocalPush(Push.LocalPush localPush, Push.LocalPushListener listener) {
        // Kept so the callback logs below carry the public API name.
        final String fApiName = Logger.getCallMethodName(2);

        final Context context = Configuration.getContext();
        // With no listener, nothing is registered at all, not even a valid local push.
        if (listener == null) {
            Logger.i(Push.TAG, "No PushRegisterListener.");
        }
        else if (localPush == null) {
            Logger.i(Push.TAG, "No LocalPush Data");
            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data");

            // 사용자 콜백 호출
            Logger.apiCallbackLog(Push.TAG, fApiName, result.toString());
            // Called synchronously on the caller's thread with the null localPush passed back.
            listener.onRegisterLocalPush(result, localPush);
        }
        else {
            // 로컬 푸쉬 정보를 JSON 으로 등록
            PushManager.getInstance(context).registerLocalpush(localPush.toJSON());

            // 사용자 콜백 호출
            Logger.apiCallbackLog(Push.TAG, fApiName, new ResultAPI().toString());
            // Success is reported right after the PushManager call; nothing from that call is
            // checked first.
            listener.onRegisterLocalPush(new ResultAPI(), localPush);
        }
    }

    /**
     * @brief 해당 ID 의 로컬 푸쉬를 등록 해제하는 메소드
     * @param queueKey 로컬 푸쉬 ID
     */
    public void unregisterLocalPush(int queueKey) {
        final Context context = Configuration.getContext();
        // Removes the local push queued under this key; no result is reported.
        PushManager.getInstance(context).unRegisterLocalpush(queueKey);
    }

    /**
     * @brief RemotePush 수신 여부를 서버에서 조회
     * @param listener 결과 콜백 리스너
     */
    public void getRemotePush(final Push.RemotePushListener listener) {
        final String fApiName = Logger.getCallMethodName(2);

        // Requires either the older auth init or the AuthV4 setup; otherwise it returns -7
        // PushNotInitialized, and only this branch checks for a null listener.
        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                listener.onPushToken(new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null);
            }
        }
        else {
            PushNetwork.getInstance().agree_v1_get(
                    new HttpClient.HttpRequestListener() {
                        public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse) {

                            if (!resultApi.isSuccess()) {
                                Logger.w(Push.TAG, "[PushImpl::getPushToken] <PushNetwork.agree_v1_get> failed : " + resultApi.toString());

                                // A transport failure becomes -98 PushNetworkError, with the
                                // response text as its message.
                                ResultAPI result = new ResultAPI(-98, ResultAPI.Code.PushNetworkError, httpClientResponse.toString());

                                // 사용자 콜백 호출
                                Logger.apiCallbackLog(Push.TAG, fApiName, result.toString());

                                listener.onPushToken(result, null);
                            } else {
                                final PushNetwork.ResponseAgreeV1Get responseAgreeV1Get = new PushNetwork.ResponseAgreeV1Get(httpClientResponse.content);
                                Logger.i(Push.TAG, "[PushNetwork::ResponseAgreeV1Get] " + responseAgreeV1Get.toString());

                                // Success needs both a parsed response and errno 0; anything else
                                // yields PushResponseFailGetRemotePush with no RemotePush.
                                if (!responseAgreeV1Get.responseFail && responseAgreeV1Get.errno == 0) {

                                    Boolean isAgreeNotice = responseAgreeV1Get.ad_push;
                                    Boolean isAgreeNight = responseAgreeV1Get.night_push;

                                    // RemotePush 수신여부 저장
                                    if (!Property.getInstance().isLoaded()) {
                                        Property.getInstance().loadProperties(Configuration.getContext());
                                    }

                                    // The server's consent flags are cached locally as
                                    // "true"/"false" strings under the two notice keys before the
                                    // caller is told.
                                    Property.getInstance().setValue("push.use_notice", Boolean.toString(isAgreeNotice));
                                    Property.getInstance().setValue("push.use_notice_night", Boolean.toString(isAgreeNight));
                                    Property.getInstance().writeProperties(Configuration.getContext());

                                    Push.RemotePush remotePush = new Push.RemotePush(isAgreeNotice, isAgreeNight);

                                    // 사용자 콜백 호출
                                    Logger.apiCallbackLog(Push.TAG, fApiName, new ResultAPI().toString());
                                    listener.onPushToken(new ResultAPI(), remotePush);
                                } else {

                                    ResultAPI result = new ResultAPI(ResultAPI.Code.PushResponseFailGetRemotePush, "");

                                    // 사용자 콜백 호출
                                    Logger.apiCallbackLog(Push.TAG, fApiName, result.toString());
                                    listener.onPushToken(result, null);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * @brief RemotePush 수신 여부를 서버에 설정
     * @param remotePush RemotePush 메시지
     * @param listener 결과 콜백 리스너
     */
    public void setRemotePush(final Push.RemotePush remotePush, final Push.RemotePushListener listener) {
        final String fApiName = Logger.getCallMethodName(2);
        // The same initialization gate as getRemotePush, returning -7 PushNotInitialized.
        if (!(AuthImpl.getInstance().getIsInitialize() || AuthV4Impl.getInstance().isSetup())) {
            if (listener != null) {
                listener.onPushToken(new ResultAPI(-7, ResultAPI.Code.PushNotInitialized, ""), null);
            }
        }
        else if (remotePush == null) {
            Logger.i(Push.TAG, "No pushToken");
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.PushInvalidParamRemotePush, "No pushToken");

            // 사용자 콜백 호출
            Logger.apiCallbackLog(Push.TAG, fApiName, result.toString());

            // A null remotePush is rejected before any network call, and the null is passed back
            // with PushInvalidParamRemotePush.
            listener.onPushToken(result, remotePush);
        }
        else {
            PushNetwork.getInstance().agree_v1_set(remotePush,
                    new HttpClient.HttpRequestListener() {
                        public void onHttpRequest(final ResultAPI resultApi, final HttpClient.HttpClientResponse httpClientResponse) {
                            if (!resultApi.isSuccess()) {
                                Logger.w(Push.TAG, "[PushImpl::setPushToken] <PushNetwork.agree_v1_set> failed : " + resultApi.toString());

                                ResultAPI result = new ResultAPI(-98, ResultAPI.Code.PushNetworkError, httpClientResponse.toString());

                                // 사용자 콜백 호출
                                Logger.apiCallbackLog(Push.TAG, fApiName, result.toString());

                                listener.onPushToken(result, remotePush);
                            } else {
                                final PushNetwork.ResponseAgreeV1Set responseAgreeV1Set = new PushNetwork.ResponseAgreeV1Set(httpClientResponse.content);
                                // On success the caller's own flags, not values read from the
                                // response, are stored, and only after the server has accepted
                                // them.
                                if (!responseAgreeV1Set.responseFail && responseAgreeV1Set.errno == 0) {
                                    Logger.i(Push.TAG, "[PushNetwork::ResponseSender] " + responseAgreeV1Set.toString());

                                    // RemotePush 수신여부 저장
                                    if (!Property.getInstance().isLoaded()) {
                                        Property.getInstance().loadProperties(Configuration.getContext());
                                    }

                                    Property.getInstance().setValue("push.use_notice", Boolean.toString(remotePush.isAgreeNotice));
                                    Property.getInstance().setValue("push.use_notice_night", Boolean.toString(remotePush.isAgreeNight));
                                    Property.getInstance().writeProperties(Configuration.getContext());

                                    // 사용자 콜백 호출
                                    Logger.apiCallbackLog(Push.TAG, fApiName, new ResultAPI().toString());
                                    listener.onPushToken(new ResultAPI(), remotePush);
                                } else {

                                    ResultAPI result = new ResultAPI(ResultAPI.Code.PushResponseFailSetRemotePush, "");

                                    // 사용자 콜백 호출
                                    Logger.apiCallbackLog(Push.TAG, fApiName, result.toString());
                                    listener.onPushToken(result, remotePush);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * The bundle may be real saved state or intent extras forwarded from onNewIntent; a non-empty
     * "bulk_id" sends a receipt confirmation whose failure is only logged.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            RemoteLogging.getInstance().setEnableLogging(activity, savedInstanceState);

            if (!TextUtils.isEmpty(savedInstanceState.getString("bulk_id"))) {
                // 푸쉬 수신 확인 요청
                PushNetwork.getInstance().confirm(savedInstanceState, new HttpClient.HttpRequestListener() {
                    public void onHttpRequest(ResultAPI resultApi, HttpClient.HttpClientResponse httpClientResponse) {
                        if (!resultApi.isSuccess()) {
                            Logger.w(Push.TAG, "[NotificationMessage::onCreate] <PushNetwork.configm> failed : " + resultApi.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Routes the new intent's extras through onCreate, so a push arriving while the Activity is
     * alive is confirmed the same way; a null intent is ignored.
     */
    public void onNewIntent(Activity activity, Intent intent) {
        Logger.i(Push.TAG, "onNewIntent : " + intent);
        if (intent != null) {
            onCreate(activity, intent.getExtras());
        }
    }

    public void onResume(Activity activity) {
        // The badge is cleared on every resume before PushManager is told.
        PushConfig.clearBadge(activity);
        PushManager.onResume();
    }

    public void onPause(Activity activity) {
        PushManager.onPause();
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * Joins IDs with commas and no spaces: {"a","b","c"} gives "a,b,c", and one ID gives itself;
     * null or empty input throws IllegalArgumentException.
     */
    static String getFlatSenderIds(String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }

        StringBuilder sb = new StringBuilder(senderIds[0]);

        for (int i = 1; i < senderIds.length; i++) {
            sb.append(',').append(senderIds[i]);
        }

        return sb.toString();
    }
}
