/*
 * Drives the XMPP session: the constructor builds the stanza and connection listeners and a worker
 * thread, start registers on the EventBus and queues a connect on that thread, and connectOpenfire
 * opens and authenticates the connection, enables reconnection, installs the custom parsers and
 * listeners, then loads conversations. Every connect attempt, including those
 * ChatConnectionListener triggers through initXMPP, runs on the worker thread, so queued attempts
 * run one after another. stop undoes registration and closes the connection; onNewMessageEvent
 * files each incoming message into AppChatManager's conversation map on the main thread.
 */
package com.evrinix.trandr.message;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.UserInfoHolder;
import com.evrinix.trandr.event.NewMessageEvent;
import com.evrinix.trandr.message.handler.IQStanzaListener;
import com.evrinix.trandr.message.handler.MessageStanzaListener;
import com.evrinix.trandr.message.provider.ActionElementProvider;
import com.evrinix.trandr.message.provider.HistoryMessageIQProvider;
import com.evrinix.trandr.message.provider.LastMessageIQProvider;
import com.evrinix.trandr.message.provider.PlainTextElementProvider;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.model.Conversation;
import com.evrinix.trandr.tool.CommonUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class MessageService
{
	private static final String TAG = "MessageService";

	/**
	 * Namespaces and element names used to register the custom parsers in registerProviders;
	 * TAG_EXT_INFO and TAG_MSG_TYPE name the extension AppChatManager.sendMessage attaches.
	 */
	public static final String XMLNS_ROSTERX = "http://jabber.org/protocol/rosterx";
	public static final String XMLNS_FRIENDSHIP = "urn:xmpp:friendship";
	public static final String XMLNS_PROPERTY = "urn:xmpp:property";
    public static final String XMLNS_ARCHIVE = "urn:xmpp:archive";
	public static final String TAG_X = "x";
    public static final String TAG_HISTORY = "history";
	public static final String TAG_ACTION = "action";
	public static final String TAG_LAST_MSG = "lastmsg";
	public static final String TAG_USERID = "userid";
	public static final String TAG_MESSAGE_ID = "messageid";
	public static final String TAG_EXT_INFO = "ext-info";
	public static final String TAG_MSG_TYPE = "msg_type";
	public static final String TAG_UNREAD = "unread";

    private StanzaTypeFilter messageFilter = new StanzaTypeFilter(
            Message.class);

	private StanzaTypeFilter iqFilter = new StanzaTypeFilter(IQ.class);
    private StanzaListener iqStanzaListener;

	private ChatConnectionListener connectionListener;
    private StanzaListener messageStanzaListener;

    private XmppConnection connection;
    private Context mContext;
    private HandlerThread handlerThread;
    private Handler mHandler;

    public MessageService(Context context)
	{
		this.mContext = context;
		initService();
	}

	public void initService()
	{
		connectionListener = new ChatConnectionListener(this);
		connection = XmppConnection.getInstance();
        messageStanzaListener = new MessageStanzaListener(this);
		iqStanzaListener = new IQStanzaListener(this);
        initWorkerThread();
	}

    private void initWorkerThread()
    {
        handlerThread = new HandlerThread("MessageServiceBackend");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

	public void start()
	{
		if (!EventBus.getDefault().isRegistered(this))
		{
			EventBus.getDefault().register(this);
		}

        // stop quits the worker thread, so a later start needs a fresh one before anything can be
        // posted.
        if (!handlerThread.isAlive())
        {
            initWorkerThread();
        }

        mHandler.post(new Runnable()
        {
            @Override public void run()
            {
                // The check runs on the worker thread, after any earlier queued attempt has
                // finished.
                if (connection.getConnection() == null || !connection.getConnection().isConnected())
                {
                    Log.i(TAG, "Initializing XMPP...");
                    initXMPP();
                }
            }
        });
	}

	public void stop()
	{
        try
        {
            if (EventBus.getDefault().isRegistered(this))
            {
                EventBus.getDefault().unregister(this);
            }

            // Listeners come off before the close because connectOpenfire adds them again on the
            // next connect; leaving them would deliver each stanza twice. An exception at any step
            // skips the rest, including quitting the thread.
            if (connection.getConnection() != null)
            {
                connection.getConnection().removeAsyncStanzaListener(messageStanzaListener);
                connection.getConnection().removeAsyncStanzaListener(iqStanzaListener);
                connection.getConnection().removeConnectionListener(connectionListener);
            }

            connection.closeConnection();

            handlerThread.quit();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error occured on Xmpp connect closing: " + e.getMessage());
        }
	}

	/**
	 * Only queues the work; exceptions from posting are swallowed, and the connection is not ready
	 * when this returns.
	 */
	public void initXMPP()
	{
		try
		{
            mHandler.post(new Runnable()
            {
                @Override public void run()
                {
                    connectOpenfire();
                }
            });
		} catch (Exception e)
		{}
	}

    public StanzaListener getMessageStanzaListener()
    {
        return messageStanzaListener;
    }

    public StanzaListener getIqStanzaListener()
    {
        return iqStanzaListener;
    }

    public XmppConnection getConnection()
    {
        return connection;
    }

	private void connectOpenfire()
	{
		// Re-checked here because start and a reconnect can both queue an attempt; the later one
		// finds the connection up and does nothing.
		if (connection.getConnection() == null
				|| !connection.getConnection().isConnected())
		{
			Log.i(TAG, "Opening IM connection");
			// If opening fails or the session is not authenticated, nothing is registered and no
			// retry is scheduled from here.
			if (connection.openConnection()
					&& connection.getConnection().isAuthenticated())
			{
				// Re-enabled on each successful connect, since
				// ChatConnectionListener.reconnectingIn turns automatic reconnection off before
				// calling initXMPP.
				enableReconnection();

				registerProviders();

				connection.getConnection().addConnectionListener(
                        connectionListener);

				PingManager pingManager = PingManager.getInstanceFor(connection.getConnection());
				// Pings every 30 seconds; a failed first ping is only logged and setup carries on.
				pingManager.setPingInterval(30);
				try
				{
					pingManager.pingMyServer();
				} catch (Exception e)
				{
					Log.e(TAG, "XMPP server is not connected, can not ping.");
				}

				pingManager.registerPingFailedListener(new PingFailedListener()
				{

					@Override
					public void pingFailed()
					{

					}
				});

				// Added only after the providers are in place, so arriving stanzas are parsed with
				// the custom providers.
				connection.getConnection().addAsyncStanzaListener(
                        messageStanzaListener, messageFilter);
				connection.getConnection().addAsyncStanzaListener(iqStanzaListener, iqFilter);
				doInitTask();
            }
		}
	}

    private void enableReconnection()
    {
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(
                connection.getConnection());
        reconnectionManager.enableAutomaticReconnection();
        reconnectionManager.setReconnectionPolicy(
                ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY);
    }

	private void registerProviders()
	{
		// ProviderManager is process-wide; removing before adding replaces whatever a previous
		// connect registered for the same element and namespace.
		ProviderManager.removeExtensionProvider(TAG_X, XMLNS_ROSTERX);
		ProviderManager.addExtensionProvider(TAG_X, XMLNS_ROSTERX,
				new ActionElementProvider());

		ProviderManager.removeExtensionProvider(TAG_MESSAGE_ID,
				XMLNS_PROPERTY);
		ProviderManager.addExtensionProvider(TAG_MESSAGE_ID, XMLNS_PROPERTY,
				new PlainTextElementProvider());

		ProviderManager.removeIQProvider(TAG_LAST_MSG, XMLNS_FRIENDSHIP);
		ProviderManager.addIQProvider(TAG_LAST_MSG, XMLNS_FRIENDSHIP,
				new LastMessageIQProvider());

        ProviderManager.removeIQProvider(TAG_HISTORY, XMLNS_ARCHIVE);
        ProviderManager.addIQProvider(TAG_HISTORY, XMLNS_ARCHIVE, new HistoryMessageIQProvider());
	}

	/**
	 * Loads conversations from the database, then asks the server for contacts and last messages
	 * when the local map looks incomplete. E.g. 3 conversations with a stored contact_count of 5
	 * triggers the sync, while 5 and 5 skips it. The last-message request is posted to the worker
	 * thread once syncContactFromServer invokes its callback, using the connection current at that
	 * time.
	 */
	private void doInitTask()
	{
		Log.i(TAG, "Current conversations count: "
				+ AppChatManager.getInstance().getAllConversations().size());
		AppChatManager.getInstance().loadAllConversations();
		Log.i(TAG, "Current conversations count after load: "
				+ AppChatManager.getInstance().getAllConversations().size());
		int size = AppChatManager.getInstance().getAllConversations().size();
		int count = EvriNix.getSharedPreferenceUtils().getIntData(
				"contact_info", "contact_count");
		if (size == 0 || size < count)
		{
			Log.i(TAG, "Call Last message IQ");
			CommonUtil.syncContactFromServer(() -> mHandler.post(new Runnable()
			{
				@Override public void run()
				{
					MessageUtils.reqLastMessageIQ(
							getConnection().getConnection(),
							UserInfoHolder.getInstance()
									.getMatcherList());
				}
			}));
		}

        if (connection != null)
        {
            // Presence is sent last, after the local conversation data is loaded.
            connection.sendOnlinePresence();
        }
	}

	/**
	 * Priority 5 delivers each event here ahead of subscribers with lower priority in the same
	 * thread mode.
	 */
	@Subscribe(priority = 5, threadMode = ThreadMode.MAIN)
	public void onNewMessageEvent(NewMessageEvent newMessageEvent)
	{
		if (CommonUtil.empty(newMessageEvent.sender))
		{
			return;
		}

		ChatMessage chatMessage = new ChatMessage(newMessageEvent.messageId,
                newMessageEvent.sender,
                UserInfoHolder.getInstance().getProfile().getId(),
				newMessageEvent.message, newMessageEvent.time);

		Conversation conversation = AppChatManager.getInstance().getConversation(newMessageEvent.sender);
		Log.i(TAG, "incoming message from " + newMessageEvent.sender);
		// A negative id keeps the message out of the conversation, but the unread count below
		// still rises when isChatting is false; e.g. id -1 while not chatting adds an unread with
		// no stored message.
		if (chatMessage.getId() >= 0)
		{
			conversation.addMessage(chatMessage);
		}

		if (!conversation.isChatting())
		{
			conversation.addUnreadMessageNumber();
			Log.i(TAG,
					"add unread count, all="
							+ AppChatManager.getInstance()
									.getTotalUnreadMessageNumber());
		}
	}
}
