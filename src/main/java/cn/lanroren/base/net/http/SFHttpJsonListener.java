/*
 * Turns raw service results into JSON for an ISFDataListener. Each ISFServiceListener callback is
 * posted to the main looper. There, a success payload's text is parsed into a JSONObject or
 * JSONArray, and a failure is passed on unchanged. Null payloads, unparseable text and other
 * shapes become onFailure calls with ERROR_EMPTY or ERROR_FORMAT.
 */
package cn.lanroren.base.net.http;

import android.os.Handler;
import android.os.Looper;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.SFStringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现对远程服务器返回数据的分析解析
 */
public class SFHttpJsonListener<M> implements ISFServiceListener{

	/**
	 * Set once in the constructor; every call on it runs on the main thread.
	 */
	private ISFDataListener<M> listener;

	/**
	 * 构造方法，初始化的时候传入数据回调接口，执行完后回调到上一层
	 * 
	 * @param listener
	 */
	public SFHttpJsonListener(ISFDataListener<M> listener) {
		this.listener = listener;
	}

	// 在主线程内容运行的handler
	Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onFailure(final int code, final String message) {
		// 服务没成功执行，返回错误信息
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				listener.onFailure(code, message);
			}
		});
	}

	@Override
	public void onSuccess(String cacheId, final Object data, String remark) {
		// cacheId and remark are ignored; only data is used. Its toString() text is classified and
		// parsed inside the posted task, so parsing also runs on the main thread.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// A null payload is reported as ERROR_EMPTY without any parsing.
				if(data != null){
					try {
						// Only a JSON object or array string reaches onSuccess; any other string
						// is a format error.
						if (SFStringUtil.getJSONType(data.toString()) == SFStringUtil.JSON_TYPE.JSON_TYPE_OBJECT) {
							JSONObject object = new JSONObject(data.toString());
							listener.onSuccess(object);
						}else if(SFStringUtil.getJSONType(data.toString()) == SFStringUtil.JSON_TYPE.JSON_TYPE_ARRAY){
							JSONArray array = new JSONArray(data.toString());
							listener.onSuccess(array);
						}else{
							listener.onFailure(ErrorCode.ERROR_FORMAT.getValue(),"服务器返回的数据格式错误");
						}
					} catch (JSONException e) {
						// Text classed as object or array that the org.json parser then rejects
						// ends here, with the same format error as an unknown shape.
						listener.onFailure(ErrorCode.ERROR_FORMAT.getValue(),"服务器返回的数据格式错误");
					}
				}else{
					listener.onFailure(ErrorCode.ERROR_EMPTY.getValue(), "未访问到任何信息");
				}
			}
		});

	}
}
