/*
 * Keeps one in-memory map of conversations keyed by friend id, filled from the local database by
 * loadAllConversations and grown lazily by getConversation, and sends chat messages over the
 * current XMPP connection. sendMessage reports the outcome to an optional listener and archives
 * only messages sent without an exception. Deletion can drop the in-memory entry, the stored
 * friend record and the server-side friendship independently. MessageService calls
 * loadAllConversations once connected and getConversation for each incoming message, so both paths
 * share this one map.
 */
package com.evrinix.trandr.message;

import com.loopj.android.http.RequestParams;
import com.evrinix.trandr.SessionManager;
import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.event.ContactChangeEvent;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Conversation;
import com.evrinix.trandr.model.Friend;
import com.evrinix.trandr.network.NetworkService;
import com.evrinix.trandr.tool.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;

public class AppChatManager
{
	private ChatManager chatManager;
	private static AppChatManager instance = null;
	/**
	 * Keyed by friend or user id; it is reached both from the XMPP worker thread (through
	 * MessageService.doInitTask) and from the main thread (through onNewMessageEvent), hence the
	 * concurrent map.
	 */
	private ConcurrentHashMap<String, Conversation> allConversations = new ConcurrentHashMap<String, Conversation>();
	private static final String MESSAGE_HISTORY_ACTION = "com.eyecolor.android.HISTORY_RECEIVED_ACTION";
	private static final String NEW_MESSAGE_ACTION = "com.eyecolor.android.MESSAGE_RECEIVED_ACTION";
	private List<Message> offlineMessageCache = new ArrayList<Message>();
	private boolean isLoadFromDB = false;

	public static synchronized AppChatManager getInstance()
	{
		if (instance == null)
		{
			instance = new AppChatManager();
		}
		return instance;
	}

	/**
	 * Fetches the ChatManager for whatever connection XmppConnection holds now, so a chat made
	 * after a reconnect binds to the new connection. The peer is the bare JID
	 * userName@serviceName; any exception, including a missing connection, yields null, which
	 * sendMessage then ignores.
	 */
	public Chat createChat(String userName)
	{
		try
		{
			chatManager = ChatManager.getInstanceFor(XmppConnection
					.getInstance().getConnection());

			return chatManager.createChat(
					JidCreate.entityBareFrom(userName + "@"
							+ XmppConnection.getInstance().getConnection()
									.getServiceName()));
		} catch (Exception e)
		{
			return null;
		}
	}

	public void sendMessage(Chat chat, ChatMessage chatMessage,
			MessageSentListener listener)
	{
		if (chat == null || chatMessage == null)
		{
			return;
		}
		Message message = new Message();
		message.setBody(chatMessage.getMessage());
		// Every outgoing stanza carries an ext-info extension with msg_type set to "1" alongside
		// the plain body.
		DefaultExtensionElement packetExtension = new DefaultExtensionElement(
				MessageService.TAG_EXT_INFO, "");
		packetExtension.setValue(MessageService.TAG_MSG_TYPE, "1");
		message.addExtension(packetExtension);

		try
		{
			chat.sendMessage(message);
			// Status becomes SENDED and the message is archived only when chat.sendMessage returns
			// normally; on an exception it is marked SENDED_FAIL and is not archived.
			chatMessage.setStatus(ChatMessage.Status.SENDED);
			EvriNix.getMessageArchiveManager().storeMessage(chatMessage);
		} catch (Exception e)
		{
			e.printStackTrace();
			chatMessage.setStatus(ChatMessage.Status.SENDED_FAIL);
		}
		if (listener != null)
		{
			listener.onMessageSent(chatMessage.getStatus());
		}
	}

	public void setOfflineMessageCache(List<Message> offlineMessageCache)
	{
		this.offlineMessageCache = offlineMessageCache;
	}

	public List<Message> getOfflineMessageCache()
	{
		return offlineMessageCache;
	}

	public Map<String, Conversation> getAllConversations()
	{
		return allConversations;
	}

	/**
	 * Rebuilds the map from the database and returns how many friends have at least one stored
	 * message. The unread count grows once per history entry whose status is anything but READED;
	 * e.g. a history of READED, SENDED, READED adds one. The last history element becomes the
	 * friend's last message.
	 */
	public int loadAllConversations()
	{
		List<Friend> allFriends = EvriNix.getDatabaseService()
				.getAllFriends();
		int count = 0;
		// With no friends in the database the existing map is left untouched, yet the event is
		// still posted and isLoadFromDB still becomes true.
		if (allFriends.size() > 0)
		{
			allConversations.clear();
			for (Friend friend : allFriends)
			{
				Conversation conversation = new Conversation(friend);
				List<ChatMessage> history = EvriNix.getDatabaseService()
						.getChatMessageHistory(friend.getId());
				if (history.size() > 0)
				{
					count++;
					conversation.addAllMessages(history);
					ChatMessage lastMsg = history.get(history.size() - 1);
					conversation.getFriend().setLastMessage(lastMsg);
					for (ChatMessage msg : history)
					{
						if (msg.getStatus() != ChatMessage.Status.READED)
						{
							conversation.addUnreadMessageNumber();
						}
					}
				}
				if (!allConversations.containsKey(friend.getId()))
				{
					allConversations.put(friend.getId(), conversation);
				}
			}
		}

		EventBus.getDefault().post(new ContactChangeEvent());
		isLoadFromDB = true;
		return count;
	}

	public boolean isLoadFromDB()
	{
		return this.isLoadFromDB;
	}

	/**
	 * Adds a conversation for any friend not yet in the map and, where the friend has no last
	 * message, fills it from the database; entries with no friend attached are skipped.
	 */
	public void refreshConversations(Set<Friend> friends)
	{
		for (Friend f : friends)
		{
			if (!allConversations.containsKey(f.getId()))
			{
				allConversations.put(f.getId(), new Conversation(f));
			}
			Conversation conversation = allConversations.get(f.getId());
			if (conversation.getFriend() == null)
			{
				continue;
			}
			if (CommonUtil.empty(conversation.getFriend().getLastMessage()))
			{
				ChatMessage msg = EvriNix.getDatabaseService()
						.getLastMessage(f.getId());
				if (msg != null)
				{
					conversation.getFriend().setLastMessage(msg);
				}
			}
		}
	}

	/**
	 * Returns the cached conversation or creates, stores and returns a new one, so repeated calls
	 * for one id yield the same object; an empty id returns null without touching the map.
	 */
	public Conversation getConversation(String userId)
	{
		if (CommonUtil.empty(userId))
		{
			return null;
		}
		if (allConversations.containsKey(userId))
		{
			return allConversations.get(userId);
		}

		Conversation conversation = createConversation(userId);
		allConversations.put(userId, conversation);
		return conversation;
	}

	public Conversation getConversation(Friend friend)
	{
		if (friend == null)
		{
			return null;
		}
		if (allConversations.containsKey(friend.getId()))
		{
			return allConversations.get(friend.getId());
		}

		Conversation conversation = createConversation(friend);
		allConversations.put(friend.getId(), conversation);
		return conversation;
	}

	public List<Friend> getAllFriends()
	{
		List<Friend> friends = new ArrayList<Friend>();
		for (String key : allConversations.keySet())
		{
			friends.add(allConversations.get(key).getFriend());
		}
		return friends;
	}

	public boolean isConversationExists(String userId)
	{
		return allConversations.containsKey(userId);
	}

	public boolean clearConversation(String userId)
	{
		if (allConversations.containsKey(userId))
		{
			allConversations.remove(userId);
			return true;
		} else
		{
			return false;
		}
	}

	public void clearAllConversations()
	{
		allConversations.clear();
	}

	public boolean deleteConversation(String userId)
	{
		return deleteConversation(userId, true, true, true);
	}

	/**
	 * Each flag selects one step: exitChat drops the in-memory entry, removeMessage deletes the
	 * friend from the local database, delFromServer asks the server to end the friendship. Only
	 * the database step sets the result; e.g. (id, true, false, true) returns true whatever the
	 * server does.
	 */
	public boolean deleteConversation(String id, boolean exitChat,
			boolean removeMessage, boolean delFromServer)
	{
		if (exitChat)
		{
			clearConversation(id);
		}

		boolean deleteResult = true;
		if (removeMessage)
		{
			deleteResult = EvriNix.getDatabaseService().deleteFriend(id);
		}

		if (delFromServer)
		{
			deleteFriend(id);
		}
		return deleteResult;
	}

	/**
	 * Sends user/defriend with the session token and the id as del_uid, passing null as the last
	 * argument; nothing about the outcome is returned.
	 */
	public void deleteFriend(String id)
	{
		RequestParams requestParams = new RequestParams();
		requestParams.put("token", SessionManager.getSessionId());
		requestParams.put("del_uid", id);
		NetworkService.getInstance().submitRequest("user/defriend",
				requestParams, null);
	}

	/**
	 * Creates the conversation if absent; userId must be non-empty, since getConversation returns
	 * null for empty ids.
	 */
	public void addUnreadMessageNumber(String userId)
	{
		Conversation conversation = getConversation(userId);
		conversation.addUnreadMessageNumber();
	}

	public int getTotalUnreadMessageNumber()
	{
		int unreadNumber = 0;
		for (String key : allConversations.keySet())
		{
			unreadNumber += allConversations.get(key).getUnreadMessageNumber();
		}
		return unreadNumber;
	}

	private Conversation createConversation(String userId)
	{
		return new Conversation(userId);
	}

	public Conversation createConversation(Friend friend)
	{
		return new Conversation(friend);
	}

	/**
	 * Receives SENDED or SENDED_FAIL after each sendMessage attempt that got past its null checks.
	 */
	public interface MessageSentListener
	{
		void onMessageSent(ChatMessage.Status status);
	}
}
