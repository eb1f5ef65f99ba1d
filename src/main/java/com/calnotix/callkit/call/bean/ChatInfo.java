/*
 * Plain holder that pairs a numeric type code with a channel and the message text; the constructor
 * only assigns the three fields.
 */
package com.calnotix.callkit.call.bean;

/**
 * Instant message between the two sides of a call. Type 1 carries a CallEvent name, type 2 a
 * GiftInfo JSON.
 */
public class ChatInfo {
    public int type;
    public String channel;
    public String message;

    public ChatInfo(int type, String channel, String message) {
        this.type = type;
        this.channel = channel;
        this.message = message;
    }
}
