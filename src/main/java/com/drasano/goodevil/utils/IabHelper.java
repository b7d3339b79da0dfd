/*
 * Wraps Google Play's in-app billing service behind callbacks. startSetup binds the service and
 * stores its interface only on success. Every other public call needs that interface and throws
 * without it. Inventory queries and consumes make their remote calls on a new thread and post the
 * listener to the main thread. A purchase starts the buy screen and finishes only when the
 * activity passes the result to handleActivityResult. Purchases are kept only when their JSON
 * verifies against the constructor's public key, and failures come back as IabResult codes, either
 * the service's own or this class's negative ones.
 */
package com.drasano.goodevil.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, API version 3. Every purchase is verified against
 * the app's public key; one that fails is refused. Listeners of the asynchronous calls run on the
 * main thread.
 */
public class IabHelper
{
    private static final String LOG_TAG = "IabHelper";

    /**
     * Every service call passes this version, and setup fails unless the service supports it for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * Purchases are queried for both types, but a buy always asks for the in-app type.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Public because IabResult tests success against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /**
     * Also used for failures found before the service answers: a null binder, or bindService
     * refusing.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // failures found by this helper rather than by the billing service
    private static final int ERROR_REMOTE_EXCEPTION = -1001;
    private static final int ERROR_BAD_RESPONSE = -1002;
    private static final int ERROR_VERIFICATION_FAILED = -1003;
    private static final int ERROR_SEND_INTENT_FAILED = -1004;
    private static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Keys of the Bundles and Intent extras exchanged with the billing service; they must match
     * its spelling exactly.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * queryPurchases keeps fetching pages while this token is non-empty.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    /**
     * Called once per startSetup, either from the service connection or directly inside startSetup
     * when bindService refuses.
     */
    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * Gets the inventory even on failure, holding whatever was gathered before the failing call.
     */
    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase is null on every failure; only a verified, parsed purchase comes with success.
     */
    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Gets back the same Purchase that was passed to consumeAsync, whatever the outcome.
     */
    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so the helper holds no activity; binding and the package name come
     * from it.
     */
    private final Context mContext;
    private final String mPublicKey;
    /**
     * Worker threads use it to run listeners on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Null until setup succeeds, and again after a disconnect; checkSetup throws while it is null.
     */
    private IInAppBillingService mService = null;

    // the purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only between a launched buy intent and its result, or a failed send.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context context, String base64EncodedPublicKey)
    {
        mContext = context.getApplicationContext();
        mPublicKey = base64EncodedPublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    private void logDebug(String msg)
    {
        if (mDebugLog)
        {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Binds the billing service. The listener gets a failure when it can't be bound, gives no
     * binder or doesn't support in-app billing.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Later calls then throw in checkSetup until the connection delivers a service
                // again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // asInterface gives null for a null binder, and the next branch reports that case.
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    if (service == null)
                    {
                        result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service gave no binder.");
                    }
                    else
                    {
                        // Asks about in-app items only; any non-zero answer becomes the result
                        // code unchanged.
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                                ? "Setup successful." : "In-app billing v3 not supported.");
                    }
                }
                catch (RemoteException e)
                {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                // The service is stored only on success, so after a failed setup every other call
                // throws in checkSetup.
                if (result.isSuccess())
                {
                    mService = service;
                }
                logDebug("Setup: " + result);
                listener.onIabSetupFinished(result);
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback follows, so the listener is told
        // here, on the caller's thread.
        if (!mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Public calls run this before starting any thread, so the caller sees the
     * IllegalStateException itself.
     */
    private IInAppBillingService checkSetup()
    {
        if (mService == null)
        {
            throw new IllegalStateException("IabHelper is not set up.");
        }
        return mService;
    }

    /**
     * On a worker thread: the owned purchases of both item types and, when asked, the details of
     * the given SKUs.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
    {
        // Read on the calling thread so a missing setup throws here rather than in the worker. The
        // worker keeps this service even if mService is cleared later.
        final IInAppBillingService service = checkSetup();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Inventory inventory = new Inventory();
                IabResult result;
                try
                {
                    // Each step runs only if every step before it returned OK, so the first
                    // failing code becomes the result. For example, a subs query answering 3 skips
                    // both detail queries and gives a result with response 3.
                    int response = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK)
                    {
                        response = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    {
                        response = querySkuDetails(service, inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                    {
                        response = querySkuDetails(service, inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                    }
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK)
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                catch (JSONException e)
                {
                    // Purchases or details parsed before the bad JSON stay in the inventory the
                    // listener receives.
                    result = new IabResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                logDebug("Query inventory: " + result);

                // A final copy, because the posted Runnable can capture only final locals.
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns OK after the last page. It returns the service's code as soon as a page is not OK,
     * and ERROR_BAD_RESPONSE when a page lacks either list.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory, String itemType)
            throws RemoteException, JSONException
    {
        String continuationToken = null;
        do
        {
            // The first call passes a null token, and each later call passes the token from the
            // previous page.
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continuationToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return response;
            }
            ArrayList<String> purchaseDataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            if (purchaseDataList == null || signatureList == null)
            {
                return ERROR_BAD_RESPONSE;
            }
            // The two lists are paired by index: signature i belongs to purchase i.
            for (int i = 0; i < purchaseDataList.size(); i++)
            {
                // A purchase that fails verification is logged and skipped, without failing the
                // query.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
                {
                    Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
                    // Keyed by SKU, so a later purchase of the same SKU replaces an earlier one in
                    // the map.
                    inventory.mPurchaseMap.put(purchase.getSku(), purchase);
                }
                else
                {
                    Log.w(LOG_TAG, "Purchase refused, its signature doesn't match: " + purchaseDataList.get(i));
                }
            }
            // A null or empty token ends the loop.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        }
        while (!TextUtils.isEmpty(continuationToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * A null or empty SKU list returns OK without any service call.
     */
    private int querySkuDetails(IInAppBillingService service, Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException
    {
        if (skus == null || skus.isEmpty())
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        // Bundle stores string lists only as ArrayList, hence the copy.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = responseCode(details);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList(DETAILS_LIST);
        if (detailsList == null)
        {
            return ERROR_BAD_RESPONSE;
        }
        for (String json : detailsList)
        {
            SkuDetails skuDetails = new SkuDetails(json);
            inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for the buy intent and starts it; its result comes back through handleActivityResult.
     * A refusal reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
    {
        IInAppBillingService service = checkSetup();
        IabResult result;
        try
        {
            // Always asks for an in-app item. extraData is passed on as the developer payload,
            // which the purchase JSON carries later.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Stored before the intent starts, because the result can only arrive after this
                // method returns. handleActivityResult matches the result against these two
                // fields.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                logDebug("Launching buy intent for " + sku);
                // The method ends here on success, and the listener is called later from
                // handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK answer from the service keeps its own code in the result.
            result = new IabResult(response, "Unable to buy item.");
        }
        catch (IntentSender.SendIntentException e)
        {
            // Clears the listener stored just before, so a later result with this request code
            // isn't taken for this flow.
            mPurchaseListener = null;
            result = new IabResult(ERROR_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        catch (RemoteException e)
        {
            result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        logDebug("Purchase flow: " + result);
        // Reached only on failure. It runs synchronously on the caller's thread with a null
        // purchase.
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Returns false for a result that isn't the purchase flow's; else hands the purchase, or the
     * failure, to the flow's listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both conditions must hold: a result with the stored code but no pending flow is left to
        // the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so the listener can start a new flow inside it without that
        // flow's listener being wiped afterwards.
        mPurchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // With null data no response code can be read, so the result is a bad response whatever
        // resultCode says.
        if (data == null)
        {
            result = new IabResult(ERROR_BAD_RESPONSE, "Null data in purchase result.");
        }
        else if (resultCode == Activity.RESULT_OK && responseCode(data.getExtras()) == BILLING_RESPONSE_RESULT_OK)
        {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (purchaseData == null || signature == null)
            {
                result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data or signature missing.");
            }
            else if (!verifyPurchase(purchaseData, signature))
            {
                // A bought item with a bad signature gives -1003 and a null purchase, so the
                // listener never sees it.
                result = new IabResult(ERROR_VERIFICATION_FAILED, "Signature verification failed.");
            }
            else
            {
                try
                {
                    // Recorded as an in-app item, matching what launchPurchaseFlow asked for.
                    purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
                catch (JSONException e)
                {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        else if (resultCode == Activity.RESULT_OK)
        {
            // The service's non-OK code is passed on; for example, RESPONSE_CODE 7 gives a result
            // with response 7.
            result = new IabResult(responseCode(data.getExtras()), "Problem purchasing item.");
        }
        else if (resultCode == Activity.RESULT_CANCELED)
        {
            // Cancellation reuses the service's user-cancel code, 1.
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        }
        else
        {
            // Covers any other resultCode from the buy screen.
            result = new IabResult(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** On a worker thread: consumes the purchase by its token. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        final IInAppBillingService service = checkSetup();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                IabResult result;
                try
                {
                    // The token parsed from the purchase JSON is what the service consumes; the
                    // SKU appears only in messages.
                    int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, ((response == BILLING_RESPONSE_RESULT_OK)
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                }
                catch (RemoteException e)
                {
                    result = new IabResult(ERROR_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                }
                logDebug("Consume: " + result);

                final IabResult finalResult = result;
                mMainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** The billing service leaves RESPONSE_CODE out when it is OK, and may send it as a long. */
    private static int responseCode(Bundle bundle)
    {
        // bundle.get returns the raw boxed value, so one Number check accepts an Integer and a
        // Long alike.
        Object code = (bundle == null) ? null : bundle.get(RESPONSE_CODE);
        if (code == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // For example, a Long 7 gives 7, a String value gives -1002, and a missing key gives 0
        // above.
        return (code instanceof Number) ? ((Number) code).intValue() : ERROR_BAD_RESPONSE;
    }

    /** SHA1withRSA over the purchase JSON, checked with the Base64 X.509 public key. */
    private boolean verifyPurchase(String purchaseData, String signature)
    {
        try
        {
            // The key is parsed again on every check. If it isn't Base64 X.509, the exception
            // lands in the catch and every purchase fails verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            // The service sends the signature Base64-encoded.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Any exception counts as a failed check instead of propagating to the caller.
            Log.e(LOG_TAG, "Purchase signature could not be verified", e);
            return false;
        }
    }
}
