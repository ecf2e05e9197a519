/*
 * Schedules, cancels and restores local push notifications through AlarmManager, records push
 * token registration, and hands pushes received earlier to the engagement listener. getInstance
 * builds a single instance. Its constructor loads the on/off switches from Property, re-arms each
 * alarm saved by PushResourceHandler, resumes the third-party push manager, and then reports
 * pending received pushes. A scheduled notice exists both as an alarm and as an entry in a
 * persisted map keyed by notice ID, and register, unregister and restore each load that map and
 * save it back. Received pushes arrive as a "|"-separated string under PushKeys.RECEIVED_PUSH,
 * which sendReceivedPushs empties before it posts callbacks to the main thread.
 */
package com.galvivo.impl.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.UserEngagement;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.UserEngagementImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

    /**
     * Shared instance, created on the first getInstance call and never cleared by this class.
     */
    private static PushManager mPush 				= null;
    /**
     * Third-party push manager, fetched in the constructor. The static onResume and onPause
     * forward to it and do nothing while it is still null.
     */
    private static ThirdPartyPushManager tppm       = null;

    /**
     * These switches default to true and are replaced by loadConfig. In the shown code, only bPush
     * decides whether registerLocalpush schedules anything.
     */
    private static boolean bPush 					= true;
    private static boolean bPushSound 				= true;
    private static boolean bPushVibration 			= true;

    public Context context 							= null;

    /**
     * Keeps the application context so the singleton does not hold an Activity. Settings and saved
     * alarms are restored before the third-party manager resumes, and pending received pushes are
     * reported last.
     */
    private PushManager( Context context )
    {
        this.context = context.getApplicationContext();
        loadConfig( this.context );

        tppm = ThirdPartyPushManager.getInstance(context);
        if(tppm != null) {
            tppm.resumePush();
        }

        sendReceivedPushs(context);
    }

    /**
     * The context matters only on the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static PushManager getInstance( Context context )
    {
        Logger.i(Push.TAG, "PushManager.getInstance(context)");
        if( mPush == null ) {
            synchronized(PushManager.class) {
                mPush = new PushManager( context );
            }
        }
        return mPush;
    }

    // FCM registration callback
    public void fcmRegistered(String id) {
        // The id and its timestamp are written to the property file before registerToken runs, so
        // the server callback happens after the new id is stored.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(context);
        }

        // save regsitration id to property
        Property.getInstance().setValue(PushKeys.REGID_FCM, id);
        // save registration date
        Property.getInstance().setValue(PushKeys.FCM_REGISTRATION_DATE, String.valueOf(System.currentTimeMillis()));
        // update property xml file
        Property.getInstance().writeProperties(context);

        // callback to server
        PushImpl.getInstance().registerToken();
    }

    /**
     * Ignores id and type and stores nothing here. It only triggers the same token registration as
     * fcmRegistered.
     */
    public void thirdPartyRegistered(String id, ThirdPartyPush.Type type) {
        // callback to server
        PushImpl.getInstance().registerToken();
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    // Alarm manager 에 등록하는 부분
    ////////////////////////////////////////////////////////////////////////////

    // 로컬 푸시 등록 ( JSON 데이터를 받아서 처리 )
    public synchronized void registerLocalpush( JSONObject jsonPushData )
    {
        Logger.i(Push.TAG, "registerLocalpush (jsonPushData) : "+ jsonPushData);
        // A null payload is ignored. Missing fields fall back to JSON defaults: optString gives an
        // empty string, after gives 0 seconds (fire at once), buckettype gives 0 and bucketsize
        // gives 1.
        if(jsonPushData != null) {
            // noticeID stays 1 when the key is absent or not an int, so all such payloads share
            // the stored entry and alarm slot for ID 1.
            int noticeID = 1;
            try {
                noticeID = jsonPushData.getInt("noticeID");
            } catch(JSONException je) {
                Logger.i(Push.TAG,"registerLocalpush JSONObject param Exception : "+ jsonPushData.toString());
                Logger.i(Push.TAG, je.toString());
            }
            String title						= jsonPushData.optString("title");
            String msg							= jsonPushData.optString("msg");
            String bigmsg                       = jsonPushData.optString("bigmsg"); // only for expand pushitle
            String ticker                       = jsonPushData.optString("ticker");
            String type							= jsonPushData.optString("type");
            String icon							= jsonPushData.optString("icon");
            String sound						= jsonPushData.optString("sound");

            String active						= jsonPushData.optString("active");

            // Delay in seconds; the private overload converts it to milliseconds.
            long after 							= jsonPushData.optLong("after", 0);

            String broadcastAction				= jsonPushData.optString("broadcastAction");

            int buckettype                      = jsonPushData.optInt("buckettype", 0);
            int bucketsize                      = jsonPushData.optInt("bucketsize", 1);

            String bigpicture                   = jsonPushData.optString("bigpicture");
            String icon_color                   = jsonPushData.optString("icon_color");

            registerLocalpush(noticeID, title, msg, bigmsg, ticker, type, icon, sound, active, after, broadcastAction, buckettype, bucketsize, bigpicture, icon_color);
        }
    }

    // 실제 로컬 푸시를 등록하는 부분
    private synchronized void registerLocalpush(int noticeID,
                                                String title, String msg, String bigmsg, String ticker, String type, String icon, String sound,
                                                String active, long after, String broadcastAction, int buckettype, int bucketsize, String bigpicture, String icon_color)
    {
        Logger.i(Push.TAG, "registerLocalpush start : " + noticeID);

        // When push is switched off, the call returns without storing or scheduling anything.
        if(bPush) {
            Intent localpushIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);		// PendingIntent 를 위한 Intent
            // elapsedRealtime
            long elapsedRealtime   = SystemClock.elapsedRealtime();			// 부팅 이후 시간..
            long savedCurrentTime  = System.currentTimeMillis();			// 푸시 등록 시점의 현재 시간..
            // Example: after = 90 gives triggerAtTime = 90000, so the alarm fires 90 s past the
            // elapsedRealtime read above. That base counts from boot and does not move when the
            // wall clock is changed.
            long triggerAtTime     = after * 1000; 							// after 설정된 시간 단위로 AlarmManager Scheduling

            // The notice goes into the persisted map under its ID, replacing any earlier entry
            // with that ID. The map is saved before the alarm is set, so loadConfig can later
            // re-arm it from the stored elapsedRealtime and triggerAtTime.
            LinkedHashMap<String, PushResource> pushResources = PushResourceHandler.load(context.getApplicationContext());
            pushResources.put(String.valueOf(noticeID), new PushResource(String.valueOf(noticeID), title, msg, bigmsg, ticker, String.valueOf(noticeID), type, icon, sound, active, context.getPackageName(), elapsedRealtime, savedCurrentTime, triggerAtTime, broadcastAction, buckettype, bucketsize, bigpicture, icon_color));
            PushResourceHandler.save(context.getApplicationContext(), pushResources);
            localpushIntent = PushResourceHandler.putIntentExtra(localpushIntent, String.valueOf(noticeID), pushResources);		// LinkedHashMap 를 localpushIntent 에 전달..

            // The request code is noticeID and FLAG_UPDATE_CURRENT refreshes the extras.
            // Registering the same ID again therefore reuses the PendingIntent and replaces its
            // alarm instead of adding a second one.
            PendingIntent am = PendingIntent.getBroadcast(context.getApplicationContext(), noticeID, localpushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am_mgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // From API 23 the exact, idle-allowed variant is used so Doze does not postpone the
            // alarm. Older releases use set with the same ELAPSED_REALTIME_WAKEUP target.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am_mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + triggerAtTime, am); // API >= 23
            } else {
                am_mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + triggerAtTime, am);
            }
        }
    }

    // 로컬 푸시 등록을 해제.
    public synchronized void unRegisterLocalpush( int pushID )
    {
        Logger.i(Push.TAG,"unRegisterLocalpush start : "+pushID);
        // The intent targets the same receiver with the same request code as registration.
        // PendingIntent matching ignores extras, so this reaches the alarm scheduled for pushID.
        Intent unRegiPushIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);
        PendingIntent unRegiPushIntentPD = PendingIntent.getBroadcast( context.getApplicationContext(), pushID, unRegiPushIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager am_mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 등록된 푸시 내역을 지운다.
        LinkedHashMap<String, PushResource> pushResources = PushResourceHandler.load(context.getApplicationContext());
        // Removing an ID that is not stored leaves the map as it was, and the save and cancel
        // still run.
        pushResources.remove(String.valueOf(pushID));
        PushResourceHandler.save(context.getApplicationContext(), pushResources);

        am_mgr.cancel(unRegiPushIntentPD);
    }

    // 로컬푸시를 전부 등록해제하기 위한
    public synchronized void unRegisterAllLocalpush( )
    {
        Logger.i(Push.TAG, "unRegisterAllLocalpush start");
        // Each entry is passed to unRegisterLocalpush, which loads, edits and saves the map itself
        // and cancels the alarm. res.pushID must parse as an int; otherwise Integer.valueOf throws
        // NumberFormatException and the loop stops.
        LinkedHashMap<String, PushResource> pushResources = PushResourceHandler.load(context.getApplicationContext());
        Iterator<PushResource> it = pushResources.values().iterator();
        while(it.hasNext())
        {
            PushResource res = it.next();
            unRegisterLocalpush(Integer.valueOf(res.pushID));
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    ///// Push 수신 Callback 관련
    ////////////////////////////////////////////////////////////////////////////
    protected static synchronized void sendReceivedPushs(final Context context)
    {
        Logger.i(Push.TAG, "sendReceivedPushs");
        // Loads and writes properties through Configuration.getContext() rather than the context
        // parameter.
        if(!Property.getInstance().isLoaded())
            Property.getInstance().loadProperties(Configuration.getContext());

        final UserEngagement.EngagementListener engagementListener = UserEngagementImpl.getInstance().getEngagementListener();

        // Without a listener nothing is read or cleared, so stored pushes wait for a later call.
        if(engagementListener == null)
        {
            Logger.i(Push.TAG, "engagementListener is null");
        }
        else
        {
            String receivedPush = Property.getInstance().getValue(PushKeys.RECEIVED_PUSH);
            Logger.i(Push.TAG, "receivedPushIDs : " + receivedPush);

            if(receivedPush == null || receivedPush.trim().length() < 1)
            {
                return;
            }

            // 수신 받은 푸시 밸류를 지운다.
            Property.getInstance().setValue(PushKeys.RECEIVED_PUSH, "");
            // The value is cleared and written out before any callback is posted, so a later call
            // does not report the same pushes again.
            Property.getInstance().writeProperties(Configuration.getContext());

            // A token starting with "gcm" is a remote push, and its ID follows those three
            // characters. Any other token has its first five characters dropped. Example:
            // "gcm12|gcm34" yields pushid 12 with remain 1, then 34 with remain 0, because
            // countTokens is read after nextToken.
            StringTokenizer tokens = new StringTokenizer(receivedPush, "|");
            // handle received push and callback.
            int pushID = -1;
            int remainedPush = -1;
            while(tokens.hasMoreElements())
            {
                boolean isRemotePush = false;
                try
                {
                    String strPushID = tokens.nextToken();
                    if(strPushID.startsWith("gcm")) {
                        isRemotePush = true;
                        pushID = Integer.valueOf(strPushID.substring(3));
                    } else {
                        isRemotePush = false;
                        pushID = Integer.valueOf(strPushID.substring(5));
                    }

                    remainedPush = tokens.countTokens();
                }
                catch(Exception pe)
                {
                    // On a bad token both values become -1, and the callback is still posted. It
                    // is reported as REMOTE_PUSH if the token began with "gcm" and as LOCAL_PUSH
                    // otherwise.
                    pe.printStackTrace();
                    Logger.i(Push.TAG, "Received PushID Error. : " + pushID);
                    pushID = -1;
                    remainedPush = -1;
                }

                if(engagementListener != null)
                {
                    // The posted Runnable needs final copies of this token's values, because
                    // pushID and remainedPush are reassigned on the next pass.
                    final int pushIDFinal = pushID;
                    final int remainedPushFinal = remainedPush;

                    if(isRemotePush) {
                        // Callbacks run on the main thread in token order. Each gets a fresh
                        // ResultAPI and a JSON object holding pushid and remain.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject jsonObj = new JSONObject();
                                try {
                                    jsonObj.put("pushid", pushIDFinal);
                                    jsonObj.put("remain", remainedPushFinal);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.REMOTE_PUSH, jsonObj);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject jsonObj = new JSONObject();
                                try {
                                    jsonObj.put("pushid", pushIDFinal);
                                    jsonObj.put("remain", remainedPushFinal);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                engagementListener.onEngagement(new ResultAPI(), UserEngagement.EngagementEventType.LOCAL_PUSH, jsonObj);
                            }
                        });
                    }
                }
                else
                {
                    Logger.i(Push.TAG, "CallbackHandler does not Exist.");
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    // 푸쉬 설정을 불러오는 루틴
    private void loadConfig(Context context)
    {
        Logger.i("Push", "loadConfig");

        try
        {
            if(!Property.getInstance().isLoaded())
            {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            String strPush = Property.getInstance().getValue(PushKeys.USE_PUSH);
            String strPushSound = Property.getInstance().getValue(PushKeys.USE_SOUND);
            String strPushVibration = Property.getInstance().getValue(PushKeys.USE_VIBRATION);

            // An absent key counts as true. Any other text goes through Boolean.parseBoolean, so
            // only a case-insensitive "true" enables the switch.
            bPush = (strPush == null) ? true : Boolean.parseBoolean(strPush);
            bPushSound = (strPushSound == null) ? true : Boolean.parseBoolean(strPushSound);
            bPushVibration = (strPushVibration == null) ? true : Boolean.parseBoolean(strPushVibration);

        }
        catch(Exception e)
        {
            e.printStackTrace();

            // 설정을 읽지 못하면 기본값 true 로 해준다.
            bPush = true;
            bPushSound = true;
            bPushVibration = true;
        }

        Logger.i("Push", "isPush + isSound + isVib : " + bPush + " " + bPushSound + " " + bPushVibration);

        // 저장된 Push 를 Alarm 에 다시 등록
        LinkedHashMap<String, PushResource> pushResources = PushResourceHandler.load(context.getApplicationContext());
        // Each stored notice is re-armed at its saved elapsedRealtime + triggerAtTime, whatever
        // bPush is, using plain set on every API level. elapsedRealtime restarts at boot, so a
        // target saved before a reboot is compared with the new clock, and a target already passed
        // makes AlarmManager fire straight away.
        Iterator<PushResource> it = pushResources.values().iterator();
        while(it.hasNext())
        {
            PushResource res = it.next();
            Intent localpushIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);		// PendingIntent 를 위한 Intent
            localpushIntent = PushResourceHandler.putIntentExtra(localpushIntent, res.noticeID, pushResources);		// LinkedHashMap 를 localpushIntent 에 전달..
            // Integer.parseInt(res.noticeID) must succeed. This is the same request code used at
            // registration, so the existing alarm is replaced rather than duplicated.
            PendingIntent am = PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(res.noticeID), localpushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am_mgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            am_mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, res.elapsedRealtime + res.triggerAtTime, am);
        }
        // The loop does not change the map, and it is saved back as loaded.
        PushResourceHandler.save(context.getApplicationContext(), pushResources);
    }


    // 언어가 변경되었는지 체크하는 루틴
    public boolean isLanguageChanged()
    {
        String storedLanguage = null;
        String storedCountry = null;

        Logger.i(Push.TAG, "isChangedLanguage");

        if(!Property.getInstance().isLoaded())
        {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        storedLanguage = Property.getInstance().getValue(PushKeys.LANGUAGE);
        storedCountry = Property.getInstance().getValue(PushKeys.COUNTRY);

        String language = Android.getLanguage();
        String country  = Android.getCountry();

        Logger.i(Push.TAG, "isChangedLanguage - storedLanguage : " + storedLanguage);
        Logger.i(Push.TAG, "isChangedLanguage - storedCountry : " + storedCountry);

        Logger.i(Push.TAG, "isChangedLanguage - language : " + language);
        Logger.i(Push.TAG, "isChangedLanguage - country : " + country);

        // TextUtils.equals treats two nulls as equal. On first run the stored values are null, so
        // any non-null locale counts as a change. Example: stored "ko"/"KR" with device "en"/"US"
        // returns true and stores en/US, so the next call returns false until the locale changes
        // again.
        if(!(TextUtils.equals(storedLanguage, language) && TextUtils.equals(storedCountry, country)))
        {
            Property.getInstance().setValue(PushKeys.LANGUAGE, language);
            Property.getInstance().setValue(PushKeys.COUNTRY, country);

            Logger.i(Push.TAG, "isLanguageChanged : true");
            Property.getInstance().writeProperties(Configuration.getContext());

            return true;
        }
        else
        {
            Logger.i(Push.TAG, "isLanguageChanged : false");
            return false;
        }
    }

    /**
     * Static, so it can be called before getInstance. Until the constructor has set tppm, onResume
     * and onPause do nothing.
     */
    public static void onResume(){
        if(tppm != null) tppm.onResume();
    }

    public static void onPause(){
        if(tppm != null) tppm.onPause();
    }
}
