/*
 * Downloads one file by HTTP GET into local storage at the path cacheId + requestData, with
 * cacheId serving as the directory. If a file already exists at that path, the path is reported
 * without any network access. Otherwise, when SFMobileUtil.isConn reports a connection, the
 * response body is streamed to that file, and the directory is created first if needed. Success
 * passes the path as data, with empty cacheId and remark. Handshake errors, other failures and no
 * connection map to ERROR_HANDSHAKE, ERROR_NET and OFF_NET.
 */
package cn.lanroren.base.net.http.file;

import android.content.Context;

import cn.lanroren.base.enums.ErrorCode;
import cn.lanroren.base.net.interfaces.ISFService;
import cn.lanroren.base.net.interfaces.ISFServiceListener;
import cn.lanroren.base.util.SFFileUtil;
import cn.lanroren.base.util.SFMobileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

public class SFGetFileService implements ISFService{
	
	private Context context;
	private String	 url;
	private String  requestData;
	private String  cacheId;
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
		// Must be non-null; its text is the file name joined to cacheId.
		this.requestData = requestData.toString();
	}
	@Override
	public void setListener(ISFServiceListener listener) {
		this.listener = listener;
		
	}
	@Override
	public void setMethod(String method) {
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
		//判断本地是否存在该文件，存在则不从服务器下载
		File f = new File(cacheId+requestData);
		if(f.exists()){
			listener.onSuccess("", cacheId+requestData, "");
		}else{
			//如果网络不可用，提示网络错误
			if(SFMobileUtil.isConn(context)){
				HttpURLConnection urlConn = null;
				BufferedInputStream inStream = null;
				BufferedOutputStream bos = null;
				try {
					URL urls = new URL(url);
					urlConn = (HttpURLConnection) urls.openConnection();
					urlConn.setReadTimeout(10000);
					urlConn.setConnectTimeout(10000);
					urlConn.setDoInput(true);
					// No body is sent: with output on, Android would send this GET as a POST.
					urlConn.setDoOutput(false);
					urlConn.setUseCaches(false);
					urlConn.setRequestMethod("GET");
					urlConn.setRequestProperty("Charset", "utf-8");
					urlConn.setRequestProperty("connection", "keep-alive");
					
					// 通过输入流获取文件数据
					inStream = new BufferedInputStream(urlConn.getInputStream());
					// The directory is created only when missing, before creatFile makes the
					// target file.
					if(!SFFileUtil.isFileExist(cacheId)){
						SFFileUtil.creatDir(cacheId);
					}
					File fm = SFFileUtil.creatFile(cacheId+requestData);
					FileOutputStream outStream = new FileOutputStream(fm);
					bos = new BufferedOutputStream(outStream);
					// The body is copied in 512-byte chunks until read returns -1.
					byte[] buf = new byte[512];
					int len=0;
					while((len = inStream.read(buf))!=-1){
						bos.write(buf, 0, len);
					}
					bos.flush();
					// Called only after the flush, so the file is complete on disk when the
					// listener gets its path.
					listener.onSuccess("", cacheId+requestData, "");
				}catch (SSLHandshakeException e){
					// The handshake fails while getInputStream connects, before the target file is
					// created, so there is nothing to delete on this path.
					listener.onFailure(ErrorCode.ERROR_HANDSHAKE.getValue(), "手机时间不准导致无法判断网站证书是否有效，建议修正时间");
				} catch (Exception e) {
					// A partial file would later be taken for a complete download.
					new File(cacheId+requestData).delete();
					listener.onFailure(ErrorCode.ERROR_NET.getValue(), "网络连接错误，请稍候再试");
				}finally{
					// Errors from closing are ignored, so the disconnect below still runs.
					try {
						if(bos != null)
						bos.close();
						if(inStream != null)
						inStream.close();
					} catch (Exception e) {
					}
					if(urlConn != null)
					urlConn.disconnect();
				}
			}else{
				//提示网络错误
				listener.onFailure(ErrorCode.OFF_NET.getValue(), "网络连接不可用，请稍候再试");
			}
		}
	}

}
