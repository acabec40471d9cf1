/*
 * Runs a one-to-one chat screen with the friend passed as the "user" extra. onCreate looks up or
 * creates that friend's Conversation in AppChatManager, points the adapter at the conversation's
 * message list, and loads history either from the local database on a background task or by asking
 * the XMPP server, with EventBus events triggering redraws. Each onStart checks the XMPP
 * connection, clears unread state and asks the server whether the friend has blocked the user,
 * while onStop closes the Smack Chat. Sending creates that Chat lazily and, on the first message
 * of a newly created conversation, stores the friend and registers the contact with the server.
 */
package com.evrinix.trandr.presentation.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.widget.PopupWindowCompat;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.CallBack;
import com.evrinix.trandr.R;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.ChatHistoryEvent;
import com.evrinix.trandr.event.ContactChangeEvent;
import com.evrinix.trandr.event.NewMessageEvent;
import com.evrinix.trandr.event.UnreadChangeEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.message.XmppConnection;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Conversation;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.ChatMessageView;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;
import com.evrinix.trandr.tool.ToastUtil;
import com.evrinix.trandr.tool.UiViewHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONObject;

public class ChatActivity extends ToolbarActivity implements View.OnClickListener {

    private final static String TAG = "ChatActivity";

    /**
     * Gap in milliseconds below which a message's time label is hidden: 20 * 60 * 1000 =
     * 1,200,000, that is 20 minutes.
     */
    private final static int TIME_INTERVAL = 20 * 60 * 1000;

    private Conversation conversation;

    private EditText messageEditText;

    private List<ChatMessage> messageList = new ArrayList<>();

    private MessageAdapter mAdapter;

    private ListView listView;

    /**
     * Set from the intent in onCreate; every later method reads it without a null check, so
     * nothing else may run if it is empty.
     */
    Friend chatUser;

    /**
     * Created on the first send and closed and cleared in onStop, so the first send after the
     * screen returns builds a new Chat.
     */
    private Chat chat;

    private View welcomeView;

    /**
     * True when no conversation with this friend existed on entry; the first message sent then
     * stores the friend, and the flag is cleared so that happens once per conversation.
     */
    private boolean isRookie = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The check avoids registering twice with EventBus, which throws for a subscriber that is
        // already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        chatUser = (Friend) getIntent().getSerializableExtra("user");

        // Returning right after finish() leaves conversation null; Android then goes straight to
        // onDestroy without onStart or onStop, and onDestroy still unregisters the bus
        // registration made above.
        if (CommonUtil.empty(chatUser)) {
            ToastUtil.showShort("Error occurred.");
            finish();
            return;
        }

        // An existing conversation is fetched by id; otherwise the overload taking the Friend is
        // used and the screen counts as a new contact.
        if (AppChatManager.getInstance().isConversationExists(chatUser.getId())) {
            conversation = AppChatManager.getInstance().getConversation(chatUser.getId());
        }
        else {
            isRookie = true;
            conversation = AppChatManager.getInstance().getConversation(chatUser);
        }
        // After a re-creation the conversation made on first entry exists, so the saved flag counts.
        if (savedInstanceState != null) {
            isRookie = savedInstanceState.getBoolean("isRookie", isRookie);
        }

        // The adapter draws from this list, so it must be set before initView builds the adapter.
        messageList = conversation.getMessageList();

        initView();
        // Runs after initView because the history callbacks use welcomeView and mAdapter.
        loadHistory();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, so a dropped connection is restarted before
        // the user can send. The ping waits for the server, so it runs off the main thread.
        new Thread(this::checkXmppConnection).start();

        //Flag the conversation as active; cleared again in onStop.
        conversation.setChatting(true);

        //Mark message list reads
        if (conversation.getUnreadMessageNumber() > 0) {
            conversation.setUnreadMessageNumber(0);
            markAllMessageAsRead();
        }

        checkIfBlocked();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isRookie", isRookie);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closing here pairs with the lazy creation in sendMessage.
        if (chat != null) {
            chat.close();
            chat = null;
        }

        conversation.setChatting(false);
    }

    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the bus no longer delivers events to a
        // destroyed screen.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_report:
                openReportAbuse();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.message_send_button:
                sendMessage();
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {
        // Only messages from this friend while the screen is between onStart and onStop are shown
        // and marked read; a messageId of 0 or less is only redrawn, not marked.
        if (chatUser.getId().equals(event.sender) && conversation.isChatting()) {
            mAdapter.notifyDataSetChanged();

            if (event.messageId > 0) {
                markMessageAsRead(event.messageId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryReceive(ChatHistoryEvent event) {
        // Every history event redraws, whatever friend it is for.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Asks msg/block_check whether check_id has blocked the user; is_block equal to 1 removes the
     * conversation and closes the screen after the alert, and any other value, failure or cancel
     * changes nothing.
     */
    private void checkIfBlocked() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("check_id", chatUser.getId());

        NetworkService.getInstance().submitRequest("msg/block_check", params, new NetworkService.OnJsonHttpResponseCallBack() {

            @Override
            public void onSuccess(JSONObject response) {
                int isBlock = response.optInt("is_block");

                if (isBlock == 1) {
                    AppChatManager.getInstance().deleteConversation(chatUser.getId());
                    // A list redraw while the alert shows can recreate the conversation through
                    // getConversation, so OK drops it again and has the Chat tab reload.
                    DialogFactory.showAlertDialog(ChatActivity.this, getString(R.string.notice),
                            getString(R.string.have_blocked_by, chatUser.getNickname()), false, R.string.ok, (dialog, which) -> {
                                AppChatManager.getInstance().clearConversation(chatUser.getId());
                                EventBus.getDefault().post(new ContactChangeEvent());
                                finish();
                            }, 0, null, false);
                }
            }

            @Override
            public void onFail(JSONObject response) {
                // Discard the failed request
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Called on a background thread from onStart because pingMyServer waits for the server. A null
     * connection, a false ping and any exception from the ping all count as not alive and restart
     * the message service.
     */
    private void checkXmppConnection() {
        AbstractXMPPConnection connection = XmppConnection.getInstance().getConnection();

        boolean isAlive = false;

        if (connection != null) {
            PingManager pingManager = PingManager.getInstanceFor(connection);
            try {
                isAlive = pingManager.pingMyServer();
            } catch (Exception e) {

            }
        }

        if (!isAlive) {
            Log.i(TAG, "Connection is losing, restart message service to connect.");
            EvriNix.getMessageService().start();
        }
    }

    private void openReportAbuse() {
        Intent intent = new Intent(ChatActivity.this, ReportAbuseActivity.class);
        // The report screen gets the friend's id under "uid".
        intent.putExtra("uid", chatUser.getId());
        startNextActivity(intent, 2);
    }

    private void loadHistory() {
        // Comparing against the literal "true" makes a missing mark count as not loaded.
        boolean isLocalLoaded = "true".equals(UserInfoHolder.getInstance().getMessageHistoryMark(chatUser.getId()));
        if (isLocalLoaded) {
            // Only an empty list is filled from the database; a list that already holds messages
            // needs no load, so only the welcome view is hidden.
            if (messageList.size() == 0) {
                LoadHistoryFromDB load = new LoadHistoryFromDB();
                load.setOnTaskFinishListener(result -> {
                    welcomeView.setVisibility(((List)result).size() > 0 ? View.GONE : View.VISIBLE);
                    conversation.addAllMessages((List<ChatMessage>) result);
                    mAdapter.notifyDataSetChanged();
                });
                load.execute(chatUser.getId());
            }
            else {
                welcomeView.setVisibility(View.GONE);
            }
        }
        else {
            // Without a local copy the history is requested over XMPP; a false return restarts the
            // message service, and onHistoryReceive redraws when a ChatHistoryEvent arrives.
            boolean isSuccess = MessageUtils.getMessageHistory(XmppConnection.getInstance().getConnection(), chatUser.getId());

            if (!isSuccess) {
                Log.i(TAG, "XMPP connection is closed unexpectedly, restart message service.");
                EvriNix.getMessageService().start();
            }
        }
    }

    private void initView() {
        // The toolbar ids and menu must be set before initToolbar reads them.
        toolbarId = R.id.main_toolbar;
        rightMenuId = R.menu.menu_report;
        toolbarTitleId = R.id.toolbar_title;
        initToolbar(chatUser.getNickname());

        mAdapter = new MessageAdapter(this);
        listView = findViewById(R.id.chat_message_list);
        listView.setAdapter(mAdapter);

        messageEditText = findViewById(R.id.message_send_text);
        TextView send = findViewById(R.id.message_send_button);
        send.setOnClickListener(this);

        welcomeView = findViewById(R.id.chat_message_welcome);
        TextView welcomeText = findViewById(R.id.chat_message_wel_text);
        welcomeText.setText(getResources().getString(R.string.you_have_matched_with, chatUser.getNickname()));
        ImageView welcomeAvatar = findViewById(R.id.chat_message_wel_avatar);
        ImageLoaderHelper.showCircleImage(this, PhotoUtils.getImageUrl(conversation.getFriend().getHeadImage(), PhotoUtils.AVATAR, chatUser.getId()), welcomeAvatar, R.drawable.empty_avatar);
    }

    /**
     * Sends the typed text to the friend. Empty input does nothing and keeps the field as is;
     * otherwise the field is cleared whether or not sending worked.
     */
    private void sendMessage() {
        if (chat == null) {
            // Reused between sends until onStop clears it.
            chat = AppChatManager.getInstance().createChat(chatUser.getId());
        }

        Editable msgContent = messageEditText.getText();

        if (msgContent.length() > 0) {
            if (chat != null) {
                // New outgoing messages carry id 0, the current user as sender, the friend as
                // receiver and the current time in stdFullSdf format.
                ChatMessage msg = new ChatMessage(0, UserInfoHolder.getInstance().getProfile().getId(), chatUser.getId(), msgContent.toString(), DateTimeUtil.getFormatTime(new Date(), DateTimeUtil.stdFullSdf));

                AppChatManager.getInstance().sendMessage(chat, msg, null);

                // The message is appended locally right after sendMessage is called, before any
                // reply.
                conversation.addMessage(msg);

                mAdapter.notifyDataSetChanged();

                if (isRookie) {
                    // A match time that is already set is kept; only an empty one is filled with
                    // the current time.
                    if (CommonUtil.empty(chatUser.getMatchTime())) {
                        chatUser.setMatchTime(DateTimeUtil.getFormatTime(new Date(), DateTimeUtil.stdFullSdf));
                    }

                    EvriNix.getDatabaseService().storeFriend(chatUser);

                    // Tells contact lists to refresh now that the friend is stored.
                    EventBus.getDefault().post(new ContactChangeEvent());

                    // Cleared before the request below so later sends skip this block.
                    isRookie = false;

                    createRelationship();
                }
            }
            else {
                ToastUtil.showShort("Send message failed, please try it again later.");
                EvriNix.getMessageService().start();
            }

            messageEditText.setText("");
        }
    }

    /**
     * Registers the contact with user/temporary_chat; the null callback means the response is
     * ignored.
     */
    private void createRelationship() {
        RequestParams params = new RequestParams();
        params.put("token", SessionManager.getSessionId());
        params.put("to", chatUser.getId());

        NetworkService.getInstance().submitRequest("user/temporary_chat", params, null);
    }

    /**
     * Marks the message read in the archive and then in the in-memory conversation; the
     * conversation step is skipped when it is null.
     */
    private void markMessageAsRead(long messageId) {
        EvriNix.getMessageArchiveManager().markMessageAsRead(chatUser.getId(), messageId);

        if (conversation != null) {
            conversation.markSingleMessageRead();
        }
    }

    /**
     * Marks every message from this friend read; the two events are posted only when a
     * conversation exists, so other screens refresh their contact and unread counts.
     */
    private void markAllMessageAsRead() {
        EvriNix.getMessageArchiveManager().markAllMessageAsRead(chatUser.getId());

        if (conversation != null) {
            conversation.markAllMessagesRead();
            EventBus.getDefault().post(new ContactChangeEvent());
            EventBus.getDefault().post(new UnreadChangeEvent());
        }
    }

    /**
     * Holds the message view looked up once per inflated row so recycled rows skip findViewById.
     */
    private static class ChatMessageViewHolder {
        ChatMessageView messageView;
    }

    private class MessageAdapter extends BaseAdapter {

        private Context mContext;

        private LayoutInflater mInflater;

        public MessageAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Count and items come straight from messageList, so every change to it must be
            // followed by notifyDataSetChanged.
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatMessageViewHolder holder;
            View view;

            // A null convertView means a new row is inflated and tagged with its holder; otherwise
            // the recycled row's holder is reused.
            if (convertView == null) {
                holder = new ChatMessageViewHolder();
                view = mInflater.inflate(R.layout.layout_message_list_item, null);

                holder.messageView = view.findViewById(R.id.message_list_item);
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (ChatMessageViewHolder) view.getTag();
            }

            ChatMessage message = messageList.get(position);

            holder.messageView.setMessageContent(messageList.get(position));

            // The first row always keeps its time label; each later row hides it when
            // isInTimeInterval reports it within TIME_INTERVAL of the row before.
            if (position > 0) {
                ChatMessage preMsg = messageList.get(position - 1);
                if (DateTimeUtil.isInTimeInterval(message.getTime(), preMsg.getTime(), TIME_INTERVAL)) {
                    View timeView = holder.messageView.getTimeView();
                    if (timeView != null) {
                        timeView.setVisibility(View.GONE);
                    }
                }
            }

            // Tapping any message closes the soft keyboard.
            holder.messageView.setOnClickListener(v -> UiViewHelper.hideSoftKeyboard(getChatActivity()));

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            welcomeView.setVisibility(getCount() > 0 ? View.GONE : View.VISIBLE);
        }

        private ChatActivity getChatActivity() {
            return ChatActivity.this;
        }
    }

    /**
     * Reads a friend's stored history on a background thread and passes it to the listener on the
     * main thread; called with no argument it returns an empty list.
     */
    private static class LoadHistoryFromDB extends AsyncTask<String, Void, List<ChatMessage>> {

        private OnTaskFinish onTaskFinishListener;

        public void setOnTaskFinishListener(OnTaskFinish listener) {
            onTaskFinishListener = listener;
        }

        @Override
        protected List<ChatMessage> doInBackground(String... params) {
            List<ChatMessage> messageList = new ArrayList<>();

            if (params.length > 0) {
                String userId = params[0];
                messageList = EvriNix.getDatabaseService().getChatMessageHistory(userId);
            }

            return messageList;
        }

        @Override
        protected void onPostExecute(List<ChatMessage> result) {
            if (onTaskFinishListener != null) {
                onTaskFinishListener.onTaskFinish(result);
            }
        }
    }

    /**
     * The result arrives as Object, so callers cast it to the type the task produced.
     */
    public interface OnTaskFinish {
        void onTaskFinish(Object result);
    }

    /**
     * Shows a 70 by 40 dp copy popup above anchorView and runs callBack after dismissing it when
     * the button is tapped.
     */
    public void showCopyPopWindow(View anchorView, final CallBack callBack) {
        View view = LayoutInflater.from(this).inflate(R.layout.popmenu_copy, null);
        PopupWindow popupWindow = new PopupWindow(view, CommonUtil.dip2px(this, 70), CommonUtil.dip2px(this, 40));
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set along with outside touch so that tapping outside closes the
        // popup.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The x offset centres the popup on the anchor and the y offset lifts it above it; with an
        // anchor 200 px wide and 70 dp equal to 140 px, x = (200 - 140) / 2 = 30.
        PopupWindowCompat.showAsDropDown(popupWindow, anchorView, (anchorView.getWidth() - CommonUtil.dip2px(this, 70))/2, -(CommonUtil.dip2px(this, 50) + anchorView.getHeight()), Gravity.TOP);
        view.findViewById(R.id.popmenu_copy_button).setOnClickListener(v -> {
            popupWindow.dismiss();

            if (callBack != null) {
                callBack.process();
            }
        });
    }
}
