/*
 * Describes one product for the game's product callback. All values are set once in the
 * constructor and are only read afterwards.
 */
package com.ixriza.sdk.billing.model;

/**
 * A product as the game shows it. type: 0 one-time product, 1 subscription.
 */
public class ProductInfo {
    private final String currency;
    private final String formattedPrice;
    /**
     * price is bare text such as "4.99", while formattedPrice carries the currency, as "EUR 4.99"
     * in the tests.
     */
    private final String price;
    private final String productId;
    private final String title;
    private final int type;

    public ProductInfo(String currency, String formattedPrice, String price, String productId, String title, int type) {
        this.currency = currency;
        this.formattedPrice = formattedPrice;
        this.price = price;
        this.productId = productId;
        this.title = title;
        this.type = type;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getPrice() {
        return price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
