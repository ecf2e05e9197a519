/*
 * Gathers device, app and runtime facts for the SDK and provides small helpers for threads,
 * clipboard, reflection, serialization and JSON. Most device values come from Platform, and the
 * app context comes from HiveCoreInitProvider. Advertising-id state is kept here:
 * updateAdvertisingId fills it, and the property getters and sync calls read it back. The emulator
 * answer is stored only when an activity is passed, and later calls without one return the stored
 * answer. The hwIds map is handed out as a live reference, so callers that change it change this
 * object's state.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.WindowManager
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Product
import com.prilerex.hivecore.StringUtil.toHexByteArray
import com.prilerex.hivecore.StringUtil.toHexString
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Device and app facts for the SDK. Device values come from hivecore's Platform and Product; the
 * context is the one HiveCoreInitProvider keeps. Kotlin callers read the common values as
 * properties (their getters carry other JVM names so they do not clash with the get functions).
 */
object Android {
    const val TAG = "Android"

    /** Key of the device-token entry in [getHwIds]. */
    const val HW_IDS_DEVICE_TOKEN = "device_token"

    /**
     * Read again on every access, so the context must already be set when any default-context call
     * runs.
     */
    private val context: Context
        get() = HiveCoreInitProvider.initContext

    /**
     * Created on the first call to runOnMainThread made off the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    // Filled by the agreement flow (strHwIds): per hardware id whether the user allowed it.
    private val hwIds = HashMap<String, Boolean?>()

    /**
     * Null until updateAdvertisingId runs, either called directly or through the Google Play
     * callback in getSyncAdvertisingID.
     */
    private var advertisingIdValue: String? = null
    private var limitAdTracking = false
    /**
     * Null until isEmulator runs with an activity. Readers turn null into "".
     */
    private var emulator: String? = null

    /**
     * Each property calls its function on every read, so nothing is cached here. A changed locale
     * or id shows on the next read.
     */
    val country: String @JvmName("country") get() = getCountry()
    val language: String @JvmName("language") get() = getLanguage()
    val deviceModel: String? @JvmName("deviceModel") get() = getDeviceModel()
    val OSVersion: String? @JvmName("OSVersion") get() = getOSVersion()
    val OSVersionCode: Int @JvmName("OSVersionCode") get() = getOSVersionCode()
    val appVersion: String? @JvmName("appVersion") get() = getAppVersion()
    val packageName: String? @JvmName("packageName") get() = getPackageName()
    val androidId: String? @JvmName("androidId") get() = getAndroidId()
    val mobileDeviceNumber: String? @JvmName("mobileDeviceNumber") get() = getMobileDeviceNumber()
    val advertisingId: String? @JvmName("advertisingId") get() = getAdvertisingId()
    /**
     * Reads the stored flag. It does not query the provider, unlike getSyncIsLimitAdTracking.
     */
    val isLimitAdTracking: Boolean @JvmName("isLimitAdTrackingProperty") get() = limitAdTracking
    val isRooting: Boolean @JvmName("isRootingProperty") get() = isRooting()
    val isEmulator: String @JvmName("isEmulatorProperty") get() = isEmulator()

    /**
     * An unknown country from Platform becomes "" rather than null.
     */
    @JvmStatic fun getCountry(): String = Platform.country ?: ""

    @JvmStatic fun getLanguage(): String = Platform.language ?: ""

    /** Language tag of the device locale, e.g. "en-US". */
    @JvmStatic fun getLanguageCode(): String = Locale.getDefault().toLanguageTag()

    @JvmStatic fun getDeviceModel(): String? = Platform.deviceModel

    @JvmStatic fun getOSVersion(): String? = Platform.osVersion

    @JvmStatic fun getOSVersionCode(): Int = Platform.osAPILevel

    @JvmStatic fun getCPUType(): String = Platform.cpuType

    /**
     * The default argument gives Java callers a no-argument overload that uses the init context.
     */
    @JvmStatic @JvmOverloads
    fun getPackageName(context: Context = this.context): String? = context.packageName

    @JvmStatic @JvmOverloads
    fun getAppVersion(context: Context = this.context): String? = try {
        // versionName itself may be null, and any lookup failure also gives null.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        Logger.w(TAG, "getAppVersion() e: ${e.message}")
        null
    }

    @Suppress("DEPRECATION")
    @JvmStatic @JvmOverloads
    fun getAppVersionCode(context: Context = this.context): Int = try {
        // Uses the deprecated int versionCode. A failed lookup returns -1.
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    } catch (e: Exception) {
        Logger.w(TAG, "getAppVersionCode() e: ${e.message}")
        -1
    }

    /**
     * Without a context this uses Platform's value. With one it reads Settings.Secure directly and
     * returns null if that read throws.
     */
    @JvmStatic @JvmOverloads
    fun getAndroidId(context: Context? = null): String? =
        if (context == null) Platform.androidId
        else runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()

    /** ANDROID_ID for the SDK's own use (property keys, emulator check). */
    @JvmStatic fun internalGetAndroidId(): String? = Platform.androidId

    /** Phone number and hardware ids are no longer readable by apps: these answer null. */
    @Suppress("DEPRECATION")
    @JvmStatic @JvmOverloads
    fun getMobileDeviceNumber(context: Context? = null): String? = Platform.getMdn()

    /**
     * Always returns null, whatever context is passed.
     */
    @JvmStatic fun getDeviceID(context: Context?): String? = null

    @Suppress("DEPRECATION")
    @JvmStatic fun getMacAddress(context: Context?): String? = Platform.macAddress

    /** MCC and MNC of the registered network, null without a mobile network. */
    @JvmStatic fun getMobileCountryCode(context: Context): String? = networkOperator(context)?.substring(0, 3)

    @JvmStatic fun getMobileNetworkCode(context: Context): String? = networkOperator(context)?.substring(3)

    /**
     * The length check above 3 keeps both substrings in range. For example, "31026" gives MCC
     * "310" and MNC "26". An empty operator string or a failed lookup gives null.
     */
    private fun networkOperator(context: Context): String? = runCatching {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperator
    }.getOrNull()?.takeIf { it.length > 3 }

    @JvmStatic fun isGrantedPermission(permission: String): Boolean = Platform.isGrantedPermission(permission)

    // Advertising id: kept from the market provider's answer (HiveSdkLifecycle.onResume).
    @JvmStatic fun updateAdvertisingId(advertisingId: String?, isLimitAdTracking: Boolean?) {
        advertisingIdValue = advertisingId
        // A null flag is stored as false.
        limitAdTracking = isLimitAdTracking ?: false
    }

    @JvmStatic fun getAdvertisingId(): String? = advertisingIdValue

    @JvmStatic fun getIsLimitAdTracking(): Boolean = limitAdTracking

    /** Asks the Google Play provider and waits for its answer (at most 3 s); call off the main thread. */
    @JvmStatic fun getSyncAdvertisingID(context: Context): String? {
        // Without a Google Play provider this returns the stored id at once and does not wait.
        val provider = MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY) ?: return advertisingIdValue
        val latch = CountDownLatch(1)
        // The callback stores both id and flag through updateAdvertisingId, so other readers see
        // them too.
        provider.getAdvertisingClientInfo(context) { id, limit ->
            updateAdvertisingId(id, limit)
            latch.countDown()
        }
        // The await result is ignored. After 3 s the stored value is returned, which may be null
        // or an earlier answer, and a late callback still overwrites it afterwards.
        latch.await(3, TimeUnit.SECONDS)
        return advertisingIdValue
    }

    @JvmStatic fun getSyncIsLimitAdTracking(context: Context): Boolean {
        // Refreshes both stored values, then reads the flag.
        getSyncAdvertisingID(context)
        return limitAdTracking
    }

    @JvmStatic @JvmOverloads
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false): Boolean =
        MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY)?.isServicesAvailable(context, show) ?: false

    /**
     * Returns the shared map itself, not a copy.
     */
    @JvmStatic fun getHwIds(): MutableMap<String, Boolean?> = hwIds

    /** su binaries or a test-keys build. */
    @JvmStatic fun isRooting(): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su")
                .any { runCatching { File(it).exists() }.getOrDefault(false) }

    /**
     * With an activity, runs the EmulatorDetector and keeps its answer: the emulator's name, or ""
     * on a device. Without one, gives the answer kept ("" before any check).
     */
    @JvmStatic @JvmOverloads
    fun isEmulator(activity: Activity? = null): String {
        // Only a call with an activity runs the detector. A failure stores "".
        if (activity != null) {
            emulator = try {
                EmulatorDetector(activity).checkEmulator()?.emulatorName ?: ""
            } catch (e: Exception) {
                Logger.w(TAG, "isEmulator() e: ${e.message}")
                ""
            }
        }
        // For example, a call with no activity and no earlier check returns "".
        return emulator ?: ""
    }

    /**
     * getSize gives the area available to the app, which can be smaller than the real size below.
     */
    @Suppress("DEPRECATION")
    @JvmStatic fun getDisplaySize(context: Context): Point =
        Point().also { (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(it) }

    @Suppress("DEPRECATION")
    @JvmStatic fun getRealDisplaySize(context: Context): Point =
        Point().also { (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(it) }

    @JvmStatic fun getStatusBarHeight(activity: Activity): Int {
        // Looks up the platform's own dimen resource. An id of 0 means it was not found, and the
        // height is then 0.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    @JvmStatic fun copyToClipboard(context: Context, label: String, text: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
    }

    @JvmStatic fun runOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs before this returns. Otherwise it is queued and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    /** Runs task on a worker; if it has not finished within timeoutMillis it is cancelled and onTimeout runs. */
    @JvmStatic fun <T> executeAsync(task: Callable<T>, timeoutMillis: Long, onTimeout: () -> Unit) {
        // A new single-thread executor is made for each call. Shutting it down right after submit
        // still lets the task run, then its thread ends.
        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit(task)
        executor.shutdown()
        // This watcher thread blocks on the future so the caller's thread never waits.
        Thread {
            try {
                future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // cancel(true) interrupts the worker. The task only stops if it reacts to the
                // interrupt.
                future.cancel(true)
                // onTimeout runs on the watcher thread, not on the main thread.
                onTimeout()
            } catch (e: Exception) {
                // An exception thrown by the task reaches here wrapped by the future and is only
                // logged. The task's result is never passed back.
                Logger.w(TAG, "executeAsync() e: $e")
            }
        }.start()
    }

    /** Ends the app: finishes every task of this app. */
    @JvmStatic fun finish() {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).appTasks.forEach { it.finishAndRemoveTask() }
    }

    /**
     * Searches the public methods, inherited ones included, and picks the first one whose name,
     * parameter count and argument types all fit. If none fits, or the call throws (an instance
     * method called with a null receiver, for example), the answer is null.
     */
    @JvmStatic fun invokeStaticMethod(className: String, methodName: String, args: Array<Any?>?): Any? = try {
        val callArgs = args ?: emptyArray()
        Class.forName(className).methods.first { m ->
            m.name == methodName && m.parameterTypes.size == callArgs.size &&
                m.parameterTypes.indices.all { acceptsArg(m.parameterTypes[it], callArgs[it]) }
        }.invoke(null, *callArgs)
    } catch (e: Exception) {
        null
    }

    /**
     * Null fits any non-primitive parameter. A primitive parameter accepts its boxed type, so a
     * boxed Integer 5 fits an int parameter and null does not.
     */
    private fun acceptsArg(type: Class<*>, arg: Any?): Boolean =
        if (arg == null) !type.isPrimitive
        else (if (type.isPrimitive) type.kotlin.javaObjectType else type).isInstance(arg)

    /** Java serialization as a hex string; null when obj cannot be serialized. */
    @JvmStatic fun serialize(obj: Any?): String? = try {
        val bytes = ByteArrayOutputStream()
        // use closes the object stream, which flushes it, before the bytes are read.
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        bytes.toByteArray().toHexString()
    } catch (e: Exception) {
        Logger.w(TAG, "serialize() e: $e")
        null
    }

    @JvmStatic fun deserialize(hexString: String): Any? {
        // Input that does not convert to bytes gives null. Exceptions from readObject are not
        // caught here and reach the caller.
        val bytes = hexString.toHexByteArray() ?: return null
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }

    /** Maps, collections and arrays as JSONObject/JSONArray (nested too); other values as they are. */
    @JvmStatic fun mapToJSON(value: Any?): Any? = JSONObject.wrap(value)

    /**
     * Only a real String under the key counts. For example, {"a":5} with key "a" returns
     * defaultValue.
     */
    @JvmStatic fun jsonOptString(json: JSONObject, key: String, defaultValue: String): String =
        json.opt(key) as? String ?: defaultValue

    /**
     * optString converts non-string values to text and gives "" when the key is missing.
     */
    @JvmStatic fun convertString(json: JSONObject, key: HiveKeys): String = json.optString(key.value)

    /**
     * optInt gives 0 when the key is missing or not numeric, and converts a numeric string such as
     * "12" to 12.
     */
    @JvmStatic fun convertInt(json: JSONObject, key: HiveKeys): Int = json.optInt(key.value)

    /** The instance fields of obj and its superclasses, without static or transient ones; null values left out. */
    @JvmStatic fun fieldToMap(obj: Any): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        // Walks from the concrete class up to, but not including, Object.
        var type: Class<*>? = obj.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                // Synthetic fields are skipped as well as static and transient ones.
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers) || field.isSynthetic) continue
                // Needed so private fields can be read by reflection.
                field.isAccessible = true
                val value = field.get(obj) ?: continue
                // The subclass is visited first, so when a field name is reused in a superclass,
                // the subclass value is the one kept.
                map.putIfAbsent(field.name, value)
            }
            type = type.superclass
        }
        return map
    }

    @JvmStatic fun fieldToJSON(obj: Any): JSONObject = JSONObject().apply {
        for ((name, value) in fieldToMap(obj)) {
            // DataModel values use their own toJSON. Other values go through JSONObject.wrap, and
            // when wrap gives null the value's toString is stored instead.
            put(name, if (value is DataModel) value.toJSON() else mapToJSON(value) ?: value.toString())
        }
    }
}
