package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The registered local pushes by notice ID, kept in a file of the app so they can be re-armed
 * after the process ends; the file is read on first use.
 */
object PushResourceHandler {
    private const val FILE_NAME = "localpush.dat"

    /**
     * The first access reads the file with Configuration.context, whatever context later add or
     * remove calls pass.
     */
    val map: ConcurrentHashMap<String, PushResource> by lazy { load(Configuration.context) }

    fun add(context: Context, noticeID: String, pushResource: PushResource) {
        // The entry goes into the map before saving; a failed save is only logged, so the entry
        // stays in memory but not in the file.
        map[noticeID] = pushResource
        save(context)
    }

    fun remove(context: Context, noticeID: String) {
        // Only a removal that found an entry rewrites the file; an unknown ID leaves it alone.
        if (map.remove(noticeID) != null) save(context)
    }

    /** Puts the stored push's fields as the extras LocalPushReceiver hands to PushConfig. */
    fun putIntentExtra(intent: Intent, noticeID: String): Intent {
        // An unknown notice ID returns the intent unchanged.
        map[noticeID]?.let {
            intent.putExtra("noticeID", it.noticeID)
            intent.putExtra("title", it.title)
            intent.putExtra("msg", it.msg)
            intent.putExtra("bigmsg", it.bigmsg)
            intent.putExtra("ticker", it.ticker)
            intent.putExtra("type", it.type)
            intent.putExtra("icon", it.icon)
            intent.putExtra("sound", it.sound)
            intent.putExtra("active", it.active)
            intent.putExtra("broadcastAction", it.broadcastAction)
            // buckettype and bucketsize are put as strings, not as Int extras.
            intent.putExtra("buckettype", it.buckettype.toString())
            intent.putExtra("bucketsize", it.bucketsize.toString())
            intent.putExtra("bigpicture", it.bigpicture)
            intent.putExtra("icon_color", it.icon_color)
        }
        return intent
    }

    private fun load(context: Context): ConcurrentHashMap<String, PushResource> {
        return try {
            // A missing or unreadable file, or one holding another type, gives an empty map and no
            // log.
            ObjectInputStream(context.applicationContext.openFileInput(FILE_NAME)).use {
                @Suppress("UNCHECKED_CAST")
                ConcurrentHashMap(it.readObject() as Map<String, PushResource>)
            }
        } catch (e: Exception) {
            ConcurrentHashMap()
        }
    }

    /**
     * Synchronized so two saves never write the file at the same time.
     */
    @Synchronized
    private fun save(context: Context) {
        try {
            ObjectOutputStream(context.applicationContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)).use {
                // Writes a plain HashMap copy of the map, which load reads back as a Map.
                it.writeObject(HashMap(map))
            }
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "[PushResourceHandler] save failed : $e")
        }
    }
}
