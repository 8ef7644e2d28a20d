/*
 * Passes every broadcast it receives to a PurchaseListener by calling onPurchasesUpdated, without
 * reading the intent. BillingManager registers it for purchase-update broadcasts.
 */
package com.belrozo.ntv.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for intents fired when purchases are updated.
 */

public class PurchaseReceiver extends BroadcastReceiver {

    public interface PurchaseListener {
        void onPurchasesUpdated();
    }

    private final PurchaseListener manager;

    public PurchaseReceiver(PurchaseListener manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null listener turns broadcasts into no-ops.
        if (manager != null) {
            manager.onPurchasesUpdated();
        }
    }
}
