// Stand-in for the app's server: the numbered methods sent as sParam ("method=N&name=value&..."),
// answered from state loaded from seed.json beside this file (see StandInServer for the HTTP side).
// Seed visit plans (JHKS/JHJS) and advice (JHKS, day) give dates as day offsets from today so that
// "overdue" stays true whenever the tests run.
package cn.lanroren.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

final class Methods {

    /** A refusal: answered as Result false with ErrCode and Message. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final String[] WTZT_TEXT = {"", "未回答", "已回答", "追问", "已关闭"};
    // 5101 columns and the 3327 item keys they show the latest value of
    private static final String[][] LATEST = {{"WAI", "WAI"}, {"SYS", "SYS"}, {"DIA", "DIA"}, {"BS13", "15BS3"}, {"BS2", "15BS2"},
            {"UA", "UA"}, {"TC", "9XM212"}, {"TG", "9XM213"}, {"HDLC", "9XM214"}, {"LDLC", "9XM215"}};
    // 5101 range filters: parameter stem and 5101 column
    private static final String[] RANGES = {"dblWAI", "iSYS", "iDIA", "dblBS2", "dblTG", "dblHDLC"};

    private final String root;
    private final File dir;
    private final SecureRandom random = new SecureRandom();
    private JSONObject state;
    private final Map<String, Object[]> sessions = new HashMap<>();    // guid -> {doctor, expiry millis}
    private final Map<String, String> challenges = new HashMap<>();    // loginid -> authcode
    private final Map<String, String> codes = new HashMap<>();         // mobile -> code still valid
    private final Map<String, String> sentCodes = new HashMap<>();     // mobile -> last code sent
    private final Map<String, byte[]> uploads = new HashMap<>();       // store/id -> bytes
    private final Map<String, JSONArray> pushes = new HashMap<>();     // IM group -> messages not yet fetched

    Methods(String root) {
        this.root = root;
        this.dir = seedDir();
        reset();
    }

    private static File seedDir() {
        String rel = "stubs/server/cn/lanroren/stub";
        for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
            if (new File(d, rel + "/seed.json").isFile()) {
                return new File(d, rel);
            }
        }
        throw new IllegalStateException("seed.json not found under " + rel);
    }

    synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
            for (JSONObject v : list("visits")) {
                v.put("JHKS", day(v.getInt("JHKS"))).put("JHJS", day(v.getInt("JHJS")));
            }
            for (JSONObject a : list("advice")) {
                a.put("JHKS", day(a.getInt("JHKS"))).put("HFSJ", day(a.getInt("day")) + " 09:30:00");
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
        sessions.clear();
        challenges.clear();
        codes.clear();
        sentCodes.clear();
        uploads.clear();
        pushes.clear();
    }

    synchronized Object call(String sParam) {
        String[] lines = sParam.split("\r\n");
        if (lines.length == 1) {
            return one(lines[0]);
        }
        JSONArray all = new JSONArray();
        for (String line : lines) {
            all.put(one(line));
        }
        return all;
    }

    private JSONObject one(String line) {
        // values typed by the user come URL-encoded (UTF-8); the rest are plain text, which decoding leaves as it is
        Map<String, String> p = StandInServer.parseQuery(line, true);
        try {
            return dispatch(p.getOrDefault("method", ""), p);
        } catch (Refusal e) {
            return fail(e.code, e.getMessage());
        } catch (NumberFormatException | JSONException | ParseException e) {
            return fail(1001, "参数错误：" + e.getMessage());
        }
    }

    static JSONObject fail(int code, String message) {
        try {
            return new JSONObject().put("Result", false).put("ErrCode", code).put("Message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Result", true);
    }

    private JSONObject dispatch(String method, Map<String, String> p) throws JSONException, ParseException {
        switch (method) {
            case "1000": return challenge(p);
            case "1501": return login(p);
            case "1103": return sendResetCode(p);
            case "1104": return resetPassword(p);
            case "2350": return update(p);
            default:
        }
        JSONObject me = auth(p.get("guid"));
        switch (method) {
            case "2001": return changePassword(me, p);
            case "2004": return sendBindCode(me, p);
            case "2005": return bindMobile(me, p);
            case "2009": sessions.remove(p.get("guid")); return ok();
            case "5001": return profile(me);
            case "5002": return saveProfile(me, p);
            case "2301": return rooms(me);
            case "2303": case "2304": case "2305": case "2306": case "2307": return room(me, method, p);
            case "2311": return clinicPlans(me, p);
            case "2021": return questions(me, p);
            case "2025": return thread(me, p);
            case "2026": return reply(me, p);
            case "2027": return closeQuestion(me, p);
            case "5101": return customers(me, p);
            case "5102": return tags(me, p);
            case "5103": return setTags(me, p);
            case "3327": return healthData(me, p);
            case "3325": return history(me, p);
            case "2086": return reports(me, p);
            case "5121": return visits(me, p);
            case "5122": return visit(me, p);
            case "5123": return adviceList(me, p);
            case "5124": return saveAdvice(me, p);
            default: throw new Refusal(1001, "未知的方法：" + method);
        }
    }

    // ---- account ----

    private JSONObject challenge(Map<String, String> p) throws JSONException {
        if (!org("FWSN").equals(p.get("sOrgSN"))) {
            throw new Refusal(1002, "机构序列号无效");
        }
        String loginid = UUID.randomUUID().toString();
        String authcode = Long.toHexString(random.nextLong()).toUpperCase(Locale.ROOT);
        challenges.put(loginid, authcode);
        return ok().put("authcode", authcode).put("loginid", loginid);
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String authcode = challenges.remove(p.get("sLoginID"));
        if (authcode == null) {
            throw new Refusal(1002, "登录请求已失效，请重试");
        }
        JSONObject d = doctor(p.get("sUserName"));
        String sent = p.getOrDefault("sPassword", "");
        String s1 = sha1(d == null ? "" : d.getString("password"));
        // s1 = SHA(password) as the client makes it; either hex case is accepted
        if (d == null || !sent.equalsIgnoreCase(sha1(authcode + org("YZSN") + s1))
                && !sent.equalsIgnoreCase(sha1(authcode + org("YZSN") + s1.toLowerCase(Locale.ROOT)))) {
            throw new Refusal(1002, "用户名或密码错误");
        }
        String guid = UUID.randomUUID().toString();
        int exptime = state.getJSONObject("org").getInt("exptime");
        sessions.put(guid, new Object[]{d, System.currentTimeMillis() + exptime * 1000L});
        return ok().put("guid", guid).put("name", d.getString("name")).put("doctorid", d.getInt("id"))
                .put("sex", "男".equals(d.getString("sex")) ? 1 : 2).put("mobileno", d.getString("mobileno"))
                .put("photo", d.getString("photo")).put("exptime", exptime).put("birthdate", d.getString("birthdate"));
    }

    private JSONObject sendResetCode(Map<String, String> p) throws JSONException {
        if (!challenges.containsKey(p.get("sLoginID"))) {
            throw new Refusal(1002, "请求已失效，请重试");
        }
        if (first("doctors", d -> d.optString("mobileno").equals(p.get("sUserName"))) == null) {
            throw new Refusal(1002, "该手机号没有绑定账号");
        }
        sendCode(p.get("sUserName"));
        return ok();
    }

    private JSONObject resetPassword(Map<String, String> p) throws JSONException {
        JSONObject d = doctor(p.get("sUserName"));
        checkCode(p.get("sUserName"), p.get("sDynamicPassword"));
        if (d == null) {
            throw new Refusal(1002, "该手机号没有绑定账号");
        }
        d.put("password", p.get("sNewPassword"));
        return ok();
    }

    private JSONObject changePassword(JSONObject me, Map<String, String> p) throws JSONException {
        if (!me.getString("password").equals(p.get("sOldPassword"))) {
            throw new Refusal(1002, "原密码错误");
        }
        me.put("password", p.get("sNewPassword"));
        return ok();
    }

    private JSONObject sendBindCode(JSONObject me, Map<String, String> p) throws JSONException {
        String mobile = p.getOrDefault("sNewMobileNo", "");
        if ("NULL".equals(mobile)) {
            me.put("mobileno", "");
        } else {
            sendCode(mobile);
        }
        return ok();
    }

    private JSONObject bindMobile(JSONObject me, Map<String, String> p) throws JSONException {
        checkCode(p.get("sNewMobileNo"), p.get("sCheckCode"));
        me.put("mobileno", p.get("sNewMobileNo"));
        return ok();
    }

    private JSONObject profile(JSONObject me) throws JSONException {
        JSONObject r = ok();
        for (String k : new String[]{"name", "sex", "birthdate", "location1", "location2", "photo", "mobileno"}) {
            r.put(k, me.getString(k));
        }
        return r;
    }

    private JSONObject saveProfile(JSONObject me, Map<String, String> p) throws JSONException {
        for (String k : new String[]{"name", "sex", "birthdate", "location1", "location2"}) {
            if (p.containsKey(k)) {
                me.put(k, p.get(k));
            }
        }
        return ok();
    }

    private JSONObject update(Map<String, String> p) throws JSONException {
        JSONObject u = state.getJSONObject("update");
        if (!String.valueOf(u.getInt("appid")).equals(p.get("iAppID"))) {
            throw new Refusal(1001, "没有该应用的版本信息");
        }
        return ok().put("ver", u.getString("ver")).put("desc", u.getString("desc")).put("url", root + "DOWN/" + u.getString("file"));
    }

    // ---- health centre ----

    private JSONObject rooms(JSONObject me) throws JSONException {
        JSONArray value = new JSONArray();
        for (JSONObject r : list("rooms")) {
            if (myPlan(me, r.getInt("PID")) != null) {
                value.put(new JSONObject().put("PID", r.getInt("PID")).put("FJMC", r.getString("FJMC"))
                        .put("QueueCount", r.getJSONArray("queue").length()).put("SXSJ", r.getString("SXSJ")).put("XXSJ", r.getString("XXSJ")));
            }
        }
        return ok().put("Value", value);
    }

    private JSONObject room(JSONObject me, String method, Map<String, String> p) throws JSONException {
        int pid = Integer.parseInt(p.get("iPID"));
        JSONObject room = first("rooms", r -> r.optInt("PID") == pid);
        if (room == null || myPlan(me, pid) == null) {
            throw new Refusal(2002, "您在该诊室没有排班");
        }
        String group = "room" + pid;
        if (!method.equals("2303") && room.optInt("doctor") != me.getInt("id")) {
            throw new Refusal(1001, "请先开启诊室");
        }
        switch (method) {
            case "2303":
                room.put("doctor", me.getInt("id"));
                return ok().put("AID", "D" + me.getInt("id")).put("GroupID", group).put("Token", UUID.randomUUID().toString())
                        .put("ExpTime", String.valueOf(state.getJSONObject("org").getInt("exptime")));
            case "2304":
                push(group, queueMessage(room));
                return ok();
            case "2305":
                room.remove("doctor");
                push(group, new JSONObject().put("toDoct", "all").put("cmd", "stopchat").put("toCust", "all"));
                return ok();
            case "2306":
                String aid = p.getOrDefault("sAID", "");
                JSONArray queue = room.getJSONArray("queue");
                for (int i = 0; i < queue.length(); i++) {
                    if (aid.equals("A" + queue.getInt(i))) {
                        JSONObject c = customer(queue.getInt(i));
                        queue.remove(i);
                        room.put("chat", aid);
                        push(group, new JSONObject().put("toDoct", "all").put("cmd", "beginchat")
                                .put("doct_uid", "D" + me.getInt("id")).put("doct_nicename", me.getString("name")).put("doct_photo", me.getString("photo"))
                                .put("cust_uid", aid).put("cust_nicename", c.getString("KHXM")).put("cust_photo", "C0"));
                        push(group, queueMessage(room));
                        return ok();
                    }
                }
                throw new Refusal(2002, "该客户已不在队列中");
            default: // 2307: the doctor is back from the conversation with sAID
                if (room.optString("chat").equals(p.getOrDefault("sAID", ""))) {
                    room.remove("chat");
                }
                return ok();
        }
    }

    private JSONObject queueMessage(JSONObject room) throws JSONException {
        JSONArray queue = new JSONArray();
        JSONArray ids = room.getJSONArray("queue");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = customer(ids.getInt(i));
            queue.put(new JSONObject().put("aid", "A" + c.getInt("KHBH")).put("nicename", c.getString("KHXM")).put("gender", c.getInt("KHXB"))
                    .put("age", age(c.getString("CSRQ"))).put("QY1", c.getString("QY1")).put("QY2", c.getString("QY2")).put("photo", "C0"));
        }
        return new JSONObject().put("toDoct", "all").put("cmd", "queue").put("queue", queue);
    }

    private void push(String group, JSONObject message) {
        pushes.computeIfAbsent(group, g -> new JSONArray()).put(message);
    }

    /** The messages the server pushed to an IM group since the last fetch. */
    synchronized JSONArray takePushes(String group) {
        JSONArray a = pushes.remove(group);
        return a == null ? new JSONArray() : a;
    }

    private JSONObject clinicPlans(JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> mine = filter("plans", pl -> pl.optInt("doctor") == me.optInt("id"));
        JSONArray value = new JSONArray();
        for (JSONObject pl : page(mine, p)) {
            JSONObject r = first("rooms", rm -> rm.optInt("PID") == pl.optInt("PID"));
            value.put(new JSONObject(pl, new String[]{"PID", "KSRQ", "JSRQ", "SXSJ", "XXSJ", "ZXXQ", "BZ"}).put("FJMC", r.getString("FJMC")));
        }
        return ok().put("RowCount", mine.size()).put("Value", value);
    }

    // ---- questions and answers ----

    private JSONObject questions(JSONObject me, Map<String, String> p) throws JSONException {
        int id = me.getInt("id");
        boolean pub = "true".equals(p.get("bPublic"));
        String khbh = p.get("iKHBH");
        String wtzt = p.getOrDefault("iWTZT", "0");
        String key = p.getOrDefault("iDataKey", "");
        List<JSONObject> rows = filter("questions", q -> (pub ? q.optInt("doctor") != id : q.optInt("doctor") == id)
                && (khbh == null || khbh.equals(q.optString("KHBH")))
                && (wtzt.equals("0") || wtzt.equals("1") == (q.optInt("WTZT") == 2 || q.optInt("WTZT") == 4))
                && (key.isEmpty() || q.optInt("WTID") < Integer.parseInt(key)));
        rows.sort(Comparator.comparingInt((JSONObject q) -> q.optInt("WTID")).reversed());
        JSONArray value = new JSONArray();
        for (JSONObject q : rows.subList(0, Math.min(10, rows.size()))) {
            value.put(new JSONObject(q, new String[]{"WTID", "ZTSJ", "TWNR", "WTZT"}).put("WTZT_Text", WTZT_TEXT[q.getInt("WTZT")]));
        }
        int n = value.length();
        return ok().put("Min_DataKey", n == 0 ? key : value.getJSONObject(n - 1).getString("WTID"))
                .put("Max_DataKey", n == 0 ? key : value.getJSONObject(0).getString("WTID")).put("Value", value);
    }

    private JSONObject question(JSONObject me, String wtid) {
        JSONObject q = first("questions", x -> x.optString("WTID").equals(wtid));
        if (q == null || q.optInt("doctor") != 0 && q.optInt("doctor") != me.optInt("id")) {
            throw new Refusal(2002, "没有该问题");
        }
        return q;
    }

    private JSONObject thread(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject q = question(me, p.get("iWTID"));
        int from = Integer.parseInt(p.getOrDefault("iDataKey", "0"));
        JSONArray replies = q.getJSONArray("replies");
        JSONArray value = new JSONArray();
        for (int i = from; i < Math.min(from + 10, replies.length()); i++) {
            JSONObject r = replies.getJSONObject(i);
            value.put(new JSONObject(r, new String[]{"HFSJ", "HFNR"}).put("KHZW", String.valueOf(r.getBoolean("KHZW"))));
        }
        JSONObject c = customer(q.getInt("KHBH"));
        return ok().put("DataKey", String.valueOf(from + value.length())).put("WTZT", q.getInt("WTZT")).put("TWSJ", q.getString("ZTSJ"))
                .put("TWNR", q.getString("TWNR")).put("KHNC", c.getString("KHXM")).put("UPHOTO", "C0")
                .put("YHXM", me.getString("name")).put("DPHOTO", me.getString("photo")).put("Value", value);
    }

    private JSONObject reply(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject q = question(me, p.get("iWTID"));
        if (q.getInt("WTZT") == 4) {
            throw new Refusal(1001, "该问题已关闭");
        }
        q.getJSONArray("replies").put(new JSONObject().put("HFSJ", now()).put("HFNR", p.getOrDefault("sHFNR", "")).put("KHZW", false));
        q.put("doctor", me.getInt("id")).put("WTZT", 2);
        return ok();
    }

    private JSONObject closeQuestion(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject q = question(me, p.get("iWTID"));
        q.put("doctor", me.getInt("id")).put("WTZT", 4);
        return ok();
    }

    // ---- customers, tags, health data ----

    private JSONObject customers(JSONObject me, Map<String, String> p) throws JSONException, ParseException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : filter("customers", c -> c.optInt("doctor") == me.optInt("id"))) {
            rows.add(customerRow(c));
        }
        String query = p.get("sQuery");
        String fwxm = p.get("iFWXM");
        String[] tags = p.getOrDefault("asTAG", "").isEmpty() ? new String[0] : p.get("asTAG").split(",");
        rows.removeIf(r -> query != null && !query.equals(r.optString("KHBH")) && !r.optString("KHXM").contains(query)
                || fwxm != null && !fwxm.equals(r.optString("FWXM"))
                || tags.length > 0 && !hasAny(r.optJSONArray("TAGS"), tags)
                || !inRange(r.optString("GXSJ").substring(0, 10), p.get("dtGXSJ_KS"), p.get("dtGXSJ_JS")));
        for (String stem : RANGES) {
            String col = stem.replaceFirst("^(dbl|i)", "");
            String lo = p.get(stem + "_KS");
            String hi = p.get(stem + "_JS");
            rows.removeIf(r -> lo != null && r.optDouble(col) < Double.parseDouble(lo) || hi != null && r.optDouble(col) > Double.parseDouble(hi));
        }
        if (rows.isEmpty()) {
            throw new Refusal(2002, "没有符合条件的客户");
        }
        return ok().put("RowCount", rows.size()).put("Value", new JSONArray(page(rows, p)));
    }

    private JSONObject customerRow(JSONObject c) throws JSONException {
        JSONObject r = new JSONObject(c, new String[]{"KHBH", "KHXM", "KHXB", "CSRQ", "TZSJ1", "FWXM"});
        r.put("TAGS", new JSONArray(c.getJSONArray("TAGS").toString()));
        String gxsj = "";
        for (JSONObject m : readings(c.getInt("KHBH"))) {
            gxsj = m.getString("Time");
        }
        r.put("GXSJ", gxsj.isEmpty() ? "1900-01-01 00:00:00" : gxsj);
        for (int i = 0; i < LATEST.length; i++) {
            JSONObject m = latest(c.getInt("KHBH"), LATEST[i][1]);
            double v = m == null ? 0 : m.getDouble(LATEST[i][1]);
            r.put(LATEST[i][0], i < 3 ? (Object) (int) Math.round(v) : (Object) v); // WAI, SYS, DIA are read as int
        }
        return r;
    }

    private static boolean hasAny(JSONArray have, String[] wanted) {
        for (String w : wanted) {
            for (int i = 0; i < have.length(); i++) {
                if (have.optString(i).equals(w.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inRange(String date, String from, String to) {
        return (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0);
    }

    private JSONObject tags(JSONObject me, Map<String, String> p) throws JSONException {
        if (p.containsKey("iKHBH")) {
            return ok().put("Value", new JSONArray(myCustomer(me, p.get("iKHBH")).getJSONArray("TAGS").toString()));
        }
        JSONArray value = new JSONArray();
        JSONArray all = state.getJSONArray("tags");
        for (int i = 0; i < all.length(); i++) {
            value.put(new JSONObject().put("Key1", all.getString(i)));
        }
        // For clients that cache it: the catalogue's UpdateKey; sent back unchanged as sUpdateKey, it gets 4001.
        String key = Integer.toHexString(value.toString().hashCode());
        if (key.equals(p.get("sUpdateKey"))) {
            return ok().put("ErrCode", 4001).put("UpdateKey", key);
        }
        return ok().put("Value", value).put("UpdateKey", key);
    }

    private JSONObject setTags(JSONObject me, Map<String, String> p) throws JSONException {
        if ("true".equals(p.get("bDel"))) {
            String tag = p.getOrDefault("sTAG", "");
            for (String k : p.getOrDefault("aiKHBH", "").split(",")) {
                JSONArray have = myCustomer(me, k.trim()).getJSONArray("TAGS");
                for (int i = have.length() - 1; i >= 0; i--) {
                    if (have.getString(i).equals(tag)) {
                        have.remove(i);
                    }
                }
            }
            return ok();
        }
        JSONObject c = myCustomer(me, p.get("iKHBH"));
        JSONArray set = new JSONArray();
        JSONArray all = state.getJSONArray("tags");
        for (String t : p.getOrDefault("asTAG", "").split(",")) {
            t = t.trim();
            if (!t.isEmpty() && !set.toString().contains("\"" + t + "\"")) {
                set.put(t);
                if (!all.toString().contains("\"" + t + "\"")) {
                    all.put(t);
                }
            }
        }
        c.put("TAGS", set);
        return ok();
    }

    private JSONObject healthData(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject subjects = state.getJSONObject("subjects");
        if ("true".equals(p.get("bAllSubjects"))) {
            JSONObject value = new JSONObject();
            for (String type : new String[]{"一般检查", "物理检查", "常规检查", "生化检查"}) {
                value.put(type, new JSONArray(names(subjects.getJSONObject(type))));
            }
            return ok().put("Value", value);
        }
        JSONObject c = myCustomer(me, p.get("iKHBH"));
        JSONArray items = items(p.get("sType"), p.get("sSubject"));
        JSONArray value = new JSONArray();
        boolean any = false;
        for (int i = 0; i < items.length(); i++) {
            JSONArray it = items.getJSONArray(i);
            JSONObject item = new JSONObject().put("Name", it.getString(1)).put("Key", it.getString(0)).put("Unit", it.getString(2));
            JSONObject m = latest(c.getInt("KHBH"), it.getString(0));
            if (m != null) {
                item.put("Value", m.get(it.getString(0))).put("Time", m.getString("Time"));
                any = true;
            }
            value.put(item);
        }
        if (!any) {
            throw new Refusal(1005, "暂无" + p.get("sSubject") + "数据");
        }
        return ok().put("Value", value);
    }

    private JSONArray items(String type, String subject) throws JSONException {
        JSONObject t = state.getJSONObject("subjects").optJSONObject(type == null ? "" : type);
        JSONArray items = t == null || subject == null ? null : t.optJSONArray(subject);
        if (items == null) {
            throw new Refusal(1001, "没有该检查项目：" + type + "/" + subject);
        }
        return items;
    }

    private JSONObject history(JSONObject me, Map<String, String> p) throws JSONException, ParseException {
        JSONObject c = myCustomer(me, p.get("iKHBH"));
        String key = p.getOrDefault("sKey", "");
        items(p.get("sType"), p.get("sSubject"));
        int days = "21".equals(p.get("iSJFW")) ? 30 : "31".equals(p.get("iSJFW")) ? 365 : 7;
        JSONObject last = latest(c.getInt("KHBH"), key);
        // the period ends on the day of the newest reading of this item (today when there is none)
        Calendar cal = Calendar.getInstance();
        if (last != null) {
            cal.setTime(fmt("yyyy-MM-dd").parse(last.getString("Time").substring(0, 10)));
        }
        String end = fmt("yyyy-MM-dd").format(cal.getTime());
        cal.add(Calendar.DAY_OF_MONTH, 1 - days);
        String start = fmt("yyyy-MM-dd").format(cal.getTime());
        long t0 = fmt("yyyy-MM-dd").parse(start).getTime();
        JSONArray x = new JSONArray();
        JSONArray y = new JSONArray();
        for (JSONObject m : readings(c.getInt("KHBH"))) {
            if (m.has(key) && inRange(m.getString("Time").substring(0, 10), start, end)) {
                x.put(Math.round((fmt("yyyy-MM-dd HH:mm:ss").parse(m.getString("Time")).getTime() - t0) / 864.0) / 100000.0);
                y.put(m.getDouble(key));
            }
        }
        // DataHistoryAty reads KSSJ/JSSJ beside Value; ServerMethodsTest reads them inside Value
        return ok().put("KSSJ", start).put("JSSJ", end)
                .put("Value", new JSONObject().put("X", x).put("Y", y).put("KSSJ", start).put("JSSJ", end));
    }

    /** One of my customer's rows in a table, newest first by the given field. */
    private List<JSONObject> ofCustomer(JSONObject me, Map<String, String> p, String table, String newest) throws JSONException {
        int khbh = myCustomer(me, p.get("iKHBH")).getInt("KHBH");
        List<JSONObject> rows = filter(table, r -> r.optInt("KHBH") == khbh);
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString(newest)).reversed());
        return rows;
    }

    private JSONObject reports(JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = ofCustomer(me, p, "reports", "BGRQ");
        JSONArray value = new JSONArray();
        for (JSONObject r : page(rows, p)) {
            value.put(new JSONObject(r, new String[]{"TJID", "BGMC", "BGRQ", "BGLY"}));
        }
        return ok().put("RowCount", rows.size()).put("Value", value);
    }

    // ---- visits ----

    private JSONObject latestPlan(int khbh) {
        JSONObject last = null;
        for (JSONObject v : filter("visits", v -> v.optInt("KHBH") == khbh)) {
            if (last == null || v.optString("JHKS").compareTo(last.optString("JHKS")) > 0) {
                last = v;
            }
        }
        return last;
    }

    private JSONObject advice(JSONObject plan) {
        return first("advice", a -> a.optInt("KHBH") == plan.optInt("KHBH") && a.optString("JHKS").equals(plan.optString("JHKS")));
    }

    private boolean overdue(JSONObject plan) {
        return advice(plan) == null && plan.optString("JHJS").compareTo(day(0)) < 0;
    }

    private JSONObject visits(JSONObject me, Map<String, String> p) throws JSONException {
        String xkbz = p.get("bXKBZ");
        String timeout = p.get("bOnlyTimeout");
        String query = p.get("sQuery");
        List<JSONObject> rows = new ArrayList<>();
        int out = 0;
        for (JSONObject c : filter("customers", c -> c.optInt("doctor") == me.optInt("id"))) {
            JSONObject plan = latestPlan(c.getInt("KHBH"));
            if (plan == null || xkbz != null && !xkbz.equals(String.valueOf(plan.getBoolean("XKBZ")))
                    || timeout != null && !timeout.equals(String.valueOf(overdue(plan)))
                    || query != null && !query.equals(c.getString("KHBH")) && !c.getString("KHXM").contains(query)) {
                continue;
            }
            out += overdue(plan) ? 1 : 0;
            rows.add(new JSONObject(c, new String[]{"KHBH", "KHXM", "KHXB", "CSRQ", "TZSJ1"}).put("XKBZ", plan.getBoolean("XKBZ"))
                    .put("GQBZ", overdue(plan)).put("JHKS", plan.getString("JHKS")).put("JHJS", plan.getString("JHJS")));
        }
        if (rows.isEmpty()) {
            throw new Refusal(2002, "没有符合条件的随访");
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("JHJS")));
        return ok().put("RowCount", rows.size()).put("OutCount", out).put("Value", new JSONArray(page(rows, p)));
    }

    private JSONObject visit(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject c = myCustomer(me, p.get("iKHBH"));
        JSONObject r = ok().put("Photo", "C0");
        for (String k : new String[]{"KHXM", "KHXB", "CSRQ", "TZSJ1"}) {
            r.put(k, c.get(k));
        }
        int[] counts = new int[4];
        for (JSONObject v : filter("visits", v -> v.optInt("KHBH") == c.optInt("KHBH"))) {
            JSONObject a = advice(v);
            boolean ended = v.getString("JHJS").compareTo(a == null ? day(0) : a.getString("HFSJ").substring(0, 10)) < 0;
            counts[(a == null ? 1 : 0) + (ended ? 2 : 0)]++;
        }
        r.put("DoCount", counts[0]).put("UnDoCount", counts[1]).put("DoExpCount", counts[2]).put("UnDoExpCount", counts[3]);
        JSONObject plan = latestPlan(c.getInt("KHBH"));
        if (plan != null) {
            r.put("JHKS", plan.getString("JHKS")).put("JHJS", plan.getString("JHJS"));
        }
        return r;
    }

    private JSONObject adviceList(JSONObject me, Map<String, String> p) throws JSONException {
        List<JSONObject> rows = ofCustomer(me, p, "advice", "HFSJ");
        JSONArray value = new JSONArray();
        for (JSONObject a : page(rows, p)) {
            JSONObject d = first("doctors", x -> x.optInt("id") == a.optInt("doctor"));
            value.put(new JSONObject(a, new String[]{"HFSJ", "HFJY", "JHKS"}).put("YHXM", d == null ? "" : d.getString("name")));
        }
        return ok().put("RowCount", rows.size()).put("Value", value);
    }

    private JSONObject saveAdvice(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject c = myCustomer(me, p.get("iKHBH"));
        JSONObject latest = latestPlan(c.getInt("KHBH"));
        String jhks = "null".equals(p.get("dtJHKS")) && latest != null ? latest.getString("JHKS") : p.getOrDefault("dtJHKS", "");
        if (first("visits", v -> v.optInt("KHBH") == c.optInt("KHBH") && v.optString("JHKS").equals(jhks)) == null) {
            throw new Refusal(1001, "没有该随访计划");
        }
        String text = p.getOrDefault("sHFJY", "");
        if (text.trim().isEmpty()) {
            throw new Refusal(1001, "随访建议不能为空");
        }
        state.getJSONArray("advice").put(new JSONObject().put("KHBH", c.getInt("KHBH")).put("JHKS", jhks).put("HFSJ", now())
                .put("doctor", me.getInt("id")).put("HFJY", text));
        return ok();
    }

    // ---- files and pages ----

    synchronized byte[] file(String store, String id) {
        if (id == null || uploads.containsKey(store + "/" + id)) {
            return id == null ? null : uploads.get(store + "/" + id);
        }
        try {
            String name = store.equals("package") ? (id.equals(state.getJSONObject("update").getString("file")) ? id : null)
                    : state.getJSONObject("files").getJSONObject(store).optString(id, null);
            return name == null ? null : Files.readAllBytes(new File(dir, "files/" + name).toPath());
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    synchronized JSONObject upload(String store, String fileName, byte[] data, String guid) {
        try {
            String id = store.equals("bodycheck") || !fileName.contains(".") ? fileName : fileName.substring(0, fileName.lastIndexOf('.'));
            if (store.equals("photo")) {
                auth(guid).put("photo", id);
            }
            uploads.put(store + "/" + id, data);
            return ok().put("Value", id);
        } catch (Refusal e) {
            return fail(e.code, e.getMessage());
        } catch (JSONException e) {
            return fail(1001, e.getMessage());
        }
    }

    synchronized String updateXml() {
        try {
            JSONObject u = state.getJSONObject("update");
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><files><file name=\"" + u.getString("name") + "\" ver=\"" + u.getString("ver")
                    + "\" desc=\"" + java.net.URLEncoder.encode(u.getString("desc"), "UTF-8") + "\" size=\"" + file("package", u.getString("file")).length
                    + "\" update=\"1\" url=\"" + root + "DOWN/" + u.getString("file") + "\"/></files>";
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String pageTitle(String path, String query) {
        if (path.equals("MT/reg.html")) {
            return "用户服务协议";
        }
        String[] parts = query.split("/");
        JSONObject r = parts.length > 1 ? first("reports", x -> x.optString("TJID").equals(parts[1])) : null;
        return r == null ? "健康管理" : r.optString("BGMC");
    }

    synchronized String lastCode(String mobile) {
        return mobile == null ? null : sentCodes.get(mobile);
    }

    // ---- helpers ----

    private JSONObject auth(String guid) {
        Object[] s = guid == null ? null : sessions.get(guid);
        if (s == null || (Long) s[1] < System.currentTimeMillis()) {
            sessions.remove(guid);
            throw new Refusal(1003, "登录已失效，请重新登录");
        }
        return (JSONObject) s[0];
    }

    private JSONObject doctor(String userOrMobile) {
        return userOrMobile == null || userOrMobile.isEmpty() ? null
                : first("doctors", d -> userOrMobile.equals(d.optString("user")) || userOrMobile.equals(d.optString("mobileno")));
    }

    private JSONObject myCustomer(JSONObject me, String khbh) {
        JSONObject c = first("customers", x -> x.optString("KHBH").equals(khbh) && x.optInt("doctor") == me.optInt("id"));
        if (c == null) {
            throw new Refusal(2002, "没有该客户");
        }
        return c;
    }

    private JSONObject customer(int khbh) {
        return first("customers", x -> x.optInt("KHBH") == khbh);
    }

    private JSONObject myPlan(JSONObject me, int pid) {
        return first("plans", pl -> pl.optInt("PID") == pid && pl.optInt("doctor") == me.optInt("id"));
    }

    private void sendCode(String mobile) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        sentCodes.put(mobile, code);
        StandInServer.log("SMS to " + mobile + ": verification code " + code);
    }

    private void checkCode(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(codes.get(mobile))) {
            throw new Refusal(1004, "验证码错误");
        }
        codes.remove(mobile);
    }

    private String org(String key) {
        return state.optJSONObject("org").optString(key);
    }

    /** A customer's readings, oldest first. */
    private List<JSONObject> readings(int khbh) {
        List<JSONObject> rows = filter("readings", m -> m.optInt("KHBH") == khbh);
        rows.sort(Comparator.comparing((JSONObject m) -> m.optString("Time")));
        return rows;
    }

    private JSONObject latest(int khbh, String key) {
        JSONObject last = null;
        for (JSONObject m : readings(khbh)) {
            last = m.has(key) ? m : last;
        }
        return last;
    }

    private List<JSONObject> list(String name) {
        return filter(name, x -> true);
    }

    private List<JSONObject> filter(String name, Predicate<JSONObject> test) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray a = state.optJSONArray(name);
        for (int i = 0; i < a.length(); i++) {
            if (test.test(a.optJSONObject(i))) {
                rows.add(a.optJSONObject(i));
            }
        }
        return rows;
    }

    private JSONObject first(String name, Predicate<JSONObject> test) {
        List<JSONObject> rows = filter(name, test);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** startRowIndex / maximumRows paging; without maximumRows every row from startRowIndex. */
    private static List<JSONObject> page(List<JSONObject> rows, Map<String, String> p) {
        int from = Math.min(rows.size(), Integer.parseInt(p.getOrDefault("startRowIndex", "0")));
        String max = p.get("maximumRows");
        int to = max == null ? rows.size() : Math.min(rows.size(), from + Integer.parseInt(max));
        return rows.subList(from, to);
    }

    private static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        return names;
    }

    private static int age(String birth) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - Integer.parseInt(birth.substring(0, 4));
        return birth.substring(5, 10).compareTo(fmt("MM-dd").format(now.getTime())) > 0 ? age - 1 : age;
    }

    static String sha1(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat fmt(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT);
    }

    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return fmt("yyyy-MM-dd").format(cal.getTime());
    }

    private static String now() {
        return fmt("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
