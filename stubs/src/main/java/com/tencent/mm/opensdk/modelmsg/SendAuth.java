// Stand-in for the WeChat Open SDK's com.tencent.mm.opensdk.modelmsg.SendAuth (sign-in request and answer).
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {}

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public boolean checkArgs() { return scope != null && !scope.isEmpty(); }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}
