/*
 * Refreshes the matcher list in the background: it rebuilds conversations, announces online
 * presence, and saves any matchers missing from the local database. It then asks the server for
 * the last message of only those new matchers. When the work ends, a ContactChangeEvent is posted
 * from the UI thread so contact views can reload.
 */
package com.evrinix.trandr.message;

import android.os.AsyncTask;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.ContactChangeEvent;
import com.evrinix.trandr.model.Friend;

import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;

public class RefreshFriendDataTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        AppChatManager.getInstance().refreshConversations(UserInfoHolder.getInstance().getMatcherList());

        XmppConnection.getInstance().sendOnlinePresence();

        HashSet<Friend> friendSet = new HashSet<>();
        for (Friend friend : UserInfoHolder.getInstance().getMatcherList()) {
            Friend localFriend = EvriNix.getDatabaseService().getFriend(friend.getId());
            if (localFriend == null) {
                EvriNix.getDatabaseService().storeFriend(friend);
                friendSet.add(friend);
            }
        }

        // When every matcher was already stored, the set is empty and no IQ is sent.
        if (friendSet.size() > 0) {
            MessageUtils.reqLastMessageIQ(XmppConnection.getInstance().getConnection(), friendSet);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        EventBus.getDefault().post(new ContactChangeEvent());
    }
}
