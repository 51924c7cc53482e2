/*
 * Keeps up to 32 recently seen reference beacons by id, each with a name, signal strength and time
 * seen. Listing first prunes entries older than TTL or stamped after now, then formats the rest
 * newest first and flags those past FRESH.
 */
package ru.tornezo.driver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/** Short-lived reference-beacon picture; stale entries age out. */
final class RecentReferences {
    /**
     * These are milliseconds: an entry 20 000 ms old is listed but flagged, and one 100 000 ms old
     * is removed.
     */
    static final long FRESH = 15_000, TTL = 90_000;
    private static final class Seen { String name; int rssi; long at; }
    private final LinkedHashMap<String, Seen> entries = new LinkedHashMap<>();

    void clear() { entries.clear(); }
    void add(String id, String name, int rssi, long now) {
        // Removing first moves a re-seen id to the end of insertion order, so the loop below
        // evicts the least recently seen entry.
        entries.remove(id);
        Seen seen = new Seen();
        seen.name = name.isBlank() ? id : name; seen.rssi = rssi; seen.at = now;
        entries.put(id, seen);
        while (entries.size() > 32) entries.remove(entries.keySet().iterator().next());
    }

    List<String> list(long now) {
        entries.entrySet().removeIf(e -> now < e.getValue().at || now - e.getValue().at > TTL);
        List<Seen> rows = new ArrayList<>(entries.values());
        rows.sort(Comparator.comparingLong((Seen s) -> s.at).reversed());
        List<String> out = new ArrayList<>();
        for (Seen s : rows) {
            long age = now - s.at;
            out.add(s.name + " · " + s.rssi + " dBm · " + age + " мс" + (age > FRESH ? " · нет свежего кадра" : ""));
        }
        return out;
    }

    /**
     * Calls list only for its pruning, so aged-out entries cannot count as fresh.
     */
    boolean hasFresh(long now) { list(now); return entries.values().stream().anyMatch(s -> now - s.at <= FRESH); }

    String summary(long now) {
        List<String> rows = list(now);
        if (rows.isEmpty()) return "не обнаружены";
        return String.join("\n", rows.subList(0, Math.min(2, rows.size()))) + (rows.size() > 2 ? "\nЕщё: " + (rows.size() - 2) : "");
    }
}
