package ru.tornezo.driver;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests do as BLE devices near the phone: an advertisement is handed to every scan the app
 * has running (Robolectric's addScanResult reaches only scans started later).
 */
final class Beacons {
    private Beacons() { }

    /** An advertisement of one manufacturer-specific field. */
    static byte[] manufacturer(int company, byte[] data) {
        return field(0xFF, ByteBuffer.allocate(2 + data.length).order(ByteOrder.LITTLE_ENDIAN).putShort((short) company).put(data).array());
    }

    /** An advertisement of one service-data field under a 128-bit UUID. */
    static byte[] serviceData(UUID uuid, byte[] data) {
        return field(0x21, ByteBuffer.allocate(16 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).put(data).array());
    }

    private static byte[] field(int type, byte[] value) {
        return ByteBuffer.allocate(2 + value.length).put((byte) (value.length + 1)).put((byte) type).put(value).array();
    }

    /** The advertisement heard just now from the device; the main looper then runs what the scans posted. */
    static void hear(String address, byte[] advertisement, int rssi) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        ScanResult heard = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement),
                rssi, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, heard);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
