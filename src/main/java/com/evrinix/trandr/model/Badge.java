/*
 * Keeps the unread counters shown as badges, one int per category, filled all at once from a
 * server JSON object by initData or changed one at a time through the setters, setValue and
 * reducePhotoRequestCount. The TYPE_ constants pick which counter setValue writes, while
 * getValueFromStringId maps navigation string resource ids to counters. The totals are summed from
 * the fields on each call and never stored, so they always follow the latest counter values.
 */
package com.evrinix.trandr.model;

import com.evrinix.trandr.R;
import com.evrinix.trandr.tool.CommonUtil;

import org.json.JSONObject;

public class Badge {
  private int newMessageCount;
  private int newMatchCount;
  private int newMomentCount;
  private int newLikeMeCount;
  private int newRoseMeCount;
  private int newFavdMeCount;
  private int newViewedMeCount;
  private int photoRequestCount;
  private int notificationCount;

  public static final int TYPE_MESSAGE = 1;
  public static final int TYPE_MOMENT = 2;
  public static final int TYPE_MATCH = 3;
  public static final int TYPE_LIKE_ME = 5;
  public static final int TYPE_ROSE = 6;
  public static final int TYPE_FAV = 7;
  public static final int TYPE_VIEWED_ME = 8;
  public static final int TYPE_GIFT = 9;
  public static final int TYPE_PHOTO_REQUEST = 10;
  public static final int TYPE_NOTIFICATION = 12;

  public Badge(){}

  public void setNewMessageCount(int count){
    this.newMessageCount = count;
  }
  public int getNewMessageCount(){
    return this.newMessageCount;
  }

  public void setNewMatchCount(int count){
    this.newMatchCount = count;
  }
  public int getNewMatchCount(){
    return this.newMatchCount;
  }

  public void setNewMomentCount(int count){
    this.newMomentCount = count;
  }
  public int getNewMomentCount(){
    return this.newMomentCount;
  }

  public void setNewLikeMeCount(int count){
    this.newLikeMeCount = count;
  }
  public int getNewLikeMeCount(){
    return this.newLikeMeCount;
  }

  public void setNewRoseMeCount(int count){
    this.newRoseMeCount = count;
  }
  public int getNewRoseMeCount(){
    return this.newRoseMeCount;
  }

  public void setNewFavdMeCount(int count){
    this.newFavdMeCount = count;
  }
  public int getNewFavdMeCount(){
    return this.newFavdMeCount;
  }

  public void setNewViewedMeCount(int count){
    this.newViewedMeCount = count;
  }
  public int getNewViewedMeCount(){
    return this.newViewedMeCount;
  }

  public int getNotificationCount() {
    return notificationCount;
  }

  public void setNotificationCount(int notificationCount) {
    this.notificationCount = notificationCount;
  }

  public void setPhotoRequestCount(int photoRequestCount) {
    this.photoRequestCount = photoRequestCount;
  }

  public int getPhotoRequestCount() {
    return this.photoRequestCount;
  }

  /**
   * Never goes below zero: a call at 3 leaves 2, a call at 0 leaves 0.
   */
  public void reducePhotoRequestCount(){
    if(this.photoRequestCount > 0){
      this.photoRequestCount--;
    }
  }

  /**
   * Rose, viewed-me and favourited counts together; e.g. rose 1, viewed 2, fav 0 gives 3.
   */
  public int getNewConnectionCount(){
    return this.newRoseMeCount + this.newViewedMeCount + this.newFavdMeCount;
  }

  public int getNewHistoryCount(){
    return this.newLikeMeCount + this.newMatchCount;
  }

  /**
   * Connection plus history totals; with the example above and like-me 4, match 1 this gives 3 + 5
   * = 8. Message, moment, photo-request and notification counts are not part of it.
   */
  public int getNewBadgeCount(){
    return getNewConnectionCount() + getNewHistoryCount();
  }

  /**
   * Overwrites all nine counters together; org.json optInt yields 0 for a missing or non-numeric
   * key, so an absent key resets that counter. When CommonUtil.empty reports the object empty,
   * every counter keeps its previous value.
   */
  public void initData(JSONObject badgeObj){
    if(!CommonUtil.empty(badgeObj)){
      this.newMessageCount = badgeObj.optInt("message");
      this.newMatchCount = badgeObj.optInt("match");
      this.newMomentCount = badgeObj.optInt("moment");
      this.newLikeMeCount = badgeObj.optInt("likeme");
      this.newRoseMeCount = badgeObj.optInt("rose");
      this.newFavdMeCount = badgeObj.optInt("fav");
      this.newViewedMeCount = badgeObj.optInt("viewedme");
      this.photoRequestCount = badgeObj.optInt("album_request");
      this.notificationCount = badgeObj.optInt("notification");
    }
  }

  /**
   * Resets every counter, messages and notifications included, to 0.
   */
  public void clear(){
    this.newMessageCount = 0;
    this.newMatchCount = 0;
    this.newMomentCount = 0;
    this.newLikeMeCount = 0;
    this.newRoseMeCount = 0;
    this.newFavdMeCount = 0;
    this.newViewedMeCount = 0;
    this.photoRequestCount = 0;
    this.notificationCount = 0;
  }

  /**
   * Writes only the counter named by messageType; TYPE_MESSAGE, TYPE_MOMENT, TYPE_GIFT and any
   * unknown code match no case and change nothing, so message and moment counts must go through
   * their own setters.
   */
  public void setValue(int messageType, int count){
    switch (messageType){
      case TYPE_MATCH:
        this.newMatchCount = count;
        break;
      case TYPE_LIKE_ME:
        this.newLikeMeCount = count;
        break;
      case TYPE_ROSE:
        this.newRoseMeCount = count;
        break;
      case TYPE_FAV:
        this.newFavdMeCount = count;
        break;
      case TYPE_VIEWED_ME:
        this.newViewedMeCount = count;
        break;
      case TYPE_NOTIFICATION:
        this.notificationCount = count;
        break;
      case TYPE_PHOTO_REQUEST:
        this.photoRequestCount = count;
        break;
    }
  }

  /**
   * Gives 0 for any resource id other than the five listed, so a caller cannot tell an unmapped id
   * from a zero count.
   */
  public int getValueFromStringId(int naviId){
    int value = 0;
    switch (naviId){
      case R.string.like_me:
        value = this.newLikeMeCount;
        break;
      case R.string.matches:
        value = this.newMatchCount;
        break;
      case R.string.viewed_me:
        value =this.newViewedMeCount;
        break;
      case R.string.favd_me:
        value = this.newFavdMeCount;
        break;
      case R.string.rose_me:
        value = this.newRoseMeCount;
        break;
    }

    return value;
  }

}
