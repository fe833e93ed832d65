/*
 * Implemented once per handler name; dispatch calls it on the main thread.
 */
package cn.lanroren.control.BridgeWebView;

/**
 * Answers a page's call: data is what the page sent, function carries the answer back to it.
 */
public interface BridgeHandler {
	void handler(String data, CallBackFunction function);
}
