package cn.lanroren.base.net;

import static org.junit.Assert.assertEquals;

import cn.lanroren.base.ServerTest;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.util.Constant;

import org.junit.Test;

/** Job 4: no network, server down, answers the listeners can't use: the ErrorCode and message named. */
public class ErrorPathTest extends ServerTest {
    static final String CHECK = "method=2350&iAppID=19&sSys=Android";

    static void assertFailure(ErrorCode code, String message, Reply r) throws Exception {
        r.get();
        assertEquals(Integer.valueOf(code.getValue()), r.code);
        assertEquals(message, r.message);
    }

    @Test
    public void noNetwork() throws Exception {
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
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, Constant.SERVICE_URL, CHECK, "", "NoSuchCall", fault);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, fault);
        Reply missing = new Reply();
        SFAccessQueue.getInstance().setOnGetPhoto(context, "NONE", "png", true, true, missing);
        assertFailure(ErrorCode.ERROR_NET, Constant.MESSAGE_ERROR_NET, missing);
    }

    @Test
    public void answersOfTheWrongShape() throws Exception {
        // a Result reply where MsgCode is expected
        Reply noMsgCode = new Reply();
        SFAccessQueue.getInstance().setOnJsonCallWithUrl(context, Constant.SERVICE_URL, CHECK, "", "WebCall", noMsgCode);
        assertFailure(ErrorCode.ERROR_FORMAT, Constant.MESSAGE_ERROR_FORMAT, noMsgCode);
        // a file that is no image is "no data"
        Reply pdf = new Reply();
        SFAccessQueue.getInstance().setOnGetBodyCheck(context, "image", "g", "R1001.pdf", true, true, pdf);
        assertFailure(ErrorCode.ERRPR_NOT_DATA, Constant.MESSAGE_ERROR_NOTDATA, pdf);
    }
}
