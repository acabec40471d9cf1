package com.evrinix.trandr.message;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Call by smack layer when smack learn something about the connection state
 * changed
 *
 */
public class ChatConnectionListener implements ConnectionListener
{
	private static final String TAG = "XmppConnectionListener";

	private MessageService service;

	public ChatConnectionListener(MessageService service)
	{
		this.service = service;
	}

	@Override
	public void connected(XMPPConnection xmppConnection)
	{
		Log.i(TAG, "Xmpp connection is connected.");
	}

	@Override
	public void authenticated(XMPPConnection xmppConnection, boolean resumed)
	{}

	@Override
	public void connectionClosed()
	{
        Log.i(TAG, "Xmpp connection closed.");
	    
	}

	@Override
	public void connectionClosedOnError(Exception e)
	{
		Log.i(TAG, "Xmpp connection closed on error: " + e.getMessage());
		// A conflict stream error means another session took over this one. Automatic reconnection
		// is turned off so the two sessions do not keep displacing each other.
		if (e.getMessage() != null && e.getMessage().contains("stream:error (conflict)"))
		{
			ReconnectionManager.getInstanceFor(service.getConnection().getConnection())
					.disableAutomaticReconnection();
		}
	}

	@Override
	public void reconnectionSuccessful()
	{
		Log.i(TAG, "Xmpp connection reconnect successfully.");
	}

	@Override
	public void reconnectingIn(int seconds)
	{
		Log.i(TAG,
				"Xmpp connection will be reconnected in " + seconds + " seconds.");

		// Listeners are detached before initXMPP so that connectOpenfire, which adds them again,
		// does not leave duplicates delivering each stanza twice. The library's own reconnect is
		// turned off first, so it cannot restore the connection before connectOpenfire runs and
		// leave it without these listeners.
		ReconnectionManager.getInstanceFor(service.getConnection().getConnection())
				.disableAutomaticReconnection();
		resetConnection();
		service.initXMPP();
	}

	@Override
	public void reconnectionFailed(Exception e)
	{
		Log.i(TAG, "Xmpp connection reconnect failed.");
	}

	private void resetConnection()
	{
		// Does nothing while no connection exists.
		if (service.getConnection().getConnection() != null)
		{
			service.getConnection().getConnection()
					.removeAsyncStanzaListener(service.getMessageStanzaListener());
			service.getConnection().getConnection().removeAsyncStanzaListener(
					service.getIqStanzaListener());
			service.getConnection().getConnection().removeConnectionListener(this);
		}
	}
}
