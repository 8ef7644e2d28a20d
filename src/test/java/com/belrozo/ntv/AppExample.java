/*
 * Plays one full session end to end: billing setup, an inventory query, two canceled purchases, a
 * subscription report and two game log lines. It then prints every script sent to JS and the ad
 * flag.
 */
package com.belrozo.ntv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrozo.ntv.billing.BillingManager;
import com.belrozo.ntv.util2.AppLogger;

import eventserver.EventServerStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The README's example: the app started under Robolectric with Play's billing stand-in bound and
 * the event server stand-in listening, then the JS layer's calls played. Run it with
 * mvn -q test -Dtest=AppExample
 */
public class AppExample extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The event server listens on port 18432 and closes when the block ends.
        try (EventServerStandIn server = new EventServerStandIn(18432)) {
            BillingManager billing = BillingManager.getInstance();
            billing.initialize("onBillingReady", activity);
            // Waits for the setup callback, the first script sent to JS.
            waitFor(() -> jsCalls().size() == 1);
            billing.queryInventory("onInventory");
            waitFor(() -> jsCalls().size() == 2);
            for (String sku : new String[] {"com.mfvz.gems2", "com.mfvz.subs1"}) {
                // Each purchase must end before the next one starts, since the helper runs one
                // operation at a time; the canceled result ends it at once.
                billing.purchase(sku, "onPurchase");
                // Play's purchase screen answers for a user who does not pay: canceled.
                int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
                shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED,
                        new Intent().putExtra("RESPONSE_CODE", 1));
            }
            billing.reportSubscribed("onSubscribed");

            AppLogger.logInfo("game", "logEvent:LevelDetail {\"chapter\":1,\"stage\":2,\"level\":5,\"stars\":3}");
            AppLogger.logInfo("game", "event:plant {flower=\"rose\"}");
            // The polled report is discarded; this only gives the background post up to ten
            // seconds to arrive.
            server.reports.poll(10, TimeUnit.SECONDS);
            for (String script : jsCalls()) {
                System.out.println("evalString: " + script);
            }
            System.out.println("isShow: " + AppLogger.isShow());
        }
    }
}
