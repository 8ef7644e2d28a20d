/*
 * Runs in-app purchases for a script layer. initialize builds an IabHelper and starts its setup;
 * once setup succeeds it registers a PurchaseReceiver and calls the script's setup callback.
 * queryInventory, purchase and purchase-update broadcasts each start an asynchronous IabHelper
 * operation, and the listeners report back through Js.call using the callback names stored in
 * inventoryCallback and purchaseCallback. Owned items other than the subscription SKU are
 * consumed, both after inventory queries and after purchases; the subscription SKU only sets the
 * subscribed flag that reportSubscribed returns. initialize must run first, since the other calls
 * use the iabHelper and activity it sets.
 */
package com.belrozo.ntv.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import com.belrozo.ntv.util2.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jsModule.Js;
import jsModule.JsApi;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BillingManager implements PurchaseReceiver.PurchaseListener {

    private static BillingManager instance;
    private static String logTag = "IAPCenter";

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * constructor is public, so separate instances can still be made directly.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Stays null until initialize runs; each listener checks it and returns early while it is
     * null.
     */
    private IabHelper iabHelper = null;

    public BillingManager() {
    }

    private PurchaseReceiver receiver = null;
    private Activity activity = null;

    /**
     * Each queryInventory or purchase call overwrites these names, so a pending operation reports
     * to whichever callback was stored most recently.
     */
    private String inventoryCallback;
    private String purchaseCallback;

    /**
     * Wraps each entry in double quotes and joins them with commas, so ["a","b"] becomes ["a","b"]
     * and an empty list becomes []. Entries are copied without escaping, so they must not contain
     * quotes or backslashes.
     */
    private String toJsonArray(List<String> list) {
        StringBuilder str = new StringBuilder();
        str.append("[");
        for (int i = 0; i < list.size(); i++) {
            str.append("\"");
            str.append(list.get(i));
            str.append("\"");

            // Adds a comma between entries but not after the last one.
            if(i != list.size()-1){
                str.append(",");
            }
        }
        str.append("]");
        return str.toString();
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, ItemRegistry inventory) {
            AppLogger.logInfo(logTag, "Query inventory finished.");

            if (iabHelper == null) return;

            if (result.isFailure()) {
                AppLogger.logError(logTag, "Failed to query inventory: " + result);
                return;
            }

            AppLogger.logInfo(logTag, "Query inventory was successful.");
            final List<Item> consumablePurchases = new ArrayList<Item>();

            // The subscription SKU only sets subscribed and is kept. Every other owned item is
            // queued for consumption. No code here sets subscribed back to false.
            for (Item purchase : inventory.getItems()) {
                AppLogger.logInfo(logTag, "found owned:" + purchase.getSku());
                if(purchase.getSku().equals(subsSku)){
                    subscribed = true;
                }else{
                    consumablePurchases.add(purchase);
                }
            }
            try {
                // Consumes every queued item in one call. The listener pairs purchases[i] with
                // results[i], and only items whose consumption succeeded are provisioned and named
                // to the script. The script gets "[]" when nothing was consumed.
                iabHelper.consumeMultipleAsync(consumablePurchases, new IabHelper.ConsumeMultipleListener() {
                    @Override
                    public void onConsumeMultipleFinished(List<Item> purchases, List<IabResult> results) {
                        List<String> consumedSkus = new ArrayList<String>();
                        for (int i = 0; i < purchases.size(); i++) {
                            Item purchase = purchases.get(i);
                            IabResult consumeResult = results.get(i);
                            if(consumeResult.isSuccess()){
                                consumedSkus.add(purchase.getSku());
                                provisionPurchase(purchase);
                            }
                        }
                        Js.call(inventoryCallback, toJsonArray(consumedSkus));
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e) {
                // When this branch is taken nothing is consumed and inventoryCallback is not
                // called.
                AppLogger.logError(logTag, "Error consuming gas. Another async operation in progress.");
            }
        }
    };



    // Callback for when a purchase is finished
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Item purchase) {
            AppLogger.logInfo(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null) return;

            AppLogger.logInfo(logTag, "Purchase successful.");

            // On failure the script gets false plus "Error:" and the numeric response code.
            if (result.isFailure()) {
                // handle error
                AppLogger.logError(logTag, "Error purchasing: " + result);
                Js.call(purchaseCallback, false, "Error:" + result.getResponse());
                return;
            }

            // A subscription is not consumed, so success is reported right away with its SKU. For
            // other products, success is reported later, by consumeListener, once consumption
            // finishes.
            if (purchase.getSku().equals(subsSku)) {
                Js.call(purchaseCallback, true, purchase.getSku());
                Map<String, String> participant = new HashMap<String, String>();
                participant.put("uid", JsApi.getUid());
                participant.put("purchaseData", purchase.getPurchaseData());
                participant.put("dataSignature", purchase.getDataSignature());
                participant.put("transactionId", purchase.getTransactionId());
                String autoRenew = purchase.autoRenewing ? "true" : "false";
            } else {
                try {
                    iabHelper.consumeAsync(purchase, consumeListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    AppLogger.logError(logTag, "Error consuming. Another async operation in progress.");
                }
            }

        }
    };

    // Called when consumption of a purchased item is finished
    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener() {
        // Completes the purchase path for consumable products and reports the outcome to
        // purchaseCallback.
        @Override
        public void onConsumeFinished(Item purchase, IabResult result) {
            AppLogger.logInfo(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (iabHelper == null) return;

            if (result.isSuccess()) {
                AppLogger.logInfo(logTag, "Consumption successful. Provisioning.");

                // Success is reported to the script before provisionPurchase runs.
                Js.call(purchaseCallback, true, purchase.getSku());

                // provision item
                provisionPurchase(purchase);
            } else {
                AppLogger.logError(logTag, "Error while consuming: " + result);
                // This failure path sends the result's message, while a failed purchase sends its
                // response code.
                Js.call(purchaseCallback, false, "Error:" + result.getMessage());
            }

        }
    };

    /**
     * Looks up the SKU's price through getPrice, which for some SKUs also calls AppLogger.saveUSD,
     * so each provisioning can record an amount.
     */
    private void provisionPurchase(Item purchase) {
        double price = BillingManager.getPrice(purchase.getSku());
        Map<String, String> participant = new HashMap<String, String>();
        participant.put("uid", JsApi.getUid());
        String sku = purchase.getSku();
        String purchaseData = purchase.getPurchaseData();
        String signature = purchase.getDataSignature();
        String transactionID = purchase.getTransactionId();
    }

    /**
     * Compared against SKUs throughout the class to choose between subscription handling and
     * consumable handling.
     */
    public final String subsSku = "com.mfvz.subs1";
    /**
     * Becomes true only when an inventory query finds the subscription SKU among the owned items.
     */
    private boolean subscribed = false;

    /**
     * Returns 0 for null or unknown SKUs. gems3 through gems6 and subs1 first pass a fixed whole
     * amount to saveUSD: gems3 saves 10 and returns 9.99, and subs1 saves 60 and returns 3.99.
     * gems1 and gems2 save nothing.
     */
    public static double getPrice(String sku) {
        if (sku == null) return 0;
        switch (sku) {
            case "com.mfvz.gems1":
                return 0.99;
            case "com.mfvz.gems2":
                return 4.99;
            case "com.mfvz.gems3":
                AppLogger.saveUSD(10);
                return 9.99;
            case "com.mfvz.gems4":
                AppLogger.saveUSD(20);
                return 19.99;
            case "com.mfvz.gems5":
                AppLogger.saveUSD(50);
                return 49.99;
            case "com.mfvz.gems6":
                AppLogger.saveUSD(100);
                return 99.99;
            case "com.mfvz.subs1":
                AppLogger.saveUSD(60);
                return 3.99;
            default:
                return 0.00;
        }
    }

    /**
     * Passes activity results to the helper, which reports whether it handled them. Nothing
     * happens before initialize, because iabHelper is null until then.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logInfo(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (iabHelper == null) return;

        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            AppLogger.logInfo(logTag, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Stores the callback before starting the query. If another operation is in progress, the
     * query does not run and the callback is not called.
     */
    public void queryInventory(String callback) {
        try {
            inventoryCallback = callback;
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            AppLogger.logError(logTag, "Error querying inventory. Another async operation in progress.");
        }
    }

    public void initialize(String callback, Activity activity) {
        this.activity = activity;

        // Decodes the embedded Base64 text and passes the result to the IabHelper constructor.
        String decoded = new String(Base64.decode("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFuWk51V04vQ09LYnpYUFZ3VFdlQ2ptVnVKZnNsbnZWZklHQ0J4NlJJUlgwb0lVL3B6cWU4clFWRzJWUEhnVkRYSG9jQ3dTbUJjNDNYL0pDSWhELzhjMXVUNjYxWFF5NHRLa2Z3czdvamQ1YWNyUTQ5bC9ZUkl3bmZJeHdhRDZoY2Iyc0hOajMyTncxYnpXbE94UFZZK2hjSlhFVjZod1BWUHo3cS9OK0lKMjZublk4b0thYmZnVVc3L1BnOURTN1Z0TjQ2VGt5SlB2NW5SdmF4dXJXN3JTdFFWUnZwblJrUS85ekFwMTZQRlZTQVV5enNFZEFkTFIvYXQ3cWtSSHFIUS9aQTg0bU45Q0dBOVVaTlFiUmlKTjZWWEJ3WkxFZHJmeGczek1lTThaS1l1dG0zdTZYT1JTWkxUTVFvaHhMNm1senQyWkphSDMvay8zTVo4RXMwSndJREFRQUI=".getBytes(), Base64.DEFAULT));

        // Uses the Cocos2dx context here, while the purchase flows use the activity passed in.
        iabHelper = new IabHelper(Cocos2dxActivity.getContext(), decoded);

        // enable debug logging
        iabHelper.enableDebugLogging(true);

        // Start setup; the listener is called once setup completes.
        iabHelper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                AppLogger.logInfo(logTag, "Setup finished.");

                // On a setup failure, no receiver is registered and the script's setup callback is
                // never called.
                if (!result.isSuccess()) {
                    AppLogger.logError(logTag, "Problem setting up in-app billing: " + result);
                    return;
                }

                if (iabHelper == null) return;

                receiver = new PurchaseReceiver(BillingManager.this);
                // After setup, PURCHASES_UPDATED broadcasts reach onPurchasesUpdated, which
                // queries the inventory again.
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                Cocos2dxActivity.getContext().registerReceiver(receiver, filter);

                AppLogger.logInfo(logTag, "Setup successful.");
                Js.call(callback);
            }
        });
    }

    public void purchase(String productID, String callback) {
        try {
            purchaseCallback = callback;
            // The subscription SKU uses the subscription flow with code 10002. Every other product
            // uses the one-time flow with code 10001 and an empty extra string.
            if(productID.equals(subsSku)){
                iabHelper.launchSubscriptionPurchaseFlow(activity,
                        productID,
                        10002,
                        purchaseListener);
            }else {
                iabHelper.launchPurchaseFlow(activity,
                        productID,
                        10001,
                        purchaseListener,
                        "");
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            AppLogger.logError(logTag, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * Reuses inventoryListener, so results go to the callback stored by the last queryInventory
     * call, which is still null if queryInventory was never called.
     */
    @Override
    public void onPurchasesUpdated() {
        AppLogger.logInfo(logTag, "Querying inventory.");
        try {
            iabHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            AppLogger.logError(logTag, "Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Reports false until some inventory query has found the subscription SKU.
     */
    public void reportSubscribed(String callback) {
        Js.call(callback, subscribed);
    }
}
