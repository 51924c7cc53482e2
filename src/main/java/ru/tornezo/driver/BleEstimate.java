/*
 * Estimates where the vehicle is along its route from a stream of beacon fixes. accept() keeps the
 * latest fix as anchor, the previously seen beacon and a travel direction. position() then chooses
 * a phase by the anchor's age and places a point on the route path matching that direction. It
 * interpolates between the two beacons or toward the next stop in sequence, and falls back to the
 * beacon's own spot.
 */
package ru.tornezo.driver;

import java.util.ArrayList;
import java.util.List;

final class BleEstimate {
    /**
     * Age limits in milliseconds used by position(): up to FRESH counts as at the beacon, up to
     * MIDDLE as just departing, and beyond EXPIRE no estimate is given.
     */
    static final long FRESH = 15_000;
    static final long MIDDLE = 30_000;
    static final long EXPIRE = 120_000;

    static final class Position {
        /**
         * fraction is the share of the way between the two points used for interpolation, 0 when
         * the beacon's own spot is returned; observationAt is the anchor's receive time.
         */
        final double latitude; final double longitude; final double fraction; final long observationAt; final long computedAt; final String stationId; final String name; final String direction; final String phase;
        Position(double latitude, double longitude, double fraction, long obs, long now, String id, String name, String direction, String phase) { this.latitude=latitude; this.longitude=longitude; this.fraction=fraction; observationAt=obs; computedAt=now; stationId=id; this.name=name; this.direction=direction; this.phase=phase; }
        String label() {
            // last_stop and any unrecognised phase both fall through to the default label.
            switch (phase) { case "at_stop": return "У остановки"; case "departing": return "После остановки"; case "between": return "Между остановками"; case "approaching": return "Подъезжаем"; default: return "Последняя остановка"; }
        }
    }
    private final RouteGuard route;
    /**
     * anchor is the newest accepted fix; previous is the beacon that was anchor before the id
     * changed, kept only if it was at most EXPIRE older.
     */
    private BleRouteFix anchor;
    private BleRouteFix previous;
    /**
     * Start of the current uninterrupted run of the anchor's id; reset when the id changes or the
     * same id reappears after more than FRESH.
     */
    private long firstSeen;
    /**
     * Path id; once set it is replaced only by a non-empty hint, otherwise it is derived once from
     * two successive beacons.
     */
    private String direction = "";
    BleEstimate(RouteGuard route) { this.route = route; }

    void accept(BleRouteFix fix, String directionHint) {
        if (fix == null || !route.beacon(fix.latitude, fix.longitude, "").canStart()) return;
        // Fixes not newer than the anchor are dropped, so the anchor's time only moves forward and
        // duplicates do nothing.
        if (anchor != null && fix.receivedAt <= anchor.receivedAt) return;
        if (directionHint.length() > 0) direction = directionHint;
        if (anchor == null || !anchor.id.equals(fix.id)) {
            // Example: previous beacon received at 0, new one at 130 000 ms: the gap exceeds 120
            // 000, so no previous is kept and no approach is interpolated.
            previous = anchor != null && fix.receivedAt - anchor.receivedAt <= EXPIRE ? anchor : null;
            firstSeen = fix.receivedAt;
            if (previous != null && direction.length() == 0) direction = route.directionBetween(
                    previous.latitude, previous.longitude, fix.latitude, fix.longitude);
        } else if (fix.receivedAt - anchor.receivedAt > FRESH) {
            firstSeen = fix.receivedAt;
            previous = null;
        }
        anchor = fix;
    }

    Position position(long now) {
        // null before any fix, when the clock is behind the anchor, or when the anchor is over 120
        // s old.
        if (anchor == null || now < anchor.receivedAt || now - anchor.receivedAt > EXPIRE) return null;
        long age = now - anchor.receivedAt;
        if (age <= FRESH) {
            // Approaching is shown only while this beacon's run is under 5 s old and a previous
            // beacon exists. Example: first seen at t=0, latest fix at 4 s gives a point 92.5% of
            // the way from previous to anchor; a latest fix at 6 s gives at_stop.
            if (previous != null && anchor.receivedAt - firstSeen < 5_000) {
                double[] p = between(previous.latitude, previous.longitude, anchor.latitude, anchor.longitude, 0.925);
                if (p != null) return make(p, 0.925, now, "approaching");
            }
            return make(new double[]{anchor.latitude, anchor.longitude}, 0, now, "at_stop");
        }
        // Looks for the stop within 40 m of the beacon in the current direction; two different
        // sequence numbers there are ambiguous and give last_stop.
        RouteGuard.Stop current = null;
        for (RouteGuard.Stop s : route.stops) {
            if (!s.direction.equals(direction) || !(RouteGuard.distance(
                    anchor.latitude, anchor.longitude, s.lat, s.lon) <= 40)) continue;
            if (current != null && current.sequence != s.sequence) return make(
                    new double[]{anchor.latitude, anchor.longitude}, 0, now, "last_stop");
            current = s;
        }
        RouteGuard.Stop next = null;
        // next is the stop in this direction with the smallest sequence above current's; it stays
        // null when current is null.
        if (current != null) for (RouteGuard.Stop s : route.stops)
            if (s.direction.equals(direction) && s.sequence > current.sequence
                    && (next == null || s.sequence < next.sequence)) next = s;
        // Interpolation happens only toward the directly following sequence; a gap in numbering
        // falls back to last_stop.
        if (next != null && next.sequence == current.sequence + 1) {
            // Between 15 and 30 s old the point sits 7.5% of the way to the next stop (departing);
            // from 30 to 120 s it sits halfway (between).
            double t = age <= MIDDLE ? 0.075 : 0.5;
            double[] p = between(anchor.latitude, anchor.longitude, next.lat, next.lon, t);
            if (p != null) return make(p, t, now, age <= MIDDLE ? "departing" : "between");
        }
        // Reached when no stop matched, no following stop exists, or the path could not be used.
        return make(new double[]{anchor.latitude, anchor.longitude}, 0, now, "last_stop");
    }

    private Position make(double[] point, double fraction, long now, String phase) {
        return new Position(point[0], point[1], fraction, anchor.receivedAt, now, anchor.id, anchor.name, direction, phase);
    }

    private double[] between(double fromLat, double fromLon, double toLat, double toLon, double fraction) {
        // Needs exactly one path whose id equals the direction; none or several give null.
        if (direction.length() == 0) return null;
        RouteGuard.Path selected = null;
        for (RouteGuard.Path path : route.paths) {
            if (!path.id.equals(direction)) continue;
            if (selected != null) return null;
            selected = path;
        }
        if (selected == null) return null;
        double first = progress(selected, fromLat, fromLon);
        double last = progress(selected, toLat, toLon);
        // Both ends must map unambiguously onto the path, and the target end must lie more than 1
        // m further along; otherwise, for example when travelling against the path, null is
        // returned.
        if (!Double.isFinite(first) || !Double.isFinite(last) || last <= first + 1) return null;
        // Example: first at 200 m and last at 600 m with fraction 0.925 give a target of 570 m
        // along the path.
        double target = first + (last - first) * fraction;
        double cumulative = 0;
        for (int i = 1; i < selected.points.length; i++) {
            double[] left = selected.points[i - 1];
            double[] right = selected.points[i];
            // Path points are stored as longitude then latitude, hence the swapped indices here
            // and in the returned array.
            double length = RouteGuard.distance(left[1], left[0], right[1], right[0]);
            // Walks the segments until the one containing the target and interpolates linearly
            // inside it; if the sum of lengths never reaches the target, null results.
            if (length > 0 && cumulative + length >= target) {
                double scalar = (target - cumulative) / length;
                return new double[]{left[1] + (right[1] - left[1]) * scalar,
                        left[0] + (right[0] - left[0]) * scalar};
            }
            cumulative += length;
        }
        return null;
    }

    private static double progress(RouteGuard.Path path, double latitude, double longitude) {
        // Projects the point onto each segment in a flat approximation (111 320 m per degree,
        // longitude scaled by the cosine of latitude) and returns the distance along the path of
        // the nearest projection.
        double best = Double.POSITIVE_INFINITY, bestAlong = Double.NaN, cumulative = 0;
        List<double[]> candidates = new ArrayList<>();
        for (int i = 1; i < path.points.length; i++) {
            double[] left = path.points[i - 1], right = path.points[i];
            double scale = Math.cos(Math.PI * latitude / 180.0);
            double ax = (left[0] - longitude) * 111_320 * scale;
            double ay = (left[1] - latitude) * 111_320;
            double bx = (right[0] - left[0]) * 111_320 * scale;
            double by = (right[1] - left[1]) * 111_320;
            double length2 = bx * bx + by * by;
            double length = RouteGuard.distance(left[1], left[0], right[1], right[0]);
            // Segments shorter than about 1 m are skipped, which also avoids dividing by a
            // near-zero length.
            if (length2 < 1) continue;
            // Clamping to 0..1 keeps the projection on the segment rather than on its extended
            // line.
            double scalar = Math.max(0, Math.min(1, -(ax * bx + ay * by) / length2));
            double distance = Math.hypot(ax + bx * scalar, ay + by * scalar);
            double along = cumulative + scalar * length;
            candidates.add(new double[]{distance, along});
            if (distance < best) { best = distance; bestAlong = along; }
            cumulative += length;
        }
        // Points more than 50 m from every segment are treated as off the path.
        if (best > 50.0) return Double.NaN;
        // Several route positions of similar distance but far apart along the path make the match ambiguous.
        for (double[] candidate : candidates)
            if (candidate[0] - best < 10.0 && Math.abs(candidate[1] - bestAlong) > 150.0)
                return Double.NaN;
        return bestAlong;
    }
}
