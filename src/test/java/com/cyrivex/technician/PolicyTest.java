/*
 * Pins the pure decision helpers SyncPolicy, JourneyPolicy, LocationSample and InvoicePrintHtml
 * with fixed inputs, with no Android or network.
 */
package com.cyrivex.technician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PolicyTest {
    @Test
    public void syncBacksOffAndWaitsForItsTurn() {
        // The delay doubles from 8 s per attempt, yet attempt 9 gives 64 s rather than 8 s × 2^8,
        // so the growth is capped.
        assertEquals(8_000L, SyncPolicy.retryDelay(1));
        assertEquals(16_000L, SyncPolicy.retryDelay(2));
        assertEquals(64_000L, SyncPolicy.retryDelay(9));
        // Equal etags with different versions still count as a change; only both being equal means
        // unchanged.
        assertTrue(SyncPolicy.changed("\"a\"", "\"a\"", "1", "2"));
        assertFalse(SyncPolicy.changed("\"a\"", "\"a\"", "1", "1"));
        assertFalse(SyncPolicy.canPoll(true, true, false, false, true, true, false, 999, 1000));
        assertFalse(SyncPolicy.canPoll(true, false, false, false, true, true, false, 1000, 1000));
        assertFalse(SyncPolicy.canApply(true, true, true, false, true, true, false));
    }

    @Test
    public void travelStartsOnlyForItsOwnEnrouteVisit() {
        assertTrue(JourneyPolicy.travelMatches("/tracking/7", 7, "enroute"));
        assertFalse(JourneyPolicy.travelMatches("/project-tracking/7", 7, "enroute"));
        assertFalse(JourneyPolicy.travelMatches("/tracking/7", 7, "onsite"));
        assertFalse(JourneyPolicy.mayStart(true, true, true, true, true, false));
        assertFalse(JourneyPolicy.mayStart(true, true, true, false, true, true));
    }

    @Test
    public void trackingDeadlinesAndFixes() {
        // 1000 ms plus 60 s gives 61000 ms.
        assertEquals(61_000L, LocationSample.deadline(1000, 60));
        try {
            // A duration of 43201 seconds, one second past 12 hours, is refused.
            LocationSample.deadline(1000, 43_201);
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
        }
        // TrackingService passes the deadline first: active while now is before it.
        assertTrue(LocationSample.active(61_000, 1000));
        // At the deadline itself the sample is already inactive.
        assertFalse(LocationSample.active(61_000, 61_000));
        assertFalse(LocationSample.accepts(35_000, 30_000, 100_000, 5f));
        assertFalse(LocationSample.stopOnStatus(503));
        // A 503 keeps tracking going, while 410, the status the portal gives for an ended session,
        // stops it.
        assertTrue(LocationSample.stopOnStatus(410));
    }

    @Test
    public void invoicesPrintOnlyWhenTheirSumsAgree() {
        InvoicePrintHtml.Line line = new InvoicePrintHtml.Line("فیلتر", "part", 3, 250, 750);
        try {
            // 3 × 250 is 750, so a stated line total of 700 is refused.
            new InvoicePrintHtml.Line("فیلتر", "part", 3, 250, 700);
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A total of 750 less 500 paid leaves 250, so a due of 300 is refused.
            InvoicePrintHtml.render("INV-1", "issued", "x", Arrays.asList(line), 750, 500, 300);
            throw new AssertionError();
        } catch (IllegalArgumentException expected) {
        }
    }
}
