package com.evrinix.trandr.event;

/**
 * type is the push type that names the page: "match", "like", "rose" or "fav".
 */
public class ShowLinkPageEvent {
    public String type;

    public ShowLinkPageEvent(String type) {
        this.type = type;
    }
}
