/*
 * Loads and saves the tag settings in private preferences, creating a random nonzero 32-bit phone
 * ID on the first load. Both writes use commit and throw IllegalStateException on failure, which
 * the service's start path reports as a stopped status.
 */
package ru.tornezo.driver;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Generates the phone ID once on first use and keeps the tag settings in local preferences. */
final class PhoneTagStore {
  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("phone-tag", Context.MODE_PRIVATE);
  }

  static PhoneTagCodec.Settings load(Context context) {
    SharedPreferences preferences = preferences(context);
    long id = preferences.getLong("id", 0);
    if (id == 0) {
      // 0 marks a missing ID, so the draw repeats until nonzero; masking maps the signed int to
      // 0..4294967295, e.g. -1 becomes 4294967295.
      do id = new SecureRandom().nextInt() & 0xffff_ffffL; while (id == 0);
      if (!preferences.edit().putLong("id", id).commit())
        throw new IllegalStateException("Не удалось сохранить ID телефона");
    }
    // Defaults: 250 ms interval, -6 dBm, mode 2 with both sets, rssi -59, vehicle 1, route 0.
    return new PhoneTagCodec.Settings(id, preferences.getInt("interval", 250),
        preferences.getInt("power", -6), preferences.getInt("mode", 2),
        preferences.getInt("rssi", -59), preferences.getInt("vehicle", 1),
        preferences.getInt("route", 0));
  }

  static void save(Context context, PhoneTagCodec.Settings settings) {
    // The ID is written back too, so saving keeps whatever ID the settings object carries.
    if (!preferences(context).edit()
        .putLong("id", settings.id)
        .putInt("interval", settings.intervalMs).putInt("power", settings.requestedDbm)
        .putInt("mode", settings.mode).putInt("rssi", settings.rssi)
        .putInt("vehicle", settings.vehicle).putInt("route", settings.route).commit())
      throw new IllegalStateException("Не удалось сохранить настройки");
  }
}
