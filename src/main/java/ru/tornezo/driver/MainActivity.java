/*
 * Builds the driver screen entirely in code: a clock and battery row, a route badge with two stop
 * lines, three status indicators, a WebView map and the trip buttons. While the activity is
 * started, which the `started` flag tracks from onStart to onStop, location fixes, satellite
 * counts and network changes update shared fields such as lastFix and satellitesUsed. A one-second
 * tick then redraws the text, indicators and trip state from those fields. Route presence comes
 * from a fresh BLE stop fix when there is one, otherwise from lastFix checked by routeGuard. That
 * presence decides whether a trip may start, resume or auto-start through TrackingService
 * commands, and script() pushes positions into the map page, whose answer fills the stop lines.
 */
package ru.tornezo.driver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.updates.AppUpdates;

public final class MainActivity extends Activity {
    /**
     * The page is loaded with this string as its base URL, and the same string is the test that
     * the map is ours: onPageFinished sets mapReady only when the finished URL equals it, and
     * script() refuses to run when the WebView shows any other URL.
     */
    private static final String ORIGIN = "https://transit.example/driver-navigator-app/";
    /**
     * onRequestPermissionsResult acts only on these two codes; the requests made with the literal
     * codes 1402 and 1403 in toggleTrip reach no branch there, so the driver must press the trip
     * button again after answering them.
     */
    private static final int LOCATION_PERMISSION = 1401;
    private static final int BLE_PERMISSION = 1501;

    /**
     * Every posted task, the tick loop and every callback re-posted from other threads runs on the
     * UI thread through this handler; onStop clears all of its pending messages at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView map;
    private LocationManager locations;
    private ConnectivityManager connectivity;
    private Button settingsButton;
    private Button largeTripButton;
    private Button tripButton;
    private Button endPausedButton;
    private TextView tripMessage;
    private TextView routeBadge;
    private TextView stopPrimary;
    private TextView stopSecondary;
    private TextView clockText;
    private TextView batteryText;
    private BatteryIcon batteryIcon;
    private TextView beaconText;
    private TextView gpsText;
    private TextView serverIndicator;
    private TextView satelliteIndicator;
    private TextView geoIndicator;
    /**
     * Default tint for the route badge until loadMap parses a colour from the route; renderTrip
     * applies it as a tint on every tick.
     */
    private int selectedRouteColor = 0xFF087F73;
    /**
     * Starts with empty stop and path lists, so every evaluation before the first successful
     * loadMap sees no route and presence is never on route.
     */
    private RouteGuard routeGuard = new RouteGuard(Collections.emptyList(), Collections.emptyList());
    private final AutoTripPolicy autoTrip = new AutoTripPolicy();
    /**
     * pendingGoal, commandPending and commandAt together track one outstanding start, resume or
     * stop command; renderTrip clears commandPending once the service state matches the goal, or
     * after 25 seconds.
     */
    private String pendingGoal = "";
    /**
     * Best accepted fix, stored as a copy by acceptFix; it is cleared when geonavigation is
     * toggled by hand and in onStart when GeoNavigation no longer accepts its timestamp.
     */
    private Location lastFix;
    private ServerHealth serverHealth;
    private boolean locating;
    private boolean mapReady;
    private boolean bound;
    private boolean refreshing;
    private boolean refreshingRoute;
    private boolean started;
    private boolean permissionInFlight;
    private boolean initialSettingsOpened;
    private boolean blePermissionInFlight;
    private PhoneTagService beacon;
    /**
     * Sequence counter for script callbacks: each script() call and each loadMap increments it,
     * and a callback whose captured number no longer matches is dropped, so only the newest reply
     * updates the stop lines.
     */
    private long stopRequest;
    /**
     * JSON configuration string of the page now loaded; loadMap skips reloading when the new
     * configuration equals it, so setting it to null forces a full reload.
     */
    private String loadedDocument;
    /**
     * Set while there is no validated internet; when the network comes back, checkMapConnection
     * reloads the whole page instead of asking the page to retry.
     */
    private boolean needsMapReconnect;
    private boolean networkRegistered;
    /**
     * While true, renderTrip disables the trip and settings buttons, and maybeAutoStart and
     * toggleTrip return early.
     */
    private boolean commandPending;
    /**
     * True while a start or paused-trip dialog is up; it blocks the same actions as commandPending
     * and is reset by each dialog's dismiss listener.
     */
    private boolean tripDialogOpen;
    private boolean refreshingProfile;
    private long commandAt;
    /**
     * Filled only by satelliteCallback; renderIndicators shows the counts only when satellitesAt
     * is at most 10 seconds old.
     */
    private int satellitesUsed;
    private int satellitesVisible;
    private long satellitesAt;
    private boolean gnssRegistered;
    /**
     * Counts only while started and registered, so a late callback that arrives after
     * stopLocations cannot refill the zeroed counts. For example, 12 satellites of which 7 were
     * used in the fix give satellitesUsed 7 and satellitesVisible 12, shown as "7/12".
     */
    private final GnssStatus.Callback satelliteCallback = new GnssStatus.Callback() {
        @Override public void onSatelliteStatusChanged(GnssStatus status) {
            if (started && gnssRegistered) {
                satellitesVisible = status.getSatelliteCount();
                satellitesUsed = 0;
                for (int i = 0; i < satellitesVisible; i++) if (status.usedInFix(i)) satellitesUsed++;
                satellitesAt = SystemClock.elapsedRealtime();
            }
        }

        // Zeroing satellitesAt makes the indicator show a dash instead of stale counts.
        @Override public void onStopped() { satellitesUsed = 0; satellitesVisible = 0; satellitesAt = 0; }
    };

    /**
     * Only a network with the VALIDATED capability counts, so a network that is connected but has
     * no working internet returns false; a missing ConnectivityManager also returns false.
     */
    private boolean hasInternet() {
        if (connectivity == null) return false;
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Three outcomes: no internet marks a reload for later; internet after an offline period
     * reloads the page; otherwise the page is only asked to retry.
     */
    private void checkMapConnection() {
        if (!started) return;
        if (!hasInternet()) { needsMapReconnect = true; return; }
        if (needsMapReconnect) {
            needsMapReconnect = false;
            // Needed because loadMap returns early when the configuration is unchanged, and after
            // an offline period the page must be rebuilt even though its configuration is the
            // same.
            loadedDocument = null;
            loadMap();
        } else {
            // Each name is tested before the call, so a page that failed to load its scripts does
            // not throw.
            script("window.DriverMap&&window.DriverMap.retry&&window.DriverMap.retry()");
        }
    }

    /**
     * Every network event is re-posted to the main handler, so checkMapConnection always runs on
     * the UI thread where the WebView and the flags live.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(Network network) { handler.post(MainActivity.this::checkMapConnection); }
        @Override public void onLost(Network network) { handler.post(MainActivity.this::checkMapConnection); }
        @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { handler.post(MainActivity.this::checkMapConnection); }
    };

    /**
     * Registered on the main looper in startLocations. onProviderEnabled restarts the whole
     * registration because the set of providers is chosen when it is made.
     */
    private final LocationListener listener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { acceptFix(location); }
        @Override public void onProviderDisabled(String provider) { if (started) renderGps(); }
        @Override public void onProviderEnabled(String provider) { if (started && locationOptIn()) startLocations(); }
    };

    /**
     * beacon is set only between connection and disconnection; onStop also clears it, and every
     * user of it checks for null.
     */
    private final ServiceConnection beaconConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) { beacon = ((PhoneTagService.LocalBinder)service).service(); }
        @Override public void onServiceDisconnected(ComponentName name) { beacon = null; }
    };

    /**
     * Self-reposting one-second loop that redraws everything time-dependent. The stored mode is
     * clamped to the range 0..2 before it picks a label, so a stored 5 shows the third label and
     * -1 shows the first. A line for the own tag is added when it is active; otherwise the BLE
     * status appears only when the device is bound and the service is connected. The stop
     * reference status and the tracking status follow.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!started) return;
            int mode = DriverData.prefs(MainActivity.this).getInt("mode", 0);
            boolean ownBeacon = beacon != null && beacon.isActive();
            beaconText.setText(new String[]{"Геонавигация", "Метки · диагностика BLE-опор",
                    "Гибрид · Спутники и диагностика BLE"}[Math.max(0, Math.min(2, mode))]
                    + (ownBeacon ? "\nСвоя метка: передача включена"
                    : ManagedDevice.bound(MainActivity.this) && beacon != null ? "\nBLE: " + beacon.status() : "")
                    + "\n" + StopReferenceMonitor.status() + "\n"
                    + (TrackingService.isRunning()
                    ? DriverData.prefs(MainActivity.this).getString("tracking-status", "Рейс идёт")
                    : "Рейс не запущен. Последний статус: "
                    + DriverData.prefs(MainActivity.this).getString("tracking-status", "—")));
            // These three renders read lastFix, the satellite counts, server health and the
            // service state, which change without a UI event, so the tick is what keeps them
            // current.
            renderGps();
            renderIndicators();
            renderTrip();
            // Capacity values outside 0..100 are shown as a dash on the next lines instead of a
            // percentage.
            int level = getSystemService(BatteryManager.class).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            clockText.setText(new SimpleDateFormat("HH:mm · dd.MM.yyyy", Locale.getDefault()).format(new Date()));
            boolean charging = getSystemService(BatteryManager.class).isCharging();
            batteryIcon.charge(level, charging);
            batteryText.setText(level >= 0 && level <= 100 ? level + "%" : "—");
            batteryText.setContentDescription("Заряд батареи " + batteryText.getText()
                    + (charging ? ", заряжается" : ""));
            // The loop ends because onStop clears the handler's messages and sets started to
            // false, which also makes a run already queued return at once.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Creates the views and configures the WebView only; location, BLE service binding, the map
     * load and the tick all begin in onStart.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The driver name is no longer kept in preferences.
        DriverData.prefs(this).edit().remove("driver-name").apply();
        // Replace the old "GPS" wording in the stored status.
        String status = DriverData.prefs(this).getString("tracking-status", "");
        // The longer phrase is replaced first; if the bare word were replaced first, the longer
        // phrase would already be changed and could no longer match.
        DriverData.prefs(this).edit().putString("tracking-status", status
                .replace("GPS выключен", "Спутники выключены").replace("GPS", "Спутники")).apply();
        // Restores the in-flight flags so that a recreated activity, for example after rotation
        // while a permission dialog is open, does not fire a second request or reopen settings.
        if (state != null) {
            permissionInFlight = state.getBoolean("permission-in-flight", false);
            initialSettingsOpened = state.getBoolean("initial-settings-opened", false);
            blePermissionInFlight = state.getBoolean("ble-permission-in-flight", false);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), 0);
        LinearLayout systemRow = new LinearLayout(this);
        systemRow.setGravity(Gravity.CENTER_VERTICAL);
        clockText = new TextView(this);
        clockText.setTextSize(13);
        systemRow.addView(clockText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        batteryText = new TextView(this);
        batteryText.setTextSize(13);
        // Drawn to the left of the percentage text and updated with level and charging state on
        // every tick.
        batteryIcon = new BatteryIcon(dp(26), dp(16));
        batteryText.setCompoundDrawablesWithIntrinsicBounds(batteryIcon, null, null, null);
        batteryText.setCompoundDrawablePadding(dp(5));
        systemRow.addView(batteryText);
        root.addView(systemRow);

        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.TOP);
        root.addView(title);

        LinearLayout heading = new LinearLayout(this);
        heading.setOrientation(LinearLayout.VERTICAL);
        title.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView titleText = new TextView(this);
        titleText.setText("Навигатор водителя");
        titleText.setTextSize(23);
        titleText.setTextColor(getColor(R.color.navy));
        heading.addView(titleText);
        LinearLayout stopRow = new LinearLayout(this);
        stopRow.setGravity(Gravity.CENTER_VERTICAL);
        routeBadge = new TextView(this);
        routeBadge.setTextSize(23);
        routeBadge.setGravity(Gravity.CENTER);
        routeBadge.setTextColor(0xffffffff);
        routeBadge.setLayoutParams(new LinearLayout.LayoutParams(dp(62), dp(62)));
        stopRow.addView(routeBadge);
        LinearLayout stopText = new LinearLayout(this);
        stopText.setOrientation(LinearLayout.VERTICAL);
        stopText.setPadding(dp(12), 0, 0, 0);
        stopPrimary = new TextView(this);
        stopPrimary.setTextSize(15);
        stopPrimary.setMaxLines(3);
        stopText.addView(stopPrimary);
        stopSecondary = new TextView(this);
        stopSecondary.setTextSize(15);
        stopSecondary.setMaxLines(3);
        stopText.addView(stopSecondary);
        // beaconText and gpsText are never added to the layout; their text is shown only inside
        // the diagnostics dialog, while renderGps and loadMap write errors and positions into
        // gpsText.
        beaconText = new TextView(this);
        beaconText.setTextSize(11);
        gpsText = new TextView(this);
        gpsText.setTextSize(11);
        stopRow.addView(stopText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heading.addView(stopRow);
        LinearLayout indicators = new LinearLayout(this);
        indicators.setOrientation(LinearLayout.VERTICAL);
        indicators.setPadding(dp(6), dp(4), dp(6), dp(4));
        indicators.setBackgroundColor(0xeeffffff);
        serverIndicator = indicator(indicators, R.drawable.ic_server, "Связь с сервером");
        satelliteIndicator = indicator(indicators, R.drawable.ic_satellite, "Спутники");
        // The satellite row has its own listener, so tapping it opens the geonavigation control;
        // the other rows are not clickable, so their taps reach the panel's listener and open
        // diagnostics.
        satelliteIndicator.setOnClickListener(ignored -> showGeoNavigationControl());
        geoIndicator = indicator(indicators, R.drawable.ic_geotag, "Геометки");
        title.addView(indicators, new LinearLayout.LayoutParams(dp(165), ViewGroup.LayoutParams.WRAP_CONTENT));
        indicators.setOnClickListener(ignored -> showDiagnostics());

        FrameLayout mapFrame = new FrameLayout(this);
        root.addView(mapFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        map = new WebView(this);
        mapFrame.addView(map, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        largeTripButton = new Button(this);
        largeTripButton.setAllCaps(false);
        largeTripButton.setTextSize(30);
        largeTripButton.setGravity(Gravity.CENTER);
        largeTripButton.setPadding(dp(20), dp(20), dp(20), dp(20));
        // A height of one pixel is only a placeholder; updateTripButtonHeight sets the real height
        // on the first layout.
        FrameLayout.LayoutParams largeLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, Gravity.CENTER);
        largeLayout.setMargins(dp(8), dp(8), dp(8), dp(8));
        mapFrame.addView(largeTripButton, largeLayout);
        // The large button over the map and the bottom tripButton run the same action; renderTrip
        // keeps exactly one of them visible.
        largeTripButton.setOnClickListener(ignored -> toggleTrip());
        // Supplies checkedAt, roundTripMs and checking to renderIndicators; it is started in
        // onStart, stopped in onStop and closed in onDestroy.
        serverHealth = new ServerHealth(handler);

        tripButton = new Button(this);
        tripButton.setAllCaps(false);
        tripButton.setText("Начать рейс");
        tripButton.setTextSize(30);
        tripButton.setGravity(Gravity.CENTER);
        tripButton.setPadding(dp(20), dp(20), dp(20), dp(20));
        tripButton.setMinHeight(dp(72));
        tripMessage = new TextView(this);
        tripMessage.setTextSize(13);
        root.addView(tripMessage);
        tripButton.setOnClickListener(ignored -> toggleTrip());
        root.addView(tripButton);
        // Visible only while the trip is paused, so a paused trip can be ended without getting
        // back on route.
        endPausedButton = new Button(this);
        endPausedButton.setAllCaps(false);
        endPausedButton.setText("Завершить рейс на паузе");
        endPausedButton.setOnClickListener(ignored -> endTrip());
        endPausedButton.setVisibility(View.GONE);
        root.addView(endPausedButton);

        // Three equal-weight buttons share the bottom row; the settings button is kept so
        // renderTrip can enable and disable it.
        LinearLayout buttons = new LinearLayout(this);
        button(buttons, "Вернуться к себе", this::requestLocation);
        settingsButton = button(buttons, "Настройки пользователя", this::openUserSettings);
        button(buttons, "Выход", this::exitApplication);
        root.addView(buttons);
        setContentView(root);
        PhoneTagActivity.applyInsets(this);
        DriverSounds.bind(root);
        DriverSounds.prepare(this);
        // Any layout change, such as a window resize, recomputes the button heights;
        // updateTripButtonHeight sets values only when they differ, which keeps this listener from
        // looping.
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                updateTripButtonHeight());
        updateTripButtonHeight();
        fullscreen();

        // JavaScript and DOM storage are needed by the map page; file, content and browser
        // geolocation access are off because the position is pushed from native code through
        // script().
        WebSettings settings = map.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        map.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // mapReady becomes true only for the base URL used by loadMap; the current
                // position is pushed at once so the freshly loaded page does not wait for the next
                // tick.
                mapReady = ORIGIN.equals(url);
                if (mapReady && started) renderGps();
            }
            // No main-frame navigation ever happens inside the WebView: https links go to an
            // external app, every other scheme is dropped, and sub-resources load normally because
            // false is returned for them.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri url = request.getUrl();
                if ("https".equals(url.getScheme()))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, url)); }
                    catch (ActivityNotFoundException e) { Toast.makeText(MainActivity.this, "Нет браузера", Toast.LENGTH_SHORT).show(); }
                return true;
            }
            // Any certificate error cancels the request instead of proceeding.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        map.setWebChromeClient(new WebChromeClient());
        // Either service may be null, and every later use checks for that.
        locations = getSystemService(LocationManager.class);
        connectivity = getSystemService(ConnectivityManager.class);
    }

    /**
     * Scales by screen density and rounds, for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Creates one full-width indicator row with its icon on the left and a minimum height of 36
     * dp, and returns it so renderIndicators can change its text and colour.
     */
    private TextView indicator(LinearLayout parent, int icon, String label) {
        TextView text = new TextView(this);
        text.setTextSize(12);
        text.setMinHeight(dp(36));
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        text.setCompoundDrawablePadding(dp(5));
        text.setPadding(dp(3), 0, dp(3), 0);
        text.setText(label);
        parent.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * Redraws the three indicators from server health, lastFix, the satellite counts and the stop
     * reference monitor; it runs on every tick and after the geonavigation toggle.
     */
    private void renderIndicators() {
        int good = Color.rgb(0, 120, 90);
        int warn = Color.rgb(155, 100, 0);
        int bad = Color.rgb(185, 40, 40);
        long now = SystemClock.elapsedRealtime();
        // The server counts as reachable only when the last check is at most 45 seconds old and
        // gave a non-negative time. For example, a check 50 seconds ago with 120 ms shows no
        // connection, coloured as a warning if another check is running and as an error otherwise.
        boolean internet = serverHealth.checkedAt > 0 && now - serverHealth.checkedAt <= 45_000
                && serverHealth.roundTripMs >= 0;
        serverIndicator.setText(internet ? "Сервер · " + serverHealth.roundTripMs + " мс"
                : serverHealth.checking && serverHealth.checkedAt == 0 ? "Сервер · проверка…" : "Сервер · нет связи");
        serverIndicator.setTextColor(internet ? good : serverHealth.checking ? warn : bad);
        serverIndicator.setContentDescription(serverIndicator.getText()
                + ". Время ответа HTTPS, не подтверждение отправки координат.");

        // gps is true only for a fresh fix from the "gps" provider; accurate requires a finite
        // accuracy between 0 and 50 m.
        boolean fix = lastFix != null && LocationGate.fresh(lastFix.getLatitude(), lastFix.getLongitude(), age(lastFix));
        boolean gps = fix && "gps".equals(lastFix.getProvider());
        boolean accurate = fix && lastFix.hasAccuracy() && Float.isFinite(lastFix.getAccuracy())
                && lastFix.getAccuracy() >= 0 && lastFix.getAccuracy() <= 50;
        String visibility = satellitesAt > 0 && now - satellitesAt <= 10_000
                ? satellitesUsed + "/" + satellitesVisible : "—";
        // The first matching case wins: manually off, not opted in, no permission, location
        // disabled, still searching, then a satellite fix or a network fix. For example, a
        // satellite fix with 8 of 14 satellites used, accuracy 6.4 m and age 2300 ms shows the
        // count 8/14, ±6 m and 2 s.
        String locationText = GeoNavigation.manuallyOff(this) ? "Спутники · выкл. вручную"
                : !locationOptIn() ? "Спутники · выкл."
                : !permitted() ? "Спутники · нет доступа"
                : locations == null || !locations.isLocationEnabled() ? "Спутники · выкл."
                : !fix ? "Спутники · поиск · " + visibility
                : gps ? "Спутники · " + visibility + " · ±" + Math.round(lastFix.getAccuracy()) + " м · "
                + age(lastFix) / 1000 + " с" : "Сеть · ±" + Math.round(lastFix.getAccuracy()) + " м";
        satelliteIndicator.setText(locationText);
        // Green only when opted in with an accurate satellite fix; network fixes and inaccurate
        // satellite fixes are always shown in the warning colour.
        satelliteIndicator.setTextColor(!locationOptIn() || !gps || !accurate ? warn : good);
        satelliteIndicator.setContentDescription(locationText + ". Нажмите для ручного управления геонавигацией. "
                + "Использовано/видно спутников. Достоверность по BLE пока не проверена.");
        // Green while StopReferenceMonitor reports a fresh reference, warning colour otherwise.
        geoIndicator.setText("Геометки\n" + StopReferenceMonitor.visible());
        geoIndicator.setTextColor(StopReferenceMonitor.hasFresh() ? good : warn);
        geoIndicator.setContentDescription("Обнаруженные геометки и способ проверки. " + StopReferenceMonitor.status());
    }

    /**
     * Confirming flips the manual switch, drops lastFix so no fix from before the switch can be
     * used, stops updates and clears the map marker, then starts updates again only if the new
     * setting allows it.
     */
    private void showGeoNavigationControl() {
        boolean off = GeoNavigation.manuallyOff(this);
        new AlertDialog.Builder(this)
                .setTitle("Геонавигация")
                .setMessage(off
                        ? "Геонавигация отключена вручную для тестирования. Включить получение новых координат телефона? "
                        + "Рейс останется на паузе до явного возобновления. Режим «Метки» в профиле по-прежнему не включает Спутники."
                        : "Отключить Спутники и сетевое местоположение только в этом приложении? Приём BLE-остановок "
                        + "продолжится. Активный рейс перейдёт на паузу, текущая позиция будет убрана с карты. "
                        + "Системное местоположение и разрешения Android менять не нужно.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton(off ? "Включить геонавигацию" : "Отключить для теста", (d, w) -> {
                    GeoNavigation.setManuallyOff(this, !off);
                    lastFix = null;
                    stopLocations();
                    script("window.DriverMap&&window.DriverMap.clearPosition()");
                    if (locationOptIn()) startLocations();
                    renderGps();
                    renderIndicators();
                    renderTrip();
                })
                .setOnDismissListener(d -> DriverSounds.action(this))
                .show();
    }

    /**
     * All three are needed: fine location plus both scan and connect permissions.
     */
    private boolean bleAccess() {
        return precise() && checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing unless started, no other permission request is open, the device is bound and
     * access is missing. An automatic request is made at most once, recorded in preferences. A
     * user-initiated repeat opens the app's system settings page instead when scan was denied
     * without a rationale, or fine location is missing without a rationale, because the system
     * would not show its dialog again.
     */
    private void requestBleAccess(boolean userInitiated) {
        if (!started || permissionInFlight || blePermissionInFlight
                || !ManagedDevice.bound(this) || bleAccess()) return;
        boolean asked = DriverData.prefs(this).getBoolean("ble-access-requested", false);
        if (!userInitiated && asked) return;
        if (userInitiated && asked && (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                && !shouldShowRequestPermissionRationale(android.Manifest.permission.BLUETOOTH_SCAN)
                || !precise() && !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION))) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        // Both marks are set before the request: the preference stops later automatic attempts,
        // and the flag, cleared in onRequestPermissionsResult and kept across recreation, stops
        // parallel requests.
        DriverData.prefs(this).edit().putBoolean("ble-access-requested", true).apply();
        blePermissionInFlight = true;
        requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION}, BLE_PERMISSION);
    }

    /**
     * Shows the texts last written by the tick and renderGps; the BLE permission button is added
     * only while bleAccess() is false.
     */
    private void showDiagnostics() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Диагностика")
                .setMessage(beaconText.getText() + "\n" + gpsText.getText())
                .setPositiveButton("Закрыть", null);
        if (!bleAccess())
            dialog.setNeutralButton("Разрешения BLE",
                    (ignored, which) -> requestBleAccess(true));
        dialog.show();
    }

    /**
     * Draws behind the system bars and hides them, so a swipe shows them only for a while;
     * onPostResume calls it again every time the activity comes back.
     */
    private void fullscreen() {
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }
    /**
     * Returns an empty Result, which cannot start, when there is no fix or location is unusable;
     * otherwise it passes the accuracy or -1 when absent, the age in ms, NaN in the next slot and
     * the stored route variant.
     */
    private RouteGuard.Result gpsPresence() {
        if (lastFix == null || !locationOptIn() || !permitted() || locations == null
                || !locations.isLocationEnabled()) return new RouteGuard.Result();
        return routeGuard.evaluate(lastFix.getLatitude(), lastFix.getLongitude(),
                lastFix.hasAccuracy() ? lastFix.getAccuracy() : -1, age(lastFix), Double.NaN,
                DriverData.prefs(this).getString("route-variant", ""));
    }

    /**
     * A fresh BLE fix on the selected route takes precedence; the location fix is used only when
     * there is none.
     */
    private RouteGuard.Result presence() {
        BleRouteFix fix = StopReferenceMonitor.routeFix(routeGuard);
        if (fix != null) return routeGuard.beacon(fix.latitude, fix.longitude,
                DriverData.prefs(this).getString("route-variant", ""));
        return gpsPresence();
    }

    /**
     * Both trip buttons are set to 20% of the window height, for example 480 px in a 2400 px
     * window. Vertical padding drops to 0 when that height is below 110 dp so the text still fits.
     */
    private void updateTripButtonHeight() {
        int rideButtonHeight = Math.round(getWindowManager()
                .getCurrentWindowMetrics().getBounds().height() * 0.20f);
        ViewGroup.LayoutParams largeLayout = largeTripButton.getLayoutParams();
        if (largeLayout.height != rideButtonHeight) {
            largeLayout.height = rideButtonHeight;
            largeTripButton.setLayoutParams(largeLayout);
        }
        ViewGroup.LayoutParams rideLayout = tripButton.getLayoutParams();
        if (rideLayout.height != rideButtonHeight) {
            rideLayout.height = rideButtonHeight;
            tripButton.setLayoutParams(rideLayout);
        }
        int largePadding = rideButtonHeight < dp(110) ? 0 : dp(8);
        // The frame centres the button, so this shift moves it to the window's middle. For
        // example, window height 2400, frame top 600 and frame height 1400 give 1200 - 600 - 700 =
        // -100, moving it up by 100 px; this is skipped until the frame has been measured.
        View largeParent = (View) largeTripButton.getParent();
        if (largeParent.getHeight() > 0) {
            int[] location = new int[2];
            largeParent.getLocationInWindow(location);
            largeTripButton.setTranslationY(getWindowManager()
                    .getCurrentWindowMetrics().getBounds().height() * .5f
                    - location[1] - largeParent.getHeight() * .5f);
        }
        // setMinHeight always requests a layout, so it runs only on change; otherwise every layout
        // pass would call this listener again.
        if (largeTripButton.getMinHeight() != 0) largeTripButton.setMinHeight(0);
        if (tripButton.getMinHeight() != 0) tripButton.setMinHeight(0);
        largeTripButton.setPadding(dp(20), largePadding, dp(20), largePadding);
        tripButton.setPadding(dp(20), largePadding, dp(20), largePadding);
    }

    /**
     * Builds a location-based command when gpsPresence can start. Otherwise it needs a BLE fix and
     * sends its id under "ble_reference"; with neither it throws IllegalStateException, which
     * every caller catches as a RuntimeException.
     */
    private android.content.Intent tripCommand(String action) {
        if (gpsPresence().canStart()) return TrackingService.command(this, lastFix, action);
        BleRouteFix fix = StopReferenceMonitor.routeFix(routeGuard);
        if (fix == null) throw new IllegalStateException("Нет свежей геометки остановки выбранного маршрута");
        return new android.content.Intent(this, TrackingService.class).setAction(action)
                .putExtra("ble_reference", fix.id);
    }

    /**
     * Runs from renderTrip on every tick while no trip is running, and starts a trip only after
     * every guard passes. It never asks for a permission or shows a dialog, so any missing
     * permission or setting simply skips the automatic start.
     */
    private void maybeAutoStart(RouteGuard.Result live, long receivedAt, BleRouteFix ble) {
        SharedPreferences prefs = DriverData.prefs(this);
        if (!started || !prefs.getBoolean("auto-start-on-route", false) || commandPending || tripDialogOpen) return;
        // The location fix is used when there is no BLE fix or when the location alone can start;
        // the coordinates become NaN when the chosen source has nothing.
        boolean useGps = ble == null || gpsPresence().canStart();
        double lat = useGps && lastFix != null ? lastFix.getLatitude() : ble != null ? ble.latitude : Double.NaN;
        double lon = useGps && lastFix != null ? lastFix.getLongitude() : ble != null ? ble.longitude : Double.NaN;
        // While the hold is set, autoTrip.releaseHold decides from the live result, its time and
        // the current and stored positions whether it may be cleared; stored values that fail to
        // parse stay NaN.
        if (prefs.getBoolean("auto-start-hold", false)) {
            double stopLatitude = Double.NaN, stopLongitude = Double.NaN;
            try {
                stopLatitude = Double.parseDouble(prefs.getString("auto-stop-lat", "NaN"));
                stopLongitude = Double.parseDouble(prefs.getString("auto-stop-lon", "NaN"));
            } catch (NumberFormatException ignored) {}
            if (!autoTrip.releaseHold(live, receivedAt, lat, lon, stopLatitude, stopLongitude)) return;
            prefs.edit().putBoolean("auto-start-hold", false).apply();
        }
        if (!live.canStart() || !ManagedDevice.bound(this)
                || !prefs.getBoolean("device-enabled", false)) return;
        if (DriverSettingsActivity.profileUpdateInFlight || AppUpdates.installationPending(this)) return;
        if (!bleAccess() || locations == null || !locations.isLocationEnabled()
                || checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // Store before FGS start: a transient startForeground failure must not retrigger every second.
        prefs.edit().putBoolean("auto-start-hold", true)
                .putString("auto-stop-lat", Double.toString(lat))
                .putString("auto-stop-lon", Double.toString(lon)).apply();
        // commandPending is set only after tripCommand has built the intent, and is reset on any
        // failure; the stored hold still blocks the next attempt until releaseHold clears it.
        try {
            android.content.Intent intent = tripCommand("start").putExtra("automatic", true);
            commandPending = true;
            pendingGoal = "start";
            commandAt = SystemClock.elapsedRealtime();
            startForegroundService(intent);
        } catch (RuntimeException e) {
            commandPending = false;
            DriverSounds.error(this);
        }
    }

    /**
     * Recomputes presence, clears a finished command and sets every trip-related button, text and
     * colour; it runs each tick, on dialog dismissal and after commands.
     */
    private void renderTrip() {
        boolean running = TrackingService.isRunning();
        boolean paused = TrackingService.isPaused();
        RouteGuard.Result live = presence();
        BleRouteFix ble = StopReferenceMonitor.routeFix(routeGuard);
        // The observation time is the BLE receive time, otherwise the fix time converted from ns
        // to ms on the elapsed-realtime clock, otherwise now.
        long observedAt = ble != null ? ble.receivedAt : lastFix != null
                ? lastFix.getElapsedRealtimeNanos() / 1_000_000 : SystemClock.elapsedRealtime();
        DriverSounds.observeRoute(this, live, observedAt);
        // A stop is done when the service has stopped and the tag no longer transmits; start and
        // resume are done when the trip runs unpaused. Any goal also expires after 25 s, for
        // example a start sent at 100000 ms that is still not running at 126000 ms is cleared.
        if (commandPending && (("stop".equals(pendingGoal) ? !running && !PhoneTagService.isTransmitting()
                : running && !paused) || SystemClock.elapsedRealtime() - commandAt > 25_000))
            commandPending = false;
        settingsButton.setEnabled(!commandPending && !tripDialogOpen
                && DriverSettingsActivity.available());
        settingsButton.setContentDescription(DriverSettingsActivity.available()
                ? "Настройки пользователя"
                : "Настройки пользователя доступны после завершения рейса");
        // A running trip keeps the button enabled even off route so it can still be ended or
        // paused handled; when not running it needs a startable presence.
        tripButton.setEnabled(!commandPending && !tripDialogOpen && (running || live.canStart()));
        largeTripButton.setVisibility(running && !paused ? View.GONE : View.VISIBLE);
        tripButton.setVisibility(running && !paused ? View.VISIBLE : View.GONE);
        // Nested choice: pending command text, then paused on or off route, then active, then not
        // running on a startable route, waiting for a geotag when not opted in, or asked to return
        // to the route.
        String rideText = commandPending ? "Выполняется…"
                : running ? paused ? live.canStart() ? "Вы на маршруте\nПродолжить рейс"
                : "Вернитесь на маршрут\nили закончите рейс" : "Рейс активен · завершить рейс"
                : live.canStart() ? "Вы на маршруте\nНачать рейс" : !locationOptIn()
                ? "Ожидание геометки\nвашего маршрута" : "Для начала рейса\nвернитесь на маршрут";
        tripButton.setText(rideText);
        largeTripButton.setText(rideText);
        largeTripButton.setEnabled(tripButton.isEnabled());
        tripMessage.setText(paused ? DriverData.prefs(this).getString("tracking-status", "Рейс на паузе")
                : running && TrackingService.isBleOnly()
                ? "Рейс по BLE · Спутниковое положение не передаётся"
                : !running && live.onRoute ? "На маршруте · начать рейс?" : "");
        tripMessage.setVisibility(tripMessage.length() > 0 ? View.VISIBLE : View.GONE);
        routeBadge.setBackgroundTintList(ColorStateList.valueOf(selectedRouteColor));
        endPausedButton.setVisibility(paused ? View.VISIBLE : View.GONE);
        endPausedButton.setEnabled(!commandPending);
        // Red when paused, green when running, orange when a start is possible, red when on route
        // but unable to start, grey otherwise.
        int color = running ? paused ? 0xFFB52D35 : 0xFF087F5B
                : live.canStart() ? 0xFFE88716 : live.onRoute ? 0xFFB52D35 : 0xFF737D86;
        tripButton.setBackgroundTintList(ColorStateList.valueOf(color));
        tripButton.setTextColor(Color.WHITE);
        largeTripButton.setBackgroundTintList(ColorStateList.valueOf(color));
        largeTripButton.setTextColor(Color.WHITE);
        if (!running) maybeAutoStart(live, observedAt, ble);
    }

    /**
     * Marks a pending stop and shows a finishing text at once, then re-renders after 250 ms so the
     * service state can catch up; the started check skips that render if the activity stopped
     * meanwhile.
     */
    private void endTrip() {
        commandPending = true;
        pendingGoal = "stop";
        commandAt = SystemClock.elapsedRealtime();
        tripButton.setEnabled(false);
        tripButton.setText("Завершение…");
        DriverData.prefs(this).edit().putString("tracking-status",
                "Завершён пользователем; очередь досылается при следующем рейсе").apply();
        TrackingService.requestStop(this);
        handler.postDelayed(() -> { if (started) renderTrip(); }, 250);
    }

    /**
     * Asks for confirmation only while a command is pending, a trip runs or the tag transmits;
     * confirming sends the stop request before the task is removed.
     */
    private void exitApplication() {
        if (commandPending || TrackingService.isRunning() || PhoneTagService.isTransmitting())
            new AlertDialog.Builder(this)
                    .setTitle("Выйти из приложения?")
                    .setMessage("Рейс и BLE-передача будут остановлены. "
                            + "Неотправленные точки сохранятся.")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Завершить и выйти", (d, w) -> {
                        endTrip();
                        finishAndRemoveTask();
                    })
                    .setOnDismissListener(d -> DriverSounds.action(this))
                    .show();
        else finishAndRemoveTask();
    }

    /**
     * The checks run in a fixed order: a paused trip off route offers to end it, an active trip or
     * a transmitting tag is stopped, an off-route tap is refused, a paused trip resumes, and only
     * then are the start preconditions checked one by one before a confirmation dialog.
     */
    private void toggleTrip() {
        if (commandPending || tripDialogOpen) return;
        if (TrackingService.isPaused() && !presence().canStart()) {
            tripDialogOpen = true;
            new AlertDialog.Builder(this)
                    .setTitle("Рейс на паузе")
                    .setMessage("Вернитесь на маршрут или закончите рейс.")
                    .setNegativeButton("Вернуться на маршрут", null)
                    .setPositiveButton("Закончить рейс", (d, w) -> endTrip())
                    .setOnDismissListener(d -> {
                        DriverSounds.action(this);
                        tripDialogOpen = false;
                        renderTrip();
                    })
                    .show();
            return;
        }
        // && binds tighter than ||, so this means an active unpaused trip, or no trip while the
        // own tag still transmits.
        if (TrackingService.isRunning() && !TrackingService.isPaused()
                || !TrackingService.isRunning() && PhoneTagService.isTransmitting()) {
            endTrip();
            return;
        }
        if (!presence().canStart()) {
            Toast.makeText(this,
                    "Для старта нужно находиться на выбранном маршруте: "
                            + "точные спутниковые координаты или свежая BLE-геометка.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (TrackingService.isPaused()) {
            if (!bleAccess()) {
                requestBleAccess(true);
                return;
            }
            // commandPending is set only after startService returns, so a failed resume leaves the
            // button usable.
            try {
                startService(tripCommand("resume"));
                commandPending = true;
                pendingGoal = "resume";
                commandAt = SystemClock.elapsedRealtime();
                renderTrip();
            } catch (RuntimeException e) {
                DriverSounds.error(this);
                Toast.makeText(this, "Не удалось продолжить рейс", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (AppUpdates.installationPending(this)) {
            Toast.makeText(this, "Сначала завершите или отмените установку на экране "
                    + "«Проверить обновления»", Toast.LENGTH_LONG).show();
            return;
        }
        if (DriverSettingsActivity.profileUpdateInFlight) {
            Toast.makeText(this, "Дождитесь завершения загрузки профиля", Toast.LENGTH_LONG).show();
            return;
        }
        if (!ManagedDevice.bound(this) || !DriverData.prefs(this).getBoolean("device-enabled", false)) {
            Toast.makeText(this, "Привяжите Навигатор коротким кодом с сайта и проверьте "
                    + "состояние метки", Toast.LENGTH_LONG).show();
            openUserSettings();
            return;
        }
        // Advertising and connect permissions are asked for first; the flow then stops and the
        // driver must tap again after answering.
        if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_ADVERTISE,
                    android.Manifest.permission.BLUETOOTH_CONNECT}, 1403);
            return;
        }
        if (!precise()) {
            Toast.makeText(this, "Разрешите точное местоположение и снова нажмите «Начать рейс»",
                    Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
            return;
        }
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Разрешите уведомления для контроля рейса и повторите запуск",
                    Toast.LENGTH_LONG).show();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1402);
            return;
        }
        if (!bleAccess()) {
            requestBleAccess(true);
            Toast.makeText(this, "Разрешите автоматическое чтение геометок и повторите запуск рейса",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The key must be 32 lowercase hex digits, a dot and 64 lowercase hex digits; an empty or
        // differently shaped key sends the driver to settings.
        if (!DriverData.prefs(this).getString("tracking-key", "").matches("[a-f0-9]{32}\\.[a-f0-9]{64}")) {
            Toast.makeText(this, "Сначала введите короткий код подключения с сайта",
                    Toast.LENGTH_LONG).show();
            openUserSettings();
            return;
        }
        // Set and rendered before the dialog appears so both trip buttons are disabled while it is
        // open.
        tripDialogOpen = true;
        renderTrip();
        new AlertDialog.Builder(this)
                .setTitle("Начать рейс?")
                .setMessage(gpsPresence().canStart()
                        ? "Рейс со спутниками: координаты телефона передаются на BUS каждые 5 секунд, "
                        + "в том числе при выключенном экране. Без сети точки сохраняются в очереди. "
                        + "Передача BLE-метки и чтение остановок также включены. ФИО и госномер не передаются."
                        : "Рейс по BLE: обнаружена геометка вашего маршрута. Legacy/iBeacon не имеет подписи "
                        + "и защиты от повторов; координаты берутся только из разрешённого справочника сайта. "
                        + "Secure проверяет шифрование и подпись, тестовый режим — короткий MAC. "
                        + "Приём BLE не доказывает близость. Телефон передаёт свою транспортную метку "
                        + "и читает остановки, в том числе при выключенном экране. "
                        + "Приблизительное положение передаётся на BUS с отдельной пометкой; точность "
                        + "и скорость не измерены. Старые точки очереди могут досылаться со своим исходным временем. "
                        + "Между остановками точное положение неизвестно.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Начать", (d, w) -> {
                    try {
                        // Presence is checked again at confirmation because the driver may have
                        // left the route while the dialog was open.
                        if (!presence().canStart()) throw new IllegalStateException(
                                "Положение изменилось. Вернитесь на маршрут.");
                        commandPending = true;
                        pendingGoal = "start";
                        commandAt = SystemClock.elapsedRealtime();
                        startForegroundService(tripCommand("start"));
                    } catch (RuntimeException e) {
                        commandPending = false;
                        DriverSounds.error(this);
                        Toast.makeText(this, "Не удалось запустить рейс: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setOnDismissListener(d -> {
                    // Runs after the positive button as well as on cancel, so tripDialogOpen is
                    // always reset and the buttons are redrawn.
                    DriverSounds.action(this);
                    tripDialogOpen = false;
                    renderTrip();
                })
                .show();
    }

    /**
     * Refused while a command is pending or DriverSettingsActivity reports itself unavailable.
     */
    private void openUserSettings() {
        if (commandPending || !DriverSettingsActivity.available()) {
            Toast.makeText(this, "Сначала завершите рейс. На паузе настройки недоступны.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, DriverSettingsActivity.class));
    }
    /**
     * Adds one equal-weight button to the row and returns it so callers can keep a reference.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(12);
        button.setOnClickListener(ignored -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Reads the whole asset into memory as UTF-8; the stream is closed even when reading fails.
     */
    private String asset(String name) throws IOException {
        try (InputStream stream = getAssets().open(name)) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Rebuilds routeGuard and the badge on every call, but reloads the page only when the JSON
     * configuration differs from loadedDocument; IO or JSON errors are shown in gpsText and leave
     * loadedDocument unchanged so a later call retries.
     */
    private void loadMap() {
        try {
            JSONObject route = DriverData.route(this);
            routeGuard = RouteSnapshot.read(route,
                    DriverData.prefs(this).getString("route-variant", ""));
            routeBadge.setText(route.optString("number", "—"));
            String color = route.optString("color", "#123047");
            // An invalid colour falls back to different defaults for the tint and the background;
            // for example "red" gives a #087f73 tint and a #123047 background, while a missing
            // colour gives #123047 for both.
            selectedRouteColor = Color.parseColor(
                    color.matches("#[0-9A-Fa-f]{6}") ? color : "#087f73");
            GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.parseColor(color.matches("#[0-9A-Fa-f]{6}") ? color : "#123047"));
            badge.setCornerRadius(dp(10));
            routeBadge.setBackground(badge);
            JSONObject document = new JSONObject()
                    .put("route", route)
                    .put("preferredDirection", DriverData.prefs(this).getString("route-variant", ""))
                    .put("showRouteTraffic", DriverData.prefs(this).getBoolean("show-route-traffic", false))
                    .put("sameDirection", DriverData.prefs(this).getBoolean("same-direction", false))
                    .put("apiKey", "YOUR_MAP_API_KEY");
            String configuration = document.toString();
            if (configuration.equals(loadedDocument)) return;
            String initial = document.toString()
                    .replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
            String html = asset("driver-map.html")
                    .replace("/*DRIVER_CONFIG*/", "window.DriverInitial=" + initial + ";")
                    .replace("/*DRIVER_MODEL*/", asset("driver-model.js"))
                    .replace("/*DRIVER_MAP*/", asset("driver-map.js"));
            // Resetting mapReady and bumping stopRequest makes any script reply from the old page
            // be dropped, and the stop lines show a waiting text until the new page answers.
            loadedDocument = configuration;
            mapReady = false;
            stopRequest++;
            stopPrimary.setText("Остановки");
            stopSecondary.setText("Ожидание положения…");
            map.loadDataWithBaseURL(ORIGIN, html, "text/html", "UTF-8", ORIGIN);
        } catch (IOException | JSONException e) {
            gpsText.setText("Не удалось открыть каталог маршрутов: " + e.getMessage());
        }
    }

    private boolean locationOptIn() {
        return GeoNavigation.enabled(this);
    }

    /**
     * precise means fine location; permitted accepts fine or coarse.
     */
    private boolean precise() {
        return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean permitted() {
        return precise() || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Handles the return-to-me button: a missing opt-in, permission or enabled location each leads
     * to its own prompt; otherwise updates restart and the map follows the position.
     */
    private void requestLocation() {
        if (!locationOptIn()) {
            if (GeoNavigation.manuallyOff(this)) showGeoNavigationControl();
            else Toast.makeText(this,
                    "В режиме «Метки» Спутники выключены. Выберите Геонавигацию или Гибрид в настройках.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!precise()) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
            return;
        }
        if (locations == null || !locations.isLocationEnabled()) {
            Toast.makeText(this, "Включите местоположение телефона", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return;
        }
        startLocations();
        script("window.DriverMap&&window.DriverMap.follow()");
    }

    /**
     * Always unregisters first, so calling it twice never doubles the registrations. The satellite
     * provider is skipped without fine location; each enabled provider is asked for updates every
     * 1000 ms with no minimum distance, and its cached fix goes through acceptFix, which rejects
     * it if stale.
     */
    private void startLocations() {
        stopLocations();
        if (!started || !locationOptIn() || locations == null || !permitted()
                || !locations.isLocationEnabled()) { renderGps(); return; }
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (LocationManager.GPS_PROVIDER.equals(provider) && !precise()) continue;
                if (locations.getAllProviders().contains(provider) && locations.isProviderEnabled(provider)) {
                    locations.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                    locating = true;
                    Location cached = locations.getLastKnownLocation(provider);
                    if (cached != null) acceptFix(cached);
                }
            }
            // The returned flag is kept so stopLocations unregisters only a callback that was
            // actually registered.
            if (precise()) gnssRegistered = locations.registerGnssStatusCallback(satelliteCallback, handler);
        } catch (SecurityException e) { stopLocations(); }
        renderGps();
    }

    /**
     * Also zeroes the satellite counts so the indicator shows a dash until new status arrives.
     */
    private void stopLocations() {
        try { if (locations != null) locations.removeUpdates(listener); }
        catch (SecurityException ignored) {}
        locating = false;
        if (locations != null && gnssRegistered) locations.unregisterGnssStatusCallback(satelliteCallback);
        gnssRegistered = false;
        satellitesAt = 0;
        satellitesUsed = 0;
        satellitesVisible = 0;
    }

    /**
     * Age in ms on the elapsed-realtime clock, so wall-clock changes do not affect it; for example
     * a difference of 2500000000 ns gives 2500 ms.
     */
    private long age(Location location) {
        return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000;
    }

    /**
     * Takes a fix only while started, when GeoNavigation accepts its time, when it is fresh, and
     * when it is the first fix or LocationGate.preferIncoming prefers it over lastFix by provider,
     * accuracy, NaN if absent, age and time.
     */
    private void acceptFix(Location location) {
        if (started && GeoNavigation.accepts(this, location.getElapsedRealtimeNanos())
                && LocationGate.fresh(location.getLatitude(), location.getLongitude(), age(location))
                && (lastFix == null || LocationGate.preferIncoming(
                LocationManager.GPS_PROVIDER.equals(location.getProvider()),
                location.hasAccuracy() ? location.getAccuracy() : Float.NaN, age(location),
                location.getElapsedRealtimeNanos(),
                LocationManager.GPS_PROVIDER.equals(lastFix.getProvider()),
                lastFix.hasAccuracy() ? lastFix.getAccuracy() : Float.NaN, age(lastFix),
                lastFix.getElapsedRealtimeNanos()))) {
            lastFix = new Location(location);
            renderGps();
        }
    }

    /**
     * Chooses one of four sources for the text and the map marker: the service's BLE estimate
     * during a BLE-only trip, a BLE stop reference when location is off or not on route, a status
     * text with the marker cleared, or the fresh location fix.
     */
    private void renderGps() {
        // Listener callbacks may call this before onCreate has created the text views.
        if (gpsText == null) return;
        if (started && TrackingService.isBleOnly()) {
            BleEstimate.Position position = TrackingService.blePosition();
            if (position == null) {
                gpsText.setText("Геометки · нет актуального приблизительного положения");
                script("window.DriverMap&&window.DriverMap.clearPosition()");
                return;
            }
            gpsText.setText("Приблизительно по геометкам · " + position.label()
                    + ": " + position.name + " · возраст сигнала "
                    + (SystemClock.elapsedRealtime() - position.observationAt) / 1000 + " с");
            try {
                script("window.DriverMap&&window.DriverMap.position(" + new JSONObject()
                        .put("latitude", position.latitude)
                        .put("longitude", position.longitude)
                        .put("ageMs", SystemClock.elapsedRealtime() - position.computedAt)
                        .put("accuracy", JSONObject.NULL)
                        .put("source", "ble_estimate")
                        .put("phase", position.phase)
                        .put("stopName", position.name)
                        .put("direction", position.direction)
                        .put("onRoute", true) + ")");
            } catch (JSONException ignored) {}
            return;
        }
        BleRouteFix ble = StopReferenceMonitor.routeFix(routeGuard);
        // The BLE stop is shown instead of the location fix when the driver has not opted into
        // location or the location fix is not on route.
        if (started && ble != null && (!locationOptIn() || !gpsPresence().onRoute)) {
            gpsText.setText("BLE-опора: " + ble.name + " [" + ble.security() + "] · "
                    + (SystemClock.elapsedRealtime() - ble.receivedAt)
                    + " мс. Это координаты остановки, не спутниковые координаты телефона.");
            try {
                script("window.DriverMap&&window.DriverMap.position(" + new JSONObject()
                        .put("latitude", ble.latitude)
                        .put("longitude", ble.longitude)
                        .put("ageMs", SystemClock.elapsedRealtime() - ble.receivedAt)
                        .put("accuracy", JSONObject.NULL)
                        .put("source", "ble")
                        .put("stopName", ble.name)
                        .put("onRoute", true) + ")");
            } catch (JSONException ignored) {}
            return;
        }
        if (!started || !locationOptIn() || !permitted()) {
            gpsText.setText(GeoNavigation.manuallyOff(this)
                    ? "Геонавигация отключена вручную · тест без Спутники и сетевого положения. BLE-остановки продолжают читаться."
                    : locationOptIn()
                    ? "Нет разрешения на местоположение"
                    : "Спутники выключены в режиме «Метки»");
            script("window.DriverMap&&window.DriverMap.clearPosition()");
            return;
        }
        if (locations == null || !locations.isLocationEnabled()) {
            gpsText.setText("Местоположение телефона выключено");
            script("window.DriverMap&&window.DriverMap.clearPosition()");
            return;
        }
        if (lastFix == null || !LocationGate.fresh(lastFix.getLatitude(),
                lastFix.getLongitude(), age(lastFix))) {
            gpsText.setText(locating ? "Ожидание свежих координат…" : "Источник координат недоступен");
            script("window.DriverMap&&window.DriverMap.clearPosition()");
            return;
        }
        // A missing, infinite or negative accuracy becomes -1, which leaves it out of the text and
        // sends JSON null to the page.
        float accuracy = lastFix.hasAccuracy() && Float.isFinite(lastFix.getAccuracy())
                && lastFix.getAccuracy() >= 0 ? lastFix.getAccuracy() : -1;
        gpsText.setText(String.format(Locale.getDefault(), "%s%.5f, %.5f%s",
                precise() ? "" : "Приблизительно · ", lastFix.getLatitude(), lastFix.getLongitude(),
                accuracy < 0 ? "" : " · точность ±" + Math.round(accuracy) + " м"));
        try {
            JSONObject payload = new JSONObject()
                    .put("latitude", lastFix.getLatitude())
                    .put("longitude", lastFix.getLongitude())
                    .put("accuracy", accuracy < 0 ? JSONObject.NULL : accuracy)
                    .put("ageMs", age(lastFix))
                    .put("onRoute", presence().onRoute);
            // A bearing is sent only while moving and when its accuracy is within 30 degrees.
            if (lastFix.hasBearing() && lastFix.hasSpeed() && lastFix.getSpeed() >= 2
                    && Float.isFinite(lastFix.getBearing()) && lastFix.hasBearingAccuracy()
                    && Float.isFinite(lastFix.getBearingAccuracyDegrees())
                    && lastFix.getBearingAccuracyDegrees() <= 30)
                payload.put("bearing", lastFix.getBearing());
            script("window.DriverMap&&window.DriverMap.position(" + payload + ")");
        } catch (JSONException ignored) {}
    }

    /**
     * Wraps the source in a function that then returns DriverMap.stopInfo(), so every call also
     * refreshes the stop lines. The reply is dropped if the activity stopped or was destroyed, a
     * newer call was made, or the page was reloaded or left; a null reply fails JSON parsing and
     * leaves the lines unchanged.
     */
    private void script(String source) {
        if (!mapReady || map == null || !ORIGIN.equals(map.getUrl())) return;
        long sequence = ++stopRequest;
        String document = loadedDocument;
        map.evaluateJavascript("(()=>{" + source + ";return window.DriverMap?.stopInfo()||null})()", value -> {
            if (!started || isDestroyed() || sequence != stopRequest || !mapReady
                    || !Objects.equals(document, loadedDocument) || !ORIGIN.equals(map.getUrl())) return;
            try {
                JSONObject info = new JSONObject(value);
                stopPrimary.setText(info.optString("primary", "Остановки"));
                stopSecondary.setText(info.optString("secondary", ""));
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * For the location code, updates start when location was granted, and the initial settings and
     * automatic BLE request are posted so they run after this result is fully handled. For the BLE
     * code, the stop reference monitor retries and location restarts, since fine location may have
     * been granted together.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == LOCATION_PERMISSION) {
            permissionInFlight = false;
            if (started && permitted()) {
                startLocations();
                script("window.DriverMap&&window.DriverMap.follow()");
            } else {
                renderGps();
            }
            handler.post(() -> {
                openInitialSettings();
                requestBleAccess(false);
            });
        }
        if (code == BLE_PERMISSION) {
            blePermissionInFlight = false;
            StopReferenceMonitor.retry();
            if (started) {
                if (locationOptIn()) startLocations();
                renderIndicators();
            }
        }
    }

    /**
     * started is set first so every callback registered below acts. The map page is loaded before
     * the network callback is registered, and needsMapReconnect is OR-ed so an offline start
     * reloads the page when the network returns. Data and route refreshes run only when due,
     * guarded so they never overlap, and reload the map only if the activity is still started.
     */
    @Override protected void onStart() {
        super.onStart();
        started = true;
        map.onResume();
        if (lastFix != null
                && !GeoNavigation.accepts(this, lastFix.getElapsedRealtimeNanos())) lastFix = null;
        serverHealth.start();
        StopReferenceMonitor.acquire(this, this);
        AppUpdates.checkOnOpen(this);
        loadMap();
        needsMapReconnect |= !hasInternet();
        if (connectivity != null && !networkRegistered) {
            connectivity.registerDefaultNetworkCallback(networkCallback);
            networkRegistered = true;
        }
        refreshManagedProfile();
        bound = bindService(new Intent(this, PhoneTagService.class), beaconConnection, BIND_AUTO_CREATE);
        if (locationOptIn()) startLocations();
        handler.post(tick);
        if (!refreshing && DriverData.prefs(this).getBoolean("configured", false)
                && DriverData.refreshDue(this)) {
            refreshing = true;
            DriverData.refresh(this, error -> {
                refreshing = false;
                if (started && !isDestroyed() && error == null) loadMap();
            });
        }
        if (!refreshingRoute && DriverData.routeRefreshDue(this)) {
            refreshingRoute = true;
            DriverData.refreshRoute(this, error -> {
                refreshingRoute = false;
                if (started && !isDestroyed()) {
                    if (error == null) loadMap();
                    else Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * On the very first launch location is requested once; returning then leaves the initial
     * settings and BLE request to onRequestPermissionsResult, so two permission dialogs never
     * overlap.
     */
    @Override protected void onPostResume() {
        super.onPostResume();
        fullscreen();
        if (!DriverData.prefs(this).getBoolean("location-requested", false)) {
            DriverData.prefs(this).edit().putBoolean("location-requested", true).apply();
            if (!permitted()) {
                permissionInFlight = true;
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
                return;
            }
        }
        openInitialSettings();
        requestBleAccess(false);
    }

    /**
     * Opens settings at most once per activity instance, and only while the device is not bound
     * and no location request is open.
     */
    private void openInitialSettings() {
        if (!started || permissionInFlight || initialSettingsOpened || ManagedDevice.bound(this)) return;
        initialSettingsOpened = true;
        openUserSettings();
    }

    /**
     * Runs at most every 5 minutes of wall-clock time since "managed-at", on a background thread.
     * The result is applied on the UI thread only while started, with no trip running and the own
     * tag inactive, and then the map and route are reloaded. A 401 response marks the device as
     * revoked; every path clears refreshingProfile.
     */
    private void refreshManagedProfile() {
        if (!ManagedDevice.bound(this) || refreshingProfile
                || System.currentTimeMillis() - DriverData.prefs(this).getLong("managed-at", 0)
                < 5 * 60_000L) return;
        refreshingProfile = true;
        new Thread(() -> {
            try {
                JSONObject profile = ProvisioningClient.refresh(this, "navigator", "navigator", false);
                handler.post(() -> {
                    refreshingProfile = false;
                    if (!started || isDestroyed() || TrackingService.isRunning()) return;
                    if (beacon != null && beacon.isActive()) return;
                    try {
                        ManagedDevice.apply(this, profile);
                        loadMap();
                        DriverData.refreshRoute(this, error -> {
                            if (started && !isDestroyed() && error == null) loadMap();
                        });
                    } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                });
            } catch (Exception e) {
                if (e instanceof ProvisioningClient.ProvisioningException p && p.status == HttpsURLConnection.HTTP_UNAUTHORIZED)
                    ManagedDevice.revoked(this);
                handler.post(() -> refreshingProfile = false);
            }
        }, "managed-profile").start();
    }

    /**
     * started is cleared first so replies and posted tasks that arrive later return early; all
     * handler messages, including the tick, are removed before location, health checks, the
     * network callback, the monitor and the service binding are released.
     */
    @Override protected void onStop() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        stopLocations();
        serverHealth.stop();
        if (connectivity != null && networkRegistered) {
            connectivity.unregisterNetworkCallback(networkCallback);
            networkRegistered = false;
        }
        StopReferenceMonitor.release(this);
        script("window.DriverMap&&window.DriverMap.clearPosition()");
        map.onPause();
        if (bound) unbindService(beaconConnection);
        bound = false;
        beacon = null;
        super.onStop();
    }

    /**
     * mapReady is cleared before the WebView is destroyed so any later script() call does nothing.
     */
    @Override protected void onDestroy() {
        mapReady = false;
        map.destroy();
        super.onDestroy();
        serverHealth.close();
    }

    /**
     * Saves the three one-shot flags that onCreate restores, so a recreated activity does not
     * repeat a permission request or reopen settings.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("permission-in-flight", permissionInFlight);
        state.putBoolean("initial-settings-opened", initialSettingsOpened);
        state.putBoolean("ble-permission-in-flight", blePermissionInFlight);
        super.onSaveInstanceState(state);
    }
}
