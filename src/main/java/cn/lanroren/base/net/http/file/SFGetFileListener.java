/*
 * Hands a service result from any thread to an ISFDataListener on the main thread. Each callback
 * is posted to a main-looper Handler. onSuccess passes on only data and drops cacheId and remark.
 */
package cn.lanroren.base.net.http.file;

import android.os.Handler;
import android.os.Looper;

import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;

/**
 * 文件下载结果回调,在主线程把保存的文件路径交给数据监听器
 */
public class SFGetFileListener implements ISFServiceListener {

	private ISFDataListener listener;
	/**
	 * Bound to the main looper, so this listener can be constructed on any thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	public SFGetFileListener(ISFDataListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFailure(final int errorCode, final String message) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onFailure(errorCode, message);
			}
		});
	}

	@Override
	public void onSuccess(String cacheId, final Object data, String remark) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.onSuccess(data);
			}
		});
	}
}
