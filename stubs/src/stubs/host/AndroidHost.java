/*
 * Stand-in for the Android host: Robolectric plays the phone. This class does the host's part and no
 * more: it creates the application, hands PhoneTagService's binder to bindService (Robolectric binds
 * with a null binder otherwise), launches MainActivity, runs the main looper in real time for a fixed
 * while, then prints the texts the screen shows and saves a PNG of the window under target/.
 * Run by the README's start command (surefire with -Dtest=AndroidHost); not part of the test suite.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.tornezo.driver.MainActivity;
import ru.tornezo.driver.PhoneTagService;
import stubs.ble.ControllerShadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ControllerShadow.class)
public final class AndroidHost {
    /** Hands a real PhoneTagService's binder to every bindService for it, as the system would. */
    public static void bindPhoneTag(Application application) {
        Intent intent = new Intent(application, PhoneTagService.class);
        PhoneTagService service = Robolectric.buildService(PhoneTagService.class, intent).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PhoneTagService.class), service.onBind(intent));
    }

    /** Runs the main looper against the wall clock: the fake clock follows real time. */
    public static void runFor(long millis) throws InterruptedException {
        for (long left = millis; left > 0; left -= 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        bindPhoneTag(application);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runFor(Long.getLong("host.millis", 15_000));
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Экран «" + activity.getClass().getSimpleName() + "»:\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Снимок окна: " + png.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.length() > 0) texts.append("  ").append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
}
