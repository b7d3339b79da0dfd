/*
 * Replaces IAPHelper's four result callbacks with static methods that append their arguments, in
 * call order, to the shared results list, so that tests can read back every answer. The list is
 * static, so its entries stay until a caller clears it.
 */
package com.drasano.goodevil;

import com.drasano.goodevil.helper.IAPHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Plays the game's native side: records each answer IAPHelper sends it. */
@Implements(IAPHelper.class)
public class ShadowIAPHelper
{
    /**
     * Each entry holds one callback's arguments in their declared order, for example {true,
     * message} for a setup result or {code, message, details} for a payment.
     */
    static final List<Object[]> results = new ArrayList<Object[]>();

    @Implementation
    protected static void onInitSetupResult(boolean isSuccess, String message)
    {
        results.add(new Object[] {isSuccess, message});
    }

    @Implementation
    protected static void onRequestProductsResult(boolean isSuccess, String message,
            ArrayList<HashMap<String, String>> productDetailList)
    {
        results.add(new Object[] {isSuccess, message, productDetailList});
    }

    @Implementation
    protected static void onPayProductResult(int iabResponseCode, String message, HashMap<String, String> purchaseDetails)
    {
        results.add(new Object[] {iabResponseCode, message, purchaseDetails});
    }

    @Implementation
    protected static void onConsumeResult(boolean isSuccess, String message)
    {
        results.add(new Object[] {isSuccess, message});
    }
}
