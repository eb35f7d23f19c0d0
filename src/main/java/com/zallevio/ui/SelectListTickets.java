/*
 * Keeps the user's choice of tickets for one stop: the stop's own ticket plus its sub-stops, all
 * treated as selected until a choice is saved. One instance is held statically and replaced when
 * it is asked for a different VStop. popSelectSubTickets fills SelectList rows from the tickets.
 * selectSubTicketsCB then maps the returned indices back to tickets and notifies the caller's
 * handler.
 */
package com.zallevio.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class SelectListTickets {
	private VStop vstop;
	private static SelectListTickets _SelectSubTickets;
	private List<M4Stop> lstSelectedTickets;
	private List<M4Stop> lstAllTickets;
	private Handler _callback;

	public static synchronized SelectListTickets get(VStop vstop) {
		if (_SelectSubTickets == null) {
			_SelectSubTickets = new SelectListTickets(vstop);
		} else if (!_SelectSubTickets.vstop.equals(vstop)) {
			_SelectSubTickets = new SelectListTickets(vstop);
		}
		return _SelectSubTickets;
	}
	
	public static synchronized M4Stop getSelectedTicket(VStop vstop) {
		M4Stop lstop = null;
		if (vstop != null) {
			lstop = vstop.stop;
			// For a stop with more than one ticket, returns the first selected ticket. If nothing
			// has been chosen yet, that is the stop itself, since lstAllTickets starts with it.
			if (lstop.numTickets > 1) {
				lstop = get(vstop).getSelectedTickets().get(0);
			}
		}
		return lstop;
	}

	public static synchronized void Clear () {
		_SelectSubTickets = null;
	}
	
	public SelectListTickets(VStop vstop) {
		this.vstop = vstop;
		lstSelectedTickets = null;
		lstAllTickets = new ArrayList<M4Stop>();
		lstAllTickets.add(vstop.stop);
		if (vstop != null && vstop.stop.stops != null) {
			lstAllTickets.addAll(vstop.stop.stops);
		}
	}
	
	public synchronized List<M4Stop> getSelectedTickets() {
		return (lstSelectedTickets != null) ? lstSelectedTickets : lstAllTickets;
	}

	public synchronized void  setSelectedTickets(List<M4Stop> selectedTickets) {
		this.lstSelectedTickets = selectedTickets;
	}
		
	public synchronized void popSelectSubTickets(Context ctx, String title, 
			Handler callback) {
		_callback = callback;
		int numTickets = lstAllTickets.size();
		
		ArrayList<SelectList.SelectObject> lstSelectObjects = new ArrayList<SelectList.SelectObject>();
		for (int ii = 0; ii < numTickets; ii++) {
			M4Stop lstop = lstAllTickets.get(ii);
			String main = ctx.getString(R.string.stop_ticket) + " " 
											+ lstop.ticket;
			String sub = lstop.getOrderType() + "\n" 
			+ JRNExtraData.getStopInfoHeader(ctx, lstop);
			lstSelectObjects.add(SelectList.get().
					new SelectObject(main, sub, lstSelectedTickets == null 
							|| lstSelectedTickets.contains(lstop)));
		}
		if (lstSelectObjects.size() > 0) {
			SelectList.get().show(ctx, title, lstSelectObjects, selectSubTicketsCB);
		}
	}

	private Handler selectSubTicketsCB = new Handler() {
		@Override
		public synchronized void  handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				ArrayList<Integer> lstOrderIdx = data
						.getIntegerArrayList(SelectList.Selection);
				if (lstOrderIdx  != null) {
					// Indices refer to lstAllTickets, because the rows were built in its order. A
					// message without a selection leaves the previous choice unchanged.
					lstSelectedTickets 	= new ArrayList<M4Stop>();
					for (int idx : lstOrderIdx) {
						M4Stop lstop = lstAllTickets.get(idx);
						lstSelectedTickets.add(lstop);
					}
				}
			}
			//return to calling class 
			if(_callback != null) {
				Message cbMsg = _callback.obtainMessage();
				// Message.getData returns an empty Bundle when none was set, so arg1 is 1 when a
				// selection came back and 0 when none did.
				cbMsg.arg1 = (data != null) ? data.size() : 0;
				_callback.sendMessage(cbMsg);
			}
		};
	};

}
