/*
 * Checks a server for a newer app version, downloads the new package and starts its install.
 * checkUpdate sends a JSON request through SFAccessQueue and fills the version name, description
 * and download URL fields; downloadPackage reads that URL on a worker thread and writes the file
 * under Constant.RootDir; update opens that same file in an installer intent and then ends the
 * process. The network callback and the worker thread never call the callback directly. They set
 * shared fields and post a numbered message, and the handler passes it to SFUpdateCallback. The
 * order of calls is check, then download, then update.
 */
package cn.lanroren.base.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.FileProviderAPI24;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFMobileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SFUpdateManager {
	private Context context;
	// 原版本名
	private String currentVersionName;							
	// 新版本名								
	private String newVersionName;
	// 新版本更新说明								
	private String updateDesc;							
	// 新版本下载地址
	private String downloadUrl;
	// 更新文件保存名
	public String UPDATE_SAVENAME = "CareApp.apk";			
	// 下载完成百分比
	private int downloadProgress;
	// 是否有新版
	private Boolean hasNewVersion;
	// 下载过程中中断
	private volatile Boolean cancelled;
	// Fileprovider
	private String fileProviderSuffix;

	// 更新接口
	private SFUpdateCallback callback;

	// 事件触发
	Handler handler = new Handler() {
		// The handler is created with no Looper argument, so messages run on the thread that built
		// this object. Codes: 0 check failed, 1 check done, 2 progress, 3 download failed, 4
		// download finished, 5 cancelled, 6 no network.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 检查更新出错
				callback.checkUpdateError();
				break;
			case 1:
				// Reads fields that onSuccess writes before it posts code 1, so the values seen
				// here are always the ones from that response.
				callback.checkUpdateCompleted(hasNewVersion, newVersionName, updateDesc);
				break;
			case 2:
				callback.downloadProgressChanged(downloadProgress);
				break;
			case 3:
				// obj holds the exception message that the download thread put into the message.
				callback.downloadCompleted(false, msg.obj.toString());
				break;
			case 4:
				callback.downloadCompleted(true, "");
				break;
			case 5:
				callback.downloadCanceled();
				break;
			case 6:
				callback.noInternet();
				break;
			}
		}
	};

	/**
	 * saveName replaces the default file name. It is used both for writing the download and for
	 * opening it in update, so both use the same file. fileProviderSuffix becomes the FileProvider
	 * authority prefix.
	 */
	public SFUpdateManager(Context context,SFUpdateCallback callback,String saveName,String fileProviderSuffix) {
		this.context = context;
		this.callback = callback;
		this.UPDATE_SAVENAME = saveName;
		this.fileProviderSuffix = fileProviderSuffix;
		this.cancelled = false;
		this.currentVersionName = SFMobileUtil.getVersionName(context);
	}

	// 放弃下载
	public void cancelDownload() {
		// The download loop reads this volatile flag after each chunk is written. The chunk in
		// progress is still saved, then the loop stops and code 5 is posted.
		this.cancelled = true;
	}

	// 检查版本号
	public void checkUpdate(String prjID) {
		// Cleared first so that a check returning the current version does not report a new
		// version left over from an earlier check.
		this.hasNewVersion = false;
		StringBuilder sb = new StringBuilder();
		// prjID is added to the query text as given, with no encoding. The platform value is
		// always "Android".
		sb.append("method=2350");
		sb.append("&iAppID=");
		sb.append(prjID);
		sb.append("&sSys=");
		sb.append("Android");

		SFAccessQueue.getInstance().setOnJsonCall(this.context, sb.toString(), null, true, true,
				new ISFDataListener() {
					public void onFailure(int errorCode, String errorMessage) {
						Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
						handler.sendEmptyMessage(0);
					}
					public void onSuccess(Object obj) {
						// A null result posts no message, so the callback gets neither code 0 nor
						// code 1.
						if (obj != null) {
							JSONObject json = (JSONObject) obj;
							try {
								if (json.getBoolean("Result")) {
									newVersionName = json.getString("ver");
									// The check is plain string inequality, not an ordering. Any
									// server version name that differs from the installed one
									// counts as new, and only then are desc and url read.
									if (!currentVersionName.equals(newVersionName)) {
										hasNewVersion = true;
										updateDesc = json.getString("desc");
										downloadUrl = json.getString("url");
									}
									// Posted whether or not a new version was found. The callback
									// tells the two cases apart by hasNewVersion.
									handler.sendEmptyMessage(1);
								} else {
									handler.sendEmptyMessage(0);
								}
							} catch (JSONException e) {
                                e.printStackTrace();
								// A missing "Result", "ver", "desc" or "url" key throws
								// JSONException and ends as code 0.
								handler.sendEmptyMessage(0);
							}
						}
					}
				});

	}

	// 启动下载
	public void downloadPackage() {
		// Needs downloadUrl from a check that found a new version. If it is still null, new URL
		// throws MalformedURLException and the failure is reported as code 3.
		new Thread() {
			public void run() {
				InputStream ins = null;
				FileOutputStream fos = null;
				try {
					int nConn = SFMobileUtil.getConnectedType(context);
					String ConnType = "";
					if(nConn == ConnectivityManager.TYPE_MOBILE) {
						ConnType = "手机网络";
					}else if(nConn == ConnectivityManager.TYPE_WIFI) {
						ConnType = "Wifi网络";
					}

					URL url = new URL(downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// The label is empty when the connection is neither mobile nor Wi-Fi.
					String userAgent = "CareApp Linux Android Mobile zh_CN " + ConnType;
					// The whole user-agent string is URL-encoded, so its spaces are sent as '+'.
					conn.addRequestProperty("User-Agent",URLEncoder.encode(userAgent, "utf-8"));
					conn.connect();
					// -1 when the server sends no length, which makes the percentage below
					// meaningless.
					int length = conn.getContentLength();
					ins = conn.getInputStream();

					File apkFile = new File(Constant.RootDir, UPDATE_SAVENAME);
					File apkDir = new File(Constant.RootDir);
					if (!apkDir.exists()) {
						apkDir.mkdirs();
					}
					// An older package with the same name is removed before writing.
					if (apkFile.exists()) {
						apkFile.delete();
					}
					fos = new FileOutputStream(apkFile);
					byte[] buffer = new byte[512];
					int count = 0;
					while (true) {
						int numread = ins.read(buffer);
						count += numread;
						// Worked example: with 512-byte reads and a length of 2048, the first
						// chunk gives 512/2048 × 100 = 25.
						downloadProgress = (int) (((float) count / length) * 100);
						// 更新进度
						handler.sendMessage(handler.obtainMessage(2));
						// Progress is posted before this end check, so the final progress message
						// comes from the read that reached end of stream.
						if (numread <= 0) {
							// 下载完成通知安装
							handler.sendEmptyMessage(4);
							break;
						}
						fos.write(buffer, 0, numread);
						// Checked only after the write, so a cancel never leaves a chunk half
						// written.
						if(cancelled == true) {
							break;
						}
					}
					if(cancelled == true) {
						handler.sendEmptyMessage(5);
					}
					// On the normal path both streams are closed here. The finally block closes
					// them again and ignores any error.
					fos.close();
					ins.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
				} catch (IOException e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(3, e.getMessage()));
				} finally {
					try {
						if (fos != null) fos.close();
						if (ins != null) ins.close();
					} catch (IOException e) {
					}
				}
			}
		}.start();
	}

	public String getCurrentVersionName() {
		return currentVersionName;
	}

	public String getNewVersionName() {
		return newVersionName;
	}

	// 开始安装更新版本
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Uses the same directory and save name as the download. writeAble is true, so on Android
		// 7+ write permission is granted along with read.
		FileProviderAPI24.setIntentDataAndType(context, intent, "application/vnd.android.package-archive", new File(Constant.RootDir, UPDATE_SAVENAME) ,this.fileProviderSuffix,true);
		context.startActivity(intent);

		// 记录当天的更新状态
		SharedPreferences spf = context.getSharedPreferences(SFMobileUtil.getMetaValue(context, "sharedtag"), Context.MODE_PRIVATE);
		// The key is today's date in yyyyMMdd form, stored in the preferences file named by the
		// "sharedtag" meta value.
		String toDay = SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyyMMdd");
		SharedPreferences.Editor editor = spf.edit();
		editor.putString(toDay, "2");
		// commit writes synchronously. This matters because the process is killed right after, and
		// a write still pending at that point would be lost.
		editor.commit();

		// 强制关闭程序
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
