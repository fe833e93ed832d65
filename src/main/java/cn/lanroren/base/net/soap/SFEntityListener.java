/*
 * Turns a raw service reply into a typed entity and reports the outcome to a data listener on the
 * Android main thread. Both callbacks post a Runnable to a main-looper Handler, so listener
 * methods run on the UI thread whichever thread made the service call. A JSON object reply counts
 * as success when Result is true or ErrCode equals one of two constants. In that case fastjson
 * parses it into the given class. Other replies go to onFailure with the server's code or an
 * ErrorCode value.
 */
package cn.lanroren.base.net.soap;

import android.os.Handler;
import android.os.Looper;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFStringUtil;
import cn.lanroren.base.util.SFStringUtil.JSON_TYPE;

import com.alibaba.fastjson.JSON;

import org.json.JSONException;
import org.json.JSONObject;

public class SFEntityListener<M> implements ISFServiceListener
{
	/**
	 * The Handler is bound to the main looper, so posted Runnables run on the UI thread even when
	 * the service runs elsewhere.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	private ISFDataListener<M> listener;
	private Class<M> entityClass; 
	
	public SFEntityListener(Class<M> clazz,ISFDataListener<M> listener)
	{
		this.entityClass = clazz;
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
	public void onSuccess(String cacheId,final Object data,String remark) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try
				{
					if(data != null)
					{
						if(SFStringUtil.getJSONType(data.toString()) == JSON_TYPE.JSON_TYPE_OBJECT)
						{
		
							JSONObject jsonResult = new JSONObject(data.toString());
		
							// The test short-circuits: if Result is true, ErrCode is never read.
							// If Result is false, a missing ErrCode makes getInt throw, which the
							// catch below reports as a format error.
							if (jsonResult.getBoolean("Result")==true||jsonResult.getInt("ErrCode")==Constant.PAY_MONEY||jsonResult.getInt("ErrCode")==Constant.NOT_ENOUGH) {
								// fastjson parses the whole reply text, so the entity class
								// receives the Result and ErrCode fields along with the data.
								M jsonDatas = JSON.parseObject(data.toString(), entityClass);
								listener.onSuccess(jsonDatas);
							}
							else
							{
								// A missing Message field throws here and also ends in the
								// format-error branch.
								listener.onFailure(jsonResult.getInt("ErrCode"), jsonResult.getString("Message"));
							}
						}
						else if(SFStringUtil.getJSONType(data.toString()) == JSON_TYPE.JSON_TYPE_ARRAY)
						{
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
				catch(JSONException | com.alibaba.fastjson.JSONException e)
				{
					listener.onFailure(ErrorCode.ERROR_FORMAT.getValue(), "服务器返回的数据格式错误");
				}
			}
		});
	}
	
}
