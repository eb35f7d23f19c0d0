/*
 * Tracks which tickets of a stop are selected and lets the user change them through SelectList.
 * One shared instance is bound to a VStop, and its ticket list is the stop itself followed by its
 * sub-stops, so list indexes match dialog row indexes. Until a selection arrives, every ticket
 * counts as selected. popSelectSubTickets shows the dialog with rows pre-checked from the current
 * selection. Its callback turns the returned indexes back into stops, then notifies the caller's
 * Handler.
 */
package com.zallevio.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zallevio.managers.JRNExtraDataManager;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Display a dialog for selecting the list of tickets to act on a stop
 */
public class SelectListTickets {
	private static SelectListTickets _SelectSubTickets;
	private List<M4Stop> lstAllTickets;
	private List<M4Stop> lstSelectedTickets;
	private Handler _callback;
	private VStop vstop;

	/**
	 * A different VStop (by equals) replaces the shared instance, discarding the previous stop's
	 * selection.
	 */
	public static synchronized SelectListTickets get(VStop vstop) {
		if (_SelectSubTickets == null) {
			_SelectSubTickets = new SelectListTickets(vstop);
		} else if (!_SelectSubTickets.vstop.equals(vstop))
			_SelectSubTickets = new SelectListTickets(vstop);
		return _SelectSubTickets;
	}

	public static synchronized M4Stop getSelectedTicket(VStop vstop) {
		M4Stop ret = null;
		if (vstop!=null) {
			// With several tickets this is the first selected one. For example, if the user kept
			// rows 1 and 2 of three, it returns the ticket at index 1.
			if (vstop.stop.numTickets > 1) {
				ret = get(vstop).getSelectedTickets().get(0);
			} else
				ret = vstop.stop;
		}
		return ret;
	}

	public static synchronized void Clear() {
		_SelectSubTickets = null;
	}

	public SelectListTickets(VStop stop) {
		super();
		// A missing VStop or stop falls back to the current stop.
		if (stop==null || stop.stop==null) {
			VStop.initCurStop();
			stop = VStop.curStop;
		}
		vstop = stop;
		lstSelectedTickets = null;
		lstAllTickets = new ArrayList<M4Stop>();
		// Index 0 is the stop itself, and sub-stops follow in their Vector order.
		lstAllTickets.add(stop.stop);
		Vector<M4Stop> more = stop.stop.stops;
		if (more != null) {
			lstAllTickets.addAll(more);
		}
	}

	public synchronized List<M4Stop> getSelectedTickets() {
		// Null means no selection has been made yet, so all tickets are returned.
		return lstSelectedTickets == null ? lstAllTickets
				: lstSelectedTickets;
	}

	public synchronized void setSelectedTickets(List<M4Stop> list) {
		lstSelectedTickets = list;
	}

	public synchronized void popSelectSubTickets(Context ctx, String title,
			Handler  callback) {
		_callback = callback;
		int nSize = lstAllTickets.size();
		ArrayList<SelectList.SelectObject> all = new ArrayList<SelectList.SelectObject>();
		for (int i = 0; i < nSize; i++) {
			M4Stop stop = lstAllTickets.get(i);
			String st1 = ctx.getString(R.string.stop_ticket) + " "
					+ stop.ticket;
			String st2 = stop.getOrderType() + "\n"
					+ JRNExtraDataManager.getStopInfoHeader(ctx, stop);
			// A row starts checked when no selection exists yet, otherwise only if its ticket is
			// in the current selection.
			all.add(SelectList.get().new SelectObject(st1, st2,
					lstSelectedTickets == null ? true : lstSelectedTickets
							.contains(stop)));
		}
		if (all.size() > 0) {
			SelectList.get().show(ctx, title, all, selectSubTicketsCB);
		}
	}

	private Handler selectSubTicketsCB = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			Bundle b = msg.getData();
			if (b != null) {
				ArrayList<Integer> selections = b
						.getIntegerArrayList(SelectList.Selection);
				if (selections != null) {
					// The selection is replaced only when the dialog returned indexes; otherwise
					// the previous one is kept.
					lstSelectedTickets = new ArrayList<M4Stop>();
					for (int i : selections) {
						M4Stop stop = lstAllTickets.get(i);
						lstSelectedTickets.add(stop);
					}
				}
			}
			if (_callback != null) {
				Message m = _callback.obtainMessage();
				// arg1 counts the bundle's entries, so it is 1 when indexes came back and 0 when
				// nothing was checked.
				m.arg1 = b != null ? b.size() : 0;
				_callback.sendMessage(m);
			}
		}
	};
}
