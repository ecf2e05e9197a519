package com.prilerex.hiveprotocol

import com.galvivo.stubs.backend.BackendServer
import com.prilerex.hivecore.HiveCoreInitProvider
import org.robolectric.Robolectric

/** Starts the back-end stand-in once and points every zone of every UrlManager server at it. */
object TestServers {
    /**
     * Lazy, so one server serves the whole test run; port 0 when hive.backend.port is unset.
     */
    val backend: BackendServer by lazy { BackendServer.start(Integer.getInteger("hive.backend.port", 0)) }

    fun use(): BackendServer {
        startProvider()
        // Each Server object needs a matching <name>HexUrl object with setReal, setSandbox,
        // setTest and setDev. For example, DataStore needs DataStoreHexUrl.setDev; otherwise the
        // lookup throws.
        UrlManager::class.nestedClasses.filter { it.objectInstance is UrlManager.Server }.forEach { server ->
            val name = server.simpleName!!
            val setting = Class.forName("com.prilerex.hiveprotocol.${name}HexUrl")
            for (zone in listOf("Real", "Sandbox", "Test", "Dev")) {
                setting.getMethod("set$zone", String::class.java).invoke(setting.kotlin.objectInstance, backend.hexServerUrl(name))
            }
        }
        return backend
    }

    /** What the process start does for the core: the init provider keeps the application context. */
    fun startProvider() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
    }
}
