/*
 * Carries one user id, userId, set by the constructor.
 */
package com.evrinix.trandr.event;

public class ClearHistoryEvent {
    public String userId;

    public ClearHistoryEvent(String userId) {
        this.userId = userId;
    }
}
