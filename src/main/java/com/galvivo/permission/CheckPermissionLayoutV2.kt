/*
 * Builds a full-screen permission popup that shows one text row for each permission group behind
 * the permissions in CheckPermission.shouldShowRationalePermissions. Construction first turns
 * those permissions into a deduplicated list of group names. On API 29 and up it uses a fixed
 * permission-to-group table, and below that the package manager. It also adds a single "Common"
 * entry to commonList when any group was found. When a finish listener is given, the constructor
 * inflates the popup, makes it the activity's content view and fills it through resetUI, and
 * onConfigurationChanged repeats this after re-inflating. The OK button and onBackKeyDown both
 * lead to finish, which only notifies the listener and leaves the view in place.
 */
package com.galvivo.permission

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.galvivo.Permission
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class CheckPermissionLayoutV2 @JvmOverloads constructor(private val activity: Activity,
                                                        private val finishedListener: OnFinishedListener? = null)
    : RelativeLayout(activity)
{
    /**
     * Set only by resetUI, so reading it on an instance built without a listener throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var permissionLayoutButtonOK: TextView
    private lateinit var permissionLayoutContentView: LinearLayout
    /**
     * Deduplicated group names that resetUI turns into rows in list order. After the HashSet pass
     * that order is not the order of the source permissions.
     */
    var permissionList: ArrayList<String> = ArrayList<String>()
        private set
    /**
     * Holds "Common" once when permissionList is non-empty, and stays empty otherwise.
     */
    var commonList: ArrayList<String> = ArrayList<String>()
        private set
    /**
     * Rows built by the last resetUI, emptied at the start of the next one.
     */
    private var textViewArr: ArrayList<LinearLayout> = ArrayList<LinearLayout>()
    /**
     * Application context, used to look up resource ids by name in the Resources overloads and
     * getTitleStr.
     */
    private val mContext: Context
    /**
     * View.inflate attaches to this layout and returns it, so once set this is the view itself. It
     * stays null when no listener was given, until the first configuration change.
     */
    private var rootView: RelativeLayout? = null

    /**
     * The group lists must be computed before resetUI, which reads permissionList to build its
     * rows.
     */
    init {
        mContext = activity.applicationContext
        if (finishedListener != null) {
            rootView =
                View.inflate(activity, context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this) as RelativeLayout
            activity.setContentView(rootView)
        }
        if (Build.VERSION.SDK_INT >= 29) {
            checkPermissionGroupAndroidQ(activity)
        } else {
            checkPermissionGroup(activity)
        }
        if (finishedListener != null) {
            textViewArr = ArrayList<LinearLayout>()
            resetUI()
        }
    }

    interface OnFinishedListener {
        fun onFinished()
    }

    fun finish() {
        finishedListener?.onFinished()
    }

    /**
     * Rebuilds the popup from the existing permissionList without reading permissions again.
     * removeAllViews runs first because inflate appends children to this layout, which would
     * otherwise hold two copies of the popup. With a null rootView nothing is removed, but the
     * popup is still inflated and set as the content view.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        rootView?.removeAllViews()
        rootView =
            View.inflate(activity, context.resources.getIdentifier("hive_permission_popup", "layout", context.packageName), this) as RelativeLayout
        activity.setContentView(rootView)
        resetUI()
    }

    /**
     * Needs hive_permission_popup already inflated into this view, because findViewById searches
     * its children. A missing id returns null, and the non-null cast then throws.
     */
    private fun resetUI() {
        permissionLayoutContentView =
            findViewById<View>(context.resources.getIdentifier("hive_permission_scroll_content_linear", "id", context.packageName)) as LinearLayout
        permissionLayoutButtonOK =
            findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_main_button", "id", context.packageName)) as TextView
        // The touch action only calls finish, so tapping OK just notifies the listener.
        permissionLayoutButtonOK.setTouchEffect { finish() }
        var htmlStr: String
        // Empties the rows from the previous pass and forgets them before building new ones.
        for (k in textViewArr.indices) {
            textViewArr[k].removeAllViews()
        }
        textViewArr.clear()
        val len = permissionList.size
        var i = 0
        while (len > 0 && i < len) {
            val groupName = permissionList[i]
            // Index 0 gives the group title and index 1 its description.
            var content = getContentsStr(groupName, 0)
            var discription = getContentsStr(groupName, 1)
            // A group with no title or description text gets no row.
            if (content.isBlank() || discription.isBlank()) {
                i++
                continue
            }
            // Inflated with a null root, so the row stays detached until addView below gives it
            // layout params from the content view.
            val linearLayout =
                View.inflate(
                    activity,
                    context.resources.getIdentifier("hive_permission_content", "layout", context.packageName),
                    null
                ) as LinearLayout
            val contentTextView =
                linearLayout.findViewById<View>(
                    context.resources.getIdentifier(
                        "hive_permission_string_text_view",
                        "id",
                        context.packageName
                    )
                ) as TextView
            content = getContentsStr(groupName, 0)
            discription = getContentsStr(groupName, 1)
            val textColor: String
            // Dark grey for the hiveLight theme and white for any other theme. The color applies
            // only to the bold title, and the description keeps the TextView's own color.
            textColor = if(com.galvivo.ui.Configuration.hiveTheme == com.galvivo.ui.Configuration.HiveTheme.hiveLight){
                "#2d3137"
            } else {
                "#ffffff"
            }
            // Both branches build the same markup. For example, title "Camera" and description
            // "Take photos" give a font-tagged bold "Camera", a line break, then "Take photos".
            // The strings are inserted as they are, so any tags inside the string resources are
            // parsed too.
            htmlStr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                "<font face='sans-serif' color='$textColor'> <b> " + content + " </b></font> <br> " + discription
            } else {
                "<font face='sans-serif' color='$textColor'> <b> " + content + " </b></font> <br> " + discription
            }
            // FROM_HTML_MODE_LEGACY exists from API 24. Older systems use the one-argument form,
            // which newer APIs deprecate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentTextView.text = Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY)
            } else {
                contentTextView.text = Html.fromHtml(htmlStr)
            }
            // Only the row for the last list index gets its margins zeroed. With len 3 that is i
            // 2; if that entry was skipped for blank text, no row is changed.
            if (i == len - 1) {
                val layoutParams: ViewGroup.LayoutParams? = contentTextView.layoutParams
                // The cast needs the text view's parent in hive_permission_content to be a
                // LinearLayout. The params object is changed in place, so the next layout pass
                // picks up the new margins.
                val params = layoutParams as LinearLayout.LayoutParams
                params.setMargins(0, 0, 0, 0)
            }
            textViewArr.add(linearLayout)
            permissionLayoutContentView.addView(linearLayout)
            i++
        }
        // The message is shown whenever the list is non-empty, even if every group was skipped for
        // blank text.
        if (len > 0) {
            val message =
                findViewById<View>(context.resources.getIdentifier("hive_permission_dialog_message", "id", context.packageName)) as TextView
            message.visibility = VISIBLE
        }
        // The listener removes itself on its first callback, so it runs once per resetUI.
        // removeOnGlobalLayoutListener exists from API 16, and older systems use the deprecated
        // name.
        permissionLayoutButtonOK.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    permissionLayoutButtonOK.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    permissionLayoutButtonOK.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })
    }

    /**
     * The six listed platform groups and "Common" get their own category. Any other name,
     * including CALENDAR, SMS, SENSORS and null, returns Other.
     */
    fun getPermissionViewCategory(permissionName: String?): Permission.PermissionCategory {
        when (permissionName) {
            "android.permission-group.CONTACTS" -> return Permission.PermissionCategory.Contacts
            "android.permission-group.PHONE" -> return Permission.PermissionCategory.Phone
            "android.permission-group.CAMERA" -> return Permission.PermissionCategory.Camera
            "android.permission-group.LOCATION" -> return Permission.PermissionCategory.Location
            "android.permission-group.STORAGE" -> return Permission.PermissionCategory.Storage
            "android.permission-group.MICROPHONE" -> return Permission.PermissionCategory.Microphone
            "Common" -> return Permission.PermissionCategory.Common
        }
        return Permission.PermissionCategory.Other
    }

    // Maps a single permission to its permission group name; empty if not handled
    private fun getOldPermissionGroup(p: String): String =
        when (p) {
            "android.permission.READ_SMS" -> "android.permission-group.SMS"
            "android.permission.READ_CALENDAR" -> "android.permission-group.CALENDAR"
            "android.permission.ACCESS_FINE_LOCATION" -> "android.permission-group.LOCATION"
            "android.permission.ACCESS_UCE_OPTIONS_SERVICE" -> "android.permission-group.PHONE"
            "android.permission.ANSWER_PHONE_CALLS" -> "android.permission-group.PHONE"
            "android.permission.RECEIVE_WAP_PUSH" -> "android.permission-group.SMS"
            "android.permission.BODY_SENSORS" -> "android.permission-group.SENSORS"
            "android.permission.READ_PHONE_NUMBERS" -> "android.permission-group.PHONE"
            "android.permission.RECEIVE_MMS" -> "android.permission-group.SMS"
            "android.permission.RECEIVE_SMS" -> "android.permission-group.SMS"
            "android.permission.READ_EXTERNAL_STORAGE" -> "android.permission-group.STORAGE"
            "android.permission.ACCESS_COARSE_LOCATION" -> "android.permission-group.LOCATION"
            "android.permission.READ_PHONE_STATE" -> "android.permission-group.PHONE"
            "android.permission.SEND_SMS" -> "android.permission-group.SMS"
            "android.permission.CALL_PHONE" -> "android.permission-group.PHONE"
            "android.permission.WRITE_CONTACTS" -> "android.permission-group.CONTACTS"
            "android.permission.ACCESS_UCE_PRESENCE_SERVICE" -> "android.permission-group.PHONE"
            "android.permission.ACCEPT_HANDOVER" -> "android.permission-group.PHONE"
            "android.permission.CAMERA" -> "android.permission-group.CAMERA"
            "android.permission.WRITE_CALENDAR" -> "android.permission-group.CALENDAR"
            "android.permission.USE_FINGERPRINT" -> "android.permission-group.SENSORS"
            "android.permission.USE_SIP" -> "android.permission-group.PHONE"
            "android.permission.READ_CELL_BROADCASTS" -> "android.permission-group.SMS"
            "android.permission.GET_ACCOUNTS" -> "android.permission-group.CONTACTS"
            "android.permission.WRITE_EXTERNAL_STORAGE" -> "android.permission-group.STORAGE"
            "android.permission.USE_BIOMETRIC" -> "android.permission-group.SENSORS"
            "android.permission.RECORD_AUDIO" -> "android.permission-group.MICROPHONE"
            "android.permission.READ_CONTACTS" -> "android.permission-group.CONTACTS"
            else -> ""
        }

    /**
     * Reads groups from getOldPermissionGroup instead of the package manager. For example,
     * READ_CONTACTS, WRITE_CONTACTS and CAMERA give two entries, CONTACTS and CAMERA, in HashSet
     * order.
     */
    @RequiresApi(23)
    private fun checkPermissionGroupAndroidQ(context: Context) {
        this.permissionList = ArrayList()
        try {
            for (p in CheckPermission.shouldShowRationalePermissions) {
                val groupName = getOldPermissionGroup(p)
                // Permissions missing from the table map to "" and are dropped here.
                if (!groupName.isBlank()){
                    permissionList.add(groupName)
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(e.toString())
        }
        // The round trip through a HashSet removes duplicates but gives no fixed order.
        val listToSet = HashSet(permissionList)
        permissionList.clear()
        permissionList.addAll(listToSet)
        if (permissionList.size > 0) {
            // Unlike checkPermissionGroup, this replaces commonList with a new list instead of
            // appending to it.
            commonList = ArrayList<String>()
            commonList.add("Common")
        }
    }

    /**
     * Resolves each permission's group through the PackageManager and keeps only nine named
     * groups.
     */
    private fun checkPermissionGroup(context: Context) {
        permissionList.clear()
        try {
            for (p in CheckPermission.shouldShowRationalePermissions) {
                // The inner try catches failures for one permission, such as NameNotFoundException
                // for an unknown name. That failure is logged and the loop continues with the next
                // permission.
                try {
                    // A null at any step of the permission, group, group-info and name chain skips
                    // that permission.
                    val info = activity.packageManager.getPermissionInfo(p, 0) ?: continue
                    val group = info.group ?: continue
                    val groupInfo = activity.packageManager.getPermissionGroupInfo(group, 0) ?: continue
                    val groupName = groupInfo.name ?: continue
                    // These nine groups are exactly the ones getContentsStr has text for, so every
                    // kept group can produce a row if its strings are non-blank.
                    if (groupName == "android.permission-group.PHONE" || groupName == "android.permission-group.STORAGE" || groupName == "android.permission-group.CONTACTS" || groupName == "android.permission-group.MICROPHONE" || groupName == "android.permission-group.LOCATION" || groupName == "android.permission-group.CAMERA" || groupName == "android.permission-group.CALENDAR" || groupName == "android.permission-group.SMS" || groupName == "android.permission-group.SENSORS") permissionList.add(
                        groupName
                    )
                } catch (e: Exception) {
                    LoggerImpl.w("[CheckPermissionLayoutV2] $p Exception : $e")
                }
            }
        } catch (e: Exception) {
            // The outer catch covers failures while iterating shouldShowRationalePermissions
            // itself, leaving whatever groups were collected so far.
            LoggerImpl.w("[CheckPermissionLayoutV2] $e")
        }
        val listToSet = HashSet(permissionList)
        permissionList.clear()
        permissionList.addAll(listToSet)
        if (permissionList.size > 0) {
            // Appends to the existing commonList. It ends up holding one "Common" because this
            // method is called only once, from init.
            commonList.add("Common")
        }
    }

    val titleStr: String
        get() = Resource.getString("hive_permission_ui_title") ?: ""

    /**
     * Takes the id from the application package and the text from res. getIdentifier returns 0 for
     * an unknown name, and getString(0) then throws Resources.NotFoundException.
     */
    fun getTitleStr(res: Resources): String {
        val titleStr = res.getString(
            mContext.resources.getIdentifier(
                "hive_permission_ui_title",
                "string",
                mContext.packageName
            )
        )
        return titleStr
    }

    /**
     * index 0 is the title and 1 the description; any other index throws
     * IndexOutOfBoundsException. Unlisted groups give "".
     */
    fun getContentsStr(groupName: String, index: Int): String {
        var title = ""
        var content = ""
        // A null from Resource.getString becomes "", which resetUI treats as blank, so that group
        // gets no row.
        when (groupName) {
            "android.permission-group.PHONE" -> {
                title = Resource.getString("hive_permission_phone_title") ?: ""
                content = Resource.getString("hive_permission_phone_desc") ?: ""
            }

            "android.permission-group.CALENDAR" -> {
                title = Resource.getString("hive_permission_calendar_title") ?: ""
                content = Resource.getString("hive_permission_calendar_desc") ?: ""
            }

            "android.permission-group.CAMERA" -> {
                title = Resource.getString("hive_permission_camera_title") ?: ""
                content = Resource.getString("hive_permission_camera_desc") ?: ""
            }

            "android.permission-group.SENSORS" -> {
                title = Resource.getString("hive_permission_sensors_title") ?: ""
                content = Resource.getString("hive_permission_sensors_desc") ?: ""
            }

            "android.permission-group.LOCATION" -> {
                title = Resource.getString("hive_permission_location_title") ?: ""
                content = Resource.getString("hive_permission_location_desc") ?: ""
            }

            "android.permission-group.STORAGE" -> {
                title = Resource.getString("hive_permission_storage_title") ?: ""
                content = Resource.getString("hive_permission_storage_desc") ?: ""
            }

            "android.permission-group.CONTACTS" -> {
                title = Resource.getString("hive_permission_contacts_title") ?: ""
                content = Resource.getString("hive_permission_contacts_desc") ?: ""
            }

            "android.permission-group.MICROPHONE" -> {
                title = Resource.getString("hive_permission_microphone_title") ?: ""
                content = Resource.getString("hive_permission_microphone_desc") ?: ""
            }

            "android.permission-group.SMS" -> {
                title = Resource.getString("hive_permission_sms_title") ?: ""
                content = Resource.getString("hive_permission_sms_desc") ?: ""
            }
        }
        val arr = ArrayList<String>()
        arr.add(title)
        arr.add(content)
        // For example, ("android.permission-group.CAMERA", 1) returns the camera description, and
        // ("android.permission-group.CAMERA", 0) returns its title.
        return arr[index]
    }

    /**
     * Maps names as the overload above does, but reads the text through res with ids from the
     * application package. A missing string resource throws instead of giving "".
     */
    fun getContentsStr(res: Resources, groupName: String, index: Int): String {
        var title = ""
        var content = ""
        when (groupName) {
            "android.permission-group.PHONE" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_phone_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_phone_desc", "string", mContext.packageName))
            }
            "android.permission-group.CALENDAR" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_calendar_desc", "string", mContext.packageName))
            }
            "android.permission-group.CAMERA" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_camera_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_camera_desc", "string", mContext.packageName))
            }
            "android.permission-group.SENSORS" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_sensors_desc", "string", mContext.packageName))
            }
            "android.permission-group.LOCATION" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_location_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_location_desc", "string", mContext.packageName))
            }
            "android.permission-group.STORAGE" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_storage_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_storage_desc", "string", mContext.packageName))
            }
            "android.permission-group.CONTACTS" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_contacts_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_contacts_desc", "string", mContext.packageName))
            }
            "android.permission-group.MICROPHONE" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_microphone_desc", "string", mContext.packageName))
            }
            "android.permission-group.SMS" -> {
                title = res.getString(mContext.resources.getIdentifier("hive_permission_sms_title", "string", mContext.packageName))
                content = res.getString(mContext.resources.getIdentifier("hive_permission_sms_desc", "string", mContext.packageName))
            }
        }
        val arr = ArrayList<String>()
        arr.add(title)
        arr.add(content)
        // An unlisted group still returns "" for index 0 or 1, and any other index throws.
        return arr[index]
    }

    /**
     * Only the exact name "Common" gets text. Any other name returns "" for index 0 or 1, and any
     * other index throws IndexOutOfBoundsException.
     */
    fun getCommonContentsStr(commonName: String, index: Int): String {
        var title = ""
        var content = ""
        if (commonName == "Common") {
            title = Resource.getString("hive_permission_common_title") ?: ""
            content = Resource.getString("hive_permission_common_desc") ?: ""
        }
        val arr = ArrayList<String>()
        arr.add(title)
        arr.add(content)
        return arr[index]
    }

    /**
     * Looks up ids in the package of this view's context and reads the text through res. A missing
     * resource name throws Resources.NotFoundException.
     */
    fun getCommonContentsStr(res: Resources, commonName: String, index: Int): String {
        var title = ""
        var content = ""
        if (commonName == "Common") {
            title = res.getString(context.resources.getIdentifier("hive_permission_common_title", "string", context.packageName))
            content = res.getString(context.resources.getIdentifier("hive_permission_common_desc", "string", context.packageName))
        }
        val arr = ArrayList<String>()
        arr.add(title)
        arr.add(content)
        return arr[index]
    }

    /**
     * With a listener, rootView is this layout, so the whole popup is emptied. The listener is not
     * notified, and nothing happens when rootView is null.
     */
    fun release() {
        rootView?.removeAllViews()
    }

    /**
     * Behaves like the OK button: it only notifies the listener.
     */
    fun onBackKeyDown() {
        finish()
    }
}
