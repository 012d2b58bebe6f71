/*
 * Holds what a query found, keyed by product id. IabHelper fills it through the package-private
 * add methods and callers read from it; adding an id a second time replaces the first entry.
 */
package com.raltevik.monetization.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query found: the owned purchases and the details of products, each by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> _skuDetails = new HashMap<String, SkuDetails>();
    /**
     * The linked map keeps purchases in insertion order. getAllPurchases returns them in that
     * order as a fresh list.
     */
    private final Map<String, Purchase> _purchases = new LinkedHashMap<String, Purchase>();

    public boolean hasDetails(String sku) {
        return this._skuDetails.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return this._skuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(this._purchases.values());
    }

    void addSkuDetails(SkuDetails details) {
        this._skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        this._purchases.put(purchase.getSku(), purchase);
    }
}
