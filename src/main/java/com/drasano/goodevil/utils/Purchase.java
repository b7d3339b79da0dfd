/*
 * Holds one purchase as the billing service reports it. The raw JSON and its signature are kept as
 * given. The order id, SKU, purchase time, developer payload and token are parsed from that JSON
 * once, in the constructor.
 */
package com.drasano.goodevil.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: its type ("inapp" or "subs"), the purchase JSON and the signature the billing
 * service gave for it.
 */
public class Purchase
{
    private final String mItemType;
    /**
     * Kept verbatim because the signature covers these exact bytes; re-serialising the parsed
     * object could change them.
     */
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Only invalid JSON throws. The opt getters turn a missing field into an empty string, or
        // 0 for the time.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType()
    {
        return mItemType;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    public String getSku()
    {
        return mSku;
    }

    public long getPurchaseTime()
    {
        return mPurchaseTime;
    }

    public String getDeveloperPayload()
    {
        return mDeveloperPayload;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
