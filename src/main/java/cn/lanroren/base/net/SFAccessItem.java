/*
 * Adapts an ISFService to Runnable so the request queue can run it on a pool thread. The
 * constructor pushes context, request data, cache flag, URL, method name and listener into the
 * service; run simply calls execute. setCacheId and setRemark forward extra settings, and
 * SFAccessQueue calls them before enqueueing the item.
 */
package cn.lanroren.base.net;

import android.content.Context;

import cn.lanroren.base.net.interfaces.ISFService;
import cn.lanroren.base.net.interfaces.ISFServiceListener;

public class SFAccessItem implements Runnable {

    private ISFService service = null;
    public SFAccessItem(Context context, ISFService service, String url, Object requestData,
                        boolean useCache, String methodName, ISFServiceListener listener) {
        this.service = service;
        this.service.setContext(context);
        this.service.setRequestData(requestData);
        this.service.setUseCache(useCache);
        this.service.setUrl(url);
        this.service.setMethod(methodName);
        this.service.setListener(listener);
    }

    @Override
    public void run() {
        this.service.execute();
    }

    public void setCacheId(String cacheId){
        this.service.setCacheId(cacheId);
    }

    public void setRemark(String remark) {
        this.service.setRemark(remark);
    }
}
