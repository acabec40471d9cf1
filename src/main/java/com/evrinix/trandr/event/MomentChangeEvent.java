/*
 * Carries a moment id, its like and comment counts and whether it is liked, all set by the
 * constructor.
 */
package com.evrinix.trandr.event;

public class MomentChangeEvent {
    public String momentId;
    public int likeCount;
    public int commentCount;
    public boolean isLiked;

    public MomentChangeEvent(String momentId, int likeCount, int commentCount, boolean isLiked) {
        this.momentId = momentId;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.isLiked = isLiked;
    }
}
