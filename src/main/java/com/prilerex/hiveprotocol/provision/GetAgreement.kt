/*
 * Requests the provision agreement data. It parses the reply first to sync the shared base time
 * from the HTTP Date header. On success, it then copies country, timezone, agreements, maintenance
 * info and company identifiers into the response. The company values are also written to the
 * global Configuration, so handling this reply changes state that other code reads.
 */
package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.HiveTime
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.put
import com.prilerex.hiveprotocol.UrlManager
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class GetAgreement : Provision() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_is_exist_mdn)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_agreement)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    class GetAgreementResponse(coreResponse : Response) : ProvisionResponse(coreResponse) {
        var timezone : JSONObject? = null
        var reviewUrl : String = ""
        var hiveCountry : String = ""
        var agreementJSONArray : JSONArray? = null
        var maintenanceInfoJSONArray : JSONArray? = null
        var company : String = ""
        var companyIndex : Int = 0
        /**
         * The value stays -1 only when "data" is absent. Once "data" exists, optInt yields 0 for a
         * missing key.
         */
        var appindex : Int = -1

        init {
            // Sync the base time with the server's "Date" response header
            try {
                // The time sync runs before the success check, so even a failed reply that carries
                // a Date header updates the base time.
                val dateString = coreResponse.header["Date"] as String?
                dateString?.let {
                    // The pattern expects the HTTP date form: weekday, day, month name, year, time
                    // and zone. Locale.US keeps the English day and month names parsing on any
                    // device locale.
                    val format = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
                    val date = format.parse(it)
                    date?.let {
                        HiveTime.setBaseTime(Timestamp(it.time))
                    }
                }
            }
            catch(e : Exception) {
                // A bad or missing header is only logged, and body parsing still goes ahead.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }

            if (isSuccess==true) {
                try {
                    val dataJson = contentJSONObject.optJSONObject("data")
                    dataJson?.let {
                        hiveCountry = it.optString("hive_country")
                        var timeZoneObject = it.optJSONObject("timezone")
                        timeZoneObject?.let {
                            timezone = it
                        }
                        val agreementArray = it.optJSONArray("agreement")
                        agreementArray?.let {

                            // The raw array is kept whole. The loop below only extracts the review
                            // URL from it.
                            agreementJSONArray= it

                            for(i in 0 until it.length()) {
                                val agreement = it.optJSONObject(i)
                                agreement?.let {
                                    val agreementType = it.optString("type")
                                    val agreementUrl = it.optString("review_url")
                                    // Only "terms" entries with a non-blank review_url count, and
                                    // a later one overwrites an earlier one. With two terms
                                    // entries whose URLs are A and then B, reviewUrl ends as B. A
                                    // blank URL leaves the earlier value in place.
                                    if (agreementType=="terms") {
                                        if(agreementUrl.isNotBlank()) {
                                            reviewUrl = agreementUrl
                                        }
                                    }
                                }
                            }
                        }

                        maintenanceInfoJSONArray = it.optJSONArray("maintenance")

                        company = it.optString("company")
                        // Configuration is updated field by field. If an exception is thrown
                        // partway through, earlier fields may already be written.
                        Configuration.company = company
                        companyIndex = it.optInt("company_index")
                        Configuration.companyIndex = companyIndex
                        appindex = it.optInt("appindex")
                        Configuration.appindex = appindex
                    }
                }
                catch(e : Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // The base result fields are overwritten so callers see the exception text
                    // instead of the server's result.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

    }

    lateinit var response : GetAgreementResponse
    private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }
}
