/*
 * Holds a library version string as a compile-time constant.
 */
package com.prilerex.hivecore

object Information {
    const val Version = "16.0.4"
}
