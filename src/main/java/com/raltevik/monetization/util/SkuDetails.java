/*
 * Holds one product's details, read once from the service's JSON.
 */
package com.raltevik.monetization.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the JSON that the billing service returns.
 */
public class SkuDetails {
    private final String _sku;
    private final String _price;
    private final String _title;
    private final String _description;

    public SkuDetails(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // productId is required and throws if it is missing. optString makes an absent price,
        // title or description an empty string.
        this._sku = object.getString("productId");
        this._price = object.optString("price");
        this._title = object.optString("title");
        this._description = object.optString("description");
    }

    public String getSku() { return this._sku; }
    public String getPrice() { return this._price; }
    public String getTitle() { return this._title; }
    public String getDescription() { return this._description; }
}
