/*
 * Shared setup and helpers for the screen tests: StandInServer starts once when the class loads
 * and is reset before each test. waitFor is the single bounded wait that the other helpers use: it
 * advances the main looper, checks the condition, then sleeps so background threads can move on.
 * open, type and text drive screens, and logIn chains them to sign in. reloadOffline takes the
 * network away for one reload and restores both the network and the toast history afterwards.
 */
package cn.lanroren.doc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.doc.sys.LoginAty;
import cn.lanroren.stub.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: the stand-in server, a bounded wait, opening screens, typing. */
public abstract class Screens {
    static {
        // Runs once per JVM, when the first subclass loads, so all screen tests share one server.
        StandInServer.start();
    }

    @Before
    public void resetServer() throws Exception {
        // Runs before each test, so data changed by one test does not reach the next.
        StandInServer.reset();
    }

    /** Idles the main looper until the condition holds (gives up after ~10 s). */
    public static void waitFor(BooleanSupplier condition) {
        // 200 rounds of 50 ms on the looper clock plus 50 ms of real sleep, about 10 s in all
        // before failing.
        for (int i = 0; i < 200; i++) {
            // idleFor also advances the looper clock, so delayed posts of up to 50 ms become due
            // and run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Real sleep, so network threads outside the looper can finish their work.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume; intent may be null when the
        // screen needs no extras.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the screen to start another and returns that intent. */
    public static Intent nextStarted(Activity from) {
        // A one-element array, so the lambda can keep the intent it found.
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so each started screen is returned only
        // once.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the action, waits for the toast it brings and returns its text. */
    public static String toastAfter(Runnable action) {
        // Counting before the action means only a toast shown after it satisfies the wait.
        int before = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs the seed doctor in through LoginAty, which keeps the session in the "SFDoc" preferences. */
    public static void logIn() {
        LoginAty login = open(LoginAty.class, null);
        type(login, R.id.etUserName, "wangyi");
        type(login, R.id.etPWD, "abc123");
        login.findViewById(R.id.btnlogin).performClick();
        // Returns only once login has started the next screen.
        nextStarted(login);
    }

    /** Reloads the list with the network away: its old rows must go although no answer comes. */
    public static void reloadOffline(ListView list, Runnable reload) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the screen treat the reload as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        reload.run();
        waitFor(() -> list.getChildCount() == 0);
        // Restores the earlier network, then clears the toasts from the offline attempt so later
        // toastAfter counts start fresh.
        shadowOf(cm).setActiveNetworkInfo(network);
        ShadowToast.reset();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        // assertNotNull gives a plain failure when the id is missing or is not an EditText in the
        // layout.
        EditText edit = activity.findViewById(id);
        assertNotNull(edit);
        edit.setText(text);
    }
}
