/*
 * Keeps the driver's route and carrier catalogue in the private "driver-profile" preferences and
 * refreshes it over HTTPS. refresh downloads a brief catalogue, and refreshRoute downloads the
 * selected route's stops and shapes. Both stamp an attempt time first, run on one shared
 * background thread, and report back on the main thread with null on success or a message. Every
 * downloaded document passes validate before it is stored, and catalog validates again on each
 * read. route joins the stored catalogue entry for "route-id" with the stored route detail.
 */
package ru.tornezo.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted driver catalogue and catalogue refresh. */
final class DriverData {
    static final String CATALOG_URL = "https://bus.transit.example/transport/driver-catalog.php";
    /**
     * A single thread runs all refreshes one after another in submission order, so a catalogue
     * download and a route download never write preferences at the same time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("driver-profile", Context.MODE_PRIVATE);
    }

    /**
     * Parses and validates the stored catalogue on every call. A missing, corrupt or invalid entry
     * yields an empty object, so callers see no "routes" array rather than an exception.
     */
    static JSONObject catalog(Context context) {
        try {
            return validate(new JSONObject(prefs(context).getString("catalog", "{}")));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Checks structure and limits and returns the same object, throwing JSONException at the first
     * violation. There may be at most 1000 routes. Each route needs a unique non-blank id of at
     * most 100 chars, a non-blank number of at most 32, a name of at most 200, a bus or trolleybus
     * type, and stops and shapes arrays. getString also throws when a field is missing.
     */
    static JSONObject validate(JSONObject json) throws JSONException {
        if (!json.optBoolean("ok") || json.optInt("schema") != 1
                || json.optJSONArray("routes") == null || json.getJSONArray("routes").length() > 1000
                || json.optJSONArray("carriers") == null) throw new JSONException("Неверный формат справочника");
        Set<String> routeIds = new HashSet<>();
        JSONArray routes = json.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.getJSONObject(i);
            String routeId = route.getString("id");
            if (routeId.isBlank() || routeId.length() > 100 || !routeIds.add(routeId)
                    || route.getString("number").isBlank() || route.getString("number").length() > 32
                    || route.getString("name").length() > 200)
                throw new JSONException("Неверная запись маршрута");
            if (!Set.of("bus", "trolleybus").contains(route.optString("transport_type")))
                throw new JSONException("Неизвестный вид транспорта");
            if (route.optJSONArray("stops") == null || route.optJSONArray("shapes") == null)
                throw new JSONException("Нет данных остановок/геометрии");
        }
        // The set is reused for carrier ids, so duplicates are checked among carriers only, not
        // across routes and carriers.
        routeIds.clear();
        JSONArray carriers = json.getJSONArray("carriers");
        // Carriers are capped at 10,000 and, like routes, need a unique non-blank id of up to 100
        // chars and a non-blank name of up to 200.
        if (carriers.length() > 10_000) throw new JSONException("Слишком много перевозчиков");
        for (int i = 0; i < carriers.length(); i++) {
            JSONObject carrier = carriers.getJSONObject(i);
            String carrierId = carrier.getString("id");
            String carrierName = carrier.getString("name");
            if (carrierId.isBlank() || carrierId.length() > 100 || !routeIds.add(carrierId)
                    || carrierName.isBlank() || carrierName.length() > 200)
                throw new JSONException("Неверная запись перевозчика");
        }
        return json;
    }

    /**
     * Returns the catalogue entry whose id equals the stored "route-id", or an empty object when
     * none matches or no catalogue is stored.
     */
    static JSONObject route(Context context) {
        String id = prefs(context).getString("route-id", "");
        JSONArray routes = catalog(context).optJSONArray("routes");
        if (routes == null) return new JSONObject();
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            if (route != null && id.equals(route.optString("id"))) {
                try {
                    JSONObject detail = new JSONObject(prefs(context).getString("route-detail", "{}"));
                    // The stored detail replaces stops and shapes only when both id and number
                    // match, so detail saved for another route, or for a route whose number has
                    // since changed, is ignored. A malformed detail leaves the brief entry as is.
                    // The change touches only this freshly parsed copy, never the stored
                    // catalogue.
                    if (id.equals(detail.optString("id")) && route.optString("number").equals(detail.optString("number")))
                        route.put("stops", detail.getJSONArray("stops")).put("shapes", detail.getJSONArray("shapes"));
                } catch (JSONException ignored) { }
                return route;
            }
        }
        return new JSONObject();
    }

    static boolean refreshDue(Context context) {
        SharedPreferences prefs = prefs(context);
        return CatalogPolicy.refreshDue(prefs.getLong("catalog-at", 0L),
                prefs.getLong("catalog-attempt", 0L), System.currentTimeMillis());
    }

    interface Callback { void finished(String error); }

    static void refresh(Context context, Callback callback) {
        Context application = context.getApplicationContext();
        // The attempt is stamped on the calling thread before the download starts, so a failed or
        // slow refresh still counts toward CatalogPolicy's attempt timing.
        prefs(application).edit().putLong("catalog-attempt", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            // This stays the failure message unless every step below succeeds. Any exception
            // leaves the stored data untouched and sends this text to the callback.
            String error = "Не удалось обновить справочник по HTTPS. Сохранённые данные не изменены.";
            try {
                URL url = new URL(CATALOG_URL + "?brief=1");
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                // Redirects are not followed, so only a 200 from CATALOG_URL itself is accepted.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                try {
                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    try (InputStream input = connection.getInputStream()) {
                        // Reading one byte past the 2 MiB cap detects an oversized body without
                        // reading all of it: 2,097,152 bytes pass, while 2,097,153 fail.
                        byte[] body = input.readNBytes(2_097_153);
                        if (body.length > 2_097_152) throw new IOException("Справочник слишком большой");
                        JSONObject catalog = validate(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                        SharedPreferences prefs = prefs(application);
                        // commit writes synchronously, so a failed write becomes an error. The
                        // catalogue and its timestamp are stored in one edit.
                        if (!prefs.edit().putString("catalog", catalog.toString())
                                .putLong("catalog-at", System.currentTimeMillis()).commit())
                            throw new IOException("Не удалось сохранить справочник");
                    }
                } finally { connection.disconnect(); }
                error = null;
            } catch (Exception ignored) { }
            String result = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.finished(result));
        });
    }

    static boolean routeRefreshDue(Context context) {
        SharedPreferences prefs = prefs(context);
        String routeId = prefs.getString("route-id", "");
        if (routeId.isEmpty()) return false;
        // A timestamp counts only when it was recorded for the currently selected route; for any
        // other route 0 is passed instead. With no route selected, no refresh is due.
        return CatalogPolicy.refreshDue(
                routeId.equals(prefs.getString("route-detail-id", ""))
                        ? prefs.getLong("route-detail-at", 0L) : 0L,
                routeId.equals(prefs.getString("route-detail-attempt-id", ""))
                        ? prefs.getLong("route-detail-attempt", 0L) : 0L,
                System.currentTimeMillis());
    }

    static void refreshRoute(Context context, Callback callback) {
        Context application = context.getApplicationContext();
        String routeId = prefs(application).getString("route-id", "");
        // Only ids of the form "R-" plus 24 hex digits go into the request. Anything else ends
        // with an immediate callback on the caller's thread and no attempt stamp.
        if (!routeId.matches("R-[a-fA-F0-9]{24}")) {
            callback.finished("Сначала выберите маршрут");
            return;
        }
        prefs(application).edit().putString("route-detail-attempt-id", routeId)
                .putLong("route-detail-attempt", System.currentTimeMillis()).apply();
        worker.execute(() -> {
            String error = "Не удалось загрузить выбранную нитку. Сохранённая копия не изменена.";
            try {
                URL url = new URL(CATALOG_URL + "?route_id=" + routeId);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", "application/json");
                try {
                    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    try (InputStream input = connection.getInputStream()) {
                        // Same one-byte-over check as the catalogue, with a cap of 4,194,304
                        // bytes.
                        byte[] body = input.readNBytes(4_194_305);
                        if (body.length > 4_194_304) throw new IOException("Слишком большая нитка маршрута");
                        JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                        if (!json.optBoolean("ok") || json.optInt("schema") != 1)
                            throw new JSONException("Неверный ответ");
                        JSONObject detail = json.getJSONObject("route");
                        // The response must describe the requested route.
                        if (!routeId.equals(detail.optString("id")))
                            throw new JSONException("Данные другого маршрута");
                        // The detail is wrapped in a one-route catalogue so validate applies the
                        // same route rules, including the stops and shapes arrays.
                        validate(new JSONObject().put("ok", true).put("schema", 1)
                                .put("routes", new JSONArray().put(detail))
                                .put("carriers", new JSONArray()));
                        SharedPreferences prefs = prefs(application);
                        // The detail is saved only if the driver has not switched routes during
                        // the download. Otherwise nothing is written, yet the callback still gets
                        // null.
                        if (routeId.equals(prefs.getString("route-id", "")) && !prefs.edit()
                                .putString("route-detail", detail.toString())
                                .putString("route-detail-id", routeId)
                                .putLong("route-detail-at", System.currentTimeMillis()).commit())
                            throw new IOException("Ошибка сохранения");
                    }
                } finally { connection.disconnect(); }
                error = null;
            } catch (SSLException ignored) {
                error = "Не удалось проверить SSL сайта для нитки маршрута";
            } catch (Exception ignored) { }
            String result = error;
            new Handler(Looper.getMainLooper()).post(() -> callback.finished(result));
        });
    }

    private DriverData() { }
}
