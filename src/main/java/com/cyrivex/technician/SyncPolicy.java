/*
 * Pure decisions for background syncing: whether a response differs from the last one, how long to
 * wait after failures, and whether a pending change may be applied or a poll started. Both of the
 * last two are gated on session and visibility flags.
 */
package com.cyrivex.technician;

import java.util.Objects;

final class SyncPolicy {
    private SyncPolicy() {
    }

    /**
     * A difference in either value, including null versus non-null, counts as a change.
     */
    static boolean changed(String previousEtag, String responseEtag,
                           String previousVersion, String responseVersion) {
        return !Objects.equals(previousEtag, responseEtag) ||
            !Objects.equals(previousVersion, responseVersion);
    }

    /**
     * Doubles from 8 s up to a cap. 0 or 1 failures give 8000 ms, 2 give 16000, 3 give 32000, and
     * 4 or more stay at 64000.
     */
    static long retryDelay(int consecutiveFailures) {
        int exponent = Math.max(0,
            Math.min(3, consecutiveFailures - 1));
        return 8_000L * (1L << exponent);
    }

    static boolean canApply(boolean pending, boolean signedIn,
                            boolean sessionChecked, boolean activityClosed,
                            boolean locationSaved,
                            boolean interactive, boolean appVisible) {
        return pending && signedIn && sessionChecked &&
            !activityClosed && locationSaved && interactive && appVisible;
    }

    /**
     * Polling waits while a mutation runs or a change is pending, and until nowMs reaches
     * notBeforeMs.
     */
    static boolean canPoll(boolean signedIn, boolean sessionChecked,
                           boolean activityClosed, boolean mutationActive,
                           boolean interactive, boolean appVisible,
                           boolean hasPending, long nowMs,
                           long notBeforeMs) {
        return signedIn && sessionChecked && !activityClosed &&
            !mutationActive && interactive && appVisible && !hasPending &&
            nowMs >= notBeforeMs;
    }
}
