/*
 * Probes the catalog with an HTTPS HEAD request on one worker thread. On the Handler's thread it
 * stores the round-trip time, or -1 on failure, and schedules the next probe 30 s later.
 * generation ties each reply to the start that launched it, so replies from before a stop or
 * restart are dropped, and checking prevents overlapping probes within one start.
 */
package ru.tornezo.driver;

import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** Periodically probes the driver catalog over HTTPS and records the round-trip time. */
final class ServerHealth implements AutoCloseable {
    private final Handler main;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * connection is volatile so the worker's write is visible to stop, which disconnects an
     * in-flight request.
     */
    private volatile HttpsURLConnection connection; private boolean active; private long generation; boolean checking; long checkedAt;
    long roundTripMs = -1;
    private final Runnable next = this::probe;

    ServerHealth(Handler handler) { main = handler; }

    void start() {
        if (active) return; active = true; ++generation; checkedAt = 0; roundTripMs = -1; probe();
    }

    void stop() {
        active = false; ++generation; checking = false; main.removeCallbacks(next);
        HttpsURLConnection current = connection; if (current != null) current.disconnect();
    }

    private void probe() {
        if (!active || checking) return;
        checking = true; long expected = generation;
        worker.execute(() -> {
            long started = SystemClock.elapsedRealtime(), latency = -1; HttpsURLConnection current = null;
            try {
                current = (HttpsURLConnection) new URL("https://transit.example/transport/driver-catalog.php?brief=1").openConnection();
                connection = current;
                // Redirects are not followed, so a redirect status counts as a failure.
                current.setRequestMethod("HEAD"); current.setInstanceFollowRedirects(false);
                current.setConnectTimeout(4_000); current.setReadTimeout(4_000); current.setUseCaches(false);
                current.setRequestProperty("Cache-Control", "no-cache");
                // A HEAD request checks status and content type without downloading the catalog.
                if (current.getResponseCode() != HttpsURLConnection.HTTP_OK || current.getContentType() == null
                        || !current.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json"))
                    throw new IOException("Unexpected service response");
                // Kept at least 1 ms so a success never records 0; any failure leaves -1.
                latency = Math.max(1, SystemClock.elapsedRealtime() - started);
            } catch (Exception ignored) {
            } finally {
                if (current != null) current.disconnect();
                // Clears the shared field only if no newer probe has replaced it.
                if (connection == current) connection = null;
            }
            long measured = latency;
            // A stale reply neither updates the timing nor reschedules, so only the current start
            // keeps the 30 s cycle going.
            main.post(() -> { if (!active || expected != generation) return; checking = false; roundTripMs = measured; checkedAt = SystemClock.elapsedRealtime(); main.postDelayed(next, 30_000); });
        });
    }

    @Override public void close() { stop(); worker.shutdownNow(); }
}
