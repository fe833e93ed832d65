/*
 * Checks a raw service reply and hands the parsed JSON to a data listener on the main thread. When
 * a cache id is given, successful object replies are also written into SFStringCache. It works
 * with SFJsonService, which passes the MD5 cache id and, for requests cached by UpdateKey, the
 * cached Data text as remark. A reply carrying UpdateKey is stored with that key and the current
 * time. Any other reply is stored with an expiry time ExpTime seconds ahead, or one month ahead
 * without ExpTime.
 */
package cn.lanroren.base.net.soap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.lanroren.base.cache.db.SFStringCache;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFStringUtil;
import cn.lanroren.base.util.SFStringUtil.JSON_TYPE;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:用于处理JSON返回数据处理，自动存储缓存
 */
public class SFJsonListener<M> implements ISFServiceListener
{	
	/**
	 * The Handler targets the main looper, so every listener call below runs on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private ISFDataListener<M> listener;
	
	public SFJsonListener(Context context,ISFDataListener<M> listener)
	{
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	public void onFailure(final int errorCode, final String msg) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					listener.onFailure(errorCode, msg);
				}
			});
	}

	@Override
	public void onSuccess(final String cacheId,final Object data,final String remark) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					if(data != null)
					{
						if(SFStringUtil.getJSONType(data.toString()) == JSON_TYPE.JSON_TYPE_OBJECT)
						{							
							JSONObject jsonObject = new JSONObject(data.toString());
							if (jsonObject.getBoolean("Result")==true||jsonObject.getInt("ErrCode")==Constant.PAY_MONEY||jsonObject.getInt("ErrCode")==Constant.NOT_ENOUGH) {
								// An empty cacheId means caching is off: SFJsonService passes an
								// empty id when useCache is false, so nothing is stored.
								if(TextUtils.isEmpty(cacheId))
								{
									if(!TextUtils.isEmpty(remark))
									{
										// A non-empty remark is copied into the reply under the
										// key Remark so the caller receives it with the data.
										jsonObject.put("Remark", remark);
									}
									listener.onSuccess(jsonObject);
								}
								else
								{	
									//判断返回的UpdateKey,判断缓存更新
									if (jsonObject.has("UpdateKey")) {
										//如果返回的错误代码==4001,则使用本地数据
										if(jsonObject.optInt("ErrCode")== Constant.NOT_OUTOFDATE){
											// The remark here is the cached Data text sent by
											// SFJsonService, so the stored copy is delivered and
											// the cache is left unchanged. This is reached only
											// when the outer success test passed.
											listener.onSuccess(new JSONObject(remark));
											return;
										}
										listener.onSuccess(jsonObject);
										Calendar cal = Calendar.getInstance();
										// The cache entry keeps the server's UpdateKey, which
										// SFJsonService sends back on the next request to
										// revalidate it.
										SFStringCache.addCache(context, cacheId,jsonObject.optString("UpdateKey"),data.toString(),SFDateUtil.getStringByFormat(cal.getTime(),"yyyy-MM-dd HH:mm:ss"));			
									}
									else{//按过期时间缓存
										Calendar cal = Calendar.getInstance();
										if (jsonObject.has("ExpTime")) {		
											// ExpTime is read as seconds: a reply at 10:00:00 with
											// ExpTime 3600 is stored with 11:00:00.
											cal.add(Calendar.SECOND, jsonObject.getInt("ExpTime"));
										}
										else 
											cal.add(Calendar.MONTH, 1);
										// The empty UpdateKey keeps this entry out of
										// SFJsonService's UpdateKey branch, so it is served until
										// the stored time passes.
										SFStringCache.addCache(context, cacheId,"",data.toString(),SFDateUtil.getStringByFormat(cal.getTime(),"yyyy-MM-dd HH:mm:ss"));
										listener.onSuccess(jsonObject);
									}
									
								}								
							}
							else
							{
								listener.onFailure(jsonObject.getInt("ErrCode"), jsonObject.getString("Message"));
							}
						}
						else if(SFStringUtil.getJSONType(data.toString()) == JSON_TYPE.JSON_TYPE_ARRAY)
						{
							// Array replies skip the Result check and are never cached.
							JSONArray jsonArray = new JSONArray(data.toString());
							listener.onSuccess(jsonArray);
						}
						else
						{
							// Text that is neither an object nor an array, such as an error page.
							listener.onFailure(ErrorCode.ERROR_FORMAT.getValue(), "服务器返回的数据格式错误");
						}
					}
					else
					{
						listener.onFailure(ErrorCode.ERROR_EMPTY.getValue(), "未访问到任何信息");
					}
				}
				catch(JSONException e)
				{
					listener.onFailure(ErrorCode.ERROR_FORMAT.getValue(), "服务器返回的数据格式错误");
				}
			}
		});
	}
}
