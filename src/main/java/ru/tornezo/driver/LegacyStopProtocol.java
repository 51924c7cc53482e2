/*
 * Recognizes legacy stop beacons: raw payloads become Packets through iBeacon or telemetry, and
 * accept looks up a packet's id in a fixed table of validated References to build a BleRouteFix
 * for a recent sighting. The table is indexed by id and refuses repeated ids or station ids.
 */
package ru.tornezo.driver;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class LegacyStopProtocol {
    static final class Reference {
        final long id;
        final String stationId;
        final String name;
        final double latitude;
        final double longitude;
        final int rssiAtOneMeter;
        final long expires;

        Reference(long id, String stationId, String name, int latE7, int longE7,
                  int rssiAtOneMeter, long expires) {
            // Coordinates arrive as degrees times 1e7 and are converted inside the check, with
            // LocationGate.fresh at age 0 used only as a finiteness and range test, e.g. latE7
            // 900000001 gives 90.0000001 and fails.
            if (id < 1L || id > 0xFFFFFFFFL || stationId == null
                    || !stationId.matches("STOP-[0-9A-F]{16}")
                    || name == null || name.isEmpty() || name.length() > 256
                    || !LocationGate.fresh(this.latitude = latE7 / 1e7,
                    this.longitude = longE7 / 1e7, 0L)
                    || rssiAtOneMeter < -127 || rssiAtOneMeter > -1 || expires <= 0L) {
                throw new IllegalArgumentException("Invalid Legacy STOP reference");
            }
            this.id = id;
            this.stationId = stationId;
            this.name = name;
            this.rssiAtOneMeter = rssiAtOneMeter;
            this.expires = expires;
        }
    }

    static final class Packet {
        final long id;
        final int rssiAtOneMeter;
        final int millivolts;
        Packet(long id, int rssiAtOneMeter, int millivolts) {
            this.id = id;
            this.rssiAtOneMeter = rssiAtOneMeter;
            this.millivolts = millivolts;
        }
    }
    private final Map<Long, Reference> references = new HashMap<>();
    LegacyStopProtocol(Collection<Reference> values) {
        if (values.size() > 10_000) {
            throw new IllegalArgumentException("Too many Legacy references");
        }
        Set<String> stationIds = new HashSet<>();
        for (Reference reference : values) {
            // put returns the earlier entry for a repeated id and add returns false for a repeated
            // station id; either throws, and more than 10,000 references are refused above.
            if (references.put(reference.id, reference) != null
                    || !stationIds.add(reference.stationId)) {
                throw new IllegalArgumentException("Duplicate Legacy identity");
            }
        }
    }

    BleRouteFix accept(Packet packet, int rssi, long observedAtMs,
                       long nowMs, long unixNow) {
        // Rejects RSSI outside -127..20, sightings in the future and those older than 5 s;
        // observed at 1000 with now 6001 is 5001 ms old and dropped.
        if (packet == null || rssi < -127 || rssi > 20 || observedAtMs < 0L
                || observedAtMs > nowMs || nowMs - observedAtMs > 5_000L) {
            return null;
        }
        Reference reference = references.get(packet.id);
        // expires is compared with the reader's Unix time in seconds, and the reference is dropped
        // once that time reaches it.
        if (reference == null || unixNow >= reference.expires) return null;
        return new BleRouteFix(reference.stationId, reference.name, reference.latitude,
                reference.longitude, observedAtMs, reference.expires, rssi,
                false, true);
    }

    static Packet iBeacon(byte[] p) {
        if (p == null || p.length != 23) return null;
        for (int i = 0; i < BeaconProtocol.IBEACON_PREFIX.length; i++) {
            if (p[i] != BeaconProtocol.IBEACON_PREFIX[i]) return null;
        }
        long id = 0;
        // Bytes 18..21 form the id big-endian, so 00 00 01 02 gives 258.
        for (int i = 18; i < 22; i++) id = (id << 8) | (p[i] & 0xFFL);
        // Byte 22 is the signed RSSI at 1 m and must be negative; id 0 is refused.
        return id != 0L && p[22] < 0 ? new Packet(id, p[22], 0) : null;
    }

    static Packet telemetry(byte[] p) {
        if (p == null || p.length != 10 || p[0] != 1) return null;
        long id = 0;
        // Telemetry stores the id little-endian in bytes 1..4, the reverse of the iBeacon layout.
        for (int i = 0; i < 4; i++) id |= (p[1 + i] & 0xFFL) << (i * 8);
        if (id == 0L) return null;
        int mv = (p[6] & 0xFF) | ((p[7] & 0xFF) << 8);
        // Voltage is kept only when bit 0 of byte 9 is set and it lies in 2500..4500 mV, otherwise
        // 0.
        boolean valid = (p[9] & 0x01) != 0 && mv >= 2500 && mv <= 4500;
        return new Packet(id, 0, valid ? mv : 0);
    }
}
