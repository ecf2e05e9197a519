package com.galvivo.push

import android.content.Context
import org.json.JSONArray

/**
 * The messages shown so far under one notice ID, oldest first, kept in the app's preferences so a
 * bucketed notification (InboxStyle or joined BigTextStyle) can show the earlier ones again.
 */
object MsgsOfNoticeID {
    private const val PREFERENCES = "hive_push_msgs_of_notice_id"

    /** Stores the message under the notice ID and returns every message stored for it. */
    @Synchronized
    fun addMsg(context: Context, noticeID: String, msg: String): Array<String> {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A missing key starts an empty array. The new message is appended last, and nothing trims
        // the list until clearMsgs.
        val msgs = JSONArray(preferences.getString(noticeID, null) ?: "[]").put(msg)
        // Synchronized keeps two arrivals in this process from losing one in the
        // read-append-write. The returned array already holds the new message even though apply()
        // writes later.
        preferences.edit().putString(noticeID, msgs.toString()).apply()
        return Array(msgs.length()) { msgs.optString(it) }
    }

    @Synchronized
    fun clearMsgs(context: Context, noticeID: String) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(noticeID).apply()
    }
}
