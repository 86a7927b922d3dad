package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldaria.qummute.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/**
 * The start (not a test; run it with `mvn -B -q test -Dtest=Start`): starts the stub server,
 * installs the keystore stand-in and points the app's server settings at the stub server, all
 * before the process starts; then Robolectric starts the app as Android does, with the Application
 * class and the launcher activity of the manifest. It prints the texts the launch screen shows and,
 * after Get Started, those of the Me tab, and saves a screenshot of each as target/launch.png and
 * target/me.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    private static StubServer sServer;

    // Runs in Robolectric's sandbox before the Application is created
    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StubServer.start(0);
        AndroidKeyStoreProvider.install();
        System.setProperty("qummute.server", sServer.getBaseUrl());
        System.setProperty("solvaren.server", sServer.getBaseUrl() + "/");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launch = startActivity(launcher);
        View getStarted = launch.findViewById(R.id.get_started_button);
        waitUntil(() -> getStarted.isShown() || shadowOf(launch).peekNextStartedActivity() != null, 10);
        show("Launch screen", launch, "launch.png");

        if (getStarted.isShown())
            getStarted.performClick();
        Activity bottomNav = startActivity(shadowOf(launch).getNextStartedActivity());
        waitUntil(() -> false, 3);
        show("Me tab", bottomNav, "me.png");
    }

    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // Runs the main looper, letting the stub server's answers arrive, until the condition holds or
    // the seconds have passed
    private static void waitUntil(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void show(String title, Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : texts)
            System.out.println(text);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", png);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot: " + file.getPath() + ")");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
