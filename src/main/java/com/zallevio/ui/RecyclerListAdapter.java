/*
 * Backs a RecyclerView list of route stops that the user can reorder by dragging and remove by
 * dismissing, through the ItemTouchHelperAdapter callbacks. The constructor takes the stops from
 * VStop.getDisplayStops(), drops those that have arrived or are special stops that cannot be
 * resequenced, and fixes the single-ticket and multi-ticket labels once. onBindViewHolder fills
 * each row from its VStop. It sets type and status icons, name, address, a ticket line and a
 * status line, chosen by the stop type code, the status code and several M4Flag and M4Profile
 * modes. The private helpers pick the arrived and departed sub-stops and build ticket and trailer
 * text. onItemMove and onItemDismiss edit displayStops directly, so after a drag session
 * displayStops holds the new order and removedStops the dismissed stops.
 */
package com.zallevio.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallevio.activities.AmazonTrailers;
import com.zallevio.interfaces.ItemTouchHelperAdapter;
import com.zallevio.interfaces.ItemTouchHelperViewHolder;
import com.zallevio.interfaces.OnStartDragListener;
import com.zallevio.managers.JRNExtraDataManager;
import com.zallevio.managers.TSCDefs;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder> implements ItemTouchHelperAdapter {

	/**
	 * Used for every string resource lookup and for the screen configuration read by
	 * isLargeScreen.
	 */
	public final Context ctx;
    /**
     * Rows in display order, indexed by adapter position; may be null when VStop.getDisplayStops()
     * returns null, which getItemCount reports as zero rows. Moves and dismissals change this list
     * in place.
     */
    public final List<VStop> displayStops;
    /**
     * Stops dismissed from the list, in dismissal order; it stays null until the first dismissal,
     * so anything reading it must handle null.
     */
    public List<VStop> removedStops = null;

    private final OnStartDragListener mDragStartListener;
    
    /**
     * Prefix for single-ticket rows and label for grouped rows; both are set in the constructor
     * and read by getDisplayTicket.
     */
    private String ticketLabel, ticketLabels;

    public RecyclerListAdapter(Context ctx, OnStartDragListener dragStartListener) {
        this.ctx = ctx;
        mDragStartListener = dragStartListener;
        displayStops = VStop.getDisplayStops();
        if (null != displayStops) {
        	// Arrived stops and special stops that can't be resequenced are not sortable
        	Iterator<VStop> j = displayStops.iterator();
        	// Removal goes through the iterator so the list can shrink while it is walked; calling
        	// remove on the list itself inside this loop would throw
        	// ConcurrentModificationException.
        	while (j.hasNext()) {
        		VStop s = j.next();
        		if ((s.stop.isSpecialStop() && !s.stop.canResequence()) ||
        			(s.stop.hasArrived())) {
        			j.remove();
        		}
        	}
        }
        // A configured VLabel for "stop"/"ticket" replaces the default resource text. For example,
        // a label of "Order" gives "Order:" for single rows and "Orders: " followed by the
        // route_multi string for grouped rows, because the plural is formed by appending "s".
        VLabel label = new VLabel("stop", "ticket");
    	if (null != label.label) {
    		ticketLabel = label.label + ":";	
    		ticketLabels = label.label + "s: " + ctx.getString(R.string.route_multi);
    	} else {
    		ticketLabel = ctx.getString(R.string.route_ticket);
    		ticketLabels = ctx.getString(R.string.route_multitickets);
    	}
    	
    	// Checked last, so this mode's container wording overrides both a configured label and the
    	// defaults.
    	if (M4Flag.isCardinalHealth()) {
    		ticketLabel = ctx.getString(R.string.stop_container_tag);
    		ticketLabels = ctx.getString(R.string.stop_containers_tag) + ' ' + ctx.getString(R.string.route_multi);
    	}
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sortroute_row, parent, false);
        return new ItemViewHolder(view);
    }

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		// Rows are recycled, so any view whose text or visibility a branch below changes must be
		// set or reset on every bind, or it keeps the value from the previous stop.
		VStop stop = displayStops.get(position);

		// getDisplayIcon can return 10 instead of the stop's own type when a grouped stop contains
		// a goto sub-stop. That only changes the icon; the switch below still uses istoptype. Both
		// values index VStop.TYPEICONS and VStop.TYPECOLORS directly, so they must fall within
		// those arrays.
		int icon = getDisplayIcon(stop);
		holder.mRouteType.setBackgroundResource(VStop.TYPEICONS[icon]);

		holder.mRouteTypeColor.setBackgroundResource(VStop.TYPECOLORS[stop.stop.getTypeStatus()]);
		
		// Defaults for cases that don't compute their own. The multi-ticket marker shows only for
		// more than one ticket. The delivery-type view keeps its space (INVISIBLE), except under
		// two flag modes where it collapses (GONE).
		int visible = stop.stop.numTickets > 1 ? View.VISIBLE : View.INVISIBLE;
		int delType = M4Flag.isOmni() || M4Flag.isCVSRetail() ? View.GONE : View.INVISIBLE;
		
		String name = stop.stop.getStringData(9);
		// A grouped order with more than one ticket shows a generic group name instead of the
		// stop's own name.
		if (stop.stop.isFXOOrder() && stop.stop.numTickets > 1) {
			name = ctx.getString(R.string.group_stop);
		}
		holder.mName.setText(name);

		String text = stop.stop.getAddress();
		String n = stop.stop.getNeighborhood();
		// A neighborhood, when present, goes on its own line above the address.
		if (null != n) {
			text = n + '\n' + text;
		}
		holder.mAddr.setText(text);
		
		Date now = new Date(System.currentTimeMillis());
		// mDate is always hidden here, and mWindow and mTime are hidden a few lines below; only
		// branches that call displayStatusText or set an arrived/began line turn mTime back on.
		holder.mDate.setVisibility(View.GONE);
        int oversizedVisibility = stop.stop.isOversizedShipment() ? View.VISIBLE : View.GONE;
        holder.mOvsersized.setVisibility(oversizedVisibility);
        if (M4Flag.isFlash()) {
        	// The three ticket-line views get a larger text size in this mode, and a larger one
        	// still on large screens.
        	float size = isLargeScreen() ? 36.0f : 24.0f;
        	holder.mTicket.setTextSize(size);
        	holder.mMultiTickets.setTextSize(size);
        	holder.mDelType.setTextSize(size);
        }
        
		String windowText = stop.stop.getTimeWindow();
		String eta = stop.stop.sEta;
		// For grouped stops the arrived and departed times come from the sub-stops chosen by
		// getArrivedStop and getDepartedStop rather than always from the lead stop. The branches
		// below treat an empty time string as no time recorded.
		M4Stop arrived = getArrivedStop(stop);
		M4Stop departed = getDepartedStop(stop);
	    String arrivedTime = M4Util.toTime(arrived.getStringData(38));
	    String departedTime = M4Util.toTime(departed.getStringData(39));
	    String stoptime = stop.stop.getLatestTime();
		text = ctx.getString(R.string.route_window) + ' ' + windowText;
		holder.mWindow.setText(text);
		
		if (M4Flag.isTSC()) {
			holder.mWindow.setVisibility(View.INVISIBLE);
		}
		holder.mWindow.setVisibility(View.GONE);
		holder.mTime.setVisibility(View.GONE);
		
		// The order flag appears only in Flash mode for type 1 stops with a non-null flag; every
		// other path hides it so a recycled row doesn't keep an old flag.
		if (M4Flag.isFlash() && stop.stop.istoptype == 1) {
			String oflag = stop.stop.getOrderFlagHLD();
			if (null != oflag) {
				holder.mOrderFlag.setText(oflag);
				holder.mOrderFlag.setTextSize(24.0f);
				holder.mOrderFlag.setVisibility(View.VISIBLE);
			} else {
				holder.mOrderFlag.setVisibility(View.GONE);
			}
		} else {
			holder.mOrderFlag.setVisibility(View.GONE);
		}
		// Each stop type code sets mTicket, mMultiTickets, mDelType and mStatus. Within each case
		// the status code picks the text: RCT_ICODE_OK shows a completion label with departedTime,
		// -1 shows the arrived or began time, and otherwise ETA appears, or the stop's latest time
		// when M4Flag.isTSC() is set.
		switch (stop.stop.istoptype) {
        case 0: {
   		    // Transit profiles label the raw field with the vehicle wording. Other profiles use
   		    // the trailer wording and getInfo, which can expand to several lines.
   		    if (M4Profile.isTransit()) {
    	    	String tlbl = VLabel.getLabel("stop", "trailer");
    	    	if (null == tlbl) {
		    		tlbl = ctx.getString(R.string.route_vehicle);
	    		}
   	    		holder.mTicket.setVisibility(View.VISIBLE);
       			holder.mTicket.setText(tlbl + ' ' + stop.stop.getStringData(34));
        		holder.mMultiTickets.setVisibility(View.INVISIBLE);
    			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
				if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
		    		String text2 = ctx.getString(R.string.stop_status_confirmed);
	    			holder.mStatus.setText(text2 + ' ' + departedTime);
		    	} else {
		    		// The TSC flag swaps both the label and the value, showing the stop's latest
		    		// time instead of the ETA.
		    		int defText = (M4Flag.isTSC()) ? R.string.tsc_stoptime : R.string.route_eta;
		    		String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
		    		holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
		    	}
    	    } else {
				String tlbl = null;
				String stlbl = null;

    	    	// Label precedence: the LW resource first, then a configured VLabel, then the
    	    	// default resource. The null checks make each later source a fallback only.
    	    	if (M4Flag.isLW()) {
    	    		tlbl = ctx.getString(R.string.route_trip);
    	    	}
        		
    	    	if (null == tlbl) {
	    	    	tlbl = VLabel.getLabel("stop", "trailer");
	    	    	if (null == tlbl) {
	    	    		tlbl = ctx.getString(R.string.route_trailer);
	    	    	}
    	    	}
    	    	if (M4Flag.isLW()) {
    	    		stlbl = ctx.getString(R.string.stop_status_hooked_lw);
    	    	}
    	    		
    	    	if (null == stlbl) {
	    	    	stlbl = VLabel.getLabel("cmd", "hooked");
	    	    	if (null == stlbl) {
	    	    		stlbl = ctx.getString(R.string.stop_status_hooked);
	    	    	}
    	    	}
        		
    	    	holder.mTicket.setVisibility(View.VISIBLE);
    			holder.mTicket.setText(tlbl + ' ' + getInfo(34, stop));
        		holder.mMultiTickets.setVisibility(View.INVISIBLE);
    			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
				if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
	    			holder.mStatus.setText(stlbl + ' ' + departedTime);
		    	} else {
		    		holder.mStatus.setText(ctx.getString(R.string.route_eta) + ' ' + eta);
		    	}
        	}
   		    break;
        }
        case 1: {
	        // In this flag mode the ticket text gets a second line with the trailer label and the
	        // getInfo text, which in that mode itself spans several lines.
	        if (M4Flag.isAmazonLH()) {
	        	text = getDisplayTicket(stop.stop) + '\n';
	        	text = text + ctx.getString(R.string.route_trailer)+ getInfo(34, stop);
				holder.mTicket.setText(text);
	        } else {
				holder.mTicket.setText(getDisplayTicket(stop.stop));
	        }
			// Flash mode always hides the multi-ticket marker for this type.
			visible = M4Flag.isFlash() ? View.INVISIBLE : visible;
			holder.mMultiTickets.setVisibility(visible);
			
			// In Flash mode the delivery type appears only for single-ticket stops whose type is
			// non-blank after trimming; otherwise the view stays INVISIBLE.
			if (M4Flag.isFlash()) {
				delType = View.INVISIBLE;
				if (stop.stop.numTickets == 1) {
					String type = stop.stop.getDeliveryType();
					if (null != type && type.trim().length() > 0) {
						holder.mDelType.setText(type.trim());
						delType = View.VISIBLE;
					}
				}
			}
			
			holder.mDelType.setVisibility(delType);
			holder.mTicket.setVisibility(View.VISIBLE);

			switch (stop.stop.getStatus()) {
	   		case -1: {
		    	holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				break;
			}
	   		case -2: {
		   		int defText =  (M4Flag.isTSC()) ? R.string.tsc_dropofftime : R.string.route_eta;
			   	String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
				holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
				break;
			}
			default: {
				// A departed time takes precedence over an arrived time; with neither, the pending
				// label is used.
				if (departedTime.length() > 0) {
			    	displayStatusText(holder, stop.stop, arrivedTime, departedTime);
				} else if (arrivedTime.length() > 0) {
					holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				} else {
					int defText = R.string.route_eta;
					// Under TSC the pending label depends on whether TSCDefs reports a shuttle:
					// stop time for shuttles, drop-off time otherwise.
					if (M4Flag.isTSC()) {
						if (TSCDefs.get().isShuttle()) {
							defText =  R.string.tsc_stoptime;
						} else {
							defText =  R.string.tsc_dropofftime;
						}
					}
					
					String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
					holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
				}
				break;
		   	}
		    }
			
		    break;
        }
        // Types 2 and 10 share this handling. In Flash mode mMultiTickets shows the trimmed
        // delivery zone for single-ticket stops instead of the multi-ticket marker.
        case 2:
        case 10: {
	        if (M4Flag.isAmazonLH()) {
	        	text = getDisplayTicket(stop.stop) + '\n';
	        	text = text + ctx.getString(R.string.route_trailer)+ getInfo(34, stop);
				holder.mTicket.setText(text);
	        } else {
				holder.mTicket.setText(getDisplayTicket(stop.stop));
	        }
			
			if (M4Flag.isFlash()) {
				visible = View.INVISIBLE;
				if (stop.stop.numTickets == 1) {
					String zone = stop.stop.getDeliveryZone();
					if (null != zone && zone.trim().length() > 0) {
						holder.mMultiTickets.setText(zone.trim());
						visible = View.VISIBLE;
					}
				}
			}
			holder.mMultiTickets.setVisibility(visible);
			
			if (M4Flag.isFlash()) {
				delType = View.INVISIBLE;
				if (stop.stop.numTickets == 1) {
					String type = stop.stop.getDeliveryType();
					if (null != type && type.trim().length() > 0) {
						holder.mDelType.setText(type.trim());
						delType = View.VISIBLE;
					}
				}
			}
			
			holder.mDelType.setVisibility(delType);
			holder.mTicket.setVisibility(View.VISIBLE);

			switch (stop.stop.getStatus()) {
	   		case -1: {
		    	holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				break;
			}
	   		case -2: {
		   		// Under TSC the pending label here is the pickup time rather than the drop-off
		   		// time used for type 1.
		   		int defText =  (M4Flag.isTSC()) ? R.string.tsc_pickuptime : R.string.route_eta;
			   	String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
				holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
				break;
			}
			default: {
				if (departedTime.length() > 0) {
			     	// In this flag mode a departed pickup shows a single pickup line with
			     	// departedTime instead of the arrived/departed pair.
			     	if (M4Flag.isPizzaHut()) {
				   		holder.mStatus.setText(ctx.getString(R.string.stop_status_pickup) + " " + departedTime);
				    } else {
				    	displayStatusText(holder, stop.stop, arrivedTime, departedTime);
			     	}
				} else if (arrivedTime.length() > 0) {
					holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				} else {
			   		int defsText = (M4Flag.isTSC()) ? R.string.tsc_pickuptime : R.string.route_eta ;
		   			String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
					holder.mStatus.setText(ctx.getString(defsText) + ' ' + textstatus);
				}
				break;
		   	}
		    }
		    break;
        }		    
        // No ticket line for this type. A completed non-transit stop shows two lines, began with
        // arrivedTime and ended with departedTime; transit shows one departed line.
        case 3: {
   			holder.mTicket.setVisibility(View.GONE);
   			holder.mMultiTickets.setVisibility(View.INVISIBLE);
   			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
			if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
		    	if (M4Profile.isTransit()) {
    	    		String text2 = ctx.getString(R.string.stop_status_departed);
		    		holder.mStatus.setText(text2 + ' ' + departedTime);
		    	} else {
		    	    holder.mTime.setVisibility(View.VISIBLE);
		    	    holder.mTime.setText(ctx.getString(R.string.stop_status_began) + ' ' + arrivedTime);
	    			holder.mStatus.setText(ctx.getString(R.string.stop_status_ended) + ' ' + departedTime);
		    	}
	    	} else if (stop.stop.getStatus() == -1) {
	   			holder.mStatus.setText(ctx.getString(R.string.stop_status_began) + ' ' +	arrivedTime);
	    	} else {
	    		int defText = (M4Flag.isTSC()) ? R.string.tsc_stoptime : R.string.route_eta;
		   		String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
	    		holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
	    	}
			
      		break;
        }
        
    	case 4: {
   		    // The break inside the transit branch leaves the switch, so the trailer and dropped
   		    // labels below apply only to non-transit profiles.
   		    if (M4Profile.isTransit()) {
    	    	String tlbl = VLabel.getLabel("stop", "trailer");
    	    	if (null == tlbl) {
		    		tlbl = ctx.getString(R.string.route_vehicle);
	    		}
   	    		holder.mTicket.setVisibility(View.VISIBLE);
       			holder.mTicket.setText(tlbl + ' ' + stop.stop.getStringData(34));
        		holder.mMultiTickets.setVisibility(View.INVISIBLE);
    			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
				if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
		    		String text2 = ctx.getString(R.string.stop_status_confirmed);
	    			holder.mStatus.setText(text2 + ' ' + departedTime);
		    	} else {
		    		int defText = (M4Flag.isTSC()) ? R.string.tsc_stoptime : R.string.route_eta;
		    		String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
		    		holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
		    	}
		    	break;
    	    }

			// Same label precedence as type 0: the LW resource, then the VLabel, then the default
			// trailer text.
			String tlbl = null;
			String stlbl = null;	    	    		
			
			if (M4Flag.isLW()) {
    			tlbl = ctx.getString(R.string.route_trip);
			}

			if (null == tlbl) {
	    	    	tlbl = VLabel.getLabel("stop", "trailer");
	    	    	if (null == tlbl) {
	    	    		tlbl = ctx.getString(R.string.route_trailer);
	    	    	}
    	    	}
   			holder.mTicket.setVisibility(View.VISIBLE);
   			holder.mTicket.setText(tlbl + ' ' + getInfo(34, stop));
   			holder.mMultiTickets.setVisibility(View.INVISIBLE);
			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
    	    	// Status label precedence: the LW dropped text, then the "cmd"/"dropped" VLabel,
    	    	// then the default dropped resource.
    	    	if (M4Flag.isLW()) {
    	    		stlbl = ctx.getString(R.string.stop_status_dropped_lw);
    	    	}
    	    		
    	    	if (null == stlbl) {
	    	    	stlbl = VLabel.getLabel("cmd", "dropped");
	    	    	if (null == stlbl) {
	    	    		stlbl = ctx.getString(R.string.stop_status_dropped);
	    	    	}
    	    	}
			if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
				holder.mStatus.setText(stlbl + ' ' + departedTime);
	    	} else {
	    		holder.mStatus.setText(ctx.getString(R.string.route_eta) + ' ' + eta);
	    	}
			break;
        }

        case 5: {
   			holder.mTicket.setVisibility(View.GONE);
   			holder.mMultiTickets.setVisibility(View.INVISIBLE);
   			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
			if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
				// With this flag, a completed stop shows an arrived/departed pair when a departed
				// time exists, or one arrived line when only an arrived time exists.
				if (M4Flag.StartFinishArrDept()) {
					if (null != departedTime && departedTime.length() > 0) {
						holder.mTime.setText(ctx.getString(R.string.stop_status_arrived) + ' ' + arrivedTime);
						holder.mTime.setVisibility(View.VISIBLE);
			   			holder.mStatus.setText(ctx.getString(R.string.stop_status_departed) + ' ' + departedTime);
				   } else if (null != arrivedTime && arrivedTime.length() > 0){
							holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				   }
				} else {
		    		// Otherwise a configured "cmd"/"started" label, or the default started text,
		    		// precedes departedTime.
		    		String text2 = VLabel.getLabel("cmd", "started");
		    		text2 = (null == text2) ? ctx.getString(R.string.stop_status_started) : text2;
	    			holder.mStatus.setText(text2 + ' ' + departedTime);
				}
	    	} else {
	   			holder.mStatus.setText(ctx.getString(R.string.route_eta) + ' ' + eta);
	    	}
			
      		break;
        }
        case 6: {
   			holder.mTicket.setVisibility(View.GONE);
   			holder.mMultiTickets.setVisibility(View.INVISIBLE);
   			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
			if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
				// A configured "cmd"/"finished" label replaces the default finished text.
				String text2 = VLabel.getLabel("cmd", "finished");
				text2 = (null == text2) ? ctx.getString(R.string.stop_status_finished) : text2;
    			holder.mStatus.setText(text2 + ' ' + departedTime);
	    	} else {
	   			holder.mStatus.setText(ctx.getString(R.string.route_eta) + ' ' + eta);
	    	}
			
      		break;
        }
        
        // Types 7 and 8 use the default marker and delivery-type visibility computed before the
        // switch, and plain ETA text with no TSC variant.
        case 7:
        case 8: {
			holder.mTicket.setText(getDisplayTicket(stop.stop));

			holder.mMultiTickets.setVisibility(visible);
			holder.mDelType.setVisibility(delType);
			
			holder.mTicket.setVisibility(View.VISIBLE);

			switch (stop.stop.getStatus()) {
	   		case -1: {
		    	holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				break;
			}
	   		case -2: {
			    	holder.mStatus.setText(ctx.getString(R.string.route_eta) + ' ' + eta);
				break;
			}
			default: {
				if (departedTime.length() > 0) {
					displayStatusText(holder, stop.stop, arrivedTime, departedTime);
				} else if (arrivedTime.length() > 0) {
					holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + " " + arrivedTime);
				} else {
			    	holder.mStatus.setText(ctx.getString(R.string.route_eta) + ' ' + eta);
				}
				break;
		   	}
		    }
			
		    break;
        }
        
        // Like type 3, but the completed pair reads arrived/departed instead of began/ended, and
        // transit makes no difference.
        case 9: {
   			holder.mTicket.setVisibility(View.GONE);
   			holder.mMultiTickets.setVisibility(View.INVISIBLE);
   			holder.mDelType.setVisibility( (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE);
			if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
	    	    holder.mTime.setVisibility(View.VISIBLE);
	    	    holder.mTime.setText(ctx.getString(R.string.stop_status_arrived) + ' ' + arrivedTime);
    			holder.mStatus.setText(ctx.getString(R.string.stop_status_departed) + ' ' + departedTime);
	    	} else if (stop.stop.getStatus() == -1) {
	   			holder.mStatus.setText(ctx.getString(R.string.stop_status_arrived) + ' ' + arrivedTime);
	    	} else {
	    		int defText = (M4Flag.isTSC()) ? R.string.tsc_stoptime : R.string.route_eta;
		   		String textstatus = (M4Flag.isTSC()) ? stoptime : eta;
	    		holder.mStatus.setText(ctx.getString(defText) + ' ' + textstatus);
	    	}
			
      		break;
        }
        
        default: {
		    break;
        }
		}

		// Indicator icons (resource ids) are only shown for Joerns
		TextView[] indicatorViews = {holder.mPriority1, holder.mPriority2, holder.mPriority3, holder.mPriority4};
		// A null list or one with fewer than four entries leaves the remaining slots at 0, which
		// hides them. For example, two resource ids show mPriority1 and mPriority2 and hide the
		// other two. Entries come from a raw List and are cast to Integer.
		List indicators = M4Flag.isJoerns() ? JRNExtraDataManager.showIndicators(stop.stop) : null;
		for (int i = 0; i < 4; i++) {
			TextView indicatorView = indicatorViews[i];
			int res = (null != indicators && i < indicators.size()) ? (Integer) indicators.get(i) : 0;
			indicatorView.setVisibility(res > 0 ? View.VISIBLE : View.GONE);
			if (res > 0) {
				indicatorView.setBackgroundResource(res);
			}
		}

		// Precedence: a positive priority wins (hidden entirely in Flash mode), then secure notes,
		// then a changed order. The last two use the same notes icon.
		if (stop.stop.priority > 0) {
			if (M4Flag.isFlash()) {
				holder.mPriority.setVisibility(View.GONE);
			} else {
				holder.mPriority.setBackgroundResource(stop.getPriorityIcon(stop.stop.priority));
				holder.mPriority.setVisibility(View.VISIBLE);
			}
		} else if (null != stop.stop.getSecureNotes()) {
			holder.mPriority.setBackgroundResource(R.drawable.jrn_notes);
			holder.mPriority.setVisibility(View.VISIBLE);
		} else if (stop.stop.hasOrderChanged()) {
			holder.mPriority.setBackgroundResource(R.drawable.jrn_notes);
			holder.mPriority.setVisibility(View.VISIBLE);
		} else {
			holder.mPriority.setVisibility(View.GONE);
		}

		holder.mRouteStatusImage.setBackgroundResource(stop.getStatusIcon());
		holder.mRouteStatusColor.setBackgroundResource(stop.getStatusColor(true));

		// An order type icon of 0 means none, so the view is hidden.
		int orderIcon = stop.getOrderTypeIcon(stop.stop.orderType);
		if (orderIcon == 0) {
			holder.mOrder.setVisibility(View.GONE);
		} else {
			holder.mOrder.setBackgroundResource(orderIcon);
			holder.mOrder.setVisibility(View.VISIBLE);
		}

		// The order type name shows only for orderType 4 when M4Flag.showOrderType allows it for
		// this stop.
		if (stop.stop.orderType == 4 && M4Flag.showOrderType(stop.stop)) {
			holder.mOrderName.setText(stop.stop.getOrderType());
			holder.mOrderName.setVisibility(View.VISIBLE);
		} else {
			holder.mOrderName.setVisibility(View.GONE);
		}

		// INVISIBLE rather than GONE keeps the reservation slot's space, so rows line up whether
		// or not it shows.
		holder.mReservation.setVisibility(stop.stop.isReservation() ? View.VISIBLE : View.INVISIBLE);

		if (stop.stop.hasAttachment()) {
			holder.mRouteAttachment.setVisibility(View.VISIBLE);
			holder.mRouteAttachment.setBackgroundResource(R.drawable.img_attachment);
		} else {
			holder.mRouteAttachment.setVisibility(View.GONE);
		}

		int loadIcon = 0;
		// Load icons apply only to hook or pickup stops; full is checked before empty, so a stop
		// reporting both shows full.
		if (stop.stop.isHook() || stop.stop.isPickup()) {
			if (stop.stop.isFullLoad()) {
				loadIcon = R.drawable.img_full;
			} else if (stop.stop.isEmptyLoad()) {
				loadIcon = R.drawable.img_empty;
			}
		}
		if (loadIcon == 0) {
			holder.mLoadType.setVisibility(View.GONE);
		} else {
			holder.mLoadType.setVisibility(View.VISIBLE);
			holder.mLoadType.setBackgroundResource(loadIcon);
		}
	}
	
    @Override
    public void onItemDismiss(int position) {
    	if (null == removedStops) {
    		removedStops = new ArrayList<VStop>();
    	}
    	
    	removedStops.add(displayStops.get(position));
        displayStops.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemChanged(int position) {
    	// Rebinds only that row, for example to restore a row after an aborted dismiss.
    	notifyItemChanged(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps move the dragged item and shift each item in between by one. For example,
        // moving position 1 to 3 in [a,b,c,d] gives [a,c,b,d] then [a,c,d,b].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(displayStops, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(displayStops, i, i - 1);
            }
        }
        // Always returns true, accepting every move.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        // A null list, possible when VStop.getDisplayStops() returned null, shows as an empty list
        // rather than failing.
        return (null == displayStops) ? 0 : displayStops.size();
    }

    /**
     * Looks up each child view of a sortroute_row once per inflated row so binding does no
     * lookups. mRouteTypeColor and mRouteStatusColor are plain Views used only for their
     * backgrounds.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    	   public ImageView mRouteType;
    	   public TextView mPriority1;
    	   public TextView mPriority2;
    	   public TextView mPriority3;
    	   public TextView mPriority4;
    	   public TextView mOrder;
    	   public TextView mOrderName;
    	   public TextView mReservation;
    	   public TextView mLoadType;
    	   public TextView mRouteAttachment;
    	   public TextView mPriority;
    	   public TextView mName;
    	   public TextView mAddr;
    	   public TextView mDate;
    	   public TextView mTicket;
    	   public TextView mMultiTickets;
    	   public TextView mWindow;
    	   public TextView mTime;
    	   public TextView mStatus;
    	   public TextView mRouteStatusImage;
    	   public View mRouteStatusColor;
    	   public TextView mOvsersized;
    	   public TextView mOrderFlag;
    	   public TextView mDelType;
    	   
    	   public View mRouteTypeColor;
    	   

        public ItemViewHolder(View itemView) {
            super(itemView);
            mRouteTypeColor = itemView.findViewById(R.id.route_type_color);
            mRouteType = (ImageView) itemView.findViewById(R.id.ImageView01);
            mRouteStatusColor = itemView.findViewById(R.id.route_status_color);
            mRouteStatusImage = (TextView) itemView.findViewById(R.id.route_status_image);
            mRouteAttachment = (TextView) itemView.findViewById(R.id.route_attachment);
            mLoadType = (TextView) itemView.findViewById(R.id.loadType);
            mPriority1 = (TextView) itemView.findViewById(R.id.route_priority1);
            mPriority2 = (TextView) itemView.findViewById(R.id.route_priority2);
            mPriority3 = (TextView) itemView.findViewById(R.id.route_priority3);
            mPriority4 = (TextView) itemView.findViewById(R.id.route_priority4);
            mPriority = (TextView) itemView.findViewById(R.id.route_priority);
            mName = (TextView) itemView.findViewById(R.id.TextView06);
            mAddr = (TextView) itemView.findViewById(R.id.TextView07);
            mTicket = (TextView) itemView.findViewById(R.id.TextView08);
            mDate = (TextView) itemView.findViewById(R.id.TextView05);
            mWindow = (TextView) itemView.findViewById(R.id.TextView09);
            mTime = (TextView) itemView.findViewById(R.id.TextView10);
            mMultiTickets = (TextView) itemView.findViewById(R.id.TextView11);
            mStatus = (TextView) itemView.findViewById(R.id.TextView12);
            mOrderName = (TextView) itemView.findViewById(R.id.route_ordername);
            mOrder = (TextView) itemView.findViewById(R.id.route_order);
            mReservation = (TextView) itemView.findViewById(R.id.reservation);
            mOvsersized = (TextView)itemView.findViewById(R.id.oversized);
            mOrderFlag = (TextView)itemView.findViewById(R.id.order_flag);
            mDelType = (TextView)itemView.findViewById(R.id.TextView13);
 
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is selected for dragging or dismissing.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Restores a transparent background so a recycled row doesn't keep the highlight.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
    
    /**
     * Starts from the lead stop's type. For a grouped stop, the first non-null sub-stop that is a
     * goto switches the icon to 10. Runs synchronized on the adapter.
     */
    private synchronized int getDisplayIcon(VStop stop) {
    	int icon = stop.get().istoptype;
    	
    	if (stop.isMultiTickets()) {
    		List<M4Stop> l = stop.listStops();
    		if (null != l) {
    			Iterator<M4Stop> i = l.iterator();
    			while (i.hasNext()) {
    				M4Stop astop = i.next();
    				if (null != astop) {
    					if (astop.isGoto()) {
    						icon = 10;
    						break;
    					}
    				}
    			}
    		}
    	}
		
    	return icon;
    }
    
    private synchronized void displayStatusText(ItemViewHolder holder, M4Stop aStop,
    		    String arrivedTime, String departedTime) {
    	// Cancelled and rescheduled (RS or R3) statuses show a single line with departedTime and
    	// return early, leaving mTime untouched. Every other status shows the arrived and departed
    	// pair.
    	if (aStop.getStatus() == M4RetCode.RCT_ICODE_CN) {
    		holder.mStatus.setText(ctx.getString(R.string.stop_status_cancelled) + 
    					' ' + departedTime);
    		return;
    	} else if ((aStop.getStatus() == M4RetCode.RCT_ICODE_RS) ||
    				(aStop.getStatus() == M4RetCode.RCT_ICODE_R3)) {
    		holder.mStatus.setText(ctx.getString(R.string.stop_status_rescheduled) +
    				' ' + departedTime);
    		return;
    	}
    	
    	// mTime is made visible here; onBindViewHolder hides it again at the start of the next
    	// bind.
    	holder.mTime.setText(ctx.getString(R.string.stop_status_arrived) + ' ' + arrivedTime);
		holder.mTime.setVisibility(View.VISIBLE);
    	holder.mStatus.setText(ctx.getString(R.string.stop_status_departed) + ' ' + departedTime);
    }
    
      private synchronized boolean isLargeScreen() {
    	// Keeps only the two lowest bits of screenLayout and returns true only when they equal
    	// SCREENLAYOUT_SIZE_LARGE.
    	return ((ctx.getResources().getConfiguration().screenLayout & 3) 
    			== Configuration.SCREENLAYOUT_SIZE_LARGE);
    }
    
    /**
     * For a grouped stop whose lead has not arrived, returns the first non-null sub-stop that has
     * arrived. In every other case, including no sub-stop having arrived, the lead stop is
     * returned.
     */
    private synchronized M4Stop getArrivedStop(VStop stop) {
    	M4Stop ret = stop.get();
    	
    	if (stop.isMultiTickets() && ret != null && !ret.hasArrived()) {
    		if (ret.stops != null) {
    			Iterator<M4Stop> i = ret.stops.iterator();
    			while (i.hasNext()) {
    				M4Stop s = i.next();
    				if (null != s) {
    					if (s.hasArrived()) {
    						ret = s;
    						break;
    					}
    				}
    			}
    		}
    	}
		
    	return ret;
    }
    
    /**
     * For a grouped stop whose lead has departed, returns the first non-null sub-stop that has
     * arrived but not departed. Otherwise, or when no such sub-stop exists, the lead stop is
     * returned.
     */
    private synchronized M4Stop getDepartedStop(VStop stop) {
    	M4Stop ret = stop.get();
    	
    	if (stop.isMultiTickets() && ret != null && ret.hasDeparted()) {
    		if (ret.stops != null) {
    			Iterator<M4Stop> i = ret.stops.iterator();
    			while (i.hasNext()) {
    				M4Stop s = i.next();
    				if (null != s) {
    					if (s.hasArrived() && !s.hasDeparted()) {
    						ret = s;
    						break;
    					}
    				}
    			}
    		}
    	}
		
    	return ret;
   }
    
    /**
     * Returns null for a null stop; otherwise builds the ticket text from the labels set in the
     * constructor.
     */
    private synchronized String getDisplayTicket(M4Stop aStop) {
    	String s = null;
    	
    	if (null != aStop) {
    		String ticket = aStop.ticket;
    		String ticket2 = null;
            if (M4Flag.isAmazonLH()) {
            	String tid = aStop.getStringData(7);
            	// Only a value with exactly one comma yields a second ticket. For example, "A,B"
            	// gives "B", while "A" or "A,B,C" gives none.
            	if ((null != tid) && tid.contains(",") && tid.split(",") != null && tid.split(",").length == 2) {
            		ticket2 = tid.split(",")[1];
            	}
            }
            
            if (M4Flag.isCardinalHealth()) {
            	ticket = aStop.getScanCode();
            }
            
            // Flash mode shows only the multi text and count for grouped stops, and leaves a
            // single ticket unprefixed. Otherwise a count of 3 gives ticketLabels + " (3)", and
            // one ticket gives, for example, "Order: 123".
            if (M4Flag.isFlash()) {
            	if (aStop.numTickets > 1) {
            		ticket = ctx.getString(R.string.route_multi) + " (" + aStop.numTickets + ")";
            	}
            } else if (aStop.numTickets > 1) {
    			ticket = ticketLabels + " (" + aStop.numTickets + ")";
    		} else {
    			ticket = ticketLabel + ' ' + ticket;
    		}
    		
    		// A non-empty second ticket is appended as its own "Replaces:" line.
    		if ((null != ticket2) && (ticket2.length() > 0)) {
    			ticket = ticket + "\nReplaces: " + ticket2;
    		}
    		s =  ticket;
    	}
    	
    	return s;
    }
    
    
    /**
     * By default returns the stop's raw string field at index. In one flag mode it instead returns
     * multi-line text: the trailer list, then seal, VRID and dock/location lines.
     */
    private synchronized String getInfo(int index, VStop stop) {
        String trailer = stop.stop.getStringData(index);
        M4Stop astop = stop.stop;
        if (M4Flag.isAmazonLH()) {
        	trailer = AmazonTrailers.get().getDisplayTrailers(stop);
        	StringBuffer buf = new StringBuffer();
        	String seal = astop.getExtraData("SealNumber", false);
        	String loc = astop.getExtraData("TrailerLocation", false);
        	String vrid = astop.getExtraData("VRID", false);
        	// Missing extra-data values become empty strings, so all three lines still appear,
        	// with blank values.
        	vrid = (null != vrid) ? vrid : "";
        	seal = (null != seal) ? seal : "";
        	loc = (null != loc) ? loc : "";
        	
        	trailer = buf.append(" " + trailer).append("\nSeal: " + seal).append("\n" + ctx.getString(R.string.stop_vrid) + ": " + vrid).append("\nDock/Loc: " + loc).toString();
        }
        return trailer;
    }
}
