/*
 * Receives the result of an image request, turns it into a Bitmap, stores it in the caches and
 * then passes the outcome to a caller-supplied listener on the Android main thread. A Bitmap
 * result goes only into the memory cache. A byte-array result is decoded first, and when decoding
 * succeeds it is stored under the same key in both the memory cache and the file cache.
 */
package cn.lanroren.base.net.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.lanroren.base.cache.file.SFFileBitMapCache;
import cn.lanroren.base.cache.memory.SFBitMapCache;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.Constant;

public class SFGetImageListener implements ISFServiceListener
{
	private ISFDataListener<Bitmap> dataListener;
	/**
	 * Handler bound to the main looper, so each posted callback runs on the UI thread whichever
	 * thread invoked this listener.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	public SFGetImageListener(Context context,ISFDataListener<Bitmap> listener)
	{		
		this.context = context;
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
	public void onSuccess(final String  key ,final Object data,final String remark)
	{
		Runnable r=null;
		// Cache hits from SFGetImageService arrive as a Bitmap, while downloads arrive as raw
		// bytes.
		if(data instanceof Bitmap)
		{
			Bitmap bitmap = (Bitmap) data;
			SFBitMapCache.getInstance().addCache(key, bitmap);
			r = new Runnable()
			{

				@Override
				public void run()
				{

					dataListener.onSuccess((Bitmap) data);
				}
			};
		}
		else
		{
			byte[] temp = (byte[]) data;
			final Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0,
					temp.length);
			// decodeByteArray returns null when the bytes are not a decodable image, and that case
			// is reported as a no-data failure.
			if (bitmap == null)
			{

				r = new Runnable()
				{

					@Override
					public void run()
					{
						dataListener.onFailure(
								ErrorCode.ERRPR_NOT_DATA.getValue(), "没有对应数据");

					}
				};

			}
			else
			{
				SFBitMapCache.getInstance().addCache(key, bitmap);
				// The remark is passed to the file cache alongside the key.
				SFFileBitMapCache.getInstance(context, Constant.FORMAT_IMAGE).addCache(key, remark, bitmap);
				
				r = new Runnable()
				{

					@Override
					public void run()
					{
						dataListener.onSuccess(bitmap);
					}
				};

			}
		}
		handler.post(r);
	}
}
