package cn.lanroren.doc.qa;

import android.content.Context;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.doc.Screens;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.doc.util.ShareUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the Q&A and visit screen tests: the doctor logged in (1000, 1501), kept in prefs "SFDoc" as LoginAty keeps it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Session extends Screens {

    protected final Context ctx = RuntimeEnvironment.getApplication();

    private JSONObject call(String params) {
        final Object[] out = new Object[1];
        SFAccessQueue.getInstance().setOnJsonCall(ctx, params, "", true, true, new ISFDataListener() {
            public void onSuccess(Object data) {
                out[0] = data;
            }

            public void onFailure(int code, String message) {
                out[0] = message;
            }
        });
        waitFor(() -> out[0] != null);
        return (JSONObject) out[0];
    }

    @Before
    public void login() throws Exception {
        JSONObject c = call("method=1000&sOrgSN=" + Authorize.FWSN + "&format=json");
        String s1 = SFEncryptionUtil.SHA("abc123").replace("-", "");
        String s2 = SFEncryptionUtil.SHA(c.getString("authcode") + Authorize.YZSN + s1).replace("-", "");
        JSONObject me = call("method=1501&sLoginID=" + c.getString("loginid") + "&sSBXH=test&sSBTZ=dev&sUserName=wangyi&sPassword="
                + s2 + "&format=json");
        ShareUtil share = new ShareUtil(ctx, "SFDoc");
        share.setStringValue("guid", me.getString("guid"));
        share.setStringValue("name", me.getString("name"));
        share.setStringValue("photo", me.getString("photo"));
        share.setIntValue("khbh", me.getInt("doctorid"));
    }
}
