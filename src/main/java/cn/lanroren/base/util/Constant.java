/*
 * Shared constants: result codes, user-facing error messages, service URLs derived from WEB_ROOT,
 * local storage paths and cache sizes. Most values are public static, and many can be reassigned
 * at run time.
 */
package cn.lanroren.base.util;

import android.os.Environment;

import java.io.File;

/**
 *<p>Description: 项目常量</p>
 */
public class  Constant {

    //一些结果状态
	public static final int Auth_ErrorCode = 1003;	
	 //图片存储格式
    public static String  FORMAT_IMAGE = "image";
    //文本存储格式
    public static String  FORMAT_TEXT = "text";
    /**
     * Further storage-format tags, alongside image and text.
     */
    public static String  FORMAT_THUMB1 = "thumb1";
    public static String  FORMAT_THUMB2 = "thumb2";
    public static String  FORMAT_THUMB3 = "thumb3";
    
    //业务状态码
    public static final int PAY_MONEY = 3001;
    public static final int NOT_ENOUGH = 3002;
    public static final int NOT_OUTOFDATE = 4001;

    //方法执行失败
    public static final int RES_FAILED = 0;
	
	//错误提示
	public static final String MESSAGE_ERROR_NET = "网络连接错误，请稍候再试";
	public static final String MESSAGE_OFF_NET = "网络连接不可用，请稍候再试";
	public static final String MESSAGE_ERROR_FORMAT = "服务器返回的数据格式错误";
	public static final String MESSAGE_ERROR_EMPTY = "未访问到任何信息";
	public static final String MESSAGE_ERROR_NOTDATA = "没有对应数据";
	public static final String MESSAGE_ERROR_JOIN_QUEUE= "网络访问错误";
    public static final String MESSAGE_ERROR_HANDSHAKE = "手机时间不准导致无法判断网站证书是否有效，建议修正时间";

	//Http请求模式
	public static final String SERVICE_LONG_CONNECT = "Consulting";
	public static final String SERVICE_METHOD = "WebCall";
	public static final String SERVICE_ASYNC_METHOD = "WebCallAsync";

	// The server's root; the system property cn.lanroren.webroot points it elsewhere (the tests' server in stubs/).
	public static String WEB_ROOT = System.getProperty("cn.lanroren.webroot", "https://www.careapp.example/");
	/**
	 * These URLs are built once, when the class is initialized. Reassigning WEB_ROOT later does
	 * not change them, so the system property must be set before this class is first used.
	 */
	public static String UPDATE_CHECKURL = WEB_ROOT + "DOWN/CheckNew.aspx";
	public static String VIDEO_DOWNURL   = WEB_ROOT + "DOWN/dl.aspx?app=6&sys=Android";

	/**
	 * Final, unlike the other URLs, but it is still derived from WEB_ROOT when the class is
	 * initialized.
	 */
	public static final String SERVICE_URL = WEB_ROOT + "public/sfai.asmx";

    //媒体及照片地址
    public static String Media_URL = WEB_ROOT + "public/SFAIMedia.aspx";
    public static String Photo_URL = WEB_ROOT + "public/SFAIPhoto.aspx";
    
    //体检上报地址
    public static String BodyCheck_URL = WEB_ROOT + "report/PExamUp.ashx";
    
    //本地存储根目录
	public static String RootDir = Environment.getExternalStorageDirectory().getPath()+File.separator+"EXAMPLECO"+File.separator;
	
	//已下载报告本地存储地址
	public static String CacheData = Constant.RootDir + "Report" + File.separator;
	
	//默认的PDF文件扩展名
	public static String Report_EXT = ".pdf";
	
	//图片下载内存缓存大小，单位 byte
	public static int MemoCacheSize = 10383360;
	
	//图片下载本地缓存大小，单位 byte
	public static int DISKCacheSize = 10383360;

}
