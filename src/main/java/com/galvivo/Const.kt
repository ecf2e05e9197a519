/*
 * Holds the shared log tag and the SDK version string that Configuration reports.
 */
package com.galvivo

object Const {
    const val TAG = "Hive"
    /** SDK Version
     */
    const val HIVE_SDK_VERSION = "4.16.0.4"
}
