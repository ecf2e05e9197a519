package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

/**
 * Permission을 처리하는 Hive SDK API 모음
 */
object Permission {
    /**
     * Tag passed to the API call and return logs.
     */
    val TAG = Permission::class.java.simpleName

    /**
     * 디바이스의 퍼미션 정보(ID, 카테고리, 제목, 내용)을 가져오는 함수.
     *
     * @param listener 권한에 대한 정보를 전달받을 리스너
     */
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // The listener's toString goes into the call log.
        val callParamLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, callParamLog)

        // The call log is written before delegating and the return log after it; the data itself
        // reaches the listener.
        PermissionImpl.requestPermissionViewData(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface PermissionViewDataListener {
        /**
         * 디바이스의 퍼미션 정보(ID, 카테고리, 제목, 내용)을 가져오는 함수.
         *
         * @param result [ResultAPI]
         * @param data [PermissionViewData]
         * @see [PermissionViewData]
         */
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }

    /**
     * Each category carries a fixed numeric id; Other uses 99999 so it stays apart from the
     * sequential ids 1 to 9.
     */
    enum class PermissionCategory(private val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999);

        fun getId(): Int = id
    }

    /**
     * @property title Permission의 제목
     * @property contents Permission의 내용
     * @property nativePermissionName Permission의 native Permission 이름
     * @property permissionCategory Permission Category [PermissionCategory]
     * @see [PermissionCategory]
     */
    class PermissionViewUnitData(var title: String,
                                 var contents: String,
                                 var nativePermissionName: String,
                                 var permissionCategory: PermissionCategory)

    /**
     * @property contents Permission 콘텐츠
     * @property permissions 접근 권한 목록 [PermissionViewUnitData]
     * @property commons 제어 권한 목록 [PermissionViewUnitData]
     * @see [PermissionViewUnitData]
     */
    class PermissionViewData(var contents: String,
                             var permissions: ArrayList<PermissionViewUnitData>,
                             var commons: ArrayList<PermissionViewUnitData>) {

        /**
         * Debug dump listing the contents, then each access permission, then each control
         * permission; every entry prints title, contents, native name and category on separate
         * lines.
         */
        override fun toString(): String {
            val dataString = StringBuilder()
            dataString.append("\n==== PermissionViewData ====\n")
            dataString.append("\n").append(contents).append("\n")

            for(data in permissions) {
                dataString.append("\n").append(data.title).append("\n")
                dataString.append(data.contents).append("\n")
                dataString.append(data.nativePermissionName).append("\n")
                dataString.append(data.permissionCategory).append("\n")
            }

            for(data in commons) {
                dataString.append("\n").append(data.title).append("\n")
                dataString.append(data.contents).append("\n")
                dataString.append(data.nativePermissionName).append("\n")
                dataString.append(data.permissionCategory).append("\n")
            }

            return dataString.toString()
        }
    }
}
