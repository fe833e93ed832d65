package cn.lanroren.base.cache.db;

/**
 * 缓存数据库表名
 */
public class Constant {
	//字符串缓存表
	public static String TABLE_CACHE = "SF_Cache";
	//扩展用户表
	public static String TABLE_EXT_USER = "SF_Ext_User";
}
