/*
 * Gives one process-wide access point to the SDK settings by passing almost every property read
 * and write straight through to ConfigurationImpl, so it keeps no state of its own beyond TAG.
 * Loading the object writes Const.HIVE_SDK_VERSION into the core library's sdkVersion. The update
 * methods do more than the plain setters. After storing a new server id or game language, they
 * refresh promotion data and notify push, with called and return log entries around the work. The
 * context property returns the most recent HiveActivity once one exists, and otherwise the context
 * held by HiveCoreInitProvider.
 */
package com.galvivo

import android.content.Context

import com.prilerex.hivecore.Configuration.HIVELanguage
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.PushImpl
import com.galvivo.ui.Configuration.HiveOrientation
import com.galvivo.ui.Configuration.HiveTheme

import org.json.JSONArray

object Configuration {
  /**
   * Taken from com.galvivo.ui.Configuration, not this object, so log entries from here carry that
   * class's simple name.
   */
  val TAG: String = com.galvivo.ui.Configuration::class.java.simpleName

  init {
    // Runs once, on first access to any member of this object, so the core sdkVersion is set as
    // soon as Configuration is touched.
    com.prilerex.hivecore.Configuration.sdkVersion = Const.HIVE_SDK_VERSION
  }

  /**
   * Keys of the permissions map below; each value string is the constant's name in lowercase.
   */
  enum class HIVEPermissionType(val value: String) {
    SDWRITE("sdwrite")
  }
  
  // HIVE Core Configuration
  val referenceSDKVersion: String
    get() = ConfigurationImpl.referenceSDKVersion

  var appId: String
    get() = ConfigurationImpl.appId
    set(value) {
      ConfigurationImpl.appId = value
    }

  var zone: ZoneType
    get() = ConfigurationImpl.zone
    set(value) {
      ConfigurationImpl.zone = value
    }

  var serverId: String
    get() = ConfigurationImpl.serverId
    set(value) {
      ConfigurationImpl.serverId = value
    }
  /**
   * The new id is stored before Promotion and PushImpl run, so any read of serverId during those
   * refreshes already sees the new value.
   */
  fun updateServerId(serverId: String) {
    LoggerImpl.apiCalledLog(TAG, serverId)
    this.serverId = serverId

    Promotion.updatePromotionData()

    PushImpl.onUpdateServerId()

    LoggerImpl.apiReturnLog(TAG, "")
  }

  var useLog: Boolean
    get() = ConfigurationImpl.useLog
    set(value) {
      ConfigurationImpl.useLog = value
    }

  var ageGateU13: Boolean
    get() = ConfigurationImpl.ageGateU13
    set(value) {
      ConfigurationImpl.ageGateU13 = value
    }

  var permissions: Map<HIVEPermissionType, Any>
    get() = ConfigurationImpl.permissions
    set(value) {
      ConfigurationImpl.permissions = value
    }

  var company: String
    get() = ConfigurationImpl.company
    set(value) {
      ConfigurationImpl.company = value
    }

  var companyIndex: Int
    get() = ConfigurationImpl.companyIndex
    set(value) {
      ConfigurationImpl.companyIndex = value
    }

  val hiveCountry: String?
    get() = ConfigurationImpl.hiveCountry

  /**
   * toString() makes this getter always produce a string despite the String? type; if the impl
   * value is null, Kotlin gives the text "null".
   */
  val hiveTimeZone: String?
    get() = ConfigurationImpl.hiveTimeZone.toString()

  var httpConnectTimeout: Int
    get() = ConfigurationImpl.httpConnectTimeout
    set(value) {
      ConfigurationImpl.httpConnectTimeout = value
    }

  var httpReadTimeout: Int
    get() = ConfigurationImpl.httpReadTimeout
    set(value) {
      ConfigurationImpl.httpReadTimeout = value
    }

  var maxGameLogSize: Int
    get() = ConfigurationImpl.maxGameLogSize
    set(value) {
      ConfigurationImpl.maxGameLogSize = value
    }

  var trackers: JSONArray
    get() = ConfigurationImpl.trackers
    set(value) {
      ConfigurationImpl.trackers = value
    }

  /**
   * Each read calls parseXmlConfigurationFile again and builds a fresh map only when it reports
   * success, otherwise null.
   */
  val configuration: Map<String, Any?>?
    get() = if (ConfigurationImpl.parseXmlConfigurationFile()) {
      ConfigurationImpl.toMap()
    } else null

  val qqAppId: String
    get() = ConfigurationImpl.QQAppId

  var vkAppId: String
    get() = ConfigurationImpl.VKAppId
    set(appId) {
      ConfigurationImpl.VKAppId = appId
    }

  val wechatAppId: String
    get() = ConfigurationImpl.WechatAppId

  val wechatAppSecret: String
    get() = ConfigurationImpl.WechatAppSecret

  val wechatPaymentKey: String
    get() = ConfigurationImpl.WechatPaymentKey

  var systemUI: Int
    get() = ConfigurationImpl.systemUI
    set(value) {
      ConfigurationImpl.systemUI = value
    }

  val exitEventEnabled: Boolean
    get() = ConfigurationImpl.exitEventEnabled

  var facebookPermissions: List<String>?
    get() = ConfigurationImpl.facebookPermissions
    set(facebookPermissions) {
      ConfigurationImpl.facebookPermissions = facebookPermissions
    }

  var analyticsSendLimit: Int
    get() = ConfigurationImpl.analyticsSendLimit
    set(limit) { ConfigurationImpl.analyticsSendLimit=limit }

  var analyticsQueueLimit: Int
    get() = ConfigurationImpl.analyticsQueueLimit
    set(limit) { ConfigurationImpl.analyticsQueueLimit=limit }

  var analyticsSendCycleSeconds: Float
    get() = ConfigurationImpl.analyticsSendCycleSeconds
    set(seconds) { ConfigurationImpl.analyticsSendCycleSeconds=seconds }

  fun setHivePermissionViewOn(isOn: Boolean) {
    ConfigurationImpl.setHivePermissionViewOn(isOn)
  }

  fun getPermissionViewData(language: HIVELanguage): Permission.PermissionViewData {
       return ConfigurationImpl.getPermissionViewData(language)
  }

  // HIVE UI Configuration
  @JvmStatic
  var context: Context
    // getter
    get() = if (HiveActivity.isActivityInitialized()) { // [HIVE] Activity 생성됨
      // Once a HiveActivity is initialized, the most recent activity takes priority over any
      // context set through the setter.
      HiveActivity.getRecentActivity() as Context
    } else { // [HIVE] Activity 생성 전 (ContentProvider initContext)
      HiveCoreInitProvider.initContext
    }
    // setter
    set(value) {
      // Stores the application context when there is one, falling back to the given context; this
      // changes the getter's result only while no HiveActivity is initialized.
      HiveCoreInitProvider.Companion.initContext = value.applicationContext ?: value
    }

  var gameLanguage: String
    get() = ConfigurationImpl.hiveLanguage
    set(value) {
      ConfigurationImpl.setHiveLanguage(value, false)
    }
  /**
   * Follows the same order as updateServerId, but tells push through onUpdateGameLanguage.
   */
  fun updateGameLanguage(language: String) {
    LoggerImpl.apiCalledLog(TAG, language)
    gameLanguage = language

    Promotion.updatePromotionData()

    PushImpl.onUpdateGameLanguage()

    LoggerImpl.apiReturnLog(TAG, "")
  }

  var hiveTheme: HiveTheme
    get() = ConfigurationImpl.hiveTheme
    set(theme) {
      ConfigurationImpl.hiveTheme = theme
    }

  var hiveCertificationKey: String
      get() = ConfigurationImpl.hiveCertificationKey
      set(value) { ConfigurationImpl.hiveCertificationKey = value }
    /**
     * Each value string equals the constant's name; it is the text written to the log by
     * setConfigurations.
     */
    enum class HiveConfigType(val value: String) {
        googleServerClientId("googleServerClientId"),
        wechatSecret("wechatSecret"),
        wechatPaymentKey("wechatPaymentKey"),
        adjustKey("adjustKey"),
        adjustSecretId("adjustSecretId"),
        adjustInfo1("adjustInfo1"),
        adjustInfo2("adjustInfo2"),
        adjustInfo3("adjustInfo3"),
        adjustInfo4("adjustInfo4"),
        singularKey("singularKey"),
        appsflyerKey("appsflyerKey");
    }

    fun setConfigurations(configType: HiveConfigType, value: String) {
      // Logs under AuthV4.TAG rather than this object's TAG, so these entries carry that tag.
      LoggerImpl.apiCalledLog(
        AuthV4.TAG,
        "configType: ${configType.value}, value: $value"
      )
      ConfigurationImpl.setConfigurations(configType, value)
      LoggerImpl.apiReturnLog(AuthV4.TAG, "")
    }

  /**
   * Reads back the enum's value string, not the text passed to setHiveOrientation.
   */
  val hiveOrientation: String
    get() = ConfigurationImpl.hiveOrientation.value

  fun setHiveOrientation(value: String) {
    val orientation = HiveOrientation.Companion.getEnum(value)
    ConfigurationImpl.hiveOrientation = orientation
  }

  fun interface GetMetaDataListener {
      fun onGetMetaData(result: ResultAPI, data: String)
  }

  fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
      // The called-log records only the listener; key and forceReload are passed on without being
      // logged.
      LoggerImpl.apiCalledLog(TAG, java.lang.String.format("listener = %s", listener))
      ConfigurationImpl.getMetaData(key,forceReload, listener)
      LoggerImpl.apiReturnLog(TAG, "")
  }

  var hiveCommunityUrl: String
    get() = ConfigurationImpl.hiveCommunityUrl
    set(url) {
      ConfigurationImpl.hiveCommunityUrl = url
    }

  val hiveSDKVersion: String
    get() = Const.HIVE_SDK_VERSION

  // HIVE Custom UI Setting
  enum class HIVECustomUIType(val value: String) {
    SIGN_IN("signIn"),
    CONNECT("connect"),
    ACHIEVEMENT("achievement"),
    SYNC_ACCOUNT("syncAccount")
  }
}
