/*
 * Shares one Property per file name, built and loaded on first request. The Context overload first
 * stores the application context in HiveCoreInitProvider.
 */
package com.prilerex.hivecore

import android.content.Context

object PropertyManager {

    private val propertyMap: MutableMap<String, Property> = mutableMapOf()

    fun getInstance(fileName: String): Property {
        return propertyMap.getOrPut(fileName) { Property(fileName) }
    }

    fun getInstance(context: Context, fileName: String): Property {
        HiveCoreInitProvider.initContext = context.applicationContext
        return getInstance(fileName = fileName)
    }
}
