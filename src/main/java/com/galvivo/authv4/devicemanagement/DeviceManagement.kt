package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.prilerex.hivecore.Logger
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.serviceflow.A1_SubscriptionGuide
import com.galvivo.authv4.devicemanagement.serviceflow.A4_VerifyIdentity
import com.galvivo.authv4.devicemanagement.serviceflow.A5_DeviceRegistration
import com.galvivo.authv4.devicemanagement.serviceflow.B1_NotRegisteredDevice
import com.galvivo.authv4.devicemanagement.serviceflow.B2_DevicesExceeded
import com.galvivo.authv4.devicemanagement.serviceflow.C0_GuestErrorGuide
import com.galvivo.authv4.devicemanagement.serviceflow.C1_DeviceManagementInfo
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.devicemanagement.model.DeviceInfo
import org.json.JSONArray
import java.text.DateFormat
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Device management: a player who registered a phone number plays only on devices registered to
 * it. showDeviceManagement opens the first screen that fits the player's state.
 */
object DeviceManagement {
    /**
     * The key under which this installation's device key is stored in the properties.
     */
    private const val PROPERTY_DEVICE_KEY = "devicemanagement.device_key"
    // When the server does not say how many devices a player may register
    private const val DEFAULT_MAX_DEVICE_COUNT = 5

    /** This installation's device key: made once, then kept in the properties. */
    val key: String by lazy {
        // The first read creates a random UUID and writes the properties at once, so the same key
        // comes back after a restart. Later reads return the stored value.
        Property.INSTANCE.getValue(PROPERTY_DEVICE_KEY) ?: UUID.randomUUID().toString().also {
            Property.INSTANCE.setValue(PROPERTY_DEVICE_KEY, it)
            Property.INSTANCE.writeProperties()
        }
    }

    /** This device's seq in the player's device list; null while it is not registered. */
    var mySeq: String? = null

    /**
     * Set in showDeviceManagement and cleared by done, which may run on the worker thread in check
     * or on the main thread.
     */
    @Volatile
    private var inProgress = false

    /** Dates shown on the screens, in the locale of the given (game language) context. */
    @Suppress("DEPRECATION")
    fun getHiveLocaleDateFormat(context: Context): DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, context.resources.configuration.locale)

    /**
     * Every answer reaches the listener on the main looper, even when the call is rejected at
     * once.
     */
    @JvmStatic
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        Logger.d("[DeviceManagement] showDeviceManagement")
        val main = Handler(Looper.getMainLooper())
        // The flag is cleared before the listener is posted, so the listener may start the flow
        // again. Every outcome except IN_PROGRESS ends here.
        val done: (ResultAPI) -> Unit = { result ->
            inProgress = false
            main.post { listener.onAuthV4ShowDeviceManagement(result) }
        }
        val playerInfo = AuthV4.getPlayerInfo()
        val account = HiveLifecycle.account
        when {
            // This path skips done, so the flag of the call already running stays set.
            inProgress -> main.post { listener.onAuthV4ShowDeviceManagement(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress)) }
            !HiveActivity.isActivityInitialized() -> done(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized))
            playerInfo == null || account.accessToken.isNullOrBlank() -> done(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn))
            else -> {
                inProgress = true
                val activity = HiveActivity.recentActivity
                // A guest gets only the guide, and the call always ends with NOT_SUPPORTED however
                // the guide is closed.
                if (playerInfo.isGuest())
                    main.post { C0_GuestErrorGuide(activity) { done(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType)) }.start() }
                else
                    check(activity, account, false, done)
            }
        }
    }

    /**
     * Reads the player's devices (off the main thread, the reads block) and opens the screen for
     * what it finds: the subscription guide (A1) without a phone number, the device list (C1) for a
     * registered device, else the devices-exceeded (B2) or not-registered (B1) guide. afterChange:
     * the device list was closed after a change; a registered device or a cancelled service then
     * ends the call, and an unregistered device with room left goes on to registration.
     */
    private fun check(activity: Activity, account: HiveLifecycle.HiveAccount, afterChange: Boolean, done: (ResultAPI) -> Unit) {
        // Both device reads block, so they run on a worker thread.
        thread {
            val devices = DeviceManagementNetwork.deviceGet(account)
            // A failed device list ends the call here, before any screen opens.
            if (!devices.isSuccess) return@thread done(failure(devices.resultCode, devices.resultMsg))
            // With no phone number on the player, seq is left null and the key is not looked up.
            // The when below reads that as "no subscription".
            val seq = if (devices.phoneNumber.isBlank()) null else DeviceManagementNetwork.deviceGetSeq(account, key)
            // A network failure is no answer; any other failure means this key is not registered
            if (seq != null && !seq.isSuccess && seq.resultCode == -1) return@thread done(failure(seq.resultCode, seq.resultMsg))
            // A blank seq counts as "not registered", the same as a failed lookup.
            mySeq = seq?.takeIf { it.isSuccess }?.seq?.ifBlank { null }

            val phoneCode = devices.phoneCode
            val phoneNumber = devices.phoneNumber
            val list = deviceInfoList(devices.device)
            // Falls back to 5 when there is no data object or no max_device_count in it.
            val maxDeviceCount = devices.data?.optInt("max_device_count", DEFAULT_MAX_DEVICE_COUNT) ?: DEFAULT_MAX_DEVICE_COUNT
            val success = ResultAPI()
            val notRegistered = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4NotRegisteredDevice)
            // true reads the list again with afterChange set. false ends the call, with success
            // only if mySeq shows this device registered.
            val recheck: (Boolean) -> Unit = { needCheckDevice -> if (needCheckDevice) check(activity, account, true, done) else done(if (mySeq != null) success else notRegistered) }

            // The screens are built on the main thread.
            Handler(Looper.getMainLooper()).post {
                when {
                    // After a change, a phone number that is gone ends the call as a success
                    // instead of reopening the subscription guide.
                    seq == null && afterChange -> done(success)
                    seq == null -> A1_SubscriptionGuide(activity, account) {
                        done(if (it) success else ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog))
                    }.start()
                    mySeq != null && afterChange -> done(success)
                    mySeq != null -> C1_DeviceManagementInfo(activity, account, phoneCode, phoneNumber, list, maxDeviceCount, recheck).start()
                    // Full list, for example 5 devices with a maximum of 5: the player must remove
                    // one first.
                    list.size >= maxDeviceCount -> B2_DevicesExceeded(activity, account, phoneCode, phoneNumber, list, maxDeviceCount, recheck).start()
                    // Room was made during the change, so registration starts without showing B1
                    // again.
                    afterChange -> register(activity, account, phoneCode, phoneNumber, recheck, done)
                    else -> B1_NotRegisteredDevice(activity, account, phoneCode, phoneNumber) { done(if (it) success else notRegistered) }.start()
                }
            }
        }
    }

    /**
     * Room was made in the device list: verifies the player by SMS (A4) and registers this device
     * under the name the player gives (A5), then checks again (A5 also answers true for a retry).
     */
    private fun register(activity: Activity, account: HiveLifecycle.HiveAccount, phoneCode: String, phoneNumber: String, recheck: (Boolean) -> Unit, done: (ResultAPI) -> Unit) {
        // With a null phone code and number, the code goes to the player's current number.
        DeviceManagementNetwork.smsSend(account, null, null, "device/add") { sent ->
            if (!sent.isSuccess) return@smsSend done(failure(sent.resultCode, sent.resultMsg))
            A4_VerifyIdentity(activity, account, phoneCode, phoneNumber, "device/add", sent.signature, false) { verified, signature ->
                if (verified && signature != null) A5_DeviceRegistration(activity, account, signature, recheck).start()
                else recheck(false)
            }.start()
        }
    }

    /**
     * -1 is a network failure. Any other code is kept in the message, for example "[3005] msg".
     */
    private fun failure(resultCode: Int, resultMsg: String): ResultAPI = when (resultCode) {
        -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, resultMsg)
        else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ServerResponseError, "[$resultCode] $resultMsg")
    }

    /**
     * A null array gives an empty list. Entries that are not objects are skipped, and missing
     * fields become "" through optString.
     */
    private fun deviceInfoList(devices: JSONArray?): MutableList<DeviceInfo> =
        (0 until (devices?.length() ?: 0)).mapNotNull { devices?.optJSONObject(it) }.map {
            DeviceInfo(it.optString("seq"), it.optString("device_name"), it.optString("add_date"))
        }.toMutableList()
}
