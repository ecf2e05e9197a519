// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): a product of the catalogue (built with internal.model.ProductBuilder).
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String price;
    private final String title;
    private final String description;
    private final String smallIconUrl;
    private final CoinsReward coinsReward;

    public Product(String sku, ProductType productType, String price, String title, String description,
                   String smallIconUrl, CoinsReward coinsReward) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
        this.smallIconUrl = smallIconUrl;
        this.coinsReward = coinsReward;
    }

    public String getSku() { return sku; }

    public ProductType getProductType() { return productType; }

    public String getPrice() { return price; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getSmallIconUrl() { return smallIconUrl; }

    public CoinsReward getCoinsReward() { return coinsReward; }

    @Override
    public String toString() {
        return "Product{sku=" + sku + ", productType=" + productType + ", price=" + price + ", title=" + title + "}";
    }
}
