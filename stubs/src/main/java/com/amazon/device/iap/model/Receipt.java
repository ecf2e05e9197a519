// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): the receipt of one purchase.
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    private final Date cancelDate;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, Date cancelDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.cancelDate = cancelDate;
    }

    public String getReceiptId() { return receiptId; }

    public String getSku() { return sku; }

    public ProductType getProductType() { return productType; }

    public Date getPurchaseDate() { return purchaseDate; }

    public Date getCancelDate() { return cancelDate; }

    public boolean isCanceled() { return cancelDate != null; }

    @Override
    public String toString() { return "Receipt{receiptId=" + receiptId + ", sku=" + sku + ", productType=" + productType + "}"; }
}
