/*
 * Static entry points for Facebook features, each of which logs the call, fetches the adapter
 * registered for the FACEBOOK provider type and forwards the request to it. Replies come back
 * through the adapter's callbacks and are handed to the caller's listener, with adapter profiles
 * copied into ProfileFacebook and outgoing SocialFacebookMessage fields copied into the adapter's
 * message type. The return log is written when the adapter call returns, not when the listener is
 * invoked. No state is kept between calls.
 */
package com.galvivo;

import androidx.annotation.NonNull;

import com.galvivo.analytics.logger.LoggerImpl;
import com.galvivo.base.DataModel;
import com.galvivo.social.provider.SocialV4ProviderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook 을 사용하기 위한 인터페이스 정의
 */
public class SocialFacebook {
    /**
     * Tag passed to every call and return log written by the methods below.
     */
    public static final String TAG = SocialFacebook.class.getSimpleName();

    /**
     * Facebook 전송할 메시지 구조체
     */
    public static class SocialFacebookMessage extends DataModel {
        /**
         * 수신자 리스트
         */
        public String[] recipients;
        /**
         * 다이얼로그 타이틀
         */
        public String dialogTitle;
        /**
         * 메시지 본문
         */
        public String message;
        /**
         * 추가 데이터
         */
        public String data;
    }

    /**
     * Facebook 프로파일 구조체
     */
    public static class ProfileFacebook extends DataModel {
        /**
         * 유저 UID
         */
        public String uid = "";
        /**
         * 유저 이메일
         */
        public String email = "";
        /**
         * 유저 이름
         */
        public String username = "";
        /**
         * 유저 profile image url
         */
        public String profileImageUrl = "";

    }

    /**
     * Facebook 메시지 전송 후 리턴 요청 리스너
     */
    public interface SendMessageFacebookListener {
        /**
         * Receives the adapter's result unchanged after sendMessageFacebook.
         */
        void onSendMessageFacebook(ResultAPI result);
    }

    /**
     * Facebook 요청 전용 리스너
     */
    public interface SocialRequestListener {
        void onComplete(ResultAPI result, String param);
    }

    /**
     * Facebook 페이스북 전송 후 리턴 요청 리스너
     */
    public interface PostFacebookListener {
        /**
         * Receives the adapter's result unchanged after postFacebookWithContentURL.
         */
        void onPostFacebook(ResultAPI result);
    }

    /**
     * Facebook 프로파일 정보 요청 리스너
     */
    public interface ProfileListener {
        /**
         * Shared by getMyProfile and getFriends; the list holds one ProfileFacebook per profile
         * the adapter reported, in the adapter's order.
         */
        void onProfile(ResultAPI result, List<ProfileFacebook> friends);
    }

    /**
     * Facebook 초대장 다이얼로그 리턴 요청 리스너
     */
    public interface ShowInvitationDialogListener {
        /**
         * Called with the result and the list of sent entries exactly as the adapter supplied
         * them.
         */
        void onShowInvitationDialog(ResultAPI result, List<String> sentList);
    }

    /**
     * Facebook 본인 프로파일 정보를 요청한다.
     *
     * @param listener 콜백 리스너
     */
    public static void getMyProfile(final ProfileListener listener) {
        // Only the listener reference is logged, not any profile data.
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.FACEBOOK).getMyFacebookProfile(
                (result, resultList) -> {
                    // Each adapter profile is copied field by field into a new ProfileFacebook.
                    // For example, an adapter list of 3 profiles yields 3 entries in the same
                    // order, and an empty list reaches the listener as an empty list. The getter
                    // values replace the empty-string defaults as returned.
                    List<ProfileFacebook> _resultList = new ArrayList<>();
                    for (int i = 0; i < resultList.size(); i++) {
                        ProfileFacebook profile = new ProfileFacebook();
                        profile.uid = resultList.get(i).getUid();
                        profile.profileImageUrl = resultList.get(i).getProfileImageUrl();
                        profile.email = resultList.get(i).getEmail();
                        profile.username = resultList.get(i).getUsername();
                        _resultList.add(profile);
                    }
                    // The adapter's result is forwarded untouched together with the converted
                    // list.
                    listener.onProfile(result, _resultList);
                });
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * Facebook 친구 리스트를 요청한다.
     *
     * @param listener 콜백 리스너
     */
    public static void getFriends(final ProfileListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        // Same conversion as getMyProfile, but the adapter is asked for the friend list instead of
        // the own profile.
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.FACEBOOK).getFacebookFriends(
                (result, resultList) -> {
                    List<ProfileFacebook> _resultList = new ArrayList<>();
                    for (int i = 0; i < resultList.size(); i++) {
                        ProfileFacebook profile = new ProfileFacebook();
                        profile.uid = resultList.get(i).getUid();
                        profile.profileImageUrl = resultList.get(i).getProfileImageUrl();
                        profile.email = resultList.get(i).getEmail();
                        profile.username = resultList.get(i).getUsername();
                        _resultList.add(profile);
                    }
                    listener.onProfile(result, _resultList);
                });
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 페이스북 메시지를 전송한다.
     *
     * @param msg      전송할 메시지
     * @param listener 콜백 리스너
     */
    public static void sendMessageFacebook(SocialFacebookMessage msg, final SendMessageFacebookListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The four message fields are read directly from msg, so msg itself must not be null. They
        // are passed in the order recipients, dialog title, message, data.
        SocialV4ProviderAdapter.SocialV4FacebookMessage _msg = new SocialV4ProviderAdapter.SocialV4FacebookMessage
                (msg.recipients, msg.dialogTitle, msg.message, msg.data);
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.FACEBOOK)
                .sendMessageFacebook(_msg, result -> listener.onSendMessageFacebook(result));
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 페이스북 초대장 메시지를 전송한다.
     *
     * @param msg      전송할 메시지
     * @param listener 콜백 리스너
     */
    public static void showInvitationDialog(SocialFacebook.SocialFacebookMessage msg, final ShowInvitationDialogListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        // Uses the same message conversion as sendMessageFacebook, so both calls accept the same
        // SocialFacebookMessage.
        SocialV4ProviderAdapter.SocialV4FacebookMessage _msg = new SocialV4ProviderAdapter.SocialV4FacebookMessage
                (msg.recipients, msg.dialogTitle, msg.message, msg.data);
        // The callback passes both the result and the sent list straight through to the listener.
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.FACEBOOK)
                .showInvitationDialog(_msg, (result, sentList) -> listener.onShowInvitationDialog(result, sentList));
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * 특정 URL을 페이스북에 포스팅한다.
     *
     * @param url      링크
     * @param listener 콜백 리스너
     */
    public static void postFacebookWithContentURL(final String url, final PostFacebookListener listener) {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, String.format("listener = %s", listener));
        // The url is forwarded as given, with no checks made here.
        SocialV4ProviderAdapter.Companion.getInstance(SocialV4.ProviderType.FACEBOOK).postFacebookWithContentURL
                (url, result -> listener.onPostFacebook(result));
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "");
    }

    /**
     * Facebook 로그인 상태를 리턴한다.
     *
     * @return true = 로그인 상태, false = 로그아웃 상태
     */
    public static boolean isLogin() {
        LoggerImpl.INSTANCE.apiCalledLog(TAG, "");
        SocialV4ProviderAdapter provider = SocialV4ProviderAdapter.Companion
                .getInstance(SocialV4.ProviderType.FACEBOOK);
        // Starting at false makes a missing Facebook adapter report a logged-out state rather than
        // failing.
        boolean ret = false;
        if (provider != null) {
            ret = provider.isLogin();
        }
        // The boolean is logged as text before it is returned, so the log shows the exact answer
        // the caller received.
        LoggerImpl.INSTANCE.apiReturnLog(TAG, "" + ret);
        return ret;
    }
}
