/*
 * Parses one product's JSON into final fields once, at construction; IabHelper stores the result
 * in the inventory by its productId.
 */
package com.drasano.goodevil.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the JSON that the billing service answers with.
 */
public class SkuDetails
{
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        // Invalid JSON throws JSONException, and absent fields become empty strings rather than
        // null.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getType()
    {
        return mType;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPriceCurrencyCode()
    {
        return mPriceCurrencyCode;
    }
}
