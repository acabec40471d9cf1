/*
 * Carries one user id, blockUserId, set by the constructor.
 */
package com.evrinix.trandr.event;

public class BlockEvent {
    public String blockUserId;

    public BlockEvent(String blockUserId) {
        this.blockUserId = blockUserId;
    }
}
