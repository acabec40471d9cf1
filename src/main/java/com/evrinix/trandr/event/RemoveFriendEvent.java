/*
 * Carries the Friend given to the constructor, as a public field.
 */
package com.evrinix.trandr.event;

import com.evrinix.trandr.model.Friend;

public class RemoveFriendEvent {
    public Friend friend;

    public RemoveFriendEvent(Friend friend) {
        this.friend = friend;
    }
}
