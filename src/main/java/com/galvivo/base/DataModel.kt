/*
 * Gives model classes a shared conversion to JSONObject and Map through the Android helpers, and a
 * toString that prints the class name followed by the JSON form.
 */
package com.galvivo.base

import org.json.JSONObject

open class DataModel {
    open fun toJSON(): JSONObject {
        return Android.fieldToJSON(this)
    }

    fun toMap(): Map<String, Any> {
        return Android.fieldToMap(this)
    }

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append(this.javaClass.simpleName)
        sb.append(" =\n")
        try {
            // Uses four-space indentation, and falls back to the unindented form if that throws.
            sb.append(this.toJSON().toString(4))
        } catch (e: Exception) {
            sb.append(this.toJSON().toString())
        }
        sb.append("\n")
        return sb.toString()
    }
}
