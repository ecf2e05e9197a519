/*
 * Shows a full-screen panel that lists the permission groups this app requests, each as a
 * localized title and description, plus an OK button that reports back to a listener. The
 * constructor reads the language from configuration, inflates a layout found by resource name,
 * sets it as the activity's content, collects the requested groups into permissionList and then
 * calls resetUI to build the rows. A configuration change inflates the layout again and reruns
 * resetUI over the same permissionList. Text sizes scale from a 1440-pixel reference side, and a
 * one-shot layout listener shrinks title and button text that overflows its measured height.
 */
package com.galvivo.impl.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivo.impl.ConfigurationImpl;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class CheckPermissionLayoutV2 extends LinearLayout {
	private LinearLayout permissionLayoutTop;
	private TextView permissionLayoutTopTitle;
	private LinearLayout permissionLayoutContentView;
	private TextView permissionLayoutButtonOK;

	private int screenWidth;
	private int screenHeight;
	private boolean isLandscape = false;
	private String language = "";
	/**
	 * One row layout per permission shown; resetUI empties and clears these before building again,
	 * so rerunning it after a configuration change does not stack duplicate rows.
	 */
	private ArrayList<LinearLayout> textViewArr;
	private Activity activity;
	private Context context;
	/**
	 * Filled once in the constructor and reused unchanged by every resetUI; after deduplication
	 * its order comes from HashSet iteration, not from the manifest.
	 */
	private ArrayList<String> permissionList;
	private OnFinishedListener finishedListener;
	private LinearLayout rootView;
	/**
	 * Callback fired by finish, which runs from both the OK button and onBackKeyDown.
	 */
	public interface OnFinishedListener{
		public void onFinished();
	}

	public CheckPermissionLayoutV2(Activity activity) {
		// With no listener, finish does nothing, so the panel can only be removed by its caller.
		this(activity,null);
	}
	
	@SuppressLint("InflateParams")
	public CheckPermissionLayoutV2(Activity activity,OnFinishedListener onFinishListener) {
		// Order matters: permissionList must exist before resetUI reads its size, and textViewArr
		// must be assigned before resetUI, whose row loop adds to it without a null check.
		super(activity);

		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.finishedListener = onFinishListener;
		this.language = ConfigurationImpl.getInstance().getHiveLanguage();
		if(TextUtils.isEmpty(this.language)){
			this.language = "en";
		}
		// Inflating with this as the root attaches the layout to this view and returns this view,
		// so rootView is the panel itself.
		rootView = (LinearLayout)inflate(activity,context.getResources().getIdentifier("checkpermission_layout_v2", "layout", context.getPackageName()		), this);
		activity.setContentView(rootView);

		checkPermissionGroup(activity);

		this.textViewArr = new ArrayList<LinearLayout>();

		resetUI();
	}

	public void finish(){
		// Only notifies the listener; it neither detaches the view nor finishes the activity.
		if(finishedListener != null)finishedListener.onFinished();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the stored language to the incoming configuration: "zh-hans" and "zh-hant" map
		// to the simplified and traditional Chinese locales, and any other code goes straight to
		// the Locale constructor.
		if(language != null && newConfig != null && getContext() != null){
			Locale locale;
			if(language.equals("zh-hans")){
				locale = Locale.SIMPLIFIED_CHINESE;
			} else if (language.equals("zh-hant")) {
				locale = Locale.TRADITIONAL_CHINESE;
			} else {
				locale = new Locale(language);
			}
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getContext().getResources().updateConfiguration(newConfig, getContext().getResources().getDisplayMetrics());
		}

		// Needed because inflate attaches to this view; without it a second copy of the layout
		// would be added under the old one.
		removeAllViews();
		rootView = (LinearLayout)inflate(activity,context.getResources().getIdentifier("checkpermission_layout_v2", "layout", context.getPackageName()		), this);
		activity.setContentView(rootView);
		resetUI();
	}
	
	@SuppressLint("InflateParams")
	private void resetUI(){
		// Views are looked up again on every call because a fresh inflation replaces the ones held
		// from before.
		this.permissionLayoutTop = (LinearLayout)findViewById(context.getResources().getIdentifier("permissionLayoutTop", "id", context.getPackageName()));
		this.permissionLayoutTopTitle = (TextView)findViewById(context.getResources().getIdentifier("permissionLayoutTopTitle", "id", context.getPackageName()));
		this.permissionLayoutContentView = (LinearLayout)findViewById(context.getResources().getIdentifier("permissionLayoutContentView", "id", context.getPackageName()));
		this.permissionLayoutButtonOK = (TextView)findViewById(context.getResources().getIdentifier("permissionLayoutButtonOK", "id", context.getPackageName()));

		DisplayMetrics dm = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth= dm.widthPixels;
		screenHeight= dm.heightPixels;

		// Portrait scales by width and landscape by height against 1440; for example, a 1080x1920
		// portrait screen gives 1080/1440 = 0.75.
		int deviceDirection = context.getResources().getConfiguration().orientation;
		float scale = 0;
		if(deviceDirection == Configuration.ORIENTATION_PORTRAIT){
			scale = (float)screenWidth/1440;
		}else{
			scale = (float)screenHeight/1440;
		}
		isLandscape = (deviceDirection == Configuration.ORIENTATION_LANDSCAPE)? true : false;

		// Landscape aligns to the start edge, or to the end edge for Arabic, and centres
		// vertically; portrait centres everything.
		int gravity = (isLandscape)?(language.equals("ar"))?Gravity.END | Gravity.CENTER_VERTICAL :Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER;
		this.permissionLayoutTop.setGravity(gravity);

		// Rounds the scale to one decimal. The US locale keeps a dot as the decimal mark so the
		// Float constructor below can parse it; a comma would make it throw.
		NumberFormat df = NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(1);
		df.setMinimumFractionDigits(1);

		// NumberFormat.setRoundingMode is only available from API 9, so older devices keep the
		// default rounding.
		if(Build.VERSION.SDK_INT > 8){
			df.setRoundingMode(RoundingMode.HALF_DOWN);
		}

		Float scaleFloat = new Float(df.format(scale));

		// HALF_DOWN turns the 0.75 example into 0.7, giving a title of 86 * 0.7 = 60.2 px; a
		// 1600-pixel side gives 1.1, which is capped to 1.0 so text never grows past its base
		// size.
		if(scaleFloat>1.0f){
			scale = 1.0f;
		}else{
			scale = scaleFloat;
		}

		// Base sizes in pixels at the 1440 reference, multiplied by scale before use.
		float permissionLayoutTopTitleSize = 86;
		float permissionLayoutTopSubTitleSize = 60;
		float confirmButtonSize = 80;

		this.permissionLayoutTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutTopTitleSize*scale);
		// Uppercasing with Locale.US keeps the result independent of the current default locale's
		// casing rules.
		this.permissionLayoutTopTitle.setText(activity.getString(context.getResources().getIdentifier("hive_permission_ui_title", "string", context.getPackageName())).toUpperCase(Locale.US));
		this.permissionLayoutTopTitle.setGravity(gravity);

		this.permissionLayoutButtonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, confirmButtonSize*scale);
		this.permissionLayoutButtonOK.setText(activity.getString(context.getResources().getIdentifier("hive_permission_ui_ok", "string", context.getPackageName())).toUpperCase(Locale.US));
		this.permissionLayoutButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				finish();
			}
		});

		// On the first call the list is still empty, so this only has effect when resetUI runs
		// again.
		if(textViewArr != null){
			for(LinearLayout ll: textViewArr){
				ll.removeAllViews();
			}
			textViewArr.clear();
			permissionLayoutContentView.removeAllViews();
		}

		int permissionListsize = permissionList.size();
		for (int i = 0; i < permissionListsize; i++) {
			// Skips any group whose title or description resolves to an empty string;
			// getContentsStr returns "" for groups it does not know.
			if(TextUtils.isEmpty(getContentsStr(permissionList.get(i), 0)) || TextUtils.isEmpty(getContentsStr(permissionList.get(i), 1)))continue;

			LinearLayout linearLayoutAdd = new LinearLayout(activity);
			linearLayoutAdd.setOrientation(LinearLayout.VERTICAL);
			linearLayoutAdd.setGravity(gravity);

			// Row titles use 60 px in landscape and 80 px in portrait, both before scaling;
			// descriptions always use 60 px.
			float permissionLayoutAddTitleSize = (isLandscape)?permissionLayoutTopSubTitleSize:80;
			float permissionLayoutAddContentSize = permissionLayoutTopSubTitleSize;

			TextView addTitleText = new TextView(activity);
			addTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutAddTitleSize*scale);
			addTitleText.setTextColor(Color.parseColor("#222222"));
			addTitleText.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addTitleText.setLayoutParams(viewParams);
			addTitleText.setText(getContentsStr(permissionList.get(i), 0));

			LinearLayout addMarginLayout = new LinearLayout(activity);
			// Gap between a row's title and description, for example 1920 * 0.023 = 44 px in
			// portrait.
			int tempHeight = (isLandscape)?(int)(screenHeight*0.021):(int)(screenHeight*0.023);
			LinearLayout.LayoutParams addMarginLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,tempHeight);
			addMarginLayout.setLayoutParams(addMarginLayoutParams);

			TextView addContentText = new TextView(activity);
			addContentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutAddContentSize*scale);
			addContentText.setTextColor(Color.parseColor("#222222"));
			addContentText.setTypeface(null, Typeface.ITALIC);
			LinearLayout.LayoutParams addViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			addContentText.setLayoutParams(addViewParams);
			addContentText.setText(getContentsStr(permissionList.get(i), 1));

			addTitleText.setGravity(gravity);
			addContentText.setGravity(gravity);

			linearLayoutAdd.addView(addTitleText);
			linearLayoutAdd.addView(addMarginLayout);
			linearLayoutAdd.addView(addContentText);

			// The trailing gap is decided by position in permissionList, not by how many rows were
			// actually added, so it is skipped only for the final list entry.
			if(i < permissionListsize - 1){
				LinearLayout descMarginLayout = new LinearLayout(activity);
				int tempHeight2 = (isLandscape)?(int)(screenHeight*0.042):(int)(screenHeight*0.063);
				LinearLayout.LayoutParams descMarginLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,tempHeight2);
				descMarginLayout.setLayoutParams(descMarginLayoutParams);
				linearLayoutAdd.addView(descMarginLayout);
			}

			textViewArr.add(linearLayoutAdd);
			permissionLayoutContentView.addView(linearLayoutAdd);
		}

		// Runs once after the next layout pass, when measured sizes are known; each resetUI call
		// registers a new one.
		permissionLayoutButtonOK.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override 
					public void onGlobalLayout() { 
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
							// Removing the listener first stops the text resize below, which
							// triggers another layout, from running this again.
							permissionLayoutButtonOK.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}else{
							// pre-API 16 name of the same call
							permissionLayoutButtonOK.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}

						int measuredHeight = permissionLayoutTopTitle.getMeasuredHeight();
						int measuredbottomHeight = permissionLayoutButtonOK.getMeasuredHeight();

						// shrink text that does not fit into the measured height
						if(measuredHeight < (permissionLayoutTopTitle.getLineHeight() * permissionLayoutTopTitle.getLineCount())){
							// Scales text by the fraction that fits; for example, a measured
							// height of 100 px with 2 lines of 60 px gives 100 / 120 = 0.83, so
							// 60.2 px text becomes about 50 px.
							float temp = (1.0f*measuredHeight)/(1.0f*permissionLayoutTopTitle.getLineHeight() * permissionLayoutTopTitle.getLineCount());
							permissionLayoutTopTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutTopTitle.getTextSize()*temp);
						}
						if(measuredbottomHeight < (permissionLayoutButtonOK.getLineHeight() * permissionLayoutButtonOK.getLineCount())){
							float temp = (1.0f*measuredbottomHeight)/(1.0f*permissionLayoutButtonOK.getLineHeight() * permissionLayoutButtonOK.getLineCount());
							permissionLayoutButtonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, permissionLayoutButtonOK.getTextSize()*temp);
						}
					} 
				}); 
	}

	/**
	 * Copies the current configuration, sets its locale from the code and applies it to the
	 * application resources. It does not change the stored language or rebuild the rows, and a
	 * null code throws in the string switch.
	 */
	public void setLanguage(String language) {
		Resources standardResources = context.getResources();
		DisplayMetrics metrics = standardResources.getDisplayMetrics();
		Configuration conf = new Configuration(standardResources.getConfiguration());

		switch (language)
		{
		case "zh-hans":
			conf.locale = Locale.SIMPLIFIED_CHINESE;
			break;
		case "zh-hant":
			conf.locale = Locale.TRADITIONAL_CHINESE;
			break;
		default:
			conf.locale = new Locale(language);
			break;
		}

		context.getResources().updateConfiguration(conf, metrics);
	}

	@SuppressWarnings("deprecation")
	private void checkPermissionGroup(Context context) {
		PackageManager packageManager = activity.getPackageManager();
		permissionList = new ArrayList<String>();

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_PERMISSIONS);
			String[] cStrings = packageInfo.requestedPermissions;
			// A null requestedPermissions array, as when the app requests none, fails here and
			// lands in the outer catch, leaving the list empty.
			int strLength = cStrings.length;
			for (int i = 0;i < strLength;i++)
			{
				String permission = cStrings[i];
				PermissionGroupInfo groupInfo;
				// A failure for one permission is caught inside the loop, so the remaining
				// permissions are still checked.
				try {
					PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
					groupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, 0);

					if(null != groupInfo)
					{
						if(groupInfo.name.equals("android.permission-group.PHONE"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.STORAGE"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.CONTACTS"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.MICROPHONE"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.LOCATION"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.CAMERA"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.CALENDAR"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.SMS"))
							permissionList.add(groupInfo.name);
						else if(groupInfo.name.equals("android.permission-group.SENSORS"))
							permissionList.add(groupInfo.name);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Several permissions can share a group, such as fine and coarse location, so duplicates
		// collapse to one row; the list order afterwards follows the set.
		HashSet<String> set = new HashSet<>(permissionList);
		permissionList.clear();
		permissionList.addAll(set);
	}

	/**
	 * Returns the title for arrPos 0 and the description for arrPos 1. Both are empty for an
	 * unmatched group, and any other index throws IndexOutOfBoundsException. Every call resolves
	 * both strings again.
	 */
	private String getContentsStr(String permissionGroup,int arrPos){
		ArrayList<String> tempArrList = new ArrayList<String>();
		String permissionTitle = "";
		String permissionContent = "";

		switch(permissionGroup)
		{
		case "android.permission-group.PHONE":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_phone_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_phone_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.STORAGE":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_storage_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_storage_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.CONTACTS":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_contacts_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_contacts_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.MICROPHONE":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_microphone_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_microphone_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.LOCATION":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_location_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_location_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.CAMERA":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_camera_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_camera_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.CALENDAR":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_calendar_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_calendar_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.SMS":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_sms_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_sms_desc", "string", context.getPackageName()));
			break;
		case "android.permission-group.SENSORS":
			permissionTitle = activity.getString(context.getResources().getIdentifier("hive_permission_sensors_title", "string", context.getPackageName()));
			permissionContent = activity.getString(context.getResources().getIdentifier("hive_permission_sensors_desc", "string", context.getPackageName()));
			break;	
		}
		tempArrList.add(permissionTitle);
		tempArrList.add(permissionContent);

		return tempArrList.get(arrPos);
	}
	
	public void release(){
		// rootView is this view, so this empties the panel without detaching it from the activity.
		if(rootView != null)rootView.removeAllViews();
	}
	
	public void onBackKeyDown(){
		// Back behaves exactly like the OK button.
		finish();
	}
}
