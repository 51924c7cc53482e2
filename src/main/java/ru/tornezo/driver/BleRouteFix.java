package ru.tornezo.driver;

/**
 * Immutable beacon fix: the shorter constructors chain to the full one, setting test and unsigned
 * to false. security() gives a display label and fresh() decides whether the fix may still be
 * used.
 */
final class BleRouteFix {
    final String id;
    final String name;
    final double latitude;
    final double longitude;
    /**
     * Compared with the millisecond clock passed to fresh() and used by BleEstimate for ordering
     * and ages.
     */
    final long receivedAt;
    final long expiresAt;
    final int rssi;
    final boolean test;
    final boolean unsigned;

    BleRouteFix(String id, String name, double latitude, double longitude, long receivedAt, long expiresAt, int rssi) {
        this(id, name, latitude, longitude, receivedAt, expiresAt, rssi, false);
    }

    BleRouteFix(String id, String name, double latitude, double longitude, long receivedAt, long expiresAt, int rssi, boolean test) {
        this(id, name, latitude, longitude, receivedAt, expiresAt, rssi, test, false);
    }

    BleRouteFix(String id, String name, double latitude, double longitude, long receivedAt, long expiresAt, int rssi, boolean test, boolean unsigned) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.receivedAt = receivedAt;
        this.expiresAt = expiresAt;
        this.rssi = rssi;
        this.test = test;
        this.unsigned = unsigned;
    }

    String security() {
        // unsigned is checked first, so an unsigned test fix shows the legacy label.
        if (unsigned) return "Legacy · без подписи";
        return test ? "ТЕСТ · MAC" : "подпись проверена";
    }

    /**
     * The fix must be at most 15 s old and not in the future. Expiry is checked against the reader's
     * Unix time in seconds.
     */
    boolean fresh(long now, long unixNow) {
        // Example: received at 10 000 ms, the fix stays fresh through 25 000 ms inclusive, and
        // only while expiresAt is strictly greater than unixNow and the coordinates pass
        // LocationGate.
        return now >= receivedAt && now - receivedAt <= 15_000
                && unixNow < expiresAt
                && LocationGate.fresh(latitude, longitude, 0);
    }
}
