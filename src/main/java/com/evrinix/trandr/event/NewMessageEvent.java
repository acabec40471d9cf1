package com.evrinix.trandr.event;

/**
 * messageId is -1 for a new match, which carries no chat message (message is then empty and time
 * is the match time).
 */
public class NewMessageEvent {
    public long messageId;
    public String sender;
    public String message;
    public String time;

    public NewMessageEvent(long messageId, String sender, String message, String time) {
        this.messageId = messageId;
        this.sender = sender;
        this.message = message;
        this.time = time;
    }
}
