package cn.lanroren.base.update;

/**
 * 版本更新回调(SFUpdateManager 在主线程调用)
 */
public interface SFUpdateCallback {
	// 检查更新出错
	void checkUpdateError();

	// 检查完成
	void checkUpdateCompleted(Boolean hasNew, String versionName, String desc);

	// 下载进度(百分比)
	void downloadProgressChanged(int progress);

	// 下载结束,失败时带错误信息
	void downloadCompleted(Boolean success, CharSequence error);

	// 下载被取消
	void downloadCanceled();

	// 没有网络
	void noInternet();
}
