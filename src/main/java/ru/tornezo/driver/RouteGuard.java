/*
 * Decides from a position whether a vehicle is on a route built of path polylines and stops, and
 * which direction and terminal stop it matches. evaluate projects a fix onto each path segment and
 * then checks the stops, while beacon checks the stops alone. Arrival and Departure take these
 * Results sample by sample and keep timing state between calls.
 */
package ru.tornezo.driver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Matches positions against verified route shapes and stops. */
final class RouteGuard {
    static final class Path {
        final String id; final double[][] points;
        Path(String id, double[][] points) { this.id = id; this.points = points; }
    }

    static final class Stop {
        final String id, direction; final double lat, lon; final boolean terminal;
        final int sequence;
        Stop(String id, String direction, double lat, double lon, boolean terminal) { this(id, direction, lat, lon, terminal, 0); }
        Stop(String id, String direction, double lat, double lon, boolean terminal, int sequence) { this.id = id; this.direction = direction; this.lat = lat; this.lon = lon; this.terminal = terminal; this.sequence = sequence; }
    }

    static final class Result {
        boolean known, onRoute, offRoute, atStop; double distance = Double.POSITIVE_INFINITY; String direction = "", terminal = "";
        boolean canStart() { return known && onRoute; }
    }

    final List<Path> paths; final List<Stop> stops;
    RouteGuard(List<Path> paths, List<Stop> stops) { this.paths = paths; this.stops = stops; }

    /**
     * Flat approximation in metres at 111 320 m per degree, with longitude shrunk by the cosine of
     * the first latitude; at latitude 60 a degree of longitude counts as 55 660 m.
     */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dx = (lon2 - lon1) * 111_320 * Math.cos(lat1 * Math.PI / 180), dy = (lat2 - lat1) * 111_320;
        return Math.hypot(dx, dy);
    }

    /**
     * Returns a direction only when the fixes are more than 80 m apart and a stop with positive
     * sequence within 40 m of the first fix is followed, in the same direction, by a
     * higher-sequence stop within 40 m of the second.
     */
    String directionBetween(double lat1, double lon1, double lat2, double lon2) {
        if (!LocationGate.fresh(lat1, lon1, 0) || !LocationGate.fresh(lat2, lon2, 0)) return "";
        if (distance(lat1, lon1, lat2, lon2) <= 80) return "";
        Set<String> results = new HashSet<>();
        for (Stop first : stops) {
            if (first.sequence <= 0 || !(distance(lat1, lon1, first.lat, first.lon) <= 40)) continue;
            for (Stop second : stops) {
                if (first.direction.equals(second.direction) && second.sequence > first.sequence
                        && distance(lat2, lon2, second.lat, second.lon) <= 40) results.add(second.direction);
            }
        }
        // A rider who returns to the same stop or crosses ambiguous stops has no safely known direction.
        return results.size() == 1 ? results.iterator().next() : "";
    }

    /** Treats a fresh position within 40 m of a known stop as on the route at that stop. */
    Result beacon(double lat, double lon, String beaconDirection) {
        Result result = new Result();
        if (!LocationGate.fresh(lat, lon, 0)) return result;
        for (Stop stop : stops) {
            if (!(distance(lat, lon, stop.lat, stop.lon) <= 40)) continue;
            // Each stop within 40 m sets these flags again; only a direction-matching terminal
            // sets terminal, and the last such match wins.
            result.known = true; result.onRoute = true; result.atStop = true; result.distance = 0;
            result.direction = beaconDirection;
            // Requires a matching direction so the opposite direction's terminal is ignored.
            if (stop.terminal && !beaconDirection.isEmpty() && beaconDirection.equals(stop.direction)) result.terminal = stop.id;
        }
        return result;
    }

    /**
     * Fixes failing LocationGate.fresh, with accuracy outside 0 to 30 m, or with no paths give an
     * unknown Result. Between 50 m and accuracy plus 90 m, neither onRoute nor offRoute is set.
     */
    Result evaluate(double lat, double lon, double accuracy, long ageMs, double heading, String beaconDirection) {
        Result result = new Result();
        if (!LocationGate.fresh(lat, lon, ageMs) || !Double.isFinite(accuracy) || accuracy < 0 || accuracy > 30 || paths.isEmpty())
            return result;
        result.known = true;
        double bestScore = Double.POSITIVE_INFINITY; String bestDirection = "";
        for (Path path : paths) for (int i = 1; i < path.points.length; i++) {
            double[] a = path.points[i - 1], b = path.points[i];
            double m = 111_320, cos = Math.cos(lat * Math.PI / 180);
            double ax = (a[0]-lon) * m * cos, ay = (a[1]-lat) * m;
            double vx = (b[0]-a[0]) * m * cos, vy = (b[1]-a[1]) * m, len = vx*vx+vy*vy;
            if (len < 1) continue;
            // Clamping t to 0..1 makes d the distance to the nearest point of the segment,
            // endpoints included.
            double t = Math.max(0, Math.min(1, -(ax*vx+ay*vy)/len)), d = Math.hypot(ax+t*vx, ay+t*vy);
            result.distance = Math.min(result.distance, d);
            if (d > 50) continue;
            double bearing = (Math.toDegrees(Math.atan2(vx, vy)) + 360) % 360;
            // Smallest angle between bearing and heading, in 0..180: bearing 10 and heading 350
            // give |((10-350+540)%360)-180| = 20. A non-finite heading gives 180, which the
            // 45-degree test rejects.
            double delta = Double.isFinite(heading) ? Math.abs(((bearing - heading + 540) % 360) - 180) : 180;
            if (delta > 45) continue;
            // Metres and degrees add into one score, so a segment 20 m away at 10 degrees (30)
            // beats one 5 m away at 30 degrees (35).
            double score = d + delta;
            if (score < bestScore) { bestScore = score; bestDirection = path.id; }
        }
        if (!Double.isFinite(result.distance)) { result.known = false; return result; }
        result.onRoute = result.distance <= 50; result.offRoute = result.distance > accuracy + 90;
        result.direction = bestDirection.isEmpty() ? beaconDirection : bestDirection;
        for (Stop stop : stops) if (distance(lat, lon, stop.lat, stop.lon) <= 40) {
            result.atStop = true;
            // Only a terminal of the matched direction counts.
            if (stop.terminal && !result.direction.isEmpty() && result.direction.equals(stop.direction)) result.terminal = stop.id;
        }
        return result;
    }

    /** Offers a terminal arrival once, after a 10 s dwell there away from the start point. */
    static final class Arrival {
        /**
         * furthest holds the largest on-route distance from the start point, so the near-start
         * block lifts once the vehicle has been 80 m or more away.
         */
        private String candidate = ""; private long last = -1, since = -1; private final long started; private final double lat, lon; private double furthest; private boolean offered;
        Arrival(double startLat, double startLon, long now) { lat = startLat; lon = startLon; started = now; }
        void resetDwell() { candidate = ""; since = -1; }
        String acceptBeacon(Result result, double beaconLatitude, double beaconLongitude, long now) {
            return accept(result, beaconLatitude, beaconLongitude, 0, now);
        }

        String accept(Result result, double latitude, double longitude, double scheduledAccuracy, long now) {
            // Samples that are not newer than the last one are ignored.
            if (now <= last) return "";
            // A BLE or app interruption is a discontinuity, not a simulation of seconds that never happened.
            if (last >= 0 && now - last > 15_000) { candidate = ""; since = -1; }
            last = now;
            if (result.known && result.onRoute) furthest = Math.max(furthest, distance(lat, lon, latitude, longitude));
            boolean nearStart = distance(lat, lon, latitude, longitude) <= 40 && furthest < 80;
            // A sample that is unknown, off route, not at a matched terminal, near the start, or
            // with scheduledAccuracy outside 0 to under 2 resets the dwell. acceptBeacon passes 0,
            // which meets the accuracy rule.
            if (!result.known || !result.onRoute || result.terminal.isEmpty() || !Double.isFinite(scheduledAccuracy) || scheduledAccuracy < 0 || scheduledAccuracy >= 2 || nearStart) { candidate = ""; since = -1; return ""; }
            // A new terminal restarts the dwell clock: samples at 0, 5 000 and 10 000 ms at one
            // terminal offer it on the third, and offered then blocks any later offer.
            if (!candidate.equals(result.terminal)) { candidate = result.terminal; since = now; }
            if (!offered && now - since >= 10_000) { offered = true; return candidate; }
            return "";
        }
    }

    /** Confirms leaving the route after three off-route samples spanning 10 s; an unknown fix cannot confirm it. */
    static final class Departure {
        private int count; private long since = -1, lastSample = -1;
        boolean accept(Result result, long now) {
            if (now <= lastSample) return false;
            if (lastSample >= 0 && now - lastSample > 15_000) { since = -1; count = 0; }
            lastSample = now;
            if (!result.known || !result.offRoute) { since = -1; count = 0; return false; }
            if (since < 0) since = now;
            // Both conditions must hold: samples at 0, 1 and 2 s wait for another at 10 s, and two
            // samples 12 s apart still wait for a third.
            return ++count >= 3 && now - since >= 10_000;
        }
    }
}
