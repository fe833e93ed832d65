/*
 * Boots the app the way a launcher would, under Robolectric. A static block starts StandInServer
 * before any test runs. The test then resolves the package's launch intent, builds that activity
 * and idles the main looper until the activity starts another one. That second activity is built
 * and made visible, its visible view tree is walked to print texts, and its decor view is drawn
 * into a bitmap saved under target. Native graphics mode is what makes the draw produce real
 * pixels.
 */
package cn.lanroren.doc;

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

import cn.lanroren.stub.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program the way its host does: the stand-in server on loopback, then the manifest's
 * launcher activity; follows the screen it opens, prints that screen's texts and saves it as a PNG.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static {
        // Runs once when the class loads, so the server is up before the runner builds any
        // activity.
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("server: " + System.getProperty("cn.lanroren.webroot"));
        System.out.println("launch: " + launch.getComponent().getClassName());
        Activity splash = start(launch);
        Intent next = null;
        // Polls at most 50 times and advances the paused main looper by 100 ms each time. That
        // gives the splash's delayed start up to five seconds of simulated time, and the loop
        // stops as soon as a started intent is recorded.
        for (int i = 0; i < 50 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("opens: " + next.getComponent().getClassName());
        Activity screen = start(next);
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // The decor view already has its size because setup().visible() laid it out; ARGB_8888
        // keeps the alpha channel in the saved picture.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the screen's class, so each screen reached writes its own file, and a rerun
        // overwrites it.
        File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so whatever activity the manifest
        // or the splash names can be built without a compile-time reference.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; visible() attaches the
        // window so the decor view gets measured and laid out.
        return Robolectric.buildActivity(cls, intent).setup().visible().get();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so only what would be
        // on screen is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an input shows its placeholder; with no
            // text and no hint, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
            }
        }
        // Recurses depth-first in child index order, so texts print in the order the children sit
        // in their parents.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
