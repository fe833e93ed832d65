// Stand-in for the RongCloud IM SDK (message model): a text message in a conversation.
package io.rong.imlib.model;

public class Message {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final String senderUserId;
    private final String content;

    public Message(Conversation.ConversationType conversationType, String targetId, String senderUserId, String content) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.content = content;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    /** The message text. */
    public String getContent() {
        // Plain text here, where RongCloud's getContent returns a MessageContent.
        return content;
    }
}
