/*
 * Binds each entry of mgtInfo.deviceInfoList to a row showing its name, add date, a connection
 * icon and edit and delete buttons. The row whose seq equals mgtInfo.seq is marked as in use and
 * gets a disabled delete button with the theme's inactive icon. Each view holder keeps the item it
 * last bound, so the touch handlers wired once at holder creation pass the current row's
 * DeviceInfo to mgtInfo.onEdit or mgtInfo.onDelete.
 */
package com.galvivo.ui.devicemanagement

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.effect.setTouchEffect

internal class C1_DeviceManagementInfoUi_ItemAdapter(private val activity: Activity, private val mgtInfo: C1_DeviceManagementInfoUi): RecyclerView.Adapter<C1_DeviceManagementInfoUi_ItemAdapter.DeviceManagementInfoItemViewHolder>() {
    /**
     * Passes false for attachToRoot because the RecyclerView attaches the row itself; parent is
     * given only so layout params resolve.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DeviceManagementInfoItemViewHolder =
        DeviceManagementInfoItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.hive_device_management_c1_device_management_info_item, parent, false)
        )

    /**
     * Both branches set visibility, enabled state and drawable because holders are reused; without
     * the else branch a recycled row could keep another device's in-use look.
     */
    override fun onBindViewHolder(holder: DeviceManagementInfoItemViewHolder, position: Int) {
        // The device currently in use is marked as connected and cannot be deleted
        if(mgtInfo.deviceInfoList[position].seq == mgtInfo.seq) {
            holder.connectionIcon.visibility = android.view.View.VISIBLE
            holder.deleteButton.isEnabled = false
            val typedValue = android.util.TypedValue()
            // Resolves the inactive icon through the theme attribute on each bind, so it follows
            // the Activity's current theme.
            activity.theme.resolveAttribute(R.attr.hiveIconDeleteInActive, typedValue, true)
            val drawableId = typedValue.resourceId
            val drawable = androidx.core.content.ContextCompat.getDrawable(activity, drawableId)
            holder.deleteButton.setImageDrawable(drawable)
        }
        else {
            holder.connectionIcon.visibility = android.view.View.GONE
            holder.deleteButton.isEnabled = true
            holder.deleteButton.setImageDrawable(holder.activeDeleteDrawable)
        }

        holder.title.text = mgtInfo.deviceInfoList[position].deviceName
        holder.addDate.text = mgtInfo.deviceInfoList[position].addDate
        // Updating this on every bind makes the edit and delete handlers act on the row now shown,
        // not the one bound when the holder was created.
        holder.deviceInfo = mgtInfo.deviceInfoList[position]
    }

    override fun getItemCount(): Int = mgtInfo.deviceInfoList.size

    inner class DeviceManagementInfoItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var deviceInfo: DeviceInfo? = null

        val connectionIcon: AppCompatImageView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_icon_connection)
        val title: TextView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_title)
        val addDate: TextView = itemView.findViewById(R.id.hive_device_management_device_management_info_item_date)
        val editButton: AppCompatImageView = (itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_edit)).apply {
            setTouchEffect{
                deviceInfo?.let { mgtInfo.onEdit(it) }
            }
        }
        val deleteButton: AppCompatImageView = (itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_delete)).apply {
            setTouchEffect {
                deviceInfo?.let { mgtInfo.onDelete(it) }
            }
        }
        // Delete icon from the layout, shown for rows that are not the device in use
        val activeDeleteDrawable: android.graphics.drawable.Drawable? = deleteButton.drawable
    }
}
