/*
 * Adds driver rules to the shared updater screen. While started, it holds a StopReferenceMonitor
 * reference and mutes click sounds. installationBlockReason returns a blocking message during a
 * profile download, a running trip or BLE transmission, and null otherwise to allow installation.
 */
package ru.tornezo.driver;

import ru.tornezo.updates.AppUpdateActivity;

/** Driver-specific update completion guard for the shared updater core. */
public final class DriverUpdateActivity extends AppUpdateActivity {
    @Override protected void onStart() {
        super.onStart();
        StopReferenceMonitor.acquire(this, this);
        DriverSounds.bind(getWindow().getDecorView());
    }
    @Override protected void onStop() {
        StopReferenceMonitor.release(this);
        super.onStop();
    }

    @Override protected String installationBlockReason() {
        if (DriverSettingsActivity.profileUpdateInFlight)
            return "Дождитесь завершения привязки или загрузки профиля с сайта.";
        if (TrackingService.isRunning() || PhoneTagService.isTransmitting())
            return "Сначала завершите рейс и остановите BLE-передачу. Обновление не должно прерывать работу метки.";
        return null;
    }
}
