// Stand-in for the Huawei HMS IAP SDK (not served here): a product of the Huawei AppGallery catalogue. The code
// reads one (and sets the id of a placeholder); the catalogue of the IapClient stand-in is filled by a test
// through the setters.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private String productId;
    private int priceType;
    private String price;
    private long microsPrice;
    private String originalLocalPrice;
    private long originalMicroPrice;
    private String currency;
    private String productName;
    private String productDesc;
    private String subPeriod;
    private String subSpecialPrice;
    private long subSpecialPriceMicros;
    private String subSpecialPeriod;
    private int subSpecialPeriodCycles;
    private String subFreeTrialPeriod;
    private String subGroupId;
    private String subGroupTitle;
    private int subProductLevel;

    public ProductInfo() {}

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public int getPriceType() { return priceType; }

    public void setPriceType(int priceType) { this.priceType = priceType; }

    public void setPrice(String price, long microsPrice, String currency) {
        this.price = price;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public void setProductName(String productName) { this.productName = productName; }

    public void setProductDesc(String productDesc) { this.productDesc = productDesc; }

    public String getPrice() { return price; }

    public long getMicrosPrice() { return microsPrice; }

    /**
     * Nothing sets the original price or the sub* fields, so they stay null or 0 here; the store
     * reports them for real products.
     */
    public String getOriginalLocalPrice() { return originalLocalPrice; }

    public long getOriginalMicroPrice() { return originalMicroPrice; }

    public String getCurrency() { return currency; }

    public String getProductName() { return productName; }

    public String getProductDesc() { return productDesc; }

    public String getSubPeriod() { return subPeriod; }

    public String getSubSpecialPrice() { return subSpecialPrice; }

    public long getSubSpecialPriceMicros() { return subSpecialPriceMicros; }

    public String getSubSpecialPeriod() { return subSpecialPeriod; }

    public int getSubSpecialPeriodCycles() { return subSpecialPeriodCycles; }

    public String getSubFreeTrialPeriod() { return subFreeTrialPeriod; }

    public String getSubGroupId() { return subGroupId; }

    public String getSubGroupTitle() { return subGroupTitle; }

    public int getSubProductLevel() { return subProductLevel; }
}
