/*
 * Reads the WeChat app id and payment key from the app's string resources and hands any non-empty
 * value to IAPV4. It also reports the SDK module version. setWechatPay drives the flow: each
 * getter looks up a named string resource through the most recent activity, and each setter
 * forwards the value only when it is non-empty. A missing activity or resource yields null, and
 * IAPV4 is then not called for that value.
 */
package com.daldavel.module.inappv4;

import android.app.Activity;
import android.text.TextUtils;

import com.prilerex.hivecore.Logger;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.configuration.ConfigurationImpl;

class InAppV4Util {

    private static InAppV4Util instance;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static InAppV4Util getInstance() {
        if (instance == null) {
            instance = new InAppV4Util();
        }

        return instance;
    }

    public InAppV4Util() {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp Constructor");
    }

    /**
     * The recent activity is read separately for each lookup, so the two values can come from
     * different activities if the recent one changes in between.
     */
    public void setWechatPay() {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPay");

        String wechatAppId = getWechatAppId(HiveActivity.INSTANCE.getRecentActivity());
        setWechatAppId(wechatAppId);

        String wechatPaymentKey = getWechatPaymentKey(HiveActivity.INSTANCE.getRecentActivity());
        setWechatPaymentKey(wechatPaymentKey);
    }

    private void setWechatAppId(String wechatAppId) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId");

        // Null and empty values are only logged, and IAPV4 is left untouched for them.
        if (!TextUtils.isEmpty(wechatAppId)) {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId : " + wechatAppId);
            IAPV4.INSTANCE.setWechatAppId(wechatAppId);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatAppId, setWechatAppId is empty ");
        }
    }

    private void setWechatPaymentKey(String wechatPaymentKey) {
        Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey");

        if (!TextUtils.isEmpty(wechatPaymentKey)) {
            // Only the fact that a key is set is logged, not the key itself, unlike the app id
            // above.
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is set");
            IAPV4.INSTANCE.setWechatPaymentKey(wechatPaymentKey);
        } else {
            Logger.INSTANCE.d("[IAPV4 InAppV4Util] InApp setWechatPaymentKey, wechatPaymentKey is empty ");
        }
    }

    private String getWechatAppId(Activity activity) {
        if (activity != null) {
            try {
                // The resource is found by name at runtime. If "wechat_appid" is not defined,
                // getIdentifier returns 0 and getString throws, which the catch turns into a null
                // result.
                return activity.getApplicationContext().getString(
                        activity.getApplicationContext().getResources().getIdentifier(
                                "wechat_appid", "string", activity.getApplicationContext().getPackageName()));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    private String getWechatPaymentKey(Activity activity) {
        if (activity != null) {
            try {
                // Same lookup as getWechatAppId, for the "wechat_key" string resource.
                return activity.getApplicationContext().getString(
                        activity.getApplicationContext().getResources().getIdentifier(
                                "wechat_key", "string", activity.getApplicationContext().getPackageName()));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public String getSdkVersion() {
        // Returns the version held by ConfigurationImpl, not the constants declared in
        // InAppV4Const.
        return ConfigurationImpl.INSTANCE.getModuleVersion();
    }
}
