/*
 * Shows one row of the contact list with swipe actions. initView inflates the layout once and
 * caches the child views; setContent then binds a Friend to them and rewires every click handler.
 * Tapping the content opens ChatActivity with the friend, tapping the avatar opens user details,
 * and the swipe menu's two buttons ask for confirmation first. Delete only posts a
 * RemoveFriendEvent on the EventBus. Clear history wipes the messages through the XMPP connection,
 * in the in-memory conversation and in the database, and then posts a ClearHistoryEvent.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evrinix.trandr.R;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.event.ClearHistoryEvent;
import com.evrinix.trandr.event.RemoveFriendEvent;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.message.MessageUtils;
import com.evrinix.trandr.message.XmppConnection;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Conversation;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.presentation.activity.ChatActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.presentation.widget.dialog.DialogFactory;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;

import org.greenrobot.eventbus.EventBus;

public class ContactItemView extends FrameLayout {
    private ImageView avatarView;
    private TextView nickView;
    private TextView timeView;
    private TextView messageView;
    private ImageView newMsgIndicator;
    /**
     * Copied from the friend on each bind and used only to decide whether the new-message
     * indicator shows; the count itself is never displayed.
     */
    private int unreadNumber = 0;
    private View vipLogo;
    private SwipeMenuLayout swipeMenu;
    private LinearLayout contentView;
    private Button delButton;
    private Button clearButton;

    public ContactItemView(Context context) {
        super(context);
        // Every constructor calls initView, so the cached views exist before setContent can run.
        initView(context);
    }

    public ContactItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ContactItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void setContent(final Friend friend) {
        if (CommonUtil.isSupportUser(friend.getId(), friend.getNickname())) {
            ImageLoaderHelper.showCircleDrawableResource(R.drawable.app_icon, avatarView);
        } else {
            // Unlike the chat bubble, this loads even when the head image is empty and relies on
            // empty_avatar as the placeholder.
            ImageLoaderHelper.showCircleImage(getContext(), PhotoUtils.getImageUrl(friend.getHeadImage(), PhotoUtils.AVATAR, friend.getId(), true), avatarView, R.drawable.empty_avatar);
        }
        nickView.setText(friend.getNickname());
        // The nickname colour doubles as a VIP marker alongside the vipLogo view.
        nickView.setTextColor(getResources().getColor(friend.isVip() ? R.color.vip_f : R.color.black_333333));
        // Both fields are reset to empty text so a recycled row never keeps the previous friend's
        // message or time.
        if (CommonUtil.empty(friend.getLastMessage())) {
            messageView.setText("");
            timeView.setText("");
        } else {
            messageView.setText(friend.getLastMessage().getMessage());
            // The stored time is parsed with stdFullSdf and reformatted with msgTimeFullSdf, so
            // the list always shows the full form, even for today.
            timeView.setText(DateTimeUtil.timeFormat(friend.getLastMessage().getTime(), DateTimeUtil.stdFullSdf, DateTimeUtil.msgTimeFullSdf));
        }
        unreadNumber = friend.getUnreadNumber();
        vipLogo.setVisibility(friend.isVip() ? View.VISIBLE : View.GONE);
        newMsgIndicator.setVisibility(unreadNumber > 0 ? View.VISIBLE : View.GONE);

        // The listeners are replaced on every bind so each lambda captures the current friend; a
        // recycled row would otherwise act on the friend it showed before.
        contentView.setOnClickListener((View v) -> {
            openConversation(friend);
        });
        delButton.setOnClickListener((View v) -> { deleteFriend(friend); });
        clearButton.setOnClickListener((View v) -> { clearChatHistory(friend); });
        avatarView.setOnClickListener((View v) -> {
            CommonUtil.openUserDetails((BaseActivity) getContext(), null, friend);
        });
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_contact_item, this, true);
        avatarView = findViewById(R.id.contact_item_avatar);
        nickView = findViewById(R.id.contact_item_nickname);
        messageView = findViewById(R.id.contact_item_last_message);
        timeView = findViewById(R.id.contact_item_time);
        newMsgIndicator = findViewById(R.id.contact_item_new_msg_indicator);
        vipLogo = findViewById(R.id.contact_item_vip);

        swipeMenu = findViewById(R.id.contact_item_swipe_menu);
        delButton = findViewById(R.id.contact_item_btn_delete);
        clearButton = findViewById(R.id.contact_item_btn_clear);
        contentView = findViewById(R.id.contact_item_content);
    }

    private void deleteFriend(Friend friend) {
        // On confirm the event is posted and the swipe menu stays open, while cancel closes it;
        // the pronoun argument is chosen from isFemale.
        DialogFactory.showAlertDialog(
                getContext(),
                getContext().getResources().getString(R.string.delete_friend, friend.getNickname()),
                getContext().getResources().getString(R.string.are_you_sure_remove_friend, friend.isFemale() ? "her" : "his"),
                R.string.delete,
                (DialogInterface dialog, int which) -> {
                    // This view does not remove anything itself; the removal is left to whatever
                    // subscribes to RemoveFriendEvent.
                    EventBus.getDefault().post((new RemoveFriendEvent(friend)));
                },
                R.string.cancel,
                (DialogInterface dialog, int which) -> {
                    swipeMenu.smoothClose();
                }
        );
    }

    private void openConversation(final Friend friend) {
        Intent intent = new Intent(getContext(), ChatActivity.class);
        // putExtra with an object requires Friend to be Serializable or Parcelable; it is stored
        // under the key "user".
        intent.putExtra("user", friend);
        ((BaseActivity) getContext()).startNextActivity(intent);
    }

    private void clearChatHistory(Friend friend) {
        // This overload takes no button label resources, unlike the delete dialog.
        DialogFactory.showAlertDialog(
                getContext(),
                getContext().getResources().getString(R.string.clear_chat_history),
                getContext().getResources().getString(R.string.are_you_sure_clear_chat_history, friend.getNickname()),
                (DialogInterface dialog, int which) -> {
                    // The menu closes only after the clear runs synchronously on this thread.
                    doClearHistory(friend.getId());
                    swipeMenu.smoothClose();
                },
                (DialogInterface dialog, int which) -> {
                    swipeMenu.smoothClose();
                }
        );
    }

    private void doClearHistory(String userId) {
        // The order is server, then memory, then database, with the event posted last so
        // subscribers see the history already cleared.
        MessageUtils.clearMessageHistory(XmppConnection.getInstance().getConnection(), userId);
        // update memory chat data
        Conversation conversation = AppChatManager.getInstance().getConversation(userId);
        // With no in-memory conversation, only the memory step is skipped; the database is still
        // cleared and the event still fires.
        if (null != conversation) {
            Log.i("ContactItem", "Clear conversation history");

            ChatMessage lastMessage = conversation.getFriend().getLastMessage();
            if (null != lastMessage) {
                Log.i("ContactItem", "clear last message: " + lastMessage.getMessage());
            }
            conversation.clearMessages();
            // Setting lastMessage to null makes the next setContent take the empty branch and
            // blank out the message and time.
            conversation.getFriend().setLastMessage(null);
        }

        // update database
        EvriNix.getDatabaseService().clearChatMessageHistory(userId);
        EventBus.getDefault().post(new ClearHistoryEvent(userId));
    }
}
