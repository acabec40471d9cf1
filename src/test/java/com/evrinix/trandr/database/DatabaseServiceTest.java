/*
 * Checks the chat database layer: a message id wider than an int survives a store and reload, and
 * one DatabaseService instance keeps its open handle while another instance reads the shared
 * database. Peer.logOutAll runs after each test so a login does not carry into the next.
 */
package com.evrinix.trandr.database;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.Peer;
import com.evrinix.trandr.model.ChatMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {
    @After
    public void tearDown() {
        Peer.logOutAll();
    }

    @Test
    public void historyKeepsMessageIdsBeyondIntRange() {
        Peer ann = new Peer("Ann");
        ann.logInToApp();
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so any int column or cast on the way
        // would change it.
        EvriNix.getDatabaseService().storeMessage(new ChatMessage(3000000000L, "12345", ann.uid, "hi", "2020-01-01 10:00:00"));
        assertEquals(3000000000L, EvriNix.getDatabaseService().getChatMessageHistory("12345").get(0).getId());
    }

    @Test
    public void closingOneServiceKeepsTheSharedDatabaseOpenForAnother() {
        // app is the application's instance and other a second one over the same context.
        // other.getAllFriends() is the access that must leave app's handle open.
        DatabaseService app = EvriNix.getDatabaseService(), other = new DatabaseService(EvriNix.getContext());
        app.openDatabase();
        other.getAllFriends();
        assertTrue(app.mDatabase.isOpen());
        app.closeDatabase();
    }
}
