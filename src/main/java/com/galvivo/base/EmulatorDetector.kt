/*
 * Scores the running device against a set of emulator signatures, and can also build a long text
 * report of device details. Each check method creates one Emulator for its candidate. Every
 * matching sign (a Build field, an input device or sensor name, a file on disk, or a WiFi or
 * network condition) adds a hit to that candidate and appends a line to its cause text.
 * checkEmulator runs every check, ranks seven named candidates and then two broad-sign candidates
 * by weighted rate, and returns the top one with a nonzero rate, or null. getDeviceListing only
 * reads state into a string and never touches the scores.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.view.InputDevice
import java.io.File
import java.net.NetworkInterface
import java.util.Arrays
import java.util.Collections
import java.util.Enumeration
import java.util.Properties
import java.util.logging.Logger

class EmulatorDetector(_activity: Activity) {
    /**
     * The Activity supplies the system services, permission checks and app directories for every
     * check and for the report.
     */
    private val _activity = _activity
    /**
     * Set in init; stays null if both logger lookups throw.
     */
    private var _logger: Logger? = null

    /**
     * One candidate's score is a fixed weight times a hit count, plus a cause text. Instances are
     * created fresh by each check method, so scores never carry over between calls to
     * checkEmulator.
     */
    inner class Emulator(iWeight: Int, name: String) : Comparable<Any> {
        private val iWeight = iWeight
        private var iRate = 0
        /**
         * emulatorName holds one of the companion constants. cause starts with that same name and
         * gains one line per hit, for example the name, then a newline, then Build.PRODUCT = and
         * the product value.
         */
        var emulatorName = ""
        var cause = ""

        init {
            emulatorName = name
            cause += name
        }

        /**
         * Weighted score. For example, three hits on a weight-5 candidate give 15, which outranks
         * one hit on a weight-10 candidate (10).
         */
        val rate: Int
            get() {
                return iRate * iWeight
            }

        /**
         * Each call adds exactly one hit, so a check that calls it twice for one condition counts
         * that condition double.
         */
        fun increaseRate(cause: String) {
            iRate++
            this.cause += "\n" + cause
        }

        // Higher rate sorts first
        override operator fun compareTo(other: Any): Int {
            if (other is Emulator) {
                val otherEmulator = other as Emulator
                // Returning 1 when this rate is lower puts larger rates earlier, which gives a
                // descending sort; a non-Emulator argument compares as 0.
                return if (rate < otherEmulator.rate) 1 else -1
            }
            return 0
        }
    }

    /**
     * The public getters expose the candidate names so callers can compare them with emulatorName
     * of the result. The private constants are the same strings each check passes to its Emulator.
     */
    companion object {
        private const val TAG = "EmulatorDetector"
        val genymotion: String
            get() { return Genymotion }
        val blueStacks: String
            get() { return BlueStacks }
        val andy: String
            get() { return Andy }
        val nox: String
            get() { return Nox }
        val mEmu: String
            get() { return MEmu }
        val koPlayer: String
            get() { return KoPlayer }
        val default: String
            get() { return Default }
        val unknown: String
            get() { return Unknown }
        val network: String
            get() { return Network }

        private val Genymotion = "Genymotion"
        private val BlueStacks = "BlueStacks"
        private val Andy = "Andy"
        private val Nox = "Nox"
        private val MEmu = "MEmu"
        private val KoPlayer = "KoPlayer"
        private val Default = "DefaultAndroid"
        private val Unknown = "Unknown"
        private val Network = "IrregularNetwork"
    }

    /**
     * Tries a named logger first and falls back to an anonymous one; exceptions from either lookup
     * are swallowed.
     */
    init {
        try {
            _logger = Logger.getLogger(TAG, null)
        } catch (e: Exception) {
            try {
                _logger = Logger.getAnonymousLogger()
            } catch (e1: Exception) {

            }
        }
    }

    /**
     * Runs all nine checks on every call, each with fresh counters, before any ranking happens.
     */
    fun checkEmulator(): Emulator? {
        var genymotion = checkGenymotion()
        var bluestacks = checkBlueStacks()
        var andy = checkAndyEmulator()
        var nox = checkNoxEmulator()
        var memu = checkMemuEmulator()
        var koplayer = checkKoPlayerEmulator()
        var defaultEmulator = checkDefaultAndroidEmulator()
        var irrgularNetwork = checkIrreguarNetwork()
        var unknown = checkUnknownEmulator()
        // The seven named candidates compete first; after the descending sort, index 0 holds the
        // highest rate.
        var emulators = Arrays.asList(genymotion, bluestacks, andy, nox, memu, koplayer, defaultEmulator)
        Collections.sort(emulators)
        // The two broad-sign candidates are ranked on their own and are only consulted when every
        // named candidate scored 0.
        var irrgularNetworks = Arrays.asList(unknown, irrgularNetwork)
        Collections.sort(irrgularNetworks)

        // Example: all seven named rates are 0, the unknown candidate has 2 hits (rate 2) and the
        // network candidate has 1 hit (rate 3), so the network candidate is returned. If those two
        // are also 0, the result is null.
        return if (emulators.get(0).rate > 0) emulators.get(0) else (if (irrgularNetworks.get(0).rate > 0) irrgularNetworks.get(0) else null)
    }

    protected fun checkGenymotion(): Emulator {
        // Weight 5. Each Build field below can add one hit, while the input device and sensor
        // loops add one hit per matching device. So two matching sensors plus a matching PRODUCT
        // give 3 hits and a rate of 15.
        var emulator = Emulator(5, Genymotion)

        //Build.PRODUCT
        if (Build.PRODUCT == "vbox86p") {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }

        // Build.MANUFACTUER
        if (Build.MANUFACTURER.contains(Genymotion)) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        }

        //Build.DEVICE
        if (Build.DEVICE == "vbox86p") {
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }

        //Build.HARDWARE
        if (Build.HARDWARE == "vbox86") {
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE)
        }

        //Build.FINGERPRINT
        if (Build.FINGERPRINT.contains("vbox86p")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        }

        //Input Device Name Check
        for (id in InputDevice.getDeviceIds()) {
            // InputDevice.getDevice returns null for an id it cannot find, hence the null check
            // before reading the name.
            var device = InputDevice.getDevice(id)
            if (device != null) {
                if (device.name.contains(Genymotion)) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }

        //Sensor Name Check
        var sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor != null) {
                if (sensor.name.contains(Genymotion)) {
                    emulator.increaseRate("Sensor contain " + sensor.name)
                }
            }
        }

        // A missing file and a failed lookup both count as no hit, because FileExist turns errors
        // into false.
        if (FileExist("/init.vbox86.rc"))
            emulator.increaseRate("/init.vbox86.rc is Exist")
        if (FileExist("/init.vbox86p.rc"))
            emulator.increaseRate("/init.vbox86p.rc is Exist")
        return emulator
    }

    protected fun checkBlueStacks(): Emulator {
        // Weight 10, twice that of the other named candidates, so one hit here scores the same as
        // two hits on a weight-5 candidate.
        var emulator = Emulator(10, BlueStacks)

        //OpenGL Render Name
        try {
            // glGetString reads the renderer of the GL context that is current on the calling
            // thread. A null string, or any Throwable, only leaves this sign without a hit, and
            // the Throwable is logged.
            var glVendor = GLES20.glGetString(GLES20.GL_RENDERER)
            if (glVendor != null) {
                if (glVendor.contains("Bluestacks")) {
                    emulator.increaseRate("GLES20.GL_RENDERER = " + glVendor)
                }
            }
        } catch (e: Throwable) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
        }

        try {
            // The path is built under the external storage root as windows/BstSharedFolder. Any
            // Exception here is logged and counts as no hit.
            var bluestacksFile = File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder")
            if (bluestacksFile.exists()) {
                emulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"")
            }
        } catch (e: Exception) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: " + e.message)
        }

        //Input Device Name Check
        for (id in InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(id)
            if (device != null) {
                if (device.name.contains("BlueStacks")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }

        return emulator
    }

    protected fun checkAndyEmulator(): Emulator {
        // Weight 5 with up to seven hits. PRODUCT, MANUFACTURER, BRAND and FINGERPRINT use
        // contains, DEVICE and MODEL need exact equality, and one init file adds the last hit.
        var emulator = Emulator(5, Andy)

        //PRODUCT
        if (Build.PRODUCT.contains("Andy")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }

        //MANUFACTUERE
        if (Build.MANUFACTURER.contains("Andy")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        }

        //BRAND
        if (Build.BRAND.contains("Andy")) {
            emulator.increaseRate("Build.BRAND = " + Build.BRAND)
        }

        //DEVICE
        if (Build.DEVICE == "Andy") {
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }

        //MODEL
        if (Build.MODEL == "Andy") {
            emulator.increaseRate("Build.MODEL = " + Build.MODEL)
        }

        //FINGERPRINT
        if (Build.FINGERPRINT.contains("Andy")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        }

        if (FileExist("/init.andy.rc"))
            emulator.increaseRate("/init.andy.rc is Exist")
        return emulator
    }

    protected fun checkNoxEmulator(): Emulator {
        // Weight 5. Hits come from input device names, one init file and the WiFi SSID test.
        var emulator = Emulator(5, Nox)

        //Input Device Name Check
        for (id in InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(id)
            if (device != null) {
                // Upper-casing the name makes the match case-insensitive.
                if (device.name.uppercase().contains("NOX")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }

        if (FileExist("/init.nox.rc"))
            emulator.increaseRate("/init.nox.rc is Exist")

        // A WiFi SSID containing the ANDROID_ID hints at Nox
        var androidid = Android.internalGetAndroidId()
        // The SSID test needs a non-null id, the ACCESS_WIFI_STATE permission and WiFi switched
        // on. If any of these fails, the test is skipped without a hit.
        if (androidid != null) {
            if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                var wifimanager = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (wifimanager.isWifiEnabled) {
                    var wifiinfo: WifiInfo = wifimanager.getConnectionInfo()
                    if (wifiinfo.getSSID().contains(androidid)) {
                        emulator.increaseRate("wifi SSID contain ANDROID_ID")
                    }
                }
            }
        }
        return emulator
    }

    protected fun checkMemuEmulator(): Emulator {
        // Only input device names are examined, so this rate is 5 times the number of matching
        // devices.
        var emulator = Emulator(5, MEmu)

        //Input Device Name Check
        for (id in InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(id)
            if (device != null) {
                if (device.name.uppercase().contains("MEMU")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }
        return emulator
    }

    protected fun checkKoPlayerEmulator(): Emulator {
        // Weight 5. Hits come from input device names (case-insensitive), sensor names
        // (case-sensitive) and three file paths.
        var emulator = Emulator(5, KoPlayer)

        //Input Device Name Check
        for (id in InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(id)
            if (device != null) {
                if (device.name.uppercase().contains("TTVM")) {
                    emulator.increaseRate("InputDevice contain " + device.name)
                }
            }
        }

        //Sensor Name Check
        var sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor != null) {
                if (sensor.name.contains("TiantianVM")) {
                    emulator.increaseRate("Sensor contain " + sensor.name)
                }
            }
        }

        // Each existing path adds its own hit, so all three present give 3 hits, or 15, from this
        // loop alone.
        for (f in arrayOf(
            "/ueventd.ttVM_x86.rc",
            "/init.ttVM_x86.rc",
            "fstab.ttVM_x86"
        )) {
            if (FileExist(f))
                emulator.increaseRate("$f is Exist")
        }

        return emulator
    }

    protected fun checkDefaultAndroidEmulator(): Emulator {
        // Weight 5. PRODUCT, the BRAND and DEVICE pair, and MODEL are tested, for at most four
        // hits.
        var emulator = Emulator(5, Default)

        //PRODUCT
        if (Build.PRODUCT.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }
        //BRAND
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            // Both prefixes must match. Then two hits are added at once, so this branch alone
            // gives 2 × 5 = 10.
            emulator.increaseRate("Build.BRAND = " + Build.BRAND)
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }

        //MODEL
        if ((Build.MODEL == "sdk") || (Build.MODEL == "google_sdk")
            || (Build.MODEL == "Android SDK built for x86_64")
            || (Build.MODEL == "Android SDK built for x86") || (Build.MODEL.contains("Emulator"))
        ) {
            // Any one of the listed model strings gives a single hit.
            emulator.increaseRate("Build.MODEL = " + Build.MODEL)
        }
        return emulator
    }

    protected fun checkUnknownEmulator(): Emulator {
        // Weight 1, the lowest. The else-if chains mean each Build field adds at most one hit;
        // over seven fields the rate ranges from 0 to 7, and the FINGERPRINT patterns are tried in
        // the order shown.
        var emulator = Emulator(1, Unknown)

        //PRODUCT
        if (Build.PRODUCT.contains("ttVM_Hdragon")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        } else if (Build.PRODUCT.contains("Droid4X")) {
            emulator.increaseRate("Build.PRODUCT = " + Build.PRODUCT)
        }

        //MANUFACTURER
        if (Build.MANUFACTURER.contains("unknown")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        } else if (Build.MANUFACTURER.contains("TiantianVM")) {
            emulator.increaseRate("Build.MANUFACTURER = " + Build.MANUFACTURER)
        }

        //BRAND
        if ((Build.BRAND == "generic") || (Build.BRAND == "generic_x86")) {
            emulator.increaseRate("Build.BRAND = " + Build.BRAND)
        }

        //DEVICE
        if (Build.DEVICE == "Droid4X" || (Build.DEVICE == "ttVM_Hdragon")) {
            emulator.increaseRate("Build.DEVICE = " + Build.DEVICE)
        }

        //MODEL
        if ((Build.MODEL == "Droid4X") || (Build.MODEL == "TiantianVM")) {
            emulator.increaseRate("Build.MODEL = " + Build.MODEL)
        }
        if (Build.HARDWARE == "goldfish" || (Build.HARDWARE.contains("ttVM_x86"))) {
            emulator.increaseRate("Build.HARDWARE = " + Build.HARDWARE)
        }
        //Build.FINGERPRINT
        if ((Build.FINGERPRINT.contains("ttVM_Hdragon"))) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        } else if (Build.FINGERPRINT.contains("generic")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        } else if (Build.FINGERPRINT.contains("test-keys")) {
            emulator.increaseRate("Build.FINGERPRINT = " + Build.FINGERPRINT)
        }

        var bundefined: Boolean = false
        //os.version
        try {
            bundefined = System.getProperty("os.version")?.contains("") == true
        } catch (e: Exception) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkUnknownEmulator()\ne: " + e.message)
        }

        return emulator
    }


    protected fun checkIrreguarNetwork(): Emulator {
        // Weight 3 with a single possible hit, so the rate is either 0 or 3.
        var emulator = Emulator(3, Network)

        // bEthernet comes from interface names and bWifi from ConnectivityManager; both must be
        // true for the hit.
        var bEthernet: Boolean = false
        var bWifi: Boolean = false
        try {
            // An exception while enumerating is logged, and bEthernet keeps whatever value it had
            // reached.
            val networks: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()
            while (networks.hasMoreElements()) {
                val networkInterface: NetworkInterface = networks.nextElement()

                // Any interface whose name begins with eth sets bEthernet.
                if (networkInterface.name.startsWith("eth")) {
                    bEthernet = true
                    continue
                }

                if (networkInterface.name.startsWith("wlan")) {
                    continue
                }
            }
        } catch (e: Exception) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] checkIrreguarNetwork()\ne: " + e.message)
        }

        // Without ACCESS_NETWORK_STATE, bWifi stays false, so this candidate cannot score.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            val connectivityManager: ConnectivityManager = _activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            for (networkinfo in connectivityManager.allNetworkInfo) {
                when(networkinfo.type) {
                    ConnectivityManager.TYPE_ETHERNET -> networkinfo.isConnectedOrConnecting

                    // A WiFi network counts once it is connected or connecting.
                    ConnectivityManager.TYPE_WIFI -> {
                        if (networkinfo.isConnectedOrConnecting) {
                            bWifi = true
                        }
                    }
                }
            }
        }
        // A connected WiFi network on top of an Ethernet interface
        if (bEthernet && bWifi) {
            emulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }
        return emulator
    }


    /**
     * Reads an Android system property by reflection on android.os.SystemProperties.get(String).
     * The receiver passed to invoke is ignored because the method is static. Reflection failures
     * are not caught here, so a caller must handle them.
     */
    private fun getSystemProperty(name: String): String {
        val systemPropertyClazz = Class.forName("android.os.SystemProperties")
        return (systemPropertyClazz.getMethod("get", String::class.java).invoke(systemPropertyClazz, name) as String)
    }

    /**
     * Logs any Throwable from the File lookup and returns false, so checks can call it without
     * their own try blocks.
     */
    private fun FileExist(filepath: String): Boolean {
        try {
            var file:File = File(filepath)
            if (file.exists()) {
                return true
            }
        } catch (e: Throwable) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }
        return false
    }


    /**
     * Builds a plain-text report in a fixed section order: Build fields, input devices, sensors,
     * WiFi, root listings, app directories, external storage, system features, OpenGL ES version,
     * environment variables and Java system properties.
     */
    fun getDeviceListing(): String {
        // Most entries start with a newline; root file entries instead end with one.
        var log = ""

        log += "\n BuildInfo\n"

        log += "\n  Build.PRODUCT: " + Build.PRODUCT
        log += "\n  Build.MANUFACTURER: " + Build.MANUFACTURER
        log += "\n  Build.BRAND: " + Build.BRAND
        log += "\n  Build.DEVICE: " + Build.DEVICE
        log += "\n  Build.MODEL: " + Build.MODEL
        log += "\n  Build.HARDWARE: " + Build.HARDWARE
        log += "\n  Build.FINGERPRINT: " + Build.FINGERPRINT

        log += "\n InputDevice Lists\n"
        for (id in InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(id)
            if (device != null) {
                log += "\n  InputDevice name [" + device.name + "]\n"
            }
        }

        log += "\n SensorDevice Lists\n"
        //Sensor Name Check
        var sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            log += "\n  SensorDevice name [" + sensor.name + "]"
        }

        log += "\n Network WIFI Info\n"
        // Without ACCESS_WIFI_STATE, only the denial line is written. With it, SSID and BSSID
        // appear only when the WiFi state is WIFI_STATE_ENABLED.
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            log += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            var wifimanager = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                val wifiinfo: WifiInfo = wifimanager.getConnectionInfo()
                log += "\n  SSID : " + wifiinfo.getSSID()
                log += "\n  BSSID : " + wifiinfo.getBSSID()
            }
        } else {
            log += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }

        log += "\n RootFile Lists\n"
        // A null list() result throws when iterated. The Throwable catch logs it and drops the
        // rest of this section, while later sections still run.
        try {

            // Environment.getRootDirectory() is the system partition root, so the filesystem root
            // / is listed as well when the two paths differ.
            val rootfile = Environment.getRootDirectory()

            for (name in rootfile.list()) {
                log += "  " + rootfile.path + "/" + name + "\n"
            }

            if (rootfile.path != "/") {
                var rootfile1 = File("/")
                for (name in rootfile1.list()) {
                    // rootfile1.path is /, so entries print as /name without an extra separator.
                    log += "  " + rootfile1.path + name + "\n"
                }
            }
        } catch (e: Throwable) {
            com.prilerex.hivecore.Logger.w("[EmulatorDetector] FileExist()\ne: " + e.message)
        }

        log += "\n Context Path Lists\n"
        log += "\n  Context.getFilesDir() : " + _activity.filesDir
        // getDataDir exists from API 24 (N); this test writes it only on versions above N.
        if (SDK_INT > android.os.Build.VERSION_CODES.N) {
            log += "\n  Context.getDataDir() : " + _activity.dataDir
        }
        log += "\n  Context.getCacheDir() : " + _activity.cacheDir

        // getExternalMediaDirs exists from API 21, hence the LOLLIPOP guard.
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (dirs in _activity.externalMediaDirs)
                log += "\n  Context.getExternalMediaDirs() : " + dirs
        }

        log += "\n  Context.getExternalCacheDir()  : " + _activity.externalCacheDir
        log += "\n  Context.getExternalFilesDir(null) : " + _activity.getExternalFilesDir(null)
        log += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " + _activity.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES)
        log += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " + _activity.getExternalFilesDir(
            Environment.DIRECTORY_DCIM)

        log += "\n Environment Path Lists\n"

        // One permission check decides both the status line and whether the storage listings run.
        var bstorage: Boolean = _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (bstorage) {
            log += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED"
        } else {
            log += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        }

        if (bstorage) {
            log += "\n Environment.getDownloadCacheDirectory() : " + Environment.getDownloadCacheDirectory()
            log += "\n Environment.getExternalStorageState() : " + Environment.getExternalStorageState()

            var file = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
            log += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : " + file
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                log += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : " + Environment.getExternalStorageState(
                    file)
            }

            if (file.exists()) {
                // listFiles returns null for unreadable or non-directory paths; the elvis fallback
                // turns that into an empty loop.
                for (picturesfile: File in file.listFiles() ?: emptyArray<File>()) {
                    log += "\n  " + picturesfile.name
                }
            }

            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            log += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : " + file
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                log += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : " + Environment.getExternalStorageState(
                    file)
            }

            if (file.exists()) {
                // DCIM is listed two levels deep: each top entry, then the direct children of any
                // entry that is a directory, at the same indentation.
                for (dcimfile: File in file.listFiles() ?: emptyArray<File>()) {
                    log += "\n  " + dcimfile.name
                    if (dcimfile.isDirectory) {
                        for (dcimfile1: File in dcimfile.listFiles() ?: emptyArray<File>()) {
                            log += "\n  " + dcimfile1.name
                        }
                    }
                }
            }
        }

        log += "\n PackageManager.getSystemAvailableFeatures()"
        var pm = _activity.packageManager
        for (feature: FeatureInfo in pm.systemAvailableFeatures) {
            // Android reports the OpenGL ES version as a feature entry with a null name, and that
            // entry lands in the else branch. A named entry also goes there if hasSystemFeature
            // returns false.
            if ((feature.name != null) && pm.hasSystemFeature(feature.name)) {
                // Entries with flags greater than 1 are labelled Requested; any other value gets
                // Not Requested.
                if (feature.flags > 1) {
                    log += "\n  Requested " + feature.name
                } else {
                    log += "\n  Not Requested " + feature.name
                }
            } else {
                log += "\n  OpenGL ES : " + feature.reqGlEsVersion + "/" + feature.glEsVersion
            }
        }

        // deviceConfigurationInfo comes from ActivityManager and does not depend on the feature
        // list above.
        val deviceInfo = (_activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).deviceConfigurationInfo
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor version in the
        // lower 16. For example, 0x00030002 gives 3.2.
        var glEsVersion = "" + ((deviceInfo.reqGlEsVersion and 0xffff0000.toInt()) shr 16) + "." +
                                        (deviceInfo.reqGlEsVersion and 0x0000ffff.toInt())
        log += "\n  OpenGL ES Version: " + glEsVersion

        log += "\n System.getenv()"
        // Every environment variable is appended as key = value, with no filtering.
        var envmap: Map<String, String> = System.getenv()
        for (map in envmap.entries) {
            var key: String = map.key
            var value = map.value
            log += "\n  " + key + " = " + value
        }

        log += "\n System.getProperties()"
        // stringPropertyNames covers only properties whose keys and values are both Strings.
        var props: Properties = System.getProperties()
        for (propname in props.stringPropertyNames()) {
            var propvalue = props.getProperty(propname)
            log += "\n  " + propname + " = " + propvalue
        }
        return log
    }
}
