/*
 * Connects a Cocos2d-x game's native code to Google Play in-app billing through IabHelper: the
 * native side calls the public instance methods to set up, query products, buy and consume. Each
 * asynchronous result arrives in a listener, is turned into String maps, and is handed back to
 * native code through a static callback that queues it on the GL thread. The purchase list is
 * shared state: an inventory query rebuilds it, a successful purchase appends to it, a finished
 * consume removes from it, and the isProductPurchased and getPurchaseDetail overloads read it.
 * initWithKey has to be called before the other billing calls, and purchase results come back
 * through handleActivityResult.
 */
package com.drasano.goodevil.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.drasano.goodevil.utils.IabHelper;
import com.drasano.goodevil.utils.IabResult;
import com.drasano.goodevil.utils.Inventory;
import com.drasano.goodevil.utils.Purchase;
import com.drasano.goodevil.utils.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class IAPHelper{
    private static final String LOG_TAG = "IAPHelper";

    // Debug logging flag
    static boolean bDebug = false;

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    /**
     * Set by the constructor, so getInstance returns the most recently built helper, or null if
     * none has been built yet.
     */
    static IAPHelper mInstance;

    // The helper object
    IabHelper mHelper;

    // Product ids to query
    private static ArrayList<String> _productIdList = new ArrayList<String>();
    /**
     * Entries are appended without checking for an existing sku, so one sku can appear more than
     * once. getPurchaseDetail then picks the entry with the latest purchase time.
     */
    ArrayList<Purchase> _purchasedItems = new ArrayList<Purchase>();

    /**
     * Billing listeners run outside the GL thread. queueEvent defers the native call to the
     * renderer thread, where the Cocos2d-x state lives, and the final parameters are captured by
     * the Runnable.
     */
    public static void onInitSetupCallback(final boolean isSuccess, final String message) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

            @Override
            public void run() {
                onInitSetupResult(isSuccess, message);
            }
        });
    }

    /**
     * productDetailList is null when the request failed, because requestProductsFailed passes
     * null.
     */
    public static void onRequestProductsCallback(final boolean isSuccess, final String message,
            final ArrayList<HashMap<String, String>> productDetailList) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

            @Override
            public void run() {
                onRequestProductsResult(isSuccess, message, productDetailList);
            }
        });
    }

    /**
     * iabResponseCode is BILLING_RESPONSE_RESULT_OK on success, -1 for failures detected here,
     * -999 for a failed result that carried the OK code, and otherwise the billing response code.
     */
    public static void onPayProductCallback(final int iabResponseCode, final String message,
            final HashMap<String, String> purchaseDetails) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

            @Override
            public void run() {
                onPayProductResult(iabResponseCode, message, purchaseDetails);
            }
        });
    }
    
    public static void onConsumeCallback(final boolean isSuccess, final String message) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                onConsumeResult(isSuccess, message);
            }
        });
    }
    
    /*
     * implemented in native code
     */
    private native static void onInitSetupResult(boolean isSuccess, String message);
    private native static void onRequestProductsResult(boolean isSuccess, String message,
            ArrayList<HashMap<String, String>> productDetailList);
    private native static void onPayProductResult(int iabResponseCode, String message,
            HashMap<String, String> purchaseDetails);
    private native static void onConsumeResult(boolean isSuccess, String message);

    /**
     * Logs whatever the state of bDebug and also prints the stack trace, so exceptions are always
     * visible.
     */
    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }
    /**
     * Output depends on the static bDebug flag, which setDebugMode changes for every instance at
     * once.
     */
    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    Context mContext;
    private Context getContext() {
        return mContext;
    }

    /**
     * Declared as Object, so callers must cast it themselves.
     */
    public static Object getInstance() {
        return mInstance;
    }

    /**
     * The cast throws ClassCastException if the constructor got a non-Activity Context;
     * payForProduct and runOnMainThread both depend on it.
     */
    private Activity getActivity() {
        return (Activity) mContext;
    }

    /**
     * Only stores the context. No billing object exists until initWithKey runs, so billing calls
     * made before then hit a null mHelper.
     */
    public IAPHelper(Context c){
    	LogD("init IAPHelper");
    	mContext = c;
    	mInstance = this;
    }

    /**
     * Returns false before initWithKey, so the caller can treat the result as not handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mHelper != null) {
            return mHelper.handleActivityResult(requestCode, resultCode, intent);
        } else {
            return false;
        }
    }

    /**
     * The parameter shadows the static field. Because LogD checks the old value, the first message
     * appears only if logging was already on.
     */
    public void setDebugMode(boolean bDebug) {
        LogD("setDebugMode: "+bDebug);
        // Writes the static flag. When mHelper is still null the value is kept, and the setup
        // listener applies it later.
        this.bDebug = bDebug;
        if (mHelper != null) {
            LogD("setDebugMode for iabhelper is on");
            mHelper.enableDebugLogging(bDebug);
        } else {
            LogD("setDebugMode for iabhelper is off");
        }
    }

    /**
     * Returns false when there is no active network or when the check throws, so callers report
     * "Network Unreachable" in either case.
     */
    private boolean networkReachable() {
        boolean bRet = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conn.getActiveNetworkInfo();
            if (netInfo == null) {
                bRet = false;
            } else {
                bRet = netInfo.isAvailable();
            }
        } catch (Exception e) {
            LogE("Fail to check network status", e);
        }
        LogD("NetWork reachable : " + bRet);
        return bRet;
    }

    /**
     * Replaces any earlier helper. Setup reports exactly one onInitSetupCallback, either true with
     * "Success" or false with a reason.
     */
    public void initWithKey(final String base64EncodedPublicKey) {
        // Create the helper, passing it our context and the public key to verify signatures with
        LogD("Creating IAB helper.");
        mHelper = new IabHelper(getContext(), base64EncodedPublicKey);

        LogD("Starting setup.");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogD("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    LogD("Problem setting up in-app billing: " + result);
                    onInitSetupCallback(false, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    // Reached when mHelper was set back to null while setup was running.
                    onInitSetupCallback(false,"mHelper is null");
                    return;
                }

                // Debug check
                setDebugMode(bDebug);

                LogD("Setup successful.");
                onInitSetupCallback(true, "Success");
            }
        });
    }
    // requestProducts
    public void requestProducts(ArrayList<String> _productIds) {
        LogD("requestProducts invoked");

        // The check runs before the id list is touched, so a network failure leaves the previous
        // list in place.
        if (!networkReachable()) {
            requestProductsFailed("Network Unreachable");
            return;
        }

        // Fill Product Id List
        _productIdList.clear();
        // The list is static and is read again when the inventory listener runs, so it has to keep
        // these ids until the query finishes.
        _productIdList.addAll(_productIds);

        // The query starts on the UI thread. Any exception it throws, including a
        // NullPointerException when initWithKey was never called, becomes a failed products
        // callback.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The same id list is passed for both product-id arguments.
                    mHelper.queryInventoryAsync(true, _productIdList, _productIdList, mGotInventoryListener);
                } catch (IllegalStateException e) {
                    requestProductsFailed("failed (IllegalStateException) when processing queryInventoryAsync");
                    LogE("failed when processing queryInventoryAsync", e);
                } catch (NullPointerException e) {
                    requestProductsFailed("failed (NullPointerException) when processing queryInventoryAsync");
                    LogE("failed when processing queryInventoryAsync", e);
                } catch (Exception e) {
                    requestProductsFailed("unknown error when processing queryInventoryAsync");
                    LogE("unknown error when processing queryInventoryAsync", e);
                }
            }
        });
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs when the query ends. Every path ends in exactly one products callback, either
        // success or failure.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogD("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                Log.e(LOG_TAG, "Failed to query inventory, mHelper is null");
                requestProductsFailed("Failed to query inventory, mHelper is null");
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                Log.e(LOG_TAG, "Failed to query inventory: " + result);
                requestProductsFailed("Failed to query inventory: " + result);
                return;
            }

            LogD("Query inventory was successful");

            // If Query something or not?
            if (_productIdList.isEmpty()) {
                LogD("query nothing");
                requestProductsFailed("Query inventory was successful, but no productList for comparing, fail");
                return;
            }

            // Clear _purchasedItems vector first.
            _purchasedItems.clear();

            // Build Product Detail Vector for Callback Function
            ArrayList<HashMap<String, String>> productDetails = new ArrayList<HashMap<String, String>>();

            // _productIdList contains all items we know about
            // If user has purchased any, the purchase record is in the inventory object
            // we just fetched.
            for (int i = 0; i < _productIdList.size(); i++) {
                // Add to productDetail
                HashMap<String, String> productMap = new HashMap<String, String>();

                // Example: with ids ["a","b"] and details only for "a", the result holds one map
                // for "a". "b" is logged and left out, and if "a" is owned its Purchase goes into
                // the cache.
                String sku = _productIdList.get(i);
                Log.v(LOG_TAG, "getting sku: " + sku);
                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                if (skuDetails == null) {
                    // didn't find sku?
                    Log.w(LOG_TAG, "didn't find sku:" + sku);
                } else {
                    productMap.put("productId", skuDetails.getSku());
                    productMap.put("productPrice", skuDetails.getPrice());
                    productMap.put("productName", skuDetails.getTitle());
                    productMap.put("productDesc", skuDetails.getDescription());
                    productMap.put("productType", skuDetails.getType());
                    productMap.put("productCurrencyCode", skuDetails.getPriceCurrencyCode());
                    productDetails.add(productMap);

                    // Only ids in the requested list are looked up, so owned items that were not
                    // requested never reach the cache.
                    Purchase productPurchasedInfo = inventory.getPurchase(skuDetails.getSku()); // sku and productId is same
                    
                    if (productPurchasedInfo != null){
                        _purchasedItems.add(productPurchasedInfo);
                        LogD("owned Item: oid "+productPurchasedInfo.getOrderId());
                        LogD("owned Item: sku "+productPurchasedInfo.getSku());
                        LogD("owned Item: token "+productPurchasedInfo.getToken());
                        LogD("owned Item: sig "+ productPurchasedInfo.getSignature());
                        LogD("owned Item: payload " + productPurchasedInfo.getDeveloperPayload());
                    }
                }
            }

            onRequestProductsCallback(true, "Success", productDetails);
        }
    };
    
    // payForProduct
    public void payForProduct(final String productId, final String payload){
        // The payload passes through to the purchase flow, and the payload-filtering overloads
        // compare against it later.
        LogD("payForProduct invoked");

        // if network is unreachable
        if (!networkReachable()) {
            // A null Purchase becomes a map of empty strings, so native code always gets the same
            // five keys.
            purchaseFailed("Network Unreachable",null);
            return;
        }
        
        LogD("payForProduct productId: " + productId + " payload: " + payload);

        runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // RC_REQUEST tags this flow so that the result forwarded through
                        // handleActivityResult can be matched to it.
                        mHelper.launchPurchaseFlow(getActivity(), productId, RC_REQUEST,
                                mPurchaseFinishedListener, payload);
                    } catch (IllegalStateException e) {
                        purchaseFailed("failed (IllegalStateException) when processing launchPurchaseFlow", null);
                        LogE("failed when processing launchPurchaseFlow", e);
                    } catch (NullPointerException e) {
                        purchaseFailed("failed (NullPointerException) when processing launchPurchaseFlow", null);
                        LogE("failed when processing launchPurchaseFlow", e);
                    } catch (Exception e) {
                        purchaseFailed("unknown error when processing launchPurchaseFlow", null);
                        LogE("unknown error when processing launchPurchaseFlow", e);
                    }
                }
            });
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Only a successful purchase enters the cache, and it is reported with the OK code.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Handle error
                LogD("Error purchasing: " + result);
                purchaseFailed(result,purchase);
                return;
            }
            LogD("Purchase Success!");
            // Added before the callback is queued, so isProductPurchased already sees the item
            // when native code handles the success.
            _purchasedItems.add(purchase);
            purchaseSuccess(result.getMessage(), purchase);
        }
    };

    /**
     * Consumes the first cached entry that matches the sku and has item type "inapp". Example: if
     * "x" is cached only as a non-"inapp" type, nothing is consumed and "purchased consumable item
     * not found" is reported.
     */
    public void consumeProduct(final String productId) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Look if we have this item, and if we have, so the ConsumProduct
                boolean foundit = false;
                for (int i = 0; i < _purchasedItems.size(); i++) {
                    Purchase purchase = _purchasedItems.get(i);
                    if (purchase.getSku().equals(productId)) { // sku is productId
                        if (purchase.getItemType().equals("inapp")) {
                            // only "inapp" type allow to consume
                            foundit = true;
                            try {
                                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                            } catch (IllegalStateException e) {
                                onConsumeCallback(false,
                                        "failed (IllegalStateException) when processing consumeAsync");
                                LogE("failed when processing consumeAsync", e);
                            } catch (NullPointerException e) {
                                onConsumeCallback(false,
                                        "failed (NullPointerException) when processing consumeAsync");
                                LogE("failed when processing consumeAsync", e);
                            } catch (Exception e) {
                                onConsumeCallback(false,
                                        "unknown error when processing consumeAsync");
                                LogE("unknown error when processing consumeAsync", e);
                            }
                            // Stops after the first matching entry whether consumeAsync threw or
                            // not. foundit is already true, so an exception yields only its own
                            // failure callback.
                            break;
                        }
                    }
                }
                if (!foundit) {
                    onConsumeCallback(false, "purchased consumable item not found");
                }
            }
        });
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // The first entry with the consumed sku is removed whether consumption succeeded or
        // failed, and then the outcome goes to native code.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogD("Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                LogD("Consumption successful. Provisioning.");
            } else {
                Log.e(LOG_TAG, "Error while consuming: " + result);
            }

            // remove the consumed item from _purchasedItems.
            for (int i = 0; i < _purchasedItems.size(); ++i) {
                Purchase p = _purchasedItems.get(i);
                if (p.getSku().equals(purchase.getSku())) {
                    _purchasedItems.remove(i);
                    break;
                }
            }
            onConsumeCallback(result.isSuccess(), result.getMessage());

            LogD("End consumption flow.");

        }
    };

    /**
     * Matches on sku alone, for any item type, so a subscription counts as purchased too.
     */
    public boolean isProductPurchased(String productId) {
        for (int i = 0; i < _purchasedItems.size(); ++i) {
            Purchase p = _purchasedItems.get(i);
            if (p.getSku().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * isPayloadExclude selects entries whose payload differs from the given one, otherwise equal
     * ones. Example: with cached payloads "p1" and "p2" and a query of "p1", both modes return
     * true.
     */
    public boolean isProductPurchased(String productId, String payload, boolean isPayloadExclude) {
        for (int i = 0; i < _purchasedItems.size(); ++i) {
            Purchase p = _purchasedItems.get(i);
            if (p.getSku().equals(productId)) { 
                if (isPayloadExclude) {
                    if (!p.getDeveloperPayload().equals(payload)) {
                        return true;
                    }
                } else {
                    if (p.getDeveloperPayload().equals(payload)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keeps the entry with the greatest purchase time. On equal times the strict comparison keeps
     * the earlier entry. Returns null when the sku is not cached.
     */
    public HashMap<String, String> getPurchaseDetail(String productId) {
        Purchase returnPurchase = null;
        long lastPurchaseTime = 0;
        for (int i = 0; i < _purchasedItems.size(); i++) {
            Purchase p = _purchasedItems.get(i);
            if (p.getSku().equals(productId)) { 
                if (returnPurchase == null || lastPurchaseTime < p.getPurchaseTime()) {
                    returnPurchase = p;
                    lastPurchaseTime = p.getPurchaseTime();
                }
            }
        }

        HashMap<String, String> returnMap = null;
        if (returnPurchase != null) {
            returnMap = changePurchaseToHashMap(returnPurchase);
        } else {
            LogD("PurchaseDetail not found!");
        }
        return returnMap;
    }

    /**
     * Uses the same latest-time rule as the single-argument version, but only for entries that
     * pass the payload filter described at isProductPurchased.
     */
    public HashMap<String, String> getPurchaseDetail(String productId, String payload, boolean isPayloadExclude) {
        Purchase returnPurchase = null;
        long lastPurchaseTime = 0;
        for (int i = 0; i < _purchasedItems.size(); i++) {
            Purchase p = _purchasedItems.get(i);
            if (p.getSku().equals(productId)) { 
                if (isPayloadExclude) {
                    if (!p.getDeveloperPayload().equals(payload)) {
                        if (returnPurchase == null || lastPurchaseTime < p.getPurchaseTime()) {
                            returnPurchase = p;
                            lastPurchaseTime = p.getPurchaseTime();
                        }
                    }
                } else {
                    if (p.getDeveloperPayload().equals(payload)) {
                        if (returnPurchase == null || lastPurchaseTime < p.getPurchaseTime()) {
                            returnPurchase = p;
                            lastPurchaseTime = p.getPurchaseTime();
                        }
                    }
                }
            }
        }

        HashMap<String, String> returnMap = null;
        if (returnPurchase != null) {
            returnMap = changePurchaseToHashMap(returnPurchase);
        } else {
            LogD("PurchaseDetail not found!");
        }
        return returnMap;
    }

    /**
     * The map has the keys orderId, productId, receipt (the purchase's original JSON), signature
     * and token, all empty strings for a null purchase.
     */
    HashMap<String, String> changePurchaseToHashMap(Purchase purchase) {
        HashMap<String, String> purchaseDetails = new HashMap<String, String>();
        purchaseDetails.put("orderId", (purchase != null) ? purchase.getOrderId() : "");
        purchaseDetails.put("productId", (purchase != null) ? purchase.getSku() : "");
        purchaseDetails.put("receipt", (purchase != null) ? purchase.getOriginalJson() : "");
        purchaseDetails.put("signature", (purchase != null) ? purchase.getSignature() : "");
        purchaseDetails.put("token", (purchase != null) ? purchase.getToken() : "");
        return purchaseDetails;
    }

    void purchaseSuccess(String msg, Purchase purchase) {
        onPayProductCallback(IabHelper.BILLING_RESPONSE_RESULT_OK, msg, changePurchaseToHashMap(purchase));
    }

    void purchaseFailed(String msg, Purchase purchase) {
        Log.d(LOG_TAG, "purchaseFailed");
        // -1 marks failures found here, such as no network or an exception, as opposed to codes
        // from billing.
        onPayProductCallback(-1, msg, changePurchaseToHashMap(purchase));
    }
    
    /**
     * A failed result that carries the OK code is sent as -999, so native code never sees OK on a
     * failure path.
     */
    void purchaseFailed(IabResult result, Purchase purchase) {
        Log.d(LOG_TAG, "purchaseFailed");
        int errorCode = result.getResponse();
        if (errorCode == IabHelper.BILLING_RESPONSE_RESULT_OK) {
            Log.w(LOG_TAG,"The billing is okay but unexpectedly call fail");
            errorCode = -999; // unknow error
        }
        onPayProductCallback(errorCode, result.getMessage(), changePurchaseToHashMap(purchase));
    }

    /**
     * Sends a null detail list, so native code must check isSuccess before reading the list.
     */
    void requestProductsFailed(String msg) {
        onRequestProductsCallback(false, msg, null);
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    /**
     * Needs the Activity context. The Runnable is queued on the UI thread, or run right away if
     * the caller is already on it.
     */
    void runOnMainThread(Runnable runnable) {
        getActivity().runOnUiThread(runnable);
    }
    
};
