/*
 * Base activity for an in-app update screen: it builds its layout in code, checks for the latest
 * release, downloads and verifies the APK, and streams it into a PackageInstaller session whose
 * result is routed back to this activity. Network, file and session-writing work runs on one
 * background worker, and each result is posted to the main-thread handler, which re-checks
 * usable() before touching views. The busy flag lets only one step run at a time. The session id
 * stored under "session" in AppUpdates.prefs ties installer results, cancellation and cleanup to
 * the same session. Subclasses supply installationBlockReason, which is consulted before writing,
 * committing and confirming an installation.
 */
package ru.tornezo.updates;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screen that checks, downloads and installs application updates. */
public abstract class AppUpdateActivity extends Activity {
    /**
     * A single thread runs check, download and install tasks one after another, never in parallel;
     * onDestroy interrupts it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every view update from worker tasks is posted through this main-looper handler, so busy,
     * release and the widgets are only touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView status;
    private TextView description;
    private ProgressBar progress;
    private Button check;
    private Button download;
    private Button install;
    private Button cancel;

    /**
     * Set only when a check finds a newer release allowed by UpdatePolicy, and cleared otherwise;
     * download and install copy it into a local target before going to the worker.
     */
    private AppUpdates.Release release;
    /**
     * Set on the UI thread before a background step starts and cleared by that step's posted
     * result, or in commit's finally block.
     */
    private boolean busy;

    /**
     * Volatile because the worker reads it, both as the download cancel signal and inside the
     * installer write loop.
     */
    private volatile boolean destroyed;
    /**
     * True between onStart and onStop; commit abandons the session when the screen is not visible.
     */
    private volatile boolean visible;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels, e.g. density 2.0 gives 40 px of base padding on every side.
        final int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);
        // Keep the base padding and add the system bar insets to it.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(pad + insets.left, pad + insets.top,
                    pad + insets.right, pad + insets.bottom);
            return WindowInsets.CONSUMED;
        });
        // Asks for insets now so the listener runs and applies system-bar padding on the first
        // layout.
        root.requestApplyInsets();

        text(root, "Обновление приложения", 24);
        // If the installed version cannot be read, this line is simply left out of the screen.
        try {
            text(root, "Установлена версия " + AppUpdates.installed(this).versionName, 16);
        } catch (Exception ignored) {}
        status = text(root, "Проверка обновлений…", 15);
        description = text(root, "", 15);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);
        progress.setVisibility(View.GONE);

        check = button(root, "Проверить снова", this::check);
        download = button(root, "Скачать обновление", this::download);
        install = button(root, "Установить обновление", this::install);
        cancel = button(root, "Отменить ожидающую установку", this::cancelSession);
        button(root, "Назад", this::finish);

        // Handles an installer result carried by the launch intent, in case the activity was
        // started by the result PendingIntent rather than reused.
        handleResult(getIntent());
        render();
        check();
    }

    private TextView text(LinearLayout root, String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        // Raw pixel padding, not scaled by density like the root padding.
        view.setPadding(0, 12, 0, 12);
        root.addView(view);
        return view;
    }

    private Button button(LinearLayout root, String value, Runnable action) {
        Button view = new Button(this);
        view.setAllCaps(false);
        view.setText(value);
        view.setOnClickListener(ignored -> action.run());
        root.addView(view);
        return view;
    }

    /**
     * Posted callbacks call this so results arriving after finish or destroy never update views.
     */
    private boolean usable() {
        return !destroyed && !isFinishing();
    }

    private void render() {
        // Guards against a call made before onCreate has created the buttons.
        if (check == null) return;
        boolean pending = AppUpdates.installationPending(this);
        check.setEnabled(!busy && !pending);
        // Download and install are mutually exclusive: download while the release is not ready,
        // install once AppUpdates.ready reports it ready.
        download.setEnabled(!busy && !pending && release != null && !AppUpdates.ready(this, release));
        install.setEnabled(!busy && !pending && release != null && AppUpdates.ready(this, release));
        cancel.setVisibility(pending && !AppUpdates.preparing ? View.VISIBLE : View.GONE);
    }

    private void check() {
        // No new check while another step runs or an installation is pending, so an automatic
        // check from onCreate can be skipped.
        if (busy || AppUpdates.installationPending(this)) return;
        busy = true;
        render();
        status.setText("Проверка обновлений по HTTPS…");
        worker.execute(() -> {
            try {
                AppUpdates.Release latest = AppUpdates.latest(this);
                long installed = AppUpdates.installed(this).getLongVersionCode();
                handler.post(() -> {
                    if (!usable()) return;
                    busy = false;
                    // When the release is not newer or not allowed, minSdk is compared again only
                    // to choose between the "needs newer Android" and "up to date" messages.
                    if (UpdatePolicy.newer(latest.code, installed, latest.minSdk, Build.VERSION.SDK_INT)) {
                        release = latest;
                        status.setText("Доступна версия " + latest.name);
                        description.setText(latest.changes
                                + "\n\nРазмер: " + (latest.size / 1024) + " КБ. Установка "
                                + "выполняется только после вашего подтверждения Android. "
                                + "Привязка и настройки сохранятся.");
                    } else {
                        release = null;
                        status.setText(latest.minSdk > Build.VERSION.SDK_INT
                                ? "Новая версия требует более новой Android"
                                : "Установлена актуальная версия");
                        description.setText("");
                    }
                    render();
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (!usable()) return;
                    busy = false;
                    // getMessage may be null, in which case the word "null" is appended.
                    status.setText("Не удалось проверить обновления. " + e.getMessage());
                    render();
                });
            }
        });
    }

    private void download() {
        if (release == null || busy) return;
        busy = true;
        render();
        final AppUpdates.Release target = release;
        progress.setVisibility(View.VISIBLE);
        status.setText("Скачивание обновления…");
        worker.execute(() -> {
            try {
                // The cancel supplier reads destroyed so a closed screen stops the download; each
                // progress value is posted to the main thread separately.
                AppUpdates.download(this, target, () -> destroyed,
                        value -> handler.post(() -> {
                            if (usable()) progress.setProgress(value);
                        }));
                handler.post(() -> {
                    if (!usable()) return;
                    busy = false;
                    progress.setVisibility(View.GONE);
                    status.setText("APK скачан. SHA-256, пакет, версия и подпись проверены.");
                    render();
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (!usable()) return;
                    busy = false;
                    progress.setVisibility(View.GONE);
                    status.setText("Обновление не скачано: " + e.getMessage());
                    render();
                });
            }
        });
    }

    private void install() {
        if (busy || release == null || AppUpdates.installationPending(this)) return;
        String policyError = installationBlockReason();
        if (policyError != null) {
            status.setText(policyError);
            return;
        }
        // Without the install-unknown-apps permission the user is sent to settings and must press
        // install again; nothing retries automatically.
        if (!getPackageManager().canRequestPackageInstalls()) {
            status.setText("Разрешите установку из этого приложения, затем снова "
                    + "нажмите «Установить обновление».");
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                status.setText("Откройте настройки Android и разрешите установку "
                        + "неизвестных приложений для этого приложения.");
            }
            return;
        }
        // A false return leaves the screen unchanged; every path after a successful acquire calls
        // AppUpdates.release, either in the catch below or in commit's finally.
        if (!AppUpdates.acquire(this)) return;
        busy = true;
        render();
        status.setText("Повторная проверка и подготовка установщика…");
        final AppUpdates.Release target = release;
        worker.execute(() -> {
            // -1 marks that no session exists yet, so the catch abandons only a session that was
            // really created.
            int session = -1;
            try {
                // Verify immediately before the session receives any bytes.
                AppUpdates.verify(this, AppUpdates.apk(this), target);
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                params.setSize(target.size);
                // Forces Android to ask the user, so the commit result comes back as
                // STATUS_PENDING_USER_ACTION with a confirmation intent.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
                session = installer.createSession(params);
                // A session created after the screen closed is abandoned by the catch below.
                if (destroyed) throw new InterruptedIOException("Экран обновления закрыт");
                // Persist the session id before any bytes are written to it.
                if (!AppUpdates.prefs(this).edit().putInt("session", session).commit()) {
                    throw new IOException("Не удалось сохранить сессию установки");
                }
                try (PackageInstaller.Session ps = installer.openSession(session);
                     InputStream in = new FileInputStream(AppUpdates.apk(this));
                     OutputStream out = ps.openWrite("base.apk", 0, target.size)) {
                    // Copies in 64 KiB chunks, checking destroyed between chunks so closing the
                    // screen stops the copy after at most one more chunk.
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (destroyed) {
                            throw new InterruptedIOException("Установка отменена");
                        }
                        out.write(buffer, 0, n);
                    }
                    // Flushes the written data to storage before the session is closed and
                    // committed.
                    ps.fsync(out);
                }
                int finalSession = session;
                // Commit runs on the UI thread because it reads visible and usable and updates
                // views.
                handler.post(() -> commit(finalSession));
            } catch (Exception e) {
                // Drops the half-written session and frees the preparation taken by acquire before
                // reporting the error.
                if (session >= 0) abandon(session);
                AppUpdates.release(this);
                handler.post(() -> {
                    if (!usable()) return;
                    busy = false;
                    status.setText("Установка не начата: " + e.getMessage());
                    render();
                });
            }
        });
    }

    private void commit(int session) {
        try {
            // The session is committed only while this screen is visible and
            // the app does not block installation; otherwise it is abandoned.
            String policyError = installationBlockReason();
            if (!usable() || !visible || policyError != null) {
                abandon(session);
                if (usable()) status.setText(policyError == null
                        ? "Вернитесь к экрану обновления и повторите установку"
                        : policyError);
                return;
            }
            // getClass() targets the concrete subclass, and CLEAR_TOP with SINGLE_TOP deliver the
            // result to an existing instance through onNewIntent.
            Intent intent = new Intent(this, getClass())
                    .setAction(getPackageName() + ".UPDATE_RESULT")
                    .putExtra("update_session", session)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Lets the installer start this activity from the PendingIntent while the app may be
            // in the background.
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            // The session id as request code keeps PendingIntents of different sessions distinct;
            // FLAG_MUTABLE lets the installer add status and session extras.
            PendingIntent result = PendingIntent.getActivity(this, session, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE,
                    options.toBundle());
            try (PackageInstaller.Session ps = getPackageManager()
                    .getPackageInstaller().openSession(session)) {
                ps.commit(result.getIntentSender());
            }
            status.setText("Ожидание системного подтверждения установки…");
        } catch (Exception e) {
            abandon(session);
            status.setText("Не удалось открыть установщик: " + e.getMessage());
        } finally {
            // Runs on success and failure alike, so the preparation is released and the buttons
            // are refreshed either way.
            AppUpdates.release(this);
            busy = false;
            render();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent, e.g. after the activity is recreated.
        setIntent(intent);
        handleResult(intent);
    }

    private void handleResult(Intent intent) {
        // Only intents carrying an installer status are treated as installation results.
        if (intent == null || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
        // The installer's session extra is preferred; the update_session extra put in by commit is
        // the fallback.
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID,
                intent.getIntExtra("update_session", -1));
        // Results for any session other than the stored one are ignored, e.g. a stale result after
        // the session was cancelled.
        if (session < 0 || session != AppUpdates.prefs(this).getInt("session", -1)) return;
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // The subclass can still block the installation at the confirmation step, which abandons
        // the session.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            String policyError = installationBlockReason();
            if (policyError != null) {
                abandon(session);
                status.setText(policyError);
                render();
                return;
            }
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (confirm == null) {
                // Without a confirmation prompt the pending session is dropped.
                abandon(session);
                status.setText("Android не предоставил окно подтверждения");
            } else {
                try {
                    startActivity(confirm);
                } catch (RuntimeException e) {
                    abandon(session);
                    status.setText("Не удалось открыть подтверждение Android");
                }
            }
        } else {
            // Any final result ends the pending session.
            abandon(session);
            status.setText(code == PackageInstaller.STATUS_SUCCESS
                    ? "Обновление установлено"
                    : "Установка отменена или не выполнена (код " + code
                            + "). Настройки не удалены.");
        }
        render();
    }

    /**
     * Abandon errors are swallowed; the stored id is kept while Android still reports the session.
     */
    private void abandon(int session) {
        try {
            getPackageManager().getPackageInstaller().abandonSession(session);
        } catch (RuntimeException ignored) {}
        if (getPackageManager().getPackageInstaller().getSessionInfo(session) == null) {
            // Forget the stored id only once Android no longer knows the session.
            AppUpdates.prefs(this).edit().remove("session").apply();
        }
    }

    /**
     * Abandons whatever session id is stored, then reports whether Android still considers an
     * installation pending.
     */
    private void cancelSession() {
        int session = AppUpdates.prefs(this).getInt("session", -1);
        if (session >= 0) abandon(session);
        status.setText(AppUpdates.installationPending(this)
                ? "Android уже выполняет установку — дождитесь завершения"
                : "Ожидающая установка отменена. Приложением можно пользоваться.");
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        visible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes buttons on return, since pending state or the downloaded file may have changed
        // while the screen was hidden.
        render();
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop so a commit posted afterwards sees the screen as hidden.
        visible = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Set first so the worker's download and write loops stop as soon as possible.
        destroyed = true;
        // Only a preparation owned by this screen is released and abandoned.
        if (AppUpdates.ownsPreparation(this)) {
            AppUpdates.release(this);
            int session = AppUpdates.prefs(this).getInt("session", -1);
            if (session >= 0) abandon(session);
        }
        // Interrupts the running task, and removing callbacks drops any results still queued for
        // this screen.
        worker.shutdownNow();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Return a reason automated installation must not start, or null. */
    protected abstract String installationBlockReason();
}
