// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.modelbase.BaseResp: the WeChat app's answer.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /**
     * Only two codes here; the WeChat SDK also defines others, such as ERR_AUTH_DENIED.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;
}
