/*
 * Fetches a JSON update manifest over HTTPS, turns this app's entry into a bounds-checked Release,
 * and downloads the APK it names with size, time and cancellation limits. The APK is accepted only
 * after hash, package, version and signer checks. checkOnOpen runs latest once per process on a
 * single background thread and shows a toast when a newer build applies. download streams to a
 * temporary file while hashing, calls verify, renames the result to verified.apk and records its
 * hash in preferences, which ready later compares against a Release. A static preparing flag with
 * an owner token keeps two preparations from overlapping, and installationPending also consults a
 * stored installer session id.
 */
package ru.tornezo.updates;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdates {
    /**
     * open disables redirects, so a redirecting manifest host fails the HTTP_OK check in latest.
     */
    public static final String MANIFEST =
            "https://updates.example/downloads/android-updates.json";
    /**
     * A single thread means background checks run one after another, never in parallel.
     */
    private static final ExecutorService CHECKER = Executors.newSingleThreadExecutor();
    /**
     * Set once per process under the class lock, so later checkOnOpen calls do nothing even if the
     * first check failed.
     */
    private static boolean checked;
    /**
     * Volatile so installationPending can read it without the lock; it is written only inside the
     * synchronized acquire and release.
     */
    static volatile boolean preparing;
    /**
     * Token of the current holder; release compares it by identity, so a caller that does not hold
     * the flag cannot clear it.
     */
    private static Object preparingOwner;

    /**
     * Not reentrant: a second acquire by the same owner also returns false while the flag is held.
     */
    synchronized static boolean acquire(Object owner) {
        if (preparing) return false;
        preparingOwner = owner;
        preparing = true;
        return true;
    }

    synchronized static void release(Object owner) {
        if (preparingOwner == owner) {
            preparing = false;
            preparingOwner = null;
        }
    }

    synchronized static boolean ownsPreparation(Object owner) {
        return preparingOwner == owner;
    }

    private AppUpdates() { }

    /**
     * Private store for the "session" id read by installationPending and the "sha" of the last
     * verified APK.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * Reports pending while a preparation holds the flag or while the stored installer session
     * still exists; a missing key reads as -1 and gives false.
     */
    public static boolean installationPending(Context context) {
        if (preparing) return true;
        int id = prefs(context).getInt("session", -1);
        if (id < 0) return false;
        if (context.getPackageManager().getPackageInstaller().getSessionInfo(id) != null)
            return true;
        // A session id the installer no longer knows is dropped, so later calls skip the lookup.
        prefs(context).edit().remove("session").apply();
        return false;
    }

    /**
     * Only the first call per process starts a check; network, parse and validation failures are
     * swallowed without any message.
     */
    public static void checkOnOpen(Activity activity) {
        synchronized (AppUpdates.class) {
            if (checked) return;
            checked = true;
        }
        CHECKER.execute(() -> {
            try {
                Release release = latest(activity);
                long installed = installed(activity).getLongVersionCode();
                if (UpdatePolicy.newer(release.code, installed, release.minSdk, Build.VERSION.SDK_INT))
                    activity.runOnUiThread(() -> {
                        // The callback may run after the activity closed or lost focus, so the
                        // toast is shown only to a live, focused activity.
                        if (!activity.isFinishing() && !activity.isDestroyed() && activity.hasWindowFocus())
                            Toast.makeText(activity, "Доступна версия " + release.name
                                            + ". Откройте «Проверить обновления».",
                                    Toast.LENGTH_LONG).show();
                    });
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Accepts only integral JSON numbers: a value given as a string such as "12" is rejected; a
     * missing key throws JSONException from get.
     */
    private static long integer(JSONObject source, String key) throws java.io.IOException, org.json.JSONException {
        Object value = source.get(key);
        if (!(value instanceof Integer || value instanceof Long))
            throw new java.io.IOException("Неверное числовое поле обновления");
        return ((Number) value).longValue();
    }

    static PackageInfo installed(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
    }

    /**
     * Immutable view of one manifest entry; the constructor throws on any bad field, so every
     * Release that exists has passed these checks.
     */
    public static final class Release {
        public final String packageName, name, url, sha, changes;
        public final long code, size;
        public final int minSdk;

        Release(JSONObject json, String expectedPackage) throws Exception {
            packageName = json.getString("package_name");
            name = json.getString("version_name");
            url = json.getString("url");
            sha = json.getString("sha256");
            code = AppUpdates.integer(json, "version_code");
            size = AppUpdates.integer(json, "size");
            long sdk = AppUpdates.integer(json, "min_sdk");
            // The range is checked on the long before the cast, so a huge value cannot wrap into a
            // valid int.
            if (sdk < 34 || sdk > 100)
                throw new java.io.IOException("Неверная версия Android");
            minSdk = (int) sdk;
            // The entry is looked up by this app's package name, and this also requires it to name
            // that same package.
            if (!expectedPackage.equals(packageName))
                throw new java.io.IOException("Обновление для другого приложения");
            // Throws the unchecked IllegalArgumentException, which propagates out of the
            // constructor like the IOExceptions.
            UpdatePolicy.validate(packageName, code, name, minSdk, size, sha, url);
            JSONArray array = json.getJSONArray("changes");
            // Caps the change list at 20 items of at most 500 characters each.
            if (array.length() > 20)
                throw new java.io.IOException("Слишком длинный список изменений");
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < array.length(); index++) {
                String item = array.getString(index);
                if (item.length() > 500)
                    throw new java.io.IOException("Слишком длинный список изменений");
                text.append("• ").append(item).append('\n');
            }
            // Each item becomes a "• " line; trim drops the final newline, and an empty array
            // gives an empty string.
            changes = text.toString().trim();
        }
    }

    /**
     * One GET; requires schema 1 and an entry under "apps" keyed by this package name, otherwise a
     * JSONException or IOException propagates.
     */
    public static Release latest(Context context) throws Exception {
        HttpsURLConnection connection = open(MANIFEST);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("Не удалось проверить обновления");
            byte[] bytes;
            // One byte past the limit is read so an oversized manifest can be detected.
            try (var input = connection.getInputStream()) {
                bytes = input.readNBytes(65537);
            }
            if (bytes.length > 65536)
                throw new java.io.IOException("Слишком большой список обновлений");
            JSONObject manifest = new JSONObject(new String(bytes, java.nio.charset.StandardCharsets.UTF_8));
            if (manifest.getInt("schema") != 1)
                throw new java.io.IOException("Неизвестный формат обновлений");
            return new Release(manifest.getJSONObject("apps")
                    .getJSONObject(context.getPackageName()), context.getPackageName());
        } finally {
            // Runs on every path, including parse and validation failures.
            connection.disconnect();
        }
    }

    /**
     * Connect timeout is 10 s and each read may block up to 20 s; the cast throws
     * ClassCastException for a non-HTTPS URL.
     */
    private static HttpsURLConnection open(String location) throws java.io.IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(location).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * Created on demand inside the app's private files directory; fails only when it is missing
     * and cannot be made.
     */
    static File directory(Context context) throws java.io.IOException {
        File result = new File(context.getFilesDir(), "app-updates");
        if (!result.isDirectory() && !result.mkdirs())
            throw new java.io.IOException("Не удалось создать каталог обновлений");
        return result;
    }

    /**
     * One fixed name, so each download targets the same file.
     */
    static File apk(Context context) throws java.io.IOException {
        return new File(directory(context), "verified.apk");
    }

    /**
     * Checks presence, stored hash (case-insensitive) and length only; it does not rehash the
     * file, which verify does.
     */
    static boolean ready(Context context, Release release) {
        try {
            return apk(context).isFile()
                    && prefs(context).getString("sha", "").equalsIgnoreCase(release.sha)
                    && apk(context).length() == release.size;
        } catch (java.io.IOException exception) {
            return false;
        }
    }

    /**
     * Example: a 40 MiB APK needs at least 85 MiB free before anything is written.
     */
    static File download(Context context, Release release, BooleanSupplier cancelled,
                         IntConsumer progress) throws Exception {
        // Room for the partial download and the verified copy, plus a 5 MiB reserve.
        if (new android.os.StatFs(directory(context).getPath()).getAvailableBytes()
                < release.size * 2L + 5 * 1024 * 1024L)
            throw new java.io.IOException("Недостаточно свободного места");
        // Created in the same directory as verified.apk so the later renameTo stays within one
        // filesystem.
        File temporary = File.createTempFile("download-", ".part", directory(context));
        HttpsURLConnection connection = open(release.url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new java.io.IOException("Не удалось скачать обновление");
            // A length header is checked only when the server sends a positive one; the byte count
            // after the loop covers the rest.
            if (connection.getContentLengthLong() > 0
                    && connection.getContentLengthLong() != release.size)
                throw new java.io.IOException("Размер APK отличается от описания");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long downloaded = 0;
            // A 180-second limit for the whole transfer, measured on a monotonic clock and checked
            // between reads.
            long deadline = android.os.SystemClock.elapsedRealtime() + 180_000;
            int lastPercent = -1;
            try (var input = connection.getInputStream();
                 var output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
                        throw new java.io.InterruptedIOException("Скачивание отменено");
                    if (android.os.SystemClock.elapsedRealtime() > deadline)
                        throw new java.io.IOException("Превышено время скачивания");
                    downloaded += read;
                    // Fails as soon as the stream passes the declared size instead of writing the
                    // excess.
                    if (downloaded > release.size)
                        throw new java.io.IOException("APK больше заявленного размера");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                    // Example: 30 MiB of a 60 MiB APK gives 50; progress is called only on a
                    // change, so at most 101 times.
                    int percent = (int) (downloaded * 100 / release.size);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        progress.accept(percent);
                    }
                }
                // Forces the bytes to storage before verify rereads them and the rename publishes
                // them.
                output.getFD().sync();
            }
            if (downloaded != release.size
                    || !UpdatePolicy.hex(digest.digest()).equalsIgnoreCase(release.sha))
                throw new java.io.IOException("Проверка целостности APK не пройдена");
            // Rereads the file from disk and checks the archive's package, version and signer.
            verify(context, temporary, release);
            // A cancel during verify still stops the file from being published.
            if (cancelled.getAsBoolean())
                throw new java.io.InterruptedIOException("Скачивание отменено");
            if (!temporary.renameTo(apk(context)))
                throw new java.io.IOException("Не удалось сохранить APK");
            // commit writes synchronously, so the hash that ready requires is stored before the
            // path is returned.
            if (!prefs(context).edit().putString("sha", release.sha).commit())
                throw new java.io.IOException("Не удалось сохранить результат проверки");
            return apk(context);
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file no longer exists; on failure the
            // partial file is removed.
            if (temporary.exists() && !temporary.delete()) temporary.deleteOnExit();
        }
    }

    /**
     * Uses the archive's own minSdkVersion, not the manifest's min_sdk, in the newer check.
     */
    static void verify(Context context, File file, Release release) throws Exception {
        if (file.length() != release.size)
            throw new java.io.IOException("Размер APK изменился");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (var input = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!UpdatePolicy.hex(digest.digest()).equalsIgnoreCase(release.sha))
            throw new java.io.IOException("SHA-256 APK не совпадает");
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
        // Supplies both the installed version code and the installed signer for comparison.
        PackageInfo installed = installed(context);
        if (archive == null || !context.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != release.code
                || !release.name.equals(archive.versionName)
                || !UpdatePolicy.newer(archive.getLongVersionCode(), installed.getLongVersionCode(),
                archive.applicationInfo.minSdkVersion, Build.VERSION.SDK_INT))
            throw new java.io.IOException("APK не является подходящим обновлением приложения");
        // Exactly one signer, matching both the pinned fingerprint and the installed app.
        if (archive.signingInfo == null || installed.signingInfo == null
                || archive.signingInfo.getApkContentsSigners().length != 1
                || installed.signingInfo.getApkContentsSigners().length != 1
                || !UpdatePolicy.signerMatches(archive.signingInfo
                .getApkContentsSigners()[0].toByteArray())
                || !MessageDigest.isEqual(
                archive.signingInfo.getApkContentsSigners()[0].toByteArray(),
                installed.signingInfo.getApkContentsSigners()[0].toByteArray()))
            throw new java.io.IOException("Подпись APK не совпадает с подписью ExampleVendor");
    }

}
