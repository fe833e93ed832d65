/*
 * Uploads one byte array as a multipart/form-data POST and passes the server's text reply to the
 * listener. Parameters arrive through setRemark as a query string and are parsed into a table.
 * "guid" becomes a request header, and "imageId" (or the boundary when absent) names the file.
 * "ext" supplies the file extension and is also handed back as the listener's remark. The body is
 * written by hand as one part header, the raw bytes and a closing boundary.
 */
package cn.lanroren.base.net.http.image;

import android.content.Context;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFService;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.base.util.SFStringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

/**
 * 功能描述：上传保存文件或头像
 */
public class SFUploadImageService implements ISFService
{
	private String url;
	private byte[] fileData;
	private ISFServiceListener listener;
	private Context context;
	private String queryString;

	public SFUploadImageService()
	{
	}

	@Override
	public void execute()
	{

		if (!SFMobileUtil.isConn(context))
		{
			listener.onFailure(ErrorCode.OFF_NET.getValue(),
					"网络连接不可用，请稍候再试");
			return;
		}
		HttpURLConnection con = null;
		DataOutputStream out = null;
		String result = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String newImageId = null;
		// A random UUID serves as the multipart boundary.
		String boundary = UUID.randomUUID().toString();
		Hashtable ht = SFStringUtil.parseQueryString(queryString);
		try
		{
			URL mURL = new URL(url);
			con = (HttpURLConnection) mURL.openConnection();
			con.setReadTimeout(10000);
			con.setConnectTimeout(10000);
			// 可读，可写
			con.setDoInput(true);
			con.setDoOutput(true);
			// POST方式
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("connection", "keep-alive");
			con.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);
			newImageId = (String) ht.get("guid");
			con.setRequestProperty("guid", newImageId);

			out = new DataOutputStream(con.getOutputStream());
			StringBuilder builder = new StringBuilder();
			builder.append(twoHyphens);
			builder.append(boundary);
			builder.append(end);
			builder.append("Content-Disposition: form-data; " + "name=\"file\"; "
					+ "filename=\"");
			// With imageId=abc and ext=jpg the filename is "abc.jpg". Without imageId it is the
			// boundary plus ".jpg". A missing ext yields ".null" by string concatenation.
			if (ht.containsKey("imageId"))
				builder.append((String) ht.get("imageId"));
			else
				builder.append(boundary);

			builder.append("." + (String) ht.get("ext") + "\"");

			builder.append(end);
			builder.append("Content-Type: application/octet-stream; charset=" + "UTF-8" + end);
			builder.append(end);
			out.write(builder.toString().getBytes());
			out.write(fileData);
			out.write(end.getBytes());
			// The closing delimiter carries two hyphens on both sides of the boundary and ends the
			// body.
			byte[] end_data = (twoHyphens + boundary + twoHyphens + end).getBytes();

			out.write(end_data);
			out.flush();

			// getResponseCode sends the request and waits for the status. For error statuses
			// getInputStream throws IOException, which becomes an ERROR_NET failure.
			int code = con.getResponseCode();

			InputStream responeStream = con.getInputStream();
			// Any other non-200 status leaves result null, which SFUploadImageListener reports as
			// ERROR_EMPTY.
			if (code == HttpURLConnection.HTTP_OK)
			{
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(responeStream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine drops line breaks, so a multi-line reply is joined without separators.
				while ((line = rd.readLine()) != null)
				{
					sb.append(line);
				}
				result = sb.toString();
			}
			out.close();
			con.disconnect();
			// The key is always empty, and ext travels back in the remark slot.
			listener.onSuccess("", result,(String)ht.get("ext"));
			

		}
		catch (SSLHandshakeException e)
		{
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
			if (con != null)
			{
				con.disconnect();
			}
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

		// Any object that is not a byte array throws ClassCastException here.
		this.fileData = (byte[]) object;
	}

	/**
	 * Ignored; the request is always a POST.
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

	@Override
	public void setUseCache(boolean useCache)
	{

	}

	@Override
	public void setCacheId(String cacheId)
	{

	}

	/**
	 * Holds the query string of upload parameters rather than a remark.
	 */
	@Override
	public void setRemark(String queryString)
	{
		this.queryString = queryString;
	}

}
