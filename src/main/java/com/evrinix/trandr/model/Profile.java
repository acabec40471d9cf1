/*
 * Serializable holder for one user's profile, mostly getters and setters over int codes, strings,
 * three location nodes and four photo lists. A few methods derive values from the raw fields:
 * isVip and isVerified compare status codes with fixed constants, getWrappedHeadImage picks the
 * head image to show, and isFemale reads the label of the sexuality code. clear returns every
 * field to a new profile's default, and equals and hashCode look at the id alone.
 */
package com.evrinix.trandr.model;

import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.ProfileHelper;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A user's profile: the signed-in user's own (UserInfoHolder) and, through People and Friend,
 * everyone else's. Two profiles are equal when their ids are.
 */
public class Profile implements Serializable {
  /**
   * Fixed at 1, so serialized profiles written earlier still read back while the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * vipStatus 1 means VIP; any other value, including the default 0, means not.
   */
  private static final int VIP = 1;
  private static final int VERIFIED = 4;

  private String id;
  private String nickname;
  /**
   * An int code; ProfileHelper.getSexualityText turns it into the label that isFemale reads.
   */
  private int sexuality;
  private String headImage;
  /**
   * Set while a new head image waits for review; getWrappedHeadImage prefers it over headImage.
   */
  private String headImagePending;
  private String birthday;
  private int height;
  private int children;
  private int relationship;
  private int bodyType;
  private int eyeColor;
  private int hairColor;
  private int ethnicity;
  private int occupation;
  private int education;
  private int smoking;
  private int drinking;
  private String aboutMe;
  private String aboutMyMatch;
  private String headLine;
  private int vipStatus;
  private int verifyStatus;
  private int safeSex;
  private int sexualOrientation;
  private String sexualRole;
  private int hivTest;
  private String interestedIn;
  private String hobbies;
  private LocationNode country;
  private LocationNode district;
  private LocationNode city;
  /**
   * The four photo lists start empty rather than null, and clear replaces them with new empty
   * lists.
   */
  private LinkedList<String> publicPhotoList = new LinkedList<>();
  private LinkedList<String> publicPendingPhotoList = new LinkedList<>();
  private LinkedList<String> privatePhotoList = new LinkedList<>();
  private LinkedList<String> privatePendingPhotoList = new LinkedList<>();

  public Profile() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public int getSexuality() {
    return sexuality;
  }

  public void setSexuality(int sexuality) {
    this.sexuality = sexuality;
  }

  public String getHeadImage() {
    return headImage;
  }

  public void setHeadImage(String headImage) {
    this.headImage = headImage;
  }

  public String getHeadImagePending() {
    return headImagePending;
  }

  public void setHeadImagePending(String headImagePending) {
    this.headImagePending = headImagePending;
  }

  public String getBirthday() {
    return birthday;
  }

  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getChildren() {
    return children;
  }

  public void setChildren(int children) {
    this.children = children;
  }

  public int getRelationship() {
    return relationship;
  }

  public void setRelationship(int relationship) {
    this.relationship = relationship;
  }

  public int getBodyType() {
    return bodyType;
  }

  public void setBodyType(int bodyType) {
    this.bodyType = bodyType;
  }

  public int getEyeColor() {
    return eyeColor;
  }

  public void setEyeColor(int eyeColor) {
    this.eyeColor = eyeColor;
  }

  public int getHairColor() {
    return hairColor;
  }

  public void setHairColor(int hairColor) {
    this.hairColor = hairColor;
  }

  public int getEthnicity() {
    return ethnicity;
  }

  public void setEthnicity(int ethnicity) {
    this.ethnicity = ethnicity;
  }

  public int getOccupation() {
    return occupation;
  }

  public void setOccupation(int occupation) {
    this.occupation = occupation;
  }

  public int getEducation() {
    return education;
  }

  public void setEducation(int education) {
    this.education = education;
  }

  public int getSmoking() {
    return smoking;
  }

  public void setSmoking(int smoking) {
    this.smoking = smoking;
  }

  public int getDrinking() {
    return drinking;
  }

  public void setDrinking(int drinking) {
    this.drinking = drinking;
  }

  public String getAboutMe() {
    return aboutMe;
  }

  public void setAboutMe(String aboutMe) {
    this.aboutMe = aboutMe;
  }

  public String getAboutMyMatch() {
    return aboutMyMatch;
  }

  public void setAboutMyMatch(String aboutMyMatch) {
    this.aboutMyMatch = aboutMyMatch;
  }

  public String getHeadLine() {
    return headLine;
  }

  public void setHeadLine(String headLine) {
    this.headLine = headLine;
  }

  public int getVipStatus() {
    return vipStatus;
  }

  public void setVipStatus(int vipStatus) {
    this.vipStatus = vipStatus;
  }

  public int getVerifyStatus() {
    return verifyStatus;
  }

  public void setVerifyStatus(int verifyStatus) {
    this.verifyStatus = verifyStatus;
  }

  public int getSafeSex() {
    return safeSex;
  }

  public void setSafeSex(int safeSex) {
    this.safeSex = safeSex;
  }

  public int getSexualOrientation() {
    return sexualOrientation;
  }

  public void setSexualOrientation(int sexualOrientation) {
    this.sexualOrientation = sexualOrientation;
  }

  public String getSexualRole() {
    return sexualRole;
  }

  public void setSexualRole(String sexualRole) {
    this.sexualRole = sexualRole;
  }

  public int getHivTest() {
    return hivTest;
  }

  public void setHivTest(int hivTest) {
    this.hivTest = hivTest;
  }

  public String getInterestedIn() {
    return interestedIn;
  }

  public void setInterestedIn(String interestedIn) {
    this.interestedIn = interestedIn;
  }

  public String getHobbies() {
    return hobbies;
  }

  public void setHobbies(String hobbies) {
    this.hobbies = hobbies;
  }

  public LocationNode getCountry() {
    return country;
  }

  public void setCountry(LocationNode country) {
    this.country = country;
  }

  public LocationNode getDistrict() {
    return district;
  }

  public void setDistrict(LocationNode district) {
    this.district = district;
  }

  public LocationNode getCity() {
    return city;
  }

  public void setCity(LocationNode city) {
    this.city = city;
  }

  /**
   * Returns the live list, so a caller's changes change this profile.
   */
  public LinkedList<String> getPublicPhotoList() {
    return publicPhotoList;
  }

  /**
   * Keeps the given list itself; later addPublicPhoto calls append to it.
   */
  public void setPublicPhotoList(LinkedList<String> publicPhotoList) {
    this.publicPhotoList = publicPhotoList;
  }

  /**
   * Appends at the end with no check for duplicates.
   */
  public void addPublicPhoto(String photo) {
    publicPhotoList.add(photo);
  }

  public LinkedList<String> getPublicPendingPhotoList() {
    return publicPendingPhotoList;
  }

  public void setPublicPendingPhotoList(LinkedList<String> publicPendingPhotoList) {
    this.publicPendingPhotoList = publicPendingPhotoList;
  }

  public void addPublicPendingPhoto(String photo) {
    publicPendingPhotoList.add(photo);
  }

  public LinkedList<String> getPrivatePhotoList() {
    return privatePhotoList;
  }

  public void setPrivatePhotoList(LinkedList<String> privatePhotoList) {
    this.privatePhotoList = privatePhotoList;
  }

  public void addPrivatePhoto(String photo) {
    privatePhotoList.add(photo);
  }

  public LinkedList<String> getPrivatePendingPhotoList() {
    return privatePendingPhotoList;
  }

  public void setPrivatePendingPhotoList(LinkedList<String> privatePendingPhotoList) {
    this.privatePendingPhotoList = privatePendingPhotoList;
  }

  public void addPrivatePendingPhoto(String photo) {
    privatePendingPhotoList.add(photo);
  }

  /**
   * Only the exact VIP code counts.
   */
  public boolean isVip() {
    return vipStatus == VIP;
  }

  /**
   * verifyStatus: 1 not verified, 2 pending, 3 failed, 4 verified.
   */
  public boolean isVerified() {
    return verifyStatus == VERIFIED;
  }

  /**
   * The pending head image while one waits for review, else the head image, as the owner sees it.
   */
  public String getWrappedHeadImage() {
    // With headImage "a.jpg" and headImagePending "b.jpg" this gives "b.jpg"; when
    // CommonUtil.empty reports the pending value empty it gives "a.jpg".
    return CommonUtil.empty(headImagePending) ? headImage : headImagePending;
  }

  /**
   * Read from the R.array.gender_option label: true when it names a woman ("Woman", "Trans
   * woman").
   */
  public boolean isFemale() {
    // The label text decides, so changing the wording in R.array.gender_option changes this
    // result.
    return ProfileHelper.getSexualityText(sexuality).toLowerCase().contains("woman");
  }

  /**
   * Back to a new profile's state, for sign-out.
   */
  public void clear() {
    // Ints go back to 0, strings and locations to null, and lists to new empty ones.
    id = null;
    nickname = null;
    sexuality = 0;
    headImage = null;
    headImagePending = null;
    birthday = null;
    height = 0;
    children = 0;
    relationship = 0;
    bodyType = 0;
    eyeColor = 0;
    hairColor = 0;
    ethnicity = 0;
    occupation = 0;
    education = 0;
    smoking = 0;
    drinking = 0;
    aboutMe = null;
    aboutMyMatch = null;
    headLine = null;
    vipStatus = 0;
    verifyStatus = 0;
    safeSex = 0;
    sexualOrientation = 0;
    sexualRole = null;
    hivTest = 0;
    interestedIn = null;
    hobbies = null;
    country = null;
    district = null;
    city = null;
    // New lists rather than emptied ones, so lists handed out earlier by the getters keep their
    // contents.
    publicPhotoList = new LinkedList<>();
    publicPendingPhotoList = new LinkedList<>();
    privatePhotoList = new LinkedList<>();
    privatePendingPhotoList = new LinkedList<>();
  }

  @Override
  public boolean equals(Object object) {
    // Other fields are ignored, so an old and a fresh copy of the same user are equal.
    return object instanceof Profile && CommonUtil.isObjectEquals(id, ((Profile) object).id);
  }

  @Override
  public int hashCode() {
    // Matches equals: equal ids give equal hashes. Changing the id, by setId or clear, while the
    // profile sits in a hash-based collection leaves it filed under the old hash.
    return id == null ? 0 : id.hashCode();
  }
}
