/*
 * Main-thread result callback: onSuccess with the payload, or onFailure with a code and message.
 */
package cn.lanroren.base.net.interfaces;

/**
 * @Description:数据回调接口(主线程)
 * onSuccess 收到 JSONObject、JSONArray、Bitmap 或文件路径等
 */
public interface ISFDataListener<M> {
	void onSuccess(Object data);
	void onFailure(int errorCode, String message);
}
