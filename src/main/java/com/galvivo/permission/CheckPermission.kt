/*
 * Decides whether to show a permission explanation screen or to request permissions directly, then
 * reports completion to one stored listener. launchFlow is the entry point. It stores the listener
 * and calls it back at once below Android M or when every declared sensitive permission is
 * granted. Otherwise it either starts UserAgreeDialog with CHECK_PERMISSION_ACTION or calls
 * PlatformHelperImpl.requestUserPermissions. Every read of the permission-list properties clears
 * and rebuilds them from three sources: the app's manifest, the current grant state and a
 * persisted flag that checked() writes. The listener, the storage flag and these lists are mutable
 * state shared by all callers of this object.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import com.prilerex.hivecore.startActivityCatching
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.platformhelper.PlatformHelperImpl

/**
 * 권한 체크관련 Object
 *
 */
@TargetApi(Build.VERSION_CODES.M)
object CheckPermission {

    const val CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION"
    const val CHECK_PERMISSION_REQUEST_CODE = 29512
    const val SETTING_ACTION_REQUEST_CODE = 31112

    const val TAG = "CheckPermission"

    /**
     * 권한요청창 호출 (권한 설명창 호출)
     */
    fun requestPermission(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermission.")
        // Posting to the main looper lets this be called from any thread. The dialog starts after
        // this method has returned.
        Handler(context.mainLooper).post {
            val intent = Intent(context, UserAgreeDialog::class.java)
            intent.action = CHECK_PERMISSION_ACTION
            context.startActivityCatching(intent)
        }
    }

    /**
     * 권한요청창 호출 (권한 설명창 미호출)
     */
    private fun requestPermissionWithoutPermissionDescription(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermissionWithoutPermissionDescription.")
        // Asks only for the HIVE_PERMISSIONS that are still denied. The listener is notified
        // whatever the user grants or denies, and nothing is called if no listener is set.
        PlatformHelperImpl.requestUserPermissions(shouldRequestPermissions.toList(), object : PlatformHelper.RequestUserPermissionsListener {
            override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) {
                listener?.onAuthCheckPermissionListener()
            }
        })
    }

    /**
     * 권한 체크완료 여부
     *
     * @return true 완료(권한설명창 미호출, 권한부여 복구가능), false 미완료(권한설명창 미호출)
     */
    fun isChecked(): Boolean {
        // The list is rebuilt on each read. Before checked() is stored, true means no declared
        // sensitive permission is denied. After that, true means none currently needs a rationale.
        return shouldShowRationalePermissions.isEmpty()
    }

    /**
     * 권한 체크완료
     * 권한 체크팝업을 더이상 호출하지 않음
     */
    fun checked() {
        LoggerImpl.d(TAG, "[CheckPermission] checked")
        // Storing "true" switches shouldShowRationalePermissions from a plain denied-permission
        // check to the rationale check. writeProperties persists the flag.
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
        Property.INSTANCE.writeProperties()
    }

    /**
     * 권한요청창 리스너
     */
    internal var listener: OnAuthCheckPermissionListener? = null

    /**
     * 권한요청창 리스너 인터페이스
     */
    interface OnAuthCheckPermissionListener {
        /**
         * 권한요청창 호출 완료 처리
         */
        fun onAuthCheckPermissionListener()
    }

    /**
     * 권한요청창 리스너 세팅
     *
     * @param listener 권한요청창 리스너
     */
    fun setListener(listener: OnAuthCheckPermissionListener) {
        LoggerImpl.d(TAG, "[CheckPermission] setParam")
        // Replaces any earlier listener. launchFlow also overwrites it.
        this.listener = listener
    }

    fun getListener(): OnAuthCheckPermissionListener? = listener

    /**
     * 권한설명창 접근권한 체크여부를 추가함
     */
    private var isEnableRequestStoragePermission = false

    /**
     * storage permission area on
     */
    fun setEnableRequestStoragePermission() {
        LoggerImpl.d(TAG, "[CheckPermission] setEnableRequestStoragePermission")
        // The flag ensures the storage permission is added at most once. For example, on API 30
        // the first call adds READ_EXTERNAL_STORAGE and any later call adds nothing.
        if (!isEnableRequestStoragePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // HIVE_PERMISSIONS starts empty, and only this method adds to it. Without this
                // call, shouldRequestPermissions is always empty.
                HIVE_PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                HIVE_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            LoggerImpl.d(TAG, "[CheckPermission] storage and Permission List : $HIVE_PERMISSIONS")
        }
        isEnableRequestStoragePermission = true
    }

    /**
     * 권한 요청을 하기 위한 권한 목록
     */
    private val HIVE_PERMISSIONS = ArrayList<String>().apply {
    }

    /**
     * 권한 중에서 설명을 필요한 권한들을 입력하는 부분
     */
    private val HIVE_RATIONALE_PERMISSIONS = arrayListOf(
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ACCEPT_HANDOVER,
        Manifest.permission.USE_SIP,
        "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
        Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.READ_PHONE_NUMBERS,
        "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.SEND_SMS,
        "android.permission.READ_CELL_BROADCASTS",
        Manifest.permission.BODY_SENSORS,
        Manifest.permission.USE_FINGERPRINT,
        Manifest.permission.USE_BIOMETRIC
    )

    /**
     * 나의 앱에서 사용하는 권한 목록
     * 예) AndroidManifest.xml 에 선언된 권한 목록
     */
    private val PERMISSIONS_THAT_NEED_CHECK = ArrayList<String>()
        get() {
            // The backing list is cleared and refilled on every read, so every caller gets the
            // same instance with fresh contents. It keeps only manifest-requested permissions that
            // appear in HIVE_RATIONALE_PERMISSIONS. For example, a manifest requesting INTERNET
            // and CAMERA yields [CAMERA].
            field.clear()
            val pm = Configuration.context.applicationContext.packageManager
            val info: PackageInfo = pm.getPackageInfo(Configuration.context.packageName, PackageManager.GET_PERMISSIONS)
            val permissions = info.requestedPermissions
            for (element in permissions) {
                if (HIVE_RATIONALE_PERMISSIONS.contains(element))
                    field.add(element)
            }
            return field
        }

    /**
     * 나의 앱에서 사용하는 권한이 모두 승인되어 있는지 체크
     */
    private val isPermissionAlreadyGranted: Boolean
        get() {
            val context = Configuration.context
            // A permission counts as granted when it is anything other than PERMISSION_DENIED.
            // all() on an empty list is true, so an app declaring none of the sensitive
            // permissions goes straight to the callback in launchFlow.
            return PERMISSIONS_THAT_NEED_CHECK.all { context.checkSelfPermission(it) != PackageManager.PERMISSION_DENIED }
        }

    /**
     * 권한설명창을 호출할 권한 목록
     */
    val shouldShowRationalePermissions = ArrayList<String>()
        get() {
            field.clear()
            // TextUtils.equals accepts null, so a flag that was never stored counts as not checked
            // and takes the denied-permission branch.
            if (TextUtils.equals("true", Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION))) {
                PERMISSIONS_THAT_NEED_CHECK.forEach { permission ->
                    try {
                        // Uses the most recent activity. The platform returns true when the user
                        // denied the permission earlier without choosing not to be asked again. An
                        // exception skips that permission only, and the loop continues.
                        val shouldShowPermission = HiveActivity.recentActivity.shouldShowRequestPermissionRationale(permission)
                        LoggerImpl.d(TAG, "[CheckPermission] isChecked: Show a rationale? $shouldShowPermission ($permission)")
                        if (shouldShowPermission) {
                            field.add(permission)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Before checked() has run, every declared sensitive permission that is still
                // denied is treated as needing the explanation screen.
                field.addAll(getDeniedPermissions(PERMISSIONS_THAT_NEED_CHECK))
            }
            return field
        }

    /**
     * 권한을 요청해야할 권한 목록
     */
    val shouldRequestPermissions = ArrayList<String>()
        get() {
            field.clear()
            // Draws from HIVE_PERMISSIONS only, not from the manifest-derived list used for
            // rationales.
            field.addAll(CheckPermission.getDeniedPermissions(HIVE_PERMISSIONS))
            return field
        }

    /**
     * 입력받은 권한 목록들 중에서 권한을 승인하지 않은 권한만 전달
     *
     * @param permissions 전달할 권한 목록
     */
    private fun getDeniedPermissions(permissions: ArrayList<String>): Array<String> {
        LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions")
        val context = Configuration.context
        val requestPermissions = ArrayList<String>()
        // An empty input returns an empty array without querying any permission state.
        if (permissions.isEmpty()) {
            LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions() parameter is empty")
            return requestPermissions.toTypedArray()
        }

        // Input order is kept. Only entries whose self-check returns PERMISSION_DENIED are
        // collected.
        permissions.forEach { permission ->
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                requestPermissions.add(permission)
            }
        }
        return requestPermissions.toTypedArray()
    }

    /**
     * 권한요청창 시작
     *
     * @param context 컨텍스트
     * @param listener 액티비티와 연동하기 위한 리스너파라미터
     */
    fun launchFlow(context: Context, listener: OnAuthCheckPermissionListener) {
        // The listener is stored before any branch, so a later callback from
        // requestPermissionWithoutPermissionDescription reaches this caller.
        this.listener = listener

        // Runtime permissions do not exist below Android M, so completion is reported immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // Android OS 버전이 6.0 미만 일때
            LoggerImpl.d(TAG, "[CheckPermission] launchFlow() Build.VERSION.SDK_INT < Build.VERSION_CODES.M")
            listener.onAuthCheckPermissionListener()
        } else if (isPermissionAlreadyGranted) {
            // 나의 앱에서 사용하는 모든 권한이 승인되어 있을때
            LoggerImpl.d(TAG, "[CheckPermission] launchFlow() isPermissionAlreadyGranted")
            // 이미 모든 권한 체크 완료
            listener.onAuthCheckPermissionListener()
        } else {
            if (shouldShowRationalePermissions.isNotEmpty()) {
                // The explanation screen is skipped when PermissionImpl reports its view data was
                // requested or the configuration turns the permission view off. For example, with
                // hivePermissionViewOn false the permissions are requested directly.
                val didCustomRationale = PermissionImpl.hasCalledRequestPermissionViewData() || !ConfigurationImpl.hivePermissionViewOn
                LoggerImpl.d(TAG, "[CheckPermission] launchFlow() shouldShowRationalePermissions.isNotEmpty() didCustomRationale: $didCustomRationale")
                if (didCustomRationale) {
                    requestPermissionWithoutPermissionDescription(context) // Haven't shown the rationale for every permission - call the "requestPermissions" method (requestUserPermissions)
                } else {
                    // On this path this object does not call the listener itself. It only starts
                    // the dialog activity.
                    requestPermission(context) // Show the rationale
                }
            } else if (shouldShowRationalePermissions.isEmpty()) {
                // Already shown the rationale for every permission - call the "requestPermissions" method (requestUserPermissions)
                // 이미 모든 권한에 대한 설명은 제공했고, 이제 "requestPermissions" 단계 밖에 남지 않음
                // (requestUserPermissions)
                LoggerImpl.d(TAG, "[CheckPermission] launchFlow() shouldShowRationalePermissions.isEmpty()")
                // Reached when no permission needs an explanation. The list was rebuilt again for
                // the else-if test, so the grant state is re-read at that point.
                requestPermissionWithoutPermissionDescription(context)
            }
        }
    }

    init {
        // Logs once, when the object is first accessed.
        LoggerImpl.d(TAG, "[CheckPermission] create")
    }
}
