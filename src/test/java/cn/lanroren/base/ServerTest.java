/*
 * Gives the Robolectric tests that talk to the local test server their shared setup and helpers.
 * The server is started once, when the class loads, and each test then gets the application
 * context and a reset server. SFAccessQueue delivers answers to a Reply through the main looper,
 * so await idles that looper and polls until a value appears; call, login and Reply.get all wait
 * through it. freshStorageRoots and offline change static storage paths and the shadow
 * connectivity state for the tests that need them.
 */
package cn.lanroren.base;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.stub.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the tests that reach the stand-in server: it is started before the app's Constant loads.
 * Native graphics, so that images are really decoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServerTest {
    /**
     * Set in a static initializer, so the server runs before any test touches Constant. ROOT is
     * its base URL, which subclasses use to build the URLs they expect back.
     */
    protected static final String ROOT = StandInServer.start();
    protected Context context;

    @Before
    public void startFresh() {
        context = RuntimeEnvironment.getApplication();
        // Each test starts from the server's reset state, so results do not depend on the order
        // tests run in.
        StandInServer.reset();
    }

    /** Idles the main looper until the value shows (at most ~10 s). */
    public static <T> T await(Callable<T> value) throws Exception {
        // 200 rounds with a 50 ms sleep give the limit of about 10 s. Each round idles the main
        // looper first, because listener callbacks are posted there and would not run otherwise.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(50);
        }
        // Reached only when every round returned null. Asserting that null is not null always
        // fails, so the test stops with this message; the return below only satisfies the
        // compiler.
        assertNotNull("no answer within 10 s", null);
        return null;
    }

    /**
     * Sends the request with both flags true and blocks until the Reply gets either callback. A
     * non-empty keyField makes the reply cached, as JsonCallTest shows.
     */
    protected Reply call(String request, String keyField) throws Exception {
        Reply r = new Reply();
        SFAccessQueue.getInstance().setOnJsonCall(context, request, keyField, true, true, r);
        return r.get();
    }

    /** 1000 then 1501 as LoginAty does them; returns the guid. */
    protected String login() throws Exception {
        // The 1000 reply gives loginid and authcode. The password sent to 1501 is SHA(authcode +
        // Authorize.YZSN + SHA("abc123")), with dashes stripped from each digest.
        JSONObject c = (JSONObject) call("method=1000&sOrgSN=" + Authorize.FWSN + "&format=json", "").data;
        String s1 = SFEncryptionUtil.SHA("abc123").replace("-", "");
        String pw = SFEncryptionUtil.SHA(c.getString("authcode") + Authorize.YZSN + s1).replace("-", "");
        return ((JSONObject) call("method=1501&sLoginID=" + c.getString("loginid") + "&sUserName=wangyi&sPassword=" + pw
                + "&format=json", "").data).getString("guid");
    }

    /**
     * Robolectric gives each test its own external storage folder, while Constant.RootDir and the
     * FileProvider's roots are kept from the first test that used them: both are made afresh here,
     * as in a newly started app.
     */
    public static void freshStorageRoots() throws Exception {
        // Both paths are rebuilt from the current test's external storage directory. CacheData is
        // derived from RootDir, so it has to be set second.
        Constant.RootDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "EXAMPLECO" + File.separator;
        Constant.CacheData = Constant.RootDir + "Report" + File.separator;
        // FileProvider keeps the path strategy it resolved for each authority in this private
        // static map. Clearing it makes the next URI lookup read its roots from the current
        // storage again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected void offline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check see no connection, which forces
        // OFF_NET failures or cached answers.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Records what the app's listener is given. */
    public static class Reply implements ISFDataListener<Object> {
        /**
         * Volatile, so a value written by the thread that runs the callback is seen by the polling
         * loop.
         */
        public volatile Object data;
        public volatile Integer code;
        public volatile String message;

        @Override
        public void onSuccess(Object data) {
            this.data = data;
        }

        @Override
        public void onFailure(int code, String message) {
            // The message is written before the code, because get() ends as soon as code is
            // non-null, and the message must already be in place by then.
            this.message = message;
            this.code = code;
        }

        /** Waits for either callback; returns this. */
        public Reply get() throws Exception {
            // A non-null data or code ends the wait. An onSuccess with null data counts as no
            // answer, so that call would time out.
            return await(() -> data != null || code != null ? this : null);
        }
    }
}
