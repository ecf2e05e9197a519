// Stand-in for the vivo Union SDK (not served here): what payV2 is asked to sell.
package com.vivo.unionsdk.open;

public class VivoPayInfo {
    String appId, cpOrderNo, productName, productDesc, orderAmount, notifyUrl, extInfo, vivoSignature, extUid;

    private VivoPayInfo() {}

    @Override
    public String toString() {
        return "VivoPayInfo{appId=" + appId + ", cpOrderNo=" + cpOrderNo + ", productName=" + productName
                + ", orderAmount=" + orderAmount + "}";
    }

    public static class Builder {
        private final VivoPayInfo info = new VivoPayInfo();

        public Builder setAppId(String v) { info.appId = v; return this; }

        public Builder setCpOrderNo(String v) { info.cpOrderNo = v; return this; }

        public Builder setProductName(String v) { info.productName = v; return this; }

        public Builder setProductDesc(String v) { info.productDesc = v; return this; }

        public Builder setOrderAmount(String v) { info.orderAmount = v; return this; }

        public Builder setNotifyUrl(String v) { info.notifyUrl = v; return this; }

        public Builder setExtInfo(String v) { info.extInfo = v; return this; }

        public Builder setVivoSignature(String v) { info.vivoSignature = v; return this; }

        public Builder setExtUid(String v) { info.extUid = v; return this; }

        public VivoPayInfo build() { return info; }
    }
}
