package com.galvivo.ui.devicemanagement.model

/**
 * One registered device. Rows are matched by seq alone, so a copy carrying a new name still finds
 * the row it came from.
 */
data class DeviceInfo(val seq: String, val deviceName: String, var addDate: String) {
    /**
     * Only seq decides equality; deviceName and addDate are ignored, so two rows with one seq
     * count as one.
     */
    override fun equals(other: Any?): Boolean = other is DeviceInfo && other.seq == seq

    /**
     * Hashes seq alone to stay consistent with equals in sets and maps.
     */
    override fun hashCode(): Int = seq.hashCode()
}
