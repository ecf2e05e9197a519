/*
 * Shows a device management screen that lists registered devices in a non-scrolling RecyclerView,
 * with two header texts filled in from maxDeviceCount. deviceInfoList is the shared state.
 * onCreate binds the item adapter to it, and setDeviceInfoList, setChanged and setDelete change it
 * and then notify the adapter on the UI thread while the screen is showing. Edit and delete taps
 * open a confirmation dialog. On confirm, the device is posted to the main looper and passed to
 * the listener if it is an OnManagementInfoListener. A non-blank errorCode opens an error guide
 * screen instead of touching the list.
 */
package com.galvivo.ui.devicemanagement

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.prilerex.hivecore.Logger
import com.galvivo.ui.R
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import com.galvivo.ui.devicemanagement.model.OnBaseButtonListener
import com.galvivo.ui.devicemanagement.model.OnManagementInfoListener

/**
 * Hive 에서 제공하는 "디바이스 관리" UI
 *
 * @param parentActivity 부모로 사용될 액티비티
 * @param hiddenPhoneNumberText 숨겨진 휴대폰 번호 텍스트
 * @param deviceInfoList 디바이스 정보 목록
 * @param seq 새로운 디바이스 신청번호
 * @param maxDeviceCount 최대 디바이스 갯수
 */
internal class C1_DeviceManagementInfoUi(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    internal val deviceInfoList: MutableList<DeviceInfo>,
    internal val seq: String?,
    private val maxDeviceCount: Int
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c1_device_management_info) {

    /**
     * Assigned only in onCreate. refresh guards with isInitialized, so a refresh before onCreate
     * skips the adapter.
     */
    private lateinit var itemAdapter: C1_DeviceManagementInfoUi_ItemAdapter

    @SuppressLint("NotifyDataSetChanged")
    override fun refresh() {
        super.refresh()
        // Notifies the adapter only while showing, always on the UI thread.
        if (isShowing) {
            launchActivity?.runOnUiThread {
                if (::itemAdapter.isInitialized)
                    itemAdapter.notifyDataSetChanged()
            }
        }
    }

    fun setDeviceInfoList(newList: List<DeviceInfo>) {
        // Clears and refills the same list instance instead of replacing the reference, so the
        // adapter keeps seeing the same data.
        deviceInfoList.clear()
        deviceInfoList.addAll(newList)

        refresh()
    }

    fun setChanged(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (errorCode.isNullOrBlank()) {
            // indexOf matches by equals. Because DeviceInfo has copy, it is a data class, so the
            // argument must equal an entry in every constructor property. A result of -1 only logs
            // a warning.
            val index = deviceInfoList.indexOf(deviceInfo)
            if (index != -1) {
                deviceInfoList[index] = deviceInfo
                if (isShowing) {
                    launchActivity?.runOnUiThread {
                        // Uses the index captured before posting, so the adapter refreshes the row
                        // that was replaced.
                        itemAdapter.notifyItemChanged(index)
                    }
                }
            } else Logger.w("[$tag] setChanged, is not work")
        } else launchActivity?.let { C6_ChangeNameErrorGuideUi(it, errorCode).show() }
    }

    fun setDelete(deviceInfo: DeviceInfo, errorCode: String? = null) {
        if (errorCode.isNullOrBlank()) {
            val index = deviceInfoList.indexOf(deviceInfo)
            if (index != -1) {
                // The item is removed before notifyItemRemoved so the adapter already reports the
                // smaller size.
                deviceInfoList.removeAt(index)
                if (isShowing) {
                    launchActivity?.runOnUiThread {
                        itemAdapter.notifyItemRemoved(index)
                    }
                }
            } else Logger.w("[$tag] setDelete, is not work")
        } else launchActivity?.let { C4_DeleteErrorGuideUi(it, errorCode).show() }
    }

    @Deprecated(
        message = "Override function",
        replaceWith = ReplaceWith("show(listener: OnManagementInfoListener?)")
    )
    /**
     * Intentionally empty, so a plain OnBaseButtonListener cannot open this screen.
     */
    override fun show(listener: OnBaseButtonListener?) { }

    fun show(listener: OnManagementInfoListener?) {
        // The base class stores this listener, and onEdit and onDelete later cast it back to
        // OnManagementInfoListener.
        super.show(listener)
    }

    override fun onActive() {
        // Posting to the main looper makes listener callbacks run on the main thread whichever
        // thread called this.
        Handler(Looper.getMainLooper()).post {
            listener?.onActive()
        }
    }

    override fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel()
        }
    }

    fun onEdit(deviceInfo: DeviceInfo) {
        launchActivity?.let { activity ->
            val ui = C5_ChangeNameUi(activity, deviceInfo.deviceName)

            ui.show(object : OnBaseButtonListener {
                override fun onActive(bundle: Bundle?) {
                    // A null bundle or a missing key gives an empty name, not null.
                    val changeName = bundle?.getString("deviceName", "") ?: ""
                    val model = deviceInfo.copy(deviceName = changeName)

                    Handler(Looper.getMainLooper()).post {
                        // Reads the outer screen's listener, not the dialog's. Other listener
                        // types get no onEdit call.
                        val listener = if(listener is OnManagementInfoListener) (listener as OnManagementInfoListener) else null
                        listener?.onEdit(model)
                    }
                    // Runs at once, before the posted onEdit callback.
                    ui.finish()
                }

                override fun onCancel() {
                    ui.finish()
                }

                override fun onClose() {
                    ui.finish()
                }

            })
        }
    }

    fun onDelete(deviceInfo: DeviceInfo) {
        launchActivity?.let { activity ->
            if(deviceInfoList.size <= 1) C15_LastDeleteGuideUi(activity).show()
            else {
                val ui = C2_DeleteGuideUi(activity)
                ui.show(object : OnBaseButtonListener {
                    override fun onActive(bundle: Bundle?) {
                        Handler(Looper.getMainLooper()).post {
                            val listener = if(listener is OnManagementInfoListener) (listener as OnManagementInfoListener) else null
                            listener?.onDelete(deviceInfo)
                        }
                        ui.finish()
                    }

                    override fun onCancel() {
                        ui.finish()
                    }

                    override fun onClose() {
                        ui.finish()
                    }
                })
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        (activity.findViewById<View>(R.id.hive_device_management_device_management_info_recycler_view) as? RecyclerView)?.let {
            // The custom manager turns off vertical scrolling of the list.
            val manager = LayoutManager(activity)
            it.layoutManager = manager

            itemAdapter = C1_DeviceManagementInfoUi_ItemAdapter(activity, this)
            it.adapter = itemAdapter
        }
        (activity.findViewById<TextView>(R.id.hive_device_management_text_1)).text =
            activity.getString(R.string.hive_device_management_95, maxDeviceCount)
        (activity.findViewById<TextView>(R.id.hive_device_management_text_2)).text =
            activity.getString(R.string.hive_device_management_96, maxDeviceCount)

        // Runs after the adapter is attached so the initial list is drawn.
        refresh()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[DeviceManagement] $tag - onBackPressed()")
        // Closes the screen, and returning true consumes the back press.
        onClose()
        return true
    }

    class LayoutManager(activity: Activity): LinearLayoutManager(activity) {
        // 스크롤 막기 : 해당 함수 override 후 false 리턴
        override fun canScrollVertically(): Boolean {
            return false
        }
    }
}
