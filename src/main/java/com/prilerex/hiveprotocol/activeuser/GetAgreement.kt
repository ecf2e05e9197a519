/*
 * Builds the agreement request in the ActiveUser family and parses its reply. The init block fills
 * jsonBody from a fixed list of HiveKeys, and toCoreRequest points the request at the agreement
 * URL. toResponse wraps the reply in GetAgreementResponse. That class syncs HiveTime from the Date
 * header and, on success, copies agreement, app and region values into itself and into the shared
 * Configuration object.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONObject
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale

class GetAgreement : ActiveUser() {
    /**
     * Assigned only in toResponse, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response:GetAgreementResponse
        private set
    /**
     * A default such as -1 stays when isSuccess is false, when its JSON object is absent, or when
     * an exception stops parsing early.
     */
    class GetAgreementResponse(coreResponse: Response):ActiveUser.ActiveUserResponse(coreResponse) {
        var companyIndex:Int = 0
        var timezone:JSONObject? = null
        var typeSms:Boolean = false
        var agreement_show:Int = -1
        var agreement_version:Int = -1
        var agreement_url:String = ""
        var agreement_review_url:String = ""
        var agreement_scheme:String = ""
        var typeTerms:Boolean = true
        var agreement_ex_show:Int = -1
        var agreement_ex_url:String = ""
        var appindex:Int = -1
        var hive_country:String? = ""
        var company:String = ""

        init {
            // Sync the base time with the server's HTTP Date header
            try {
                coreResponse.header["Date"]?.let {
                    // Locale.US lets the English day and month names of an HTTP Date header parse
                    // whatever the device locale is.
                    SimpleDateFormat(
                        "EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz",
                        Locale.US
                    )
                        .parse(it)?.let {
                            HiveTime.setBaseTime(Timestamp(it.time))
                        }
                }
            } catch (e: Exception) {
                // A missing or unparsable header only logs a warning and leaves the base time
                // unchanged, and body parsing still goes ahead.
                Logger.protocolLog("$e", Logger.LogType.Warning)
            }
            if (isSuccess) try {
                contentJSONObject.optJSONObject("agreement")?.run {
                    // The opt getters return 0, an empty string or false for absent keys. An
                    // agreement object without version sets agreement_version to 0, not -1, and
                    // one without is_show_terms turns typeTerms to false.
                    agreement_show = optInt("show")
                    agreement_version = optInt("version")
                    agreement_url = optString("url")
                    agreement_review_url = optString("review_url")
                    agreement_scheme = optString("scheme")
                    typeTerms = optBoolean("is_show_terms")
                    typeSms = optBoolean("is_show_sms")
                }
                contentJSONObject.optJSONObject("agreement_ex")?.run {
                    // The run block returns Unit, so the elvis branch runs only for a null object.
                    // agreement_ex_show ends as 1 or 0.
                    agreement_ex_show = 1
                    agreement_ex_url = optString("url")
                } ?: run {
                    agreement_ex_show = 0
                }
                appindex = contentJSONObject.optInt("appindex")
                // Configuration is written even when the key is absent, so a missing appindex
                // stores 0 and a missing hive_country stores an empty string.
                Configuration.appindex = appindex
                contentJSONObject.optString("hive_country").let {
                    hive_country = it
                    Configuration.hiveCountry = it
                }
                // Configuration.timezone is replaced only when the reply has a timezone object.
                contentJSONObject.optJSONObject("timezone")?.run {
                    timezone = this
                    Configuration.timezone = this
                }
                company = contentJSONObject.optString("company")
                Configuration.company = company
                companyIndex = contentJSONObject.optInt("company_index")
                Configuration.companyIndex = companyIndex
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                // Values already assigned, Configuration included, are not rolled back; only errno
                // and error mark the failure.
                errno = -1
                error = "[Exception] $e"
            }
        }
    }
    init {
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }
}
