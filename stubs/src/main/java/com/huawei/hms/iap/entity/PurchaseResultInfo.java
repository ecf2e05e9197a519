// Stand-in for the Huawei HMS IAP SDK (not served here): one purchase as the store reports it, its purchase data
// (JSON: orderId, productId, purchaseToken, kind, developerPayload) and the store's signature of it.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    private final int returnCode;
    private final String inAppPurchaseData;
    private final String inAppDataSignature;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData, String inAppDataSignature) {
        this.returnCode = returnCode;
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppDataSignature = inAppDataSignature;
    }

    public int getReturnCode() { return returnCode; }

    public String getInAppPurchaseData() { return inAppPurchaseData; }

    public String getInAppDataSignature() { return inAppDataSignature; }
}
