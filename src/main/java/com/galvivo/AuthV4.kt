package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import java.io.Serializable
import org.json.JSONObject

/**Provides APIs for authentication */
object AuthV4 {

    val TAG : String = AuthV4::class.java.simpleName

    /**Provider types used to sign in
     * GUEST : Guest Login
     * HIVE : HIVE Login
     * GOOGLE, FACEBOOK, QQ, WECHAT, LINE, VK, WEIBO, APPLE,SIGNIN_APPLE, TWITTER, WEVERSE : Provider Login
     * CUSTOM : Custom Login
     * AUTO : Automatic Login
     * */
    enum class ProviderType(val value : String) : Serializable
    {
        GUEST("GUEST"), HIVE("HIVE"), FACEBOOK("FACEBOOK"), GOOGLE("GOOGLE"), QQ("QQ"), WEIBO("WEIBO"),VK("VK"), WECHAT("WECHAT"), APPLE("APPLE"),
        SIGNIN_APPLE("SIGNIN_APPLE"), LINE("LINE"), TWITTER("TWITTER"), WEVERSE("WEVERSE") ,CUSTOM("CUSTOM"), AUTO("AUTO");

        companion object {
            /**
             * Keyed by each constant's value string, which matches the constant's name, so
             * "GOOGLE" maps to GOOGLE.
             */
            private val map : HashMap<String, ProviderType> = HashMap()

            init {
                for (type in ProviderType.values())
                {
                    map[type.value] = type
                }
            }

            /**
             * Returns null for any string that is not an exact, case-sensitive match, such as
             * "google" or "".
             */
            fun getProviderType(key : String) : ProviderType? {
                return map[key]
            }
        }
    }

    /**Result Maintenance Type
     * UNDEFINED : UNDEFINED
     * TIMEOVER : Time is over
     * OPEN_URL : URL Open
     * EXIT : Exit
     * DONE : Done
     * */
    enum class AuthV4MaintenanceActionType(val value : Int)
    {
        UNDEFINED(-1), TIMEOVER(0), OPEN_URL(1), EXIT(2), DONE(3);

        companion object {
            /**
             * Only 0 to 3 map to a constant. -1 returns null, not UNDEFINED, and so does any other
             * number.
             */
            fun findValue(value : Int) : AuthV4MaintenanceActionType? {
                var result : AuthV4MaintenanceActionType? = null
                when(value) {
                    0 -> result = TIMEOVER
                    1 -> result = OPEN_URL
                    2 -> result = EXIT
                    3 -> result = DONE
                }

                return result
            }
        }

        /**
         * The numeric code as text, such as "2" for EXIT, not the constant's name.
         */
        fun getStringValue() : String {
            return value.toString()
        }
    }

    /**SIMPLE DATA API CALL
     * @return Returns True when auto sign in is purposed
     * */
    fun isAutoSignIn(): Boolean{
        LoggerImpl.apiCalledLog(TAG, "")
        // Wrapped between the called and return logs so the result shows up in the API log.
        val isAutoSignIn = AuthV4Impl.isAutoSignIn()
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $isAutoSignIn")
        return isAutoSignIn
    }

    /**
     * SIMPLE DATA API CALL
     * @return Returns True when containing Age Gate U13
     * */
    @Deprecated("4.10.1")
    fun getAgeGateU13() : Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val isAgeGateU13 = Configuration.ageGateU13
        LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $isAgeGateU13")
        return isAgeGateU13
    }

    /**
     * SIMPLE DATA API CALL
     * Api to retrieve current logged-in user information
     * @return PlayerInfo
     * */
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "");
        val playerInfo = AuthV4Impl.getPlayerInfo()
        // The full player object goes to the info log, and the return log carries only the player
        // id, which is null when no player is signed in.
        LoggerImpl.iL(TAG, "PlayerInfo : $playerInfo")
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : " + playerInfo?.playerId)
        return playerInfo;
    }

    /**
     * SIMPLE DATA API CALL
     * @return Returns IDPList when containing player can login
     * */
    fun getIdpList(): List<ProviderType>
    {
        LoggerImpl.apiCalledLog(TAG, "")
        val idpList = AuthV4Impl.getIdpList()
        LoggerImpl.apiReturnLog(TAG, "getIDPList")
        return idpList
    }

    /**init function - required
     * @param listener init listener
     * @return did: Device unique token issued by the server
     * @return isAutoSignIn: Handling auto sign-in or not
     * @return providerTypeList : Lists available logins for this app
     * */
    fun setup(listener: AuthV4SetupListener?)
    {
        // There is no called log here, only the return log after handing off to the
        // implementation.
        AuthV4Impl.setup(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Request for sign in
     * @param providerType : Provider type to log in
     * @param listener : Sign in result listener return result status and player information on successful sign in
     * @return playerInfo: login user information (player id, nickname, profile image, platform user id...)
     * */
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.value,listener))
        // The result comes later through the listener. The return log marks only that the call was
        // handed off.
        AuthV4Impl.signIn(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Sign in only using AuthKey
     * @param authKey : AuthKey
     * @param listener : Sign in result listener return result status and player information on successful sign in
     * @return playerInfo: login user information (player id, nickname, profile image, platform user id...)
     * */
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?)
    {
        // the auth key is a credential, so only whether it is set goes to the log
       LoggerImpl.apiCalledLog(TAG, String.format("authKey = %s, listener = %s", if (authKey.isNullOrEmpty()) authKey else "****",listener))
        AuthV4Impl.signInWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Request for sign out
     * @param listener : Log out result listener return result status
     * */
    fun signOut(listener: AuthV4SignOutListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.signOut(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Connect with auth providers
     * @param providerType: provider to be Connected to
     * @param listener : Connect result listener return result status. Returns a PlayerInfo with a conflict when a conflict occurs
     * */
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?)
    {
        // The values are joined into the format string before formatting, so a '%' in either one
        // is read as a format directive.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = "+providerType+", listener = " + listener))
        AuthV4Impl.connect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Disconnect from auth provider
     * @param providerType Auth provider to disconnect
     * @param listener listener to receive result status in DisconnectListener
     * */
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = "+providerType+", listener = " + listener))
        AuthV4Impl.disconnect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Select player information to Connect.
     * @param selectedPlayerId Select either current or conflict player(only one)
     * @param listener  Log in result listener return result status and player information
     * */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?)
    {
        // The id is formatted with %s, so it is logged as its decimal text.
        LoggerImpl.apiCalledLog(TAG, String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener))
        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Resolve Conflict
     * @param listener : Resolve conflict result listener return result status
     * */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Request for player information
     * @param playerIdList List of player IDs to search for
     * @param listener  : Member information search result listener
     * @return profileInfoList: profile information list (player id, nickname)
     * */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?)
    {
        // Only the listener is logged. The id list and its size are not.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Display Sign In View
     * @param listener : Log in result listener. Returns result and login information
     * @return playerInfo: current player information (player id, nickname, profile image, platform user id ...)
     * */
    fun showSignIn(listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Show conflict view
     * @param currentPlayerData Data for current player.
     * @param conflictPlayerData Data for conflict player.
     * @param listener : Log in result listener. Returns result and login information.
     * @return playerInfo: current player information (player id, nickname, profile image, platform user id ...)
     * */
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4SignInListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Show hive profile popup view
     * @param playerId playerId of a player to be shown as a popup
     * @param listener listener to receive result status
     * */
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener))
        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Pop up game Inquiry view.
     * @param listener Inquiry listener to receive result status.
     * */
    fun showInquiry(listener: AuthV4ShowInquiryListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Pop up game my Inquiry view.
     * @param listener listener to receive result status.
     * */
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showMyInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Pop up chatbot Inquiry view.
     * @param listener Inquiry listener to receive result status.
     * @param additionalInfo: Additional info for the inquiry
     * */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // additionalInfo is passed on but not logged.
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Display the View for hive terms of use.
     * @param listener listener to receive result status.
     */
    fun showTerms(listener: AuthV4ShowTermsListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Display the Adult Confirm Popup.
     * @param listener listener to receive result status.
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Authentication service status check
     * @param providerType Targeted platform authentication service to check status
     * @param listener  Result listener. Status and provider information are returned
     * */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = "+providerType+", listener = " + listener))
        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Maintenance check
     * @param isShow whether to show the maintenance view
     * @param listener Result listener. Status and maintenance information are returned
     * @return maintenanceInfo: maintenance information
     * */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", isShow, listener))
        AuthV4Impl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Get the data of the permission pop up.
     * @param listener listener to receive result status.
     * */
    @Deprecated(message = "kotlin version")
    fun requestPermissionViewData(listener : Permission.PermissionViewDataListener)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Blacklist check API
     * @param isShow whether to show the blacklist view
     * @param listener Result listener. Status and blacklist information are returned
     * */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", isShow, listener))
        AuthV4Impl.checkBlacklist(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Set the ProviderChanged Listener to receive call-back when ProviderStatus is changed, set null to unset
     * @param listener listener to set (delete if null)
     * */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Passing null clears the listener that was set before.
        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Reset SDK preferences
     * */
    fun reset()
    {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.reset()
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Set Permission
     * @param permission Facebook permission can be set
     * */
    fun setFacebookPermission(permission: List<String>)
    {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * @param providerType Search criteria for the Provider Type where friends are searched
     * @param listener Result listener to receive result.
     * */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?)
    {
        // providerType is passed on but not logged, unlike the other provider calls.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthV4SetupListener {
        /**
         * did and providerTypeList are nullable, so a listener must handle null even when result
         * is set.
         */
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?)
    }

    interface AuthV4SignInListener {
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?)
    }

    interface AuthV4SignOutListener {
        fun onAuthV4SignOut(result: ResultAPI)
    }

    interface AuthV4ConnectListener {
        /**
         * conflictPlayer holds the other account when the connect ends in a conflict, and may be
         * null otherwise.
         */
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)
    }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    interface AuthV4GetProfileListener {
        fun onAuthV4GetProfile(result : ResultAPI, profileInfoList: ArrayList<ProfileInfo>?)
    }

    interface AuthV4ShowProfileListener {
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    interface AuthV4ShowMyInquiryListener {
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    interface AuthV4CheckProviderListener {
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    interface AuthV4MaintenanceListener {
        /**
         * The same listener type serves both checkMaintenance and checkBlacklist.
         */
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?)
    }

    interface AuthV4ProviderFriendsListener {
        /**
         * @param result :Result Code
         * @param providerType Provider Type
         * @param providerUserIdList provider user id item list
         * */
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?)
    }

    /**
     * Serializable, so changing fields or serialVersionUID breaks reading objects that were
     * serialized earlier.
     */
    class ProviderInfo : DataModel, Serializable {

        companion object {
            private const val serialVersionUID = 9834592837492L
        }

        var providerName : String     // Login type name
        var providerType : ProviderType          // Login type
        var providerUserId : String   // Provider user id
        var providerAppId : String?   // Login App id

        constructor(providerType : ProviderType, providerUserId: String, providerAppId: String?){
            // With a known type, providerName is always the type's value string.
            this.providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        constructor(providerName : String, providerUserId: String, providerAppId: String?) {
            this.providerName = providerName
            // An unknown name falls back to CUSTOM but keeps the given name. "MYLOGIN" gives
            // providerType CUSTOM and providerName "MYLOGIN", so the name is the only thing that
            // tells custom providers apart.
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * The user id defaults to "" and the app id to null.
         */
        constructor(providerType : ProviderType) : this(providerType, "", null)

        constructor(providerType : ProviderType, providerUserId: String) : this(providerType, providerUserId, null)

        constructor(providerName : String, providerUserId: String) : this(providerName, providerUserId, null)

        override fun toString(): String {
            return "\n      providerName: $providerName" +
                    "\n      providerType: $providerType" +
                    "\n      providerUserId: $providerUserId" +
                    "\n      providerAppId: $providerAppId" +
                    "\n"
        }
    }

    interface AuthV4ResolveConflictListener {
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    /**
     * Open so that PlayerInfo can extend it. Subclass constructors run the no-arg constructor
     * first, so fields start at 0 and "" and are then overwritten.
     */
    open class ProfileInfo : DataModel, Serializable {

        companion object {
            private const val serialVersionUID = 4839752348329L
        }

        var playerId : Long    // Player Id of the game
        var playerName : String // Nick name
        var playerImageUrl : String // Profile image URL

        /**
         * A playerId of 0 marks an empty profile, not a real player.
         */
        constructor() {
            this.playerId = 0L
            this.playerName = ""
            this.playerImageUrl = ""
        }

        constructor(playerId : Long, playerName : String, playerImageUrl : String){
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        override fun toString(): String {
            // Uses the runtime class name, so a PlayerInfo prints as "PlayerInfo =".
            return "${javaClass.simpleName} ="+
                    "\n    playerId: $playerId" +
                    "\n    playerName: $playerName" +
                    "\n    playerImageUrl: $playerImageUrl" +
                    "\n\n"
        }
    }
    /**Player Information class */
    class PlayerInfo: ProfileInfo, Serializable {

        var playerToken : String // Login Token
        var did : String // Did
        var providerInfoData : HashMap<ProviderType, ProviderInfo>  // Login Info List(default providers)
        /**
         * Constructors that don't take this map leave it as this empty initializer.
         */
        var customProviderInfoData : HashMap<String, ProviderInfo> = HashMap()  // Login Info List (custom providers)

        constructor() {
            this.playerToken = ""
            this.did = ""
            // Fresh maps, so an empty PlayerInfo counts as a guest under isGuest.
            this.providerInfoData = HashMap<ProviderType, ProviderInfo>()
            this.customProviderInfoData = HashMap<String, ProviderInfo>()
        }

        constructor(playerId : Long, playerName : String, playerImageUrl : String, playerToken : String, did : String, providerInfoData : HashMap<ProviderType, ProviderInfo>){
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl

            this.playerToken = playerToken
            this.did = did
            // The map is stored by reference, so later changes made by the caller show up in this
            // player.
            this.providerInfoData = providerInfoData
        }

        constructor(playerId : Long, playerName : String, playerImageUrl : String, playerToken : String, did : String, providerInfoData : HashMap<ProviderType, ProviderInfo>, customProviderInfoData: HashMap<String, ProviderInfo>){
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl

            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            this.customProviderInfoData = customProviderInfoData
        }

        fun serialize() : String? {
            val player = this
            // The result can be read back with deserialize in the companion. Both depend on the
            // serialVersionUID below staying fixed.
            return Android.serialize(player)
        }

        fun isGuest() : Boolean {
            // A player counts as a guest exactly when no provider is linked in either map, default
            // or custom.
            return (providerInfoData.isEmpty() && customProviderInfoData.isEmpty())
        }

        override fun toString(): String {
            val infoData = StringBuilder()
            infoData.append("${javaClass.simpleName}").append(" =\n")
                .append("    playerId : ").append(playerId).append("\n")
                .append("    playerName : ").append(playerName).append("\n")
                .append("    playerImageUrl : ").append(playerImageUrl).append("\n")
                .append("    playerToken : ").append(playerToken).append("\n")
                .append("    did : ").append(did).append("\n")
                .append("    providerInfoData : ").append("\n\n")
            // Order follows HashMap iteration, so it is not fixed between runs.
            for (providerType in providerInfoData.keys) {
                infoData.append("    $providerType : ").append(providerInfoData[providerType]).append("\n")
            }
            infoData.append("    customProviderInfoData : ").append("\n\n")
            for (providerType in customProviderInfoData.keys) {
                infoData.append("    $providerType : ").append(customProviderInfoData[providerType]).append("\n")
            }

            return infoData.toString()
        }

        companion object {
            /**
             * Changing this value makes earlier serialize output unreadable, and deserialize then
             * returns null.
             */
            private const val serialVersionUID = 3738492374234L

            /**
             * Returns null for null, empty or blank input, for anything that fails to decode, and
             * for any decoded object that is not a PlayerInfo. It never throws.
             */
            fun deserialize(hexString: String?) : PlayerInfo?
            {
                if (hexString == null || hexString.isBlank()) {
                    return null
                }

                val hiveObject = try {
                    Android.deserialize(hexString)
                } catch (e: Exception) {
                    null
                }

                // A safe cast, so an object of a different class gives null instead of a
                // ClassCastException.
                return hiveObject as? PlayerInfo
            }
        }
    }
    /**
     * Maintenance Info Data
     * @param title : Main title of card view for maintenance
     * @param message : Detailed content of card view for maintenance
     * @param button : Text string within the button of card view for maintenance
     * @param action : Target Action Type when clicking button within the card view for maintenance
     * @param url : URL value for the button
     * @param remainingTime : remaining time value
     * */
    open class AuthV4MaintenanceInfo : DataModel {

        var title : String
        var message : String
        var button : String
        var action : AuthV4MaintenanceActionType
        var url : String
        /**
         * Passed through unchanged. The code here sets no unit and no range for it.
         */
        var remainingTime : Int
        var startDate : String
        var endDate : String
        /**
         * Only the ten-argument constructor sets this, so it stays "" otherwise.
         */
        var customerButton : String = ""
        var customerLink : String = ""
        /**
         * Only the exButtons constructor sets this, so it stays null otherwise. It is also left
         * out of toString.
         */
        var exButtons : List<AuthV4MaintenanceExtraButton>? = null

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, customerButton: String, customerLink: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        constructor(title: String, message: String, button: String, action: AuthV4MaintenanceActionType, url: String, remainingTime: Int, startDate: String, endDate: String, exButtons: List<AuthV4MaintenanceExtraButton>) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        override fun toString(): String {
            // exButtons is not printed, so extra buttons do not show up in logs.
            return "AuthV4MaintenanceInfo: \n" +
                    "    title: $title" + "\n" +
                    "    message: $message" + "\n" +
                    "    button: $button" + "\n" +
                    "    action: $action" + "\n" +
                    "    url: $url" + "\n" +
                    "    remainingTime: $remainingTime" + "\n" +
                    "    startDate: $startDate" + "\n" +
                    "    endDate: $endDate" + "\n" +
                    "    customerButton: $customerButton" + "\n" +
                    "    customerLink: $customerLink" + "\n\n"
        }
    }

    /**
     * This class is not Serializable, unlike the other data classes here.
     */
    class AuthV4MaintenanceExtraButton {
        var action : AuthV4MaintenanceActionType
        var url : String
        var button : String

        constructor(action: AuthV4MaintenanceActionType, url: String, button : String) {
            this.action = action
            this.url = url
            this.button = button
        }
    }

    interface AuthV4GetHiveTalkPlusLoginTokenListener {
        fun onAuthV4GetHiveTalkPlusLoginToken(resultApi : ResultAPI, loginToken : String?)
    }

    /**
     * Display Devicemanagement View
     * @param listener : Management result listener. Returns result status.
     * */
    fun showDeviceManagement(listener : AuthV4ShowDeviceManagementListener)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }

    /**
     * Get hive token for hivetalk plus
     * @param listener : Result listener. Returns result and login token.
     * */
    fun getHiveTalkPlusLoginToken(listener : AuthV4GetHiveTalkPlusLoginTokenListener)
    {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getHiveTalkPlusLoginToken(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    object Helper {
        /**
         * This is a separate tag from the outer AuthV4.TAG, so Helper calls log under "Helper".
         */
        val TAG = Helper::class.java.simpleName

        /**
         * Account synchronization
         * @param providerType Auth provider to synchronize
         * @param listener listener to receive result status
         * */
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Request for sign in
         * @param listener : Sign in result listener return result status and player information on successful sign in
         * */
        fun signIn(listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Request for sign out
         * @param listener : Log out result listener return result status
         * @return playerInfo: current player information (player id, nickname, profile image, platform user id ...)
         * */
        fun signOut(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Connect with auth providers
         * @param providerType: provider to be Connected to
         * @param listener : Connect result listener return result status
         * */
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Disconnect from auth provider
         * @param providerType Auth provider to disconnect
         * @param listener listener to receive result status
         * */
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")

        }
        /**
         * Opens up leaderboard view
         * @param listener Game service listener. Status is returned
         * */
        fun showLeaderboard(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Score Input after completion of the game
         * @param leaderboardId Score board ID
         * @param score User Score
         * */
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long)
        {
            // Only the leaderboard id is logged, not the score.
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            // This overload sends no listener, so the outcome is not reported back to the caller.
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Score Input after completion of the game
         * @param leaderboardId Score board ID
         * @param score User Score
         * @param listener Game service listener. Status is returned
         * */
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Opens up achievements view
         * @param listener Game service listener. Returns result status
         * */
        fun showAchievements(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Reveal a hidden achievement
         * @param achievementId  Achievement ID
         * */
        fun achievementsReveal(achievementId: String)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // This overload passes a null listener, so the result is dropped.
            AuthV4HelperImpl.achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Reveal a hidden achievement
         * @param achievementId Achievement ID
         * @param listener Game service listener. Returns result status
         * */
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Achievement obtain
         * @param achievementId Achievement ID
         * */
        fun achievementsUnlock(achievementId: String)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // This overload passes a null listener, so the result is dropped.
            AuthV4HelperImpl.achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Achievement obtain
         * @param achievementId Achievement ID
         * @param listener Game service listener. Returns result status
         * */
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            AuthV4HelperImpl.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Increment achievement
         * @param incrementalAchievementId Achievement ID
         * @param value Increment value
         * */
        fun achievementsIncrement(incrementalAchievementId: String, value: Int)
        {
            // Logs the id and the increment, for example "ach_1, 5".
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            // This overload passes a null listener, so the result is dropped.
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Increment achievement
         * @param incrementalAchievementId Achievement ID
         * @param value Increment value
         * @param listener Game service listener. Returns result status
         * */
        fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?)
        {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Show conflict webview for current player
         * @param listener Game service listener. Returns result status
         * */
        fun showConflict(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Show conflict webview
         * @param conflictData Data that needs to be displayed in the web view
         * @param listener Game service listener. Returns result status
         * */
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Switch account
         * @param listener listener to receive result status
         * */
        fun switchAccount(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        /**
         * Resolve Logged-in Player
         * @param listener listener to receive result status
         * */
        fun resolveConflict(listener: AuthV4HelperListener)
        {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            AuthV4HelperImpl.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * SIMPLE DATA API CALL
         * @return Returns IDPList when containing player can login
         * */
        fun getIdpList(): ArrayList<ProviderType>
        {
            LoggerImpl.apiCalledLog(TAG, "")
            val idpList = AuthV4HelperImpl.getIdpList()
            LoggerImpl.apiReturnLog(TAG, "getIDPList")
            return idpList
        }

        interface AuthV4HelperListener {
            fun onAuthV4Helper(result : ResultAPI, playerInfo: PlayerInfo?)
        }



        class ConflictSingleViewInfo {
            /**
             * LinkedHashMap keeps insertion order, so keys come out in the order they were set.
             */
            private var playerData : MutableMap<String, Any> = LinkedHashMap()
            private var gameData   : MutableMap<String, Any> = LinkedHashMap()
            val playerId  : Long

            constructor(playerId: Long)
            {
                this.playerId = playerId
            }

            fun setValue(key: String, value: Double) {
                // The value is stored as text. 1.5 becomes "1.5" and 2.0 becomes "2.0".
                this.setValue(key, value.toString())
            }

            fun setValue(key: String, value: String) {
                // The same key overwrites its earlier value, last write wins.
                gameData[key] = value
            }

            fun setValue(key: String, value: Int) {
                // The value is stored as text, so 3 becomes "3".
                this.setValue(key, value.toString())
            }

            fun setGameData(gameData: MutableMap<String, Any>) {
                // This replaces the map by reference. Earlier setValue entries are dropped, and
                // later changes to the caller's map show up here.
                this.gameData = gameData
            }

            fun getPlayerData(): Map<String, Any> {
                // Each call puts the current gameData under "game_data" and returns the internal
                // map itself, not a copy.
                playerData["game_data"] = gameData
                return playerData
            }

            fun ToJSONObject(): JSONObject {
                val json = JSONObject()
                try {
                    json.put("playerId", playerId)
                    val playerData = JSONObject()
                    // Reads only playerData, so "game_data" is included only after getPlayerData
                    // has put it there.
                    val iterator: Iterator<String>? = this.playerData.keys.iterator()
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            playerData.put(key, this.playerData[key])
                        }
                    }
                    // Even an empty playerData is written as an empty object under this key.
                    json.put("conflictSingleViewInfo", playerData)

                } catch (_ : Exception) {}

                // Any JSON error is swallowed, so the result can be partial. If the first put
                // fails it is an empty object.
                return json
            }
        }
    }

}
