package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Logger;
import com.galvivo.impl.Provider.ProviderAppleImpl;
import com.galvivo.impl.Provider.ProviderFacebookImpl;
import com.galvivo.impl.Provider.ProviderGoogleImpl;
import com.galvivo.impl.Provider.ProviderHiveImpl;
import com.galvivo.impl.Provider.ProviderQQImpl;
import com.galvivo.impl.Provider.ProviderVKImpl;
import com.galvivo.impl.Provider.ProviderWeChatImpl;
import com.galvivo.impl.Provider.ProviderWeiboImpl;

import java.util.HashMap;
import java.util.List;

public abstract class ProviderImpl {
    // Auth Type Hive, Facebook, Google, QQ, Weibo, VK, WeChat, Apple
    protected AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
    // 인증 Provider 구현 인스턴스 map
    private static HashMap<AuthV4.ProviderType, ProviderImpl> providerMap = new HashMap<AuthV4.ProviderType, ProviderImpl>();
    // Provider complete 콜백용
    protected static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    // 로그인 여부
    protected boolean isLoggedIn = false;



    /**
     * @brief Provider 생성자. 인스턴스를 생성한 다음 Provider 타입에 구현 인스턴스를 map에 넣는다
     * @param authType : Hive, Facebook, Google, QQ, Weibo, VK, WeChat, Apple
     */
    protected ProviderImpl(AuthV4.ProviderType authType) {
        // The type must be set before the put, since it is the map key; a second instance of the
        // same type replaces the first in the registry.
        this.providerInfo.providerType = authType;
        // Registering from the constructor means an instance that is only partly built can already
        // be seen through the map, before the subclass constructor has run.
        providerMap.put(this.providerInfo.providerType, this);
    }

    /**
     * @brief Provider 인스턴스 생성 메소드
     * @param providerType : Hive, Facebook, Google, QQ, Weibo, VK, WeChat, Apple
     * @return 프로바이더 인스턴스
     */
    public static ProviderImpl getInstance(AuthV4.ProviderType providerType) {
        // Stays null for any type that has no case below, and callers treat null as an invalid
        // provider type.
        ProviderImpl instance = null;

        // A null providerType throws NullPointerException here, because switch on an enum
        // dereferences the value.
        switch (providerType) {
            case HIVE:
                instance = ProviderHiveImpl.getInstance();
                break;
            case FACEBOOK:
                instance = ProviderFacebookImpl.getInstance();
                break;
            case GOOGLE:
                instance = ProviderGoogleImpl.getInstance();
                break;
            case QQ:
                instance = ProviderQQImpl.getInstance();
                break;
            case WEIBO:
                instance = ProviderWeiboImpl.getInstance();
                break;
            case VK:
                instance = ProviderVKImpl.getInstance();
                break;
            case WECHAT:
                instance = ProviderWeChatImpl.getInstance();
                break;
            case APPLE:
                instance = ProviderAppleImpl.getInstance();
                break;
        }

        return instance;
    }

    /**
     * @brief Provider 상태가 변경되면 해당하는 리스너에 콜백
     */
    protected void notifyChangedProviderInfo() {
        // Checked without a lock; the listener is read twice, so a change from another thread
        // between the check and the call could race.
        if (AuthV4Impl.checkProviderListener != null) {
            AuthV4Impl.checkProviderListener.onDeviceProviderInfo(new ResultAPI(), this.providerInfo);
        }
    }

    /**
     * @brief Provider 상태 체크 리스너가 설정되어 있는지 여부
     * @return 설정되어 있으면 true, 아니면 false
     */
    protected boolean isSetCheckProviderListener() { return (AuthV4Impl.checkProviderListener != null); }

    /**
     * @brief Provider 로그인 콜백 리스너
     */
    public interface ProviderLoginListener {
        /**
         * @param result 결과 코드
         */
        void onProviderLoginListener(ResultAPI result);
    }

    /**
     * @brief Provider 로그아웃 콜백 리스너
     */
    public interface ProviderLogoutListener {
        /**
         * @param result 결과 코드
         */
        void onProviderLogoutListener(ResultAPI result);
    }

    /**
     * @brief 프로바이더 프로필을 업로드하는 메소드
     */
    protected abstract void uploadProfile();

    /**
     * @brief 프로바이더 프로필을 업로드하는 메소드
     */
    protected abstract void uploadProfile(final ProviderUploadProfileListener listener);

    /**
     * @brief 프로바이더의 프로필을 업로드하는 메소드 리스너
     */
    public interface ProviderUploadProfileListener {
        /**
         * @param result 결과 코드
         */
        void onProviderUploadProfileListener(ResultAPI result);
    }

    /**
     * @brief 프로바이더 친구 목록 요청에 대한 콜백 인터페이스
     */
    public interface ProviderFriendsListener {
        /**
         * @brief 프로바이더 친구 목록 요청에 대한 콜백 인터페이스
         * @param result 친구 목록과 함께 결과 정보가 넘어온다.
         * @param friends 친구 목록
         */
        void onProviderFriendsListener(ResultAPI result, List<String> friends);
    };

    /**
     * @brief 프로바이더의 친구 목록을 가져오는 메소드
     * @param listener 콜백 리스너
     */
    protected abstract void getFriends(ProviderFriendsListener listener);

    /**
     * @brief 프로바이더의 로그인 상태 정보를 반환하는 메소드
     * @return 로그인 상태
     */
    public boolean isLoggedIn() { return this.isLoggedIn; }

    /**
     * @brief 마이 프로바이더 정보를 반환하는 메소드
     * @return 프로바이더 정보를 리턴
     */
    public AuthV4.ProviderInfo getMyProviderInfo() { return this.providerInfo; }

    /**
     * @brief 마이 프로바이더 타입을 반환하는 메소드
     * @return 프로바이더 타입을 리턴
     */
    public AuthV4.ProviderType getMyType() { return this.providerInfo.providerType; }

    /**
     * @brief 프로바이더 유저 아이디를 가져오는 메소드
     * @return 프로바이더의 유저아이디
     */
    public String getUserId() { return this.providerInfo.providerUserId; }

    /**
     * @brief 프로바이더 유저 토큰을 가져오는 메소드
     * @return 프로바이더의 유저 토큰
     */
    public String getUserToken() { return null; }

    /**
     * @brief 프로바이더 앱 아이디를 가져오는 메소드
     * @return 프로바이더의 앱 아이디
     */
    public String getAppId() { return this.providerInfo.providerAppId; }

    /**
     * @Brief 메인 Activity 의 onCreate 를 등록된 모든 Provider 에 전달하는 메소드
     * @param savedInstanceState 상태 정보
     */
    public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The lifecycle forwarders iterate over the shared registry, so a provider hears Activity
        // events only once it has been instantiated. A provider built during the loop would modify
        // the HashMap and could throw ConcurrentModificationException.
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onCreate(savedInstanceState);
            }
        }
    }

    /**
     * @brief        Activity.onResume 를 Provider 들에게 알리는 메소드
     */
    public static void onActivityResumed(Activity activity) {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onResume();
            }
        }
    }

    /**
     * @brief        Activity.onSaveInstanceState 를 Provider 들에게 알리는 메소드
     * @param outState 출력 상태
     */
    public static void onActivitySaveInstanceState(Bundle outState) {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onSaveInstanceState(outState);
            }
        }
    }

    /**
     * @brief Activity.onStart 를 Provider 들에게 알리는 메소드
     */
    public static void onActivityStarted() {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onStart();
            }
        }
    }

    /**
     * @brief Activity.onStop 를 Provider 들에게 알리는 메소드
     */
    public static void onActivityStopped() {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onStop();
            }
        }
    }

    /**
     * @brief Activity.onDestroy 를 Provider 들에게 알리는 메소드
     */
    public static void onActivityDestroyed() {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onDestroy();
            }
        }
    }

    /**
     * @brief Activity.onResult 를 Provider 들에게 알리는 메소드
     * @param requestCode : request 코드
     * @param resultCode : result 코드
     * @param data : 결과 내용
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * @brief Activity.onNewIntent 를 Provider 들에게 알리는 메소드
     * @param intent : onNewIntent 인자
     */
    public static void onActivityNewIntent(Intent intent) {
        for(ProviderImpl providerImpl : ProviderImpl.providerMap.values())
        {
            if (providerImpl != null) {
                providerImpl.onNewIntent(intent);
            }
        }
    }

    /**
     * @brief Activity.onCreate 시 호출
     * @param savedInstanceState : Bundle savedInstance
     */
    protected void onCreate(Bundle savedInstanceState) { return; }

    /**
     * @brief Activity.onSaveInstanceState 시 호출
     * @param outState : Bundle outState
     */
    protected void onSaveInstanceState(Bundle outState) { return; }

    /**
     * @brief Activity.onStart 시 호출
     */
    protected void onStart() { return; }

    /**
     * @brief Activity.onResume 시 호출
     */
    protected void onResume() { return; }

    /**
     * @brief Activity.onStop 시 호출
     */
    protected void onStop() { return; }

    /**
     * @brief Activity.onDestroy 시 호출
     */
    protected void onDestroy() { return; }

    /**
     * @brief Activity.onActivityResult 시 호출
     * @param requestCode : 요청코드
     * @param resultCode : 결과코드
     * @param data : Intent data
     */
    protected void onResult(int requestCode, int resultCode, Intent data) { return; }

    /**
     * @brief Activity.onNewIntent 시 호출
     * @param intent : Intent intent
     */
    protected void onNewIntent(Intent intent) { return; }

    /**
     * @brief Provider 로그인
     * @param listener 결과 콜백 리스너
     */
    protected abstract void login(ProviderLoginListener listener);

    /**
     * @brief Provider 로그아웃
     * @param listener 결과 콜백 리스너
     */
    protected abstract void logout(ProviderLogoutListener listener);

    /**
     * @brief Provider 로그인 정적 메소드
     * @param providerType Hive, Facebook, Google, QQ, Weibo, VK, WeChat, Apple
     * @param listener 결과 콜백 리스너
     */
    public static void login(AuthV4.ProviderType providerType, final ProviderLoginListener listener) {
        // The registry is checked first so that an existing instance is reused; getInstance is
        // then the fallback that creates and registers one.
        ProviderImpl provider = ProviderImpl.providerMap.get(providerType);
        if (provider == null) {
            provider = ProviderImpl.getInstance(providerType);
        }

        // An unknown type gets a failure result on the main thread rather than a synchronous
        // callback, so callers always receive the result asynchronously.
        if (provider == null)
        {
            final String logMsg = "[login] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, logMsg);
            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg);

            // 결과를 메인 스레드로 전달시킨다
            toMainThread(result, listener);
        }
        else
        {
            // The provider's own callback may arrive on any thread; the wrapper re-posts it so the
            // caller's listener always runs on the main looper.
            provider.login(new ProviderLoginListener() {
                public void onProviderLoginListener(final ResultAPI result) {
                    // 결과를 메인 스레드로 전달시킨다.
                    toMainThread(result, listener);
                }
            });
        }
    }

    /**
     * @brief Provider 로그아웃 정적 메소드
     * @param providerType Hive, Facebook, Google, QQ, Weibo, VK, WeChat, Apple
     * @param listener 결과 콜백 리스너
     */
    public static void logout(AuthV4.ProviderType providerType, final ProviderLogoutListener listener) {
        // Same lookup order as login: the registry first, then creation through getInstance.
        ProviderImpl provider = ProviderImpl.providerMap.get(providerType);
        if (provider == null) {
            provider = ProviderImpl.getInstance(providerType);
        }

        if (provider == null)
        {
            final String logMsg = "[logout] this provider type is invalid. : " + providerType;
            Logger.w(AuthV4.TAG, logMsg);
            final ResultAPI result = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, logMsg );

            // 결과를 메인 스레드로 전달시킨다
            toMainThread(result, listener);
        }
        else
        {
            // 로그아웃
            provider.logout(new ProviderLogoutListener() {
                public void onProviderLogoutListener(final ResultAPI result) {
                    // 결과를 메인 스레드로 전달시킨다
                    toMainThread(result, listener);
                }
            });
        }
    }

    /**
     * Logs out of every enum type, which instantiates and registers each provider that was not yet
     * created. The per-provider results are discarded, and success is reported at once without
     * waiting for the asynchronous logouts to finish.
     */
    public static void allLogout(final ProviderLogoutListener listener) {

        // One exception stops the loop, so the providers after the failing type are skipped, but
        // success is still posted below.
        try {
            for (AuthV4.ProviderType type : AuthV4.ProviderType.values()) {
                ProviderImpl provider = ProviderImpl.getInstance(type);
                if (provider != null) {

                    // 로그아웃
                    provider.logout(new ProviderImpl.ProviderLogoutListener() {
                        public void onProviderLogoutListener(final ResultAPI result) {
                        }
                    });
                }
            }
        }
        catch(Exception ignore) {
            Logger.w(AuthV4.TAG, "ProviderImpl all logout exception: " + ignore.toString());
        }

        // This is always a success ResultAPI, even after an exception was caught above.
        toMainThread(new ResultAPI(), listener);
    }

    /**
     * @brief 프로바이더 결과를 핸들러로 메인스레드로 전달
     * @param result 결과 정보
     * @param loginListener 콜백 로그인 리스너
     */
    protected static void toMainThread(final ResultAPI result, final ProviderLoginListener loginListener) {
        toMainThread(result, loginListener, null);
    }

    /**
     * @brief 프로바이더 결과를 핸들러로 메인스레드로 전달
     * @param result 결과 정보
     * @param logoutListener 콜백 로그아웃 리스너
     */
    protected static void toMainThread(final ResultAPI result, final ProviderLogoutListener logoutListener) {
        toMainThread(result, null, logoutListener);
    }

    /**
     * @brief 프로바이더 결과를 핸들러로 메인스레드로 전달
     * @param result 결과 정보
     * @param loginListener 콜백 로그인 리스너
     * @param logoutListener 콜백 로그아웃 리스너
     */
    private static void toMainThread(final ResultAPI result, final ProviderLoginListener loginListener, final ProviderLogoutListener logoutListener) {
        // Posting to the main looper always defers the callback, even when this is called on the
        // main thread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                // Only one listener fires per call; the overloads pass null for the other, and if
                // both are non-null only the login listener runs.
                if (loginListener != null) {
                    loginListener.onProviderLoginListener(result);
                }
                else
                {
                    if (logoutListener != null) {
                        logoutListener.onProviderLogoutListener(result);
                    }
                }
            }
        });
    }
}
