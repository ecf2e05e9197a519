/*
 * Builds and posts a status-bar notification from the extras of an incoming Intent, and can also
 * show the message as a toast. setNotification reads title, text, icons, images, sound and
 * bucketing options from the extras, and wraps a click intent to NotificationMessage in a
 * PendingIntent keyed by the notice ID. It then picks one style: big picture, BigTextStyle, or a
 * bucket of stored messages from MsgsOfNoticeID shown as inbox lines or joined big text. Sound and
 * vibration follow PushImpl's switches, applied through notification channels on Android 8.0+ and
 * through the builder below that.
 */
package com.galvivo.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.galvivo.analytics.logger.LoggerImpl

object NotificationRegister {

    private val TAG = "NotificationRegister"

    /**
     * Synchronized on this object, so concurrent calls run one at a time through the per-ID
     * message store and the channel setup.
     */
    @Synchronized
    internal fun setNotification(context: Context, intent: Intent) {

        val packageName = intent.extras?.getString("packageName") ?: context.packageName
        val noticeID = intent.extras?.getString("noticeID") ?: "1"
        // noticeID defaults to "1" and must be decimal integer text, since Integer.parseInt throws
        // on anything else; the parsed ID is the notification id, the PendingIntent request code
        // and the message-store key, so pushes sharing it replace one another.
        val ID = Integer.parseInt(noticeID)

        val active = intent.extras?.getString("active") ?: ""
        val _title = intent.extras?.getString("title") ?: ""
        val _text = intent.extras?.getString("msg") ?: ""

        val _bigText = intent.extras?.getString("bigmsg") ?: ""
        val _ticker = intent.extras?.getString("ticker") ?: ""
        val _summaryText = intent.extras?.getString("summaryText") ?: ""
        // Each text field is parsed as HTML, so tags such as <b> or <br /> in the payload render
        // as styled text.
        val title = Html.fromHtml(_title)
        val text = Html.fromHtml(_text)
        val bigText = Html.fromHtml(_bigText)
        var tickerSource = Html.fromHtml(_ticker)
        var summaryText = Html.fromHtml(_summaryText)

        // With no summary given, the ticker text doubles as the summary line of the expanded
        // styles.
        if (TextUtils.isEmpty(summaryText)) {
            summaryText = tickerSource
        }

        val isSetLargeIcon = intent.getBooleanExtra("isSetLargeIcon", true)
        // The app icon is used when the key is absent or there are no extras at all.
        val smallIconResId = intent.extras?.getInt("smallIconResID", context.applicationInfo.icon) ?: context.applicationInfo.icon
        // iconResID is decoded as the large icon only when iconData is missing or yields no
        // bitmap.
        val iconResId = intent.getIntExtra("iconResID", context.applicationInfo.icon)
        val iconBArray = intent.getByteArrayExtra("iconData")

        val bigpictureBArray = intent.getByteArrayExtra("bigpictureData")
        // buckettype selects the style below (0 none, 1 inbox, 2 joined big text, any other value
        // like 0); bucketsize caps how many stored messages are shown and is later shrunk to the
        // number actually stored.
        val buckettype = intent.extras?.getInt("buckettype", 0) ?: 0
        var bucketsize = intent.extras?.getInt("bucketsize", 1) ?: 1
        val color = intent.extras?.getInt("icon_color", 0) ?: 0
        var sound = intent.extras?.getString("sound") ?: ""
        val screenLock = intent.extras?.getBoolean("bScreenLock", false) ?: false

        // Removed before the extras are copied into the click intent, so the image bytes are not
        // carried into the PendingIntent; bigpictureBArray already holds them.
        intent.removeExtra("bigpictureData")

        val mNotifyManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The PendingIntent to launch our activity if the user selects this notification
        val toClickIntent = Intent(context, NotificationMessage::class.java)
        toClickIntent.putExtras(intent)
        toClickIntent.putExtra("active", active)
        // Overwrites the copied packageName extra, so the click target always gets this app's own
        // package, even when the payload named another package for the sound lookup.
        toClickIntent.putExtra("packageName", context.packageName)
        toClickIntent.putExtra("className", intent.extras?.getString("className"))

        // Unless active is "app", the message screen starts in a fresh task that is cleared and
        // kept out of recents.
        if (active != "app") {
            toClickIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        var contentIntent: PendingIntent? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LoggerImpl.d(TAG, "Notification in Android 4.1 and later version")
            // The task stack places NotificationMessage's declared parent activities beneath it,
            // so Back from the message leads to them.
            val stackBuilder = TaskStackBuilder.create(context)
            stackBuilder.addParentStack(NotificationMessage::class.java)
            stackBuilder.addNextIntent(toClickIntent)

            // Android 12+ needs an explicit mutability flag; FLAG_UPDATE_CURRENT replaces the
            // extras of an existing PendingIntent with the same request code ID.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
            contentIntent = stackBuilder.getPendingIntent(ID, flag)

        } else {
            contentIntent = PendingIntent.getActivity(context, ID, toClickIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        // Channel name for this notification; it gains a suffix, and channelId changes, only when
        // a custom sound is found, so custom-sound notifications use a channel apart from the
        // default one.
        var longCAspect = "HIVE Notification"

        var channelId = "hive_default_channel"

        var soundUri: Uri? = null
        if (!TextUtils.isEmpty(sound)) {
            val soundId = findSoundId(packageName, sound)
            if (soundId > 0) {
                soundUri = Uri.parse("android.resource://$packageName/$soundId")
                longCAspect += "(Custom Notification Sound)"
                channelId = "hive_default_channel_with_custom_sound"
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        // Initialize the notification builder
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setContentTitle(title)
                .setContentText(text)

        if (!TextUtils.isEmpty(tickerSource)) {
            builder.setTicker(tickerSource)
        }

        builder.setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setShowWhen(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The default channel is created on every call on Android 8.0+, whatever channelId was
            // chosen, with vibration and sound taken from PushImpl's switches.
            val defaultChannel = NotificationChannel("hive_default_channel", "HIVE Notification",
                    NotificationManager.IMPORTANCE_HIGH).apply {
                description = "This is Default Notification Channel of HIVE."
                enableLights(true)
                setShowBadge(true)
                enableVibration(PushImpl.getVib() == 1)
                if (PushImpl.getSound() != 1) {
                    setSound(null, null)
                }
            }
            mNotifyManager.createNotificationChannel(defaultChannel)
        }

        // A bitmap from iconData wins; the resource icon is decoded only if that yields null.
        var largeIcon = PushConfig.getBitmapFromByteArray(iconBArray)
        if (largeIcon == null) {

            largeIcon = BitmapFactory.decodeResource(context.resources, iconResId)
        }

        if (isSetLargeIcon && largeIcon != null) {
            builder.setLargeIcon(largeIcon)
        }

        var isBigPictureStyle = false

        // A big picture replaces any bucket or big-text style and also becomes the large icon even
        // when isSetLargeIcon is false; bigLargeIcon(null) hides that icon in the expanded view.
        // On an exception the flag stays false and the bucket styles below apply.
        if (bigpictureBArray != null) {
            try {
                LoggerImpl.d(TAG, "BigPictureStyle")
                val largeBitmap = BitmapFactory.decodeByteArray(bigpictureBArray, 0, bigpictureBArray.size)
                val bigPictureStyle = NotificationCompat.BigPictureStyle().setBigContentTitle(title).setSummaryText(text).bigPicture(largeBitmap).bigLargeIcon(null)
                builder.setStyle(bigPictureStyle)
                builder.setLargeIcon(largeBitmap)
                isBigPictureStyle = true
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "BigPictureStyle Exception : $e")
                isBigPictureStyle  =false
            }
        }
        if (!isBigPictureStyle) {
            LoggerImpl.d(TAG, "buckettype : $buckettype")
            when (buckettype) {
                0 -> {
                    // none setStyle
                    MsgsOfNoticeID.clearMsgs(context, ID.toString())
                    if (!TextUtils.isEmpty(bigText) && !isBigPictureStyle) {
                        LoggerImpl.d(TAG, "BigTextStyle")
                        val bigTextStyle = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(bigText)
                        if (!TextUtils.isEmpty(summaryText)) {
                            bigTextStyle.setSummaryText(summaryText)
                        }
                        builder.setStyle(bigTextStyle)
                    }
                }
                1 -> {
                    // InboxStyle
                    var unProcessedTexts = _text

                    if (!TextUtils.isEmpty(_bigText)) {
                        unProcessedTexts = _bigText
                    }
                    // addMsg returns the message array for this ID; the code below reads it from
                    // the last element backwards.
                    val msgsArray = MsgsOfNoticeID.addMsg(context, ID.toString(), unProcessedTexts)


                    // Example: bucketsize 5 with 2 stored messages is clamped to 2, shown as
                    // content info "2" and as two inbox lines.
                    if (bucketsize > msgsArray.size) {
                        bucketsize = msgsArray.size
                    }
                    builder.setContentInfo(bucketsize.toString())
                    LoggerImpl.d(TAG, "final bucketsize : $bucketsize, msgsArray.length : " + msgsArray.size)

                    LoggerImpl.d(TAG, "buckettype : InboxStyle")
                    val inboxStyle = NotificationCompat.InboxStyle()
                    var idx = 0
                    for (ms in msgsArray) {
                        LoggerImpl.d(TAG, "msgsArray[$idx] : ${msgsArray[idx]}")
                        idx += 1
                    }
                    if (bucketsize > 0) {
                        // Line i takes element size - i - 1, so with 4 stored messages and
                        // bucketsize 3 the lines are elements 3, 2 and 1; a line that throws is
                        // logged and skipped.
                        for (i in 0 until bucketsize) {
                            try {
                                inboxStyle.addLine(Html.fromHtml(msgsArray[msgsArray.size - i - 1]))
                                LoggerImpl.d(TAG, "Inbox text : " + msgsArray[msgsArray.size - i - 1])
                            } catch (e: Exception) {
                                LoggerImpl.w(TAG, "InboxStyle Exception : $e")
                            }

                        }
                    }
                    inboxStyle.setBigContentTitle(title)
                    if (!TextUtils.isEmpty(summaryText)) {
                        inboxStyle.setSummaryText(summaryText)
                    }
                    builder.setStyle(inboxStyle)
                }
                2 -> {
                    // BigTextStyle and bucketing
                    var unProcessedTexts = _text
                    if (!TextUtils.isEmpty(_bigText)) {
                        unProcessedTexts = _bigText
                    }
                    val msgsArray = MsgsOfNoticeID.addMsg(context, ID.toString(), unProcessedTexts)
                    if (bucketsize > msgsArray.size) {
                        bucketsize = msgsArray.size
                    }
                    builder.setContentInfo(bucketsize.toString())
                    LoggerImpl.d(TAG, "final bucketsize : $bucketsize, msgsArray.length : " + msgsArray.size)

                    LoggerImpl.d(TAG, "buckettype : BigTextStyle")
                    // Starts from the last element and appends earlier ones after <br />
                    // separators; with 4 messages and bucketsize 3 the text is elements 3, 2 and 1
                    // on separate lines, parsed as HTML once joined.
                    val buf = StringBuffer(msgsArray[msgsArray.size - 1])
                    if (1 < bucketsize) {
                        for (i in 1 until bucketsize) {
                            buf.append("<br />")
                            buf.append(msgsArray[msgsArray.size - i - 1])
                        }
                    }
                    LoggerImpl.d(TAG, "buf.toString() : $buf")
                    LoggerImpl.d(TAG, "buckket bigText : " + Html.fromHtml(buf.toString()))

                    val bigTextStyle = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(Html.fromHtml(buf.toString()))
                    if (!TextUtils.isEmpty(summaryText)) {
                        bigTextStyle.setSummaryText(summaryText)
                    }
                    builder.setStyle(bigTextStyle)
                }
                else -> {
                    // unknown bucket type: handled like no bucketing
                    MsgsOfNoticeID.clearMsgs(context, ID.toString())
                    if (!TextUtils.isEmpty(bigText) && !isBigPictureStyle) {
                        LoggerImpl.d(TAG, "BigTextStyle")
                        val bigTextStyle = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(bigText)
                        if (!TextUtils.isEmpty(summaryText)) {
                            bigTextStyle.setSummaryText(summaryText)
                        }
                        builder.setStyle(bigTextStyle)
                    }
                }
            }
        }
        LoggerImpl.d(TAG, "Notification in Android 5.0 and later version and not used custom widget style.")
        // Public visibility shows the full content on the lock screen; category and priority steer
        // ranking and heads-up display on versions before channels.
        builder.setVisibility(Notification.VISIBILITY_PUBLIC)

        builder.setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH)

        builder.setColor(color)

        // Defaults are set once: combined when both switches are 1, otherwise by whichever single
        // if matches; with both off no defaults are set.
        if (PushImpl.getVib() == 1 && PushImpl.getSound() == 1) {
            builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        } else {
            if (PushImpl.getSound() == 1) {
                builder.setDefaults(Notification.DEFAULT_SOUND)
            }
            if (PushImpl.getVib() == 1) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE)
            }
        }

        // AndroId Wear
        if (smallIconResId != 0) {
            // The wearable content icon reuses the small icon and is skipped when that id is 0.
            val wearableExtender = NotificationCompat.WearableExtender()
            wearableExtender.setContentIcon(smallIconResId)
            builder.extend(wearableExtender)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel carries the chosen sound URI only while PushImpl's sound switch is 1;
            // when channelId is the default id, this call targets the same channel created above.
            val orderChannel = NotificationChannel(channelId, longCAspect,
                    NotificationManager.IMPORTANCE_HIGH).apply {
                description = "This is Default Notification Channel of HIVE."
                enableLights(true)
                setShowBadge(true)
                enableVibration(PushImpl.getVib() == 1)
                if (PushImpl.getSound() == 1) {
                    setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                } else {
                    setSound(null, null)
                }
            }
            mNotifyManager.createNotificationChannel(orderChannel)
        } else { //API LEVEL < 26
            // Set the Sound for Notification
            if (PushImpl.getSound() == 1) {
                // Below Android 8.0 the sound goes on the builder instead, again only when the
                // sound switch is 1.
                builder.setSound(soundUri)
            }
        }
        if (screenLock) {
            PushConfig.startPushWakeLock(context)
        }

        // Post a notification to be shown in the status bar
        try {
            // A failure while building or posting is printed and swallowed, so the caller sees no
            // exception.
            mNotifyManager.notify(ID, builder.build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Posts to the main looper so the toast can be requested from any thread; the msg extra is
     * parsed as HTML.
     */
    internal fun setToast(context: Context, intent: Intent) {
        val handler = Handler(context.mainLooper)
        val r = Runnable { Toast.makeText(context, Html.fromHtml(intent.extras?.getString("msg")), Toast.LENGTH_LONG).show() }

        handler.post(r)
    }

    /**
     * Loads the class packageName.R$raw by reflection and returns the int value of its field named
     * variable, the raw resource id; any failure, such as no such class or field, returns -1,
     * which the caller rejects through its soundId > 0 check.
     */
    internal fun findSoundId(packageName: String, variable: String): Int {
        try {
            val clazz = Class.forName("$packageName.R\$raw")
            return clazz.getField(variable).getInt(clazz)
        } catch (e: Exception) {
            return -1
        }
    }


}
