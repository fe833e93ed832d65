/*
 * Two-way messaging between page script and Java. After each page load, an injected script defines
 * the page-side bridge object. Its calls come in through the SFBridge interface, hop to the main
 * thread, and dispatch picks the named or default handler there. The handler's answer is evaluated
 * back into the page with the callback id, which releases the stored callback. dispatch reads
 * handlers on the main thread, so register handlers from there.
 */
package cn.lanroren.control.BridgeWebView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a JavaScript bridge. Once a page has loaded it has window.WebViewJavascriptBridge:
 * callHandler(name, data, callback) calls the handler registered under that name, send(data,
 * callback) the default handler (so does a name nobody registered); the handler's answer comes
 * back to the callback. A "WebViewJavascriptBridgeReady" event tells the page it is there.
 */
public class BridgeWebView extends WebView {
	/** The name under which the page's script reaches the Java side. */
	static final String JS_OBJECT = "SFBridge";
	/**
	 * A guard keeps a second injection from wiping pending callbacks. Callbacks wait in cbs under
	 * ids cb1, cb2 and so on. Non-string data goes as JSON text and null as an empty string. A
	 * call without a callback sends id '', so no answer returns.
	 */
	private static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
			+ "window.WebViewJavascriptBridge={"
			+ "callHandler:function(name,data,cb){var id='';if(cb){id='cb'+(++n);cbs[id]=cb;}"
			+ JS_OBJECT + ".send(name||'',data==null?'':(typeof data=='string'?data:JSON.stringify(data)),id);},"
			+ "send:function(data,cb){this.callHandler('',data,cb);},"
			+ "_answer:function(id,data){var cb=cbs[id];delete cbs[id];if(cb)cb(data);}};"
			+ "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
			+ "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private BridgeHandler defaultHandler;
	/** The page's calls and the answers are handled on the main thread. */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Object() {
			/** Called by the page's script, on the WebView's JavaScript thread. */
			@JavascriptInterface
			public void send(final String handlerName, final String data, final String callbackId) {
				// JavascriptInterface methods run off the main thread, so the call is posted to
				// the thread where the handlers and the WebView are used.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dispatch(handlerName, data, callbackId);
					}
				});
			}
		}, JS_OBJECT);
		// Pages are opened in this view; each one gets the bridge script once it has loaded.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished can fire more than once per page; the script's guard makes
				// repeated injection harmless.
				evaluateJavascript(BRIDGE_JS, null);
			}
		});
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		handlers.put(handlerName, handler);
	}

	public void setDefaultHandler(BridgeHandler handler) {
		defaultHandler = handler;
	}

	private void dispatch(String handlerName, String data, final String callbackId) {
		// send() passes the name '', which finds a handler only if one was registered under ''.
		BridgeHandler handler = handlers.get(handlerName);
		if (handler == null)
			handler = defaultHandler;
		// With no handler at all, the call is dropped and the page's callback stays waiting in
		// cbs.
		if (handler == null)
			return;
		handler.handler(data, new CallBackFunction() {
			@Override
			public void onCallBack(final String answer) {
				// No callback id: the page did not wait for an answer.
				if (callbackId == null || callbackId.isEmpty())
					return;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// JSONObject.quote turns both strings into valid JavaScript string
						// literals, with quotes and line breaks escaped.
						evaluateJavascript("WebViewJavascriptBridge._answer(" + JSONObject.quote(callbackId)
								+ "," + JSONObject.quote(answer) + ")", null);
					}
				});
			}
		});
	}
}
