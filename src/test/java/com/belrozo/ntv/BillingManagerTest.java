/*
 * Drives BillingManager against PlayBillingStandIn and checks the JS callbacks it produces. It
 * covers setup only on a bound service, inventory that leaves out unverified purchases, purchase
 * request codes and types, ignoring other results, and a fresh query after a purchases-updated
 * broadcast.
 */
package com.belrozo.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belrozo.ntv.billing.BillingManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

public class BillingManagerTest extends AppTestBase {

    private BillingManager setUpBilling() throws InterruptedException {
        BillingManager billing = BillingManager.getInstance();
        billing.initialize("onReady", activity);
        // Setup is complete once the ready callback reaches JS with no arguments.
        waitFor(() -> jsCalls().contains("onReady()"));
        return billing;
    }

    @Test
    public void setupCallsBackOnlyWhenTheServiceBinds() throws InterruptedException {
        setUpBilling();
        // With the bind action refused, bindService fails and IabHelper reports
        // BILLING_UNAVAILABLE; the test expects that to produce no onReadyAgain call.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND_ACTION);
        BillingManager.getInstance().initialize("onReadyAgain", activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(jsCalls().contains("onReadyAgain()"));
    }

    @Test
    public void inventoryReportsNothingWhenNothingVerifiedIsOwned() throws InterruptedException {
        BillingManager billing = setUpBilling();
        billing.queryInventory("onInventory");
        waitFor(() -> jsCalls().contains("onInventory(\"[]\")"));

        String data = "{\"productId\":\"com.mfvz.gems2\",\"purchaseToken\":\"token1\"}";
        // This signature does not verify against the app's key, so the second query still reports
        // an empty list while Play keeps owning token1.
        play.addOwned("inapp", "token1", data, "bm90IHNpZ25lZA==");
        billing.queryInventory("onInventory2");
        waitFor(() -> jsCalls().contains("onInventory2(\"[]\")"));
        assertTrue(play.owns("token1"));
    }

    @Test
    public void purchaseStartsPlaysBuyIntentAndReportsItsCancel() throws InterruptedException {
        BillingManager billing = setUpBilling();
        billing.purchase("com.mfvz.gems2", "onBuy");
        IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The first purchase uses request code 10001 and the in-app type; the later subscription
        // gets 10002 and "subs".
        assertEquals(10001, request.requestCode);
        assertEquals("inapp", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));

        // A busy helper refuses another operation, and its callback is never called.
        billing.queryInventory("onBusyInventory");
        // Play's cancel code 1 with RESULT_CANCELED reaches JS as onBuy(false,"Error:1"), the last
        // script logged.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("onBuy(false,\"Error:1\")", jsCalls().get(jsCalls().size() - 1));
        // About 300 ms of idling gives a stray inventory callback the chance to appear before the
        // test asserts it never came.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(jsCalls().contains("onBusyInventory(\"[]\")"));

        billing.purchase("com.mfvz.subs1", "onSubscribe");
        assertEquals(10002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals("subs", shadowOf(activity).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void handleActivityResultIgnoresOtherRequestCodes() throws InterruptedException {
        BillingManager billing = setUpBilling();
        billing.purchase("com.mfvz.gems2", "onBuy");
        // IabHelper.handleActivityResult rejects any code other than the pending one, so 20000 is
        // expected to leave onBuy uncalled.
        billing.onActivityResult(20000, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(jsCalls().stream().anyMatch(call -> call.startsWith("onBuy")));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesInventoryAgain() throws InterruptedException {
        BillingManager billing = setUpBilling();
        billing.queryInventory("onInventory");
        waitFor(() -> jsCalls().contains("onInventory(\"[]\")"));
        // The broadcast is expected to start another query reported through the same onInventory
        // callback, so the empty-list script appears twice.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        waitFor(() -> jsCalls().stream().filter("onInventory(\"[]\")"::equals).count() == 2);
    }
}
