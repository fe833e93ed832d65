/*
 * Tests SOAP JSON calls through SFAccessQueue: single and CRLF-joined batch requests, the remark
 * and fastjson entity variants, and refusals carried by Result and ErrCode. It also covers the
 * cache kept under the MD5 of the request text, with its expiry, the UpdateKey revalidation of
 * cached copies, and more concurrent calls than the pool runs at once.
 */
package cn.lanroren.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.cache.db.SFStringCache;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.util.SFEncryptionUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 1: SOAP JSON calls through SFAccessQueue, the Result/ErrCode rules and the cache path. */
public class JsonCallTest extends ServerTest {
    static final String CHECK = "method=2350&iAppID=19&sSys=Android";

    /** fastjson entity for the 2350 reply */
    public static class Version {
        /**
         * Public fields named exactly as the reply keys, so fastjson can fill them.
         */
        public boolean Result;
        public String ver;
    }

    @Test
    public void singleBatchRemarkEntityAndRefusal() throws Exception {
        JSONObject one = (JSONObject) call("method=1000&sOrgSN=LRDOC-0001&format=json", "").data;
        assertEquals(true, one.getBoolean("Result"));
        assertEquals(36, one.getString("loginid").length());

        // Two requests joined by "\r\n" form a batch. The reply is a JSONArray in request order,
        // and element 1 is the 2350 answer.
        JSONArray batch = (JSONArray) call("method=1000&sOrgSN=LRDOC-0001&format=json\r\n" + CHECK, "").data;
        assertEquals(2, batch.length());
        assertEquals("2.0.0", batch.getJSONObject(1).getString("ver"));

        Reply remark = new Reply();
        // The remark "row7" comes back inside the reply object under "Remark".
        SFAccessQueue.getInstance().setOnJsonCallWithRemark(context, CHECK, "", true, true, "row7", remark);
        assertEquals("row7", ((JSONObject) remark.get().data).getString("Remark"));

        Reply entity = new Reply();
        SFAccessQueue.getInstance().setOnEntityCall(context, CHECK, "", true, true, Version.class, entity);
        assertEquals("2.0.0", ((Version) entity.get().data).ver);

        // A refused single call goes to onFailure, with the ErrCode and message taken from the
        // reply.
        Reply refused = call("method=1000&sOrgSN=WRONG", "");
        assertEquals(Integer.valueOf(1002), refused.code);
        assertEquals("机构序列号无效", refused.message);
        // a batch element's refusal stays inside the array
        batch = (JSONArray) call("method=1000&sOrgSN=WRONG\r\n" + CHECK, "").data;
        // Inside a batch there is no onFailure; the refused element keeps its ErrCode and the
        // array still arrives through onSuccess.
        assertEquals(1002, batch.getJSONObject(0).getInt("ErrCode"));
    }

    @Test
    public void keyFieldCachesTheReplyUntilItsExpiry() throws Exception {
        // A non-empty keyField stores the reply in SFStringCache under MD5 of the request text.
        call(CHECK, "ver");
        String cacheId = SFEncryptionUtil.MD5(CHECK);
        assertEquals("2.0.0", new JSONObject(SFStringCache.getCache(context, cacheId).get("Data")).getString("ver"));

        // offline, the unexpired copy answers
        offline();
        assertEquals("2.0.0", ((JSONObject) call(CHECK, "ver").data).getString("ver"));

        // an expired copy is dropped, and offline that is OFF_NET
        SFStringCache.addCache(context, cacheId, "", "{\"Result\":true}", "2000-01-01 00:00:00");
        Reply r = call(CHECK, "ver");
        assertEquals(Integer.valueOf(ErrorCode.OFF_NET.getValue()), r.code);
        assertNull(SFStringCache.getCache(context, cacheId));
    }

    @Test
    public void updateKeyCopyIsRevalidated() throws Exception {
        String request = "method=5102&guid=" + login();
        String cacheId = SFEncryptionUtil.MD5(request);
        // A fresh login guid for 5102. The reply's UpdateKey is stored along with the cached row.
        String key = ((JSONObject) call(request, "tags").data).getString("UpdateKey");
        assertEquals(key, SFStringCache.getCache(context, cacheId).get("UpdateKey"));

        // the key comes back unchanged: 4001, and the cached copy is what the caller gets
        SFStringCache.addCache(context, cacheId, key, "{\"Result\":true,\"Value\":[]}", "2000-01-01 00:00:00");
        assertEquals(0, ((JSONObject) call(request, "tags").data).getJSONArray("Value").length());
        // an old key: the fresh catalogue, now cached
        SFStringCache.addCache(context, cacheId, "old", "{\"Result\":true,\"Value\":[]}", "2000-01-01 00:00:00");
        // With a stale key the server sends the full 6-entry catalogue, and the row is rewritten
        // with the current key.
        assertEquals(6, ((JSONObject) call(request, "tags").data).getJSONArray("Value").length());
        assertEquals(key, SFStringCache.getCache(context, cacheId).get("UpdateKey"));
    }

    @Test
    public void callsBeyondThePoolAreQueuedAndAllAnswered() throws Exception {
        // 30 calls, each with its own &n= suffix so none share a request or cache id. All of them
        // must be answered even though they outnumber the pool.
        Reply[] replies = new Reply[30];
        for (int i = 0; i < replies.length; i++) {
            replies[i] = new Reply();
            SFAccessQueue.getInstance().setOnJsonCall(context, CHECK + "&n=" + i, "", true, true, replies[i]);
        }
        for (Reply r : replies) {
            assertEquals("2.0.0", ((JSONObject) r.get().data).getString("ver"));
        }
    }
}
