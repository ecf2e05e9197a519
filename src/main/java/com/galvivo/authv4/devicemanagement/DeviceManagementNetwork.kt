/*
 * Builds and sends the device-management and SMS-verification requests for an account, with one
 * function per endpoint. Each function creates its protocol object by reflection, attaches the
 * account's credentials, adds the app id and its own fields, then sends the request. Most
 * functions pass the response to a listener given to request. deviceGet and deviceGetSeq instead
 * return the response of request() to the caller. The object keeps no state of its own, and each
 * call reads Configuration.appId and, where used, Platform.platform and Android.deviceModel at the
 * moment it builds the request.
 */
package com.galvivo.authv4.devicemanagement

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys.KEY_Authorization
import com.prilerex.hivecore.HiveKeys.KEY_appid
import com.prilerex.hivecore.HiveKeys.KEY_code
import com.prilerex.hivecore.HiveKeys.KEY_device_key
import com.prilerex.hivecore.HiveKeys.KEY_device_model
import com.prilerex.hivecore.HiveKeys.KEY_device_name
import com.prilerex.hivecore.HiveKeys.KEY_os
import com.prilerex.hivecore.HiveKeys.KEY_phone_code
import com.prilerex.hivecore.HiveKeys.KEY_phone_number
import com.prilerex.hivecore.HiveKeys.KEY_player_id
import com.prilerex.hivecore.HiveKeys.KEY_seq
import com.prilerex.hivecore.HiveKeys.KEY_signature
import com.prilerex.hivecore.HiveKeys.KEY_type
import com.prilerex.hivecore.HiveKeys.KEY_use_api
import com.prilerex.hivecore.HiveKeys.KEY_vid_type
import com.prilerex.hivecore.Platform
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.DeviceAdd
import com.prilerex.hiveprotocol.authv4.DeviceDelete
import com.prilerex.hiveprotocol.authv4.DeviceDeleteUser
import com.prilerex.hiveprotocol.authv4.DeviceGet
import com.prilerex.hiveprotocol.authv4.DeviceGetSeq
import com.prilerex.hiveprotocol.authv4.DeviceModify
import com.prilerex.hiveprotocol.authv4.DeviceModifyUser
import com.prilerex.hiveprotocol.authv4.DeviceSetUser
import com.prilerex.hiveprotocol.authv4.SmsSend
import com.prilerex.hiveprotocol.authv4.SmsVerify
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle

object DeviceManagementNetwork {

    /**
     * Registers a device for the account, keyed by deviceKey and labelled with deviceName; the OS
     * and model come from the running device, not from the caller.
     */
    fun deviceAdd(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        deviceKey: String,
        deviceName: String,
        listener: (DeviceAdd.DeviceAddResponse) -> Unit
    ) {
        Protocol {
            // Class.newInstance calls the protocol class's no-argument constructor reflectively,
            // so each protocol class used here must keep such a constructor; the same pattern
            // repeats in every function below.
            DeviceAdd::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                // These three values go out only when the account has an access token. With a null
                // token the request carries no Authorization header and no player id or vid type,
                // only the app id and the endpoint's own fields.
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            // The app id is set outside the token check, so it is present on every request built
            // here.
            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_signature, signature)
            protocol.setParam(KEY_device_key, deviceKey)
            // OS and device model are read here from Platform and Android rather than passed in,
            // so they always describe the device making the call.
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_device_name, deviceName)

            // The listener receives only it.response from the request callback; the wrapping
            // result object is not passed on.
            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Removes a device entry identified by seq rather than by device key; deviceModify addresses
     * entries by the same seq.
     */
    fun deviceDelete(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        listener: (DeviceDelete.DeviceDeleteResponse) -> Unit
    ) {
        Protocol {
            DeviceDelete::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_seq, seq)

            // As in deviceAdd, the caller learns the outcome only through the listener; this
            // function itself returns nothing.
            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Beyond credentials and app id, only the signature is sent; no device key or seq identifies a
     * particular device.
     */
    fun deviceDeleteUser(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        listener: (DeviceDeleteUser.DeviceDeleteUserResponse) -> Unit
    ) {
        Protocol {
            DeviceDeleteUser::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_signature, signature)

            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Unlike the listener-based functions, this one calls request() with no callback and returns
     * its response, so the caller gets the result as the return value.
     */
    fun deviceGet(
        account: HiveLifecycle.HiveAccount,
    ) : DeviceGet.DeviceGetResponse {
        return Protocol {
            // Only the credentials and app id are sent, so the request is not narrowed to any
            // single device.
            DeviceGet::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
        }.request().response
    }

    /**
     * Looks up by deviceKey and, like deviceGet, returns the response of request() directly
     * instead of using a listener.
     */
    fun deviceGetSeq(
        account: HiveLifecycle.HiveAccount,
        deviceKey: String,
    ) : DeviceGetSeq.DeviceGetSeqResponse {
        return Protocol {
            DeviceGetSeq::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_device_key, deviceKey)
        }.request().response
    }

    /**
     * Renames the entry selected by seq; deviceName is sent unchecked, unlike the phone fields in
     * the functions below.
     */
    fun deviceModify(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        deviceName: String,
        listener: (DeviceModify.DeviceModifyResponse) -> Unit
    ) {
        Protocol {
            DeviceModify::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_seq, seq)
            protocol.setParam(KEY_device_name, deviceName)

            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Takes the same inputs and sends the same fields as deviceSetUser; only the protocol class
     * and response type differ, so a change to one usually belongs in both.
     */
    fun deviceModifyUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceModifyUser.DeviceModifyUserResponse) -> Unit
    ) {
        Protocol {
            DeviceModifyUser::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            // A phone code that is null, empty or only whitespace (for example "  ") is left out
            // entirely rather than sent; phoneNumber below follows the same rule.
            phoneCode?.takeIf { it.isNotBlank() }?.let { protocol.setParam(KEY_phone_code, it) }
            phoneNumber?.takeIf { it.isNotBlank() }?.let { protocol.setParam(KEY_phone_number, it) }
            protocol.setParam(KEY_signature, signature)
            // deviceKey and deviceName are nullable but go to setParam without the blank filter
            // used for the phone fields, so how a null or blank value is sent depends on setParam.
            protocol.setParam(KEY_device_key, deviceKey)
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_device_name, deviceName)

            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Sends the same field set as deviceModifyUser, including the skip-if-blank rule for phoneCode
     * and phoneNumber, but through the DeviceSetUser protocol.
     */
    fun deviceSetUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceSetUser.DeviceSetUserResponse) -> Unit
    ) {
        // The protocol class here is DeviceSetUser; this is the only line that distinguishes the
        // request from deviceModifyUser's.
        Protocol {
            DeviceSetUser::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            phoneCode?.takeIf { it.isNotBlank() }?.let { protocol.setParam(KEY_phone_code, it) }
            phoneNumber?.takeIf { it.isNotBlank() }?.let { protocol.setParam(KEY_phone_number, it) }
            protocol.setParam(KEY_signature, signature)
            protocol.setParam(KEY_device_key, deviceKey)
            protocol.setParam(KEY_os, Platform.platform)
            protocol.setParam(KEY_device_model, Android.deviceModel)
            protocol.setParam(KEY_device_name, deviceName)

            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Requests an SMS for the given phone; blank phone fields are omitted as in deviceModifyUser,
     * and useApi is passed through unchanged.
     */
    fun smsSend(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        useApi: String,
        listener: (SmsSend.SmsSendResponse) -> Unit
    ) {
        Protocol {
            SmsSend::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            phoneCode?.takeIf { it.isNotBlank() }?.let { protocol.setParam(KEY_phone_code, it) }
            phoneNumber?.takeIf { it.isNotBlank() }?.let { protocol.setParam(KEY_phone_number, it) }
            // The type is fixed to "DEVICE" on every call, so this function cannot request any
            // other kind of SMS.
            protocol.setParam(KEY_type, "DEVICE")
            protocol.setParam(KEY_use_api, useApi)

            protocol.request {
                listener(it.response)
            }
        }
    }

    /**
     * Sends the code together with the signature. Unlike smsSend, it takes no phone fields, so
     * only the signature and the credentials can tie it to a number.
     */
    fun smsVerify(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        code: String,
        listener: (SmsVerify.SmsVerifyResponse) -> Unit
    ) {
        Protocol {
            SmsVerify::class.java.newInstance()
        }.also { protocol ->
            account.accessToken?.let {
                protocol.setHeader(KEY_Authorization, it)
                protocol.setParam(KEY_player_id, account.vid)
                protocol.setParam(KEY_vid_type, account.vidType)
            }

            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_signature, signature)
            protocol.setParam(KEY_code, code)

            protocol.request {
                listener(it.response)
            }
        }
    }
}
