/*
 * Turns route Results into at most one sound per sample: ENTER on reaching the route from off or
 * unknown, and LEAVE once Departure confirms leaving after being on it. An unknown result restarts
 * departure tracking.
 */
package ru.tornezo.driver;

final class RouteSoundPolicy {
    static final int NONE = 0, ENTER = 1, LEAVE = 2;
    private Boolean onRoute; private long last = -1; private RouteGuard.Departure departure = new RouteGuard.Departure();
    int accept(RouteGuard.Result result, long now) {
        if (!result.known) { departure = new RouteGuard.Departure(); return NONE; }
        if (now <= last) return NONE; last = now; boolean confirmedDeparture = departure.accept(result, now);
        if (result.onRoute) { int sound = Boolean.TRUE.equals(onRoute) ? NONE : ENTER; onRoute = true; return sound; }
        if (confirmedDeparture) { boolean previous = Boolean.TRUE.equals(onRoute); onRoute = false; return previous ? LEAVE : NONE; }
        return NONE;
    }
}
