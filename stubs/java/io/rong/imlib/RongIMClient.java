// Stand-in for the RongCloud IM SDK (IMLib client), which cannot be had here: only the members the
// app calls. While connected it polls the IM host for the messages pushed to the groups it joined
// (GET <server>?group=<id>&token=<token>, a JSON array of message objects) and hands each one, as
// its JSON text, to the receive listener on the main thread. Sent messages and received ones are
// kept in a local history per conversation; the host takes no messages, so sending stays local.
// The host keeps no user directory either: the token stands for the connected user's id.
package io.rong.imlib;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;

public class RongIMClient {

    public static abstract class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onTokenIncorrect();

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        /**
         * This stub has only this code, unlike RongCloud's longer ErrorCode list, so any failed
         * first fetch reaches onError as RC_NET_UNAVAILABLE.
         */
        RC_NET_UNAVAILABLE
    }

    public interface OnReceiveMessageListener {
        /** left: how many received messages follow this one. */
        boolean onReceived(Message message, int left);
    }

    private static final long POLL_MILLIS = 300;

    private final String server;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> groups = new CopyOnWriteArraySet<String>();
    private final Map<String, List<Message>> history = new HashMap<String, List<Message>>();
    private OnReceiveMessageListener receiveListener;
    private volatile Thread poller;
    private String userId;

    public RongIMClient(String server) {
        this.server = server;
    }

    public void connect(final String token, final ConnectCallback callback) {
        disconnect();
        if (TextUtils.isEmpty(token)) {
            callback.onTokenIncorrect();
            return;
        }
        userId = token;
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(token, callback);
            }
        }, "im-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private void poll(final String token, final ConnectCallback callback) {
        boolean first = true;
        while (poller == Thread.currentThread()) {
            try {
                if (first) {
                    fetch("", token);
                    first = false;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(token);
                        }
                    });
                }
                for (String group : groups) {
                    deliver(group, fetch(group, token));
                }
                Thread.sleep(POLL_MILLIS);
            } catch (IOException | JSONException e) {
                if (first) {
                    poller = null;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ErrorCode.RC_NET_UNAVAILABLE);
                        }
                    });
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private JSONArray fetch(String group, String token) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server + "?group=" + URLEncoder.encode(group, "UTF-8")
                + "&token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    private void deliver(final String group, final JSONArray messages) {
        if (messages.length() == 0) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messages.length(); i++) {
                    Message message = new Message(Conversation.ConversationType.GROUP, group, "", messages.optString(i));
                    messages(Conversation.ConversationType.GROUP, group).add(message);
                    if (receiveListener != null) {
                        receiveListener.onReceived(message, messages.length() - 1 - i);
                    }
                }
            }
        });
    }

    private List<Message> messages(Conversation.ConversationType type, String targetId) {
        String key = type + "/" + targetId;
        List<Message> list = history.get(key);
        if (list == null) {
            list = new ArrayList<Message>();
            history.put(key, list);
        }
        return list;
    }

    /** Receives the messages pushed to this group from now on. */
    public void joinGroup(String groupId) {
        groups.add(groupId);
    }

    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    /** Sends a text message from the connected user; it joins the conversation's history. */
    public Message sendMessage(Conversation.ConversationType type, String targetId, String text) {
        // Takes plain text and returns at once, where RongCloud's sendMessage takes a
        // MessageContent and reports through callbacks.
        Message message = new Message(type, targetId, userId, text);
        messages(type, targetId).add(message);
        return message;
    }

    public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId) {
        return new ArrayList<Message>(messages(type, targetId));
    }

    public boolean clearMessages(Conversation.ConversationType type, String targetId) {
        return history.remove(type + "/" + targetId) != null;
    }

    public void disconnect() {
        Thread t = poller;
        poller = null;
        groups.clear();
        if (t != null) {
            t.interrupt();
        }
    }
}
