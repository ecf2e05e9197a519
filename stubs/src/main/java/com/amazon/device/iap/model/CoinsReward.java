// Stand-in for the Amazon Appstore SDK (IAP 2.x; not served here): the Amazon Coins a product rewards.
package com.amazon.device.iap.model;

public final class CoinsReward {
    private final int amount;

    public CoinsReward(int amount) { this.amount = amount; }

    public int getAmount() { return amount; }
}
