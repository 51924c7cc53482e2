/*
 * Stands in for the transport site, which cannot be reached here: the route catalogue and route
 * detail and the trip upload (bus.transit.example), the server indicator's probe
 * (transit.example), device provisioning (provisioning.example), stop references
 * (stops.example), tag references (bus.tagservice.example) and app updates (updates.example).
 * It answers only what the app calls, over HTTPS on 127.0.0.1:443, from the data in
 * stubs/site.json (or another file) and the state that the requests build up. The JVM reaches it
 * with -Djdk.net.hosts.file=stubs/hosts and trusts it with
 * -Djavax.net.ssl.trustStore=target/stub-site/trust.p12 (password changeit); keytool makes the
 * certificate on first use. Alone: java -cp target/test-classes stubs.site.SiteStub [data.json]
 */
package stubs.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SiteStub {
    private static final Path DIR = Path.of("target", "stub-site");
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String HOSTS = "bus.transit.example transit.example provisioning.example"
            + " stops.example bus.tagservice.example updates.example";
    private static final String PACKAGE = "ru.tornezo.driver";
    private static final String APK_PATH = "/downloads/files/bus-driver-navigator/DriverNavigator_";
    private static final long REFERENCE_SECONDS = 7 * 86_400L;
    private static SiteStub instance;

    /** The copy in the system class loader, when this class was loaded again by a Robolectric sandbox. */
    private final Object global;
    private final Map<String, Object> data;
    private final Map<String, Code> codes = new HashMap<>();
    /** Bindings by credential. */
    private final Map<String, Binding> bindings = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private byte[] apk;

    private static final class Code {
        final String profile; String installation, secret, credential;
        Code(String profile) { this.profile = profile; }
    }

    private static final class Binding {
        final String installation, profile; String radio, challenge; Long rssi; boolean confirmed;
        final TreeMap<Long, Object> points = new TreeMap<>();
        Binding(String installation, String profile) { this.installation = installation; this.profile = profile; }
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String error) { super(error); this.status = status; }
    }

    private SiteStub(Object global, Map<String, Object> data) { this.global = global; this.data = data; }

    /**
     * The one site of this JVM, listening once this returns. Robolectric loads test classes again
     * in each sandbox; every copy hands over to the one in the system class loader.
     */
    public static synchronized SiteStub shared() {
        try {
            ClassLoader system = ClassLoader.getSystemClassLoader();
            if (SiteStub.class.getClassLoader() != system) {
                try {
                    Class<?> copy = Class.forName(SiteStub.class.getName(), true, system);
                    return new SiteStub(copy.getMethod("shared").invoke(null), null);
                } catch (ClassNotFoundException onlyHere) {
                    // The system class loader does not see the stubs: this copy is the one.
                } catch (InvocationTargetException failed) {
                    throw (RuntimeException) failed.getCause();
                }
            }
            if (instance == null) instance = new SiteStub(null, map(Json.parse(Files.readString(
                    Path.of(System.getProperty("stubs.site.data", "stubs/site.json"))))));
            instance.start();
            return instance;
        } catch (Exception error) {
            throw new IllegalStateException("Сайт-заглушка не запущен: " + error, error);
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("stubs.site.data", args[0]);
        SiteStub site = shared();
        System.out.println("Сайт-заглушка слушает https://127.0.0.1:443 за " + HOSTS);
        for (Object item : list(site.data.get("codes"))) {
            System.out.println("Код подключения " + map(item).get("code") + " · " + map(item).get("profile"));
        }
    }

    /** A new one-time code for a profile of the data, as the dispatcher makes on the site's page. */
    public synchronized String code(String profile) {
        if (global != null) return (String) remote("code", profile);
        if (!map(data.get("profiles")).containsKey(profile)) throw new IllegalArgumentException(profile);
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        while (code.length() < 8) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        codes.put(code.toString(), new Code(profile));
        return code.substring(0, 4) + "-" + code.substring(4);
    }

    /** Stops listening, as a site that is down; the next shared() listens again with the same state. */
    public synchronized void stop() {
        if (global != null) { remote("stop"); return; }
        if (server != null) server.stop(0);
        server = null;
    }

    private Object remote(String name, Object... args) {
        try {
            for (Method method : global.getClass().getMethods()) {
                if (method.getName().equals(name)) return method.invoke(global, args);
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private synchronized void start() throws Exception {
        if (server != null) return;
        if (apk == null) {
            for (Object item : list(data.get("codes"))) {
                codes.put(normalize((String) map(item).get("code")), new Code((String) map(item).get("profile")));
            }
            apk = Apk.build(map(map(data.get("updates")).get(PACKAGE)), DIR);
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::handle);
        https.start();
        server = https;
    }

    /**
     * Makes the certificate for all the site's names on first use. A JVM that opened an HTTPS
     * connection before the trust store existed keeps a default context without it, so a freshly
     * made store also becomes the default.
     */
    private static SSLContext tls() throws Exception {
        Path site = DIR.resolve("site.p12"), trust = DIR.resolve("trust.p12");
        boolean fresh = !Files.isRegularFile(trust);
        if (fresh) {
            Files.createDirectories(DIR);
            Files.deleteIfExists(site);
            Path certificate = DIR.resolve("site.cer"), partial = DIR.resolve("trust.p12.part");
            Files.deleteIfExists(partial);
            // keytool -genkeypair makes a self-signed certificate, so clients trust this site only
            // through trust.p12. A public HTTPS site's certificate instead chains to a CA already
            // in the JVM's default trust store.
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=transit.example",
                    "-ext", "SAN=dns:" + HOSTS.replace(" ", ",dns:"), "-storetype", "PKCS12",
                    "-keystore", site.toString(), "-storepass", "changeit", "-keypass", "changeit");
            keytool("-exportcert", "-alias", "site", "-keystore", site.toString(),
                    "-storepass", "changeit", "-file", certificate.toString());
            keytool("-importcert", "-noprompt", "-alias", "site", "-file", certificate.toString(),
                    "-storetype", "PKCS12", "-keystore", partial.toString(), "-storepass", "changeit");
            Files.move(partial, trust, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store(site), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        if (fresh) {
            TrustManagerFactory trusted = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trusted.init(store(trust));
            SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
            client.init(null, trusted.getTrustManagers(), null);
            // The new default trusts only the site's certificate, unlike the JVM's built-in
            // default, which trusts the CAs in its cacerts store. Any other HTTPS host opened
            // through the default context then fails its handshake.
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        }
        return context;
    }

    private static KeyStore store(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) { store.load(input, PASSWORD); }
        return store;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool: " + output);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String key = exchange.getRequestHeaders().getFirst("X-Bus-Tracker-Key");
            boolean read = method.equals("GET") || method.equals("HEAD");
            Map<String, Object> request = read ? null : map(Json.parse(new String(
                    exchange.getRequestBody().readNBytes(1 << 20), StandardCharsets.UTF_8)));
            synchronized (this) {
                if (!read && !method.equals("POST")) throw new Refusal(405, "method_not_allowed");
                if ((host.equals("bus.transit.example") || host.equals("transit.example"))
                        && path.equals("/transport/driver-catalog.php") && read) {
                    answer = catalog(query);
                } else if (host.equals("bus.transit.example") && path.equals("/transport/driver-track.php") && !read) {
                    answer = track(binding(key, request), request);
                } else if (host.equals("provisioning.example") && path.equals("/transport/device-profile.php") && !read) {
                    answer = provision(key, request);
                } else if (host.equals("stops.example") && path.equals("/transport/stop-references.php") && !read) {
                    binding(key, request);
                    long now = System.currentTimeMillis() / 1000;
                    answer = object("ok", true, "protocol", 1, "server_time", now,
                            "references", published("stop_references", "expires_at", now + REFERENCE_SECONDS),
                            "legacy_protocol", 1,
                            "legacy_references", published("legacy_references", "suite", 0,
                                    "security", "unsigned", "expires_at", now + REFERENCE_SECONDS));
                } else if (host.equals("bus.tagservice.example") && path.equals("/transport/tag-references.php") && !read) {
                    binding(key, request);
                    long now = System.currentTimeMillis() / 1000;
                    answer = object("ok", true, "protocol", 1, "server_time", now,
                            "references", published("tag_references", "expires_at", now + REFERENCE_SECONDS));
                } else if (host.equals("updates.example") && path.equals("/downloads/android-updates.json") && read) {
                    answer = object("schema", 1, "apps", object(PACKAGE, release()));
                } else if (host.equals("updates.example") && read && path.equals(APK_PATH
                        + map(map(data.get("updates")).get(PACKAGE)).get("version_name") + ".apk")) {
                    answer = apk;
                } else {
                    throw new Refusal(404, "not_found");
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = object("ok", false, "error", refusal.getMessage());
        } catch (RuntimeException malformed) {
            status = 400;
            answer = object("ok", false, "error", "bad_request");
        }
        byte[] body = answer instanceof byte[] bytes ? bytes : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[]
                ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }

    private Object catalog(Map<String, String> query) {
        Map<String, Object> catalog = map(data.get("catalog"));
        if (query.containsKey("route_id")) {
            for (Object route : list(catalog.get("routes"))) {
                if (map(route).get("id").equals(query.get("route_id"))) {
                    return object("ok", true, "schema", 1, "route", route);
                }
            }
            throw new Refusal(404, "route_not_found");
        }
        if (!"1".equals(query.get("brief"))) throw new Refusal(404, "not_found");
        // The brief catalogue leaves out the stops and shapes, which come with the route detail.
        List<Object> routes = new ArrayList<>();
        for (Object route : list(catalog.get("routes"))) {
            Map<String, Object> brief = new LinkedHashMap<>(map(route));
            brief.put("stops", List.of());
            brief.put("shapes", List.of());
            routes.add(brief);
        }
        return object("ok", true, "schema", 1, "routes", routes, "carriers", catalog.get("carriers"));
    }

    /** The binding of a known credential; the installation in the request must be its own. */
    private Binding binding(String key, Map<String, Object> request) {
        Binding binding = key == null ? null : bindings.get(key);
        if (binding == null) throw new Refusal(401, "unknown_credential");
        if (!binding.installation.equals(request.get("installation_id"))) throw new Refusal(403, "installation_mismatch");
        return binding;
    }

    private Object track(Binding binding, Map<String, Object> request) {
        for (Object item : list(request.get("points"))) {
            long sequence = ((Number) map(item).get("sequence")).longValue();
            if (sequence < 1) throw new Refusal(400, "bad_sequence");
            binding.points.put(sequence, item);
        }
        return object("ok", true, "acknowledged", binding.points.isEmpty() ? 0 : binding.points.lastKey());
    }

    private Object provision(String key, Map<String, Object> request) {
        String action = (String) request.get("action");
        if ("claim".equals(action)) return claim(request);
        Binding binding = binding(key, request);
        String kind = (String) map(map(map(data.get("profiles")).get(binding.profile)).get("settings")).get("kind");
        if (!kind.equals("lite") && !action.equals("profile") && !(action.equals("confirm")
                && !request.containsKey("radio_confirmation"))) throw new Refusal(409, "not_a_radio_profile");
        switch (action) {
            case "profile":
                break;
            case "confirm":
                // Without radio_confirmation this confirms a changed profile, which is the profile.
                if (request.containsKey("radio_confirmation")) {
                    if (binding.radio == null) throw new Refusal(409, "radio_not_bound");
                    if (((String) request.get("radio_confirmation")).isEmpty()) throw new Refusal(400, "bad_request");
                    binding.confirmed = true;
                }
                break;
            case "bind_radio":
                bindRadio(binding, request.get("radio_device"));
                break;
            case "calibrate":
                if (!Json.write(request.get("radio_device")).equals(binding.radio)) {
                    throw new Refusal(409, "calibration_binding_changed");
                }
                Map<String, Object> expected = map(request.get("expected")), current = profile(binding);
                if (!expected.get("tag_id").equals(current.get("tag_id"))
                        || !map(expected.get("settings")).get("kind").equals(kind)) {
                    throw new Refusal(409, "calibration_profile_changed");
                }
                long rssi = ((Number) request.get("rssi_1m")).longValue();
                if (rssi < -127 || rssi > -1) throw new Refusal(400, "bad_rssi");
                binding.rssi = rssi;
                binding.confirmed = false;
                break;
            case "release_challenge":
                if (binding.radio == null) throw new Refusal(409, "radio_not_bound");
                byte[] challenge = new byte[32];
                random.nextBytes(challenge);
                binding.challenge = hex(challenge);
                return object("ok", true, "challenge", binding.challenge);
            case "release_radio":
                if (binding.challenge == null) throw new Refusal(409, "release_challenge_required");
                if (((String) request.get("radio_confirmation")).isEmpty()) throw new Refusal(400, "bad_request");
                bindings.remove(key);
                return object("ok", true, "released", true);
            default:
                throw new Refusal(400, "unknown_action");
        }
        return object("ok", true, "profile", profile(binding));
    }

    private Object claim(Map<String, Object> request) {
        String installation = (String) request.get("installation_id"), secret = (String) request.get("secret");
        String requested = (String) request.get("kind");
        Code code = codes.get(normalize((String) request.get("code")));
        if (code == null) throw new Refusal(401, "invalid_code");
        if (code.credential != null) {
            // The same installation and secret retry a claim whose answer was lost.
            if (installation.equals(code.installation) && secret.equals(code.secret) && bindings.containsKey(code.credential)) {
                return object("ok", true, "credential", code.credential, "profile", profile(bindings.get(code.credential)));
            }
            throw new Refusal(401, "code_used");
        }
        String kind = (String) map(map(map(data.get("profiles")).get(code.profile)).get("settings")).get("kind");
        if (!kind.equals(requested) && !(requested.equals("auto") && kind.equals("lite"))) {
            throw new Refusal(409, "code_kind_mismatch");
        }
        if (!secret.matches("[a-f0-9]{64}") || installation.isBlank()) throw new Refusal(400, "bad_request");
        Binding binding = new Binding(installation, code.profile);
        if (request.containsKey("radio_device")) bindRadio(binding, request.get("radio_device"));
        // One profile has one device: a new claim replaces the earlier binding.
        bindings.values().removeIf(other -> other.profile.equals(code.profile));
        byte[] id = new byte[16];
        random.nextBytes(id);
        String credential = hex(id) + "." + hex(sha256(
                (secret + ":" + installation).getBytes(StandardCharsets.UTF_8)));
        bindings.put(credential, binding);
        code.installation = installation;
        code.secret = secret;
        code.credential = credential;
        return object("ok", true, "credential", credential, "profile", profile(binding));
    }

    private void bindRadio(Binding binding, Object device) {
        String radio = Json.write(map(device));
        for (Binding other : bindings.values()) {
            if (other != binding && radio.equals(other.radio) && !other.profile.equals(binding.profile)) {
                throw new Refusal(409, "radio_already_bound");
            }
        }
        if (!radio.equals(binding.radio)) binding.rssi = null;
        binding.radio = radio;
        binding.confirmed = false;
    }

    /** The profile of the data with what the binding calls changed. */
    private Map<String, Object> profile(Binding binding) {
        Map<String, Object> profile = map(Json.parse(Json.write(map(data.get("profiles")).get(binding.profile))));
        Map<String, Object> settings = map(profile.get("settings"));
        if (binding.rssi != null) settings.put("rssi_1m", binding.rssi);
        if (settings.get("kind").equals("lite")) profile.put("confirmed", binding.confirmed);
        return profile;
    }

    /** The entries of a data section with their private keys left out. */
    private List<Object> published(String section, Object... extra) {
        List<Object> result = new ArrayList<>();
        for (Object item : list(data.get(section))) {
            Map<String, Object> entry = new LinkedHashMap<>(map(item));
            entry.remove("private_key");
            entry.putAll(object(extra));
            result.add(entry);
        }
        return result;
    }

    private Map<String, Object> release() {
        Map<String, Object> update = map(map(data.get("updates")).get(PACKAGE));
        return object("package_name", PACKAGE, "version_name", update.get("version_name"),
                "version_code", update.get("version_code"),
                "url", "https://updates.example" + APK_PATH + update.get("version_name") + ".apk",
                "sha256", hex(sha256(apk)), "size", apk.length,
                "min_sdk", update.get("min_sdk"), "changes", update.get("changes"));
    }

    private static String normalize(String code) {
        return code.toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            // Only the value is URL-decoded, and a pair with no '=' or an empty name is dropped.
            // Form decoding proper also decodes names and keeps a bare name with an empty value.
            if (equals > 0) result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    private static Map<String, Object> object(Object... pairs) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (!(value instanceof Map)) throw new IllegalArgumentException("object expected");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        if (!(value instanceof List)) throw new IllegalArgumentException("array expected");
        return (List<Object>) value;
    }

    /**
     * The update's APK, packaged by aapt like the app's resources: its manifest and a 16 KB asset
     * (UpdatePolicy refuses anything under 10 000 bytes). It is signed with APK Signature Scheme v2
     * (which the package parser demands from targetSdk 30 on) by a key that keytool makes here, not
     * by the maker, so AppUpdates.verify refuses it at the signer after SHA-256, size and package.
     */
    private static final class Apk {
        static byte[] build(Map<String, Object> update, Path dir) throws Exception {
            Path work = dir.resolve("apk"), file = dir.resolve("DriverNavigator_" + update.get("version_name") + ".apk");
            Files.createDirectories(work.resolve("assets"));
            Files.writeString(work.resolve("AndroidManifest.xml"), "<manifest xmlns:android="
                    + "\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE + "\""
                    + " android:versionCode=\"" + update.get("version_code") + "\""
                    + " android:versionName=\"" + update.get("version_name") + "\">"
                    + "<uses-sdk android:minSdkVersion=\"" + update.get("min_sdk") + "\""
                    + " android:targetSdkVersion=\"" + update.get("min_sdk") + "\"/><application/></manifest>");
            byte[] filler = new byte[16 * 1024];
            new SecureRandom().nextBytes(filler);
            Files.write(work.resolve("assets").resolve("filler.bin"), filler);
            Files.deleteIfExists(file);
            Process process = new ProcessBuilder("aapt", "package", "-f", "-M", work.resolve("AndroidManifest.xml").toString(),
                    "-A", work.resolve("assets").toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                    "-F", file.toString()).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("aapt: " + output);
            byte[] signed = sign(Files.readAllBytes(file), dir.resolve("apk.p12"));
            Files.write(file, signed);
            return signed;
        }

        /** Puts a v2 signing block (RSA PKCS#1 with SHA-256) before the central directory. */
        private static byte[] sign(byte[] zip, Path keys) throws Exception {
            if (!Files.isRegularFile(keys))
                keytool("-genkeypair", "-alias", "apk", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=Site stand-in", "-storetype", "PKCS12", "-keystore", keys.toString(),
                        "-storepass", "changeit", "-keypass", "changeit");
            KeyStore store = store(keys);
            ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
            int end = zip.length - 22;
            while (in.getInt(end) != 0x06054b50) end--;
            int directory = in.getInt(end + 16);
            // Each 1 MB chunk of the entries, the central directory and its end record is hashed as
            // 0xa5, length, bytes; the APK's digest is 0x5a, chunk count, chunk digests.
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            chunks.write(0x5a);
            chunks.write(new byte[4]);
            int count = 0;
            for (int[] section : new int[][] {{0, directory}, {directory, end}, {end, zip.length}}) {
                for (int at = section[0]; at < section[1]; at += 1 << 20, count++) {
                    int length = Math.min(1 << 20, section[1] - at);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    digest.update((byte) 0xa5);
                    digest.update(le(length, 4));
                    digest.update(zip, at, length);
                    chunks.write(digest.digest());
                }
            }
            byte[] top = chunks.toByteArray();
            System.arraycopy(le(count, 4), 0, top, 1, 4);
            byte[] data = concat(prefixed(prefixed(le(0x0103, 4), prefixed(sha256(top)))),
                    prefixed(prefixed(store.getCertificate("apk").getEncoded())), prefixed());
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign((PrivateKey) store.getKey("apk", PASSWORD));
            rsa.update(data);
            byte[] signer = concat(prefixed(data), prefixed(prefixed(le(0x0103, 4), prefixed(rsa.sign()))),
                    prefixed(store.getCertificate("apk").getPublicKey().getEncoded()));
            byte[] pair = concat(le(0x7109871a, 4), prefixed(prefixed(signer)));
            byte[] block = concat(le(pair.length + 32L, 8), le(pair.length, 8), pair, le(pair.length + 32L, 8),
                    "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
            byte[] record = Arrays.copyOfRange(zip, end, zip.length);
            System.arraycopy(le(directory + block.length, 4), 0, record, 16, 4);
            return concat(Arrays.copyOfRange(zip, 0, directory), block, Arrays.copyOfRange(zip, directory, end), record);
        }

        private static byte[] prefixed(byte[]... parts) {
            byte[] body = concat(parts);
            return concat(le(body.length, 4), body);
        }

        private static byte[] le(long value, int size) {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) bytes[i] = (byte) (value >>> (8 * i));
            return bytes;
        }

        private static byte[] concat(byte[]... parts) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : parts) out.writeBytes(part);
            return out.toByteArray();
        }
    }

    /** Plain JSON: objects as LinkedHashMap, arrays as List, integers as Long, other numbers as Double. */
    private static final class Json {
        private final String text;
        private int at;

        private Json(String text) { this.text = text; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length()) throw new IllegalArgumentException("JSON: extra text at " + json.at);
            return value;
        }

        private void space() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

        private boolean skip(char expected) {
            space();
            if (at < text.length() && text.charAt(at) == expected) { at++; return true; }
            return false;
        }

        private void expect(char expected) {
            if (!skip(expected)) throw new IllegalArgumentException("JSON: '" + expected + "' expected at " + at);
        }

        private Object value() {
            space();
            if (at >= text.length()) throw new IllegalArgumentException("JSON: value expected");
            char first = text.charAt(at);
            if (skip('{')) {
                Map<String, Object> object = new LinkedHashMap<>();
                if (skip('}')) return object;
                do {
                    space();
                    String name = string();
                    expect(':');
                    object.put(name, value());
                } while (skip(','));
                expect('}');
                return object;
            }
            if (skip('[')) {
                List<Object> array = new ArrayList<>();
                if (skip(']')) return array;
                do array.add(value()); while (skip(','));
                expect(']');
                return array;
            }
            if (first == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + start);
            return number.matches("-?[0-9]+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            if (at >= text.length() || text.charAt(at) != '"') throw new IllegalArgumentException("JSON: string expected at " + at);
            StringBuilder result = new StringBuilder();
            for (at++; text.charAt(at) != '"'; at++) {
                char c = text.charAt(at);
                // Raw control characters inside a string are kept as they are, although JSON
                // requires them to be escaped.
                if (c != '\\') { result.append(c); continue; }
                c = text.charAt(++at);
                switch (c) {
                    case 'b' -> result.append('\b');
                    case 'f' -> result.append('\f');
                    case 'n' -> result.append('\n');
                    case 'r' -> result.append('\r');
                    case 't' -> result.append('\t');
                    case 'u' -> { result.append((char) Integer.parseInt(text.substring(at + 1, at + 5), 16)); at += 4; }
                    default -> result.append(c);
                }
            }
            at++;
            return result.toString();
        }

        static String write(Object value) {
            if (value instanceof String text) {
                StringBuilder result = new StringBuilder("\"");
                for (char c : text.toCharArray()) {
                    if (c == '"' || c == '\\') result.append('\\').append(c);
                    else if (c < 0x20) result.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else result.append(c);
                }
                return result.append('"').toString();
            }
            if (value instanceof Map<?, ?> object) {
                StringBuilder result = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : object.entrySet()) {
                    if (result.length() > 1) result.append(',');
                    result.append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return result.append('}').toString();
            }
            if (value instanceof Collection<?> array) {
                StringBuilder result = new StringBuilder("[");
                for (Object item : array) {
                    if (result.length() > 1) result.append(',');
                    result.append(write(item));
                }
                return result.append(']').toString();
            }
            return String.valueOf(value);
        }
    }
}
