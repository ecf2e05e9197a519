/*
 * Public entry point for sharing and runtime permission requests. Each call logs entry, delegates
 * to PlatformHelperImpl, then logs return. Results come back later through the listener
 * interfaces, so the return log shows only that the delegate returned.
 */
package com.galvivo

import android.annotation.TargetApi
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare

object PlatformHelper {
	val TAG = PlatformHelper::class.java.simpleName

	fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
		LoggerImpl.apiCalledLog(TAG, "")

		PlatformHelperImpl.share(platformShare, listener)

		LoggerImpl.apiReturnLog(TAG, "")
	}

	interface PlatformHelperListener {
		fun onShare(isSuccess: Boolean?)
	}

	@TargetApi(23)
	fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
		LoggerImpl.apiCalledLog(TAG, "")

		PlatformHelperImpl.requestUserPermissions(requests, listener)

		LoggerImpl.apiReturnLog(TAG, "")
	}

	interface RequestUserPermissionsListener {
        /**
         * 디바이스 권한 요청 함수
         *
         * @param result [ResultAPI]
         * @param granted 동의한 권한 목록
         * @param denied  동의하지 않는 권한 목록
         */
        fun onRequestUserPermissions(result: ResultAPI, granted : List<String>, denied: List<String>)
    }
}
