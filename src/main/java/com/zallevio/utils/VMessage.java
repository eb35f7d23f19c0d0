/*
 * Keeps a process-wide list of message wrappers loaded from MessageManager storage, and drops and
 * deletes those older than a configured number of days. Init computes the age limit and rebuilds
 * the list, add stores a new message and appends it, and Unset or Clear discard the list, with
 * Clear also emptying storage. Each wrapper reads its sent time from data slot 2 and its opened
 * time from slot 6, and open records the first opening both in storage and in memory.
 */
package com.zallevio.utils;

import com.zallevio.db.MessageManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Message;
import com.zallevio.util.M4Util;

import java.util.Date;
import java.util.Vector;

public class VMessage {
	public M4Message message;
	/**
	 * Age limit in milliseconds, set only by Init; ToShow, called only from Init, relies on it
	 * being set first.
	 */
	private static long msgDuration = 0;
	public boolean hasRead;
	private static final String SyncToken = "VMessage";
	public static Vector<VMessage> VMessages = null;

	//-------------------------------------------------------------------
	public VMessage(M4Message msg) {
		message = msg;
		// Slot 6 holds the opened timestamp written by open, so any stored value marks the message
		// as read.
		String sData = message.getStringData(6);
		if (sData != null)
			hasRead = true;
	}

	//-------------------------------------------------------------------
	public static synchronized void Unset() {
		if (VMessages != null) {
			VMessages.removeAllElements();
			VMessages = null;
		}
	}

	//-------------------------------------------------------------------
	public static synchronized void Clear() {
		new MessageManager().empty();
		Unset();
	}

	//-------------------------------------------------------------------
	public static synchronized void Init() {
		// Converts days to milliseconds, so a setting of 3 gives 3 × 86,400,000 = 259,200,000 ms.
		msgDuration = M4Flag.getMsgDuration() * 1000 * 60 * 60 * 24;
		Vector<M4Message> lstMessage = new MessageManager().listMessages();
		VMessages = new Vector<VMessage>();
		int size = lstMessage == null ? 0 : lstMessage.size();
		for (int i = 0; i < size; i++) {
			M4Message message = lstMessage.elementAt(i);
			if (message == null)
				continue;
			// ToShow also deletes expired messages from storage, so Init prunes the store as well
			// as filtering the list.
			if (ToShow(message)) {
				VMessage vMessage = new VMessage(message);
				VMessages.add(vMessage);
			}
		}
	}

	//-------------------------------------------------------------------
	public static synchronized VMessage add(String driver) {
		synchronized (SyncToken) {
			VMessage vMessage = null;
			M4Message msg = new MessageManager().add(driver);
			if (msg != null) {
				vMessage = new VMessage(msg);
				if (VMessages == null)
					VMessages = new Vector<VMessage>();
				VMessages.add(vMessage);
			}
			return vMessage;
		}
	}

	//-------------------------------------------------------------------
	private static synchronized boolean ToShow(M4Message msg) {
		boolean toShow = true;
		long now = new Date().getTime();
		long sent = 0;
		try {
			// A missing or unparsable sent time leaves sent at 0, so the message counts as sent at
			// the epoch and normally falls past the limit.
			sent = Long.valueOf(msg.getStringData(2));
		} catch (Exception e) {}
		if (now - sent >= msgDuration) {
			// Expired messages are removed
			toShow = false;
			msg.delete();
		}
		return toShow;

	}

	//-------------------------------------------------------------------
	public synchronized String getDateTime() {
		long sent = 0;
		try {
			sent = Long.valueOf(message.getStringData(2));
		} catch (Exception e) {}
		return M4Util.toDateTime(sent);
	}

	//-------------------------------------------------------------------
	public synchronized String getTime() {
		long sent = 0;
		try {
			sent = Long.valueOf(message.getStringData(2));
		} catch (Exception e) {}
		return M4Util.toTime(sent);
	}

	//-------------------------------------------------------------------
	public synchronized void open() {
		// Only the first call persists anything; later calls do nothing, so the first opened time
		// is kept.
		if (!hasRead) {
			hasRead = true;
			long now = new Date().getTime();
			// Storage is keyed by slot 0, and the in-memory copy is updated afterwards so slot 6
			// and hasRead agree after a later Init.
			new MessageManager().update(
				message.getStringData(0),
				6, now);
			message.setData(6, String.valueOf(now));
		}
	}

}
