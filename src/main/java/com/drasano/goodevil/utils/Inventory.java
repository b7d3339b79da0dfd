package com.drasano.goodevil.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The product details and owned purchases that IabHelper's inventory query found, by SKU.
 */
public class Inventory
{
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku)
    {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }
}
