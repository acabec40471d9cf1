/*
 * Extends Profile with the fields a people listing needs: age, whether this user likes the viewer,
 * rose permission, distance and album count. The string constants are the keys that
 * SearchPreference uses for these values in maps and request parameters.
 */
package com.evrinix.trandr.model;

public class People extends Profile {
    public static final String AGE = "age";
    public static final String DISTANCE = "distance";
    /**
     * AGE is the request parameter for an age range, and DISTANCE is both a map key and a request
     * parameter in SearchPreference.
     */
    public static final String CAN_SEND_ROSE = "can_send_rose";

    private int age;
    private boolean isLikeMe;
    private int canSendRose;
    private double distance;
    private int albumCount = 0;

    public People() {

    }

    /**
     * Fills the inherited Profile fields through its setters; the fields declared here keep their
     * defaults until they are set.
     */
    public People(String userId, String nickname, String headImage, int sexuality) {
        setId(userId);
        setNickname(nickname);
        setHeadImage(headImage);
        setSexuality(sexuality);
    }


    public void setAge(int age) {
        this.age = age;
    }

    public int getAge() {
        return age;
    }


    public void setLikeMe(boolean likeMe) {
        this.isLikeMe = likeMe;
    }

    public boolean isLikeMe() {
        return isLikeMe;
    }

    public void setCanSendRose(int canSendRose) {
        this.canSendRose = canSendRose;
    }

    /**
     * Stored as an int, so any positive value reads as true, and zero or a negative value reads as
     * false.
     */
    public boolean isCanSendRose() {
        return canSendRose > 0;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return this.distance;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }
}
