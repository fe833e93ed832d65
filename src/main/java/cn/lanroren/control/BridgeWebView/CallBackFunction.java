/*
 * May be called on any thread; BridgeWebView posts the answer to the main thread.
 */
package cn.lanroren.control.BridgeWebView;

/**
 * Sends a handler's answer back to the page's callback.
 */
public interface CallBackFunction {
	void onCallBack(String data);
}
