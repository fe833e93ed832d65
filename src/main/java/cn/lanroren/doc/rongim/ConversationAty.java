/*
 * Shows a private chat with one customer as plain text rows of the form "name：content". On create
 * it reads the target uid and the customer's nickname from the intent. It looks up the doctor's
 * nickname from the stored id, then fills the list from the client's message history. Sent
 * messages are added to the same list. Every row goes through addRow, which labels the sender and
 * refreshes the adapter.
 */
package cn.lanroren.doc.rongim;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.cache.db.SFDbCacheHelper;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.ShareUtil;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 与客户的IM会话(extras: targetId 客户uid，title 客户昵称)；DocApp 按类名 "ConversationAty" 关闭它
 */
public class ConversationAty extends BaseAty {

    private String targetId;
    private String customerName; // 客户昵称
    private String doctorName;   // 医生昵称
    private EditText messageEdit;
    /**
     * The adapter is built over this same list, so rows appended here show after
     * notifyDataSetChanged.
     */
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_conversation);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);

        targetId = getIntent().getStringExtra("targetId");
        customerName = getIntent().getStringExtra("title");
        // The doctor's own id comes from the "SFDoc" preferences under "RongIM_AID". A missing id
        // falls back to "" before the nickname lookup.
        doctorName = nickName(new ShareUtil(this, "SFDoc").getStringValue("RongIM_AID", ""));
        ((TextView) findViewById(R.id.txtTitle)).setText(customerName);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        ((ListView) findViewById(R.id.lvMessage)).setAdapter(adapter);
        // History is loaded once, before any send. New incoming messages are not appended here.
        for (Message message : client().getHistoryMessages(Conversation.ConversationType.PRIVATE, targetId)) {
            addRow(message);
        }

        messageEdit = (EditText) findViewById(R.id.edtMessage);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEdit.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                // Blank or whitespace-only input is ignored. Otherwise the message returned by the
                // send call is shown at once and the box is cleared.
                addRow(client().sendMessage(Conversation.ConversationType.PRIVATE, targetId, text));
                messageEdit.setText("");
            }
        });
    }

    private RongIMClient client() {
        return RongIM.getInstance().getRongIMClient();
    }

    // 排队界面开始会话前存入的用户昵称，没有时显示“我”
    private String nickName(String uid) {
        HashMap<String, String> user = SFDbCacheHelper.getInstance(this).getExt_User(this, uid);
        // A missing user record and an empty "NiceName" both give the fallback.
        return user == null || TextUtils.isEmpty(user.get("NiceName")) ? "我" : user.get("NiceName");
    }

    private void addRow(Message message) {
        // Only messages whose sender equals targetId get the customer's name. Every other sender,
        // including a null one, is labeled with the doctor's name.
        rows.add((targetId.equals(message.getSenderUserId()) ? customerName : doctorName) + "：" + message.getContent());
        adapter.notifyDataSetChanged();
    }
}
