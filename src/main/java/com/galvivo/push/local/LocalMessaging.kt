/*
 * Schedules local notifications as wake-up alarms and keeps a stored record of each one through
 * PushResourceHandler. Requests arrive either as JSON or as a Push.LocalPush and are flattened
 * into one private registerLocalpush. That method builds a PushResource and sets an
 * ELAPSED_REALTIME_WAKEUP alarm whose PendingIntent targets LocalPushReceiver. The notice id
 * doubles as the PendingIntent request code, which ties scheduling and cancelling for the same id
 * together. Register and unregister work is queued and run on a background coroutine, one task at
 * a time, and stored records are re-scheduled when the object is first touched.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object LocalMessaging {
    /**
     * Holds pending register and unregister tasks, shared between callers and the coroutines
     * launched by addRegisterQueue.
     */
    private val registerQueue = ConcurrentLinkedQueue<Runnable>()
    /**
     * Never cancelled, so launched tasks live as long as the process; Dispatchers.Default keeps
     * alarm and storage work off the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    init {
        // Runs on first access to the object, before any register or unregister call proceeds, so
        // Configuration.context must already be set by then.
        loadConfig()
    }

    // Re-schedules every stored local push with the alarm manager
    private fun loadConfig() {
        LoggerImpl.d(PushConfig.TAG, "loadConfig")
        val context = Configuration.context
        val alarmManager = context.applicationContext
            .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Each stored record gets the same request code and intent extras it was registered with,
        // so the rebuilt PendingIntent matches the one used by registration and unregistration.
        // The trigger time is the record's saved elapsed-realtime base plus its saved delay.
        for (value in PushResourceHandler.map.values) {
            val alarmIntent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val alarmPendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                value.noticeID.toInt(),
                PushResourceHandler.putIntentExtra(alarmIntent, value.noticeID),
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )
            alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, value.elapsedRealtime + value.triggerAtTime] =
                alarmPendingIntent
        }
    }

    /**
     * LocalPush event register
     * @param jsonObj : local event information as JSON
     */
    fun registerLocalpush(jsonObj: JSONObject) {
        LoggerImpl.i(Push.TAG, "registerLocalPush (jsonPushData) : $jsonObj")
        // A missing or non-integer noticeID is logged and replaced by 1, so all such requests
        // share one id and replace one another's alarm.
        val noticeid: Int = try {
            jsonObj.getInt("noticeID")
        } catch (e: JSONException) {
            LoggerImpl.w(Push.TAG, "registerLocalPush JSONObject param Exception : $jsonObj")
            LoggerImpl.w(Push.TAG, e.toString())
            1
        }
        val title = jsonObj.optString("title")
        val content = jsonObj.optString("msg")
        val bigmsg = jsonObj.optString("bigmsg")
        val ticker = jsonObj.optString("ticker")
        val type = jsonObj.optString("type")
        val icon = jsonObj.optString("icon")
        val sound = jsonObj.optString("sound")
        val active = jsonObj.optString("active")
        // Missing fields fall back to empty strings, after to 0 seconds (the alarm is due at
        // once), buckettype to 0 and bucketsize to 1.
        val after = jsonObj.optLong("after", 0)
        val broadcastAction = jsonObj.optString("broadcastAction")
        val buckettype = jsonObj.optInt("buckettype", 0)
        val bucketsize = jsonObj.optInt("bucketsize", 1)
        val bigpicture = jsonObj.optString("bigpicture")
        val icon_color = jsonObj.optString("icon_color")
        registerLocalpush(
            noticeid,
            title,
            content,
            bigmsg,
            ticker,
            type,
            icon,
            sound,
            active,
            after,
            broadcastAction,
            buckettype,
            bucketsize,
            bigpicture,
            icon_color
        )
    }

    /**
     * LocalPush event register
     * @param localPush : local event information
     */
    fun registerLocalpush(localPush: Push.LocalPush) {
        LoggerImpl.i(Push.TAG, "registerLocalPush (localPush) : $localPush")
        registerLocalpush(
            localPush.noticeID,
            localPush.title,
            localPush.msg,
            localPush.bigmsg,
            localPush.ticker,
            localPush.type,
            localPush.icon,
            localPush.sound,
            localPush.active,
            localPush.after,
            localPush.broadcastAction,
            localPush.buckettype,
            localPush.bucketsize,
            localPush.bigpicture,
            localPush.icon_color
        )
    }

    /**
     * LocalPush event register
     * @param noticeid : local event id
     * @param title : title string
     * @param content : body message
     * @param icon : icon filename
     * @param after : time schedule  ->  after n sec
     * @param broadcastAction : broadcastAction name
     */
    private fun registerLocalpush(
        noticeid: Int,
        title: String,
        content: String,
        bigmsg: String,
        ticker: String,
        type: String,
        icon: String,
        sound: String,
        active: String,
        after: Long,
        broadcastAction: String,
        buckettype: Int,
        bucketsize: Int,
        bigpicture: String,
        icon_color: String
    ) {
        // The body runs later on a background coroutine, so the caller returns before the record
        // is stored or the alarm is set.
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "registerLocalPush start : $noticeid")
            val context = Configuration.context
            val alarmIntent =
                Intent(context.applicationContext, LocalPushReceiver::class.java)
            // Both clock readings go into the record; the alarm uses the elapsed one, which
            // wall-clock changes do not affect.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val current = System.currentTimeMillis()
            // after is in seconds and the alarm needs milliseconds: after = 30 at elapsedRealtime
            // 1,000,000 gives delay 30,000 and a trigger at 1,030,000.
            val delay = after * 1000
            val pushResource = PushResource(
                noticeid.toString(),
                title,
                content,
                bigmsg,
                ticker,
                noticeid.toString(),
                type,
                icon,
                sound,
                active,
                context.packageName,
                elapsedRealtime,
                current,
                delay,
                broadcastAction,
                buckettype,
                bucketsize,
                bigpicture,
                icon_color
            )
            // The record is stored before the alarm is set, so loadConfig can rebuild this alarm
            // later from storage.
            PushResourceHandler.add(context.applicationContext, noticeid.toString(), pushResource)
            // Request code noticeid plus FLAG_UPDATE_CURRENT means a second registration with the
            // same id reuses the existing PendingIntent with new extras, and setting the alarm
            // again replaces the earlier one. API 31 and up require a mutability flag, hence
            // FLAG_IMMUTABLE there.
            val alarmPendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                noticeid,
                PushResourceHandler.putIntentExtra(
                    alarmIntent,
                    noticeid.toString()
                ),
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager = context.applicationContext.getSystemService(
                Context.ALARM_SERVICE
            ) as AlarmManager
            // From API 23, setAndAllowWhileIdle lets the alarm fire while the device is in Doze;
            // older versions use plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapsedRealtime + delay,
                    alarmPendingIntent
                )
            } else {
                alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + delay] =
                    alarmPendingIntent
            }
        }
    }

    /**
     * unRegister Local event
     * @param pushID : local event id
     */
    fun unRegisterLocalpush(pushID: Int) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $pushID")
            val context = Configuration.context
            val alarmIntent =
                Intent(context.applicationContext, LocalPushReceiver::class.java)
            // Extras take no part in PendingIntent matching, so a bare intent with the same
            // component and request code finds the PendingIntent created at registration.
            val alarmPendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                pushID,
                alarmIntent,
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            )
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Dropping the stored record as well keeps loadConfig from re-scheduling this id.
            PushResourceHandler.remove(
                context,
                pushID.toString()
            )
            alarmManager.cancel(alarmPendingIntent)
        }
    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null list does nothing; each id becomes its own queued unregister task.
        if (noticeIDs != null) {
            for (pushId in noticeIDs) {
                unRegisterLocalpush(pushId)
            }
        }
    }

    /**
     * unRegister all Local events
     */
    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        // Only the unregister tasks are queued here; records leave the map later, when each task
        // runs. pushID is parsed back to the integer request code.
        for (value in PushResourceHandler.map.values) {
            unRegisterLocalpush(Integer.valueOf(value.pushID))
        }
    }

    // Queues the task and runs the next queued task on the default dispatcher
    private fun addRegisterQueue(runnable: Runnable) {
        // offer on an unbounded ConcurrentLinkedQueue returns true; runCatching only keeps a
        // throwing offer from reaching the caller.
        runCatching {
            registerQueue.offer(runnable)
        }
        // Each call adds one task and launches one coroutine that takes the queue head, so every
        // queued task runs once. Taking and running the head is done under one lock, so tasks
        // run one at a time in the order they were queued.
        scope.launch {
            // A task that throws is caught here, so one failing task does not stop the ones after
            // it.
            runCatching {
                synchronized(registerQueue) {
                    registerQueue.poll()?.run()
                }
            }
        }
    }
}
