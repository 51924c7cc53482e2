/*
 * Static rules for updates: validate checks a manifest entry's fields and requires its URL path to
 * match a per-package asset prefix plus version name, hex and signerMatches give lowercase hex
 * SHA-256 values for comparison with the pinned signer fingerprint, and newer decides whether a
 * candidate build applies to this device.
 */
package ru.tornezo.updates;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;

public final class UpdatePolicy {
    public static final long MAX_APK_BYTES = 100L * 1024 * 1024;
    public static final String SIGNER =
            "a06437445132300d0c0673de67787a165bf8f3c294161294baf8b3328376cce1";

    private UpdatePolicy() {
    }

    /**
     * Only two package names are known; example: the driver app at 1.2.3 needs raw path
     * /downloads/files/bus-driver-navigator/DriverNavigator_1.2.3.apk.
     */
    public static void validate(String packageName, long code, String name, int minSdk,
                                long size, String sha, String url) {
        String asset;
        if ("ru.tornezo.driver".equals(packageName))
            asset = "bus-driver-navigator/DriverNavigator_";
        else if ("ru.tornezo.tagconfig".equals(packageName))
            asset = "bus-tag-configurator/TagConfigurator_";
        else throw new IllegalArgumentException("Неизвестное приложение");
        // Size must lie between 10,000 bytes and 100 MiB, and the version name must be three
        // dot-separated groups of 1 to 4 digits.
        if (code < 1 || code > 2147483647L || !name.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                || minSdk < 34 || minSdk > 100 || size < 10_000
                || size > MAX_APK_BYTES || !sha.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("Некорректное описание обновления");
        // URI.create throws IllegalArgumentException on malformed input; the raw path is compared,
        // so percent-encoded variants do not match.
        URI uri = URI.create(url);
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || !("/downloads/files/" + asset + name + ".apk").equals(uri.getRawPath()))
            throw new IllegalArgumentException("Недопустимый адрес APK");
    }

    /**
     * value & 0xff maps a signed byte to 0–255, so -1 becomes "ff"; output is lowercase, two
     * characters per byte.
     */
    public static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes)
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Hashes the given certificate bytes and compares the lowercase hex with the pinned
     * fingerprint.
     */
    public static boolean signerMatches(byte[] certificate) throws Exception {
        return SIGNER.equals(hex(MessageDigest.getInstance("SHA-256").digest(certificate)));
    }

    /**
     * An equal version code is not newer; both conditions must hold.
     */
    public static boolean newer(long candidateCode, long installedCode, int minimumSdk, int deviceSdk) {
        return candidateCode > installedCode && minimumSdk <= deviceSdk;
    }
}
