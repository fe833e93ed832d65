/*
 * Parses the text reply of an upload as JSON on the main thread and forwards either the JSON
 * object or the server's error to a caller-supplied listener. The reply must hold a boolean
 * "Result". When it is false, "ErrCode" and "Message" are read and passed to onFailure.
 */
package cn.lanroren.base.net.http.image;

import android.os.Handler;
import android.os.Looper;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;

import org.json.JSONException;
import org.json.JSONObject;

public class SFUploadImageListener <M> implements ISFServiceListener
{
	private ISFDataListener<M> dataListener;
	Handler handler = new Handler(Looper.getMainLooper());

	public SFUploadImageListener(ISFDataListener<M> listener)
	{
		this.dataListener = listener;
	}

	@Override
	public void onFailure(final int errCode, final String Message)
	{
		Runnable r = new Runnable()
		{

			@Override
			public void run()
			{
				dataListener.onFailure(errCode, Message);
			}
		};
		handler.post(r);

	}

	@Override
	public void onSuccess(String key,final Object data,String remark)
	{

		
			Runnable r = new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						// SFUploadImageService passes a null result when the status code was not
						// 200 OK.
						if(data==null)
						{
							dataListener.onFailure(ErrorCode.ERROR_EMPTY.getValue(), "未访问到任何信息");
							return;
						}
						JSONObject jobj = new JSONObject(
								data.toString());

						boolean flag = jobj.getBoolean("Result");

						if (flag)
						{
							// The cast to M is unchecked, so the listener receives the JSONObject
							// itself.
							dataListener.onSuccess((M) jobj);
						}
						else
						{
							dataListener.onFailure(
									jobj.getInt("ErrCode"), 
									jobj.getString("Message"));
						}
						return;
					}
					catch (JSONException e)
					{
						// Non-JSON text or a missing key raises JSONException, which is reported
						// as a format error.
						dataListener.onFailure(ErrorCode.ERROR_FORMAT.getValue(), "服务器返回的数据格式错误");
						return;
					}
				}
			};
			handler.post(r);
		
		
		
	
	}
}
