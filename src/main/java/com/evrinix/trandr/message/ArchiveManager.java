/*
 * Performs message-archive database writes on one dedicated background thread, in the order they
 * are posted, so callers never block on storage. The read markers also notify the server through
 * MessageUtils directly on the caller's thread, so that call is not ordered after the database
 * update. Once onDestroy quits the thread, later posts are dropped.
 */
package com.evrinix.trandr.message;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.evrinix.trandr.EvriNix;
import com.evrinix.trandr.model.ChatMessage;
import com.evrinix.trandr.tool.CommonUtil;

public class ArchiveManager
{

    private Handler mHandler;
    private HandlerThread handlerThread;
    private Context mContext;

    public ArchiveManager(Context context)
    {
        this.mContext = context;
        handlerThread = new HandlerThread("ArchiveManagerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void storeMessage(ChatMessage message)
    {
        // Null messages and ones with empty text are never stored.
        if (message == null || CommonUtil.empty(message.getMessage()))
        {
            return;
        }

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                EvriNix.getDatabaseService().storeMessage(message);
            }
        });
    }

    public void markAllMessageAsRead(final String with)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                EvriNix.getDatabaseService().markReadForUser(with);
            }
        });
        // Passes null as the message id, unlike markMessageAsRead, which sends the id as a decimal
        // string.
        MessageUtils.markMessageAsRead(XmppConnection.getInstance().getConnection(), with, null);
    }

    public void markMessageAsRead(final String with, final long messageID)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                EvriNix.getDatabaseService().markReadForMessage(Long.toString(messageID));
            }
        });
        MessageUtils.markMessageAsRead(XmppConnection.getInstance().getConnection(), with, Long.toString(messageID));
    }

    public void onDestroy()
    {
        handlerThread.quit();
    }

}
