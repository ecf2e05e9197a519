/*
 * Turns local-push scheduling, cancellation and push-setting requests into calls on a shared Push
 * library object. Each public request accepts JSON text or a parsed C2SModuleArgument plus an
 * optional completion handler; the JSON overloads parse and forward to the argument overloads,
 * which do the work. Validation errors come back as the return value before anything changes,
 * while results go to the handler posted on the UI thread, or to the delegate when no handler is
 * given. The constructors fetch the Push instance into libPush, and initialize must run afterwards
 * to register the callback handler.
 */
package com.daldavel.module;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.push.Push;
import com.daldavel.module.push.PushCallback;
import com.galvivo.HiveActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class C2SModulePush extends C2SModule {

    /**
     * Null or empty text means no arguments and reaches the argument overload as null, where it
     * becomes an empty argument; text gson cannot parse returns InvalidJsonFormat carrying the
     * exception message, and nothing is scheduled.
     */
    public static C2SModuleError Register(String args){
        C2SModuleArgument _args = null;
        if (args != null && !args.isEmpty()) {
            try {
                _args = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                String msg = e.getMessage();
                return new C2SModuleError(msg, C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Register(_args);
    }

    public static C2SModuleError Register(String args, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument _args = null;
        if (args != null && !args.isEmpty()) {
            try {
                _args = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                String msg = e.getMessage();
                return new C2SModuleError(msg, C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Register(_args, completionHandler);
    }

    public static C2SModuleError Register(C2SModuleArgument args){
        return Register(args, null);
    }

    /**
     * Reads fields from args, copies them into a Bundle under the library's own key names and
     * schedules it through libPush; pushId and after are required and checked before any side
     * effect.
     */
    public static C2SModuleError Register(C2SModuleArgument args, final C2SModuleCompletionHandler completionHandler){
        if(args == null)
            args = new C2SModuleArgument();

        // Without a caller handler, results go to the delegate tagged PushRegister, so the caller
        // still receives the outcome.
        final C2SModuleCompletionHandler _completionHandler = completionHandler == null? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.PushRegister, args, error);
            }
        }: completionHandler;

        if(args.getObject("pushId") == null) {
            return new C2SModuleError("pushId is missing", C2SModuleError.Code.InvalidArg);
        }
        if(args.getObject("after") == null) {
            return new C2SModuleError("after is missing", C2SModuleError.Code.InvalidArg);
        }
        final C2SModuleArgument _args = args;
        // Argument keys and Bundle keys differ: pushId becomes noticeID, message becomes msg,
        // bigMessage becomes bigmsg, and bucketType and bucketSize become lowercase, so renaming
        // either side breaks the mapping.
        int noticeID = args.getInteger("pushId");
        long after = args.getLong("after");
        String title = args.getString("title");
        String msg = args.getString("message");
        String sound = args.getString("sound");
        String bigmsg = args.getString("bigMessage");
        String ticker = args.getString("ticker");
        String type = args.getString("type");
        String icon = args.getString("icon");
        String active = args.getString("active");
        String broadcastAction = args.getString("broadcastAction");
        int buckettype = args.getInteger("bucketType");
        int bucketsize = args.getInteger("bucketSize");
        String bigpicture = args.getString("bigPicture");
        int icon_color = args.getInteger("iconColor");


        Bundle extras = new Bundle();
        extras.putInt("noticeID", noticeID);
        extras.putString("title", title);
        extras.putString("msg", msg);
        extras.putString("bigmsg", bigmsg);
        extras.putString("ticker", ticker);
        extras.putString("type", type);
        extras.putString("icon", icon);
        extras.putString("sound", sound);
        extras.putString("active", active);
        extras.putLong("after", after);
        extras.putString("broadcastAction", broadcastAction);
        extras.putInt("buckettype", buckettype);
        extras.putInt("bucketsize", bucketsize);
        extras.putString("bigpicture", bigpicture);
        // iconColor is split into 8-bit channels and any alpha bits are dropped; for example
        // 0x336699 gives r=51, g=102, b=153 and is stored as the JSON text
        // {"r":51,"g":102,"b":153}.
        JSONObject json_icon_color = new JSONObject();
        int r = (icon_color&0x00FF0000)>>16;
        int g = (icon_color&0x0000FF00)>>8;
        int b = (icon_color&0x000000FF);
        try {
            json_icon_color.put("r", r);
            json_icon_color.put("g", g);
            json_icon_color.put("b", b);
        } catch (Exception e) {
            e.printStackTrace();
        }
        extras.putString("icon_color", json_icon_color.toString());

        push.libPush.registerLocalpush(extras);

        final C2SModuleCompletionHandler _hanlder = _completionHandler;
        // runOnUiThread runs the handler immediately when already on the UI thread, otherwise
        // later, so the handler may fire before or after this method returns; it echoes back the
        // original args.
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _hanlder.onComplete(_args, null);
            }
        });

        // A no-argument error is the success value, as marked in initialize.
        return new C2SModuleError();
    }

    public static C2SModuleError Unregister(String args){
        C2SModuleArgument _args = null;
        if (args != null && !args.isEmpty()) {
            try {
                _args = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                String msg = e.getMessage();
                return new C2SModuleError(msg, C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Unregister(_args, null);
    }

    public static C2SModuleError Unregister(String args, C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument _args = null;
        if (args != null && !args.isEmpty()) {
            try {
                _args = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                String msg = e.getMessage();
                return new C2SModuleError(msg, C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Unregister(_args, completionHandler);
    }

    public static C2SModuleError Unregister(C2SModuleArgument args){
        return Unregister(args, null);
    }

    /**
     * Accepts pushId as one number, a numeric string or an array of numbers, cancels each matching
     * local push, and reports the cancelled ids to the handler.
     */
    public static C2SModuleError Unregister(C2SModuleArgument args, final C2SModuleCompletionHandler completionHandler){
        if(args == null)
            args = new C2SModuleArgument();

        final C2SModuleCompletionHandler _completionHandler = completionHandler == null? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.PushUnregister, args, error);
            }
        }: completionHandler;

        // pushId is read twice: once as any object and once cast to an array; a scalar makes the
        // cast throw ClassCastException, which is logged and leaves pushIdList null, so the
        // single-id branch runs.
        Object pushId = null;
        try {
            pushId = args.getObject("pushId");
        } catch (ClassCastException e) {
            Log.d("Push", "Unregister pushId parse fail.");
        }
        Object[] pushIdList = null;
        int pushIdListLength = 0;
        try {
            pushIdList = (Object[]) args.getObject("pushId");
            pushIdListLength = (pushIdList != null ? pushIdList.length : 0);
        } catch (ClassCastException e) {
            Log.d("Push", "Unregister pushIdList parse fail.");
        }

        // Only when the key is absent are both reads null, giving InvalidArg.
        if(pushId == null && pushIdList == null) {
            return new C2SModuleError("idList is missing", C2SModuleError.Code.InvalidArg);
        }

        // A non-empty array takes this branch; an empty array falls to the single-id branch,
        // matches no scalar type there and returns "idList type is invalid".
        if(pushIdListLength > 0) {
            if(!(pushIdList instanceof Object[])) return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);

            // Double and Float ids are truncated to int, so [3.0, 7.0] cancels pushes 3 and 7.
            for(Object i: pushIdList) {
                if (i instanceof Double) {
                    push.libPush.unRegisterLocalpush(((Double) i).intValue());
                } else if(i instanceof Float) {
                    push.libPush.unRegisterLocalpush(((Float) i).intValue());
                } else {
                    push.libPush.unRegisterLocalpush((Integer) i);
                }
            }
            final Object[] idListArray = pushIdList;
            final C2SModuleCompletionHandler _hanlder = _completionHandler;
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The id list is converted again on the UI thread to build the reply, so the
                    // handler receives pushId as an ArrayList of Integer, here [3, 7].
                    ArrayList<Integer> _idList = new ArrayList<Integer>();
                    for (Object i : idListArray) {
                        if (i instanceof Double) {
                            _idList.add(((Double) i).intValue());
                        } else if (i instanceof Float) {
                            _idList.add(((Float) i).intValue());
                        } else {
                            _idList.add((Integer) i);
                        }
                    }
                    C2SModuleArgument _args = new C2SModuleArgument();
                    _args.put("pushId", _idList);
                    _hanlder.onComplete(_args, null);
                }
            });
        }else {
            // Single ids reply with pushId as a one-element Object array, unlike the ArrayList of
            // the array branch; for the string "12", push 12 is cancelled and the handler gets
            // {12}.
            if(pushId instanceof Integer){
                push.libPush.unRegisterLocalpush((Integer)pushId);
                final Object idList = pushId;
                final C2SModuleCompletionHandler _hanlder = _completionHandler;
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleArgument _args = new C2SModuleArgument();
                        _args.put("pushId", new Object[]{(int)(Integer)idList});
                        _hanlder.onComplete(_args, null);
                    }
                });
            }else if(pushId instanceof Double){
                push.libPush.unRegisterLocalpush(((Double)pushId).intValue());
                final Object idList = pushId;
                final C2SModuleCompletionHandler _hanlder = _completionHandler;
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleArgument _args = new C2SModuleArgument();
                        _args.put("pushId", new Object[]{((Double) idList).intValue()});
                        _hanlder.onComplete(_args, null);
                    }
                });
            }else if(pushId instanceof String){
                push.libPush.unRegisterLocalpush(Integer.parseInt((String) pushId));
                final Object idList = pushId;
                final C2SModuleCompletionHandler _hanlder = _completionHandler;
                HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        C2SModuleArgument _args = new C2SModuleArgument();
                        _args.put("pushId", new Object[]{Integer.parseInt((String) idList)});
                        _hanlder.onComplete(_args, null);
                    }
                });
            } else {
                return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
            }
        }

        return new C2SModuleError();
    }

    public static C2SModuleError Description(String args){
        C2SModuleArgument _args = null;
        if (args != null && !args.isEmpty()) {
            try {
                _args = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                String msg = e.getMessage();
                return new C2SModuleError(msg, C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Description(_args,null);
    }

    public static C2SModuleError Description(String args, final C2SModuleCompletionHandler completionHandler) {
        C2SModuleArgument _args = null;
        if (args != null && !args.isEmpty()) {
            try {
                _args = gson.fromJson(args, C2SModuleArgument.class);
            } catch (Exception e) {
                String msg = e.getMessage();
                return new C2SModuleError(msg, C2SModuleError.Code.InvalidJsonFormat);
            }
        }
        return Description(_args, completionHandler);
    }

    public static C2SModuleError Description(C2SModuleArgument args) {
        return Description(args, null);
    }

    /**
     * Applies any of the setting keys present in args to libPush, then writes every current value
     * plus the push token back into args and hands them to the handler.
     */
    public static C2SModuleError Description(C2SModuleArgument args, C2SModuleCompletionHandler completionHandler) {

        if (args == null)
            args = new C2SModuleArgument();

        final C2SModuleCompletionHandler _completionHandler;
        _completionHandler = completionHandler == null ? new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument args, C2SModuleError error) {
                delegate.C2SModuleResult(C2SModuleApi.PushDescription, args, error);
            }
        } : completionHandler;

        // The library stores flags as 1 or 0; these starting values stand for any key the caller
        // leaves out.
        boolean usePush = (push.libPush.getPush() == 1 ? true : false);
        boolean operationGCM = push.libPush.getOperationRemotePushOnRunning();
        boolean operationLocal = push.libPush.getOperationLocalPushOnRunning();
        boolean useNotice = (push.libPush.getAgreeNotice() == 1 ? true : false);
        boolean useNight = (push.libPush.getAgreeNight() == 1 ? true : false);

        if (args.containsKey("usePush")) {
            usePush = args.getBoolean("usePush");
            push.libPush.setPush(usePush ? 1:0);
        }

        if (args.containsKey("operationGCM")) {
            operationGCM = args.getBoolean("operationGCM");
            push.libPush.setOperationRemotePushOnRunning(operationGCM);
        }

        if (args.containsKey("operationLocal")) {
            operationLocal = args.getBoolean("operationLocal");
            push.libPush.setOperationLocalPushOnRunning(operationLocal);
        }

        // The two agreement flags are only collected here because libPush sets them together in
        // one setAgree call.
        if (args.containsKey("useNotice")) {
            useNotice = args.getBoolean("useNotice");
        }

        if (args.containsKey("useNight")) {
            useNight = args.getBoolean("useNight");
        }
        // Always called, even with neither key given, in which case the current values are written
        // back unchanged.
        push.libPush.setAgree((useNotice?1:0), (useNight?1:0));

        args.putData("usePush", usePush);
        // The running-operation flags are read back from libPush after being set rather than taken
        // from the local copies.
        args.putData("operationGCM", push.libPush.getOperationRemotePushOnRunning());
        args.putData("operationLocal", push.libPush.getOperationLocalPushOnRunning());
        args.putData("useNotice", useNotice);
        args.putData("useNight", useNight);
        // pushToken is reported as getRegistrationId returns it, with no check for a missing
        // registration.
        args.putData("pushToken", push.libPush.getRegistrationId());
        final C2SModuleCompletionHandler _handler = _completionHandler;
        final C2SModuleArgument _args = args;
        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _handler.onComplete(_args, null);
            }
        });

        return new C2SModuleError();
    }


    /**
     * Set by both constructors to the Push instance obtained with the most recent activity; the
     * static requests reach it through push.libPush.
     */
    public Push libPush = null;

    public C2SModulePush(boolean useStaging){
        this.libPush = Push.getInstance(HiveActivity.INSTANCE.getRecentActivity());
    }

    /**
     * Reads push provider options and a sender id list from args, then fetches the Push instance
     * and hands it the sender ids.
     */
    public C2SModulePush(C2SModuleArgument args){

        boolean useStaging = args.getBoolean("useStaging");
        boolean useJpush = args.getBoolean("useJpush");
        // Provider choices are exclusive in order: useJpush wins over useAmazonPush, which wins
        // over useThirdPartyPush; for example useJpush true forces both others false.
        boolean useAmazonPush = !useJpush && args.getBoolean("useAmazonPush");
        boolean useThirdPartyPush = !useJpush && !useAmazonPush && args.getBoolean("useThirdPartyPush");
        // senderIdList must be an array or absent, since the cast is unchecked; when absent, null
        // sender ids are passed on.
        Object objList[] = (Object[])args.getObject("senderIdList");
        String senderIDs[] = null;
        if(objList != null) {
            int i = 0;
            senderIDs = new String[objList.length];
            // Strings are copied in order until the first non-String element; that slot and every
            // later one stay null, so ["a", 5, "b"] yields ["a", null, null].
            for (Object obj : objList) {
                if(obj instanceof String){
                    senderIDs[i] = (String)obj;
                }else{
                    break;
                }
                i++;
            }
        }

        this.libPush = Push.getInstance(HiveActivity.INSTANCE.getRecentActivity());
        this.libPush.setExtendsSenderIDs(senderIDs);
    }

    /**
     * Registers the callback handler with libPush, so it must run after the constructor has set
     * libPush; it always reports success.
     */
    public C2SModuleError initialize(C2SModuleArgument args){
        boolean showLog = args.getBoolean("showLog");
        this.libPush.registerCallbackHandler(new FnPushCallback());
        return new C2SModuleError(); // default success
    }

    //region Life Cycle Event
    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, android.content.Intent data) {
    }

    /**
     * Like the other lifecycle overrides in this region, it does nothing, so activity events do
     * not affect push state here.
     */
    @Override
    public void onDestroyInternal() {
    }

    @Override
    public void onResumeInternal() {
    }

    @Override
    public void onPauseInternal() {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onNewIntentInternal(Intent intent) {
    }

    /**
     * Receives local and remote push events from libPush; both handlers ignore them, so callers
     * learn results only through the completion handlers and the delegate.
     */
    private class FnPushCallback implements PushCallback {
        @Override
        public void onReceivedLocalPush(int _type, int _idx) {
        }
        @Override
        public void onReceivedGCMPush(int _type, int _res) {
        }
    }

    //endregion
}
