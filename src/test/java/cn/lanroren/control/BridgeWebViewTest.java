/*
 * Checks BridgeWebView's JavaScript bridge without a browser, through ShadowWebView, which exposes
 * the installed client, the last evaluated script and the added Java objects. The test fires a
 * page load, calls the SFBridge object's send as the page script would, then idles the main looper
 * and compares the answer script that was evaluated back.
 */
package cn.lanroren.control;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import cn.lanroren.control.BridgeWebView.BridgeHandler;
import cn.lanroren.control.BridgeWebView.BridgeWebView;
import cn.lanroren.control.BridgeWebView.CallBackFunction;
import cn.lanroren.control.BridgeWebView.DefaultHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeWebViewTest {

	@Test
	public void pageCallsReachHandlersAndAnswersComeBack() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BridgeWebView webView = new BridgeWebView(activity);
		webView.setDefaultHandler(new DefaultHandler());
		// Answers with "guid-" followed by the data, so the echoed text shows that this handler
		// ran.
		webView.registerHandler("getGUID", new BridgeHandler() {
			@Override
			public void handler(String data, CallBackFunction function) {
				function.onCallBack("guid-" + data);
			}
		});
		ShadowWebView shadow = shadowOf(webView);

		// The bridge installs its own client, which gives each loaded page the bridge script.
		shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/page.html");
		assertTrue(shadow.getLastEvaluatedJavascript().contains("window.WebViewJavascriptBridge={"));

		// The script's calls arrive at the Java object it names, as the page's callHandler makes them.
		Object entry = shadow.getJavascriptInterface("SFBridge");
		Method send = entry.getClass().getMethod("send", String.class, String.class, String.class);
		// The object's class need not be public, so setAccessible lets the reflective call
		// through.
		send.setAccessible(true);
		send.invoke(entry, "getGUID", "true", "cb1");
		// The answer is posted to the main looper, and idling it makes the script run before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		// The callback id cb1 and the handler's result come back as a JavaScript string call.
		assertEquals("WebViewJavascriptBridge._answer(\"cb1\",\"guid-true\")", shadow.getLastEvaluatedJavascript());

		// No handler name: the default handler takes it.
		send.invoke(entry, "", "{\"a\":1}", "cb2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("WebViewJavascriptBridge._answer(\"cb2\",\"{\\\"a\\\":1}\")", shadow.getLastEvaluatedJavascript());
	}
}
