/*
 * Tests the app's helpers under Robolectric: AppUtils chooses the store app or the web page for
 * rating and builds and posts HTTP queries, JsonUtils reads dotted paths with defaults,
 * BundleUtils builds Bundles from JSON or key/value pairs, and MainThreadHandler moves work onto
 * the main looper.
 */
package com.belrozo.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.belrozo.ntv.util.BundleUtils;
import com.belrozo.ntv.util.MainThreadHandler;
import com.belrozo.ntv.util2.AppUtils;
import com.belrozo.ntv.util2.JsonUtils;
import com.google.gson.JsonObject;

import eventserver.EventServerStandIn;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class UtilsTest extends AppTestBase {

    @Test
    public void rateAppOpensTheStoreAppElseTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // registered activities decide what rateApp can open.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);

        // No activity takes the market scheme yet, so rateApp must end up opening the web page.
        AppUtils.StoreUtils.rateApp(activity);
        assertEquals("https://play.google.com/store/apps/details?id=com.belrozo.ntv",
                shadowOf(app).getNextStartedActivity().getDataString());

        ComponentName storeApp = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        packages.addActivityIfNotPresent(storeApp);
        packages.addIntentFilterForActivity(storeApp, market);
        // Now an activity takes the market scheme, so the store app is chosen and named by an
        // explicit component.
        AppUtils.StoreUtils.rateApp(activity);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.belrozo.ntv", store.getDataString());
        assertEquals("com.android.vending", store.getComponent().getPackageName());
    }

    @Test
    public void httpPostAndQuery() throws Exception {
        assertNull(AppUtils.HttpUtils.post("", Collections.singletonMap("q", "x")));
        try (EventServerStandIn server = new EventServerStandIn(18432)) {
            // The loopback server only has /event, so this POST gets a 404 and post gives null, as
            // it does for the empty URL above.
            assertNull(AppUtils.HttpUtils.post("http://127.0.0.1:18432/missing", Collections.singletonMap("q", "x")));
        }
        // Form encoding turns "a b&c" into a+b%26c, and plat=android follows the given pairs; an
        // empty map gives "" with no plat at all.
        assertEquals("q=a+b%26c&plat=android", AppUtils.HttpUtils.buildQuery(Collections.singletonMap("q", "a b&c")));
        assertEquals("", AppUtils.HttpUtils.buildQuery(Collections.emptyMap()));
    }

    @Test
    public void jsonLookups() {
        JsonObject json = JsonUtils.parseObject("{\"a\":{\"b\":{\"c\":7}},\"n\":null,\"s\":5}");
        assertEquals(7, (int) JsonUtils.getIntOr(json, "a.b.c", 0));
        // Each dot steps into a nested object; a missing key, a JSON null or a non-object on the
        // way gives the default instead of throwing.
        assertEquals(3, (int) JsonUtils.getIntOr(json, "a.x.c", 3));
        assertEquals(3, (int) JsonUtils.getIntOr(json, "n", 3));
        assertEquals("5", JsonUtils.getString(json, "s"));
        assertEquals(3, (int) JsonUtils.getIntOr(json, "n.c", 3));
        assertEquals("d", JsonUtils.getStringOr(json, "s.c", "d"));
        assertEquals("x", JsonUtils.parseToMap("{\"s\":\"x\"}").get("s"));
        // Malformed input gives an empty object rather than null.
        assertEquals(0, JsonUtils.parseObject("{not json").size());
    }

    @Test
    public void bundlesFromJsonAndPairs() {
        Bundle fromJson = BundleUtils.jsonToBundle("{\"n\":\"12\",\"s\":\"x\"}");
        // Bundle.getInt gives 0 for a value of another type, so the string "12" must have been
        // stored as an int.
        assertEquals(12, fromJson.getInt("n"));
        assertEquals("x", fromJson.getString("s"));

        // An odd count of arguments leaves a key without a value and gives null.
        assertNull(BundleUtils.pairsToBundle("key"));
        Bundle fromPairs = BundleUtils.pairsToBundle("i", 3, "b", true);
        // The int 3 comes back through getDouble, so numbers are stored as doubles.
        assertEquals(3.0, fromPairs.getDouble("i"), 0);
        assertEquals(true, fromPairs.getBoolean("b"));
    }

    @Test
    public void mainThreadHandlerRunsPostedWorkOnTheMainLooper() throws InterruptedException {
        AtomicReference<Looper> ranOn = new AtomicReference<>();
        Thread poster = new Thread(() -> MainThreadHandler.getInstance().post(() -> ranOn.set(Looper.myLooper())));
        poster.start();
        poster.join();
        // Runs what the other thread queued on the main looper, so ranOn is set before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper(), ranOn.get());
    }
}
