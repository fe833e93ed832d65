/*
 * Echoes the input: the page's callback receives exactly the data string it sent, so an object
 * arrives as its JSON text.
 */
package cn.lanroren.control.BridgeWebView;

/**
 * Takes the messages that name no registered handler: it answers with the data it got, so the
 * page's callback still runs.
 */
public class DefaultHandler implements BridgeHandler {

	@Override
	public void handler(String data, CallBackFunction function) {
		function.onCallBack(data);
	}
}
