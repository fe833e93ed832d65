/*
 * Forwards every incoming IM message's content to the app as a broadcast. init must run first,
 * from RongIMContext.init, because getInstance returns null until then. setOtherListener then
 * installs the receive listener on the current client, replacing any listener set before.
 */
package cn.lanroren.doc.rongim;

import android.content.Context;
import android.content.Intent;

import cn.lanroren.doc.work.CustomerQueueAty;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

/**
 * 融云IM事件：收到的消息文本转为应用内广播，交给排队界面处理
 */
public class RongCloudEvent {

    private static RongCloudEvent instance;

    private final Context context;

    private RongCloudEvent(Context context) {
        this.context = context;
    }

    static void init(Context context) {
        instance = new RongCloudEvent(context);
    }

    public static RongCloudEvent getInstance() {
        return instance;
    }

    /**
     * 设置消息接收监听：每条消息的文本以 CustomerQueueAty.ACTION_START_RECEIVE_MESSAGE 广播(Raw_MSG)
     */
    public void setOtherListener() {
        RongIM.getInstance().getRongIMClient().setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                Intent intent = new Intent(CustomerQueueAty.ACTION_START_RECEIVE_MESSAGE);
                // Limiting the broadcast to this app's package keeps receivers in other apps from
                // getting message content.
                intent.setPackage(context.getPackageName());
                intent.putExtra("Raw_MSG", message.getContent());
                context.sendBroadcast(intent);
                return false;
            }
        });
    }
}
