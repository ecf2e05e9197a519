/*
 * Builds the data for a required-permission screen and hands it to callers, either through a
 * listener or as a return value. requestPermissionViewData rejects overlapping calls with an
 * in-progress flag. It reports permission data only on API 23 and up, when CheckPermission is not
 * yet checked and has rationale permissions, reading its lists and strings from
 * CheckPermissionLayoutV2. Every other path reports AuthV4SkipPermissionView with no data.
 * getPermissionViewData builds the same shape synchronously for a fixed set of permission groups,
 * using strings loaded in a chosen language, and does not touch the object-level flags.
 */
package com.galvivo.permission

import android.Manifest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Permission.PermissionViewData
import com.galvivo.Permission.PermissionViewDataListener
import com.galvivo.Permission.PermissionViewUnitData
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import java.util.Locale

object PermissionImpl {
    /**
     * Used only by the info logs in this object; the in-progress error path logs under
     * Permission.TAG instead.
     */
    private const val TAG = "Permission"

    //request 호출 flag
    private var hasCalledRequestPermissionViewData = false
    //request 호출 flag : 이름그대로 request중인지 아닌지를 판단하는 flag
    private var isInProgressRequestPermissionViewData = false

    // 저장되어 있는 AuthKeys의 PERMISSION_VIEW_DATA_SHOWN키의 프로퍼티를 체크하여, 값이 있다면 이미 호출된 것으로 판단
    fun hasCalledRequestPermissionViewData(): Boolean {
        // Once the property is non-empty, the flag is latched to true. Nothing in this object sets
        // it back to false, so a true answer holds for the rest of the process.
        if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN))) {
           hasCalledRequestPermissionViewData = true

        }
        return hasCalledRequestPermissionViewData
    }

    // 연동 가이드V4 권한 필수 팝업 데이터 요청 메소드
    fun requestPermissionViewData(listener: PermissionViewDataListener?) {
        // Read on the calling thread before any branch; it is used only by the log in the posted
        // error callback.
        val method = LoggerImpl.getCallMethodName(2)
        // 이미 요청 중이면 에러를 전달
        if (isInProgressRequestPermissionViewData) {
            // The in-progress error reaches the listener asynchronously on the main looper, after
            // this call has returned, and the running request is left untouched.
            Handler(Looper.getMainLooper()).post() {
                val errorMessage = "requestPermissionViewData is already in progress!"
                LoggerImpl.e(Permission.TAG, errorMessage)
                val result = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, errorMessage)
                LoggerImpl.apiCallbackLog(Permission.TAG, method, result.toString())
                listener?.onPermissionViewData(result, null)
            }
            return
        }
        // Set before branching. Every exit below clears it just before calling the listener, so a
        // listener that calls back into this method is not rejected as in progress.
        isInProgressRequestPermissionViewData = true
        // Marks the request as made even when the outcome is a skip, which is what
        // hasCalledRequestPermissionViewData then reports.
        hasCalledRequestPermissionViewData = true

        // Below API 23, or once CheckPermission reports checked, the call ends in the skip result
        // of the last else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CheckPermission.isChecked()) {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")
            // Any entry in shouldShowRationalePermissions selects the data path; an empty
            // collection gives the skip result.
            val hasRequestedRequiredPermissionOnce = CheckPermission.shouldShowRationalePermissions.size > 0
            if (hasRequestedRequiredPermissionOnce) {
                // Layout 생성을 위한 퍼미션 데이터 객체 생성
                val recentActivity = HiveActivity.getRecentActivity()
                // Built only as a source of permission lists and strings for the most recent
                // activity; nothing here displays it.
                val checkPermission = CheckPermissionLayoutV2(recentActivity)
                val permissionList = checkPermission.permissionList
                // An empty required list gives a skip even if commonList has entries.
                if (permissionList.isNotEmpty()) {
                    val requiredPermissions = arrayListOf<PermissionViewUnitData>()
                    // 필수 권한 리스트 만들기
                    permissionList.forEach { permission ->
                        val title = checkPermission.getContentsStr(permission, 0)
                        // Index 0 fills the title slot and index 1 the subtitle slot of each
                        // entry.
                        val subTitle = checkPermission.getContentsStr(permission, 1)
                        val category = checkPermission.getPermissionViewCategory(permission)
                        requiredPermissions += PermissionViewUnitData(title, subTitle, permission, category)
                    }
                    // 선택 권한 리스트 만들기
                    val commonPermissionList = checkPermission.commonList
                    // Optional entries come from commonList and the common-string lookups. Unlike
                    // getPermissionViewData, no entry here is dropped for empty text.
                    val optionalPermissions = arrayListOf<PermissionViewUnitData>()
                    commonPermissionList.forEach { permission ->
                        val title = checkPermission.getCommonContentsStr(permission, 0)
                        val subTitle = checkPermission.getCommonContentsStr(permission, 1)
                        val category = checkPermission.getPermissionViewCategory(permission)
                        optionalPermissions += PermissionViewUnitData(title, subTitle, permission, category)
                    }
                    // 요청된 데이터 전달
                    val permissionViewData = PermissionViewData(checkPermission.titleStr, requiredPermissions, optionalPermissions)
                    isInProgressRequestPermissionViewData = false
                    // The skip results below also use SUCCESS but with null data, so callers must
                    // tell the outcomes apart by code.
                    listener?.onPermissionViewData(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), permissionViewData)
                } else {
                    LoggerImpl.i(TAG, "requestPermissionViewData : ")
                    isInProgressRequestPermissionViewData = false
                    listener?.onPermissionViewData(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView), null)
                }
            } else {
                LoggerImpl.i(TAG, "requestPermissionViewData : ")
                isInProgressRequestPermissionViewData = false
                listener?.onPermissionViewData(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView), null)
            }
        } else {
            LoggerImpl.i(TAG, "requestPermissionViewData : ")
            isInProgressRequestPermissionViewData = false
            listener?.onPermissionViewData(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.AuthV4SkipPermissionView), null)
        }
    }

    /**
     * Below API 23 it returns an empty title and two empty lists.
     */
    fun getPermissionViewData(language: Configuration.HIVELanguage): PermissionViewData {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activity = HiveActivity.getRecentActivity()
            // Works on a copy so that changing the locale leaves the activity's own resources
            // unchanged.
            val configuration = android.content.res.Configuration(activity.resources.configuration)
            // The two Chinese codes map to script-specific locales. Any other value, for example
            // "ko", is passed to Locale as a language.
            when(language.value) {
                "zh-hans" -> {
                    configuration.setLocale(Locale.SIMPLIFIED_CHINESE)
                }
                "zh-hant" -> {
                    configuration.setLocale(Locale.TRADITIONAL_CHINESE)
                }
                else -> {
                    configuration.setLocale(Locale(language.value))
                }
            }
            // Every string below is read from this context's resources, so it comes from the
            // locale set above.
            val configurationContext = activity.createConfigurationContext(configuration)
            val res = configurationContext.resources

            // The nine groups are fixed here and do not depend on what has been granted.
            val hivePermissions = ArrayList<String>()
            hivePermissions.add(Manifest.permission_group.PHONE)
            hivePermissions.add(Manifest.permission_group.STORAGE)
            hivePermissions.add(Manifest.permission_group.CONTACTS)
            hivePermissions.add(Manifest.permission_group.MICROPHONE)
            hivePermissions.add(Manifest.permission_group.LOCATION)
            hivePermissions.add(Manifest.permission_group.CAMERA)
            hivePermissions.add(Manifest.permission_group.SMS)
            hivePermissions.add(Manifest.permission_group.CALENDAR)
            hivePermissions.add(Manifest.permission_group.SENSORS)

            val hiveCommonPermissions = ArrayList<String>()
            // The literal "Common" is the only optional entry key.
            hiveCommonPermissions.add("Common")

            val checkPermission = CheckPermissionLayoutV2(activity)

            val title = checkPermission.getTitleStr(res)
            val requiredPermissions = arrayListOf<PermissionViewUnitData>()
            // 필수 권한 리스트 만들기
            hivePermissions.forEach { permission ->
                val requiredTitle = checkPermission.getContentsStr(res, permission, 0)
                val requiredSubTitle = checkPermission.getContentsStr(res, permission, 1)
                val requiredCategory = checkPermission.getPermissionViewCategory(permission)

                // A group is kept only when both its title and its subtitle are non-empty, so
                // groups whose lookups give empty text drop out.
                if (requiredTitle.isNotEmpty() && requiredSubTitle.isNotEmpty()) {
                    requiredPermissions += PermissionViewUnitData(requiredTitle, requiredSubTitle, permission, requiredCategory)
                }
            }
            // 선택 권한 리스트 만들기
            val optionalPermissions = arrayListOf<PermissionViewUnitData>()
            // If no required group survived, the whole result is blank, title included, even when
            // the common entry has text.
            if (requiredPermissions.size > 0) {
                hiveCommonPermissions.forEach { permission ->
                    val optionalTitle = checkPermission.getCommonContentsStr(res, permission, 0)
                    val optionalSubTitle = checkPermission.getCommonContentsStr(res, permission, 1)
                    val optionalCategory = checkPermission.getPermissionViewCategory(permission)

                    // Only the subtitle is checked, so an entry with an empty title is still
                    // accepted.
                    if (optionalSubTitle.isNotEmpty()) {
                        optionalPermissions += PermissionViewUnitData(optionalTitle, optionalSubTitle, permission, optionalCategory)
                    }
                }
                return PermissionViewData(title, requiredPermissions, optionalPermissions)
            } else {
                return PermissionViewData("", arrayListOf(), arrayListOf())
            }
        }  else {
            return PermissionViewData("", arrayListOf(), arrayListOf())
        }
    }
}
