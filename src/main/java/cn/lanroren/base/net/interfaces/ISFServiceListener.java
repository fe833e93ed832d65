/*
 * Result callback run on the calling thread; onSuccess also carries a cache id and a remark.
 */
package cn.lanroren.base.net.interfaces;

/**
 * @Description:服务执行结果回调接口(调用线程)
 */
public interface ISFServiceListener {
	void onSuccess(String cacheId, Object data, String remark);
	void onFailure(int errorCode, String message);
}
