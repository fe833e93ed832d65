package cn.lanroren.doc.base;

import java.io.File;

/**
 * 应用常量：服务器地址取自 cn.lanroren.base.util.Constant，一处设置两处同时生效
 */
public class Constant {

    //登录类接口的返回格式
    public static String ReturnFormat = "json";

    //网站根地址(不带结尾的"/")
    public static String WebRoot = cn.lanroren.base.util.Constant.WEB_ROOT.replaceAll("/+$", "");

    //头像地址
    public static String Photo_URL = cn.lanroren.base.util.Constant.Photo_URL;

    //本地存储根目录(以分隔符结尾)
    public static String RootDir = cn.lanroren.base.util.Constant.RootDir;

    //拍照、裁剪图片的缓存目录
    public static String Cache = RootDir + "Image" + File.separator;
}
