package com.daldavel.module;

import java.util.HashMap;

/**
 * The SNS part of the social module (login, session and the hub's social calls), made by
 * C2SModuleSnsFactory. The static calls below are the engine's entry points: each parses its
 * JSON argument and runs the matching *Internal call of the current SNS; a call without a handler
 * reports to C2SModule.delegate under its api.
 */
public abstract class C2SModuleSns extends C2SModule {
    protected static final String TAG = "C2SModuleSns";

    /**
     * Per instance, separate from the static C2SModuleNetwork.isShowLog.
     */
    public boolean isShowLog = false;
    /** The session token of the last login. */
    protected String sessionToken = null;
    /** uid -> vid and vid -> uid learnt from hub answers; vid2uid is the lock of both. */
    protected final HashMap<String, String> uid2vid = new HashMap<>();
    protected final HashMap<String, String> vid2uid = new HashMap<>();
    protected int newMessageCount = 0;
    protected int newFriendCount = 0;
    protected int newRequestCount = 0;

    public interface C2SModuleSnsInitCompletionHandler {
        void onComplete(C2SModuleError error);
    }

    /**
     * Reports only an error, through its own handler type. It never reaches the api queues or the
     * delegate.
     */
    public abstract void Initialize(C2SModuleArgument argument, C2SModuleSnsInitCompletionHandler completionHandler);

    protected abstract C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError ConnectInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);

    /**
     * run receives the current sns as the receiver. A reference like C2SModuleSns::LoginInternal
     * therefore binds to whichever subclass sns holds at call time.
     */
    private interface InternalCall {
        C2SModuleError run(C2SModuleSns sns, C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler);
    }

    private static C2SModuleError call(final C2SModuleApi api, String strArg, C2SModuleCompletionHandler completionHandler, InternalCall internalCall) {
        C2SModuleArgument arg = null;
        // A null or empty text means no argument. Parsing is skipped, and the call later gets an
        // empty C2SModuleArgument.
        if (strArg != null && !strArg.isEmpty()) {
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return call(api, arg, completionHandler, internalCall);
    }

    private static C2SModuleError call(final C2SModuleApi api, C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler, InternalCall internalCall) {
        // Before sns is set, every call returns NeedInitialize at once, and neither handler nor
        // delegate is called.
        if (sns == null) {
            return new C2SModuleError("sns need initialize.", C2SModuleError.Code.NeedInitialize);
        }
        // Without a handler, the result goes to delegate under this api. delegate is read when the
        // result arrives, so a delegate set after the call still receives it.
        if (completionHandler == null) {
            completionHandler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error) {
                    delegate.C2SModuleResult(api, argument, error);
                }
            };
        }
        // Internal calls never see a null argument. What they return goes straight back to the
        // caller, while their result arrives separately through completionHandler.
        return internalCall.run(sns, arg == null ? new C2SModuleArgument() : arg, completionHandler);
    }

    /** Its result completes the pending SocialInitialize call. */
    public static C2SModuleError PGSLoginProc(String arg) { return call(C2SModuleApi.SocialInitialize, arg, null, C2SModuleSns::PGSLoginProcInternal); }
    /**
     * Neither overload takes a handler, so this result always goes to delegate.
     */
    public static C2SModuleError PGSLoginProc(C2SModuleArgument arg) { return call(C2SModuleApi.SocialInitialize, arg, null, C2SModuleSns::PGSLoginProcInternal); }

    /**
     * Each one-argument text form passes a null handler, so its result goes to delegate under the
     * call's api. This holds for every entry below.
     */
    public static C2SModuleError Session(String arg) { return Session(arg, null); }
    /**
     * The api here is the one the delegate sees. Each entry must pair its api with the matching
     * Internal call.
     */
    public static C2SModuleError Session(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSession, arg, handler, C2SModuleSns::SessionInternal); }
    /**
     * The C2SModuleArgument forms skip parsing; a null argument still becomes an empty map.
     */
    public static C2SModuleError Session(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSession, arg, handler, C2SModuleSns::SessionInternal); }

    public static C2SModuleError Connect(String arg) { return Connect(arg, null); }
    public static C2SModuleError Connect(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsConnect, arg, handler, C2SModuleSns::ConnectInternal); }
    public static C2SModuleError Connect(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsConnect, arg, handler, C2SModuleSns::ConnectInternal); }

    public static C2SModuleError Login(String arg) { return Login(arg, null); }
    public static C2SModuleError Login(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogin, arg, handler, C2SModuleSns::LoginInternal); }
    public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogin, arg, handler, C2SModuleSns::LoginInternal); }

    public static C2SModuleError Logout(String arg) { return Logout(arg, null); }
    public static C2SModuleError Logout(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogout, arg, handler, C2SModuleSns::LogoutInternal); }
    public static C2SModuleError Logout(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLogout, arg, handler, C2SModuleSns::LogoutInternal); }

    public static C2SModuleError Unregister(String arg) { return Unregister(arg, null); }
    public static C2SModuleError Unregister(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUnregister, arg, handler, C2SModuleSns::UnregisterInternal); }
    public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUnregister, arg, handler, C2SModuleSns::UnregisterInternal); }

    public static C2SModuleError User(String arg) { return User(arg, null); }
    public static C2SModuleError User(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUser, arg, handler, C2SModuleSns::UserInternal); }
    public static C2SModuleError User(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsUser, arg, handler, C2SModuleSns::UserInternal); }

    public static C2SModuleError Friends(String arg) { return Friends(arg, null); }
    public static C2SModuleError Friends(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsFriends, arg, handler, C2SModuleSns::FriendsInternal); }
    public static C2SModuleError Friends(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsFriends, arg, handler, C2SModuleSns::FriendsInternal); }

    public static C2SModuleError Message(String arg) { return Message(arg, null); }
    public static C2SModuleError Message(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsMessage, arg, handler, C2SModuleSns::MessageInternal); }
    public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsMessage, arg, handler, C2SModuleSns::MessageInternal); }

    public static C2SModuleError Post(String arg) { return Post(arg, null); }
    public static C2SModuleError Post(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPost, arg, handler, C2SModuleSns::PostInternal); }
    public static C2SModuleError Post(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsPost, arg, handler, C2SModuleSns::PostInternal); }

    public static C2SModuleError Show(String arg) { return Show(arg, null); }
    public static C2SModuleError Show(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsShow, arg, handler, C2SModuleSns::ShowInternal); }
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsShow, arg, handler, C2SModuleSns::ShowInternal); }

    public static C2SModuleError SaveData(String arg) { return SaveData(arg, null); }
    public static C2SModuleError SaveData(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSaveData, arg, handler, C2SModuleSns::SaveDataInternal); }
    public static C2SModuleError SaveData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsSaveData, arg, handler, C2SModuleSns::SaveDataInternal); }

    public static C2SModuleError LoadData(String arg) { return LoadData(arg, null); }
    public static C2SModuleError LoadData(String arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLoadData, arg, handler, C2SModuleSns::LoadDataInternal); }
    public static C2SModuleError LoadData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) { return call(C2SModuleApi.SnsLoadData, arg, handler, C2SModuleSns::LoadDataInternal); }
}
