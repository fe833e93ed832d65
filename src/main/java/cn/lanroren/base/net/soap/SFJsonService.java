/*
 * Runs a SOAP call through SFAccessClient on the calling thread and reports the result through an
 * ISFServiceListener. An optional local cache is keyed by the MD5 of the request text. Context,
 * url, method, request data and listener must be set before execute; setCacheId has no effect.
 * With caching on, an entry with a non-empty UpdateKey is revalidated by sending that key with the
 * request and passing the cached Data on as remark. An entry without a key is served until its
 * ExpTime passes. Exceptions raised inside execute become onFailure calls rather than propagating.
 */
package cn.lanroren.base.net.soap;

import android.content.Context;
import android.text.TextUtils;

import cn.lanroren.base.cache.db.SFStringCache;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFService;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.base.util.SFMobileUtil;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

public class SFJsonService implements ISFService
{
	private Context context;	
	private String method;
	private String requestData;
	private String url;
	private ISFServiceListener listener;
	private boolean useCache;
	private String  remark ;

	@Override
	public void execute() {
		
		try
		{				
			if(useCache)
			{
				// The cache id is the MD5 of the request text, so identical requests share one
				// cache entry.
				String cacheId = SFEncryptionUtil.MD5(requestData);
				String cacheResult = "";
				HashMap<String, String> cacheMap = SFStringCache.getCache(context, cacheId);	
				String  updateKey = "";
				// With no entry and no connection, cacheResult stays empty and execution falls
				// through to the OFF_NET failure.
				if(cacheMap == null)
				{
					if(SFMobileUtil.isConn(context))
					{
						listener.onSuccess(cacheId,SFAccessClient.getInstance().GetWebResult(url, method, requestData),remark);
						return;
					}
				} //根据UpdateKey判断
				else if (cacheMap.containsKey("UpdateKey")&&!TextUtils.isEmpty(cacheMap.get("UpdateKey"))){							
					// Offline, this branch leaves cacheResult empty, so the call ends in the
					// OFF_NET failure rather than returning the cached Data.
					if(SFMobileUtil.isConn(context)) {
							updateKey = "";
							updateKey += cacheMap != null ? cacheMap.get("UpdateKey") : "";
						    // For request text a=1 and key k9, the text sent is a=1&sUpdateKey=k9;
						    // the cacheId stays the MD5 of a=1.
						    updateKey = !TextUtils.isEmpty(updateKey) ? requestData+"&sUpdateKey="+updateKey:requestData;
							// The cached Data goes in the remark slot so SFJsonListener can
							// deliver it when the server answers that the copy is still current.
							listener.onSuccess(cacheId,SFAccessClient.getInstance().GetWebResult(url, method, updateKey),cacheMap.get("Data"));
						return;
						}						
				}//判断原来的缓存是否过期，没过期则可以再使用。					
				else if (cacheMap != null) {
						// An entry without UpdateKey serves its Data until SFDateUtil.isAfter
						// reports ExpTime as passed, to the second; then it is deleted and
						// fetched again.
						if (!SFDateUtil.isAfter(cacheMap.get("ExpTime"), "yyyy-MM-dd HH:mm:ss")) 
							cacheResult = cacheMap.get("Data");
						else 
							SFStringCache.deleteCacheByID(context, cacheId);
				}			
				
				// A non-empty cacheResult means a stored, unexpired entry; it is delivered without
				// any network access.
				if(!TextUtils.isEmpty(cacheResult))
				{
					listener.onSuccess(cacheId,cacheResult,remark);
					return;
				}
				
				// Reached after an expired entry was deleted, or with an empty cached Data; the
				// fresh reply is passed on for caching.
				if(SFMobileUtil.isConn(context))
				{
					listener.onSuccess(cacheId,SFAccessClient.getInstance().GetWebResult(url, method, requestData),remark);
					return;
				}
			}
			else
			{
				if(SFMobileUtil.isConn(context))
				{
					// The empty cache id tells the listener not to store this reply.
					listener.onSuccess("",SFAccessClient.getInstance().GetWebResult(url, method, requestData),remark);
					return;
				}
			}
			// Reached only when no branch above returned, which happens when the device is offline
			// and no usable cached text exists.
			listener.onFailure(ErrorCode.OFF_NET.getValue(), "网络连接不可用，请稍候再试");
		}
		catch(SSLHandshakeException e)
		{
			// A handshake failure is reported with a message blaming the phone's clock, as
			// certificate validity depends on the current time.
			listener.onFailure(ErrorCode.ERROR_HANDSHAKE.getValue(), "手机时间不准导致无法判断网站证书是否有效，建议修正时间");
		}
		catch(TimeoutException e)
		{
			listener.onFailure(ErrorCode.ERROR_NET.getValue(), "网络连接错误，请稍候再试");
		}
		catch(java.lang.Exception e)
		{
			listener.onFailure(ErrorCode.ERROR_NET.getValue(), "网络连接错误，请稍候再试");
		}
	}
	
	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setMethod(String method) {
		this.method = method;
	}

	@Override
	public void setRequestData(Object inputData) {
		// The request is kept as text because it is both the SOAP parameter and the input to the
		// MD5 cache id.
		this.requestData = inputData.toString();
	}

	@Override
	public void setListener(ISFServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void setUseCache(boolean isUse) {
		useCache = isUse;
	}

	@Override
	public void setCacheId(String cacheId) {
	}
	
	@Override
	public void setRemark(String remark) {
		this.remark = remark;
		
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

}
