package com.galvivo.permission

/**
 * Holds string key names for stored permission-related values.
 */
object PermissionKeys {
    /**
     * @description OS 권한이 setup 중에 요청되었는지 여부를 저장하는 키
     */
    val OS_PERMISSION_REQUESTED_WHILE_SETUP: String = "permission.os_permission_requested_while_setup"

}
