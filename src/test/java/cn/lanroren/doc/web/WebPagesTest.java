/*
 * Opens each web screen under Robolectric with a page address as its url extra, then checks that
 * the screen loads that address and answers the page's script. The bridge test reaches
 * BridgeWebViewAty's injected SFBridge object by reflection. Its getGUID call must come back
 * through WebViewJavascriptBridge._answer with the guid stored beforehand in preferences, and its
 * finish call must close the screen. The dialog test raises a JS alert and a confirm through each
 * screen's WebChromeClient and checks that the app's dialog shows the text, ignores back, and
 * answers true on the positive button. The sfmt exit command must finish WebViewAty.
 */
package cn.lanroren.doc.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import cn.lanroren.doc.R;
import cn.lanroren.doc.Screens;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.util.ShareUtil;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 6: the web pages (WebViewAty, BridgeWebViewAty). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends Screens {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String url = Constant.WebRoot + "/m/appgate.html?tbtjbg/1/1";

    private <T extends BaseAty> T page(Class<T> cls) {
        return open(cls, new Intent(app, cls).putExtra("url", url));
    }

    @Test
    public void bridgeAnswersTheGuidAndFinishClosesTheScreen() throws Exception {
        // Stored before the screen opens, so the bridge's getGUID answer below can be G1.
        new ShareUtil(app, "SFDoc").setStringValue("guid", "G1");
        BridgeWebViewAty screen = page(BridgeWebViewAty.class);
        ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.webView));
        assertEquals(url, web.getLastLoadedUrl());
        // the page's script calls the bridge object the view put into it
        Object bridge = web.getJavascriptInterface("SFBridge");
        Method send = bridge.getClass().getMethod("send", String.class, String.class, String.class);
        // Lets invoke work even when the bridge's class is not public.
        send.setAccessible(true);
        send.invoke(bridge, "getGUID", "", "cb1");
        // waitFor polls, so an answer the page gets later still counts; the exact text ties the
        // callback id cb1 to the stored guid.
        waitFor(() -> "WebViewJavascriptBridge._answer(\"cb1\",\"G1\")".equals(web.getLastEvaluatedJavascript()));
        send.invoke(bridge, "finish", "", "");
        waitFor(screen::isFinishing);
    }

    @Test
    public void jsAlertAndConfirmShowTheAppsDialogAndAnswerThePage() {
        WebViewAty plain = page(WebViewAty.class);
        WebView web = plain.findViewById(R.id.webMain);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(answer(web, true));
        // The exit command goes straight to the WebViewClient, as a link the page followed would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sfmt://?cmd=exit");
        assertTrue(plain.isFinishing());

        WebView bridged = page(BridgeWebViewAty.class).findViewById(R.id.webView);
        assertTrue(answer(bridged, true));
        // A confirm answered with OK must also give the page true.
        assertTrue(answer(bridged, false));
    }

    /** Raises a JS alert or confirm "Hi", checks the app's dialog shows it, presses OK; returns the page's answer. */
    private boolean answer(WebView web, boolean alert) {
        // A one-slot array lets the lambda record the result; null means the page has not been
        // answered yet.
        Boolean[] answer = new Boolean[1];
        JsResult result = new JsResult(r -> answer[0] = r.getResult());
        if (alert) {
            shadowOf(web).getWebChromeClient().onJsAlert(web, url, "Hi", result);
        } else {
            shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "Hi", result);
        }
        AlertDialog[] dialog = new AlertDialog[1];
        // Reads the latest dialog on each poll, so a dialog shown after the call is found once it
        // appears.
        waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing());
        assertEquals("Hi", shadowOf(dialog[0]).getMessage().toString());
        // back can't close it unanswered
        dialog[0].onBackPressed();
        assertTrue(dialog[0].isShowing());
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> answer[0] != null);
        // Cleared so the next call cannot pick up this dialog as the latest.
        ShadowAlertDialog.reset();
        return answer[0];
    }
}
