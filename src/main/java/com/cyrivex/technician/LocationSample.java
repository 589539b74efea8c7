/*
 * Pure checks that decide whether a location fix, a tracking path and a tracking deadline are
 * usable, keeping timing rules in one testable place.
 */
package com.cyrivex.technician;

final class LocationSample {
    private LocationSample() {
    }

    /**
     * A fix is accepted only if it is newer than the last accepted one, not in the future, at most
     * 60 s old, and has a finite accuracy of 0 to 1000 m. With now 100000 and last 30000, time
     * 35000 is too old and time 120000 is in the future.
     */
    static boolean accepts(long timeMs, long lastAcceptedMs,
                           long nowMs, float accuracyMeters) {
        return timeMs > lastAcceptedMs && timeMs <= nowMs &&
            timeMs >= nowMs - 60000L &&
            Float.isFinite(accuracyMeters) &&
            accuracyMeters >= 0f &&
            accuracyMeters <= 1000f;
    }

    static boolean coordinates(double latitude, double longitude) {
        return Double.isFinite(latitude) &&
            Double.isFinite(longitude) &&
            latitude >= -90 && latitude <= 90 &&
            longitude >= -180 && longitude <= 180;
    }

    static boolean path(String value) {
        return value != null && value.matches(
            "/(tracking|project-tracking)/[1-9][0-9]{0,9}"
        );
    }

    /**
     * The ttl is limited to 12 hours (43,200 s), and the sum is checked against Long.MAX_VALUE
     * before adding. For example, start 1000 with ttl 60 gives 61000.
     */
    static long deadline(long startMs, long ttlSeconds) {
        if (startMs < 0 || ttlSeconds <= 0 ||
                ttlSeconds > 12 * 60 * 60) {
            throw new IllegalArgumentException();
        }
        long ttlMs = ttlSeconds * 1000L;
        if (startMs > Long.MAX_VALUE - ttlMs) {
            throw new IllegalArgumentException();
        }
        return startMs + ttlMs;
    }

    /**
     * Returns true once now has passed a non-negative deadline. A negative deadline always yields
     * false.
     */
    static boolean active(long nowMs, long deadlineMs) {
        return deadlineMs >= 0 && nowMs > deadlineMs;
    }

    /**
     * Applies only to plain tracking paths while moving, within two minutes after the deadline.
     * For deadline 61000, this holds from now 61001 through 181000.
     */
    static boolean renewalDue(String path, long nowMs,
                              long deadlineMs, boolean moving) {
        return path != null &&
            path.matches("/tracking/[1-9][0-9]{0,9}") && moving &&
            active(nowMs, deadlineMs) &&
            nowMs - deadlineMs <= 2 * 60_000L;
    }

    /**
     * Same shape as renewalDue, but requires pending items and the feature flag, and allows a
     * four-minute window.
     */
    static boolean authRenewalDue(String path, long nowMs,
                                  long deadlineMs,
                                  boolean hasPending,
                                  boolean enabled) {
        return enabled && hasPending && path != null &&
            path.matches("/tracking/[1-9][0-9]{0,9}") &&
            active(nowMs, deadlineMs) &&
            nowMs - deadlineMs <= 4 * 60_000L;
    }

    /**
     * The time must be non-negative, not in the future, and at most 90 s before now.
     */
    static boolean fresh(long timeMs, long nowMs) {
        return timeMs >= 0 && nowMs >= timeMs &&
            nowMs - timeMs <= 90_000;
    }

    /**
     * Returns true for exactly 401, 403, 404, 409, 410 and 422, and false for every other status,
     * including 5xx.
     */
    static boolean stopOnStatus(int status) {
        return status == 401 || status == 403 || status == 404 ||
            status == 409 || status == 410 || status == 422;
    }
}
