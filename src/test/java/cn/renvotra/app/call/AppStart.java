/*
 * Sets the app's server and websocket addresses and the SDK's two stored hosts from system
 * properties. It then launches MainActivity through AppTestSupport.start and lets the main looper
 * run. If the launcher finishes itself, it follows on to the activity it started. Last, it reads
 * the shown screen's texts and draws its decor view into a bitmap.
 */
package cn.renvotra.app.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.renvotra.app.call.ui.main.MainActivity;
import cn.renvotra.app.call.utils.AppConfig;

import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app on this host: the real QianyiApplication and launcher activity, with the app's
 * server setting pointed at the stand-ins (system property start.server, default
 * http://127.0.0.1:7039) and the SDK's stored hosts at the device cloud stand-in (start.cloud,
 * default http://127.0.0.1:8780), then prints the texts on the screen it shows and writes a PNG of it
 * (start.png, default target/app-start.png). Not a test of its own: run it by name, as the README
 * says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("start.server", "http://127.0.0.1:7039");
        // The websocket address is taken from start.wss and set in the same call as the server.
        AppConfig.updateQianyiServer(server, System.getProperty("start.wss", "ws://127.0.0.1:7040"));
        String cloud = System.getProperty("start.cloud", "http://127.0.0.1:8780");
        // Both SDK host keys get the same address. They are written before any activity starts, so
        // start-up reads them.
        PreferenceUtil.setStringCommit(RuntimeEnvironment.getApplication(), EnvironmentProxy.PRE_SERVER_URL, cloud);
        PreferenceUtil.setStringCommit(RuntimeEnvironment.getApplication(), EnvironmentProxy.PRE_SERVER__OPEN_API_URL, cloud);
        Activity launcher = AppTestSupport.start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // idleFor moves Robolectric's main-looper clock on by one second and runs what falls due,
        // including delayed posts made during start-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity shown = launcher;
        // A launcher that has finished has handed over to another activity, which next builds from
        // the intent it started.
        if (launcher.isFinishing()) {
            shown = AppTestSupport.next(launcher);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        View screen = shown.getWindow().getDecorView();
        System.out.println("screen " + shown.getClass().getSimpleName() + ": " + AppTestSupport.texts(screen));
        // The bitmap takes the size the decor view got from layout during setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("start.png", "target/app-start.png");
        // Try-with-resources closes the file even if compress throws.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen image: " + png);
    }
}
