/*
 * Starts share and permission-request flows from the most recent activity and turns the platform's
 * answers into listener calls. share stores its listener, builds a text or multi-media send
 * intent, and launches a chooser. The activity's result must then be forwarded to
 * onActivityResult, which answers the stored listener. requestUserPermissions likewise stores its
 * listener and asks the activity for the permissions; onRequestPermissionsResult, once forwarded,
 * reports the granted and not-granted sets. Each stored listener is replaced by the next call of
 * its kind.
 */
package com.galvivo.platformhelper

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.prilerex.hivecore.startActivityForResultCatching
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.permission.CheckPermission

object PlatformHelperImpl {
    /**
     * onActivityResult accepts all three codes, but share launches only with REQUEST_CODE_SHARE.
     */
    private val REQUEST_CODE_SHARE_TEXT = 1623
    private val REQUEST_CODE_SHARE_MEDIA = 1624
    private val REQUEST_CODE_SHARE = 1625

    private var requestUserPermissionsListener: PlatformHelper.RequestUserPermissionsListener? = null
    /**
     * Read when the result arrives, so a second share started before the first result routes that
     * result to the newer listener.
     */
    internal var mPlatformHelperListener: PlatformHelper.PlatformHelperListener? = null

    @Throws(NullPointerException::class)
    private fun urifromString(uriString: String): Uri {
        return Uri.parse(uriString)
    }

    fun share(platformShare: PlatformShare?, listener: PlatformHelper.PlatformHelperListener) {
        // Stored before the null check, so even a rejected call replaces the previous listener.
        mPlatformHelperListener = listener

        if (platformShare == null) {
            listener.onShare(false)
            return
        }

        var shareIntent: Intent? = null
        val shareType = platformShare.shareType
        if (shareType == PlatformShare.SHARE_TEXT) {
            shareIntent = shareText(platformShare)
        } else if (shareType == PlatformShare.SHARE_MEDIA) {
            shareIntent = shareMedia(platformShare)
        }

        val activity = HiveActivity.getRecentActivity()
        val interIntent = Intent.createChooser(shareIntent, "Share")
        // The trailing block reports false through the stored field rather than the listener
        // parameter.
        startActivityForResultCatching(activity, interIntent, REQUEST_CODE_SHARE) {
            mPlatformHelperListener?.onShare(false)
        }
    }

    private fun shareText(platformShare: PlatformShare): Intent {
        val intent = Intent(Intent.ACTION_SEND)

        if (platformShare != null) {
            val subject = platformShare.getSubject()
            val text = platformShare.getText()

            // The getters fall back to empty strings rather than null, so subject and text are
            // always added, even when empty.
            subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        }

        intent.type = "text/plain"

        return intent
    }

    private fun shareMedia(platformShare: PlatformShare): Intent {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)

        if (platformShare != null) {
            val subject = platformShare.getSubject()
            val text = platformShare.getText()

            subject?.let { intent.putExtra(Intent.EXTRA_SUBJECT, it) }
            text?.let { intent.putExtra(Intent.EXTRA_TEXT, it) }
        }

        val media = platformShare?.getMedia()
        val shareMediaUris = ArrayList<Uri>()
        // A path whose parse throws NullPointerException is dropped and the rest keep their order;
        // for example, three paths with one failing give two URIs.
        media?.mapNotNull { mediaPath ->
            try {
                urifromString(mediaPath)
            } catch (e: NullPointerException) {
                e.printStackTrace()
                null
            }
        }?.forEach { uri ->
            shareMediaUris.add(uri)
        }

        LoggerImpl.d("uris to string() : $shareMediaUris")

        // The list is attached even when it is empty.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareMediaUris)

        // Media 의 타입에 따라 변경해야 함
        intent.type = "image/*"

        return intent
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(PlatformHelper.TAG, "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")

        // All three share codes are handled alike; any other request code is ignored.
        if (requestCode == REQUEST_CODE_SHARE || requestCode == REQUEST_CODE_SHARE_TEXT || requestCode == REQUEST_CODE_SHARE_MEDIA) {
            if (mPlatformHelperListener != null) {
                if (resultCode == Activity.RESULT_OK ||
                    resultCode == Activity.RESULT_CANCELED) {
                    // RESULT_CANCELED 도 성공으로 처리 함
                    mPlatformHelperListener?.onShare(true)
                } else {
                    // Any result code other than OK or CANCELED reports false.
                    mPlatformHelperListener?.onShare(false)
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestUserPermissions(requests: List<String>, listListener: PlatformHelper.RequestUserPermissionsListener) {
        // An empty request fails at once with INVALID_PARAM and leaves the stored listener
        // unchanged.
        if (requests.isEmpty()) {
            listListener.onRequestUserPermissions(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.PlatformHelperEmptyPermissions
                ), ArrayList(), ArrayList()
            )
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stored before asking, because the answer arrives later through
            // onRequestPermissionsResult.
            requestUserPermissionsListener = listListener
            try {
                val activity = HiveActivity.getRecentActivity()
                // A failure here (for example no recent activity yet) is answered at once with
                // UNKNOWN and two empty lists.
                activity.requestPermissions(requests.toTypedArray(), CheckPermission.CHECK_PERMISSION_REQUEST_CODE)
            } catch (e: Exception) {
                LoggerImpl.w(PlatformHelper.TAG, e.toString())
                listListener.onRequestUserPermissions(
                    ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, e.toString()),
                    ArrayList(), ArrayList()
                )
            }
        } else {
            // Below API 23 the call reports NOT_SUPPORTED without asking.
            listListener.onRequestUserPermissions(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.PlatformHelperOSVersionNotSupported
                ), ArrayList(), ArrayList()
            )
        }
    }

    /**
     * Each name is classified with Android.isGrantedPermission rather than grantResults, and
     * requestCode is not checked.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")
        // Hash sets drop duplicate names and do not keep the request order.
        val grantedPermissions = hashSetOf<String>()
        val notGrantedPermissions = hashSetOf<String>()

        permissions.forEach { permission ->
            if (Android.isGrantedPermission(permission)) {
                grantedPermissions.add(permission)
            } else {
                notGrantedPermissions.add(permission)
            }
        }

        // The result is always SUCCESS; with no stored listener this call does nothing.
        requestUserPermissionsListener?.onRequestUserPermissions(
            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success),
            ArrayList(grantedPermissions), ArrayList(notGrantedPermissions)
        )
    }
}
