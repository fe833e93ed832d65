// Stand-in for the app's server (the real back end cannot be had): a small HTTP server on
// 127.0.0.1 for the tests. It answers the SOAP endpoint public/sfai.asmx, the photo, media and
// body-check file endpoints, the update package, the web pages, and two test hooks
// (__reset, __sms). The numbered methods and the state live in Methods.
package cn.lanroren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    public static final String ROOT_PROPERTY = "cn.lanroren.webroot";

    private static final Pattern BODY_OP = Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)");
    private static final Pattern SPARAM = Pattern.compile("<(?:[\\w.-]+:)?sParam\\b[^>]*?(?:/>|>(.*?)</(?:[\\w.-]+:)?sParam>)", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|amp|quot|apos);");

    private static Methods methods;

    private StandInServer() {
    }

    /** Starts the server once per JVM and returns its root, e.g. "http://127.0.0.1:PORT/". */
    public static String start() {
        // The system properties are shared by every class loader (Robolectric sandboxes).
        synchronized (System.getProperties()) {
            String root = System.getProperty(ROOT_PROPERTY);
            if (root != null) {
                return root;
            }
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
                methods = new Methods(root);
                server.createContext("/", StandInServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
            System.setProperty(ROOT_PROPERTY, root);
            log("listening on " + root);
            return root;
        }
    }

    /** Puts the server's state back to the seed. */
    public static void reset() {
        request("POST", "__reset");
    }

    /** The last verification code the server "sent by SMS" to this mobile, or null. */
    public static String lastCode(String mobile) {
        try {
            return request("GET", "__sms?mobile=" + URLEncoder.encode(mobile, "UTF-8"));
        } catch (IOException e) {
            return null;
        }
    }

    private static String request(String method, String path) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(start() + path).openConnection();
            conn.setRequestMethod(method);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server not reachable", e);
        }
    }

    static void log(String text) {
        System.out.println("[stand-in server] " + text);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> q = parseQuery(query == null ? "" : query, true);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            byte[] body = readAll(ex.getRequestBody());
            switch (path) {
                case "public/sfai.asmx":
                    soap(ex, new String(body, StandardCharsets.UTF_8), false);
                    break;
                case "public/msg.asmx":
                    soap(ex, new String(body, StandardCharsets.UTF_8), true);
                    break;
                case "public/sfai.ashx":
                    // Plain HTTP JSON form of the same methods: GET ?<sParam>, or POST the sParam text.
                    send(ex, 200, "application/json; charset=utf-8",
                            methods.call(post ? new String(body, StandardCharsets.UTF_8) : query == null ? "" : query).toString());
                    break;
                case "public/SFAIPhoto.aspx":
                case "public/SFAIMedia.aspx":
                case "report/PExamUp.ashx":
                    String store = path.startsWith("report") ? "bodycheck" : path.contains("Photo") ? "photo" : "media";
                    if (post) {
                        upload(ex, store, body);
                    } else {
                        String id = "bodycheck".equals(store) ? q.get("sFile") : q.get("id");
                        sendFile(ex, methods.file(store, id));
                    }
                    break;
                case "DOWN/CheckNew.aspx":
                    send(ex, 200, "text/xml; charset=utf-8", methods.updateXml());
                    break;
                case "MT/reg.html":
                case "m/appgate.html":
                    String title = methods.pageTitle(path, query == null ? "" : URLDecoder.decode(query, "UTF-8"));
                    send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                            + xml(title) + "</title></head><body><h3>" + xml(title) + "</h3></body></html>");
                    break;
                case "__reset":
                    methods.reset();
                    send(ex, 200, "text/plain; charset=utf-8", "ok");
                    break;
                case "__im":
                    // what the server pushed to an IM group (queue screen messages) since the last fetch
                    send(ex, 200, "application/json; charset=utf-8", methods.takePushes(q.get("group")).toString());
                    break;
                case "__sms":
                    String code = methods.lastCode(q.get("mobile"));
                    send(ex, code == null ? 404 : 200, "text/plain; charset=utf-8", code == null ? "" : code);
                    break;
                default:
                    if (path.startsWith("DOWN/")) {
                        sendFile(ex, methods.file("package", path.substring(5)));
                    } else {
                        send(ex, 404, "text/plain; charset=utf-8", "not found");
                    }
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** SOAP 1.1: the body element's local name is the operation, its one string property sParam the request. */
    private static void soap(HttpExchange ex, String envelope, boolean msgReply) throws IOException, JSONException {
        Matcher op = BODY_OP.matcher(envelope);
        Matcher param = SPARAM.matcher(envelope);
        String name = op.find() ? op.group(1) : "";
        if (!name.equals("WebCall") && !name.equals("WebCallAsync") && !name.equals("Consulting") || !param.find()) {
            send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + "Unknown operation or missing sParam: " + xml(name) + "</faultstring></soap:Fault>"));
            return;
        }
        Object reply = methods.call(unescape(param.group(1) == null ? "" : param.group(1)));
        if (msgReply) {
            // The other web services answer MsgCode (0 = failure) and MsgContent instead of Result.
            JSONArray all = reply instanceof JSONArray ? (JSONArray) reply : new JSONArray().put(reply);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.optJSONObject(i);
                o.put("MsgCode", o.optBoolean("Result") ? 1 : 0);
                o.put("MsgContent", o.optString("Message", "成功"));
            }
        }
        send(ex, 200, "text/xml; charset=utf-8", envelope("<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>"
                + xml(reply.toString()) + "</" + name + "Result></" + name + "Response>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /** multipart/form-data with one file part; the file name (without extension) is the new id. */
    private static void upload(HttpExchange ex, String store, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
        JSONObject reply;
        if (b < 0 || !m.find()) {
            reply = Methods.fail(1001, "上传的数据格式错误");
        } else {
            String boundary = "--" + type.substring(b + 9).trim();
            int start = text.indexOf("\r\n\r\n", m.end()) + 4;
            int end = text.indexOf("\r\n" + boundary, start);
            byte[] data = new byte[Math.max(0, end - start)];
            System.arraycopy(body, start, data, 0, data.length);
            reply = methods.upload(store, new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                    data, ex.getRequestHeaders().getFirst("guid"));
        }
        send(ex, 200, "text/plain; charset=utf-8", reply.toString());
    }

    private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "no such file");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** name=value pairs split on '&', each at its first '='; empty segments skipped. */
    static Map<String, String> parseQuery(String text, boolean decode) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String part : text.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            if (decode) {
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (IOException | IllegalArgumentException e) {
                    // keep the raw text
                }
            }
            map.put(name, value);
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
    }

    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&" : e.equals("quot") ? "\"" : e.equals("apos") ? "'"
                    : new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
