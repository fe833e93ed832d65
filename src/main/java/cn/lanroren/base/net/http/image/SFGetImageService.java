/*
 * Loads an image by trying three sources in order: the in-memory bitmap cache, then the file
 * cache, then an HTTP GET to url joined with requestData. A cache hit goes to the listener as a
 * Bitmap, but a download goes over as raw bytes, leaving decoding and caching to a listener such
 * as SFGetImageListener. Fields are filled through the setters before execute is called. The work,
 * including network I/O, runs on the calling thread.
 */
package cn.lanroren.base.net.http.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.lanroren.base.cache.file.SFFileBitMapCache;
import cn.lanroren.base.cache.memory.SFBitMapCache;
import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFService;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFMobileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

/**
 * 功能描述：获取图片方式 ，需要给定唯一对应关系例如图片唯一标识 
 */
public class SFGetImageService implements ISFService
{
	private String url;
	private String requestData;
	private ISFServiceListener listener;
	private Context context;
	private String cacheId;
	private  String  remark;

	public SFGetImageService()
	{
	}

	@Override
	public void execute()
	{
		
		
		Bitmap bitmap= null;
		// A null or empty cacheId skips both cache lookups, so the image is always downloaded and
		// the listener receives that cacheId as its key.
		if(!TextUtils.isEmpty(cacheId))
		{
			bitmap = SFBitMapCache.getInstance().getCache(
					cacheId);
		}
		
		if (bitmap == null)
		{
			if(!TextUtils.isEmpty(cacheId))
			{
				bitmap = SFFileBitMapCache.getInstance(context,Constant.FORMAT_IMAGE).getCache(cacheId);
				
			}

			if (bitmap != null)
			{
				
		   		listener.onSuccess(cacheId, bitmap,remark);
			}
			else
			{
				// Connectivity is checked only after both caches miss, so cached images still load
				// offline.
				if (!SFMobileUtil.isConn(context))
				{
					listener.onFailure(ErrorCode.OFF_NET.getValue(),
							"网络连接不可用，请稍候再试");
					return;
				}
				HttpURLConnection con = null;
				BufferedInputStream in = null;
				try
				{
					// requestData is appended as the query string; for example, url "A" and
					// requestData "id=5" give "A?id=5".
					URL mURL = new URL(url + "?" + requestData);
					con = (HttpURLConnection) mURL.openConnection();
					con.setReadTimeout(10000);
					con.setConnectTimeout(10000);
					con.setDoInput(true);
					// No body is sent: with output on, Android would send this GET as a POST.
					con.setDoOutput(false);
					con.setUseCaches(false);
					con.setRequestMethod("GET");
					con.setRequestProperty("Charset", "utf-8");  
					con.setRequestProperty("connection", "keep-alive");  
					in = new BufferedInputStream(con.getInputStream());
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedOutputStream out = new BufferedOutputStream(baos);
					
					// Copies the body 512 bytes at a time into memory, so the whole image is held
					// as one byte array before the listener sees it.
					byte[] buff = new byte[512];
					int len = 0;
					while((len=in.read(buff)) != -1)
					{
						out.write(buff, 0, len);
					}
					out.flush();
					byte[] data =  baos.toByteArray();
					listener.onSuccess(cacheId, data,remark);
					
				}
				catch (SSLHandshakeException e)
				{
					// The handshake failure is caught before the general Exception so it gets its
					// own error code, with a message suggesting the phone's clock is wrong.
					listener.onFailure(ErrorCode.ERROR_HANDSHAKE.getValue(), "手机时间不准导致无法判断网站证书是否有效，建议修正时间");
					return;

				}
				catch (Exception e)
				{
					listener.onFailure(ErrorCode.ERROR_NET.getValue(),
							"网络连接错误，请稍候再试");
					return;
				}
				finally
				{
					// Errors while closing are swallowed so that disconnect still runs.
					try
					{
						if (in != null)
						{
							in.close();
						}
					}
					catch (Exception e)
					{
					}
					if (con != null)
					{
						con.disconnect();
					}
				}
			}
		}
		else
		{
			listener.onSuccess(cacheId, bitmap,remark);
	   	
		}

	}

	@Override
	public void setUrl(String url)
	{

		this.url = url;
	}

	@Override
	public void setRequestData(Object object)
	{

		// Stores the object's toString form; a null object throws NullPointerException here.
		this.requestData = object.toString();
	}

	/**
	 * Ignored; the request is always a GET.
	 */
	@Override
	public void setMethod(String method)
	{

	}

	@Override
	public void setListener(ISFServiceListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;

	}

	/**
	 * Ignored; the caches are consulted whenever cacheId is non-empty.
	 */
	@Override
	public void setUseCache(boolean useCache)
	{

	}

	@Override
	public void setCacheId(String cacheId)
	{
		this.cacheId = cacheId;

	}

	@Override
	public void setRemark(String remark)
	{
		this.remark = remark;
	}

}
