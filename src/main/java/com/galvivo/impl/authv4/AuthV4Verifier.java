/*
 * Detects whether the app version or the device's environment differs from values saved in
 * Property, and saves the current values as the new baseline. checkDownload compares the app
 * version with one of two saved keys, and saveCheckDownloadResult stores it. checkDeviceChanged
 * reads every device value into the static fields and compares each one with its
 * "authv4.devicecheck_" key. saveDeviceInfo writes those same fields back on a background thread.
 * The getters only expose what the latest check cached, so they return null until
 * checkDeviceChanged (or checkDownload, for the version) has run.
 */
package com.galvivo.impl.authv4;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.auth.AuthVerifier;

/**
 * All state is static, so every caller in the process shares one cached snapshot of device values.
 */
public class AuthV4Verifier
{
	/**
	 * Read by saveCheckDownloadResult to decide whether to recompute the version first; nothing
	 * shown here sets it to true.
	 */
	private static boolean isCheckDownloadExecuted = false;
	/**
	 * Set by checkDeviceChanged so that saveDeviceInfo collects device values only when no check
	 * has filled the fields yet.
	 */
	private static boolean isCheckDeviceChangedExecuted = false;

	// 각각의 디바이스 정보를 저장하기위한 전역 변수

	// 서버 존
	private static String zone;
	// "did"
	private static String did;
	// "앱 버전"
	private static String curVersion;
	// "국가 코드"
	private static String country;
	// "디바이스 기기 언어(시스템 설정)"
	private static String language;
	// "게임에서 사용중인 언어(인게임 변경)"
	private static String gameLanguage;
	// "디바이스 기기 모델명"
	private static String deviceModel;
	// "디바이스 OS 버전"
	private static String osVersion;
	// "디바이스 OS API 버전"
	private static String osApiLevel;
	// "디바이스 Root/JailBreak 여부"
	private static String isRooting;
	// "구글 AdvertisingId(Android Only)"
	private static String advertisingId;
	// "디바이스 ID"
	private static String deviceId;
	// "디바이스 고유ID"
	private static String androidId;
	// "전화번호 SIM(Android Only)"
	private static String mdn;
	// "가상머신(에뮬레이터)로 플레이 하는가"
	private static String emulator;

	/**
	 * 인증 세션을 시작한다.
	 */
	public static void startSession()
	{
		AuthVerifier.getInstance().startSession(true);
	}

	/**
	 * 업데이트 여부를 체크한다.
	 * 
	 * @param isPrepare
	 *            : true면 "authv4.prepare_download_check_app_ver", 아니면 "authv4.download_check_app_ver" 와 비교
	 * @return 업데이트 됬으면 true, 아니면 false
	 */
	public static boolean checkDownload(boolean isPrepare)
	{
		Logger.i(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: " + isPrepare);

		// Stays false when the trimmed comparison throws (for example, a null curVersion), because
		// the catch leaves it unchanged.
		boolean isUpdatedVersion = false;
		String propVersion = null;
		if (isPrepare)
			propVersion = Property.getInstance().getValue("authv4.prepare_download_check_app_ver");
		else
			propVersion = Property.getInstance().getValue("authv4.download_check_app_ver");
		curVersion = Android.getAppVersion(Configuration.getContext());
		// A missing saved version counts as an update, so a first launch with nothing stored
		// returns true. Trimming makes " 1.2.0" equal "1.2.0", giving false, while "1.2.0" against
		// "1.2.1" gives true.
		if (propVersion != null) {
			try {
				if (TextUtils.equals(propVersion.trim(), curVersion.trim())) {
					isUpdatedVersion = false;
				} else {
					isUpdatedVersion = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			isUpdatedVersion = true;
		}

		if (isUpdatedVersion)
			Logger.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. " + curVersion);
		else
			Logger.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is " + curVersion);

		return isUpdatedVersion;
	}

	/**
	 * 현재 앱 버전을 저장한다.
	 */
	public synchronized static boolean saveCheckDownloadResult(boolean isPrepare)
	{
		Logger.i(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: " + isPrepare);
		// Otherwise the stored value is whatever curVersion holds from the latest checkDownload or
		// checkDeviceChanged call, so one of those should run before this.
		if (isCheckDownloadExecuted)
			checkDownload(isPrepare);
		if (isPrepare)
			Property.getInstance().setValue("authv4.prepare_download_check_app_ver", curVersion);
		else
			Property.getInstance().setValue("authv4.download_check_app_ver", curVersion);
		// The result comes from writeProperties, so a failed write is reported to the caller even
		// though setValue already changed the in-memory value.
		return Property.getInstance().writeProperties();
	}

	/**
	 * DEVICE_CHECK로 전송될 디바이스 관련 정보의 변경 여부를 체크한다.
	 * 
	 * @return 디바이스 관련 정보 중 업데이트된 것이 하나라도 있으면 true, 아니면 false
	 */
	public synchronized static boolean checkDeviceChanged()
	{
		Logger.i(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()");
		// Every comparison runs even after a match is found, so the result is true if any single
		// value differs.
		boolean isChanged = false;// 한개만 변경되어도 true가 된다.

		// 데이터 추출
		final Context context = Configuration.getContext();
		country = Android.getCountry();
		language = Android.getLanguage();
		gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
		deviceModel = Android.getDeviceModel();
		osVersion = Android.getOSVersion();
		osApiLevel = String.valueOf(Android.getOSVersionCode());
		isRooting = String.valueOf(Android.isRooting());
		advertisingId = Android.getSyncAdvertisingID(context);
		deviceId = Android.getDeviceID(context);
		androidId = Android.getAndroidId(context);
		mdn = Android.getMobileDeviceNumber(context);
		// The cast requires Configuration.getContext() to be an Activity here; any other Context
		// throws ClassCastException.
		emulator = Android.isEmulator((Activity) context);
		zone = Configuration.getZone().name();

		did = Property.getInstance().getValue("authv4.did");

		// 앱 버전
		curVersion = Android.getAppVersion(Configuration.getContext());

		// Set before the comparisons so that saveDeviceInfo treats the fields as filled even if a
		// later step throws.
		isCheckDeviceChangedExecuted = true;

		// 데이터 비교
		String savedCountry = Property.getInstance().getValue("authv4.devicecheck_country");
		String savedLanguage = Property.getInstance().getValue("authv4.devicecheck_language");
		String savedGameLanguage = Property.getInstance().getValue("authv4.devicecheck_game_language");
		String savedDeviceModel = Property.getInstance().getValue("authv4.devicecheck_device_model");
		String savedOsVersion = Property.getInstance().getValue("authv4.devicecheck_os_version");
		String savedOsApiLevel = Property.getInstance().getValue("authv4.devicecheck_os_api_level");
		String savedIsRooting = Property.getInstance().getValue("authv4.devicecheck_is_rooting");
		String savedAdvertisingId = Property.getInstance().getValue("authv4.devicecheck_advertising_id");
		String savedDeviceId = Property.getInstance().getValue("authv4.devicecheck_device_id");
		String savedAndroidId = Property.getInstance().getValue("authv4.devicecheck_android_id");
		String savedMdn = Property.getInstance().getValue("authv4.devicecheck_mdn");
		String savedEmulator = Property.getInstance().getValue("authv4.devicecheck_emulator");

		String savedZone = Property.getInstance().getValue("authv4.devicecheck_zone");
		String savedDid = Property.getInstance().getValue("authv4.devicecheck_did");
		String savedAppVersion = Property.getInstance().getValue("authv4.devicecheck_app_version");

		// Also compares the version with "authv4.download_check_app_ver", which saveDeviceInfo
		// does not write. The result stays true after saving device info until
		// saveCheckDownloadResult(false) stores the version.
		if (checkDownload(false))
			isChanged = true;
		// Saved keys absent on first run read as null, and isEquals treats null like "". So an
		// empty current value matches, but a value such as "KR" against nothing saved counts as a
		// change.
		if (!isEquals(country, savedCountry))
			isChanged = true;
		if (!isEquals(language, savedLanguage))
			isChanged = true;
		if (!isEquals(gameLanguage, savedGameLanguage))
			isChanged = true;
		if (!isEquals(deviceModel, savedDeviceModel))
			isChanged = true;
		if (!isEquals(osVersion, savedOsVersion))
			isChanged = true;
		if (!isEquals(osApiLevel, savedOsApiLevel))
			isChanged = true;
		if (!isEquals(isRooting, savedIsRooting))
			isChanged = true;

		if (!isEquals(advertisingId, savedAdvertisingId))
			isChanged = true;

		if (!isEquals(deviceId, savedDeviceId))
			isChanged = true;
		if (!isEquals(androidId, savedAndroidId))
			isChanged = true;
		if (!isEquals(mdn, savedMdn))
			isChanged = true;
		if (!isEquals(emulator, savedEmulator))
			isChanged = true;
		if (!isEquals(zone, savedZone))
			isChanged = true;
		if (!isEquals(did, savedDid))
			isChanged = true;

		// 어플리케이션 업뎃시에 변화됨.
		if (!isEquals(curVersion, savedAppVersion))
			isChanged = true;

		Logger.i(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : " + isChanged);
		return isChanged;
	}

	/**
	 * Returns as soon as the thread starts, so the properties are not written yet when this
	 * returns. The synchronized lock covers only starting the thread; checkDeviceChanged takes its
	 * own lock inside run.
	 */
	public synchronized static void saveDeviceInfo()
	{
		Logger.i(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()");
		new Thread(
			new Runnable() {
				public void run() {
					// 디바이스 정보를 아직 수집하지 않았으면 먼저 수집한다.
					if (!isCheckDeviceChangedExecuted) checkDeviceChanged();

					// These keys are the ones checkDeviceChanged reads, so the next check compares
					// against this snapshot. The null fields are passed as they are.
					Property.getInstance().setValue("authv4.devicecheck_country", country);
					Property.getInstance().setValue("authv4.devicecheck_language", language);
					Property.getInstance().setValue("authv4.devicecheck_game_language", gameLanguage);
					Property.getInstance().setValue("authv4.devicecheck_device_model", deviceModel);
					Property.getInstance().setValue("authv4.devicecheck_os_version", osVersion);
					Property.getInstance().setValue("authv4.devicecheck_os_api_level", osApiLevel);
					Property.getInstance().setValue("authv4.devicecheck_is_rooting", isRooting);
					Property.getInstance().setValue("authv4.devicecheck_advertising_id", advertisingId);
					Property.getInstance().setValue("authv4.devicecheck_device_id", deviceId);
					Property.getInstance().setValue("authv4.devicecheck_android_id", androidId);
					Property.getInstance().setValue("authv4.devicecheck_mdn", mdn);
					Property.getInstance().setValue("authv4.devicecheck_emulator", emulator);
					Property.getInstance().setValue("authv4.devicecheck_did", did);
					Property.getInstance().setValue("authv4.devicecheck_zone", zone);
					Property.getInstance().setValue("authv4.devicecheck_app_version", curVersion);

					Property.getInstance().writeProperties();
				}
			}).start();
	}

	/**
	 * Like every getter here, this returns the value cached by the last check rather than reading
	 * the device again.
	 */
	public static String getCurVersion() {
		return curVersion;
	}

	public static String getCountry() {
		return country;
	}

	public static String getLanguage() {
		return language;
	}

	public static String getGameLanguage() {
		return gameLanguage;
	}

	public static String getDeviceModel() {
		return deviceModel;
	}

	public static String getOsVersion() {
		return osVersion;
	}

	public static String getOsApiLevel() {
		return osApiLevel;
	}

	public static String getIsRooting() {
		return isRooting;
	}

	public static String getAdvertisingId() {
		return advertisingId;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getAndroidId() {
		return androidId;
	}

	public static String getMdn() {
		return mdn;
	}

	public static String getEmulator() {
		return emulator;
	}

	// null과 빈 문자열은 같은 값으로 취급한다.
	private static boolean isEquals(String arg1, String arg2) {
		// Normalising both sides to "" makes null versus "" equal, while "en" versus null stays
		// unequal because only the empty side is replaced.
		if (TextUtils.isEmpty(arg1)) arg1 = "";
		if (TextUtils.isEmpty(arg2)) arg2 = "";
		return TextUtils.equals(arg1, arg2);
	}

	/**
	 * Holds the enum name of Configuration.getZone() as read during the last checkDeviceChanged.
	 */
	public static String getZone() {
		return zone;
	}

	/**
	 * Holds the "authv4.did" property as read during the last checkDeviceChanged, not a value
	 * computed here.
	 */
	public static String getDid() {
		return did;
	}
}
