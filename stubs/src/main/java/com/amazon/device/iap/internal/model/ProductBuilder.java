// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): builds a Product; Kotlin callers set its fields as properties.
package com.amazon.device.iap.internal.model;

import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

public class ProductBuilder {
    private String sku;
    private ProductType productType;
    private String price;
    private String title;
    private String description;
    private String smallIconUrl;
    private int coinsRewardAmount;

    public String getSku() { return sku; }

    public void setSku(String sku) { this.sku = sku; }

    public ProductType getProductType() { return productType; }

    public void setProductType(ProductType productType) { this.productType = productType; }

    public String getPrice() { return price; }

    public void setPrice(String price) { this.price = price; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getSmallIconUrl() { return smallIconUrl; }

    public void setSmallIconUrl(String smallIconUrl) { this.smallIconUrl = smallIconUrl; }

    public int getCoinsRewardAmount() { return coinsRewardAmount; }

    public void setCoinsRewardAmount(int coinsRewardAmount) { this.coinsRewardAmount = coinsRewardAmount; }

    public Product build() {
        CoinsReward reward = coinsRewardAmount > 0 ? new CoinsReward(coinsRewardAmount) : null;
        return new Product(sku, productType, price, title, description, smallIconUrl, reward);
    }
}
