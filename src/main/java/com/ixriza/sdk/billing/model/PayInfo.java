/*
 * Holds one purchase order as the game hands it in: the product and its type, the game's order
 * number, goods and paid amounts and currencies, the player's zone, server, uid and role, and
 * free-form business and extension text. Plain getters and setters carry every field. isValid
 * gates an order on its two keys, and empty hands out one shared blank instance.
 */
package com.ixriza.sdk.billing.model;

import android.text.TextUtils;

import java.util.List;

/**
 * The game's order. productType: 0 one-time product, 1 subscription.
 */
public class PayInfo {
    /**
     * Gson skips static fields, so EMPTY never appears in the JSON of a cached order.
     */
    private static final PayInfo EMPTY = new PayInfo();
    /**
     * BillingRepository writes and reads these fields by name through Gson, so renaming one loses
     * that value for orders already saved.
     */
    private int payChannel;
    private String productId;
    /**
     * 0 for a one-time product, 1 for a subscription; any other value is kept exactly as given.
     */
    private int productType;
    private String gameOrderSn;
    private String goodsId;
    private String goodsCurrency;
    private int goodsQuantity;
    private String goodsAmount;
    private int productQuantity;
    /**
     * Amounts are kept as text, so no rounding or parsing happens in this class.
     */
    private String paidAmount;
    private String paidCurrency;
    private long orderCreated;
    private String bizInfo;
    private String curUser;
    private String extensionInfo;
    /**
     * The setter keeps the caller's list object itself, so later changes to that list show up in
     * the order.
     */
    private List<String> pricingList;
    private String zoneId;
    private String serverId;
    private String gameUid;
    private String roleId;

    /**
     * One shared instance, compared by identity.
     */
    public static PayInfo empty() {
        // Callers test for it with ==. Its fields are null or zero, so isValid is false for it.
        // Its setters are public, so a change to it is seen by every caller.
        return EMPTY;
    }

    /**
     * An order cannot go without its product id and the game's order number.
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and "" alike, so either missing key makes the order
        // invalid. No other field is checked.
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(gameOrderSn);
    }

    public int getPayChannel() {
        return payChannel;
    }

    public void setPayChannel(int payChannel) {
        this.payChannel = payChannel;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public String getGameOrderSn() {
        return gameOrderSn;
    }

    public void setGameOrderSn(String gameOrderSn) {
        this.gameOrderSn = gameOrderSn;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsCurrency() {
        return goodsCurrency;
    }

    public void setGoodsCurrency(String goodsCurrency) {
        this.goodsCurrency = goodsCurrency;
    }

    public int getGoodsQuantity() {
        return goodsQuantity;
    }

    public void setGoodsQuantity(int goodsQuantity) {
        this.goodsQuantity = goodsQuantity;
    }

    public String getGoodsAmount() {
        return goodsAmount;
    }

    public void setGoodsAmount(String goodsAmount) {
        this.goodsAmount = goodsAmount;
    }

    public int getProductQuantity() {
        return productQuantity;
    }

    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(String paidAmount) {
        this.paidAmount = paidAmount;
    }

    public String getPaidCurrency() {
        return paidCurrency;
    }

    public void setPaidCurrency(String paidCurrency) {
        this.paidCurrency = paidCurrency;
    }

    public long getOrderCreated() {
        return orderCreated;
    }

    public void setOrderCreated(long orderCreated) {
        this.orderCreated = orderCreated;
    }

    public String getBizInfo() {
        return bizInfo;
    }

    public void setBizInfo(String bizInfo) {
        this.bizInfo = bizInfo;
    }

    public String getCurUser() {
        return curUser;
    }

    public void setCurUser(String curUser) {
        this.curUser = curUser;
    }

    public String getExtensionInfo() {
        return extensionInfo;
    }

    public void setExtensionInfo(String extensionInfo) {
        this.extensionInfo = extensionInfo;
    }

    public List<String> getPricingList() {
        return pricingList;
    }

    public void setPricingList(List<String> pricingList) {
        this.pricingList = pricingList;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getGameUid() {
        return gameUid;
    }

    public void setGameUid(String gameUid) {
        this.gameUid = gameUid;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
