/*
 * Encodes phone tag Settings into three advertisement payloads: a 23-byte iBeacon frame, a 10-byte
 * telemetry frame and a 6-byte legacy frame. The first two use the byte layouts that
 * LegacyStopProtocol parses.
 */
package ru.tornezo.driver;

final class PhoneTagCodec {
    static final class Settings {
        final long id; final int intervalMs, requestedDbm, mode, rssi, vehicle, route;
        Settings(long id, int intervalMs, int requestedDbm, int mode, int rssi, int vehicle, int route) {
            if (id < 1L || id > 0xFFFFFFFFL) throw new IllegalArgumentException("ID: 1…4294967295");
            if (intervalMs < 100 || intervalMs > 10_000 || intervalMs % 5 != 0) throw new IllegalArgumentException("Интервал: 100…10000 мс, шаг 5 мс");
            if (requestedDbm < -127 || requestedDbm > 1) throw new IllegalArgumentException("Запрашиваемая мощность: −127…+1 dBm");
            if (mode < 0 || mode > 2) throw new IllegalArgumentException("Неверный формат");
            if (rssi < -127 || rssi > -1) throw new IllegalArgumentException("RSSI на 1 м: −127…−1 dBm");
            if (vehicle < 1 || vehicle > 0xFFFF || route < 0 || route > 0xFFFF) throw new IllegalArgumentException("Совместимость: транспорт 1…65535, маршрут 0…65535");
            this.id = id; this.intervalMs = intervalMs; this.requestedDbm = requestedDbm; this.mode = mode; this.rssi = rssi; this.vehicle = vehicle; this.route = route;
        }
        /**
         * Converts milliseconds to 0.625 ms units; the step-of-5 rule keeps it exact, e.g. 100 ms
         * gives 160.
         */
        int intervalUnits() { return intervalMs * 8 / 5; }
    }

    static byte[] iBeacon(Settings s) {
        byte[] p = new byte[23];
        System.arraycopy(BeaconProtocol.IBEACON_PREFIX, 0, p, 0, 18);
        // Writes the id big-endian into bytes 18..21 after the 18-byte prefix.
        for (int i = 0; i < 4; i++) p[18 + i] = (byte) (s.id >> (24 - i * 8));
        p[22] = (byte) s.rssi;
        return p;
    }

    static byte[] telemetry(Settings s, int dbm, int batteryPct, int mv, boolean charging) {
        if (dbm < -127 || dbm > 20) throw new IllegalArgumentException("Unknown actual TX power");
        // Out-of-range voltage becomes 0, which also clears the valid bit below.
        if (mv < 2500 || mv > 4500) mv = 0;
        byte[] p = new byte[10];
        p[0] = 1;
        for (int i = 0; i < 4; i++) p[1 + i] = (byte) (s.id >> (i * 8));
        // An unknown battery percentage is sent as 0xFF.
        p[5] = (byte) (batteryPct < 0 || batteryPct > 100 ? 0xFF : batteryPct);
        p[6] = (byte) mv;
        p[7] = (byte) (mv >> 8);
        p[8] = (byte) dbm;
        // Bit 0 marks a valid voltage and bit 1 carries the charging flag.
        p[9] = (byte) (((mv != 0) ? 1 : 0) | (charging ? 0x02 : 0));
        return p;
    }

    static byte[] legacy(Settings s) {
        // Vehicle and route follow the two header bytes as 16-bit little-endian values.
        return new byte[]{2, 1, (byte) s.vehicle, (byte) (s.vehicle >> 8), (byte) s.route, (byte) (s.route >> 8)};
    }
}
