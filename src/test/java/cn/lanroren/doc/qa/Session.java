package cn.lanroren.doc.qa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.stub.StandInServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the screen tests: the stand-in server in its seed state and the doctor logged in, kept as LoginAty keeps it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Session {

    static {
        StandInServer.start();
    }

    protected final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void login() throws Exception {
        login(ctx);
    }

    /** Idles the main looper until the condition holds (gives up after ~10 s). */
    public static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }

    private static JSONObject call(Context ctx, String params) throws Exception {
        final Object[] out = new Object[1];
        SFAccessQueue.getInstance().setOnJsonCall(ctx, params, "", true, true, new ISFDataListener() {
            public void onSuccess(Object data) {
                out[0] = data;
            }

            public void onFailure(int code, String message) {
                out[0] = message;
            }
        });
        until(() -> out[0] != null);
        return (JSONObject) out[0];
    }

    /** Resets the server, logs in wangyi (1000, 1501) and stores the session in prefs "SFDoc". */
    private static void login(Context ctx) throws Exception {
        StandInServer.reset();
        JSONObject c = call(ctx, "method=1000&sOrgSN=" + Authorize.FWSN + "&format=json");
        String s1 = SFEncryptionUtil.SHA("abc123").replace("-", "");
        String s2 = SFEncryptionUtil.SHA(c.getString("authcode") + Authorize.YZSN + s1).replace("-", "");
        JSONObject me = call(ctx, "method=1501&sLoginID=" + c.getString("loginid") + "&sSBXH=test&sSBTZ=dev&sUserName=wangyi&sPassword="
                + s2 + "&format=json");
        ShareUtil share = new ShareUtil(ctx, "SFDoc");
        share.setStringValue("guid", me.getString("guid"));
        share.setStringValue("name", me.getString("name"));
        share.setStringValue("photo", me.getString("photo"));
        share.setIntValue("khbh", me.getInt("doctorid"));
    }
}
