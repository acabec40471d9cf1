/*
 * Holds one comment on a moment, filled from a server JSON object by initData and Serializable
 * like Moment. Unlike Moment, its creation time is kept only as a long read from add_time.
 */
package com.evrinix.trandr.model;

import com.evrinix.trandr.tool.CommonUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class MomentComment implements Serializable{
  public static final String ID = "id";
  public static final String CONTENT = "content";
  public static final String SENDER_ID = "user_id";
  public static final String SENDER_NICK = "nickname";
  public static final String SENDER_AVATAR = "headimg";
  public static final String CREATE_TIME = "add_time";
  public static final String REPLY_AT = "at";

  private static final long serialVersionUID = 320427545629L;
  private String commentId;
  private String content;
  private String senderId;
  private String senderNick;
  private String senderAvatar;
  private long createTime;
  private String replyAt;

  public MomentComment(){

  }

  public void setCommentId(String commentId) {
    this.commentId = commentId;
  }

  public String getCommentId() {
    return commentId;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getContent() {
    return content;
  }

  public void setSenderId(String senderId) {
    this.senderId = senderId;
  }

  public String getSenderId() {
    return senderId;
  }

  public void setSenderNick(String senderNick) {
    this.senderNick = senderNick;
  }

  public String getSenderNick() {
    return senderNick;
  }

  public void setCreateTime(long createTime) {
    this.createTime = createTime;
  }

  public void setSenderAvatar(String senderAvatar){
    this.senderAvatar = senderAvatar;
  }

  public String getSenderAvatar(){
    return this.senderAvatar;
  }

  public long getCreateTime() {
    return createTime;
  }

  public String getReplyAt() {
    return replyAt;
  }

  public void setReplyAt(String replyAt) {
    this.replyAt = replyAt;
  }

  public void initData(JSONObject commentObj){
    // Nothing changes when CommonUtil.empty reports the object empty. org.json optString gives an
    // empty string and optLong gives 0 for missing keys, so a comment without add_time gets
    // createTime 0 and one without an at key gets an empty replyAt rather than null.
    if(!CommonUtil.empty(commentObj)) {
      this.setCommentId(commentObj.optString(MomentComment.ID));
      this.setSenderId(commentObj.optString(MomentComment.SENDER_ID));
      this.setSenderNick(commentObj.optString(MomentComment.SENDER_NICK));
      this.setContent(commentObj.optString(MomentComment.CONTENT));
      this.setCreateTime(commentObj.optLong(MomentComment.CREATE_TIME));
      this.setReplyAt(commentObj.optString(MomentComment.REPLY_AT));
      // Checked with has, so a missing avatar keeps any earlier value instead of becoming an empty
      // string.
      if (commentObj.has(MomentComment.SENDER_AVATAR)) {
        this.setSenderAvatar(commentObj.optString(MomentComment.SENDER_AVATAR));
      }
    }
  }
}
