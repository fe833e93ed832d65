// Stand-in for the RongCloud IM SDK (IMKit entry point), which cannot be had here: only the members
// the app calls. The IM host it talks to is given to init(); see RongIMClient for the connection.
package io.rong.imkit;

import android.content.Context;

import io.rong.imlib.RongIMClient;

public class RongIM {

    private static RongIM instance;

    private final RongIMClient client;

    private RongIM(Context context, String server) {
        client = new RongIMClient(server);
    }

    /** Sets up the IM for the application: server is the address of the IM host. */
    public static void init(Context context, String server) {
        if (instance != null) {
            instance.client.disconnect();
        }
        // The second argument is taken as the IM host's address here, where RongCloud's init takes
        // the app key.
        instance = new RongIM(context.getApplicationContext(), server);
    }

    public static RongIM getInstance() {
        return instance;
    }

    /** Connects with the user's token; the result comes to the callback on the main thread. */
    public static RongIMClient connect(String token, RongIMClient.ConnectCallback callback) {
        instance.client.connect(token, callback);
        return instance.client;
    }

    public RongIMClient getRongIMClient() {
        return client;
    }

    public void disconnect() {
        client.disconnect();
    }
}
