/*
 * Gates location fixes on stored settings: geolocation counts as enabled unless manually switched
 * off or mode is 1, and each manual toggle sets a time floor below which fixes are refused.
 */
package ru.tornezo.driver;

import android.content.Context;
import android.os.SystemClock;

final class GeoNavigation {
    static final String MANUAL_OFF = "manual-geolocation-off";
    private static long acceptedAfter;

    static boolean manuallyOff(Context context) {
        return DriverData.prefs(context).getBoolean(MANUAL_OFF, false);
    }

    static boolean enabled(Context context) {
        return !manuallyOff(context)
                && DriverData.prefs(context).getInt("mode", 0) != 1;
    }

    static void setManuallyOff(Context context, boolean off) {
        // Stamped before saving, so fixes taken before the toggle fail accepts; until the first
        // toggle the floor is 0 and every fix passes.
        acceptedAfter = SystemClock.elapsedRealtimeNanos();
        DriverData.prefs(context).edit().putBoolean(MANUAL_OFF, off).apply();
        TrackingService.geolocationChanged();
    }

    static boolean accepts(Context context, long fixElapsedNanos) {
        return enabled(context) && fixElapsedNanos >= acceptedAfter;
    }
}
