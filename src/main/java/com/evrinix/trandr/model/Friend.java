/*
 * A People subclass adding match time, the latest chat message and an unread count, with identity
 * defined by id plus nickname so Friends can serve as HashSet or HashMap keys.
 */
package com.evrinix.trandr.model;

import com.evrinix.trandr.tool.CommonUtil;

public class Friend extends People {
  public static final String MATCH_TIME = "match_time";
  private String matchTime;

  private ChatMessage lastMessage; //latest message
  //unread number
  private int unreadNumber = 0;

  public Friend(){

  }

  /**
   * Sets only id and nickname; other People fields keep their defaults.
   */
  public Friend(String userId, String nickname){
    super();
    super.setId(userId);
    super.setNickname(nickname);
  }

  public Friend(String userId, String nickName, String imgURL, int gender){
    super(userId, nickName, imgURL, gender);
  }

  public void setMatchTime(String matchTime) {
    this.matchTime = matchTime;
  }

  public String getMatchTime() {
    return matchTime;
  }

  /**
   * Written by Conversation whenever its unread counter is set or incremented.
   */
  public void setUnreadNumber(int unreadNumber) {
    this.unreadNumber = unreadNumber;
  }

  public int getUnreadNumber() {
    return unreadNumber;
  }

  //latest message of this friend
  public void setLastMessage(ChatMessage message){
    this.lastMessage = message;
  }

  public ChatMessage getLastMessage(){
    return this.lastMessage;
  }

  /**
   * Two friends are equal when both id and nickname match. A null or non-Friend argument gives false.
   */
  @Override
  public boolean equals(Object object){
    boolean isFriendEqual = true;

    if(object instanceof Friend){
      isFriendEqual = CommonUtil.isObjectEquals(super.getId(), ((Friend)object).getId());
      if(isFriendEqual){
        isFriendEqual = CommonUtil.isObjectEquals(super.getNickname(), ((Friend)object).getNickname());
      }
    }else{
      isFriendEqual = false;
    }

    return isFriendEqual;
  }
  //for set use, as key value
  @Override
  public int hashCode(){
    int hashCode = 0;
    if(super.getId() != null){
      hashCode += super.getId().hashCode();
    }

    if(super.getNickname() != null){
      hashCode += super.getNickname().hashCode();
    }

    return hashCode;
  }
}
