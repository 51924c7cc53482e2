/*
 * Decides whether an automatic trip hold may be released. It requires a known route and a fresh
 * GPS reading, then compares the GPS position with a fresh fix (more than 120 m apart) or, without
 * such a fix, uses the departure tracker's answer.
 */
package ru.tornezo.driver;

final class AutoTripPolicy {
    private final RouteGuard.Departure departure = new RouteGuard.Departure();

    boolean releaseHold(
            RouteGuard.Result route, long now, double gpsLat, double gpsLon, double fixLat, double fixLon) {
        // The tracker is updated before any early return, so it sees every call even when the
        // result is false.
        boolean departed = departure.accept(route, now);
        if (!route.known || !LocationGate.fresh(gpsLat, gpsLon, 0)) return false;
        return LocationGate.fresh(fixLat, fixLon, 0)
                ? RouteGuard.distance(gpsLat, gpsLon, fixLat, fixLon) > 120.0
                : departed;
    }
}
