/*
 * Gives each Robolectric test a fresh app. The BillingManager singleton is cleared,
 * PlayBillingStandIn answers the same bind intent that IabHelper.startSetup sends, and AppActivity
 * is created through its full lifecycle. jsCalls and waitFor let tests watch the JS scripts and
 * wait for background work.
 */
package com.belrozo.ntv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.belrozo.ntv.billing.BillingManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as its host does: Play's billing stand-in bound, then AppActivity created. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    protected PlayBillingStandIn play;
    protected AppActivity activity;

    @Before
    public void startApp() throws Exception {
        // Cleared by reflection so that each test builds its own BillingManager instead of reusing
        // one set up by an earlier test.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        play = new PlayBillingStandIn(RuntimeEnvironment.getApplication());
        // The action and package must match the intent built in IabHelper.startSetup, or the bind
        // would not reach play.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), play);
        // setup() runs onCreate, which sets JsApi.activity.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The scripts that reached the engine's evalString. */
    protected static List<String> jsCalls() {
        // Scripts are read from the log under the tag evalString, in the order they were logged.
        return ShadowLog.getLogsForTag("evalString").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds, while background work finishes. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Idling the main looper runs the posts
        // from IabHelper.finishOnMainThread, and the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
