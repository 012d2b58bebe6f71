/*
 * Parses the purchase JSON once, in the constructor, keeping the raw JSON and the signature as
 * they came for use as a receipt and reading out the product id and token.
 */
package com.raltevik.monetization.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the purchase JSON that the billing service returns, with its signature.
 */
public class Purchase {
    private final String _originalJson;
    private final String _signature;
    private final String _sku;
    private final String _token;

    public Purchase(String originalJson, String signature) throws JSONException {
        // Parsing happens first, so JSON that is malformed or lacks productId or purchaseToken
        // throws JSONException and no Purchase is created.
        JSONObject object = new JSONObject(originalJson);
        this._originalJson = originalJson;
        this._signature = signature;
        this._sku = object.getString("productId");
        this._token = object.getString("purchaseToken");
    }

    public String getSku() { return this._sku; }
    public String getToken() { return this._token; }
    public String getOriginalJson() { return this._originalJson; }
    public String getSignature() { return this._signature; }

    @Override
    public String toString() {
        return "PurchaseInfo: " + this._originalJson;
    }
}
