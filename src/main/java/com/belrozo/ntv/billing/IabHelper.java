/*
 * startSetup binds Play's billing service and keeps it only once in-app billing is confirmed; the
 * query, consume and purchase calls then reach it through service(). These calls share one async
 * slot. flagStartAsync claims it synchronously, and it is freed on the main thread just before the
 * listener runs, so a call made while another is pending throws IabAsyncInProgressException and
 * never calls its listener. Queries and consumes run on new threads, while a purchase holds the
 * slot until handleActivityResult sees its request code. Queried and bought purchases become Items
 * only after verifyPurchase passes.
 */
package com.belrozo.ntv.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.belrozo.ntv.util.MainThreadHandler;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3). One async operation runs at a
 * time, from its start until its listener is called on the main thread; a purchase flow lasts
 * until handleActivityResult. Every purchase must verify against the app's public key.
 */
public class IabHelper {

    /**
     * Nonnegative codes are Play's own answers; the negative ones are raised only inside this
     * class, for local failures such as a remote exception or a bad signature.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_NOT_SET_UP = -1008;
    static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types sent to Play; only ITEM_TYPE_INAPP items can be consumed.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, ItemRegistry inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Item purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Item purchase, IabResult result);
    }

    public interface ConsumeMultipleListener {
        void onConsumeMultipleFinished(List<Item> purchases, List<IabResult> results);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String base64PublicKey;
    private boolean debugLog = false;
    /**
     * Set only after isBillingSupported answers OK, and cleared on disconnect; while it is null,
     * every call that needs the service fails with IABHELPER_NOT_SET_UP.
     */
    private IInAppBillingService service;
    /**
     * Name of the pending async operation, or null when the slot is free; only the synchronized
     * flag methods touch it.
     */
    private String asyncOperation;

    /**
     * Request code, item type and listener of the purchase in flight, saved by launchPurchaseFlow
     * and read by handleActivityResult; a null purchaseListener means no purchase is waiting.
     */
    private int requestCode;
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    private void log(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }

    /** Binds Play's billing service; success needs the service bound and in-app billing supported. */
    public void startSetup(final SetupFinishedListener listener) {
        // The connection's callbacks arrive on the main thread, so when binding succeeds the setup
        // listener is called there.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
                // Starts as BILLING_UNAVAILABLE so that a null binder reports that code.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (bound != null) {
                        response = bound.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // Keeping the service only on OK leaves the helper unset on a device without
                    // v3 support, so later calls report IABHELPER_NOT_SET_UP instead of using it.
                    service = bound;
                }
                log("Billing service connected, response " + response);
                listener.onSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, calls fail with IABHELPER_NOT_SET_UP until
                // onServiceConnected runs again and rechecks support.
                service = null;
            }
        };
        // The explicit package limits the bind to Play's own service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService refuses, the listener is called at once on the caller's thread with
        // BILLING_UNAVAILABLE, and the connection callbacks never run.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Turns a missing service into a BillingException, so callers report it through their usual
     * failure path.
     */
    private IInAppBillingService service() throws BillingException {
        if (service == null) {
            throw new BillingException(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        }
        return service;
    }

    /**
     * Synchronized so that the check and the claim happen together and two threads can never both
     * take the slot.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        log("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
    }

    /** Ends the async operation on the main thread, then calls the listener there. */
    private void finishOnMainThread(final Runnable listenerCall) {
        // Posting puts the listener on the main thread whichever thread finished the work;
        // clearing the slot first lets the listener start the next operation itself.
        MainThreadHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listenerCall.run();
            }
        });
    }

    /** Reads RESPONSE_CODE, which Play sends as an int or a long; none means OK. */
    private static int responseOf(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // Example: Integer 1 and Long 1L both give 1.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claimed on the caller's thread before the worker exists, so a busy helper throws here
        // and no thread is started.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ItemRegistry inventory = new ItemRegistry();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    // In-app items come first, then subscriptions. A failure in the first skips
                    // the second, and the listener still receives whatever was added before the
                    // failure, together with the error result.
                    queryPurchases(inventory, ITEM_TYPE_INAPP);
                    queryPurchases(inventory, ITEM_TYPE_SUBS);
                } catch (BillingException e) {
                    result = e.getResult();
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                // Copied to a final local so the posted listener call can capture it.
                final IabResult finalResult = result;
                finishOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /** Adds the owned purchases of one type that verify; the others are left out. */
    private void queryPurchases(ItemRegistry inventory, String itemType) throws BillingException, RemoteException {
        // Play pages its answer: each reply may carry a continuation token, and the loop asks
        // again with it until the token is null or empty.
        String continuationToken = null;
        do {
            Bundle owned = service().getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = responseOf(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are parallel, so entry i of one belongs to entry i of
            // the other.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    // Items with a bad signature are only logged, so Play may own purchases that
                    // never show in the inventory.
                    inventory.addItem(new Item(itemType, dataList.get(i), signatureList.get(i)));
                } else {
                    log("Purchase signature verification FAILED, not adding item: " + dataList.get(i));
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
    }

    /** SHA1withRSA over the purchase data, against the public key given to the constructor. */
    boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // A fresh verifier is made per call, and the key is decoded from Base64 as an X.509
            // key each time.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            // The bytes use the platform's default charset, which on Android is UTF-8.
            verifier.update(purchaseData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    public void consumeAsync(Item purchase, final ConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // Wraps the single purchase in a list to use the shared path; the single listener later
        // gets index 0 of both lists.
        consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
    }

    public void consumeMultipleAsync(List<Item> purchases, ConsumeMultipleListener listener) throws IabAsyncInProgressException {
        consumeAsyncInternal(purchases, null, listener);
    }

    /** Consumes each purchase in order, with one result per purchase. */
    private void consumeAsyncInternal(final List<Item> purchases, final ConsumeFinishedListener singleListener,
            final ConsumeMultipleListener multipleListener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled in the same order as purchases, so results.get(i) belongs to
                // purchases.get(i).
                final List<IabResult> results = new ArrayList<>();
                for (Item purchase : purchases) {
                    // Each purchase is tried on its own; a failure records its result and the loop
                    // goes on to the next one.
                    try {
                        consume(purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (BillingException e) {
                        results.add(e.getResult());
                    } catch (RemoteException e) {
                        results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku()));
                    }
                }
                finishOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (singleListener != null) {
                            // Only consumeAsync sets singleListener, and it always passes exactly
                            // one purchase, so index 0 exists.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                        if (multipleListener != null) {
                            multipleListener.onConsumeMultipleFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    private void consume(Item purchase) throws BillingException, RemoteException {
        // Checked before the service is touched, so a subscription reports
        // IABHELPER_INVALID_CONSUMPTION even when the helper is not set up.
        if (!ITEM_TYPE_INAPP.equals(purchase.getType())) {
            throw new BillingException(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getType() + "' can't be consumed.");
        }
        // Consumption is by the purchase token read from Play's purchase data.
        int response = service().consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(response, "Error consuming sku " + purchase.getSku());
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // Subscriptions always send an empty extra data string.
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, "");
    }

    /** Starts Play's buy intent for result; the flow ends in handleActivityResult. */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            PurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // A busy helper throws here before anything is stored, so the listener is never called.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = responseOf(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new BillingException(response, "Unable to buy item");
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before the intent starts, so that handleActivityResult can match the result to
            // this flow.
            this.requestCode = requestCode;
            this.purchasingItemType = itemType;
            this.purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // On success the async slot stays claimed; handleActivityResult releases it.
            return;
        } catch (BillingException e) {
            failure = e.getResult();
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // A remote exception and a refused intent both report IABHELPER_SEND_INTENT_FAILED.
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        // On failure, the flow is cleared and the slot released before the listener runs
        // synchronously on the caller's thread with a null purchase.
        purchaseListener = null;
        flagEndAsync();
        listener.onPurchaseFinished(failure, null);
    }

    /**
     * Finishes the purchase flow started with this request code; returns false for any other.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The null check also rejects a second result for the same code, because the first match
        // clears the listener.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Released before any listener call, so the listener may start another operation.
        flagEndAsync();

        // A missing intent or missing extras is read as an empty bundle, whose response defaults
        // to OK.
        Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
        int response = responseOf(extras);
        // Play's code wins when it reports an error; an OK code with a non-OK activity result
        // becomes USER_CANCELED. Example: RESULT_CANCELED with no RESPONSE_CODE gives 1, and
        // RESULT_CANCELED with RESPONSE_CODE 1 also gives 1.
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        String purchaseData = extras.getString("INAPP_PURCHASE_DATA");
        String signature = extras.getString("INAPP_DATA_SIGNATURE");
        // An OK response still needs both strings and a valid signature; otherwise the listener
        // gets IABHELPER_VERIFICATION_FAILED and no purchase.
        if (purchaseData == null || signature == null || !verifyPurchase(purchaseData, signature)) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for the purchase."), null);
            return true;
        }
        // The Item takes the type saved at launch, so a purchase made through
        // launchSubscriptionPurchaseFlow comes back as "subs".
        listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                new Item(purchasingItemType, purchaseData, signature));
        return true;
    }
}
