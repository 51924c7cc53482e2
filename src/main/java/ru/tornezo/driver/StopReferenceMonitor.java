/*
 * Keeps one process-wide StopReferenceReader while any owner holds it, with owners compared by
 * identity. The first acquire also starts a 5 s tick on the main looper. The static queries report
 * a stopped state when no reader exists.
 */
package ru.tornezo.driver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** Shares one stop-beacon reader among owners and closes it when the last owner releases it. */
final class StopReferenceMonitor {
    private static StopReferenceReader reader;
    /**
     * Uses an identity set, so owners that override equals still count separately, and repeated
     * acquires by one owner need one release.
     */
    private static final Set<Object> owners = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Runnable tick = new Runnable() {
        @Override public void run() {
            if (reader == null || owners.isEmpty()) return;
            // Restart the scan and refresh every 5 s while someone holds the monitor.
            reader.start(); reader.refresh(); main.postDelayed(this, 5000);
        }
    };

    static void acquire(Context context, Object owner) {
        owners.add(owner);
        // Only the first acquire creates the reader and posts the tick; later ones just restart
        // scanning.
        if (reader == null) { reader = new StopReferenceReader(context.getApplicationContext()); main.post(tick); }
        else reader.start();
    }

    static void release(Object owner) {
        owners.remove(owner);
        if (!owners.isEmpty()) return;
        main.removeCallbacks(tick); if (reader != null) reader.close(); reader = null;
    }

    static void retry() { if (reader != null) reader.start(); }
    static String status() { return reader == null ? "BLE остановок · чтение остановлено" : reader.status(); }
    static String visible() { return reader == null ? "чтение остановлено" : reader.visible(); }
    static boolean hasFresh() { return reader != null && reader.hasFresh(); }
    static BleRouteFix routeFix(RouteGuard route) { return reader == null ? null : reader.routeFix(route); }
}
