/*
 * Drives IAPHelper through initWithKey, requestProducts, payForProduct, consumeProduct and the
 * purchase queries, and reads each answer that ShadowIAPHelper captured. A subclass of the test
 * billing service signs purchases with a key pair made per instance. It records each buy as owned
 * and removes it on consume, so purchases can pass or fail the signature check. The buy screen's
 * activity results are fed in by hand with request code 10001.
 */
package com.drasano.goodevil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingStandIn;
import com.drasano.goodevil.helper.IAPHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

public class BillingTest extends AppHost
{
    /**
     * Paid, among the tests alone: the buyer pays, and what was bought is owned until consumed,
     * signed with a key pair made here.
     */
    static class PaidBillingStandIn extends InAppBillingStandIn
    {
        /**
         * Made once per instance, so only that instance's publicKey() verifies what it signs.
         */
        final KeyPair keys;
        /**
         * Purchase JSON strings and their signatures, kept aligned by index, which is also how
         * IabHelper pairs them.
         */
        final ArrayList<String> owned = new ArrayList<String>();
        final ArrayList<String> signatures = new ArrayList<String>();

        PaidBillingStandIn() throws Exception
        {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }

        /**
         * The X.509 encoding of the public key in Base64, the form that IabHelper decodes into an
         * RSA key.
         */
        String publicKey()
        {
            return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        }

        String sign(String json) throws Exception
        {
            // The same algorithm that IabHelper.verifyPurchase checks with.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signer.sign());
        }

        void own(String sku, String payload, String signature) throws Exception
        {
            // Fields are numbered by the count owned at that moment, so the first purchase gets
            // token-0 and the second token-1. After a consume the count drops, so numbers can
            // repeat.
            String json = "{\"orderId\":\"GPA." + owned.size() + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":"
                    + (1700000000000L + owned.size()) + ",\"developerPayload\":\"" + payload
                    + "\",\"purchaseToken\":\"token-" + owned.size() + "\"}";
            owned.add(json);
            // A null signature means the JSON is signed properly; any other value is stored as
            // given, to forge one.
            signatures.add((signature == null) ? sign(json) : signature);
        }

        /** The activity result that the buy intent's screen gives for the last purchase. */
        Intent lastResult()
        {
            // The extras of a successful buy screen: response 0 and the newest owned purchase with
            // its signature.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", owned.get(owned.size() - 1))
                    .putExtra("INAPP_DATA_SIGNATURE", signatures.get(signatures.size() - 1));
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            try
            {
                // The buy is owned at once, before any activity result, so later purchase queries
                // list it even if no result is delivered.
                own(sku, developerPayload, null);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            Bundle bundle = response(RESULT_OK);
            // Any PendingIntent serves here, because the test delivers the activity result itself.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), 0));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            // Only the in-app lists are replaced, so subscription queries keep the parent's
            // answer.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (type.equals("inapp"))
            {
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            }
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            for (int i = 0; i < owned.size(); i++)
            {
                // Matches the token as a quoted JSON value, so token-1 can't match inside
                // token-10.
                if (owned.get(i).contains("\"" + purchaseToken + "\""))
                {
                    owned.remove(i);
                    signatures.remove(i);
                    return RESULT_OK;
                }
            }
            // Unknown tokens get the parent's answer.
            return super.consumePurchase(apiVersion, packageName, purchaseToken);
        }
    }

    /**
     * The cast is needed because getInstance returns a wider type.
     */
    private IAPHelper iap()
    {
        return (IAPHelper) IAPHelper.getInstance();
    }

    /**
     * Serves the signing service, then runs setup again with its public key so its signatures
     * verify. It fails the test unless the native side got success.
     */
    private PaidBillingStandIn paid() throws Exception
    {
        PaidBillingStandIn paid = stocked(new PaidBillingStandIn());
        serveBilling(paid);
        iap().initWithKey(paid.publicKey());
        assertEquals(true, nativeResult()[0]);
        return paid;
    }

    @Test
    public void setupSucceedsWithTheServiceAndFailsWithout() throws Exception
    {
        // The answer is a pair: the success flag and the message.
        iap().initWithKey("the game's key");
        assertArrayEquals(new Object[] {true, "Success"}, nativeResult());

        // Binding now gives a null binder, so the second setup must report failure.
        serveBilling(null);
        iap().initWithKey("the game's key");
        assertEquals(false, nativeResult()[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void productsComeWithTheirDetailsAndNeedTheNetwork() throws Exception
    {
        iap().initWithKey("the game's key");
        // Takes the setup answer off the queue, so the next nativeResult is the products answer.
        nativeResult();
        iap().requestProducts(new ArrayList<String>(Arrays.asList("gem_pack", "gold_pack")));
        Object[] result = nativeResult();
        assertEquals(true, result[0]);
        // The third element holds one map per product; this test expects them in the requested
        // order.
        List<HashMap<String, String>> products = (List<HashMap<String, String>>) result[2];
        assertEquals(2, products.size());
        HashMap<String, String> gold = products.get(1);
        assertEquals(Arrays.asList("gold_pack", "$1.99", "Gold Pack", "A pack of gold", "inapp", "USD"),
                Arrays.asList(gold.get("productId"), gold.get("productPrice"), gold.get("productName"),
                        gold.get("productDesc"), gold.get("productType"), gold.get("productCurrencyCode")));

        // Without an active network, the answer must be a failure with no product list.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        iap().requestProducts(new ArrayList<String>(Arrays.asList("gem_pack")));
        assertArrayEquals(new Object[] {false, "Network Unreachable", null}, nativeResult());
    }

    @Test
    public void unpaidPurchaseFailsWithEmptyDetails() throws Exception
    {
        iap().initWithKey("the game's key");
        nativeResult();
        // With the plain service from AppHost, the buy must end with a non-zero code, an empty
        // productId and nothing owned.
        iap().payForProduct("gem_pack", "player-7");
        Object[] result = nativeResult();
        assertNotEquals(0, result[0]);
        assertEquals("", ((HashMap<?, ?>) result[2]).get("productId"));
        assertFalse(iap().isProductPurchased("gem_pack"));
    }

    @Test
    public void paidPurchasesAreOwnedByPayloadAndConsumed() throws Exception
    {
        PaidBillingStandIn paid = paid();
        iap().payForProduct("gem_pack", "player-7");
        // The test delivers the buy screen's result itself, under request code 10001.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid.lastResult());
        Object[] result = nativeResult();
        assertEquals(0, result[0]);
        // The receipt is the exact JSON that the service signed.
        assertEquals(paid.owned.get(0), ((HashMap<?, ?>) result[2]).get("receipt"));
        // A second buy of the same SKU with another payload, so two gem_pack purchases are owned.
        iap().payForProduct("gem_pack", "player-8");
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, paid.lastResult());
        nativeResult();

        // The first purchase has payload player-7 and token-0, the second player-8 and token-1.
        // These checks pin how the payload and the boolean argument choose between them.
        assertTrue(iap().isProductPurchased("gem_pack"));
        assertTrue(iap().isProductPurchased("gem_pack", "player-7", false));
        assertFalse(iap().isProductPurchased("gem_pack", "player-9", false));
        assertFalse(iap().isProductPurchased("gold_pack", "player-9", true));
        assertEquals("token-1", iap().getPurchaseDetail("gem_pack").get("token"));
        assertEquals("token-0", iap().getPurchaseDetail("gem_pack", "player-8", true).get("token"));
        assertNull(iap().getPurchaseDetail("gem_pack", "player-9", false));

        // Each consume removes one of the two owned gem_pack purchases from the service.
        iap().consumeProduct("gem_pack");
        assertEquals(true, nativeResult()[0]);
        iap().consumeProduct("gem_pack");
        assertEquals(true, nativeResult()[0]);
        assertFalse(iap().isProductPurchased("gem_pack"));
        assertTrue(paid.owned.isEmpty());
        // With none left, the native side gets this failure message.
        iap().consumeProduct("gem_pack");
        assertArrayEquals(new Object[] {false, "purchased consumable item not found"}, nativeResult());
    }

    @Test
    public void purchasesWithForgedSignaturesAreRefused() throws Exception
    {
        PaidBillingStandIn paid = paid();
        // An honestly signed gem_pack, and a gold_pack carrying a valid signature of different
        // JSON, which must not verify.
        paid.own("gem_pack", "player-7", null);
        paid.own("gold_pack", "player-7", paid.sign("{\"productId\":\"gold_pack\"}"));
        iap().requestProducts(new ArrayList<String>(Arrays.asList("gem_pack", "gold_pack")));
        assertEquals(true, nativeResult()[0]);
        assertTrue(iap().isProductPurchased("gem_pack"));
        assertFalse(iap().isProductPurchased("gold_pack"));

        iap().payForProduct("gold_pack", "player-7");
        // Puts the forged signature at index 1 onto the new purchase's JSON; that signature covers
        // other bytes, so verification must fail.
        Intent forged = paid.lastResult().putExtra("INAPP_DATA_SIGNATURE", paid.signatures.get(1));
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, forged);
        assertNotEquals(0, nativeResult()[0]);
        assertFalse(iap().isProductPurchased("gold_pack"));
    }
}
