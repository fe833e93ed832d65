/*
 * Runs one blocking HTTP GET or POST with HttpURLConnection on the calling thread and gives the
 * response body to an ISFServiceListener. The setters store the request settings, and execute must
 * come after url, method, requestData and listener are set. A request is sent only when cacheId is
 * empty. readAllBytes drains the response and bytesToString decodes it as UTF-8 for onSuccess.
 * Malformed URLs and I/O failures both reach onFailure as ERROR_NET.
 */
package cn.lanroren.base.net.http;

import android.content.Context;
import android.text.TextUtils;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFService;
import cn.lanroren.base.net.interfaces.ISFServiceListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SFHttpJsonService implements ISFService{

	private Context context;
	private String url;
	private String requestData;
	private String method;
	private String cacheId;
	private ISFServiceListener listener;
	
	@Override
	public void setContext(Context ctx) {
		this.context = ctx;
	}
	@Override
	public void setUrl(String url) {
		this.url = url;
	}
	@Override
	public void setRequestData(Object requestData) {
		// requestData must be non-null. Its text is appended after '?' for GET and sent as the
		// body for POST.
		this.requestData = requestData.toString();
	}
	@Override
	public void setListener(ISFServiceListener listener) {
		this.listener = listener;
		
	}
	@Override
	public void setMethod(String method) {
		// execute compares this case-sensitively. Only exactly "GET" or "POST" sends a request;
		// any other value, such as "get", does nothing and calls no listener.
		this.method = method;
	}
	@Override
	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}
	@Override
	public void setRemark(String remark) {
		
	}
	@Override
	public void setUseCache(boolean useCache) {
		
	}
	@Override
	public void execute() {
		// 只有未设置缓存标识时才发起网络请求
		if(TextUtils.isEmpty(cacheId)){
			HttpURLConnection conn = null;
			try {
				if(method.equals("GET")){
					// 发送GET请求
					URL getUrl = new URL(url +"?" + requestData);
					conn = (HttpURLConnection) getUrl.openConnection();
					// Both timeouts are 10000 ms; a timeout raises an IOException, which is
					// reported as ERROR_NET.
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");//请求方法为GET请求
					conn.setDoInput(true);
			 		byte[] result = readAllBytes(conn.getInputStream());
					// cacheId is empty or null on this path, and remark is always "".
					listener.onSuccess(cacheId, bytesToString(result), "");
				}else if(method.equals("POST")){
					URL postUrl = new URL(url);
					conn = (HttpURLConnection) postUrl.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("POST");//请求方法为POST请求
					conn.setRequestProperty("Content-Type",
							"application/json");// 设置http数据类型
					conn.setRequestProperty("Charset", "UTF-8");//设置请求编码
			 		conn.setDoOutput(true);// 使 doOutput 为true
			 		conn.getOutputStream();
					@SuppressWarnings("resource")
					DataOutputStream wr = new DataOutputStream(
							conn.getOutputStream());
					// The body is the request text as UTF-8 bytes, matching the Charset header.
					wr.write(requestData.getBytes("UTF-8"));//设置请求参数
					wr.flush();
					wr.close();
					// 获取远程服务器数据
					byte[] result = readAllBytes(conn.getInputStream());
					listener.onSuccess(cacheId, bytesToString(result), "");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				listener.onFailure(ErrorCode.ERROR_NET.getValue(),"网络连接错误，请稍候再试");
			} catch (IOException e) {
				e.printStackTrace();
				listener.onFailure(ErrorCode.ERROR_NET.getValue(),"网络连接错误，请稍候再试");
			}finally{
				if(conn != null){
					// Runs after both success and failure, so the connection is released either
					// way.
					conn.disconnect();
				}
			}
		}
	}
	
	/**
	 * 用Byte数组表示读取到的数据
	 * 
	 * @param in
	 * @return
	 */
	private byte[] readAllBytes(InputStream in) throws IOException {
		// Returns the whole stream; a failed read is thrown on, so execute reports ERROR_NET. The
		// input stream is closed in either case.
		BufferedInputStream bin = new BufferedInputStream(in);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		BufferedOutputStream bo = new BufferedOutputStream(bout);
		byte[] buff = new byte[8192];
		int len = 0;
		try {
			// read returns -1 at end of stream, which ends the loop.
			while ((len = bin.read(buff)) > 0) {
				bo.write(buff, 0, len);
			}
			bo.flush();
			// bo is flushed first; otherwise bytes still held in its buffer would be missing from
			// bout.
			return bout.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将字节数组转换成字符串
	 * 
	 * @param byt
	 * @return
	 */
	private String bytesToString(byte[] byt) {
		try {
			// Every Java platform supports UTF-8, so the "" fallback below is not reached in
			// practice.
			return new String(byt,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
