package com.galvivo.ui.devicemanagement.model

/** C-1 device list: a row was renamed (the copy carries the new name) or is to be deleted. */
interface OnManagementInfoListener : OnBaseButtonListener {
    /**
     * The copy has the new name; find the stored row by seq, as equals does.
     */
    fun onEdit(deviceInfo: DeviceInfo)
    fun onDelete(deviceInfo: DeviceInfo)
}
