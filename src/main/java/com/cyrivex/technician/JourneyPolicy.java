/*
 * Pure yes/no rules for travel tracking: whether a path and status describe an en-route trip, and
 * whether every precondition for starting holds.
 */
package com.cyrivex.technician;

final class JourneyPolicy {
    private JourneyPolicy() {
    }

    /**
     * Builds the expected path from the id, so id 7 matches only "/tracking/7" and never a
     * project-tracking path.
     */
    static boolean travelMatches(String path, int trackingId,
                                 String status) {
        return trackingId > 0 &&
            ("/tracking/" + trackingId).equals(path) &&
            "enroute".equals(status);
    }

    static boolean mayStart(boolean signedIn, boolean selfVisit,
                            boolean consent, boolean active,
                            boolean destination, boolean unavailable) {
        return signedIn && selfVisit && consent &&
            !active && destination && !unavailable;
    }
}
