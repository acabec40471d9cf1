package com.evrinix.trandr.model;

import com.evrinix.trandr.tool.CommonUtil;

import java.io.Serializable;

/**
 * One chat message. sender and receiver are user ids, time is "yyyy-MM-dd HH:mm:ss". The id is
 * the server's message id; outgoing messages keep id 0 until the server has one for them.
 */
public class ChatMessage implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * No status (null) on a new incoming message means unread.
   */
  public enum Status {
    SENDED, READED, SENDED_FAIL
  }

  private long id;
  private String sender;
  private String receiver;
  private String message;
  private String time;
  private String type;
  private Status status;

  public ChatMessage() {
  }

  public ChatMessage(long id, String sender, String receiver, String message, String time) {
    this.id = id;
    this.sender = sender;
    this.receiver = receiver;
    this.message = message;
    this.time = time;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getSender() {
    return sender;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public String getReceiver() {
    return receiver;
  }

  public void setReceiver(String receiver) {
    this.receiver = receiver;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getTime() {
    return time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  /**
   * The msg_type of the XMPP ext-info element.
   */
  public void setType(String type) {
    this.type = type;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  /**
   * Two messages that both have a server id (above 0) are equal when the ids are. Otherwise, as
   * outgoing messages all have id 0, they are equal when sender, receiver, text and time all are,
   * the same columns as the message table's unique index.
   */
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof ChatMessage)) {
      return false;
    }
    ChatMessage other = (ChatMessage) object;
    if (id > 0 && other.id > 0) {
      return id == other.id;
    }
    return CommonUtil.isObjectEquals(sender, other.sender) && CommonUtil.isObjectEquals(receiver, other.receiver)
        && CommonUtil.isObjectEquals(message, other.message) && CommonUtil.isObjectEquals(time, other.time);
  }

  /**
   * From sender, receiver and text only, which equal messages share under either rule.
   */
  @Override
  public int hashCode() {
    int hash = sender == null ? 0 : sender.hashCode();
    hash = 31 * hash + (receiver == null ? 0 : receiver.hashCode());
    return 31 * hash + (message == null ? 0 : message.hashCode());
  }
}
