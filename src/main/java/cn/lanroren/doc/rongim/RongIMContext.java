/*
 * Owns the IM client's lifecycle. init runs once with any context: it keeps the application
 * context, initialises RongIM against the server root plus "__im", and prepares RongCloudEvent
 * with the same context. After that, getInstance can connect with a token and join the stored
 * group, or disconnect.
 */
package cn.lanroren.doc.rongim;

import android.content.Context;

import cn.lanroren.doc.util.ShareUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/**
 * 融云IM：初始化、连接(加入诊室的群组)、断开
 */
public class RongIMContext {

    private static RongIMContext instance;

    private final Context context;

    private RongIMContext(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Keeping the application context stops the static singleton from holding on to an
        // activity.
        instance = new RongIMContext(context.getApplicationContext());
        RongIM.init(instance.context, cn.lanroren.base.util.Constant.WEB_ROOT + "__im");
        RongCloudEvent.init(instance.context);
    }

    public static RongIMContext getInstance() {
        return instance;
    }

    /**
     * 用2303返回的Token连接，并加入诊室的群组(RongIM_GroupID)以接收排队、会话命令
     */
    public void IntitRongIM(String token, RongIMClient.ConnectCallback callback) {
        // The group id is read at connect time from the "SFDoc" preferences. If it was never
        // stored, "" is passed.
        RongIM.connect(token, callback).joinGroup(new ShareUtil(context, "SFDoc").getStringValue("RongIM_GroupID", ""));
    }

    public void disConnectRongIM() {
        RongIM.getInstance().disconnect();
    }
}
