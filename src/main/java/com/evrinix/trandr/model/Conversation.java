/*
 * Pairs one Friend with that person's chat messages and an unread counter. Messages arrive singly
 * through addMessage or in batches through addAllMessages, which merges, removes duplicates and
 * sorts by time, and both keep the friend's last message filled. The unread counter starts from
 * the Friend's own count; setUnreadMessageNumber and addUnreadMessageNumber copy it back to the
 * Friend, while the two mark-read methods change only this object's counter.
 */
package com.evrinix.trandr.model;

import android.util.Log;

import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class Conversation {
  private Friend friend;
  private List<ChatMessage> messageList = new ArrayList<>();
  //total unread message number
  //Add 1(not need add messageNumber) for new arriving message, reduce 1 for read message
  private int unreadMessageNumber = 0;
  //owner is or not is chatting
  private boolean isChatting = false;

  public Conversation(Friend friend){
    this.friend = friend;
    if (friend != null) {
      unreadMessageNumber = friend.getUnreadNumber();
    }
  }

  /**
   * Builds a bare Friend carrying only the id, so the unread counter stays 0.
   */
  public Conversation(String userId){
    friend = new Friend();
    friend.setId(userId);
  }

  public String getUserId(){
    return this.friend.getId();
  }

  public List<ChatMessage> getMessageList(){
    return this.messageList;
  }

  /**
   * Skips null and any message already present by ChatMessage.equals, appends at the end and
   * records it as the friend's last message whatever its time.
   */
  public void addMessage(ChatMessage message){
    if(message != null && !messageList.contains(message)){
      messageList.add(message);
      friend.setLastMessage(message);
    }
  }

  /**
   * Inserts at the index with no duplicate check and no last-message update; the index must lie
   * between 0 and the list size or ArrayList throws.
   */
  public void addMessage(int localFirstPosition, ChatMessage message){
    if(message != null) {
      messageList.add(localFirstPosition, message);
    }
  }

  public void addAllMessages(List<ChatMessage> listMessage){
    if(listMessage != null && listMessage.size() > 0) {
      this.setAndSortMessages(listMessage);
      // Fills the last message only when the friend has none; after sorting, the final element is
      // the newest.
      if(friend != null && CommonUtil.empty(friend.getLastMessage())) {
        friend.setLastMessage(messageList.get(messageList.size() - 1));
      }
    }
  }

  private void setAndSortMessages(List<ChatMessage> listMessage){
    // Appends the current messages onto the caller's list, so the passed list is changed; the
    // HashSet then drops duplicates by ChatMessage equals and hashCode and loses order, which the
    // sort restores.
    listMessage.addAll(messageList);
    //remove duplicate item, HashSet doesn't add duplicate item
    HashSet<ChatMessage> setMessages = new HashSet<>(listMessage);
    ArrayList<ChatMessage> listMessageWithoutDup = new ArrayList<>(setMessages);
    try {
      //sort by time, oldest first
      Collections.sort(listMessageWithoutDup, (lm, rm) -> {
        Date leftDate = DateTimeUtil.parseTimeString(lm.getTime());
        Date rightDate = DateTimeUtil.parseTimeString(rm.getTime());
        long leftMS = 0;
        long rightMS = 0;
        // A failed parse makes getTime throw before both values are set, leaving the rest at 0;
        // e.g. if only the right time fails, the left message compares as later.
        try {
          leftMS = leftDate.getTime();
          rightMS = rightDate.getTime();
        } catch (Exception e) {
          e.printStackTrace();
        }
        int result;
        if(leftMS == rightMS){
          result = 0;
        }else if(rightMS > leftMS){
          result = -1;
        }else{
          result = 1;
        }
        return result;
      });
    }catch (Exception e){
      Log.e("Conversation", "Exception on sort messages", e);
    }
    messageList.clear();
    messageList.addAll(listMessageWithoutDup);
  }

  public void clearMessages(){
    this.messageList.clear();
  }

  public void setUnreadMessageNumber(int messageNumber){
    this.unreadMessageNumber = messageNumber;
    this.friend.setUnreadNumber(messageNumber);
  }

  public void addUnreadMessageNumber(){
    this.unreadMessageNumber = this.unreadMessageNumber + 1;
    this.friend.setUnreadNumber(this.unreadMessageNumber);
  }

  public int getUnreadMessageNumber(){
    return this.unreadMessageNumber;
  }

  //mark all local message read
  public void markAllMessagesRead(){
    this.unreadMessageNumber = 0;
  }

  public void markSingleMessageRead(){
    if(this.unreadMessageNumber > 0){
      this.unreadMessageNumber--;
    }
  }

  public void setFriend(Friend friend) {
    this.friend = friend;
    if (friend != null) {
      this.unreadMessageNumber = friend.getUnreadNumber();
    }
  }

  public Friend getFriend() {
    return friend;
  }

  public void setChatting(boolean chatting) {
    isChatting = chatting;
  }

  public boolean isChatting() {
    return isChatting;
  }
}
