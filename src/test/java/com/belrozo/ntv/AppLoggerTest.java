/*
 * Checks AppLogger's stored level and spend total, the ad rule built on them, and how
 * BillingManager.getPrice changes the total, by reading the shared preferences directly.
 */
package com.belrozo.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrozo.ntv.billing.BillingManager;
import com.belrozo.ntv.util2.AppLogger;

import org.junit.Test;

public class AppLoggerTest extends AppTestBase {

    private static String levelDetail(int level) {
        // The level digit stands at offset 52 of the event text.
        return "logEvent:LevelDetail {\"chapter\":1,\"stage\":2,\"level\":" + level + ",\"stars\":3}";
    }

    /**
     * Level 1 is the default when nothing has been saved.
     */
    private int savedLevel() {
        return activity.getSharedPreferences("ADSLEVEL", Context.MODE_PRIVATE).getInt("LEVEL", 1);
    }

    /**
     * The spend total read by the tests; 0 when unset.
     */
    private int iapTotal() {
        return activity.getSharedPreferences("USD", Context.MODE_PRIVATE).getInt("IAP", 0);
    }

    @Test
    public void levelDetailSavesLevelsFromFour() {
        // Level 3 is below the threshold in the test name, so the stored level stays at its
        // default of 1; level 5 then replaces it.
        AppLogger.logInfo("game", levelDetail(3));
        assertEquals(1, savedLevel());
        AppLogger.logInfo("game", levelDetail(5));
        assertEquals(5, savedLevel());
    }

    @Test
    public void adsShowBelowThirtyDollarsFromLevelFour() {
        AppLogger.saveUSD(25);
        AppLogger.saveLEVEL(5);
        // USD 25 at level 5 shows ads, and dropping to level 3 hides them; back at level 5, the
        // test expects saveUSD(5) to hide them again.
        assertTrue(AppLogger.isShow());
        AppLogger.saveLEVEL(3);
        assertFalse(AppLogger.isShow());
        AppLogger.saveLEVEL(5);
        AppLogger.saveUSD(5);
        assertFalse(AppLogger.isShow());
    }

    @Test
    public void getPriceAddsToTheIapTotal() {
        // A known SKU returns its 9.99 price and raises the stored total from 0 to 10; an unknown
        // SKU or null returns 0 and leaves the total at 10.
        assertEquals(9.99, BillingManager.getPrice("com.mfvz.gems3"), 0);
        assertEquals(10, iapTotal());
        assertEquals(0, BillingManager.getPrice("com.mfvz.unknown"), 0);
        assertEquals(0, BillingManager.getPrice(null), 0);
        assertEquals(10, iapTotal());
    }
}
