/*
 * Checks that game event lines reach the event server with the device uid, and that other lines
 * send nothing.
 */
package com.belrozo.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.belrozo.ntv.util2.AppLogger;

import eventserver.EventServerStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventReporterTest extends AppTestBase {

    @Test
    public void gameEventsReachTheEventServer() throws Exception {
        // The uid sent with reports comes from this android_id, as the first assertion checks.
        Settings.System.putString(activity.getContentResolver(), "android_id", "device-42");
        try (EventServerStandIn server = new EventServerStandIn(18432)) {
            AppLogger.logInfo("game", "event:plant {flower=\"rose\"}");
            String report = server.reports.poll(10, TimeUnit.SECONDS);
            assertTrue(report, report.contains("uid=device-42"));

            // A buy_flower event is expected to clear adShop.
            AppLogger.adShop = "Video";
            AppLogger.logInfo("game", "event:buy_flower {flower=\"rose\"}");
            assertEquals("", AppLogger.adShop);
            AppLogger.logInfo("game", "a plain info line");
            // No further report should arrive within a second after the buy_flower event and the
            // plain line.
            assertNull(server.reports.poll(1, TimeUnit.SECONDS));
        }
    }
}
