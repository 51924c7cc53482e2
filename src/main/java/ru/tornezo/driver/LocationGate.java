/*
 * Validates location readings: fresh needs finite in-range coordinates no older than 15 s, goodGps
 * needs a present fix with accuracy from 0 to 50 m within the same age, and preferIncoming chooses
 * between two fixes.
 */
package ru.tornezo.driver;

final class LocationGate {
    static final long MAX_AGE_MS = 15_000L;

    static boolean fresh(double latitude, double longitude, long ageMs) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && latitude >= -90d && latitude <= 90d
                && longitude >= -180d && longitude <= 180d
                && ageMs >= 0L && ageMs <= MAX_AGE_MS;
    }

    static boolean goodGps(boolean present, float accuracyM, long ageMs) {
        return present && Float.isFinite(accuracyM) && accuracyM >= 0f
                && accuracyM <= 50f && ageMs >= 0L && ageMs <= MAX_AGE_MS;
    }

    static boolean preferIncoming(boolean incomingPresent, float incomingAccuracy, long incomingAge,
                                  long incomingTimeMs, boolean currentPresent, float currentAccuracy,
                                  long currentAge, long currentTimeMs) {
        boolean incomingGood = goodGps(incomingPresent, incomingAccuracy, incomingAge);
        boolean currentGood = goodGps(currentPresent, currentAccuracy, currentAge);
        // A good fix beats a poor one; when both are good or both poor, the newer time wins and a
        // tie favours the incoming fix.
        if (incomingGood != currentGood) return incomingGood;
        return incomingTimeMs >= currentTimeMs;
    }
}
