/*
 * Registers the app with Firebase Cloud Messaging. On initialize it asks the server for sender ids
 * through PushNetwork.senderId and merges them with any ids the caller passed in. It then removes
 * duplicates, sorts the ids, and on a new thread requests a token scoped to the comma-joined list
 * from a lazily created named FirebaseApp. Only a non-blank token is persisted, together with the
 * sender ids (PushConfig and Property under REGID_FCM), and registerToken runs after that.
 * Failures inside the server callback are logged and end the flow without reaching the caller.
 */
package com.galvivo.push.fcm

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle

import java.util.Arrays

class FCM : BaseRemotePush {
    /**
     * Sets enablePush and keeps the context that getFirebaseApp and the PushConfig calls use
     * later.
     */
    constructor(context: Context, remotePushType: PushImpl.RemotePushType) : super(context, remotePushType) {
        enablePush = true
        baseRemotePushContext = context
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    /**
     * Null until getFirebaseApp first runs, then holds the named app for reuse.
     */
    private var firebaseApp: FirebaseApp? = null

    // FirebaseApp 초기화
    private fun getFirebaseApp(): FirebaseApp {
        // The app is created under FIREBASE_APP_NAME only when nothing is cached yet; Firebase
        // throws IllegalStateException if a second app is initialized under an existing name, so
        // the cache must be filled on the first call.
        return firebaseApp ?: FirebaseApp.initializeApp(
            baseRemotePushContext,
            FirebaseOptions.Builder()
                .setApplicationId(APPLICATION_ID)
                .setProjectId(PROJECT_ID)
                .setApiKey(API_KEY)
                .build(),
            FIREBASE_APP_NAME
        ).also {
            firebaseApp = it
        }
    }

    /**
     * Produces the token scope string, for example ["111","222"] becomes "111,222". A null or
     * empty array throws IllegalArgumentException, which the outer catch in initialize logs.
     */
    private fun getFlatSenderIds(senderIds: Array<String>?): String {
        if (senderIds != null && senderIds.isNotEmpty()) {
            return senderIds.joinToString(separator = ",")
        } else {
            throw IllegalArgumentException("No senderIds")
        }
    }

    /**
     * The base class initialization runs first; the caller's sender ids are optional extras and
     * may be null.
     */
    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(userSenderIDs, cachedAccount)
        if (userSenderIDs == null || userSenderIDs.isEmpty()) {
            LoggerImpl.i(Push.TAG, "No extend senderIds. This is not error.")
        } else {
            LoggerImpl.i(Push.TAG, "userSenderIDs : $userSenderIDs")
        }

        // The rest runs in the server callback. A failed response or an empty id list returns
        // early and leaves the stored token and ids unchanged.
        PushNetwork.senderId { serverResponse, senderIds ->
            if (serverResponse.response.isFailure || senderIds.isNullOrEmpty()) {
                LoggerImpl.w(Push.TAG, "[FCM initialize] <PushNetwork.senderId> failed - ${serverResponse.response.reason}")
                return@senderId
            }

            LoggerImpl.i(Push.TAG, "[FCM initialize] <PushNetwork.senderId> success")
            try {
                // The current token and the previously saved ids are only logged here; they are
                // not compared with the new set.
                val currentRegistrationId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                var oldSenderIDs = PushConfig.loadSenderIDs(baseRemotePushContext)
                // The caller's ids come first, then the server's: user ["A"] and server ["B","C"]
                // give ["A","B","C"].
                val serverSenderIDs: Array<String> = if (userSenderIDs == null || userSenderIDs.isEmpty())
                    senderIds.toTypedArray()
                else {
                    // copyOf pads the extra slots with nulls, and the loop fills them with the
                    // server ids.
                    Arrays.copyOf(userSenderIDs, userSenderIDs.size + senderIds.size).also {
                        for (i in senderIds.indices) {
                            it[userSenderIDs.size + i] = senderIds[i]
                        }
                    }
                }

                var newSenderIDs = try {
                    // The HashSet drops duplicates but loses order, so the array is sorted next:
                    // ["B","A","B"] becomes ["A","B"].
                    HashSet(serverSenderIDs.asList()).toTypedArray<String>()
                        .also { LoggerImpl.i(Push.TAG, "[FCM initialize] set unique SenderIDs : ${Arrays.toString(it)}") }
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "Wrong SenderIDs : $e")
                    throw e
                }
                // Sorting makes the saved list and the scope string identical for the same set of
                // ids, whatever order they arrived in.
                newSenderIDs.sort()
                LoggerImpl.i(Push.TAG, "[FCM initialize] - RegistrationId : $currentRegistrationId")
                LoggerImpl.i(Push.TAG, "[FCM initialize] - old senderIDs : ${Arrays.toString(oldSenderIDs)}")
                LoggerImpl.i(Push.TAG, "[FCM initialize] - new senderIDs : ${Arrays.toString(newSenderIDs)}")
                if (newSenderIDs.isEmpty()) {
                    // No registration.
                    registerToken(null, "initialize")
                } else {
                    // regist.
                    LoggerImpl.i(Push.TAG, "[FCM initialize] : regist")
                    val str = getFlatSenderIds(newSenderIDs)
                    // firebase token갱신.
                    Thread(Runnable {
                        try {
                            // The comma-joined sender ids are the authorized entity and "FCM" is
                            // the scope.
                            val regId = FirebaseInstanceId.getInstance(getFirebaseApp()).getToken(str, "FCM")
                            LoggerImpl.i(Push.TAG, "[FCM initialize] - FirebaseInstanceId token : $regId")
                            // Throwing here sends control to the catch below, so neither the ids
                            // nor the token are saved.
                            if (regId.isNullOrBlank()) {
                                throw Exception("FCM Token is empty.")
                            }

                            // 유효한 regId인 경우만 설정한다.
                            PushConfig.saveSenderIDs(baseRemotePushContext, newSenderIDs)
                            // The token is stored and written out before registerToken runs.
                            Property.INSTANCE.setValue(PushKeys.REGID_FCM, regId)
                            Property.INSTANCE.writeProperties()

                            registerToken(null, "initialize")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseInstanceId getToken. : $e")
                        }
                    }).start()
                }
            } catch (e: Exception) {
                LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $e")
            }
        }
    }

    companion object {
        private const val FIREBASE_APP_NAME = "hivesdkfcm"
        private const val APPLICATION_ID = "YOUR_FIREBASE_APPLICATION_ID"
        private const val PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
        private const val API_KEY = "YOUR_FIREBASE_API_KEY"

        /**
         * The sender ids of the last FCM registration (saved by initialize), or null before the
         * first one.
         */
        fun getFcmSenderIds(): Array<String>? = PushConfig.loadSenderIDs(Configuration.context)
    }
}
