/*
 * Holds one moment post with its author's profile and location, image size, like and comment
 * counts, and likers. initData fills it from a server JSON object: top-level keys give the post
 * data, a nested author object gives the sender fields and country, state and city nodes, and a
 * liked_list array gives People entries. Getters and setters expose each field to other code, and
 * the class is Serializable so a moment can be passed along as one object.
 */
package com.evrinix.trandr.model;

import android.util.Log;

import com.evrinix.trandr.tool.CommonUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Moment implements Serializable{
  public static final String ID = "moment_id";
  public static final String TITLE = "title";
  public static final String CONTENT = "text";
  public static final String SENDER_ID = "by";
  public static final String SENDER_NICK = "nickname";
  public static final String SENDER_GENDER = "sexuality";
  public static final String CREATE_TIME = "create_time";
  public static final String CREATE_TIME_STAMP = "create_time_stamp";
  public static final String AUTHOR = "author";
  public static final String SENDER_AVATAR = "headimg";
  public static final String SENDER_CITY = "city";
  public static final String SENDER_VIP = "vip_status";
  public static final String LIKE_COUNT = "liked_count";
  public static final String LIKED = "liked";
  public static final String COMMENT_COUNT = "comment_count";
  public static final String PHOTO = "photo";
  /**
   * WEIGHT is the key whose value initData stores as the image width, paired with HEIGHT for the
   * height.
   */
  public static final String WEIGHT = "weight";
  public static final String HEIGHT = "height";
  public static final String LIKE_DETAIL = "liked_list";

  private static final long serialVersionUID = 1204795426945L;
  private String momentId;
  private String title;
  private String content;
  private String senderId;
  private String senderNick;
  private String senderBirthday;
  private int senderGender;
  private String senderAvatar;
  private int likeCount;
  private boolean isLiked;
  private int commentCount;
  /**
   * Both default to false and are set from the author object by initData.
   */
  private boolean isSenderVip = false;
  private boolean isSenderVerified = false;
  private String createTime;
  private long createTimeStamp;
  private String momentImage;
  //Moment photo size
  private int momentImageWidth;
  private int momentImageHeight;
  private LocationNode senderCountry;
  private LocationNode senderDistrict;
  private LocationNode senderCity;

  private List<People> likerList = new ArrayList<>();
  /**
   * isVerify changes only through setIsVerify; isProcessed defaults to true and is set from the
   * status key by initData.
   */
  private boolean isVerify = false;
  private boolean isProcessed = true;

  public Moment(){

  }

  public void setMomentId(String momentId) {
    this.momentId = momentId;
  }

  public String getMomentId() {
    return momentId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getTitle() {
    return this.title;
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

  public void setSenderAvatar(String senderAvatar){
    this.senderAvatar = senderAvatar;
  }

  public String getSenderAvatar(){
    return this.senderAvatar;
  }

  public void setSenderCountry(LocationNode senderCountry) {
    this.senderCountry = senderCountry;
  }

  public LocationNode getSenderCountry() {
    return senderCountry;
  }

  public void setSenderDistrict(LocationNode senderDistrict) {
    this.senderDistrict = senderDistrict;
  }

  public LocationNode getSenderDistrict() {
    return this.senderDistrict;
  }

  public void setSenderCity(LocationNode senderCity) {
    this.senderCity = senderCity;
  }

  public LocationNode getSenderCity() {
    return senderCity;
  }

  public void setSenderGender(int senderGender) {
    this.senderGender = senderGender;
  }

  public int getSenderGender() {
    return senderGender;
  }

  public void setSenderBirthday(String birthday) {
    this.senderBirthday = birthday;
  }

  public String getSenderBirthday() {
    return this.senderBirthday;
  }

  public void setCreateTime(String createTime) {
    this.createTime = createTime;
  }

  public String getCreateTime() {
    return createTime;
  }

  public long getCreateTimeStamp() {
    return createTimeStamp;
  }

  public void setCreateTimeStamp(long createTimeStamp) {
    this.createTimeStamp = createTimeStamp;
  }

  public void setLikeCount(int likeCount) {
    this.likeCount = likeCount;
  }

  public int getLikeCount() {
    return likeCount;
  }

  public void setLiked(boolean liked) {
    isLiked = liked;
  }

  public boolean isLiked() {
    return isLiked;
  }

  public void setSenderVip(boolean senderVip) {
    isSenderVip = senderVip;
  }

  public boolean isSenderVip() {
    return isSenderVip;
  }

  public void setSenderVerified(boolean senderVerified) {
    isSenderVerified = senderVerified;
  }

  public boolean isSenderVerified() {
    return isSenderVerified;
  }

  public void setCommentCount(int commentCount) {
    this.commentCount = commentCount;
  }

  public int getCommentCount() {
    return commentCount;
  }

  public void setMomentImage(String momentImage) {
    this.momentImage = momentImage;
  }

  public String getMomentImage(){
    return this.momentImage;
  }

  public int getMomentImageWidth() {
    return momentImageWidth;
  }

  public void setMomentImageWidth(int momentImageWidth) {
    this.momentImageWidth = momentImageWidth;
  }

  public int getMomentImageHeight() {
    return momentImageHeight;
  }

  public void setMomentImageHeight(int momentImageHeight) {
    this.momentImageHeight = momentImageHeight;
  }

  /**
   * Replaces the list reference itself; later addLiker calls append to the list passed here.
   */
  public void setLikerList(List<People> likerList) {
    this.likerList = likerList;
  }

  public List<People> getLikerList() {
    return likerList;
  }

  /**
   * Appends with no duplicate or null check.
   */
  public void addLiker(People liker) {
    this.likerList.add(liker);
  }

  public boolean isVerify(){
    return this.isVerify;
  }

  public void setIsVerify(boolean isVerify){
    this.isVerify = isVerify;
  }

  public boolean isProcessed() {
    return isProcessed;
  }

  public void setIsProcessed(boolean isProcessed) {
    this.isProcessed = isProcessed;
  }

  public void initData(JSONObject momentObj){
    // Nothing changes when CommonUtil.empty reports the object empty. Otherwise fields are written
    // with org.json defaults of empty string or 0 for missing keys, except author-derived fields
    // when the author object is absent and the avatar and location nodes when their keys are
    // absent, which all keep earlier values.
    if(!CommonUtil.empty(momentObj)) {
      this.setMomentId(momentObj.optString("id"));
      this.setMomentImage(momentObj.optString(Moment.PHOTO));
      this.setMomentImageWidth(momentObj.optInt(Moment.WEIGHT, 0));
      this.setMomentImageHeight(momentObj.optInt(Moment.HEIGHT, 0));

      JSONObject authorObj = momentObj.optJSONObject(Moment.AUTHOR);
      if (!CommonUtil.empty(authorObj)) {
        this.setSenderId(authorObj.optString("_id"));
        this.setSenderNick(authorObj.optString("nickname"));
        this.setSenderGender(authorObj.optInt("sexuality"));
        this.setSenderBirthday(authorObj.optString("birthday"));
        // Any is_vip above 0 counts as VIP, but verified needs exactly 4, so 3 or 5 gives false.
        this.setSenderVip(authorObj.optInt("is_vip", 0) > 0);
        this.setSenderVerified(authorObj.optInt("verify_status", 0) == 4);  //status: 4 is verified user
        // Checked with has, so a missing avatar keeps any earlier value instead of becoming an
        // empty string.
        if (authorObj.has(Moment.SENDER_AVATAR)) {
          this.setSenderAvatar(authorObj.optString(Moment.SENDER_AVATAR));
        }
        //country
        JSONObject countryObject = authorObj.optJSONObject("country");
        if(countryObject != null) {
          // As the top level, the country gets a null parent rather than the empty default, and it
          // alone carries an iso code.
          LocationNode countryNode = new LocationNode(countryObject.optString(LocationNode.ID),
              countryObject.optString(LocationNode.NAME), null);
          //iso
          countryNode.iso = countryObject.optString(LocationNode.ISO);
          this.setSenderCountry(countryNode);
        }
        //district
        JSONObject districtObject = authorObj.optJSONObject("state");
        if(districtObject != null) {
          // State and city point to their parent by id, country_id for the state and state_id for
          // the city, forming a chain up to the country.
          LocationNode districtNode = new LocationNode(districtObject.optString(LocationNode.ID),
              districtObject.optString(LocationNode.NAME), districtObject.optString("country_id"));
          this.setSenderDistrict(districtNode);
        }
        //city
        JSONObject cityObject = authorObj.optJSONObject("city");
        if(cityObject != null) {
          LocationNode cityNode = new LocationNode(cityObject.optString(LocationNode.ID),
              cityObject.optString(LocationNode.NAME), cityObject.optString("state_id"));
          this.setSenderCity(cityNode);
        }
      }
      this.setContent(momentObj.optString(Moment.CONTENT));
      this.setLikeCount(momentObj.optInt(Moment.LIKE_COUNT, 0));
      // Read as an int; any value above 0 sets isLiked.
      this.setLiked(momentObj.optInt(Moment.LIKED, 0) > 0);
      this.setCommentCount(momentObj.optInt(Moment.COMMENT_COUNT, 0));
      this.setCreateTime(momentObj.optString(Moment.CREATE_TIME));
      this.setCreateTimeStamp(momentObj.optLong(Moment.CREATE_TIME_STAMP));
      // A missing status defaults to 1 and marks the moment processed; 0 or a negative value marks
      // it unprocessed.
      this.setIsProcessed(momentObj.optInt("status", 1) > 0);
      //update second level of moment's data
      JSONArray likerArray = momentObj.optJSONArray(Moment.LIKE_DETAIL);
      // Likers are appended to the existing list, so calling initData twice on one object repeats
      // them.
      if (!CommonUtil.empty(likerArray)) {
        try {
          for (int i = 0; i < likerArray.length(); i++) {
            // An entry that is not an object makes optJSONObject return null and the next call
            // throw; the catch then ends the whole loop, keeping likers added before it. A missing
            // sexuality defaults to 1 here, whereas the author's defaults to 0.
            JSONObject likerObj = likerArray.optJSONObject(i);
            People liker = new People(likerObj.optString("_id"),
                likerObj.optString("nickname"),
                likerObj.optString("headimg"),
                likerObj.optInt("sexuality", 1));
            this.addLiker(liker);
          }
        } catch (Exception e) {
          Log.e("MomentObj", "Init liker array failed", e);
        }
      }
    }
  }
}
