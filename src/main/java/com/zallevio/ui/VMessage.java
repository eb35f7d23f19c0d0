/*
 * Keeps a static in-memory list of messages loaded through MessageManager, dropping and deleting
 * any older than a configured number of days, and tracks which have been read. Init rebuilds the
 * list from storage, add stores one new message and appends it, and open marks a message read by
 * writing the current time to field 6 in storage and in the object. Field 2 holds the creation
 * time in milliseconds, and a non-null field 6 means read.
 */
package com.zallevio.ui;

import com.zallevio.db.MessageManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Message;
import com.zallevio.util.M4Util;

import java.util.Date;
import java.util.Vector;

public class VMessage
{
    /**
     * Only add locks on this token; Init, Unset and Clear do not.
     */
    private static final String SyncToken = "VMessage";
    public M4Message message;
    public static Vector<VMessage> VMessages;
    public boolean hasRead;
    private static long msgDuration;

    public VMessage(M4Message msg)
    {
	message = msg;
	// A stored read time in field 6 marks the message as read when loaded.
	if(message.getStringData(6) != null)
	{
	    hasRead = true;
	}
    }

    public static void Unset()
    {
	if(VMessages != null)
	{
	    VMessages.removeAllElements();
	    VMessages = null;
	}
    }

    public static void Clear()
    {
	MessageManager mgr = new MessageManager();
	mgr.empty();
	Unset();
    }

    public static void Init()
    {
	// Days converted to milliseconds; e.g. 7 days gives 604,800,000.
	msgDuration = M4Flag.getMsgDuration() * 1000 * 60 * 60 * 24;
	MessageManager mgr = new MessageManager();
	Vector<M4Message> msgs = mgr.listMessages();
	VMessages = new Vector<VMessage>();

	int num_msgs = 0;
	if(msgs != null) num_msgs = msgs.size();
	for(int ii = 0; ii < num_msgs; ii++)
	{
	    M4Message msg = msgs.elementAt(ii);
	    if(msg != null)
	    {
		if(ToShow(msg))
		{
		    VMessage vmsg = new VMessage(msg);
		    VMessages.add(vmsg);
		}
	    }
	}
    } // Init

    public static VMessage add(String data)
    {
	VMessage vmsg = null;
	synchronized(SyncToken)
	{
	    MessageManager mgr = new MessageManager();
	    M4Message msg = mgr.add(data);
	    if(msg != null)
	    {
		vmsg = new VMessage(msg);
		if(VMessages == null) VMessages = new Vector<VMessage>();
		VMessages.add(vmsg);
	    }
	}

	return vmsg;
    }

    private static boolean ToShow(M4Message msg)
    {
	boolean toShow = true;
	Date now = new Date();
	long lnow = now.getTime();
	long lmsgtime = 0;
	try
	{
	    // A missing or non-numeric time leaves 0, so the message counts as expired and is deleted
	    // from storage.
	    lmsgtime = Long.valueOf(msg.getStringData(2)).longValue();
	}
	catch(Exception ex)
	{
	}

	if((lnow - lmsgtime) >= msgDuration)
	{
	    toShow = false;
	    msg.delete();
	}

	return toShow;
    }

    public String getDateTime()
    {
	long ltime = 0;
	try
	{
	    ltime = Long.valueOf(message.getStringData(2)).longValue();
	}
	catch(Exception ex)
	{
	}

	return M4Util.toDateTime(ltime);
    }

    public String getTime()
    {
	long ltime = 0;
	try
	{
	    ltime = Long.valueOf(message.getStringData(2)).longValue();
	}
	catch(Exception ex)
	{
	}

	return M4Util.toTime(ltime);
    }

    public void open()
    {
	if(!hasRead)
	{
	    hasRead = true;
	    Date date = new Date();
	    long utime = date.getTime();

	    //Refresh the read date time.
	    MessageManager mgr = new MessageManager();
	    // Field 0 is the storage key for the update.
	    mgr.update(message.getStringData(0), 6, utime);
	    message.setData(6, String.valueOf(utime));
	}
    }
}
