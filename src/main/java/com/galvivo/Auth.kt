package com.galvivo

import com.prilerex.hivecore.Configuration.ZoneType
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.standalone.HiveLifecycle

/**
 * 회원가입 및 유저 정보 조회와 관련된 API를 제공한다.
 *
 */
object Auth {
    /**
     * API call 되었을 때 로그에 각 인스턴스 구분자
     */
    @JvmField
    val TAG = Auth::class.java.simpleName

    /**
     * 현재 로그인 타입 반환
     *
     * @return [LoginType] 로그인 타입
     */
    fun getLoginType(): LoginType? {
        // Each public call is wrapped between a called-log and a return-log under TAG, so the two
        // entries bracket the AuthImpl call.
        LoggerImpl.apiCalledLog(TAG, "")
        val result = AuthImpl.getLoginType()

        LoggerImpl.apiReturnLog(TAG, "LoginType : $result")
        return result
    }

    /**
     * 현재 사용 중인 계정 데이터 반환
     *
     * @return 현재 사용 중인 계정 데이터
     */
    fun getAccount(): Account {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = AuthImpl.getAccount()

        LoggerImpl.apiReturnLog(TAG, "Account : $result")
        return result
    }

    // 초기화 완료 리스너
    interface AuthInitializeListener {
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }
    /**
     * hive API 초기화.
     *
     * @param listener 초기화 완료 콜백
     */
    fun initialize(listener: AuthInitializeListener) {
        // The initialization result is delivered through the listener, not returned. Only a return
        // log is written for this call.
        AuthImpl.initializeV4(listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun initializeV1(zone: ZoneType, listener: AuthInitializeListener, isSDKv1: Boolean) {
        AuthImpl.initializeV1(zone, listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * hive 로그인 타입.
     *
     */
    enum class LoginType(private val value: String) {
        GUEST("guest"), ACCOUNT("account"), SELECT("select"), AUTO("auto");
        /**
         * This is the lowercase key used in logs and in getLoginType(key). Changing it breaks the
         * reverse lookup for stored or received keys.
         */
        fun getValue(): String {
            return value
        }

        companion object {
            /**
             * This is a reverse lookup from each constant's string value to the constant. It is
             * filled once in the init block, and the keys are unique because every constant has a
             * distinct value.
             */
            private val map: HashMap<String, LoginType> = HashMap()

            init {
                for (it in values()) {
                    map[it.value] = it
                }
            }

            /**
             * The lookup is an exact, case-sensitive match on the string value. "guest" gives
             * GUEST, but "Guest", "" or an unknown key gives null.
             */
            fun getLoginType(key: String): LoginType? {
                return map[key]
            }
        }
    }

    interface AuthLoginListener {
        fun onAuthLogin(
            result: ResultAPI, loginType: LoginType?,
            currentAccount: Account?, usedAccount: Account?
        )
    }

    /**
     * Only the login type's string value and the listener are logged. For example, a guest login
     * logs "authType = guest, listener = ...".
     */
    fun login(loginType: LoginType, listener: AuthLoginListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "authType = %s, listener = %s", loginType.getValue(),
                listener.toString()
            )
        )
        // The login result arrives later through AuthLoginListener, along with the current and
        // previously used accounts, any of which may be null.
        AuthImpl.login(loginType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showLoginSelection(
        currentVidData: Map<String, Any>, usedVidData: Map<String, Any>,
        listener: AuthLoginListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        // Both account maps are passed through unchanged. Only the listener is logged, so their
        // contents never reach the log.
        AuthImpl.showLoginSelection(currentVidData, usedVidData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 입력한 vid의 로그인 연동을 시도한다.
     *
     * @param selectedVid bind VID
     * @param listener    콜백
     */
    fun bindLogin(selectedVid: String, listener: AuthLoginListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        // The selected vid is passed through but not logged.
        AuthImpl.bindLogin(selectedVid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI)
    }

    /**
     * 로그아웃
     *
     * @param listener 콜백
     */
    fun logout(listener: AuthLogoutListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        AuthImpl.logout(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthShowTermsListener {
        fun onAuthShowTerms(result: ResultAPI)
    }

    /**
     * 약관동의 요청
     *
     * @param listener 콜백
     */
    fun showTerms(listener: AuthShowTermsListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        // The terms screen is posted to the main thread, so this call returns before it opens. The
        // return log below can come before AuthImpl.showTerms even starts. The outcome reaches the
        // caller only through the listener.
        Android.runOnMainThread { AuthImpl.showTerms(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthMaintenanceListener {
        fun onAuthMaintenance(
            result: ResultAPI,
            authMaintenanceInfo: AuthMaintenanceInfo?
        )
    }

    /**
     * 긴급점검 상태 체크
     *
     * @param isShow   ui 표시 여부
     * @param listener 콜백
     */
    fun checkMaintenance(
        isShow: Boolean,
        listener: AuthMaintenanceListener
    ) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        // isShow is forwarded as is. The maintenance info comes back through the listener and may
        // be null.
        AuthImpl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // << PERMISSION
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        // This is a plain pass-through to AuthImpl. The view data arrives through the listener.
        AuthImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // PERMISSION >>
    // << EMERGENCY
    /**
     * 긴급점검 모드를 설정한다.
     *
     * @return 성공 여부 반환
     */
    fun setEmergencyMode(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // The Boolean from AuthImpl is logged and returned unchanged.
        val result = AuthImpl.setEmergencyMode()
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    /**
     * 외부에서 넘어온 점검 uid를 사용
     *
     * @param uid 외부에서 획득한 점검 uid
     * @return 성공여부 반환
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        // The uid is logged as given. A null uid appears in the log as "uid = null" and is still
        // forwarded.
        LoggerImpl.apiCalledLog(TAG, "uid = $uid")
        val result = AuthImpl.setEmergencyModeWithUid(uid)
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    // EMERGENCY >>
    interface AuthAdultConfirmListener {
        fun onAuthAdultConfirm(result: ResultAPI)
    }

    fun showAdultConfirm(listener: AuthAdultConfirmListener) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = %s",
                listener.toString()
            )
        )
        // This is posted to the main thread like showTerms. The return log is written right away,
        // and the confirm result arrives later through the listener.
        Android.runOnMainThread { AuthImpl.showAdultConfirm(listener) }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 계정 정보 구성 클래스.
     *
     */
    open class Account : HiveLifecycle.HiveAccount {
        /**
         * vid 반환
         *
         * @return vid
         */
        /**
         * vid를 지정한다.
         *
         * @param vid vid
         */
        override var vid: String? = null
        /**
         * uid 반환
         *
         * @return uid
         */
        /**
         * uid를 지정한다.
         *
         * @param uid uid
         */
        override var uid: String? = null
        /**
         * did 반환
         *
         * @return did
         */
        /**
         * did를 지정한다.
         *
         * @param did did
         */
        override var did: String? = null
        /**
         * uidSession 반환
         *
         * @return uidSession
         */
        /**
         * uidSession를 지정한다.
         *
         * @param uidSession uidSession
         */
        override var uidSession: String? = null
        /**
         * accessToken 반환
         *
         * @return accessToken
         */
        /**
         * accessToken를 지정한다.
         *
         * @param accessToken accessToken
         */
        override var accessToken: String? = null

        /**
         * hive 계정 구성 생성자.
         *
         */
        constructor()

        /**
         * hive 계정 구성 생성자.
         *
         * @param vid         vid
         * @param uid         uid
         * @param did         did
         * @param accessToken accessToken
         */
        constructor(vid: String?, uid: String?, did: String?, accessToken: String?) {
            // uidSession stays null with this constructor. Use the five-argument form when a
            // session value is available.
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
        }

        /**
         * hive 계정 구성 생성자.
         *
         * @param vid         vid
         * @param uid         uid
         * @param did         did
         * @param accessToken accessToken
         * @param uidSession  uidSession
         */
        constructor(
            vid: String?,
            uid: String?,
            did: String?,
            accessToken: String?,
            uidSession: String?,
        ) {
            // All five fields are taken as given, and null is allowed for each one.
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
            this.uidSession = uidSession
        }
    }

    /**
     * Every field has a default, so an instance created without arguments reads as not logged in,
     * GUEST, with null ids and names.
     */
    class AuthInitResult (
        /**
         * 로그인 상태 여부
         */
        var isAuthorized: Boolean = false,

        /**
         * 로그인 타입
         */
        var loginType: LoginType = LoginType.GUEST,

        /**
         * 디바이스 아이디
         */
        var did: String? = null,

        /**
         * PGS 로그인 여부
         */
        var isPGSLogin: Boolean = false,

        /**
         * 연동된 플랫폼 아이디의 게이머 닉네임
         */
        var playerName: String? = null,

        /**
         * 연동된 플랫폼 아이디
         */
        var playerId: String? = null
    ) : DataModel() {
        /**
         * This builds an unauthorized result that carries only the device id. loginType is GUEST,
         * isPGSLogin is false, and playerName and playerId stay null.
         */
        constructor(did: String?) : this(false, LoginType.GUEST, did)
    }

    /**
     * 긴급점검 팝업 액션 타입.
     *
     */
    enum class AuthMaintenanceActionType(val value: Int) {
        UNDEFINED(-1), TIMEOVER(0), OPEN_URL(1), EXIT(2), DONE(3);

        /**
         * This is the numeric code as decimal text, not the enum name. For example, OPEN_URL gives
         * "1" and UNDEFINED gives "-1".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // This never returns UNDEFINED. Passing -1, or any value outside 0..3, gives null, so
            // callers must handle null rather than compare with UNDEFINED. For example,
            // findValue(2) is EXIT and findValue(-1) is null.
            fun findValue(value: Int): AuthMaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    class AuthMaintenanceExtraButton {
        /**
         * 점검 공지 사후 처리
         */
        var action: AuthMaintenanceActionType? = null

        /**
         * 점검 확인 버튼에 열리는 Url
         */
        var url = ""

        /**
         * 점검 확인 버튼에 표시되는 문자열
         */
        var button = ""

        /**
         * action stays null here, and url and button are empty strings.
         */
        constructor() {
            this.url = ""
            this.button = ""
        }

        /**
         * Only the argument values remain after this constructor. The earlier empty-string
         * assignments are overwritten.
         */
        constructor(action: AuthMaintenanceActionType, url: String, button: String) {
            this.url = ""
            this.button = ""
            this.action = action
            this.url = url
            this.button = button
        }
    }

    /**
     * Unset text fields read as "" and remainingTime as 0. exButtons is null unless one of the two
     * constructors that take it is used. originResponse is nullable even though it starts as "".
     */
    open class AuthMaintenanceInfo : DataModel {
        /**
         * 긴급공지 팝업 액션 타입
         */
        var action: AuthMaintenanceActionType? = null

        /**
         * 긴급공지 제목
         */
        var title = ""

        /**
         * 긴급공지 내용
         */
        var message = ""

        /**
         * 긴급공지 버튼 표시명
         */
        var button = ""

        /**
         * 긴급공지 url
         */
        var url = ""

        /**
         * 고객센터 버튼 표시명
         */
        var customerButton = ""

        /**
         * 고객센터 버튼 Url
         */
        var customerLink = ""

        /**
         * 서버 응답값 원본
         */
        var originResponse: String? = ""

        /**
         * 잔여시간
         */
        var remainingTime = 0

        /**
         * 사용자 버튼 정보
         */
        var exButtons: List<AuthMaintenanceExtraButton>? = null

        /**
         * 긴급공지 데이터 구성 생성자.
         *
         */
        constructor()

        /**
         * 긴급공지 데이터 구성 생성자.
         *
         * @param title         점검 공지 제목
         * @param message       점검 공지 내용
         * @param button        점검 확인 버튼 표시명
         * @param action        점검 공지 사후 처리
         * @param url           점검 확인 버튼에 열리는 Url
         * @param remainingTime 잔여시간
         */
        constructor(
            title: String, message: String, button: String,
            action: AuthMaintenanceActionType,
            url: String, remainingTime: Int
        ) {
            // customerButton, customerLink, exButtons and originResponse keep their defaults with
            // this constructor.
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
        }

        /**
         * 긴급공지 데이터 구성 생성자.
         *
         * @param title          점검 공지 제목
         * @param message        점검 공지 내용
         * @param button         점검 확인 버튼 표시명
         * @param action         점검 공지 사후 처리
         * @param url            점검 확인 버튼에 열리는 Url
         * @param remainingTime  잔여시간
         * @param customerButton 고객센터 버튼 표시명
         * @param customerLink   고객센터 버튼에 열리는 Url
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            customerButton: String,
            customerLink: String
        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * 긴급공지 데이터 구성 생성자.
         *
         * @param title         점검 공지 제목
         * @param message       점검 공지 내용
         * @param button        점검 확인 버튼 표시명
         * @param action        점검 공지 사후 처리
         * @param url           점검 확인 버튼에 열리는 Url
         * @param remainingTime 잔여시간
         * @param exButtons     사용자 버튼
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String, remainingTime: Int, exButtons: List<AuthMaintenanceExtraButton>
        ) {
            // customerButton and customerLink keep their empty defaults here, even though
            // exButtons is set.
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        /**
         * 긴급공지 데이터 구성 생성자.
         *
         * @param title          점검 공지 제목
         * @param message        점검 공지 내용
         * @param button         점검 확인 버튼 표시명
         * @param action         점검 공지 사후 처리
         * @param url            점검 확인 버튼에 열리는 Url
         * @param remainingTime  잔여시간
         * @param exButtons      사용자 버튼
         * @param originResponse 서버 응답값 원본
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String, remainingTime: Int, exButtons: List<AuthMaintenanceExtraButton>,
            originResponse: String
        ) {
            // This is the only constructor that sets originResponse. It leaves customerButton and
            // customerLink empty.
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.originResponse = originResponse
        }
    }

    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")
        // Both the called-log and the return-log wrap the reset, so the pair shows when it started
        // and finished.
        AuthImpl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setFacebookPermission(permission: List<String>) {
        // Unlike the other calls, this one writes no log entries, and the list is forwarded
        // unchanged.
        AuthImpl.setFacebookPermission(permission)
    }
}
