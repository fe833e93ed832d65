/*
 * Builds app page URLs under Constant.WEB_ROOT with a guid query parameter, downloads a URL's body
 * as a string, and splits query strings into values. DisposeURLParam picks a path and a parameter
 * string, then hands both to buildUrl, which always puts guid first. The parsing methods split
 * only on '?', '&' and '=' and do no URL decoding.
 */
package cn.lanroren.base.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * URL地址工具类
 */
public class SFUrlUtil {

	/**
	 * 处理Android 页面URL 参数问题
	 * @param parms
	 * @param Guid
	 * @return
	 */
	public static String DisposeURLParam(String parms, String Guid) {
		String url;
		String IFID = "";
		// Any input containing "url" anywhere, such as "a=1&url=x", goes to the fixed login page
		// with the whole string kept as parameters.
		if (parms.indexOf("url") != -1) {
			IFID = "/MT/login.aspx";
			url = buildUrl(IFID, parms, Guid);
		} else {
			// "/page.aspx;a=1" gives path "/page.aspx" and params "a=1"; anything after a second
			// semicolon is dropped.
			String[] array = parms.split(";");
			if (array != null && array.length > 1) {
				IFID = array[0];
				parms = array[1];
			} else {
				// 没有分号时整个字符串作为地址,不带额外参数
				IFID = parms;
				parms = "";
			}

			url = buildUrl(IFID, parms, Guid);
		}
		return url;
	}

	/*
	 * 拼接成带GUID的完整Url
	 */
	private static String buildUrl(String IFID, String Parm, String Guid) {
		// With params "a=1" and guid "g" the result is WEB_ROOT + IFID + "?guid=g&a=1"; empty
		// params give just "?guid=g".
		if (TextUtils.isEmpty(Parm))
			Parm = "guid=" + Guid;
		else
			Parm = "guid=" + Guid + "&" + Parm;
		return Constant.WEB_ROOT + IFID + "?" + Parm;

	}

	/**
	 * 从Url中下载json数据
	 * @param path
	 * @return
	 */
	public static String getJsonDataFromURL(String path) {
		InputStream inStream = null;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The request is sent here, and error responses surface as IOException, so the method
			// returns null.
			inStream = conn.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			byte[] data = outStream.toByteArray();
			// Bytes are decoded with the platform default charset.
			return new String(data);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据url 返回指定的参数
	 * @param querystring
	 * @param key 参数的key值
	 * @return
	 */
	public static String getQueryString(String querystring, String key) {
		String[] params = querystring.split("&");
		String result = "";
		// The first parameter whose name equals key wins: "a=1&b=2" with key "b" gives "2"; a
		// missing key, or "b" with no '=', gives "".
		for (String param : params) {
			String[] itmes = param.split("=");
			if (itmes[0].equals(key)) {
				result = itmes.length > 1 ? itmes[1].trim() : "";
				break;
			}
		}
		return result;
	}

	/**
	 * 解析字符串(URL 参数集合)
	 * @param param
	 * @return
	 */
	public static HashMap<String,String> parseString(String param){
		HashMap<String,String> paramMap = null;
		// A null param throws here because trim is called on it.
		if(!TextUtils.isEmpty(param.trim())){
			String[] arrays = param.trim().split("[?&]");
			if(arrays!=null&&arrays.length>0){
				paramMap = new HashMap<String, String>();
				int len = arrays[0].lastIndexOf("/");
				String url = arrays[0].substring(0, len);
				paramMap.put("URL", url);
				String ifid = arrays[0].substring(len+1, arrays[0].length());
				if(SFCheckUtil.isNumberic(ifid)){
					paramMap.put("IFID", ifid);
				}
				for(int i=1;i<arrays.length;i++){
					String[] item = arrays[i].split("=");
					// Later duplicates overwrite earlier ones, and a parameter named "URL" or
					// "IFID" overwrites those entries.
					paramMap.put(item[0], item.length > 1 ? item[1] : "");
				}
				return paramMap;
			}
				
		}
		return null;
	}
}
