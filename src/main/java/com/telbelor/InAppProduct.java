/*
 * A product as the store describes it; getInAppPurchases fills it and purchaseProduct reads it.
 */
package com.telbelor;

public class InAppProduct {
    public String productId;
    public String storeName;
    public String storeDescription;
    public String price;
    public boolean isSubscription;
    public int priceAmountMicros;
    public String currencyIsoCode;

    public String getSku() {
        return productId;
    }

    public String getType() {
        return isSubscription ? "subs" : "inapp";
    }
}
