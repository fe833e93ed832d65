/*
 * Covers SOAP calls to an explicit URL whose replies carry MsgCode: MsgCode 1 passes to onSuccess,
 * while 0 goes to onFailure with the reply's message, and arrays skip the check. It also covers
 * plain HTTP GET and POST to an .ashx handler, including a UTF-8 POST body.
 */
package cn.lanroren.base.net;

import static org.junit.Assert.assertEquals;

import cn.lanroren.base.ServerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 2: SOAP to a given URL with MsgCode/MsgContent replies, and plain HTTP JSON GET and POST. */
public class UrlCallTest extends ServerTest {
    static final String CHECK = "method=2350&iAppID=19&sSys=Android";

    @Test
    public void msgCodeReplies() throws Exception {
        Reply ok = new Reply();
        // msg.asmx answers with MsgCode. The version fields come in the same object, next to the
        // code.
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, ROOT + "public/msg.asmx", CHECK, "", "WebCall", ok);
        assertEquals(1, ((JSONObject) ok.get().data).getInt("MsgCode"));
        assertEquals("2.0.0", ((JSONObject) ok.data).getString("ver"));

        Reply refused = new Reply();
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, ROOT + "public/msg.asmx", "method=2350&iAppID=7", "",
                "WebCallAsync", refused);
        // MsgCode 0 becomes failure code 0 with the server's message. WebCallAsync is accepted as
        // the operation name as well.
        assertEquals(Integer.valueOf(0), refused.get().code);
        assertEquals("没有该应用的版本信息", refused.message);

        // arrays pass without a MsgCode check
        Reply batch = new Reply();
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, ROOT + "public/msg.asmx", "method=2350&iAppID=7\r\n" + CHECK,
                "", "WebCall", batch);
        assertEquals(0, ((JSONArray) batch.get().data).getJSONObject(0).getInt("MsgCode"));
    }

    @Test
    public void httpGetAndPost() throws Exception {
        for (String method : new String[]{"GET", "POST"}) {
            Reply r = new Reply();
            // The method string picks GET or POST, and both must give the same version reply.
            SFAccessQueue.getInstance().setOnJsonHttpCallWithUrl(context, ROOT + "public/sfai.ashx", CHECK, method, "", r);
            assertEquals(method, "2.0.0", ((JSONObject) r.get().data).getString("ver"));
        }
        // the POST body is UTF-8, so a Chinese name reaches the server whole
        Reply named = new Reply();
        SFAccessQueue.getInstance().setOnJsonHttpCallWithUrl(context, ROOT + "public/sfai.ashx",
                "method=5121&guid=" + login() + "&sQuery=王强", "POST", "", named);
        assertEquals("王强", ((JSONObject) named.get().data).getJSONArray("Value").getJSONObject(0).getString("KHXM"));
    }
}
