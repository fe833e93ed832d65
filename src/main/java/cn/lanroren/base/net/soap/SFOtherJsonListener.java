/*
 * Checks replies from services that signal their status through MsgCode and MsgContent, and
 * delivers parsed JSON to a data listener on the main thread. Both callbacks post to a main-looper
 * Handler. A MsgCode equal to RES_FAILED becomes a failure that carries that code and MsgContent.
 * Arrays pass through without a status check. Any other text, or a parse error, becomes
 * ERROR_FORMAT.
 */
package cn.lanroren.base.net.soap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFStringUtil;
import cn.lanroren.base.util.SFStringUtil.JSON_TYPE;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFOtherJsonListener<M> implements ISFServiceListener{
	Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private ISFDataListener<M> listener;
	
	public SFOtherJsonListener(Context context,ISFDataListener<M> listener)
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
	public void onSuccess(final String cacheId,final Object data,String remark) {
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
							// Any MsgCode other than RES_FAILED counts as success. A missing
							// MsgCode makes getInt throw, which is reported as a format error.
							if (jsonObject.getInt("MsgCode")==Constant.RES_FAILED) {
								listener.onFailure(jsonObject.getInt("MsgCode"),jsonObject.getString("MsgContent"));
								return;	
							}
							// SFJsonService passes an empty cacheId when caching is off.
							if(TextUtils.isEmpty(cacheId))
							{
								listener.onSuccess(jsonObject);
							}
						}
						else if(SFStringUtil.getJSONType(data.toString()) == JSON_TYPE.JSON_TYPE_ARRAY)
						{
							// Array replies carry no MsgCode and are delivered as parsed.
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
