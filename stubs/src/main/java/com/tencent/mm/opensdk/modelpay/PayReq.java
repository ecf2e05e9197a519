// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.modelpay.PayReq.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign;

    @Override
    public boolean checkArgs() {
        for (String s : new String[] {appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign}) {
            if (s == null || s.isEmpty()) return false;
        }
        return true;
    }
}
