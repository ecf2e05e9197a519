/*
 * Turns an incoming push Intent into one that carries everything the notification code needs,
 * shows it, and keeps push bookkeeping in Property. A remote message first passes
 * setReceiveDataNew; then every push goes through setReceiveData, which reads switches from
 * Property, resolves icons (downloading them when a URL is given), works out whether the app is in
 * front and the screen locked, and fills defaults; setPushType then shows it as bar or toast and
 * updates the badge. Badge count and received notice IDs persist in Property, with writeProperties
 * after every change; received IDs queue until sendReceivedPushWithCallback hands them on. Sender
 * IDs live in a private file.
 */
package com.galvivo.push

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.StringTokenizer

/**
 * Prepares a received push (remote or local) for display, shows it as a bar notification or toast,
 * keeps the launcher badge count, the FCM sender ids and the list of received pushes.
 */
object PushConfig {
    const val TAG = "Push"

    /**
     * Both are refreshed from Property on every setReceiveData call; LOG also decides whether
     * sender file errors print a stack trace.
     */
    private var LOG = false
    private var isUseTestServer = false

    /** How long the screen is kept on for a push that arrives while the device is locked. */
    private const val WAKE_LOCK_TIMEOUT_MS = 10_000L

    /**
     * First step for a remote message: MessagingService gives its bucket fields as Int extras;
     * they are put back in the string form setReceiveData reads, as local pushes carry them.
     */
    fun setReceiveDataNew(context: Context, receive: Intent): Intent {
        // Bundle.getString gives null for an Int value, so without this setReceiveData would fall
        // back to buckettype 0 and bucketsize 1; values of other types are left alone.
        for (key in arrayOf("buckettype", "bucketsize")) {
            val value = receive.extras?.get(key)
            if (value is Int) receive.putExtra(key, value.toString())
        }
        return receive
    }

    /**
     * Description : setting or check data for showing system bar/toast push notification
     * @param context android context
     * @param receive Intent of broadcasting push message
     * @return the completed intent, or null when there is none or push is switched off
     */
    fun setReceiveData(context: Context, receive: Intent?): Intent? {
        if (receive == null) return null
        // extras is read once here, so later reads from it see the incoming values, not those this
        // method puts.
        val extras = receive.extras ?: Bundle()

        // 1. check test or service server
        isUseTestServer = "true" == Property.INSTANCE.getValue("push.use_test_server")

        // 2. check use push or not
        LOG = "true" == Property.INSTANCE.getValue("push.use_log")
        // Only the exact value "0" turns push off; a missing value keeps it on.
        if ("0" == Property.INSTANCE.getValue(PushKeys.USE_PUSH)) {
            LoggerImpl.i(TAG, "isPush : false")
            return null
        }

        // 3. application icon resource identifier
        val icon = extras.getString("icon") ?: ""
        // The icon extra is first tried as a drawable name in this package.
        var iconResID = resourceID(context, icon, "drawable", context.packageName)
        var isCustomLargeIcon = true
        // No such drawable: the app icon is used and the icon text is tried as a URL, downloaded
        // on the calling thread; a failed download leaves isCustomLargeIcon false.
        if (iconResID == 0) {
            isCustomLargeIcon = false
            iconResID = context.applicationInfo.icon
            if (icon.isNotEmpty()) {
                LoggerImpl.i(TAG, "ReceiveData icon setting...")
                val iconData = getByteFromUrl(icon)
                if (iconData != null) {
                    isCustomLargeIcon = true
                    receive.putExtra("iconData", iconData)
                } else {
                    LoggerImpl.i(TAG, "ReceiveData icon is null")
                }
            }
        }

        // 4. white small icon resource identifier
        var smallIconResID = resourceID(context, "ic_c2s_notification_small_icon", "drawable", context.packageName)
        // Two drawable names are tried in order; if neither exists the app icon becomes the small
        // icon and isWhiteSmallIcon is false.
        if (smallIconResID == 0) {
            smallIconResID = resourceID(context, "ic_stat_ic_notification", "drawable", context.packageName)
        }
        var isWhiteSmallIcon = true
        if (smallIconResID == 0) {
            isWhiteSmallIcon = false
            smallIconResID = context.applicationInfo.icon
        }
        receive.putExtra("smallIconResID", smallIconResID)

        // 5. large icon and icon color
        receive.putExtra("isSetLargeIcon", !(!isCustomLargeIcon && isWhiteSmallIcon))
        // The isSetLargeIcon extra just put is false only when no custom icon was found and a
        // white small icon exists; e.g. no icon extra with ic_stat_ic_notification present gives
        // false.
        var iconColor = 0
        val iconColorJson = extras.getString("icon_color")
        // icon_color is JSON with int r, g and b, e.g. {"r":255,"g":0,"b":0} gives opaque red;
        // missing keys or bad JSON leave 0.
        if (!TextUtils.isEmpty(iconColorJson)) {
            try {
                val jsonObj = JSONObject(iconColorJson!!)
                iconColor = Color.rgb(jsonObj.getInt("r"), jsonObj.getInt("g"), jsonObj.getInt("b"))
            } catch (e: Exception) {
                iconColor = 0
                LoggerImpl.i(TAG, "icon color setting exception : $e")
            }
        }
        receive.putExtra("icon_color", iconColor)

        // 6. keyguard mode
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The device counts as locked when the keyguard restricts input or the screen is not
        // interactive.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val bScreenLock = keyguardManager.inKeyguardRestrictedInputMode() || !pm.isInteractive
        LoggerImpl.i(TAG, "bScreenLock || !pm.isInteractive : $bScreenLock")

        // 7. running current activity
        val isRunning = isRunningThisActivity(context)

        // 8, 9. showing local / remote push while running: a stored "false" hides it only while
        // the app is in the foreground and the screen is not locked
        val isLocalPushOperation = bScreenLock || isRunning != 1 ||
                "false" != Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        // Example: app in front, screen unlocked and a stored "false" give false; a missing value
        // gives true. The two flags differ only in the Property key they read.
        val isRemotePushOperation = bScreenLock || isRunning != 1 ||
                "false" != Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)

        receive.putExtra("active", extras.getString("active").takeUnless { it.isNullOrEmpty() } ?: "app")

        // A noticeID that is not a non-empty String is read as an Int (default 1) and stored as a
        // String; remote messages from ADMMessageHandler arrive this way, e.g. 1000005 becomes
        // "1000005".
        if (TextUtils.isEmpty(extras.getString("noticeID"))) {
            LoggerImpl.i(TAG, "ReceiveData noticeID is null or not String. try convert int.")
            receive.putExtra("noticeID", extras.getInt("noticeID", 1).toString())
        }

        val strBadge = extras.getString("badge")
        // A String badge that does not parse, e.g. "abc", becomes 1; 1 is also the default and
        // makes setPushType increase the badge instead of setting it.
        receive.putExtra("badge", if (TextUtils.isEmpty(strBadge)) extras.getInt("badge", 1) else strBadge!!.toIntOrNull() ?: 1)

        val bigpicture = extras.getString("bigpicture")
        if (!TextUtils.isEmpty(bigpicture)) {
            LoggerImpl.i(TAG, "ReceiveData bigpicture setting...")
            getByteFromUrl(bigpicture)?.let { receive.putExtra("bigpictureData", it) }
                ?: LoggerImpl.i(TAG, "ReceiveData bigpictureData is null")
        }

        // Negative or non-numeric values are raised: buckettype "-3" gives 0, bucketsize "0" or
        // "x" gives 1; both are stored as Int.
        receive.putExtra("buckettype", (extras.getString("buckettype", "0").toIntOrNull() ?: 0).coerceAtLeast(0))
        receive.putExtra("bucketsize", (extras.getString("bucketsize", "1").toIntOrNull() ?: 1).coerceAtLeast(1))

        // the html forms (and the JPush keys) win over the plain ones
        for ((from, to) in arrayOf(
            "htmltitle" to "title", "cn.jpush.android.NOTIFICATION_CONTENT_TITLE" to "title",
            "htmlmsg" to "msg", "cn.jpush.android.ALERT" to "msg", "htmlbigmsg" to "bigmsg",
            "htmlsummaryText" to "summaryText", "htmlticker" to "ticker"
        )) {
            // Pairs run in order and later ones overwrite, so with both htmltitle and the cn.jpush
            // title key present the latter wins; a plain title stays only when neither is present.
            extras.getString(from)?.takeIf { it.isNotEmpty() }?.let { receive.putExtra(to, it) }
        }
        for (key in arrayOf("title", "msg", "bigmsg", "summaryText", "ticker")) {
            // Reads receive.extras afresh so values put by the loop above count; every text key
            // ends up non-null, empty when nothing was sent.
            if (TextUtils.isEmpty(receive.extras?.getCharSequence(key))) receive.putExtra(key, "")
        }

        // May be null when no launcher activity of this package is found.
        receive.putExtra("className", getLauncherClassName(context))
        receive.putExtra("udid", Property.INSTANCE.getValue("auth.did"))
        Android.getMacAddress(context)?.let { receive.putExtra("mac", it) }
        receive.putExtra("androidid", Android.getAndroidId(context))
        receive.putExtra("isUseTestServer", isUseTestServer)
        receive.putExtra("log", LOG)
        // Falls back to the package name when no app id is configured.
        receive.putExtra("appid", ConfigurationImpl.getAppId().ifEmpty { context.packageName })
        receive.putExtra("packageName", context.packageName)
        receive.putExtra("iconResID", iconResID)
        receive.putExtra("bScreenLock", bScreenLock)
        receive.putExtra("isRunning", isRunning)
        receive.putExtra("isLocalPushOperation", isLocalPushOperation)
        receive.putExtra("isRemotePushOperation", isRemotePushOperation)

        receive.putExtra("language", Android.getLanguage())
        receive.putExtra("country", Android.getCountry())
        receive.putExtra("hiveLanguage", ConfigurationImpl.getHiveLanguage())
        receive.putExtra("hiveCountry", ConfigurationImpl.getHiveCountry())

        LoggerImpl.i(TAG, "ReceiveData : ${receive.extras}")
        return receive
    }

    /**
     * Description : turns the screen on for a push that arrives while the device is locked
     * @param context android context
     */
    fun startPushWakeLock(context: Context) {
        // Acquiring with a timeout lets the lock go by itself after 10 s, so no release call is
        // needed.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "$TAG:PushWakeLock")
            .acquire(WAKE_LOCK_TIMEOUT_MS)
    }

    /**
     * Description : setting push type bar/toast each push noticeID
     * @param context android context
     * @param receive Intent of broadcasting push message
     */
    fun setPushType(context: Context, receive: Intent) {
        // type is a comma list and every token shows the push once, so "toast,bar" gives both a
        // toast and a bar notification.
        val type = receive.extras?.getString("type")
        if (!TextUtils.isEmpty(type)) {
            val st = StringTokenizer(type, ",")
            while (st.hasMoreElements()) {
                if ("toast" == st.nextToken()) {
                    LoggerImpl.i(TAG, "setPushType : toast")
                    NotificationRegister.setToast(context, receive)
                } else {
                    // "bar" and any unknown token show a bar notification
                    LoggerImpl.i(TAG, "setPushType : bar")
                    NotificationRegister.setNotification(context, receive)
                }
            }
        } else {
            LoggerImpl.i(TAG, "setPushType : type is null, default bar")
            NotificationRegister.setNotification(context, receive)
        }

        // Runs once per push whatever the types: 1, also the default, adds one to the saved count;
        // any other value sets it, so 0 clears it.
        val badgeCount = receive.getIntExtra("badge", 1)
        if (badgeCount == 1) {
            increaseBadge(context)
        } else {
            setBadge(context, badgeCount)
        }
    }

    /**
     * Description : clear launcher icon badge
     */
    fun clearBadge(context: Context) {
        setBadge(context, 0)
    }

    /**
     * Description : increase launcher icon badge
     */
    fun increaseBadge(context: Context) {
        // -1 is the increment marker that setBadge looks for.
        setBadge(context, -1)
    }

    /**
     * Description : setting launcher icon badge
     * @param badgeCount badge count (-1 increases the saved count by one)
     */
    fun setBadge(context: Context, badgeCount: Int) {
        LoggerImpl.i(TAG, "setBadge : $badgeCount")
        // Example: saved "4" with badgeCount -1 gives 5; a saved value that is not a number counts
        // as 0, giving 1. Any other badgeCount, other negatives included, is stored as is.
        val count = if (badgeCount == -1) (Property.INSTANCE.getValue(PushKeys.BADGE_COUNT, "0").toIntOrNull() ?: 0) + 1 else badgeCount
        Property.INSTANCE.setValue(PushKeys.BADGE_COUNT, count.toString())
        // Persisted before the broadcast so the next increment starts from this count.
        Property.INSTANCE.writeProperties()

        // The broadcast names package and launcher class so a launcher listening for this action
        // can find the icon; it is sent even when the class name is null.
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", getLauncherClassName(context))
        context.sendBroadcast(intent)
    }

    /**
     * Description : convert data byte array to android image bitmap data
     * @return android image bitmap data, or null
     */
    fun getBitmapFromByteArray(data: ByteArray?): Bitmap? {
        return try {
            // Gives null for null input or for data that does not decode as an image.
            data?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: Exception) {
            LoggerImpl.i(TAG, "getBitmapFromByteArray Exception : $e")
            null
        }
    }

    /**
     * Description : download data from url as byte array
     * @return downloaded data, or null on empty url or error
     */
    private fun getByteFromUrl(strUrl: String?): ByteArray? {
        LoggerImpl.i(TAG, "getByteFromUrl : $strUrl")
        if (strUrl.isNullOrEmpty()) return null
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(strUrl).openConnection() as HttpURLConnection
            // Connect and read each wait up to 10 s, and the whole body is held in memory.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.inputStream.use { input -> ByteArrayOutputStream().also { input.copyTo(it) }.toByteArray() }
        } catch (e: Exception) {
            LoggerImpl.i(TAG, e.toString())
            null
        } finally {
            // Runs on success and failure alike, so the connection is closed on every path.
            conn?.disconnect()
        }
    }

    private fun resourceID(context: Context, name: String, defType: String, defPackage: String): Int {
        // 0 means no resource of that name and type exists.
        return context.resources.getIdentifier(name, defType, defPackage)
    }

    /**
     * Description : check current application running for show activity
     * @return 0 not in foreground, 1 running
     */
    private fun isRunningThisActivity(context: Context): Int {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // True when a process at foreground importance lists this package; a null process or
        // package list counts as empty.
        val isForeground = activityManager.runningAppProcesses.orEmpty().any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    it.pkgList.orEmpty().contains(context.packageName)
        }
        LoggerImpl.i(TAG, "isRunningThisActivity - ${if (isForeground) "gaming" else "show nothing"}")
        return if (isForeground) 1 else 0
    }

    /**
     * Description : return applicaton launcher Activitys.class
     */
    private fun getLauncherClassName(context: Context): String? {
        // Picks the first launcher activity whose package matches, ignoring case; null when none
        // does.
        val intent = Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION")
        return context.packageManager.queryIntentActivities(intent, 0)
            .firstOrNull { it.activityInfo.applicationInfo.packageName.equals(context.packageName, ignoreCase = true) }
            ?.activityInfo?.name
    }

    /**
     * Description : save data that receiving push noticeID ("gcm<id>" for remote, "local<id>" for
     * local pushes, joined with "|"), then hand them to the engine's callback when one is set
     * @param data push data
     */
    fun saveReceivedPush(context: Context, data: Bundle) {
        var noticeID = data.getString("noticeID")
        LoggerImpl.i(TAG, "saveReceivedPush() : $noticeID")
        // Blank, absent or the text "null" is dropped, so nothing is saved and no callback runs.
        if (noticeID.isNullOrBlank() || noticeID == "null") return

        // Example: remote "1000005" is saved as gcm5 and local "7" as local7; a remote ID that is
        // not a number or is at most 1000000 becomes gcm1.
        noticeID = if (data.getBoolean("isRemotePush")) {
            // remote notice ids were offset by 1000000 on arrival
            "gcm" + ((noticeID.toIntOrNull() ?: 1) - 1000000).coerceAtLeast(1)
        } else {
            "local$noticeID"
        }
        val saved = Property.INSTANCE.getValue(PushKeys.RECEIVED_PUSH)
        // IDs are appended after a "|"; a blank or "null" store starts a new list.
        Property.INSTANCE.setValue(PushKeys.RECEIVED_PUSH, if (saved.isNullOrBlank() || saved == "null") noticeID else "$saved|$noticeID")
        Property.INSTANCE.writeProperties()

        // With a callback registered the list is flushed at once; otherwise it waits for a later
        // call.
        PushImpl.c2sPushCallback?.let { sendReceivedPushWithCallback(it) }
    }

    /**
     * Hands every saved received push to the callback on the main thread, with the count still to
     * come, and clears the list. Without a callback the list is kept.
     */
    fun sendReceivedPushWithCallback(pushCallback: PushImpl.PushCallback?) {
        if (pushCallback == null) {
            LoggerImpl.i(TAG, "sendReceivedPushWithCallback : no callback")
            return
        }
        val receivedPush = Property.INSTANCE.getValue(PushKeys.RECEIVED_PUSH)
        LoggerImpl.i(TAG, "receivedPushIDs : $receivedPush")
        if (receivedPush.isNullOrBlank()) return
        // The list is cleared and written before any callback is posted, so each ID is handed on
        // at most once.
        Property.INSTANCE.setValue(PushKeys.RECEIVED_PUSH, "")
        Property.INSTANCE.writeProperties()

        val tokens = StringTokenizer(receivedPush, "|")
        while (tokens.hasMoreTokens()) {
            val token = tokens.nextToken()
            val isRemotePush = token.startsWith("gcm")
            val pushID = token.removePrefix(if (isRemotePush) "gcm" else "local").toIntOrNull() ?: -1
            // remain counts the IDs after this one; e.g. "gcm5|local7" gives (5, 1) then (7, 0).
            // An ID that does not parse is passed as -1.
            val remain = tokens.countTokens()
            // Each ID gets its own post, and the posts run on the main thread in list order.
            Handler(Looper.getMainLooper()).post {
                if (isRemotePush) pushCallback.onReceivedGCMPush(pushID, remain)
                else pushCallback.onReceivedLocalPush(pushID, remain)
            }
        }
    }

    /**
     * Synchronized with loadSenderIDs on this object, so these two methods never overlap on the
     * file.
     */
    @Synchronized
    fun saveSenderIDs(context: Context, list: Array<String>) {
        try {
            // Sorts the caller's array in place before writing, so the caller sees it sorted too;
            // a write failure is swallowed and printed only when LOG is set.
            list.sort()
            ObjectOutputStream(BufferedOutputStream(context.openFileOutput("sender.dat", Context.MODE_PRIVATE))).use {
                it.writeObject(list)
            }
        } catch (e: Exception) {
            if (LOG) e.printStackTrace()
        }
        LoggerImpl.i(TAG, "[PushConfig]saveSenderIDs: ${list.contentToString()}")
    }

    @Synchronized
    fun loadSenderIDs(context: Context): Array<String>? {
        return try {
            // A missing or unreadable file, or one holding another type, gives null; the loaded
            // array is sorted again.
            ObjectInputStream(BufferedInputStream(context.openFileInput("sender.dat"))).use {
                @Suppress("UNCHECKED_CAST")
                (it.readObject() as Array<String>).apply { sort() }
            }
        } catch (e: Exception) {
            if (LOG) e.printStackTrace()
            null
        }
    }
}
