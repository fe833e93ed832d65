package cn.lanroren.doc.base;

/**
 * 授权信息：机构序列号与登录校验串
 * (the stand-in server's seed, stubs/server/cn/lanroren/stub/seed.json "org", holds the same values)
 */
public class Authorize {

    //机构序列号，登录挑战(1000)时作为sOrgSN发送
    public static String FWSN = "LRDOC-0001";

    //登录校验串，参与密码摘要 SHA(authcode + YZSN + SHA(password))
    public static String YZSN = "7F3A9C21B5";
}
