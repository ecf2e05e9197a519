package com.galvivo

import com.galvivo.base.MarketProviderAdapter
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun hostActivityStartsTheSdk() {
        val (host, setup) = TestGame.start()
        // the init providers ran at process start: context kept, Google market registered
        assertTrue(HiveCoreInitProvider.isInitContextInitialized())
        assertNotNull(MarketProviderAdapter.getInstance(MarketProviderAdapter.ProviderType.GOOGLE_PLAY))
        // The SDK must record the host activity as the most recent one, because the second test
        // takes its context from HiveActivity.getRecentActivity().
        assertSame(host.get(), HiveActivity.getRecentActivity())
        // configuration came from res/raw/hive_config.xml
        assertEquals("com.prirotor.mlbpilive.android.google.global.normal", ConfigurationImpl.getAppId())
        assertEquals(com.prilerex.hivecore.Configuration.ZoneType.SANDBOX, ConfigurationImpl.getZone())
        // Setup's whole answer is the assertion message, so a failure shows what came back.
        assertTrue(setup, setup.contains("Success") && setup.contains("GUEST"))
    }

    @Test
    fun settersWinOverHiveConfigAndResourcesResolveByName() {
        TestGame.start()
        ConfigurationImpl.setServerId("kr-test")
        com.prilerex.hivecore.Configuration.setCompany("changed without the API")
        // Parsing again keeps values set through ConfigurationImpl setters but puts back values
        // changed directly on the core Configuration; "C2S" is the company in hive_config.xml.
        assertTrue(ConfigurationImpl.parseXmlConfigurationFile())
        // a value set through the API stays, one set behind its back is read again from the file
        assertEquals("kr-test", ConfigurationImpl.getServerId())
        assertEquals("C2S", ConfigurationImpl.getCompany())

        val context = HiveActivity.getRecentActivity()
        assertNotEquals(0, Resource.getLayoutId(context, "hive_default_popup"))
        // An unknown layout name resolves to 0 rather than throwing.
        assertEquals(0, Resource.getLayoutId(context, "no_such_layout"))
        ConfigurationImpl.setHiveTheme(com.galvivo.ui.Configuration.HiveTheme.hiveDark)
        // The style id follows the theme set last, so the theme is set right before each lookup.
        assertEquals("HiveColorDark", context.resources.getResourceEntryName(Resource.getHiveStyleId(context)))
        ConfigurationImpl.setHiveTheme(com.galvivo.ui.Configuration.HiveTheme.hiveLight)
        assertEquals("HiveColorLight", context.resources.getResourceEntryName(Resource.getHiveStyleId(context)))
    }
}
