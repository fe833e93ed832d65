/*
 * Checks that each failure path of SFAccessQueue ends in onFailure with the expected ErrorCode and
 * Constant message. The paths are no network, an unreachable host, a SOAP fault, a missing file,
 * and a reply of the wrong shape. serve is a one-shot socket server that sends a hand-written HTTP
 * answer, such as a cut chunked body, and records the request head. With it the tests check both
 * the reported error and how the client made its connection.
 */
package cn.lanroren.base.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.http.image.SFGetImageListener;
import cn.lanroren.base.net.http.image.SFGetImageService;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.soap.SFEntityListener;
import cn.lanroren.base.net.soap.SFJsonListener;
import cn.lanroren.base.util.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Job 4: no network, server down, answers the listeners can't use: the ErrorCode and message named. */
public class ErrorPathTest extends ServerTest {
    /**
     * A request the server answers with a version object, used wherever any valid call is needed.
     */
    static final String CHECK = "method=2350&iAppID=19&sSys=Android";

    /**
     * r.get() waits for either callback. If onSuccess came instead, code stays null and the first
     * assertion fails.
     */
    static void assertFailure(ErrorCode code, String message, Reply r) throws Exception {
        r.get();
        assertEquals(Integer.valueOf(code.getValue()), r.code);
        assertEquals(message, r.message);
    }

    @Test
    public void noNetwork() throws Exception {
        // offline() covers all three calls below, and each path (JSON, photo, upload) has to
        // report OFF_NET by itself.
        offline();
        Reply json = new Reply();
        SFAccessQueue.getInstance().setOnJsonCall(context, CHECK, "", true, true, json);
        assertFailure(ErrorCode.OFF_NET, Constant.MESSAGE_OFF_NET, json);
        Reply photo = new Reply();
        SFAccessQueue.getInstance().setOnGetPhoto(context, "C0", "png", true, true, photo);
        assertFailure(ErrorCode.OFF_NET, Constant.MESSAGE_OFF_NET, photo);
        Reply upload = new Reply();
        SFAccessQueue.getInstance().setOnSaveImage(context, "guid=x&ext=png", true, true, new byte[]{1}, upload);
        assertFailure(ErrorCode.OFF_NET, Constant.MESSAGE_OFF_NET, upload);
    }

    @Test
    public void serverDownOrRefusing() throws Exception {
        Reply down = new Reply();
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, "http://127.0.0.1:9/public/sfai.asmx", CHECK, "", "WebCall", down);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, down);
        Reply httpDown = new Reply();
        SFAccessQueue.getInstance().setOnJsonHttpCallWithUrl(context, "http://127.0.0.1:9/x", CHECK, "GET", "", httpDown);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, httpDown);
        // a SOAP fault (unknown operation) and a 404 file are network errors too
        Reply fault = new Reply();
        // An unknown SOAP operation on the real service comes back as a fault.
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, Constant.SERVICE_URL, CHECK, "", "NoSuchCall", fault);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, fault);
        Reply missing = new Reply();
        // The server has no file for the id "NONE".
        SFAccessQueue.getInstance().setOnGetPhoto(context, "NONE", "png", true, true, missing);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, missing);
    }

    @Test
    public void answersOfTheWrongShape() throws Exception {
        // a Result reply where MsgCode is expected
        Reply noMsgCode = new Reply();
        // SERVICE_URL answers in the Result form, but setOnJsonCallWithUrl expects MsgCode.
        // Well-formed JSON of the other shape is therefore ERROR_FORMAT, not ERROR_NET.
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, Constant.SERVICE_URL, CHECK, "", "WebCall", noMsgCode);
        assertFailure(ErrorCode.ERROR_FORMAT, Constant.MESSAGE_ERROR_FORMAT, noMsgCode);
        // a file that is no image is "no data"
        Reply pdf = new Reply();
        // The body-check download is decoded as an image, and a PDF decodes to nothing, which
        // gives ERRPR_NOT_DATA.
        SFAccessQueue.getInstance().setOnGetBodyCheck(context, "image", "g", "R1001.pdf", true, true, pdf);
        assertFailure(ErrorCode.ERRPR_NOT_DATA, Constant.MESSAGE_ERROR_NOTDATA, pdf);
    }

    /** A one-shot server on 127.0.0.1 that writes raw and closes; request gets the request's head. */
    static String serve(String raw, StringBuilder request) throws IOException {
        // Port 0 picks a free port, with a backlog of 1, bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(20000); // gives up when no request comes
        new Thread(() -> {
            // Try-with-resources closes both sockets right after raw is written, so the client
            // sees the stream end exactly where raw ends.
            try (ServerSocket s = server; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                // Reads header lines up to the blank line, which keeps only the request head; a
                // request body is never read.
                for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                    request.append(line).append('\n');
                }
                c.getOutputStream().write(raw.getBytes("UTF-8"));
            } catch (IOException e) {
            }
        }).start();
        // The returned URL is the one the client is given in full.
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /**
     * Announces a chunk of 0x10 = 16 bytes and sends exactly those 16 characters,
     * {"Result":true,". No chunk terminator and no final 0-size chunk follow, so the body is cut
     * off when the socket closes.
     */
    static final String CUT = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n{\"Result\":true,\"";

    /** fastjson entity whose field can't take the reply's text */
    public static class Count {
        /**
         * n is an int, but the reply below gives "many", so mapping the entity fails.
         */
        public int n;
    }

    @Test
    public void cutOrForeignBodiesAreFailures() throws Exception {
        Reply cut = new Reply();
        // The cut body fails while reading, so it is ERROR_NET. The complete 5-byte body "error"
        // below is read fully but is not JSON, so it is ERROR_FORMAT.
        SFAccessQueue.getInstance().setOnJsonHttpCallWithUrl(context, serve(CUT, new StringBuilder()), CHECK, "GET", "", cut);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, cut);
        Reply page = new Reply();
        SFAccessQueue.getInstance().setOnJsonHttpCallWithUrl(context,
                serve("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nerror", new StringBuilder()), CHECK, "GET", "", page);
        assertFailure(ErrorCode.ERROR_FORMAT, Constant.MESSAGE_ERROR_FORMAT, page);
        Reply soapPage = new Reply();
        // Calls the listeners directly with a body, without any network, to check their parsing of
        // an HTML page and of a mismatched entity.
        new SFJsonListener<Object>(context, soapPage).onSuccess("", "<html>error</html>", "");
        assertFailure(ErrorCode.ERROR_FORMAT, Constant.MESSAGE_ERROR_FORMAT, soapPage);
        Reply entity = new Reply();
        new SFEntityListener(Count.class, entity).onSuccess("", "{\"Result\":true,\"n\":\"many\"}", "");
        assertFailure(ErrorCode.ERROR_FORMAT, Constant.MESSAGE_ERROR_FORMAT, entity);
        // a body-check name without a dot still gets an answer
        Reply noDot = new Reply();
        // Only the presence of some failure code is asserted; which code it is is left open.
        SFAccessQueue.getInstance().setOnGetBodyCheck(context, "image", "g", "R1001", true, true, noDot);
        assertNotNull(noDot.get().code);
    }

    @Test
    public void downloadsUseTheConfiguredConnectionAndKeepNoPartialFile() throws Exception {
        StringBuilder request = new StringBuilder();
        String dir = context.getCacheDir() + "/Report/";
        Reply file = new Reply();
        SFAccessQueue.getInstance().setOnGetFile(context, dir, "cut.pdf", serve(CUT, request), true, true, file);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, file);
        // A download that fails partway must leave no partial file behind.
        assertFalse(new File(dir, "cut.pdf").exists());
        // The recorded head shows the download sent GET with the Charset header, as the other
        // calls do.
        assertTrue(request.toString(), request.toString().startsWith("GET ") && request.toString().contains("Charset: utf-8"));

        StringBuilder imageRequest = new StringBuilder();
        // The image service is set up by its setters and started with execute, then given the same
        // cut answer, so it must fail and send the same request head.
        SFGetImageService image = new SFGetImageService();
        image.setContext(context);
        image.setUrl(serve(CUT, imageRequest));
        image.setRequestData("id=P1");
        Reply img = new Reply();
        image.setListener(new SFGetImageListener(context, (ISFDataListener) img));
        image.execute();
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, img);
        assertTrue(imageRequest.toString(), imageRequest.toString().startsWith("GET ") && imageRequest.toString().contains("Charset: utf-8"));
    }
}
