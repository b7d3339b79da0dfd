/*
 * Answers billing calls from a catalogue that addProduct fills, not from Google Play.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for Google Play's billing service. Whoever starts it fills its catalogue, as the
 * Play Console would. Nothing is ever paid: the buyer cancels every purchase, nothing is owned,
 * and nothing can be consumed. It holds no key and signs nothing.
 */
public class InAppBillingStandIn extends IInAppBillingService.Stub
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();

    public void addProduct(String sku, String type, String price, String currencyCode, String title,
            String description) throws JSONException
    {
        mCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_currency_code", currencyCode).put("title", title).put("description", description));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            JSONObject product = mCatalogue.get(sku);
            if (product != null && type.equals(product.optString("type")))
            {
                details.add(product.toString());
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        // Always canceled, with no BUY_INTENT, where Play returns one to launch the purchase.
        return response(RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        // Always not owned, unlike Play, which consumes an owned purchase.
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
