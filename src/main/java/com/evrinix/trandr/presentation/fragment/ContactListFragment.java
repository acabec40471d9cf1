/*
 * Shows the chat contacts in a RecyclerView, ordered with the newest last message first. load
 * pulls the friends from AppChatManager and sorts them into contactList, and ContactAdapter reads
 * that field directly, so each reload is followed by notifyDataSetChanged. The fragment is
 * registered with EventBus from onCreateView until onDestroyView. Contact changes, history clears
 * and new messages reload the list on the main thread, and a removed friend is taken out of it. If
 * the list comes back empty while the XMPP connection is missing or not authenticated, load
 * restarts the message service, at most three times per fragment instance.
 */
package com.evrinix.trandr.presentation.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.event.ClearHistoryEvent;
import com.evrinix.trandr.event.ContactChangeEvent;
import com.evrinix.trandr.event.NewMessageEvent;
import com.evrinix.trandr.event.RemoveFriendEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.XmppConnection;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.presentation.widget.ContactItemView;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactListFragment extends ToolbarFragment {

    private static final String TAG = "ContactListFrag";
    private RecyclerView listView;
    private ContactAdapter mAdapter;
    /**
     * Starts empty so the adapter reports zero rows until load replaces the list.
     */
    private List<Friend> contactList = new ArrayList<>();
    /**
     * Never reset, so after three restart attempts, empty loads no longer start the service for
     * this instance.
     */
    private int reconnectTimes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        // onCreateView can run again on the same instance, and EventBus throws if an already
        // registered subscriber is registered again.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initToolbar(view);
        initView(view);
        // No notify here: the adapter was just set and reads contactList when the list is first
        // laid out.
        load();
        return view;
    }

    private void initToolbar(View contentView) {
        toolbarTitleId = R.id.toolbar_title;
        mToolbar = contentView.findViewById(R.id.main_toolbar);
        setMenu(true);
    }

    @Override
    protected void setBackNavigation() {
        setVipNavigation();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(R.string.chat);
    }

    private void initView(View view) {
        listView = view.findViewById(R.id.fragment_contact_list_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(linearLayoutManager);
        listView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mAdapter = new ContactAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the visible rows from the current list without reloading it.
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContactChange(ContactChangeEvent event) {
        load();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearHistory(ClearHistoryEvent event) {
        load();
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFriendRemoved(RemoveFriendEvent event) {
        deleteFriend(event.friend);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {
        load();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so events do not reach a fragment without
        // a view.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Three cases: empty and not authenticated restarts the service and skips sorting; empty but
     * authenticated sorts an empty list; non-empty is always sorted, whatever the connection
     * state. Attempts are made while the count is 0, 1 and 2, and the log shows the count before
     * it is raised.
     */
    private void load() {
        contactList = AppChatManager.getInstance().getAllFriends();
        if(CommonUtil.empty(contactList) && (XmppConnection.getInstance().getConnection() == null || !XmppConnection.getInstance().getConnection().isAuthenticated())) {
            if(reconnectTimes < 3) {
                Log.w(TAG, "Message service is not authenticated yet, Reconnect for " + reconnectTimes + " time.");
                EvriNix.getMessageService().start();
                reconnectTimes++;
            }
        } else {
            sortList();
        }
    }

    private void sortList() {
        try {
            // Most recent last message first
            Collections.sort(contactList, (o1, o2) -> {
                Date time1 = null, time2 = null;
                long milliseconds1 = 0, milliseconds2 = 0;
                try {
                    if(o1 != null && o1.getLastMessage() != null) {
                        time1 = DateTimeUtil.parseTimeString(o1.getLastMessage().getTime());
                    }

                    if(o2 != null && o2.getLastMessage() != null) {
                        time2 = DateTimeUtil.parseTimeString(o2.getLastMessage().getTime());
                    }

                    milliseconds1 = time1 == null ? 0 : time1.getTime();
                    milliseconds2 = time2 == null ? 0 : time2.getTime();


                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                if(milliseconds1 == milliseconds2) {
                    return 0;
                } else if(milliseconds2 > milliseconds1) {
                    return 1;
                }
                return -1;
            });
        } catch(Exception ex) {
            // A failed sort is only logged; the list is shown in whatever order the sort left it.
            Log.e(TAG, "Exception on sort contacts", ex);
        }
    }

    /**
     * Removal depends on Friend.equals. The list is redrawn only when the friend was in it, but
     * the conversation is deleted by id in every case.
     */
    void deleteFriend(Friend friend) {
        if(contactList.contains(friend)) {
            contactList.remove(friend);
            mAdapter.notifyDataSetChanged();
        }
        AppChatManager.getInstance().deleteConversation(friend.getId());
    }

    private static class ContactItemViewHolder extends RecyclerView.ViewHolder {
        ContactItemView contactItemView;

        ContactItemViewHolder(@NonNull View view) {
            super(view);
            contactItemView = view.findViewById(R.id.contact_list_item);
        }
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactItemViewHolder> {

        @NonNull
        @Override
        public ContactItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ContactItemViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.layout_contact_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ContactItemViewHolder holder, int position) {
            Friend contact = contactList.get(position);
            holder.contactItemView.setContent(contact);
        }

        @Override
        public int getItemCount() {
            return contactList.size();
        }

        /**
         * The position doubles as the item id, so ids move with the rows whenever the list is
         * re-sorted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
