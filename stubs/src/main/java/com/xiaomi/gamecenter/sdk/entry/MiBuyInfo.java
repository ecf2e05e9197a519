// Stand-in for the Xiaomi game center SDK (not served here): what miUniPay is asked to sell; Kotlin callers set it as properties.
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    private String productCode;
    private int count;
    private String cpOrderId;

    public String getProductCode() { return productCode; }

    public void setProductCode(String productCode) { this.productCode = productCode; }

    public int getCount() { return count; }

    public void setCount(int count) { this.count = count; }

    public String getCpOrderId() { return cpOrderId; }

    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }
}
