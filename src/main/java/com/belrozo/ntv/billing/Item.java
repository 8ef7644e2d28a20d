/*
 * Builds an owned purchase from Play's purchase data JSON. The constructor reads productId,
 * orderId, purchaseToken and autoRenewing from it, and keeps the raw data and signature as given.
 */
package com.belrozo.ntv.billing;

import com.belrozo.ntv.util2.JsonUtils;
import com.google.gson.JsonObject;

/**
 * An owned purchase, read from Play's purchase data JSON. ItemRegistry keys it by SKU.
 */
public class Item {
    private final String type;
    private final String sku;
    private final String orderId;
    /**
     * Package-private; IabHelper.consume sends it to Play.
     */
    final String token;
    private final String purchaseData;
    private final String signature;
    boolean autoRenewing;

    Item(String type, String purchaseData, String signature) {
        JsonObject json = JsonUtils.parseObject(purchaseData);
        this.type = type;
        this.sku = JsonUtils.getString(json, "productId");
        this.orderId = JsonUtils.getString(json, "orderId");
        this.token = JsonUtils.getString(json, "purchaseToken");
        // Only the exact string "true" from JsonUtils.getString sets this; any other value leaves
        // it false.
        this.autoRenewing = "true".equals(JsonUtils.getString(json, "autoRenewing"));
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Returns the same value as getSku.
     */
    public String getKey() {
        return sku;
    }

    /** "inapp" or "subs". */
    public String getType() {
        return type;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getDataSignature() {
        return signature;
    }

    /**
     * Play's orderId serves as the transaction id.
     */
    public String getTransactionId() {
        return orderId;
    }

    @Override
    public String toString() {
        return "Item(type:" + type + "):" + purchaseData;
    }
}
