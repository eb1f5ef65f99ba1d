// Stand-in for the RongCloud IM SDK: conversation types.
package io.rong.imlib.model;

public class Conversation {

    /**
     * Only PRIVATE exists here; the SDK's enum also has GROUP, CHATROOM and other types.
     */
    public enum ConversationType {
        PRIVATE
    }
}
