/*
 * Decides when a catalog refresh is due: the last success must be a day old, missing or in the
 * future, and the last attempt at least 15 minutes old or likewise missing.
 */
package ru.tornezo.driver;

final class CatalogPolicy {
    static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    static final long RETRY_MS = 15L * 60L * 1000L;

    private CatalogPolicy() {}

    static boolean refreshDue(long lastRefreshMs, long lastAttemptMs, long nowMs) {
        // A clock earlier than the stored time counts as expired, so a clock moved backwards does
        // not block refreshing.
        boolean expired = lastRefreshMs <= 0 || nowMs < lastRefreshMs || nowMs - lastRefreshMs >= MAX_AGE_MS;
        boolean retryReady = lastAttemptMs <= 0 || nowMs < lastAttemptMs || nowMs - lastAttemptMs >= RETRY_MS;
        return expired && retryReady;
    }
}
