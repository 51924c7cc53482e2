/*
 * Stores a provisioning profile on the device: apply refuses while tracking runs, stops the phone
 * tag service, saves its tag settings, then commits route, mode, status and credential values into
 * driver preferences. revoked stops both services and marks the device disabled with a status
 * message.
 */
package ru.tornezo.driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;

final class ManagedDevice {
    static final String SLOT = "navigator";

    static boolean bound(Context context) {
        return DriverData.prefs(context).getBoolean("managed-device", false);
    }

    static void apply(Context context, JSONObject profile) throws Exception {
        // Throws before any change while TrackingService is running.
        if (TrackingService.isRunning()) {
            throw new IllegalStateException("Завершите рейс для применения параметров сайта");
        }
        JSONObject settings = profile.getJSONObject("settings");
        context.stopService(new Intent(context, PhoneTagService.class));
        // The Settings constructor throws on an out-of-range id, interval, power, format or RSSI
        // before any preference is edited; vehicle 1 and route 0 meet the legacy ranges.
        PhoneTagStore.save(context, new PhoneTagCodec.Settings(
                profile.getLong("tag_id"), settings.getInt("interval_ms"),
                settings.getInt("power_dbm"), settings.getInt("beacon_mode"),
                settings.getInt("rssi_1m"), 1, 0));
        SharedPreferences preferences = DriverData.prefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        String routeId = profile.optString("route_id", "");
        // A changed route id, including an absent one turning into the empty string, drops the
        // cached route detail.
        if (!routeId.equals(preferences.getString("route-id", ""))) {
            editor.remove("route-detail")
                    .remove("route-detail-id").remove("route-detail-at");
        }
        // commit rather than apply, so a failed write reaches the exception below; the manually
        // entered driver name and plate are cleared.
        if (!editor.putBoolean("managed-device", true)
                .putString("managed-profile", profile.toString())
                .putLong("managed-at", System.currentTimeMillis())
                .putBoolean("device-enabled", "active".equals(profile.getString("status")))
                .putString("route-id", routeId)
                .putString("carrier-id", profile.optString("carrier_id", ""))
                .putString("route-variant", settings.optString("route_variant", ""))
                .putInt("mode", settings.getInt("position_mode"))
                .putString("tracking-key", ProvisioningClient.credential(context, SLOT))
                .putString("tracking-installation", ProvisioningClient.installation(context, SLOT))
                .putBoolean("configured", true)
                .remove("driver-name").remove("plate").commit()) {
            throw new IllegalStateException("Не удалось сохранить профиль");
        }
    }

    static void revoked(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
        context.stopService(new Intent(context, PhoneTagService.class));
        DriverData.prefs(context).edit().putBoolean("device-enabled", false)
                .putString("tracking-status", "Привязка отозвана на сайте. Получите новый код.")
                .apply();
    }
}
