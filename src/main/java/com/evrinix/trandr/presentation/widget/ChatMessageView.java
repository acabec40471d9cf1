/*
 * Renders one chat message and rebuilds itself on every setMessageContent call. It picks the
 * own-message or other-user layout by comparing the signed-in profile id with the message sender,
 * then fills the avatar, VIP badge, time and text. For own messages the avatar and VIP flag come
 * from the profile, and for others they come from the sender's conversation friend. A long press
 * on the text asks a hosting ChatActivity to show a copy popup whose callback writes the text to
 * the clipboard.
 */
package com.evrinix.trandr.presentation.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.evrinix.trandr.CallBack;
import com.evrinix.trandr.R;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.message.AppChatManager;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.presentation.activity.ChatActivity;
import com.evrinix.trandr.presentation.activity.base.BaseActivity;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.presentation.photo.PhotoUtils;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.DateTimeUtil;

import java.util.Date;

public class ChatMessageView extends LinearLayout {
    /**
     * Assigned only inside setMessageContent, so getTimeView returns null until the first bind.
     */
    private TextView timeView;

    public ChatMessageView(Context context) {
        super(context);
    }

    public ChatMessageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMessageContent(final ChatMessage msg) {
        // The layout is inflated into this view on every call, so old children must go first;
        // otherwise a reused view would stack two bubbles and findViewById would still find the
        // first copy's views.
        removeAllViews();
        boolean isVip;
        // The profile id is the receiver of equals, so it must be non-null, while a null sender
        // simply counts as not the owner.
        boolean isOwner = UserInfoHolder.getInstance().getProfile().getId().equals(msg.getSender());
        if (isOwner) {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_message_owner, this, true);
        } else {
            LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_message_user, this, true);
        }
        ImageView avatarView = findViewById(R.id.chat_message_avatar);
        if (isOwner) {
            // When the own head image is empty nothing is loaded, so the avatar shows whatever the
            // owner layout defines.
            if (!CommonUtil.empty(UserInfoHolder.getInstance().getProfile().getWrappedHeadImage())) {
                ImageLoaderHelper.showCircleImage(getContext(), PhotoUtils.getImageUrl(UserInfoHolder.getInstance().getProfile().getWrappedHeadImage(), PhotoUtils.AVATAR, msg.getSender(), true), avatarView, R.drawable.empty_avatar);
            }
            isVip = UserInfoHolder.getInstance().getProfile().isVip();
        } else {
            // The result of getConversation is dereferenced directly, so a conversation must
            // already exist for every sender shown here.
            final Friend friend = AppChatManager.getInstance().getConversation(msg.getSender()).getFriend();
            // Support users always get the app icon, even if they have a head image.
            if (CommonUtil.isSupportUser(friend.getId(), friend.getNickname())) {
                ImageLoaderHelper.showCircleDrawableResource(R.drawable.app_icon, avatarView);
            } else if (!CommonUtil.empty(friend.getHeadImage())) {
                ImageLoaderHelper.showCircleImage(getContext(), PhotoUtils.getImageUrl(friend.getHeadImage(), PhotoUtils.AVATAR, msg.getSender(), true), avatarView, R.drawable.empty_avatar);
            }
            isVip = friend.isVip();
            // Only the other user's avatar opens their details; the cast requires the view to live
            // in a BaseActivity.
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtil.openUserDetails((BaseActivity) getContext(), null, friend);
                }
            });
        }
        View vipView = findViewById(R.id.chat_message_vip);
        // GONE rather than INVISIBLE, so a hidden badge takes no space in the row.
        vipView.setVisibility(isVip ? View.VISIBLE : View.GONE);

        timeView = findViewById(R.id.chat_message_time);
        timeView.setText(calculateTime(msg.getTime()));

        final TextView messageContentView = findViewById(R.id.chat_message_content);
        messageContentView.setText(msg.getMessage());
        messageContentView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Context context = getContext();
                // Outside ChatActivity a long press shows nothing but still returns true,
                // consuming the event so no click follows it.
                if (context instanceof ChatActivity) {
                    ((ChatActivity) context).showCopyPopWindow(messageContentView, new CallBack() {
                        @Override
                        public void process() {
                            // Reads the text at copy time rather than capturing msg, so it copies
                            // whatever the view currently shows.
                            copyToClipboard(messageContentView.getText());
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * Any failure, such as a missing clipboard service, is logged and swallowed so the chat keeps
     * running.
     */
    private void copyToClipboard(CharSequence text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("Label", text);
            clipboardManager.setPrimaryClip(clipData);
        } catch (Exception e) {
            Log.e("ChatActivity", "Failed to copy text to clipboard", e);
        }
    }

    public TextView getTimeView() {
        return timeView;
    }

    /**
     * Messages from today show the short format and older ones the full format; a message from
     * yesterday goes to msgTimeFullSdf. "Today" is judged against the device clock when the
     * message is bound, not when it is displayed later.
     */
    private String calculateTime(String text) {
        Date time = DateTimeUtil.parseTimeString(text);
        String timeText;
        if (DateTimeUtil.isSameDate(new Date(), time)) {
            timeText = DateTimeUtil.msgTimeSdf.format(time);
        } else {
            timeText = DateTimeUtil.msgTimeFullSdf.format(time);
        }
        return timeText;
    }
}
