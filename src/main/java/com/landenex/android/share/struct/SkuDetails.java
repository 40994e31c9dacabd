/*
 * Plain data holder for one purchasable product: identifiers, title and description, display
 * prices with numeric amounts and currency, and trial, introductory and subscription period
 * fields. It has no logic beyond toString, which prints every field for logging.
 */
package com.landenex.android.share.struct;

public class SkuDetails {
    public String description;
    public String freeTrialPeriod;
    public String iconUrl;
    public String introductoryPrice;
    public long introductoryPriceAmountMicros;
    public int introductoryPriceCycles;
    public String introductoryPricePeriod;
    public String originalPrice;
    public long originalPriceAmountMicros;
    public String price;
    /**
     * Numeric amounts are kept as long values beside their string forms; they are separate fields,
     * and nothing in this class derives one from the other.
     */
    public long priceAmountMicros;
    public String priceCurrencyCode;
    public String sku;
    public String subscriptionPeriod;
    public String title;
    public String type;
    public String name;
    public String productId;


    @Override
    public String toString() {
        // String fields print quoted, so a null shows as 'null', while numeric fields print bare,
        // and an unset one shows as 0.
        return "SkuDetails{" +
                "description='" + description + '\'' +
                ", freeTrialPeriod='" + freeTrialPeriod + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", introductoryPrice='" + introductoryPrice + '\'' +
                ", introductoryPriceAmountMicros=" + introductoryPriceAmountMicros +
                ", introductoryPriceCycles=" + introductoryPriceCycles +
                ", introductoryPricePeriod='" + introductoryPricePeriod + '\'' +
                ", originalPrice='" + originalPrice + '\'' +
                ", originalPriceAmountMicros=" + originalPriceAmountMicros +
                ", price='" + price + '\'' +
                ", priceAmountMicros=" + priceAmountMicros +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", sku='" + sku + '\'' +
                ", subscriptionPeriod='" + subscriptionPeriod + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", productId='" + productId + '\'' +
                '}';
    }
}
