/*
 * Sends the numbered server methods through SFAccessQueue, as the screens do, and checks the JSON
 * fields the screens read. Every test starts from a reset StandInServer and a fresh guid from
 * login. call posts a request and waits for the listener: a success yields the parsed JSON, and a
 * failure yields "code:message". ok appends the guid and requires a JSONObject. Several steps
 * depend on order, since a later read or call sees changes made by an earlier one. Requests joined
 * by "\r\n" go as one batch and come back as a JSONArray with one answer per request, in request
 * order.
 */
package cn.lanroren.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The numbered methods as the screens send them through SFAccessQueue, against the stand-in server,
 * checking the fields the screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerMethodsTest {

    static {
        // Started once when the class loads; the reset in setUp then clears it before each test.
        StandInServer.start();
    }

    /**
     * The application context that every request goes through.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The session id from this test's own login, appended by ok.
     */
    private String guid;

    @Before
    public void setUp() throws Exception {
        // Resets the server before logging in, so changed passwords, tags or advice from earlier
        // tests are gone.
        StandInServer.reset();
        guid = ((JSONObject) login("wangyi", "abc123")).getString("guid");
    }

    /** Waits for the listener the way the app's main looper delivers it; failures come back as "code:message". */
    private Object await(Object[] out) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, running main-looper deliveries each time,
        // until the listener has stored an answer.
        for (int i = 0; i < 200 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no answer", out[0]);
        return out[0];
    }

    private ISFDataListener into(final Object[] out) {
        return new ISFDataListener() {
            public void onSuccess(Object data) {
                out[0] = data;
            }

            public void onFailure(int code, String message) {
                // Folds failures into a string, so a test can assert on the exact code and
                // message.
                out[0] = code + ":" + message;
            }
        };
    }

    private Object call(String params) throws InterruptedException {
        Object[] out = new Object[1];
        // Sends the request through the app's queue singleton with the same arguments the screens
        // pass.
        SFAccessQueue.getInstance().setOnJsonCall(ctx, params, "", true, true, into(out));
        return await(out);
    }

    private JSONObject ok(String params) throws Exception {
        // Adds the current guid, so callers give only the method and its own parameters.
        Object r = call(params + "&guid=" + guid);
        // On failure the message shows the "code:message" string that came back.
        assertTrue(String.valueOf(r), r instanceof JSONObject);
        return (JSONObject) r;
    }

    /** 1000 then 1501, hashed as LoginAty does. */
    private Object login(String user, String password) throws Exception {
        // Method 1000 supplies the loginid and authcode that 1501 needs, so it must run first.
        JSONObject c = (JSONObject) call("method=1000&sOrgSN=" + Authorize.FWSN + "&format=json");
        String s1 = SFEncryptionUtil.SHA(password);
        // The password hash has its dashes removed, then authcode + YZSN + that hash is hashed
        // again, and its dashes are removed as well.
        String s2 = SFEncryptionUtil.SHA(c.getString("authcode") + Authorize.YZSN + s1.replace("-", "")).replace("-", "");
        return call("method=1501&sLoginID=" + c.getString("loginid") + "&sSBXH=test&sSBTZ=" + SFEncryptionUtil.SHA("dev")
                + "&sUserName=" + user + "&sPassword=" + s2 + "&format=json");
    }

    /**
     * Joins one field of each row with commas; rows with WTID 4 and 3 give "4,3", and an empty
     * array gives "".
     */
    private static String ids(JSONArray rows, String key) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            sb.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString(key));
        }
        return sb.toString();
    }

    @Test
    public void account() throws Exception {
        // The same account signs in by mobile number as well as by user name.
        JSONObject me = (JSONObject) login("13800000001", "abc123");
        assertEquals("王一", me.getString("name"));
        assertEquals(1001, me.getInt("doctorid"));
        assertEquals(1, me.getInt("sex"));
        assertEquals("D1001", me.getString("photo"));
        assertTrue(me.getInt("exptime") > 0);
        // change password (ChangePwdAty)
        ok("method=2001&sOldPassword=abc123&sNewPassword=secret9");
        // After the change, the new password works for a new login.
        assertTrue(login("wangyi", "secret9") instanceof JSONObject);
        // reset by SMS code (FindPwd1Aty, FindPwd2Aty)
        JSONObject c = (JSONObject) call("method=1000&sOrgSN=" + Authorize.FWSN + "&format=json");
        String id = c.getString("loginid");
        // 1103 sends a code that StandInServer keeps, and 1104 then uses it with the same loginid.
        assertTrue(call("method=1103&sLoginID=" + id + "&sUserName=13800000001&iHYLB=3&format=json") instanceof JSONObject);
        call("method=1104&sLoginID=" + id + "&sUserName=13800000001&sDynamicPassword=" + StandInServer.lastCode("13800000001")
                + "&sNewPassword=again77&iHYLB=3&format=json");
        assertTrue(login("wangyi", "again77") instanceof JSONObject);
        // bind and unbind a mobile (PhoneBindAty), read back by AccountSecurityAty
        ok("method=2004&&sNewMobileNo=13855556666");
        ok("method=2005&sNewMobileNo=13855556666&sCheckCode=" + StandInServer.lastCode("13855556666"));
        assertEquals("13855556666", ok("method=5001").getString("mobileno"));
        // "NULL" unbinds the mobile number, which then reads back as an empty string.
        ok("method=2004&&sNewMobileNo=NULL");
        assertEquals("", ok("method=5001").getString("mobileno"));
        // logout (MeFragment) ends the guid
        ok("method=2009");
        // After logout the old guid is refused with code 1003.
        assertEquals("1003:登录已失效，请重新登录", call("method=5001&guid=" + guid));
    }

    @Test
    public void refusals() throws Exception {
        assertEquals("1002:用户名或密码错误", login("wangyi", "wrong1"));
        // A wrong password and an unknown user get the same code and message.
        assertEquals("1002:用户名或密码错误", login("nobody", "abc123"));
        // A guid the server does not know is refused with code 1003, whatever the method.
        assertTrue(String.valueOf(call("method=5101&guid=bad&iFWXM=11&startRowIndex=0")).startsWith("1003:"));
        ok("method=2004&&sNewMobileNo=13855556666");
        // A check code that does not match the one sent is refused with 1004.
        assertEquals("1004:验证码错误", call("method=2005&sNewMobileNo=13855556666&sCheckCode=000000x&guid=" + guid));
        JSONObject c = (JSONObject) call("method=1000&sOrgSN=" + Authorize.FWSN + "&format=json");
        call("method=1103&sLoginID=" + c.getString("loginid") + "&sUserName=13800000001&iHYLB=3&format=json");
        // The same refusal applies to the password-reset code.
        assertEquals("1004:验证码错误", call("method=1104&sLoginID=" + c.getString("loginid")
                + "&sUserName=13800000001&sDynamicPassword=1&sNewPassword=abcdef&iHYLB=3&format=json"));
        // another doctor's customer (13 has none) is not served
        assertTrue(String.valueOf(call("method=5122&guid=" + guid + "&iKHBH=13")).startsWith("2002:"));
    }

    @Test
    public void profile() throws Exception {
        // 5002 updates several profile fields at once, and 5001 reads them back.
        ok("method=5002&name=王小一&sex=女&birthdate=1981-02-03&location1=浙江&location2=杭州");
        JSONObject p = ok("method=5001");
        assertEquals("王小一", p.getString("name"));
        assertEquals("女", p.getString("sex"));
        assertEquals("1981-02-03", p.getString("birthdate"));
        assertEquals("杭州", p.getString("location2"));
        // avatar upload as PersonalInfoAty sends it; the new id becomes the profile photo
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Object[] out = new Object[1];
        // The PNG bytes are sent under a "jpg" extension; the answer's Value is the new photo id.
        SFAccessQueue.getInstance().setOnSavePhoto(ctx, "guid=" + guid + "&ext=jpg", true, true, png.toByteArray(), into(out));
        String photo = ((JSONObject) await(out)).getString("Value");
        assertEquals(photo, ok("method=5001").getString("photo"));
    }

    @Test
    public void healthCentre() throws Exception {
        // Rooms are listed by PID in order, and room 1 starts with a queue of 2.
        JSONArray rooms = ok("method=2301").getJSONArray("Value");
        assertEquals("1,2", ids(rooms, "PID"));
        assertEquals(2, rooms.getJSONObject(0).getInt("QueueCount"));
        // Opening a room returns its group id and a non-empty token.
        JSONObject open = ok("method=2303&iPID=1");
        assertEquals("room1", open.getString("GroupID"));
        assertFalse(open.getString("Token").isEmpty());
        ok("method=2304&iPID=1");
        ok("method=2306&iPID=1&sAID=A9");
        // Handling A9 in room 1 lowers its queue from 2 to 1.
        assertEquals(1, ok("method=2301").getJSONArray("Value").getJSONObject(0).getInt("QueueCount"));
        // Handling the same A9 again is refused with 2002.
        assertTrue(String.valueOf(call("method=2306&iPID=1&sAID=A9&guid=" + guid)).startsWith("2002:"));
        ok("method=2307&iPID=1&sAID=A9");
        ok("method=2305&iPID=1");
        // clinic plans page by startRowIndex/maximumRows (PlanAty)
        JSONArray plans = ok("method=2311&startRowIndex=1&maximumRows=10").getJSONArray("Value");
        assertEquals(1, plans.length());
        assertEquals("体重管理诊室", plans.getJSONObject(0).getString("FJMC"));
        assertEquals("周五", plans.getJSONObject(0).getString("ZXXQ"));
    }

    @Test
    public void questions() throws Exception {
        // The question list without its status value; each call appends one.
        String list = "method=2021&iVer=2&bQueryBack=true&iWTZT=";
        // Status 2 lists questions newest first.
        assertEquals("4,3", ids(ok(list + "2").getJSONArray("Value"), "WTID"));
        JSONObject page = ok(list + "0");
        // Min_DataKey is the smallest id on this page; passing 3 as iDataKey then returns the rows
        // below 3.
        assertEquals("1", page.getString("Min_DataKey"));
        assertEquals("追问", page.getJSONArray("Value").getJSONObject(0).getString("WTZT_Text"));
        assertEquals("2,1", ids(ok(list + "0&iDataKey=3").getJSONArray("Value"), "WTID"));
        // bPublic switches to the public questions, which contain only id 5.
        assertEquals("5", ids(ok("method=2021&iVer=2&bQueryBack=true&bPublic=true&iWTZT=0").getJSONArray("Value"), "WTID"));
        JSONObject t = ok("method=2025&iVer=2&iWTID=4&iDataKey=0");
        assertEquals(3, t.getInt("WTZT"));
        assertEquals("陈明", t.getString("KHNC"));
        // KHZW is given per message: false for the first message and true for the second.
        assertEquals("false,true", ids(t.getJSONArray("Value"), "KHZW"));
        // reply (HQASQuizActivity) answers the question; close ends it
        ok("method=2026&iVer=2&iWTID=3&sHFNR=属于偏高，建议复查");
        // The reply takes question 3 out of the status-2 list, leaving only 4.
        assertEquals("4", ids(ok(list + "2").getJSONArray("Value"), "WTID"));
        t = ok("method=2025&iVer=2&iWTID=3&iDataKey=0");
        // The thread now has status 2 and shows the reply as its first message.
        assertEquals(2, t.getInt("WTZT"));
        assertEquals("属于偏高，建议复查", t.getJSONArray("Value").getJSONObject(0).getString("HFNR"));
        ok("method=2027&iVer=2&iWTID=3");
        // Closing sets status 4, after which a reply is refused with 1001.
        assertEquals(4, ok("method=2025&iVer=2&iWTID=3&iDataKey=0").getInt("WTZT"));
        assertTrue(String.valueOf(call("method=2026&guid=" + guid + "&iVer=2&iWTID=3&sHFNR=x")).startsWith("1001:"));
    }

    @Test
    public void customersAndTags() throws Exception {
        JSONObject all = ok("method=5101&iFWXM=11&startRowIndex=0");
        // RowCount is the total of matching customers, not the size of this page.
        assertEquals(7, all.getInt("RowCount"));
        JSONObject first = all.getJSONArray("Value").getJSONObject(0);
        assertEquals("张伟", first.getString("KHXM"));
        assertEquals(142, first.getInt("SYS"));
        assertEquals(8.2, first.getDouble("BS13"), 0.001);
        // Only the date part of the timestamp is compared.
        assertEquals("2026-12-05", first.getString("GXSJ").substring(0, 10));
        // CRMFilterAty's filters
        assertEquals("5,9,11", ids(ok("method=5101&iFWXM=11&asTAG=高血压,重点关注&iSYS_KS=145&startRowIndex=0").getJSONArray("Value"), "KHBH"));
        assertEquals("3", ids(ok("method=5101&iFWXM=21&dtGXSJ_KS=2026-12-02&dtGXSJ_JS=2026-12-31&dblWAI_KS=90&startRowIndex=0")
                .getJSONArray("Value"), "KHBH"));
        assertEquals("9", ids(ok("method=5101&iFWXM=11&dblHDLC_KS=1.2&dblTG_JS=2&iDIA_KS=90&startRowIndex=0").getJSONArray("Value"), "KHBH"));
        // A filter on BS2 under service 21 is refused with 2002.
        assertTrue(String.valueOf(call("method=5101&guid=" + guid + "&iFWXM=21&dblBS2_KS=9&startRowIndex=0")).startsWith("2002:"));
        // SettingsTagAty: the customer and the catalogue in one batch, then set and delete
        JSONArray batch = (JSONArray) call("method=5101&guid=" + guid + "&sQuery=6\r\nmethod=5102&guid=" + guid);
        assertEquals(0, batch.getJSONObject(0).getJSONArray("Value").getJSONObject(0).getJSONArray("TAGS").length());
        assertEquals("高血压", batch.getJSONObject(1).getJSONArray("Value").getJSONObject(0).getString("Key1"));
        ok("method=5103&iKHBH=6&asTAG=高血压,睡眠差");
        // Per-customer tags are returned as plain strings in the order they were set.
        assertEquals("[\"高血压\",\"睡眠差\"]", ok("method=5102&iKHBH=6").getJSONArray("Value").toString());
        // A tag new to the catalogue is added to it, at index 6.
        assertEquals("睡眠差", ok("method=5102").getJSONArray("Value").getJSONObject(6).getString("Key1"));
        // Each delete removes one tag, so deleting both needs two batched requests.
        call("method=5103&guid=" + guid + "&aiKHBH=6&bDel=true&sTAG=高血压\r\nmethod=5103&guid=" + guid + "&aiKHBH=6&bDel=true&sTAG=睡眠差");
        assertEquals(0, ok("method=5102&iKHBH=6").getJSONArray("Value").length());
    }

    @Test
    public void healthData() throws Exception {
        String[] subjects = {"一般检查&sSubject=血压", "一般检查&sSubject=空腹血糖", "一般检查&sSubject=餐后2小时血糖", "一般检查&sSubject=随机血糖",
                "生化检查&sSubject=血脂", "一般检查&sSubject=腰围臀围", "物理检查&sSubject=体成分"};
        // One customer query plus seven subject queries, which is why the batch answer has 8
        // entries.
        StringBuilder sb = new StringBuilder("method=5101&guid=" + guid + "&sQuery=1");
        for (String s : subjects) {
            sb.append("\r\nmethod=3327&guid=").append(guid).append("&sType=").append(s).append("&iKHBH=1");
        }
        JSONArray data = (JSONArray) call(sb.toString());
        assertEquals(8, data.length());
        assertEquals("张伟", data.getJSONObject(0).getJSONArray("Value").getJSONObject(0).getString("KHXM"));
        // Entry 1 answers the first subject, blood pressure.
        JSONObject sys = data.getJSONObject(1).getJSONArray("Value").getJSONObject(0);
        assertEquals("SYS", sys.getString("Key"));
        assertEquals(142, sys.getInt("Value"));
        // Entry 5 answers the sixth subject, waist and hip.
        assertEquals("9XM213", data.getJSONObject(5).getJSONArray("Value").getJSONObject(3).getString("Key"));
        // Entry 7, body composition, holds 11 readings.
        assertEquals(11, data.getJSONObject(7).getJSONArray("Value").length());
        JSONObject bust = data.getJSONObject(6).getJSONArray("Value").getJSONObject(2);
        assertEquals("2026-11-28 08:30:00", bust.getString("Time"));
        // no body composition for customer 2: ErrCode 1005 with the message HealthDataAty shows
        assertEquals("1005:暂无体成分数据", call("method=3327&guid=" + guid + "&sType=物理检查&sSubject=体成分&iKHBH=2"));
        // bAllSubjects returns the catalogue as an object of type name to subject list.
        JSONObject catalogue = ok("method=3327&bAllSubjects=true").getJSONObject("Value");
        assertEquals("血脂", catalogue.getJSONArray("生化检查").getString(0));
        // DataHistoryAty: a week ending on the newest reading
        JSONObject h = ok("method=3325&iKHBH=1&sType=一般检查&sSubject=血压&sKey=SYS&iSJFW=11").getJSONObject("Value");
        assertEquals("2026-11-29", h.getString("KSSJ"));
        assertEquals("[145,142]", h.getJSONArray("Y").toString());
        assertEquals(6.36, h.getJSONArray("X").getDouble(1), 0.01);
        // iSJFW 21 covers a longer range, which holds three values.
        assertEquals(3, ok("method=3325&iKHBH=1&sType=一般检查&sSubject=血压&sKey=SYS&iSJFW=21").getJSONObject("Value").getJSONArray("Y").length());
        // body-check reports (BodyCheckArchiveAty)
        JSONArray reports = ok("method=2086&iKHBH=1&startRowIndex=0&maximumRows=10").getJSONArray("Value");
        assertEquals("R1001,R1002", ids(reports, "TJID"));
        assertEquals("2026年度健康体检报告", reports.getJSONObject(0).getString("BGMC"));
    }

    @Test
    public void visits() throws Exception {
        JSONObject list = ok("method=5121&startRowIndex=0&maximumRows=10");
        // RowCount counts every visit and OutCount the overdue ones.
        assertEquals(12, list.getInt("RowCount"));
        assertEquals(2, list.getInt("OutCount"));
        // bOnlyTimeout returns only the overdue rows, 8 and then 2.
        JSONArray late = ok("method=5121&startRowIndex=0&maximumRows=10&bOnlyTimeout=true").getJSONArray("Value");
        assertEquals("8,2", ids(late, "KHBH"));
        assertTrue(late.getJSONObject(1).getBoolean("GQBZ"));
        assertEquals("2,11", ids(ok("method=5121&startRowIndex=0&maximumRows=10&bXKBZ=true").getJSONArray("Value"), "KHBH"));
        JSONObject one = ok("method=5122&iKHBH=2");
        assertEquals("李娜", one.getString("KHXM"));
        // Customer 2 has one plan not yet done before the advice below.
        assertEquals(1, one.getInt("UnDoExpCount"));
        // VisitOneAty submits advice for the plan it showed; VisitAdviceAty lists it
        ok("method=5124&iKHBH=2&dtJHKS=" + one.getString("JHKS") + "&sHFJY=" + URLEncoder.encode("控制主食，每周复测血糖", "UTF-8"));
        // Submitting advice clears customer 2 as overdue, so OutCount falls from 2 to 1.
        assertEquals(1, ok("method=5121&startRowIndex=0&maximumRows=10").getInt("OutCount"));
        assertEquals(1, ok("method=5122&iKHBH=2").getInt("DoExpCount"));
        // The advice reads back with its text and the name of the user who gave it.
        JSONObject advice = ok("method=5123&iKHBH=2").getJSONArray("Value").getJSONObject(0);
        assertEquals("控制主食，每周复测血糖", advice.getString("HFJY"));
        assertEquals("王一", advice.getString("YHXM"));
    }
}
