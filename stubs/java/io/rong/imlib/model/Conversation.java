// Stand-in for the RongCloud IM SDK (conversation model): only the conversation types the app uses.
package io.rong.imlib.model;

public class Conversation {

    public enum ConversationType {
        PRIVATE, GROUP
    }
}
