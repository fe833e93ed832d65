/*
 * Describes a configurable remote call: callers set its target, payload, caching choice and result
 * listener through setters, then call execute to run it.
 */
package cn.lanroren.base.net.interfaces;

import android.content.Context;

/**
 * @Description:服务访问接口
 */
public interface ISFService {
	void setContext(Context context);
	void setUrl(String url);
	void setMethod(String method);
	void setRequestData(Object inputData);
	void setUseCache(boolean isUse);
	void setListener(ISFServiceListener listener);
	void setCacheId(String cacheId);
	void setRemark(String remark);
	void execute();
}
