package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Provider that the system creates at process start, before Application.onCreate. It serves no
 * data; it only keeps the application context in [initContext] for code that runs before any
 * activity exists. Subclasses hook startup by overriding onCreate.
 */
open class HiveCoreInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        context?.let { initContext = it.applicationContext ?: it }
        return false
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        @get:JvmName("initContext")
        lateinit var initContext: Context

        @JvmStatic
        fun getInitContext(): Context = initContext

        @JvmStatic
        fun isInitContextInitialized(): Boolean = ::initContext.isInitialized
    }
}
