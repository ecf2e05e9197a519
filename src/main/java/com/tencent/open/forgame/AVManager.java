/*
 * Manages one audio/video SDK context and one room for the app. Callers must set AppInfo, then
 * call startContext, then enterRoom. exitRoom and stopContext undo these and return the SDK's
 * code, or 1003 when no context exists. Room events from the SDK arrive on mRoomEventListener,
 * which stops the audio service on a failed entry or on exit and forwards results to the stored
 * EnterRoomCallback and RoomInfoListener.
 */
package com.tencent.open.forgame;

import android.content.Context;
import android.util.Log;

import com.tencent.av.channel.AVChannelManager;
import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoomMulti;
import com.tencent.av.sig.AuthBuffer;

public class AVManager
{
    /**
     * Created on the first getInstance under a class lock; the Context passed by that first call
     * is kept and later arguments are ignored.
     */
    private static AVManager sInstance = null;
    // 上下文
    private Context mContext = null;
    // AVSDK上下文
    AVContext mAVContext = null;

    // 进房间回调
    EnterRoomCallback mEnterRoomCallback = null;

    // 音视频信息变化监听器
    RoomInfoListener mRoomInfoListener = null;

    /**
     * Must be set before startContext and enterRoom, whose parameter builders read it without a
     * null check.
     */
    AppInfo mAppInfo = null;

    String mRoomID;

    private AVManager(Context ctx) {
        mContext = ctx;
    }


    public static AVManager getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (AVManager.class) {
            	if (sInstance == null) {
            		sInstance = new AVManager(ctx);
            	}
            }
        }
        return sInstance;
    }

    public AVContext getAVContext() {
        return mAVContext;
    }

    public void setAppInfo(AppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    //设置语音监听器
    public void setRoomInfoListener(RoomInfoListener listener) {
        mRoomInfoListener = listener;
    }

    // 获取音视频上下文启动参数
    private AVContext.StartParam getStartParams() {
        AVContext.StartParam param = new AVContext.StartParam();

        // sdkAppId must hold decimal text, so "12345" becomes 12345 and anything else makes
        // parseInt throw; appIdAt3rd keeps the string form.
        param.sdkAppId = Integer.parseInt(mAppInfo.sdkAppId);
        param.accountType = mAppInfo.accountType;
        param.appIdAt3rd = mAppInfo.sdkAppId;
        param.identifier = mAppInfo.identifier;

        param.engineCtrlType = 1;
        return param;
    }

    // 开启音视频上下文
    public void startContext(AVCallback callback) {

        int res = 0;

        AVChannelManager.setIMChannelType(1);

        // Created once and reused; stopContext does not clear it, so a later start reuses the same
        // instance.
        if (mAVContext == null) {
            mAVContext = AVContext.createInstance(mContext, false);
        }

        // If creation failed, report getSoExtractError when it is non-zero, otherwise 1101.
        if (mAVContext == null) {
            //尝试检查释放音视频上下文失败的错误码;
            if(AVContext.getSoExtractError() != 0) {
                res = AVContext.getSoExtractError();
            } else {
                res = 1101;
            }
        } else {
            mAVContext.setAppVersion(mAppInfo.appVersion);

            // On success the SDK itself calls back; the callback below fires only for local
            // failures.
            mAVContext.start(getStartParams(), null, callback);
        }

        Log.i("AVManager", "startContext|ret=" + res);
        if (res != 0) {
            // stop、start接口需要返回失败
            callback.onComplete(res, "internal error.");
        }
    }

    // 音视频上下文关闭
    public int stopContext() {
        // 1003 is returned when no context was ever created; otherwise the SDK's stop code is
        // returned.
        int ret = 1003;
        if (mAVContext != null) {
            ret = mAVContext.stop();
        }

        Log.i("AVManager", "stopContext|ret=" + ret);
        return ret;
    }

    // 进入房间
    public void enterRoom(String roomID, boolean enableMic, boolean enableSpeaker, EnterRoomCallback callback) {
        Log.i("AVManager", "enterRoom.");

        // Stored first so both the immediate error below and the later SDK completion reach this
        // callback.
        mEnterRoomCallback = callback;

        if (mAVContext == null) {
            Log.e("AVManager", "enterRoom| enter room faild, because of context not started.");
            if (mEnterRoomCallback != null) {
                // The same 1101 code startContext reports when no context could be created.
                mEnterRoomCallback.onEnterRoomComplete(1101, "context not started.");
            }
            return;
        }

        // 开启语音服务
        mAVContext.getAudioCtrl().startTRAEService();
        // 进入房间
        mAVContext.enterRoom(mRoomEventListener, getEnterRoomParam(roomID, enableMic, enableSpeaker));
    }

    // 退出房间
    public int exitRoom() {
        int ret = 1003;
        if (mAVContext != null) {
            ret = mAVContext.exitRoom();
        }

        Log.i("AVManager", "exitRoom|ret=" + ret);
        return ret;
    }

    // 音视频房间事件回调类
    private AVRoomMulti.EventListener mRoomEventListener = new AVRoomMulti.EventListener() {
        @Override
        public void onRoomDisconnect(int errCode, String errMsg) {
            if (mRoomInfoListener != null) {
                mRoomInfoListener.onRoomDisconnect(errCode, errMsg);
            }
        }

        @Override
        public void onEndpointsUpdateInfo(int eventid, String[] endpoints) {
            Log.i("AVManager", String.format("onEndpointsUpdateInfo|eventid=%d", eventid));
            if (mRoomInfoListener != null) {
                mRoomInfoListener.onEndpointsUpdateInfo(eventid, endpoints);
            }
        }

        @Override
        public void onEnterRoomComplete(int result, String reason) {
            Log.i("AVManager", "mRoomEventListener.onEnterRoomComplete| result = " + result + reason);
            // A non-zero result means entry failed, so the service started in enterRoom is stopped
            // before reporting.
            if (result != 0) {
                // 停止音视频服务
                mAVContext.getAudioCtrl().stopTRAEService();
            }
            if (mEnterRoomCallback != null) {
                mEnterRoomCallback.onEnterRoomComplete(result, reason);
            }
        }

        @Override
        public void onSemiAutoRecvCameraVideo(String[] strings) {

        }

        public void onSemiAutoRecvScreenVideo(String[] strings) {

        }

        public void onSemiAutoRecvMediaFileVideo(String[] strings) {

        }


        @Override
        public void onRoomEvent(int i, int i1, Object o) {

        }

        @Override
        public void onExitRoomComplete() {
            Log.i("AVManager", "mRoomEventListener.onExitRoomComplete");
            // 停止音视频服务
            mAVContext.getAudioCtrl().stopTRAEService();
            if (mRoomInfoListener != null) {
                mRoomInfoListener.onExitRoomComplete();
            }
        }

        @Override
        public void onPrivilegeDiffNotify(int i) {

        }

        public void onSwitchRoomComplete(int i, String s) {

        }

        public void onCameraSettingNotify(int i, int i1, int i2) {

        }

        @Override
        public void onDisableAudioIssue() {

        }

        @Override
        public void onHwStateChangeNotify(boolean b, boolean b1, boolean b2, String s) {

        }
    };


    // 获取进房间参数
    private AVRoomMulti.EnterParam getEnterRoomParam(String roomID, boolean enableMic, boolean enableSpeaker) {
        // The numeric fields are strings parsed here; roomID "42" becomes room 42, and non-numeric
        // text throws NumberFormatException.
        int sdkAppId = Integer.parseInt(mAppInfo.sdkAppId);
        int roomId = Integer.parseInt(roomID);
        int accountType = Integer.parseInt(mAppInfo.accountType);
        byte[] auth = AuthBuffer.getInstance().genAuthBuffer(sdkAppId, roomId, mAppInfo.identifier, accountType, mAppInfo.key,1800,-1);
        // Enters with role user, creating the room if absent, with mic and speaker as requested
        // and hardware encoding and decoding on.
        return new AVRoomMulti.EnterParam.Builder(Integer.parseInt(roomID))
                .auth(-1L, auth).avControlRole("user")
                .autoCreateRoom(true).videoRecvMode(0).
                        screenRecvMode(0).isEnableMic(enableMic).
                        isEnableSpeaker(enableSpeaker).isEnableHwEnc(true).isEnableHwDec(true).
                        build();
    }


    // 用户信息类
    public static class AppInfo {
        /**
         * All fields are plain strings; sdkAppId and accountType must hold integer text because
         * they are parsed before use, and key feeds the auth buffer.
         */
        public String appVersion;   // 应用版本号

        public String sdkAppId = null;
        public String accountType = null;
        public String identifier = null;
        public String key = null;

        public AppInfo() {

        }

    }

    // 房间信息回调接口
    public  interface RoomInfoListener {
        // 房间断开通知
        void onRoomDisconnect(int errCode, String errMsg);
        // 退出房间成功
        void onExitRoomComplete();
        // 房间成员音视频状态变化通知
        void onEndpointsUpdateInfo(int eventID, String[] userList);

    }

    //进房间回调
    public interface EnterRoomCallback
    {
        // 进入房间完成
        void onEnterRoomComplete(int result, String reason);
    }

}
