// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.openapi.WXAPIFactory. The WeChat app is not installed
// unless a test's own call to setTestAppInstalled(true) installs it; the user then cancels each sign-in or
// payment, and the app's answer arrives at the next handleIntent (as through the app's WeChat entry activity).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static boolean testAppInstalled;

    private WXAPIFactory() {}

    /** Test hook: whether the WeChat app is installed (default: not). */
    public static void setTestAppInstalled(boolean installed) { testAppInstalled = installed; }

    public static IWXAPI createWXAPI(Context context, String appId) { return createWXAPI(context, appId, true); }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registeredAppId = appId;
            private BaseResp pending;

            @Override public boolean registerApp(String id) {
                registeredAppId = id;
                return testAppInstalled && id != null && !id.isEmpty();
            }

            // The intent is never read here: any intent delivers the pending answer, while the
            // WeChat SDK reads the answer from the intent.
            @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp = pending;
                pending = null;
                if (resp == null) return false;
                handler.onResp(resp);
                return true;
            }

            @Override public boolean sendReq(BaseReq req) {
                if (!testAppInstalled || registeredAppId == null || !req.checkArgs()) return false;
                BaseResp resp;
                if (req instanceof SendAuth.Req) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.state = ((SendAuth.Req) req).state;
                    resp = auth;
                } else if (req instanceof PayReq) {
                    resp = new PayResp();
                } else {
                    return false;
                }
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                pending = resp;
                return true;
            }

            @Override public boolean isWXAppInstalled() { return testAppInstalled; }
            @Override public boolean isWXAppSupportAPI() { return testAppInstalled; }
            @Override public int getWXAppSupportAPI() { return testAppInstalled ? Build.PAY_SUPPORTED_SDK_INT : 0; }
        };
    }
}
