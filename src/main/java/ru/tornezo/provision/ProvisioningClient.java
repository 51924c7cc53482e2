/*
 * Binds a device slot to a tag profile on the provisioning server over HTTPS, and keeps the slot's
 * credential, installation id and last profile in a private per-slot SharedPreferences file. claim
 * trades an 8-character site code plus a locally generated secret for a credential. The other
 * calls send that credential, then check the returned profile with validate and store it. Every
 * network call goes through request, which posts JSON, turns non-200 replies into a
 * ProvisioningException with a user message, and requires "ok" in the body. Release takes three
 * calls in order: beginRelease fetches a challenge, finishRelease sends the confirmation, and
 * forgetReleased clears local keys but keeps the installation id.
 */
package ru.tornezo.provision;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProvisioningClient {
    private static final String URL = "https://provisioning.example/transport/device-profile.php";

    private ProvisioningClient() {}

    /**
     * Each slot gets its own preferences file named "provision-" plus the slot, so several tags
     * can be bound side by side without sharing keys.
     */
    private static SharedPreferences prefs(Context context, String slot) {
        return context.getSharedPreferences("provision-" + slot, Context.MODE_PRIVATE);
    }

    public static String credential(Context context, String slot) {
        return prefs(context, slot).getString("credential", "");
    }

    public static String installation(Context context, String slot) {
        return prefs(context, slot).getString("installation", "");
    }

    /**
     * A slot counts as bound once claim has committed a credential, and forgetReleased removes it.
     * The empty-string default makes a missing key and a cleared key read the same.
     */
    public static boolean bound(Context context, String slot) {
        return !credential(context, slot).isEmpty();
    }

    /**
     * Example: "AA:BB:CC:01:02:03" becomes "lite-aabbcc010203", so the same radio gives the same
     * slot however its address was cased.
     */
    public static String slotForBle(String address) {
        return "lite-" + address.replace(":", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns an empty object when nothing is stored or the stored text fails to parse, so callers
     * get an object rather than an exception.
     */
    public static JSONObject cached(Context context, String slot) {
        try {
            return new JSONObject(prefs(context, slot).getString("profile", "{}"));
        } catch (JSONException exception) {
            return new JSONObject();
        }
    }

    public static JSONObject claim(Context context, String slot, String code,
                                   String requestedKind) throws Exception {
        return claim(context, slot, code, requestedKind, null);
    }

    public static JSONObject claim(Context context, String slot, String code,
                                   String requestedKind, JSONObject radioDevice) throws Exception {
        // Example: "abcd-ef 2h" normalizes to "ABCDEF2H", which passes. The pattern leaves out I,
        // O, 0 and 1, so a code holding any of them is rejected before any network call.
        String normalized = code.toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
        if (!normalized.matches("[A-HJ-NP-Z2-9]{8}")) {
            throw new IOException("Код должен содержать 8 символов с сайта");
        }
        // Only a SHA-256 hash of the code is kept locally, just enough to recognise a retry of the
        // same code.
        String codeHash = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(
                        normalized.getBytes(StandardCharsets.UTF_8)));
        SharedPreferences store = prefs(context, slot);
        String secret = store.getString("pending-secret", "");
        String installation = store.getString("installation", "");
        // The pending secret is reused only when the same code is retried and a secret exists.
        // Otherwise a fresh 32-byte secret is written as 64 hex characters.
        if (!codeHash.equals(store.getString("pending-code-hash", "")) || secret.isEmpty()) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder value = new StringBuilder();
            for (byte item : bytes) {
                // Masking with 0xff makes a negative byte print as two digits: -1 gives "ff", not
                // a sign-extended value.
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            secret = value.toString();
        }
        // The installation id is created once and kept, because forgetReleased never removes it,
        // so later claims reuse it.
        if (installation.isEmpty()) {
            installation = UUID.randomUUID().toString();
        }
        // The pending state is committed synchronously before the request. If the call fails or
        // the app stops mid-request, a retry with the same code sends the same secret.
        if (!store.edit()
            .putString("pending-code-hash", codeHash)
            .putString("pending-secret", secret)
            .putString("installation", installation)
            .commit()) {
            throw new IOException("Не удалось сохранить подготовку подключения");
        }
        JSONObject payload = new JSONObject()
            .put("action", "claim")
            .put("code", normalized)
            .put("kind", requestedKind)
            .put("secret", secret)
            .put("installation_id", installation);
        if (radioDevice != null) {
            payload.put("radio_device", radioDevice);
        }
        // An empty credential makes request omit the key header, since the slot has no credential
        // yet.
        JSONObject response = request(payload, "");
        // The profile is validated before anything is stored, so a rejected profile leaves the
        // slot unbound.
        JSONObject profile = validate(response.getJSONObject("profile"), requestedKind);
        String credential = response.getString("credential");
        // Expected shape: 32 lowercase hex characters, a dot, then 64 lowercase hex characters.
        if (!credential.matches("[a-f0-9]{32}\\.[a-f0-9]{64}")) {
            throw new IOException("Неверный ответ сервера");
        }
        // Credential and profile go into one commit, so this path never stores one without the
        // other.
        if (!store.edit()
            .putString("credential", credential)
            .putString("profile", profile.toString())
            .commit()) {
            throw new IOException("Не удалось сохранить подключение");
        }
        return profile;
    }

    public static JSONObject bindRadio(Context context, String slot, JSONObject radioDevice) throws Exception {
        JSONObject response = request(new JSONObject()
            .put("action", "bind_radio")
            .put("installation_id", installation(context, slot))
            .put("radio_device", radioDevice), credential(context, slot));
        // Radio binding always validates against the "lite" kind, whatever kind the slot was
        // claimed with.
        JSONObject profile = validate(response.getJSONObject("profile"), "lite");
        if (!prefs(context, slot).edit().putString("profile", profile.toString()).commit()) {
            throw new IOException("Не удалось сохранить профиль");
        }
        return profile;
    }

    public static JSONObject calibrate(Context context, String slot, JSONObject radioDevice,
                                       JSONObject expected, int rssi1m) throws Exception {
        // Sends the expected values together with the measured RSSI at one metre, and stores the
        // profile the server returns.
        JSONObject response = request(new JSONObject()
            .put("action", "calibrate")
            .put("installation_id", installation(context, slot))
            .put("radio_device", radioDevice)
            .put("expected", expected)
            .put("rssi_1m", rssi1m), credential(context, slot));
        JSONObject profile = validate(response.getJSONObject("profile"), "lite");
        if (!prefs(context, slot).edit().putString("profile", profile.toString()).commit()) {
            throw new IOException("Не удалось сохранить подготовленный профиль калибровки");
        }
        return profile;
    }

    public static JSONObject confirmRadio(Context context, String slot, String confirmation)
        throws Exception {
        JSONObject response = request(new JSONObject()
            .put("action", "confirm")
            .put("installation_id", installation(context, slot))
            .put("radio_confirmation", confirmation), credential(context, slot));
        JSONObject profile = validate(response.getJSONObject("profile"), "lite");
        // The reply must carry confirmed set to true. A missing field makes getBoolean throw, so
        // nothing is stored either way.
        if (!profile.getBoolean("confirmed")) {
            throw new IOException("Сайт не подтвердил физическую метку");
        }
        if (!prefs(context, slot).edit().putString("profile", profile.toString()).commit()) {
            throw new IOException("Не удалось сохранить подтверждение");
        }
        return profile;
    }

    /**
     * With confirmedChange the "confirm" action is sent without a radio confirmation. Otherwise
     * "profile" fetches the current profile, which is checked against the given kind.
     */
    public static JSONObject refresh(Context context, String slot, String kind,
                                     boolean confirmedChange) throws Exception {
        JSONObject response = request(new JSONObject()
            .put("action", confirmedChange ? "confirm" : "profile")
            .put("installation_id", installation(context, slot)), credential(context, slot));
        JSONObject profile = validate(response.getJSONObject("profile"), kind);
        if (!prefs(context, slot).edit().putString("profile", profile.toString()).commit()) {
            throw new IOException("Не удалось сохранить профиль");
        }
        return profile;
    }

    /**
     * Returns the raw response without validate, so the caller reads the challenge fields itself.
     */
    public static JSONObject beginRelease(Context context, String slot) throws Exception {
        return request(new JSONObject()
            .put("action", "release_challenge")
            .put("installation_id", installation(context, slot)), credential(context, slot));
    }

    public static void finishRelease(Context context, String slot, String confirmation)
        throws Exception {
        JSONObject response = request(new JSONObject()
            .put("action", "release_radio")
            .put("installation_id", installation(context, slot))
            .put("radio_confirmation", confirmation), credential(context, slot));
        // A missing "released" field reads as false. Local data is left untouched, so the release
        // can be retried.
        if (!response.optBoolean("released")) {
            throw new IOException("Сервер не подтвердил отвязку");
        }
    }

    /**
     * Removes the credential, profile and pending claim state in one commit. The installation id
     * stays, so the next claim reuses it.
     */
    public static void forgetReleased(Context context, String slot) throws IOException {
        if (!prefs(context, slot).edit()
            .remove("credential")
            .remove("profile")
            .remove("pending-secret")
            .remove("pending-code-hash")
            .commit()) {
            throw new IOException("Отвязка выполнена, но локальные данные не удалены. Повторите очистку.");
        }
    }

    /**
     * Throws IOException on any out-of-range value and otherwise returns the same object
     * unchanged. A missing field throws JSONException from the getters.
     */
    private static JSONObject validate(JSONObject profile, String requestedKind) throws Exception {
        long tagId = profile.getLong("tag_id");
        JSONObject settings = profile.getJSONObject("settings");
        // "auto" is checked as "lite", so an auto request accepts only a lite profile.
        if ("auto".equals(requestedKind)) {
            requestedKind = "lite";
        }
        // tag_id must fit an unsigned 32-bit value and be non-zero, from 1 to 4294967295, and the
        // profile kind must match the request.
        if (tagId < 1 || tagId > 4294967295L || !requestedKind.equals(settings.getString("kind"))) {
            throw new IOException("Неверный профиль метки");
        }
        int interval = settings.getInt("interval_ms");
        int power = settings.getInt("power_dbm");
        int rssi1m = settings.getInt("rssi_1m");
        // Lite tags may use up to 20 dBm and every other kind only up to 1 dBm. Example: a
        // non-lite profile with power 4 is rejected.
        int maxPower = requestedKind.equals("lite") ? 20 : 1;
        // The interval must be 100 to 10000 ms in steps of 5: 1005 passes, 1003 fails. The RSSI
        // value must be negative, and both modes must be 0, 1 or 2.
        if (interval < 100 || interval > 10000 || interval % 5 != 0
            || power < -40 || power > maxPower
            || rssi1m < -127 || rssi1m > -1
            || settings.getInt("beacon_mode") < 0 || settings.getInt("beacon_mode") > 2
            || settings.getInt("position_mode") < 0 || settings.getInt("position_mode") > 2) {
            throw new IOException("Неверные параметры метки");
        }
        return profile;
    }

    private static JSONObject request(JSONObject payload, String credential) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(URL).openConnection();
        try {
            // Redirects are not followed, so a 3xx reply lands in the non-200 branch and shows its
            // status in the message.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!credential.isEmpty()) {
                connection.setRequestProperty("X-Bus-Tracker-Key", credential);
            }
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known, so it is sent with a fixed length instead of chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                String error = "";
                // At most 4096 bytes of the error body are read. A missing stream, or a body that
                // is not JSON, leaves error empty.
                try (var stream = connection.getErrorStream()) {
                    if (stream != null) {
                        error = new JSONObject(new String(
                                stream.readNBytes(4096), StandardCharsets.UTF_8)).optString("error");
                    }
                } catch (Exception ignored) {
                    // Без разборчивого тела ошибки сообщение выбирается по HTTP-статусу.
                }
                // Known server error codes get specific messages. Any other code, including an
                // empty one, falls back to the status: 401 reads differently for a claim than for
                // a slot that already holds a credential.
                String message = switch (error) {
                    case "radio_already_bound" -> "Эта физическая метка имеет другую привязку. Создайте новый код нужного назначения";
                    case "radio_binding_conflict" -> "Эта физическая метка имеет другую привязку. Создайте новый код нужного назначения";
                    case "stop_requires_light" -> "В карточке остановки выберите тип «Light · геометка», сохраните параметры и создайте новый код";
                    case "station_not_light" -> "В карточке остановки выберите тип «Light · геометка», сохраните параметры и создайте новый код";
                    case "update_tag_firmware_and_configurator" -> "Для геометки с координатами нужны прошивка ESP 2.1.0 и «Настройка меток» 2.1.0";
                    case "update_legacy_geotag_firmware_and_configurator" -> "Для Legacy-геометки обновите прошивку ESP и «Настройку меток» до 2.1.1 или новее";
                    case "calibration_parameters_changed" -> "Назначение или радиопараметры изменились. Обновите метку с сервера и повторите калибровку";
                    case "calibration_binding_changed" -> "Назначение или радиопараметры изменились. Обновите метку с сервера и повторите калибровку";
                    case "calibration_profile_changed" -> "Назначение или радиопараметры изменились. Обновите метку с сервера и повторите калибровку";
                    case "geotag_coordinates_required" -> "Сначала укажите и сохраните координаты остановки на сайте";
                    default -> status == HttpsURLConnection.HTTP_UNAUTHORIZED
                        ? ("claim".equals(payload.optString("action"))
                            ? "Код не найден, уже использован другим устройством или истёк. Создайте новый код на странице меток либо остановок"
                            : "Привязка отозвана или заменена. Подключите метку новым кодом")
                        : status == 429
                            ? "Слишком много попыток. Повторите через минуту"
                            : "Сайт не подтвердил подключение (HTTP " + status + ")";
                };
                // Carries the HTTP status, so callers can tell a server rejection from a network
                // or storage failure.
                throw new ProvisioningException(status, message);
            }
            byte[] data;
            try (var stream = connection.getInputStream()) {
                // Reading one byte past the limit tells an oversized reply from one of exactly
                // 65536 bytes without reading the whole body.
                data = stream.readNBytes(65537);
            }
            if (data.length > 65536) {
                throw new IOException("Слишком большой ответ сервера");
            }
            JSONObject response = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // A 200 reply without "ok": true still counts as a failure.
            if (!response.optBoolean("ok")) {
                throw new IOException("Сайт не подтвердил подключение");
            }
            return response;
        } finally {
            // Runs on every exit path, including every exception thrown above.
            connection.disconnect();
        }
    }

    /** Ошибка HTTP, а не проблема сети или локального хранилища. */
    public static final class ProvisioningException extends IOException {
        /**
         * HTTP status of the rejected request, for example 401 or 429.
         */
        public final int status;

        ProvisioningException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
