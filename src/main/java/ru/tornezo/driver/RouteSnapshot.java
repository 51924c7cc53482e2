/*
 * Builds a RouteGuard from a route JSON object and keeps only verified shapes and stops; an empty
 * drivenDirection keeps all directions. Shapes become paths keyed by their direction. Each stop
 * becomes one entry per direction it belongs to, and the highest sequence in a direction marks its
 * terminal. Any JSON type or missing-key error gives a guard with no paths or stops.
 */
package ru.tornezo.driver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RouteSnapshot {
    static RouteGuard read(JSONObject root, String drivenDirection) {
        List<RouteGuard.Path> paths = new ArrayList<>(); List<RouteGuard.Stop> stops = new ArrayList<>();
        try {
            JSONArray shapes = root.optJSONArray("shapes");
            if (shapes != null) for (int i = 0; i < shapes.length(); i++) {
                JSONObject shape = shapes.getJSONObject(i); String direction = shape.getString("direction");
                // Skips unverified shapes, and shapes for other directions when a driven direction
                // is set.
                if (!shape.optBoolean("verified") || !(drivenDirection.isEmpty() || drivenDirection.equals(direction))) continue;
                JSONArray coordinates = shape.getJSONArray("coordinates"); if (coordinates.length() < 2) continue;
                double[][] points = new double[coordinates.length()][2];
                for (int p = 0; p < coordinates.length(); p++) {
                    JSONArray pair = coordinates.getJSONArray(p); points[p] = new double[]{pair.getDouble(0), pair.getDouble(1)};
                    // Pairs are longitude then latitude, and one point failing LocationGate.fresh
                    // discards the whole shape.
                    if (!LocationGate.fresh(points[p][1], points[p][0], 0)) { points = null; break; }
                }
                if (points != null) paths.add(new RouteGuard.Path(direction, points));
            }
            // Without a stops array the paths are still returned, with no stops.
            JSONArray array = root.optJSONArray("stops"); if (array == null) return new RouteGuard(paths, stops);
            // Direction names come from route_positions, or from the stop's group when those are absent.
            Set<String> directions = new LinkedHashSet<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject stop = array.getJSONObject(i); JSONObject byDirection = stop.optJSONObject("route_positions");
                if (byDirection != null) { Iterator<String> names = byDirection.keys(); while (names.hasNext()) directions.add(names.next()); }
                else if (!stop.optString("group").isEmpty()) directions.add(stop.optString("group"));
            }
            for (String direction : directions) {
                if (!drivenDirection.isEmpty() && !drivenDirection.equals(direction)) continue;
                // max counts every stop, including ones skipped below. With sequences 1, 2 and 3
                // where stop 3 is unverified, stop 2 is not marked terminal and the direction has
                // no terminal.
                int max = 0; for (int i = 0; i < array.length(); i++) max = Math.max(max, order(array.getJSONObject(i), direction));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject stop = array.getJSONObject(i); int s = order(stop, direction);
                    if (s <= 0 || !stop.optBoolean("coordinates_verified") || stop.isNull("latitude") || stop.isNull("longitude")) continue;
                    double lat = stop.getDouble("latitude"), lon = stop.getDouble("longitude");
                    if (LocationGate.fresh(lat, lon, 0))
                        stops.add(new RouteGuard.Stop(stop.getString("id"), direction, lat, lon, s == max, s));
                }
            }
            return new RouteGuard(paths, stops);
        } catch (JSONException e) {
            return new RouteGuard(Collections.emptyList(), Collections.emptyList());
        }
    }

    /**
     * route_positions wins when it names the direction; otherwise sequence applies only if group
     * equals the direction, and 0 means the stop is not in it.
     */
    private static int order(JSONObject stop, String direction) {
        JSONObject positions = stop.optJSONObject("route_positions");
        if (positions != null && positions.has(direction)) return positions.optInt(direction, 0);
        return direction.equals(stop.optString("group")) ? stop.optInt("sequence", 0) : 0;
    }
}
