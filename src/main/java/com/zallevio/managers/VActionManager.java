/*
 * Represents one action entry on a stop: its command id, the id shown for it, an optional command
 * class, a completion state, a required flag and caption text. getIcon() turns state and required
 * into a status icon, while getName() and getTxt() pick the label and caption from the action id
 * and the customer flags in M4Flag. enabled() reads VStop.curStop to decide whether the action can
 * be used. Along the way it resets required on this entry or on sibling entries of the same stop,
 * so its result and side effects depend on the current stop's status and completion.
 */
package com.zallevio.managers;

import android.content.Context;

import com.zallevio.activities.SelectListTickets;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Constants;
import com.zallevio.utils.VRetCode;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.Date;

public class VActionManager
{

	public int id; //command Id
	public int shownid; //Icode for this Cmd
	/**
	 * Null when built through the id-only constructors.
	 */
	public Class cmd;
	/**
	 * Set to 1 by complete(), and getIcon() treats only 1 as done; action 57 checks for any
	 * nonzero value.
	 */
	public int state;
	public boolean required = true;
	public int retcode;
	public String txt = "";
	/**
	 * Static caption prefixes shared by all entries, used by setTime() and showOdometer().
	 */
	public static String ActionStart;
	public static String Odometer;
	public static String ActionCompletion;
	public static Date curBeginTime;
	public static int CurActId;

	/**
	 * The constructors differ only in cmd and required; each starts uncompleted with shownid equal
	 * to id, and required defaults to true.
	 */
	public VActionManager(int id, Class cmd)
	{
		this.id = id;
		shownid = id;
		this.cmd = cmd;
		state = 0;
		required = true;
	}

	public VActionManager(int id)
	{
		this.id = id;
		shownid = id;
		this.cmd = null;
		state = 0;
		required = true;
	}

	public VActionManager(int id, Class cmd, boolean required)
	{
		this.id = id;
		shownid = id;
		this.cmd = cmd;
		this.required = required;
		state = 0;
	}

	public VActionManager(int id, boolean required)
	{
		this.id = id;
		shownid = id;
		this.cmd = null;
		state = 0;
		this.required = required;
	}

	/**
	 * Completion wins over required: a done action shows m4state_done, an open required one
	 * m4state_required, and an open optional one m4state_none.
	 */
	public synchronized int getIcon()
	{
		int icon = R.drawable.m4state_none;

		if(state == 1)
		{ // complete
			icon = R.drawable.m4state_done;
		}
		else if(required)
		{ //NOT complete and required
			icon = R.drawable.m4state_required;
		}

		return icon;
	}

	public synchronized void setTxt(String s)
	{
		txt = s;
	}

	/**
	 * Appends the reading on a new line only once, because a later call finds the Odometer prefix
	 * already in txt; setTxt() or setTime() replace the whole caption.
	 */
	public synchronized void showOdometer(int odo)
	{
		final String s = "\n" + Odometer + odo;
		if(!txt.contains(Odometer))
			txt += s;
	}

	/**
	 * vStop must have a non-null stop. Results are written back into txt, so they persist: on
	 * Flash, action 38 gets the print alert or an empty caption, and actions 9 and 7 on end-loaded
	 * stops get the load duration in minutes.
	 */
	public synchronized String getTxt(Context ctx, int actId, VStop vStop)
	{
		if(M4Flag.isFlash())
		{
			if(actId == 38)
			{
				final M4Stop stop = vStop.stop;
				txt = stop.requirePrintLabels() ? ctx
						.getString(R.string.fxo_print_alert) : "";
			}
		}
		
		if(vStop.stop.hasEndLoaded() && (actId == 9 || actId == 7)){
		    txt = ctx.getString(R.string.act_duration)+" "+vStop.stop.getLoadDuration()+" "+ctx.getString(R.string.stop_min);
		}
		return txt;
	}

	/**
	 * The first matching branch sets the name, so order matters. Action 14 on FXO takes the Flash
	 * status name before the generic stop-status label, and Oak Harbor line haul renames action 2
	 * on stop type 2 and action 3 on stop type 1.
	 */
	public synchronized String getName(Context ctx, int actId)
	{
		String name = null;

		if(actId == 2  && shownid != 58 && shownid != 59 
				&& M4Flag.isOakHarborLineHaul() && VStop.curStop != null && VStop.curStop.stop != null && VStop.curStop.stop.istoptype == 2)
		{
			name = ctx.getString(R.string.act_begin);
		}
		else if(actId == 3 && M4Flag.isOakHarborLineHaul() && VStop.curStop != null && VStop.curStop.stop != null && VStop.curStop.stop.istoptype == 1)
        {
            name = ctx.getString(R.string.act_end);
        }
		else if(actId == 2)
		{
			// Uses shownid rather than actId, so an arrive entry re-shown as 58 or 59 takes that
			// entry's name.
			name = ctx.getString(Constants.ACT_NAMES[shownid]);
		}
		else if(actId == 14 && VStop.isFXO())
		{
			name = ctx.getString(R.string.flash_setstatus);
		}
		else if(actId == 38)
		{
			final String litems = VLabel.getLabel("item", "item"); //$NON-NLS-1$ //$NON-NLS-2$
			if(litems != null)
			{
				final String s = ctx.getString(R.string.act_scan);
				// A label "box" gives the scan string followed by "boxs", or just "boxs" on Flash;
				// the plural is formed by appending "s".
				name = s + " " + litems + "s";
				if(M4Flag.isFlash())
				{
					name = litems + "s";
				}
			}
		}
		else if(actId == 46)
		{
			String label = VLabel.getLabel("stop", "scan"); //$NON-NLS-1$ //$NON-NLS-2$
			if(label != null)
				name = label;
		}
		else if(actId == 14)
		{
			String label = VLabel.getLabel("stop", "status"); //$NON-NLS-1$ //$NON-NLS-2$
			if(label != null)
				name = label;
		}
		else if(actId == 25)
		{
			name = VLabel.getLabel("forms", "services");
			// LW always uses its own string, even when a label exists; otherwise the label wins
			// and item_services fills in when there is none.
			if(M4Flag.isLW())
			{
				name = ctx.getString(R.string.lw_act_forms);
			}
			else if(name == null)
			{
				name = ctx.getString(R.string.item_services);
			}

		}
		else if(actId == 16 
				&& !M4Flag.isJoerns() && !M4Flag.isTB()
				&& VStop.curStop != null && VStop.curStop.stop != null && VRetCode.isStopOK(VStop.curStop.stop.getStatus())
                )
        {
            name = ctx.getString(Constants.ACT_NAMES[17]);
            
        }
		else if(actId == 62 && M4Flag.isJSL())
        {
		    name = ctx.getString(R.string.jsl_act_dropoff);
        }

		// Fallback when no branch set a name or a label lookup returned null. Actions 0, 10, 11
		// and 34 try cmd labels, with TSC and LW strings for 10 and 11; anything still unnamed
		// uses ACT_NAMES[actId], so actId must be a valid index.
		if(name == null)
		{
		    if(actId == 0)
		    {
		        name = getLabel("start");
            }
		    else if(actId == 10)
            {
                if(M4Flag.isTSC())
                    name = ctx.getString(R.string.act_confirm);
                else if(M4Flag.isLW())
                    name = ctx.getString(R.string.act_hook_lw);
                else
                {
                    name = getLabel("hook");
                }
            }
		    else if(actId == 11)
            {
                if(M4Flag.isTSC())
                    name = ctx.getString(R.string.act_confirm);
                else if(M4Flag.isLW())
                    name = ctx.getString(R.string.act_drop_lw);
                else
                {
                    name = getLabel("drop");
                }
            }
            else if (actId == 34)
            {
                name = getLabel("finish");
            }
		    
		    if(name == null)
		        name = ctx.getString(Constants.ACT_NAMES[actId]);
		}
		return name;
	}
	
	// an empty label counts as no label
	private synchronized String getLabel(final String type)
	{
	    String label = VLabel.getLabel("cmd", type);
	    
	    if(label != null && label.length() == 0)
	        label = null;
	    
	    return label;
	}

	/**
	 * Flash action 68 records a start time and every other action a completion time, replacing any
	 * earlier caption.
	 */
	public synchronized void setTime(Date d)
	{
		if(M4Flag.isFlash() && id == 68)
		{
				txt =  ActionStart + " " + M4Util.toTime(d.getTime());
		}
		else
		{
			txt = ActionCompletion + " " + M4Util.toTime(d.getTime());
		}
	}

	public synchronized boolean enabled()
	{
		// With no current stop, every action is enabled.
		if(VStop.curStop == null || VStop.curStop.stop == null)
			return true;
		M4Stop stop = VStop.curStop.stop;
		// Stop types 1, 2, 7, 8 and 10 follow the full rules below; any other type uses only the
		// state and sequence checks.
		boolean activeStop = stop.istoptype == 1 || stop.istoptype == 2
				|| stop.istoptype == 7 || stop.istoptype == 8
				|| stop.istoptype == 10;

		if(!activeStop)
		{
			if((id == 37 && stop.tArrive > 0) || (id == 14 && stop.tArrive > 0))
			{
				return false; // arrival event exists in stop, cannot change anything anymore
			}
			      
			// An uncompleted action is enabled, but with in-sequence processing a non-drop stop
			// waits until the previous stop is completed.
			boolean flag = state == 0;
			if(flag && M4Flag.processInSequence())
			{
				if(!VStop.curStop.stop.isDrop() && !VStop.curStop.previousStopCompleted())
					return false;
			}
			return flag;
		}

		// A cancelled active stop disables all of its actions.
		if(VStop.curStop.isCancelled())
			return false;
		
		boolean flag = true;
		if(!VStop.curStop.hasCompleted())
		{

			// When return codes decide signatures and a status is set, that code's requireSign()
			// sets required on this stop's entry 25 (and entry 16 below), not only on this
			// instance.
			if(id == 25 && M4Flag.useRTC2ForSigReqd()
					&& VStop.curStop.stop.getStatus() >= 0)
			{
				final M4RetCode rtc = M4RetCode.RetCodes.get(VStop.curStop.stop
						.getStatus());

				final VActionManager acm = VStop.curStop.getAction(25);
				acm.required = rtc.requireSign();

			}

			if(id == 16 && M4Flag.useRTC2ForSigReqd()
					 && VStop.curStop.stop.getStatus() >= 0)
			{
				final M4RetCode rtc = M4RetCode.RetCodes.get(VStop.curStop.stop
						.getStatus());

				final VActionManager acm = VStop.curStop.getAction(16);
				acm.required = rtc.requireSign();
			}

			// pickup signature only while scanned items exist and no signature time is stored
			if(id == 65)
			{
				final String puSigTime = TBDefs.get().getPuSigTime(VStop.getCurM4Stop().serialno);
				if(TBDefs.get().getScannedCount(2) <= 0 || puSigTime != null)
				{
					required = false;
					flag = false;
				}
				else
				{
					required = true;
					flag = true;
				}
			}

			// delivery signature only while scanned items exist and no signature time is stored
			if(id == 66)
			{
				final String delSigTime = TBDefs.get().getDelSigTime(VStop.getCurM4Stop().serialno);
				if(TBDefs.get().getScannedCount(1) <= 0 || delSigTime != null)
				{
					required = false;
					flag = false;
				}
				else
				{
					required = true;
					flag = true;
				}
			}
			
			if(id == 69)
			{
				required = FlashDefsManager.customerContactTimeRequired(VStop.curStop.stop);
			}

			// Later checks override earlier ones. With no WaitTime, action 38 done and
			// DisableWtTimeButton "Y", flag is set false twice, yet a WaitActionTime value turns
			// it back to true; the action is never required.
			if(id == 68)
			{
				final String waitTime = VStop.curStop.stop.getExtraData(
						"WaitTime", false);
				final String waitActionTime = VStop.curStop.stop.getExtraData(
						"WaitActionTime", false);
				final String disableWaitTime = VStop.curStop.stop.getExtraData(
						"DisableWtTimeButton", false);
				if(waitTime != null)
				{ // have wait time, do not show
					flag = false;
				}
				// hide the wait time option once action 38 is completed
				final VActionManager acm = VStop.curStop.getAction(38);
				if(acm.state == 1)
				{
					flag = false;
				}

				if(disableWaitTime == null || disableWaitTime.contains("Y"))
				{
					flag = false;
				}

				if(waitTime == null && waitActionTime != null)
				{ // did not have waittime and have wait action time
					flag = true;
				}
				required = false;
			}

			if(id == 17 && M4Flag.isFlash())
			{ // clear alert if OK

				if(VStop.curStop.stop.getStatus() != M4RetCode.RCT_ICODE_OK)
					flag = false;
				else
					flag = true;
			}
			// A completed arrive stays usable only as unarrive (shownid 58) or redo (shownid 59),
			// when M4Flag allows that mode.
			if(id == 2 && state == 1) //arrive completed
            {
			    flag = (M4Flag.showUnarrive() && shownid == 58)
			    		|| (M4Flag.showRedo() && shownid == 59);
            }
			else if(M4Flag.isTB() && id == 14 && VStop.getCurM4Stop().isGoto())
			{
				flag = !VStop.getCurStop().hasActionCompleted(46); //only if have not yet scanned ozo
			}
		}
		// This second pass can override flags set above: forms, signature and COD entries are
		// always enabled while an active stop is open.
		if(!VStop.curStop.hasCompleted())
		{
			if(id == 25)
			{ // forms/Services has enabled vs complete state
				// required is recomputed from the local rules unless the return-code rule applied
				// in the first pass.
				if(!M4Flag.useRTC2ForSigReqd() || VStop.curStop.stop.getStatus() < 0)
					required = requireForms();
				flag = true;
			}
			else if(id == 16)
			{
				if(!M4Flag.useRTC2ForSigReqd() || VStop.curStop.stop.getStatus() < 0)
					required = requireSignature();
				flag = true;
			}
			else if(id == 15)
			{
				required = requireCOD();
				flag = true;
			}
			else if(id == 38 && state == 1 )
			{
				// A completed scan stays usable except on a static run whose status is above OK
				// and is not IE.
				if(VStop.curStop.stop.isStaticRun()
						&& VStop.curStop.stop.getStatus() > M4RetCode.RCT_ICODE_OK
						&& VStop.curStop.stop.getStatus() != M4RetCode.RCT_ICODE_IE)
				{
					flag = false;
				}
				else
				{
					flag = true;
				}
			}else if(id == 57 && state != 0 )
			{
				flag = false;
			}

		}
		else
		{ // on Completed stop
			// On a completed stop the first matching flag decides. Flash allows only a re-shown
			// arrive entry, showRearrive allows all, and showUnarrive allows all but the plain
			// arrive; other non-TB customers allow actions only without in-sequence processing,
			// and TB allows none.
			if(M4Flag.isFlash())
			{
				if(id == 2 && shownid != 2)
				{
					flag = true;
				}
				else
				{
					flag = false;
				}
			}
			else if(M4Flag.showRearrive())
			{
				flag = true;
			}
			else if(M4Flag.showUnarrive())
			{
				flag = id != 2 || shownid != 2;
			}
			else if(!M4Flag.isTB())
			{
				flag = !M4Flag.processInSequence();
			}
			else
			{
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Marks the entry done and stamps the caption with the current time.
	 */
	public synchronized void complete()
	{
		state = 1;
		setTime(new Date());
	}

	/**
	 * Equality uses id alone, so state, shownid and caption are ignored; a null argument gives
	 * false.
	 */
	public synchronized boolean equals(Object obj)
	{
		final VActionManager tmp = (VActionManager) obj;
		if(tmp != null)
			return this.id == tmp.id;
		return false;
	}

	public synchronized void setRequired(boolean b)
	{
		required = b;
	}

	/**
	 * A negative status is looked up as code 0, and the upper-cased return-code text feeds
	 * M4Flag.requireSignature. FXO, Rosenau and Joerns then replace that result with their own
	 * rule.
	 */
	private synchronized boolean requireSignature()
	{
		boolean flag = false;
		if(VStop.curStop != null)
		{
			int rtCode = VStop.curStop.stop.getStatus();
			if(rtCode < 0)
				rtCode = 0;
			String text = null;
			if(M4RetCode.RetCodeText != null
					&& rtCode < M4RetCode.RetCodeText.size())
			{
				text = M4RetCode.RetCodeText.elementAt(rtCode);
				if(text != null)
					text = text.toUpperCase();
			}

			flag = M4Flag.requireSignature(VStop.curStop.stop.istoptype, text);
			final boolean tmpIsFXO = VStop.isFXO();

			if(tmpIsFXO)
			{
				flag = FlashDefsManager.signatureRequired(VStop.curStop.stop);
			}
			else if(flag && tmpIsFXO && rtCode == M4RetCode.RCT_ICODE_BA)
			{
			}
			else if(M4Flag.isRosenau())
			{
				flag = requireForms();
			}
			else if(M4Flag.isJoerns())
			{
				flag = requireSignatureJRN();
			}
		}
		return flag;
	}

	private synchronized boolean requireForms()
	{
		boolean flag = false;
		int rtCode = 0;
		if(VStop.curStop != null && VStop.curStop.stop != null)
		{
			rtCode = VStop.curStop.stop.getStatus();
			// Required when the stop type needs service and the status is at or below
			// RCT_ICODE_OK, or is PD or IE; LW always requires forms.
			flag = M4Flag
					.requireService(VStop.curStop.stop.istoptype)
					&& (rtCode <= M4RetCode.RCT_ICODE_OK
							|| rtCode == M4RetCode.RCT_ICODE_PD 
							|| rtCode == M4RetCode.RCT_ICODE_IE);
		}

		if(!flag && M4Flag.isLW()){
			return true;
		}
		
		return flag;
	}

	private synchronized boolean requireCOD()
	{
		if(VStop.curStop == null)
			return false;
		boolean flag = false;
		final int rtCode = VStop.curStop.stop.getStatus();
		// COD is needed only on a stop that has item 21 completed and a status at or below
		// RCT_ICODE_OK.
		if(VStop.curStop.stop.isCompleted(21) // cod
				&& rtCode <= M4RetCode.RCT_ICODE_OK)
			flag = true;
		return flag;
	}

	/**
	 * Decides from the ticket selected on the current stop rather than from the stop itself. As a
	 * side effect it sets state to 1 when that ticket is signed, so the icon follows the ticket.
	 */
	private synchronized boolean requireSignatureJRN()
	{
		final M4Stop childStop = SelectListTickets
				.getSelectedTicket(VStop.curStop);
		boolean flag = false;
		int rtCode = childStop.getStatus();
		if(rtCode < 0)
			rtCode = 0;
		String text = null;
		if(M4RetCode.RetCodeText != null && rtCode < M4RetCode.RetCodeText.size())
		{
			text = M4RetCode.RetCodeText.elementAt(rtCode);
			if(text != null)
				text = text.toUpperCase();
		}
		if(text != null)
			flag = M4Flag.requireSignature(childStop.istoptype, text);

		state = childStop.hasSigned() ? 1 : 0;
		return flag;
	}

}
