/*
 * Carries only momentId, the id given to the constructor.
 */
package com.evrinix.trandr.event;

public class MomentRemoveEvent {
    public String momentId;

    public MomentRemoveEvent(String momentId) {
        this.momentId = momentId;
    }
}
