/*
 * Shows one stop that carries several tickets as an expandable list: one group per ticket, each
 * with a single detail child, above a one-row grid of stop commands. Group 0 stands for the parent
 * M4Stop and group n for its sub-stop stops[n-1]. Under M4Flag.isFlash() the list from
 * FlashDefsManager.orderStopsByNumOfItems is indexed by group position instead. The stop comes
 * from static VStop state, and the activity registers itself in VStop.curActivity on create and on
 * restart. Child binding reassigns the shared view fields qty, mCustName and mAddr, which the
 * address dialogs (popFixAddr, saveAddr, resetAddr) later write to before asking the adapter to
 * redraw.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.JRNOrderReasonAlertDialog;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.dialogs.StopUtil;
import com.zallevio.managers.CssScanObjectManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.managers.JRNExtraDataManager;
import com.zallevio.managers.VActionManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.managers.VStopCmdDefs;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;
import com.zallevio.models.FXOExtraDataModel;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.models.VCmd;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.view.VBlink;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;
import com.zallevio.view.VStopLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Needs VStop to hold a current stop: initData returns without setting an adapter when
 * VStop.getCurM4Stop() is null, and several handlers dereference VStop.curStop directly.
 */
public class MultiTicketsActivity extends ExpandableListActivity {

	/**
	 * Static, so VStopCmdDefs.InitCmds builds the command definitions once and later instances
	 * reuse them; onCreate also replaces the add-item entry's cmd class in place.
	 */
	private static List<VCmd> stopCmds; // stop action commands
	
	/**
	 * qty, mCustName and mAddr are reassigned by each getChildView call, so they point at the
	 * views of the most recently bound detail row; mEdit1 and mEdit2 hold the two edit fields of
	 * the address dialog.
	 */
	public TextView qty, mCustName, mAddr, mEdit1, mEdit2;
	public GridView grid;
	/**
	 * Ticket numbers for the spinner in popSelectTicket, indexed like the groups, with 0 as the
	 * parent stop.
	 */
	public String[] stopIds;
	/**
	 * Spinner index picked in popSelectTicket; under Flash, getChildView reads it to choose whose
	 * coordinates drive the address link.
	 */
	public int stopSelection;
	public Button dialogOk;
	private String ticketLabel;
	public ExpandableListView lst;
	/**
	 * Group whose child was last clicked or whose address edit button was pressed; getEditStop and
	 * the quantity handler map it to a stop.
	 */
	public int curGroupPosition;
	/**
	 * addr1 and addr2 are the lines last shown or loaded for editing; nAddr1 and nAddr2 hold
	 * dialog edits and stay null until a line is changed.
	 */
	public String addr1, addr2, nAddr1, nAddr2;
	public M4Stop editStop;
	/**
	 * Expanded group positions in expansion order; the last entry picks the ticket for the FXO
	 * add-item action.
	 */
	private List<Integer> expandedPositions;
	/**
	 * Static tap counter on the cheetah image that is never reset, so the third tap and each later
	 * one open the stop data dump.
	 */
	private static int dbgCount;
	/**
	 * Groups whose JRN order-reason alert has already popped during their current expansion.
	 */
	private List<Integer> lstPoppedPos;
	private String orderChangedNotes;
	public String secureNotes;

	/**
	 * Receives an entered quantity: arg1 == 1 marks a result and obj carries the text, which goes
	 * into the last bound qty view and onto the stop of curGroupPosition through
	 * setEditedQuantity.
	 */
	private Handler enterQuantityCallback = new Handler() {
		@Override
		public synchronized void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				String quantity = (String) msg.obj;
				qty.setText(quantity);
				VStop curStop = getCurrentStop();
				M4Stop stop;
				if (curStop == null) {
					stop = null;
				} else if (curGroupPosition == 0) {
					stop = curStop.stop;
				} else {
					// Group n above 0 maps to sub-stop n-1.
					stop = curStop.stop.stops.elementAt(curGroupPosition - 1);
				}
				if (stop != null) {
					stop.setEditedQuantity(quantity);
				}
			}
		}
	};
	
	/**
	 * Any exception thrown during setup finishes the activity instead of leaving a partly built
	 * screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multitickets);
		// Set before setup; onRestart sets it again when the activity returns to the front.
		VStop.curActivity = this;
		// The JRN branch pops order-reason alerts for a stop that has not arrived, before the list
		// is built.
		if (M4Flag.isJoerns()) {
			initJRNAlertOrderReason();
		}
		try {
			// A configured stop/ticket label becomes the title and later prefixes each group's
			// ticket; without one, the container flag switches the title to the container wording.
			String txt = new VLabel("stop", "ticket").label;
			if (txt != null) {
				ticketLabel = txt;
				((TextView) findViewById(R.id.TextView01)).setText(String.format(getString(R.string.multiticket_title), ticketLabel));
			} else if (M4Flag.isCardinalHealth()) {
				((TextView) findViewById(R.id.TextView01)).setText(R.string.multiticket_container);
			}
			
			lst = getExpandableListView();
			// Builds the adapter with one group per ticket of the current stop.
			initData();
			lst.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
				public void onGroupCollapse(int groupPosition) {
					if (expandedPositions != null) {
						// Removes the entry matching the collapsed group, so getLastExpandedStop
						// falls back to an earlier expanded group.
						for (int i = 0; i < expandedPositions.size(); i++) {
							if (expandedPositions.get(i) == groupPosition) {
								expandedPositions.remove(expandedPositions.get(i));
							}
						}
					}
				}
			});
			lst.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
				public void onGroupExpand(int groupPosition) {
					if (expandedPositions == null) {
						expandedPositions = new ArrayList<Integer>();
					}
					// Appended, so the newest expansion is last.
					expandedPositions.add(Integer.valueOf(groupPosition));
				}
			});
			lst.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public synchronized boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					// Only records the group; returning false leaves the click to the list's
					// default handling.
					curGroupPosition = groupPosition;
					return false;
				}
			});
			lst.setScrollingCacheEnabled(false);
			// Built once per process, since the field is static.
			if (stopCmds == null) {
				stopCmds = VStopCmdDefs.InitCmds(this);
			}
			
			List<ImageIconModel> stopCommands = new ArrayList<ImageIconModel>();
			for (VCmd c : stopCmds) {
				int id = c.id;
				// With no current stop, each command is added without the enabled argument and no
				// per-command checks run.
				VStop stop = VStop.curStop;
				if (stop == null) {
					stopCommands.add(new ImageIconModel(id, c.label, c.icon, c.cmd));
					continue;
				}
				boolean enabled;
				switch (id) {
				case 22: // process
					enabled = stop.toEnableProcess();
					stopCommands.add(new ImageIconModel(id, c.label, c.icon, c.cmd, enabled));

					break;
				case 23: // add item
					// Add item is enabled when the stop already has items or M4Flag.isOKAddItem()
					// allows it; the TB branch enables it regardless.
					ArrayList<M4Item> items = stop.stop.getAllItems();
					int cnt = (items != null) ? items.size() : 0;
					enabled = (cnt > 0 || M4Flag.isOKAddItem());
					
					Class cls;
					if (M4Flag.isTB()) {
						cls = CssScanStopList.class;
						enabled = true;
					} else {
						// Target screen: the scan list when scanning is required and istoptype is
						// not 10, the Flash scan list for FXO, else the item edit list.
						if (!VStop.isFXO() && VStop.curStop.stop.requireScanItem() && VStop.curStop.stop.istoptype != 10) {
							cls = ScanItemList.class;
						} else if (VStop.isFXO()) {
							cls = ScanItemListFlash.class;
						} else {
							cls = ItemEditList.class;
						}
					}
					// Written back into the shared static VCmd, so the chosen screen stays in
					// stopCmds for later instances.
					c.cmd = cls;

					stopCommands.add(new ImageIconModel(id, c.label, c.icon, cls, enabled));
					
					break;
				case 24: // set as next
					// Without the flag, set-as-next is left out of the grid entirely.
					if (M4Flag.showSetAsNext()) {
						stopCommands.add(new ImageIconModel(id, c.label, c.icon, c.cmd));
					}

					break;
				case 25: // forms
					// The forms entry is added only when getFormCount("S") returns 0: the JRN
					// branch gives it its own label, other modes add it disabled.
					if (SelectForm.getFormCount("S") == 0) {
						// Joerns shows this action under its own label
						if (M4Flag.isJoerns()) {
							stopCommands.add(new ImageIconModel(id, getString(R.string.jrn_activity), c.icon, c.cmd));
						} else {
							stopCommands.add(new ImageIconModel(id, c.label, c.icon, c.cmd, false));
						}
					}

					break;
				default:
					stopCommands.add(new ImageIconModel(id, c.label, c.icon, c.cmd));
				}
			}
			// One column per model puts all commands in a single row.
			int sz = stopCommands.size();
			grid = (GridView) findViewById(R.id.icon_activity);
			grid.setNumColumns(sz);
			grid.setAdapter(new ImageIconAdapter(this, stopCommands) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageIconHolder holder = null;
					// The click listener is attached only when a cell is inflated and reads the
					// position from the icon tag, which is refreshed on reuse, so a recycled cell
					// dispatches its current command.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
						holder = new ImageIconHolder(convertView);
						convertView.setTag(holder);
						holder.mIcon.setTag(Integer.valueOf(position));
						holder.mIcon.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int pos = ((Integer) v.getTag()).intValue();
								ImageIconModel model = getItem(pos);
								// Recorded before dispatch; onRestart reads it to decide whether
								// to close or refresh this screen.
								VActionManager.CurActId = model.id;
								switch (model.id) {
								case 22: // process
									// For FXO before arrival, the process screen opens only after
									// confirmation.
									if (VStop.isFXO() && !VStop.curStop.hasArrived()) {
										popConfirmProcess(model);
									} else {
										if (M4Flag.isFlash()) {
											// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance
											// of the target to the front and closes activities
											// above it.
											startActivity(new Intent(v.getContext(), model.cmd).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
										} else {
											startActivity(new Intent(v.getContext(), model.cmd));
										}
									}

									break;
								case 23: // add item
									if (VStop.isFXO()) {
										Intent intent = new Intent(v.getContext(), ScanItemListFlash.class);
										intent.putExtra("scanoff", false);
										// Passes the ticket of the most recently expanded group,
										// or the parent ticket when none is expanded.
										intent.putExtra("currentticket", getLastExpandedStop().ticket);
										startActivity(intent);
									} else {
										startActivity(new Intent(v.getContext(), model.cmd));
									}

									break;
								case 17: // camera
									Intent intent = new Intent(v.getContext(), model.cmd);
									intent.putExtra("reftype", 1);
									// The request code is the command id 17, which
									// onActivityResult matches to save the photo.
									startActivityForResult(intent, model.id);

									break;
								case 24: // set as next
									popSetAsNext(model);

									break;
								case 25: // forms
									if (M4Flag.isJoerns()) {
										// The JRN branch opens sub-ticket selection instead of the
										// form list.
										SelectListTickets.get(VStop.curStop).popSelectSubTickets(v.getContext(), getString(R.string.jrn_activity_title), null);
									} else {
										new SelectForm(v.getContext(), "S");
									}

									break;
								case 28: // messages
									new SelectMessages(v.getContext());
									break;
								default:
									startActivity(new Intent(v.getContext(), model.cmd));
								}

							}
						});
					} else {
						holder = (ImageIconHolder) convertView.getTag();
						holder.mIcon.setTag(Integer.valueOf(position));
					}
					ImageIconModel model = getItem(position);
					holder.mTxt.setText(model.txt);
					holder.mIcon.setBackgroundResource(model.icon);

					// Enabled state for camera, set-as-next and JRN forms is recomputed from the
					// current stop on each bind, so grid.invalidateViews refreshes it.
					switch (model.id) {
					case 17:
						VStop stop = VStop.curStop;
						if (stop != null) {
							model.enabled = stop.toEnableAction();
						}

						break;
					case 24:
						stop = VStop.curStop;
						if (stop != null) {
							model.enabled = stop.toEnableSetNext();
						}

						break;
					case 25:
						if (M4Flag.isJoerns() && VStop.curStop != null) {
							model.enabled = VStop.curStop.toEnableAction();
						}

						break;
					}
					holder.mTxt.setEnabled(model.enabled);
					holder.mIcon.setEnabled(model.enabled);

					return convertView;
				}
			});

			// Tapping the help image opens the ticket picker dialog.
			ImageView helpBtn = (ImageView) findViewById(R.id.help);
			helpBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popSelectTicket();
				}
			});
			HelpDialog.showLogo(this, helpBtn);

			ImageView cheetahBtn = (ImageView) findViewById(R.id.cheetah);
			if (cheetahBtn != null) {
				cheetahBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dbgCount++;
						if (dbgCount >= 3) {
							dbgStopData();
						}
					}
				});
			}

			// With exactly one command definition and a stop not yet departed, that command's
			// screen opens right away; the count is taken from stopCmds, not from the grid models.
			if (stopCmds != null && stopCmds.size() == 1 && !VStop.getCurM4Stop().hasDeparted()) {
				startActivity(new Intent(this, stopCmds.get(0).cmd));
			}
			// Runs after the grid is built and may rewrite the TB action list.
			checkActions();
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * Handles only the camera result: code 17 with data saves the returned file path and comments
	 * as media and marks the current stop as having a photo.
	 */
	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 17 && data != null) {
			String fileName = data.getStringExtra("filepath");
			String note = data.getStringExtra("comments");

			VMediaManger.saveMedia(fileName, note);
			VStop curStop = VStop.curStop;
			if (curStop != null) {
				curStop.stop.setPhoto();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (M4Flag.isJoerns()) {
			JRNOrderReasonAlertDialog.Clear();
		}
	}

	@Override
	public synchronized void onRestart() {
		super.onRestart();
		// Cleared on return; the address touch listener sets it when the user touches the address.
		RouteList.inDirection = false;
		// CurActId was set by the last grid command; ids 3 and 57 close this screen on return, and
		// the id is reset to -1 so it is not acted on twice.
		switch (VActionManager.CurActId) {
		case 3:
		case 57:
			VActionManager.CurActId = -1;
			finish();

			break;
		default:
			// TB closes once the stop has departed; otherwise the list and grid redraw to show
			// state changed by the child screen.
			if (M4Flag.isTB() && VStop.getCurM4Stop().hasDeparted()) {
				VActionManager.CurActId = -1;
				finish();
			} else {
				refreshList();
				
				if (grid != null) {
					grid.invalidateViews();
				}
			}
		}
		
		VStop.curActivity = this;
	}

	/**
	 * Redraws rows through the existing adapter without replacing it.
	 */
	private synchronized void refreshList() {
		if (lst != null) {
			BaseExpandableListAdapter adapter = (BaseExpandableListAdapter) lst.getExpandableListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The negative button carries the OK label and starts processing with CLEAR_TOP; the positive
	 * button carries the cancel label and only closes.
	 */
	private synchronized void popConfirmProcess(final ImageIconModel model) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.group_process_title)
		.setMessage(R.string.group_process_msg)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNegativeButton(R.string.group_btn_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						startActivity(new Intent(MultiTicketsActivity.this, model.cmd).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				})
				.setPositiveButton(R.string.group_btn_cancel, null).show();
	}
	
	/**
	 * On OK the current stop becomes the active one and the model is disabled until the next bind
	 * recomputes it from toEnableSetNext.
	 */
	private synchronized void popSetAsNext(final ImageIconModel model) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.stop_setasnext)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				VStop.setActive(VStop.curStop);
				model.enabled = false;
				grid.invalidateViews();
			}
		}).show();
	}
	
	/**
	 * Replaces the adapter from the current stop, picking up a changed ticket count, whereas
	 * refreshList only redraws.
	 */
	public synchronized void refreshView() {
		initData();
	}
	
	/**
	 * Before arrival, pops one order-reason alert per stop returned by getStops and then calls
	 * Clear; lstPoppedPos is reset so expanded groups can alert again.
	 */
	private synchronized void initJRNAlertOrderReason() {
		lstPoppedPos = null;
		if (VStop.getCurStop() != null && !VStop.getCurStop().hasArrived()) {
			List<M4Stop> mStops = VStop.getCurM4Stop().getStops();
			if (mStops != null) {
				for (M4Stop stop : mStops) {
					JRNAlertOrderReason(stop);
				}
				JRNOrderReasonAlertDialog.Clear();
			}
		}
	}

	/**
	 * Alerts only before arrival, for a stop whose JRN_OrdReason data is non-blank and maps to a
	 * positive message id in JRNExtraDataManager.
	 */
	private synchronized void JRNAlertOrderReason(M4Stop stop) {
		if (VStop.getCurStop() != null && !VStop.getCurStop().hasArrived() && stop != null) {
			String extData = stop.getExtraData("JRN_OrdReason", false);
			if (extData != null && extData.trim().length() > 0) {
				int msgId = JRNExtraDataManager.getAlertOrderMsg(extData);
				if (msgId > 0) {
					JRNOrderReasonAlertDialog.popAlert(this, R.string.jrn_alert_orderreason_title, msgId,
							stop.serialno);
				}
			}
		}
	}
	
	/**
	 * Creates one empty group map per ticket, each with one empty child, so numTickets 3 gives
	 * three groups of one child; the from/to arrays are empty, so all row content comes from the
	 * overridden view methods.
	 */
	private synchronized void initData() {
		M4Stop stop = VStop.getCurM4Stop();
		if (stop == null) {
			return;
		}
		
        List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
        String[] groupFrom = {};
        int[] groupTo = {};
        
        String[] childFrom = {};
        int[] childTo = {};

        for (int i = 0; i < stop.numTickets; i++) {
        	groupData.add(new HashMap<String, String>());
        	List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            // A single child per group holds the full ticket detail.
            for (int j = 0; j < 1; j++) {
                children.add(new HashMap<String, String>());
            }
            childData.add(children);
        }
        
        /**
         * Create ExpandableListAdapter
         */
        SimpleExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
                this,
                groupData,
                R.layout.multitickets_row,
                groupFrom,
                groupTo,
                childData,
                R.layout.stopdetail_row,
                childFrom,
                childTo) {
        	
            // Binds a ticket's summary row: ticket, time window, status text and colour, and
            // mode-dependent contact, zone and priority fields.
            @Override
            public synchronized View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            	List<M4Stop> lstFashStop = null;
            	
            	View v;
				// Inflated with a null parent when there is no view to reuse.
				if (convertView == null) {
					v = getLayoutInflater().inflate(R.layout.multitickets_row, null, false);
				} else {
					v = convertView;
				}
            	
				// curStop is used only for the priority icon; the stop shown is resolved from
				// getCurM4Stop below.
				VStop curStop = getCurrentStop();
				M4Stop stop = VStop.getCurM4Stop();
				if (M4Flag.isFlash()) {
					lstFashStop = FlashDefsManager.orderStopsByNumOfItems(stop);
				}
				
				if (stop == null) {
					return v;
				}
				// Example: groupPosition 2 with two sub-stops shows stops[1]; a position past the
				// sub-stop list keeps the parent.
				if (stop.stops != null && groupPosition > 0 && groupPosition <= stop.stops.size()) {
					stop = stop.stops.elementAt(groupPosition - 1);
				}
				
				// Under Flash the ordered list replaces that choice, indexed by group position
				// directly.
				if (M4Flag.isFlash() && lstFashStop != null && groupPosition >= 0 && groupPosition < lstFashStop.size()) {
					stop = lstFashStop.get(groupPosition);
				}
				
				String ticket = stop.ticket;
				// A configured ticket label prefixes the row; the container flag instead uses the
				// container caption and shows the scan code as the ticket.
				if (ticketLabel != null) {
					((TextView) v.findViewById(R.id.stop_ticket)).setText(ticketLabel + ":");
				} else if (M4Flag.isCardinalHealth()) {
					((TextView) v.findViewById(R.id.stop_ticket)).setText(getString(R.string.stop_container) + ":");
					ticket = stop.getScanCode();
				}
				
				if (VStop.isFXO()) {
					TextView txtContact = (TextView) v.findViewById(R.id.contact);
					txtContact.setVisibility(View.VISIBLE);
					TextView txtContactValue = (TextView) v.findViewById(R.id.contact_value);
					txtContactValue.setVisibility(View.VISIBLE);
					String strContact = stop.getContactName();
					// Falls back to string field 9 when no contact name is set.
					if (strContact == null) {
						strContact = stop.getStringData(9);
					}
					txtContactValue.setText(strContact);
							
					TextView txtAddr2 = (TextView) v.findViewById(R.id.addr2);
					TextView txtAddr2Value = (TextView) v.findViewById(R.id.addr2_value);
					String address2 = stop.getAddressLine2();
					int vis = View.GONE;
					if (address2 != null) {
						vis = View.VISIBLE;
						txtAddr2Value.setText(address2);
					}
					txtAddr2.setVisibility(vis);
					txtAddr2Value.setVisibility(vis);
							
					TextView txtDelContact = (TextView) v.findViewById(R.id.delcontact);
					TextView txtDelContactValue = (TextView) v.findViewById(R.id.delcontact_value);
					vis = View.GONE;
					// The delivery contact is read only for istoptype 2, from field 4 of the
					// TOSTOP extra data, upper-cased, and shows when at least two characters
					// remain after trimming.
					if (stop.istoptype == 2) {
						String delContact = "";
						String toCust = stop.getExtraData("TOSTOP", false);
						toCust = toCust + "\n\n";
						if (toCust != null && toCust.length() > 10) {
							FXOExtraDataModel fxoData = new FXOExtraDataModel(toCust);
							String custName = fxoData.data[4];
							delContact = toUpper(custName).trim();
						}
						if (delContact != null && delContact.length() >= 2) {
							vis = View.VISIBLE;
							txtDelContactValue.setText(delContact);
						}
					}
					txtDelContact.setVisibility(vis);
					txtDelContactValue.setVisibility(vis);
				} else {
					// Non-FXO rows hide all three extra rows, which also resets recycled views.
					int vis = View.GONE;
					((TextView) v.findViewById(R.id.contact)).setVisibility(vis);
					((TextView) v.findViewById(R.id.contact_value)).setVisibility(vis);
					((TextView) v.findViewById(R.id.addr2)).setVisibility(vis);
					((TextView) v.findViewById(R.id.addr2_value)).setVisibility(vis);
					((TextView) v.findViewById(R.id.delcontact)).setVisibility(vis);
					((TextView) v.findViewById(R.id.delcontact_value)).setVisibility(vis);
				}
				((TextView) v.findViewById(R.id.TextView10)).setText(ticket);
				((TextView) v.findViewById(R.id.TextView11)).setText(stop.getTimeWindow());
				
				TextView txt2 = (TextView) v.findViewById(R.id.TextView12);
				// A VStop wrapper around the row's stop supplies its status text and colour.
				VStop repStop = new VStop(stop);
				txt2.setText(repStop.getStatusText(MultiTicketsActivity.this));

				TextView txtSortZone = (TextView) v.findViewById(R.id.sort_zone);
				// Sort zone is shown only under Flash; its text keeps its earlier value when the
				// zone is null.
				if (M4Flag.isFlash()) {
					txtSortZone.setVisibility(View.VISIBLE);
					if (stop.getDeliveryZone() != null) {
						txtSortZone.setText(stop.getDeliveryZone());
					}
				} else {
					txtSortZone.setVisibility(View.GONE);
				}

				View v1 = v.findViewById(R.id.route_status_color);
				v1.setBackgroundResource(repStop.getStatusColor());
				// txtSortZone is reused here for the priority view.
				txtSortZone = (TextView) v.findViewById(R.id.priority);
				// TB shows the order type in the priority slot; others show the priority icon and
				// hide it for priority 0.
				if (M4Flag.isTB()) {
					String orderType = stop.getOrderType();
					if (orderType != null && orderType.trim().length() > 0) {
						txtSortZone.setVisibility(View.VISIBLE);
						txtSortZone.setText(orderType);
					} else {
						txtSortZone.setVisibility(View.GONE);
					}
				} else {
					txtSortZone.setVisibility(stop.priority == 0 ? View.GONE : View.VISIBLE);
					txtSortZone.setBackgroundResource(curStop.getPriorityIcon(stop.priority));
				}
				
				// Joerns order reason alert
				if (M4Flag.isJoerns()) {
					// getGroupView runs on each redraw, so lstPoppedPos limits the alert to once
					// per expansion; collapsing removes the group and calls Clear, so a later
					// expansion alerts again.
					if (isExpanded) {
						if (lstPoppedPos == null || !lstPoppedPos.contains(groupPosition)) {
							if (lstPoppedPos == null) {
								lstPoppedPos = new ArrayList<Integer>();
							}
							lstPoppedPos.add(groupPosition);
							JRNAlertOrderReason(stop);
						}
					} else {
						if (lstPoppedPos != null) {
							int pos = lstPoppedPos.indexOf(groupPosition);
							if (pos >= 0) {
								lstPoppedPos.remove(pos);
							}
							JRNOrderReasonAlertDialog.Clear();
						}
					}
				}
				
				return v;
            }
            
            // Binds a group's detail row; it resolves the stop like getGroupView but starts from
            // getCurrentStop().stop, and it reassigns the shared qty, mCustName and mAddr fields.
            @Override
            public synchronized View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                    ViewGroup parent) {
				View v;
				if (convertView == null) {
					v = getLayoutInflater().inflate(R.layout.stopdetail_row, parent, false);
				} else {
					v = convertView;
				}
				
				TextView txt07 = (TextView) v.findViewById(R.id.TextView07);
				TextView txt08 = (TextView) v.findViewById(R.id.TextView08);
				TextView txt9 = (TextView) v.findViewById(R.id.TextView09);
				TextView txt10 = (TextView) v.findViewById(R.id.TextView10);
				TextView txtOrderReason = (TextView) v.findViewById(R.id.orderreason_value);
				TextView txt6 = (TextView) v.findViewById(R.id.TextView06);
				qty = (TextView) v.findViewById(R.id.TextView52);
				TextView qtyUnits = (TextView) v.findViewById(R.id.TextView53);
				final TextView mCo = (TextView) v.findViewById(R.id.TextView11);
				TextView tvConumber = (TextView) v.findViewById(R.id.conumber);
				mCustName = (TextView) v.findViewById(R.id.TextView12);

				mAddr = (TextView) v.findViewById(R.id.TextView13);
 
				TextView stopOfficePhone = (TextView) v.findViewById(R.id.TextView15);
				TextView stopOfficePhoneValue = (TextView) v.findViewById(R.id.stop_officephone);
				TextView fromTimeWindow = (TextView) v.findViewById(R.id.TextView18);
				TextView fromArrivaltime = (TextView) v.findViewById(R.id.TextView19);
				TextView fromLoadedtime = (TextView) v.findViewById(R.id.TextView42);
				TextView fromDeparttime = (TextView) v.findViewById(R.id.TextView43);

				TextView pickupServiceTime = (TextView) v.findViewById(R.id.pservice_value);
				TextView serviceTime = (TextView) v.findViewById(R.id.TextView44);
				TextView tvSigner = (TextView) v.findViewById(R.id.TextView28);
				TextView tvCod = (TextView) v.findViewById(R.id.TextView29);
				TextView tvCodText = (TextView) v.findViewById(R.id.TextView26);
				TextView stopStatus = (TextView) v.findViewById(R.id.TextView22);
				TextView statusColor = (TextView) v.findViewById(R.id.TextView21);
				final TextView stopSpecInstruct = (TextView) v.findViewById(R.id.TextView24);
				final TextView btnAddtionInfo = (TextView) v.findViewById(R.id.additional_info);
				final TextView txtStopInstr = (TextView) v.findViewById(R.id.stop_instr_value);
				final TextView txtStopXstreet = (TextView) v.findViewById(R.id.stop_xstreet_value);
				final TextView txtPriority1 = (TextView) v.findViewById(R.id.priority1);
				final TextView txtPriority2 = (TextView) v.findViewById(R.id.priority2);
				final TextView txtPriority3 = (TextView) v.findViewById(R.id.priority3);
				final TextView txtPriority4 = (TextView) v.findViewById(R.id.priority4);
				final TextView imgPriority = (TextView) v.findViewById(R.id.priority);
				TextView imgReservation = (TextView) v.findViewById(R.id.reservation);
				TextView txtWeight = (TextView) v.findViewById(R.id.stop_weight);
				TextView txtWeightValue = (TextView) v.findViewById(R.id.stop_weight_value);
				TextView txtSigSerSize = (TextView) v.findViewById(R.id.stop_sigsvc);
				TextView txtSigSerSizeValue = (TextView) v.findViewById(R.id.stop_sigsvc_value);
				final TextView txtExt1 = (TextView) v.findViewById(R.id.stop_chargeto);
				final TextView txtExt1Value = (TextView) v.findViewById(R.id.stop_chargeto_value);
				TextView txtExt2 = (TextView) v.findViewById(R.id.stop_caller);
				final TextView txtExt2Value = (TextView) v.findViewById(R.id.stop_caller_value);

				final TextView tEdit = (TextView) v.findViewById(R.id.tEdit);
				
				TextView txtToCustomer = (TextView) v.findViewById(R.id.TextView46);
				TextView txtToZone = (TextView) v.findViewById(R.id.sort_zone);
				TextView txtToCustomerLabel = (TextView) v.findViewById(R.id.TextView45);
				TextView txtSpcSvc = (TextView) v.findViewById(R.id.TextView54);
				TextView txtSpcSvcValue = (TextView) v.findViewById(R.id.TextView55);
				TextView lblStopTrailer = (TextView) v.findViewById(R.id.TextView56);
				TextView txtTrailerInfo = (TextView) v.findViewById(R.id.TextView57);
				TextView txtStopTrailerLabel = (TextView) v.findViewById(R.id.stop_trailer_label);
				TextView txtStopTrailer = (TextView) v.findViewById(R.id.stop_trailer);
				TextView txtCubeSize = (TextView) v.findViewById(R.id.TextView58);
				TextView txtCubeSizeValue = (TextView) v.findViewById(R.id.TextView59);
				TextView txtHrsOfOp = (TextView) v.findViewById(R.id.hrs_of_op);
				TextView txtHrsOfOpValue = (TextView) v.findViewById(R.id.hrs_of_op_value);
				
				int vis = View.GONE;
				
				VStop curStop = getCurrentStop();
				M4Stop stop = null;
				if (curStop != null) {
					stop = curStop.stop;
				}
				List<M4Stop> lstFashStop = null;
				if (M4Flag.isFlash()) {
					lstFashStop = FlashDefsManager.orderStopsByNumOfItems(stop);
				}
				
				if (stop == null) {
					return v;
				}
				// The guard uses numTickets: group n with 0 < n < numTickets shows stops[n-1].
				if (groupPosition > 0 && groupPosition < stop.numTickets) {
					stop = stop.stops.elementAt(groupPosition - 1);
				}

				if (M4Flag.isFlash() && lstFashStop != null && groupPosition >= 0 && groupPosition < lstFashStop.size()) {
					stop = lstFashStop.get(groupPosition);
				}
				
				if (M4Flag.isFlash()) {
					txtHrsOfOp.setVisibility(View.VISIBLE);
					txtHrsOfOpValue.setVisibility(View.VISIBLE);
					// Hours of operation follow this group's stop, resolved above.
					switch (stop.istoptype) {
						// Pickup type 2 shows pickup hours and delivery type 1 shows delivery
						// hours; other types blank the text.
						case 2: {
							txtHrsOfOpValue.setText(stop.getPUHrsOfOperation());
							
							break;
						}
						case 1: {
							txtHrsOfOpValue.setText(stop.getDELHrsOfOperation());
							
							break;
						}
						default:
							txtHrsOfOpValue.setText("");
					}
				} else {
					txtHrsOfOp.setVisibility(View.GONE);
					txtHrsOfOpValue.setVisibility(View.GONE);
				}
				
				if (M4Flag.isFlash()) {
					String spcSvc = stop.getSpecialServices();
					txtSpcSvcValue.setText(spcSvc != null ? spcSvc : "");
					txtSpcSvc.setVisibility(View.VISIBLE);
					txtSpcSvcValue.setVisibility(View.VISIBLE);
					lblStopTrailer.setVisibility(View.VISIBLE);
					txtTrailerInfo.setVisibility(View.VISIBLE);
				} else {
					txtSpcSvc.setVisibility(View.GONE);
					txtSpcSvcValue.setVisibility(View.GONE);
					lblStopTrailer.setVisibility(View.GONE);
					txtTrailerInfo.setVisibility(View.GONE);
				}

				// Under the line-haul flag the trailer comes from string field 34, and the cube
				// rows are shown.
				if (M4Flag.isOakHarborLineHaul()) {
					txtStopTrailer.setText(stop.getStringData(34));
					txtStopTrailerLabel.setVisibility(View.VISIBLE);
					txtStopTrailer.setVisibility(View.VISIBLE);
					txtCubeSize.setVisibility(View.VISIBLE);
					txtCubeSizeValue.setVisibility(View.VISIBLE);
				} else {
					txtStopTrailerLabel.setVisibility(View.GONE);
					txtStopTrailer.setVisibility(View.GONE);
					txtCubeSize.setVisibility(View.GONE);
					txtCubeSizeValue.setVisibility(View.GONE);
				}
				
				// Re-read on each bind; it also updates the ticketLabel field used by the group
				// rows.
				String lbl = new VLabel("stop", "ticket").label;
				if (lbl != null) {
					ticketLabel = lbl;
					((TextView) v.findViewById(R.id.TextView05)).setText(ticketLabel);
				}
				
				// TYPECOLORS is indexed by getTypeStatus and TYPEICONS by istoptype, so both
				// values must stay inside those arrays.
				txt07.setBackgroundResource(VStop.TYPECOLORS[stop.getTypeStatus()]);
				txt08.setBackgroundResource(VStop.TYPEICONS[stop.istoptype]);
				// Final copy for the listeners; tapping the type icon opens the matching stop view
				// for this row's stop.
				final M4Stop mstop = stop;
				txt08.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						StopDetail.showMatchStop(MultiTicketsActivity.this, mstop);
					}
				});
				txt9.setText(stop.ticket);
				
				String strRouteDate;
				// The UK locale shows the route date caption plus field 5 reformatted; other
				// locales show sDate.
				if (M4Flag.isLocaleUK()) {
					strRouteDate = getString(R.string.route_date) + " "
							+ M4Util.formatUKDateYYYYMMDD(stop.getStringData(5));
				} else {
					strRouteDate = stop.sDate;
				}
				txt6.setText(strRouteDate);
				
				btnAddtionInfo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MultiTicketsActivity.this, AdditionalInfo.class);
						intent.putExtra("serialno", mstop.serialno);
						startActivity(intent);
					}
				});
				
				// Hide button if no additional info
				if (stop.hasServerExtradata()) {
						btnAddtionInfo.setVisibility(View.VISIBLE);
				} else {
						btnAddtionInfo.setVisibility(View.GONE);
				}
				
				// Without a stop/quantity label, field 30 is shown. With a non-empty label, JSL
				// shows the piece count and others prefer extra data stored under the label text:
				// label "Pallets" with extra "Pallets"="4" shows 4. A zero-length label is itself
				// written into the quantity view.
				String quantityLabel = VLabel.getLabel("stop", "quantity");
				TextView quantityLabelView = (TextView) v.findViewById(R.id.TextView50);
				String editedQuantity = stop.getStringData(30);
				if (quantityLabel != null) {
					if (quantityLabel.length() > 0) {
						quantityLabelView.setText(quantityLabel);
						if (M4Flag.isJSL()) {
							editedQuantity = stop.getPieceCount();
						} else {
							M4StopData stopData = stop.stopExtraData;
							if (stopData != null) {
								String quantity = stopData.getData(quantityLabel);
								if (quantity != null) {
									editedQuantity = quantity;
								}
							}
						}
						qty.setText(editedQuantity);
					} else {
						qty.setText(quantityLabel);
					}
				} else {
					qty.setText(editedQuantity);
				}

				// Units default to the item count.
				qtyUnits.setText(stop.getItemCount());
				
				TextView unitsTextView = (TextView) v.findViewById(R.id.TextView51);
				VLabel vLabelItemCount = new VLabel("stop", "itemcount");
				// A defined itemcount label replaces the units caption and may take its value from
				// extra data keyed by that label; otherwise a non-empty units label shows string
				// field 33.
				if (vLabelItemCount.isDefined) {
					String lblItemCount = vLabelItemCount.label;
					if (lblItemCount != null) {
						unitsTextView.setText(lblItemCount);
						M4StopData stopData = stop.stopExtraData;
						if (stopData != null) {
							String editedItemCount = stopData.getData(vLabelItemCount.label);
							if (editedItemCount != null) {
								qtyUnits.setText(editedItemCount);
							}
						}
					}
				} else {
					String units = VLabel.getLabel("stop", "units");
					if (units != null && units.length() > 0) {
						String editedUnits = stop.getStringData(33);
						unitsTextView.setText(units);
						qtyUnits.setText(editedUnits);
					}
				}
				// FXO overrides quantity with the item count and fills weight and signature
				// service; other modes show each row only when its label exists, falling back from
				// the service label to the cube label.
				if (VStop.isFXO()) {
					qty.setText(stop.getItemCount());
					txtWeightValue.setText(stop.getWeight());
					txtSigSerSizeValue.setText(FlashDefsManager.getSignatureService(stop));
				} else {
					String sWeight = VLabel.getLabel("stop", "weight");
					if (sWeight != null && sWeight.length() > 0) {
						String weight = stop.getStringData(31);
						txtWeight.setText(sWeight);
						txtWeightValue.setText(weight);
					} else {
						txtWeight.setVisibility(View.GONE);
						txtWeightValue.setVisibility(View.GONE);
					}

					String sigSize = VLabel.getLabel("stop", "service");
					if (sigSize != null && sigSize.length() > 0) {
						String sigSer = stop.getOrderType();
						txtSigSerSize.setText(sigSize);
						txtSigSerSizeValue.setText(sigSer);
					} else {
						sigSize = VLabel.getLabel("stop", "cube");
						if (sigSize != null && sigSize.length() > 0) {
							String size = stop.getStringData(32);
							txtSigSerSize.setText(sigSize);
							txtSigSerSizeValue.setText(size);
						} else {
							txtSigSerSize.setVisibility(View.GONE);
							txtSigSerSizeValue.setVisibility(View.GONE);
						}
					}
				}

				// Company number from string field 8, adjusted by orderType below.
				String conumber = stop.getStringData(8);
				int orderType = stop.orderType;
				switch (orderType) {
					// Order type 1: field value "0" gives the customer caption, any other value
					// the center caption, and the number is blanked.
					case 1:
						if (conumber.equals("0")) {
							mCo.setText(R.string.flash_customer);
						} else {
							mCo.setText(R.string.flash_center);
						}
						conumber = "";
						break;
					
					// Types 2 and 3 use the store caption and show a fixed customer string
					// resource instead of the number.
					case 2:
						mCo.setText(R.string.stop_store);
						conumber = getString(R.string.customer_macy);
						break;
					
					case 3:
						mCo.setText(R.string.stop_store);
						conumber = getString(R.string.customer_bloomingdale);
						break;
					
					// Type 4 fills TextView10 with the single order type when showOrderType
					// allows, plus the OrderType extra on a new line for pickup types 2 and 8 or
					// delivery types 1, 7 and 10 when the matching flag is on.
					case 4:
						String strTmp = "";
						if (M4Flag.showOrderType(stop)) {
							strTmp = "" + stop.getOneOrderType();
						}
						String strOrderTypeExtra = stop.getExtraData("OrderType", false);
						if ((stop.istoptype == 2 || stop.istoptype == 8) && M4Flag.showPickupOrderType() && strOrderTypeExtra != null) {
							strTmp = strTmp + "\n" + strOrderTypeExtra;
						}
						
						if ((stop.istoptype == 1 || stop.istoptype == 7 || stop.istoptype == 10) && M4Flag.showDeliveryOrderType() && strOrderTypeExtra != null) {
							strTmp = strTmp + "\n" + strOrderTypeExtra;
						}

						txt10.setText(strTmp);
						break;
				}
				// JSL overrides the caption and blanks the number after the switch.
				if (M4Flag.isJSL()) {
					mCo.setText(R.string.stop_customer1);
					conumber = "";
				}

				tvConumber.setText(conumber);
				// Up to four indicator colours from the JRN list, in order; a slot without a
				// positive resource is hidden, so non-JRN rows hide all four.
				TextView[] colorsViews = { txtPriority1, txtPriority2, txtPriority3, txtPriority4 };
				List<Integer> lstJRNPriorities = null;
				if (M4Flag.isJoerns()) {
					lstJRNPriorities = JRNExtraDataManager.showIndicators(stop);
				}
				for (int i = 0; i < colorsViews.length; i++) {
					int color = 0;
					if (lstJRNPriorities != null && i < lstJRNPriorities.size()) {
						color = lstJRNPriorities.get(i).intValue();
					}
					int iVisibility = (color <= 0) ? View.GONE : View.VISIBLE;
					TextView textView = colorsViews[i];
					textView.setVisibility(iVisibility);
					if (color > 0) {
						textView.setBackgroundResource(color);
					}
				}

				// These are fields, overwritten on every child bind. The click listener below
				// reads this child's own copies taken here.
				secureNotes = stop.getSecureNotes();
				orderChangedNotes = stop.getOrderChangedNotes();
				final String rowSecureNotes = secureNotes;
				final String rowOrderChangedNotes = orderChangedNotes;
				// The icon shows when there are secure notes, order-changed notes or a non-zero
				// priority; secure notes get the notes icon instead of the priority icon.
				vis = secureNotes != null || orderChangedNotes != null || stop.priority != 0 ? View.VISIBLE : View.GONE;
				imgPriority.setVisibility(vis);
				imgPriority.setBackgroundResource(secureNotes != null ? R.drawable.jrn_notes : curStop.getPriorityIcon(stop.priority));
				imgPriority.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Priority 2 shows only the VICNotes extra and nothing when that is
						// missing; for other priorities secure notes are shown before
						// order-changed notes.
						if (mstop.priority == 2) {
							String vicNotes = mstop.getExtraData("VICNotes", false);
							if (vicNotes != null) {
								new AlertDialog.Builder(MultiTicketsActivity.this)
								.setTitle(R.string.help_priority_vic)
								.setMessage(vicNotes)
								.setIcon(R.drawable.img_redstar)
								.setNeutralButton(R.string.btn_ok, null).show();
							}
						} else if (rowSecureNotes != null) {
							StopUtil dlg = new StopUtil();
							dlg.viewSecureNotes(MultiTicketsActivity.this, rowSecureNotes);
						} else if (rowOrderChangedNotes != null) {
							new AlertDialog.Builder(MultiTicketsActivity.this)
							.setTitle(R.string.stop_orderchanged_title)
							.setMessage(rowOrderChangedNotes)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setNeutralButton(R.string.btn_ok, null).show();
						}
					}
				});

				String strCustomerName = stop.getCustomerName();
				// The addr1 and addr2 fields are overwritten with this row's lines.
				addr1 = stop.getAddressLine1();
				addr2 = stop.getAddressLine2();
				// Flash appends the second address line to the customer name; LW appends the
				// CUSTCONTACT extra when present.
				if (M4Flag.isFlash() && addr2 != null) {
					strCustomerName += "\n" + addr2;
				} else if (M4Flag.isLW()) {
					String dscContact = stop.getExtraData("CUSTCONTACT", false);
					if (dscContact != null && dscContact.length() > 0) {
						strCustomerName += "\n" + dscContact;
					}
				}
				mCustName.setText(strCustomerName);
				
				String custName = "";
				String toZone = "";
				// For a Flash pickup (istoptype 2), the TOSTOP extra gives the destination zone
				// (field 3, case changed) and name (field 4, upper-cased); the destination row
				// shows when the zone has at least two characters.
				if (M4Flag.isFlash() && stop.istoptype == 2) {
					String toCust = stop.getExtraData("TOSTOP", false);
					toCust = toCust + "\n\n";
					if (toCust != null && toCust.length() > 10) {
						FXOExtraDataModel fxoData = new FXOExtraDataModel(toCust);
						custName = toUpper(fxoData.data[4]).trim();
						toZone = M4Util.changeStringCase(fxoData.data[3]).trim();
					}
				}

				vis = View.GONE;
				if (toZone != null && toZone.length() >= 2) {
					vis = View.VISIBLE;
					txtToCustomer.setText(toZone + "\n" + custName);
				}
				txtToCustomerLabel.setVisibility(vis);
				txtToCustomer.setVisibility(vis);
				
				String deliveryZone = stop.getDeliveryZone();
				// The delivery zone row shows under the same zone condition plus a non-null
				// delivery zone.
				if (M4Flag.isFlash() && deliveryZone != null && toZone != null && toZone.length() >= 2) {
					txtToZone.setVisibility(View.VISIBLE);
					txtToZone.setText(deliveryZone);
				} else {
					txtToZone.setVisibility(View.GONE);
				}
				
				// Flash makes the address a clickable link; LW and one other flag clear
				// auto-linking; other modes set RouteList.inDirection on touch, which onRestart
				// clears.
				if (M4Flag.isFlash()) {
					mAddr.setAutoLinkMask(0);
					mAddr.setClickable(true);
					mAddr.setLinksClickable(true);
					mAddr.setMovementMethod(LinkMovementMethod.getInstance());
				} else if (M4Flag.isLW() || M4Flag.isAmazonLH()) {
					mAddr.setAutoLinkMask(0);
				} else {
					mAddr.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							RouteList.inDirection = true;
							return false;
						}
					});
				}

				String address = stop.getAddress();
				String neighbohood = stop.getNeighborhood();
				// A neighborhood goes on its own line above the address.
				if (neighbohood != null) {
					address = neighbohood + "\n" + address;
				}

				// Check for missing long/lat numbers to display plain addr instead of clickable addr
				if (M4Flag.isFlash()) {
					String ln = null;
					String lt = null;
					M4Stop s = null;
					// Coordinates come from the ticket picked in popSelectTicket (stopSelection, 0
					// for the parent), which can differ from this row's stop.
					if (stopSelection == 0) {
						s = curStop.stop;
					} else {
						s = curStop.stop.stops.get(stopSelection - 1);
					}
					ln = s.getStringData(36);
					lt = s.getStringData(37);

					// A coordinate made only of zeros and dots, such as "0.000", keeps the address
					// as plain text.
					if (ln.matches("[0]*[.]*[0]*") || lt.matches("[0]*[.]*[0]*")) {
						mAddr.setText(address);
					} else {
						// Otherwise the address, with newlines turned into <br>, is wrapped in the
						// stop_addr_link format and parsed as HTML.
						Spanned sp = Html.fromHtml(String.format(getString(R.string.stop_addr_link),
								address.replace("\n", "<br>")));
						mAddr.setText(sp);

						final M4Stop curProcessStop = s;

						mAddr.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String strHouse = "";
								String strStreet = "";
								String strCity = "";
								String strState = "";
								String strZip = "";
								if (curProcessStop != null
										&& curProcessStop.getAddress().trim().length() > 0) {
									strHouse = "";
									// The street from field 10 is cut at the first '#', then split
									// at the first space: "12 Main St" gives house "12" and street
									// "Main St". City, state and zip come from fields 11 to 13,
									// with zip passed through toZip.
									strStreet = curProcessStop.getStringData(10);
									try {
										if (strStreet.contains("#")) {
											strStreet = strStreet.split("#")[0];
										}
									} catch (Exception e) {
									}
									if (strStreet != null) {
										int iIndex = strStreet.indexOf(" ");
										if (iIndex >= 0) {
											strHouse = strStreet.substring(0, iIndex);
											strStreet = strStreet.substring(iIndex);
											strStreet = strStreet.trim();
										}
									} else {
										strStreet = "";
									}
									strCity = curProcessStop.getStringData(11);
									strState = curProcessStop.getStringData(12);
									strZip = curProcessStop.getStringData(13);
									strZip = curProcessStop.toZip(strZip);
								}
								// Without M4Flag.useLatLon() the navigation query joins house,
								// street, city, state and zip with '+'; with it, the query is
								// field 36, a comma, then field 37 prefixed with a minus sign.
								if (!M4Flag.useLatLon()) {
									Intent i = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse("google.navigation:q=" + strHouse + "+"
													+ strStreet + "+" + strCity + "+" + strState + "+" + strZip));
									startActivity(i);
								} else {
									String strLong = curProcessStop.getStringData(36);
									String strLat = "-" + curProcessStop.getStringData(37);
									Intent i = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse("google.navigation:q=" + strLong + "," + strLat));
									startActivity(i);
								}
							}
						});

						mAddr.setMovementMethod(LinkMovementMethod.getInstance());
					}
				} else {
					mAddr.setText(address);
				}
				
				// When toShowOption returns true, auto-linking is cleared on that phone view; the
				// numbers come from fields 14 and 15 through toPhone.
				if (VStopLayout.toShowOption(1, '2')) {
					stopOfficePhone.setAutoLinkMask(0);
				}
				stopOfficePhone.setText(stop.toPhone(stop.getStringData(14)));

				if (VStopLayout.toShowOption(0, '2')) {
					stopOfficePhoneValue.setAutoLinkMask(0);
				}
				stopOfficePhoneValue.setText(stop.toPhone(stop.getStringData(15)));

				// PriorityCode is read from the parent stop's extra data, not this row's stop, and
				// only turns the spare row visible when present.
				String pricodeValue = getExtraField("PriorityCode");
				if (pricodeValue != null) {
					TextView txtExt3 = (TextView) v.findViewById(R.id.stop_lext1);
					TextView txtExt3Value = (TextView) v.findViewById(R.id.stop_ext1);
					txtExt3.setText("Priority Code");
					txtExt3Value.setText(pricodeValue);
					txtExt3.setVisibility(View.VISIBLE);
					txtExt3Value.setVisibility(View.VISIBLE);
				}

				// Flash shows the address edit button tagged with this group, so the dialog edits
				// the ticket of this row.
				if (M4Flag.isFlash()) {
					tEdit.setVisibility(View.VISIBLE);
					tEdit.setTag(Integer.valueOf(groupPosition));
					tEdit.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							curGroupPosition = ((Integer) v.getTag()).intValue();
							popFixAddr();
						}
					});
				}
				
				fromTimeWindow.setText(stop.getTimeWindow());
				// INVISIBLE rather than GONE keeps the reservation icon's space in the layout.
				vis = View.INVISIBLE;
				if (stop.isReservation()) {
					vis = View.VISIBLE;
				}
				imgReservation.setVisibility(vis);
				fromArrivaltime.setText(stop.sEta);
				
				// A time of 0 or less shows a blank; the arrival colour applies only when tArrive
				// is set and getArrTimeStatus is non-negative.
				if (stop.tArrive > 0) {
					fromLoadedtime.setText(M4Util.toTime(stop.tArrive));
				} else {
					fromLoadedtime.setText(" ");
				}
				
				int ICON_RC = stop.getArrTimeStatus();
				int timeIcon = 0;
				if (stop.tArrive > 0 && (ICON_RC >= 0) && VStop.curStop != null) {
					timeIcon = VStop.curStop.getTimeColor(ICON_RC);
				}
				fromLoadedtime.setBackgroundResource(timeIcon);
				
				if (stop.tDepart > 0) {
					fromDeparttime.setText(M4Util.toTime(stop.tDepart));
				} else {
					fromDeparttime.setText(" ");
				}
				
				// Durations show as minutes, e.g. tSvc 15 gives "15 " followed by the stop_min
				// string.
				if (stop.tPsvc > 0) {
					pickupServiceTime.setText(stop.tPsvc + " "
							+ getString(R.string.stop_min));
				} else {
					pickupServiceTime.setText(" ");
				}

				if (stop.tSvc > 0) {
					serviceTime.setText(stop.tSvc + " " + getString(R.string.stop_min));
				} else {
					serviceTime.setText(" ");
				}
				
				ICON_RC = stop.getSvcTimeStatus();
				timeIcon = 0;
				if (stop.tSvc > 0 && (ICON_RC >= 0) && VStop.curStop != null) {
					timeIcon = VStop.curStop.getTimeColor(ICON_RC);
				}
				serviceTime.setBackgroundResource(timeIcon);
				tvSigner.setText(stop.getSigner());

				// The COD amount shows with the currency symbol only once the parent stop reports
				// isCompleted(21); a scan code, when present, takes over this row.
				boolean hasCompleted = curStop.stop.isCompleted(21);
				tvCod.setText(hasCompleted ? M4Util.getCurrencySysmbol() + stop.getCOD() : " ");
				String s = VLabel.getLabel("stop", "cod");
				if (s != null) {
					tvCodText.setText(s);
				}
				
				String scancode = stop.getScanCode();
				if (scancode != null && scancode.length() > 0) {
					tvCodText.setText(getString(R.string.stop_scancode));
					tvCod.setText(scancode);
				}

				stop.getStatus();
				VStop repStop = new VStop(stop);

				stopStatus.setText(repStop.getStatusText(MultiTicketsActivity.this));
				statusColor.setBackgroundResource(repStop.getStatusColor(false));
				// JSL fills charge-to and caller from the parent stop; others hide both rows.
				if (M4Flag.isJSL()) {
					txtExt1Value.setText(curStop.stop.getChargeToName());
					txtExt2Value.setText(curStop.stop.getContactName());
				} else {
					txtExt1.setVisibility(View.GONE);
					txtExt1Value.setVisibility(View.GONE);
					txtExt2.setVisibility(View.GONE);
					txtExt2Value.setVisibility(View.GONE);
				}
				
				TextView txtTitle = (TextView) v.findViewById(R.id.TextView23);
				// Special instructions (field 25), stop instructions (field 26) and cross street
				// (field 24) each hide their rows when blank.
				displayAttr(txtTitle, stopSpecInstruct, stop.getStringData(25));
				if (M4Flag.isJoerns()) {
					txtTitle.setText(R.string.jrn_stop_comments);
				}
				
				txtTitle = (TextView) v.findViewById(R.id.stop_instr);
				displayAttr(txtTitle, txtStopInstr, stop.getStringData(26));
				txtTitle = (TextView) v.findViewById(R.id.stop_xstreet);
				displayAttr(txtTitle, txtStopXstreet, stop.getStringData(24));

				// This flag branch shows the JaulaAnt extra data in the spare extra row when it
				// exists.
				if (M4Flag.isCoppel()) {
					String value = stop.getExtraData("JaulaAnt", false);
					if (value != null) {
						TextView txtLabel = (TextView) v.findViewById(R.id.stop_extra);
						TextView txtValue = (TextView) v.findViewById(R.id.stop_extra_value);
						txtLabel.setVisibility(View.VISIBLE);
						txtLabel.setText("JaulaAnt");
						txtValue.setVisibility(View.VISIBLE);
						txtValue.setText(value);
					}
				}
				
				if (M4Flag.isJoerns()) {
					// The JRN order reason blinks until the current stop has arrived; stop info
					// from JRNExtraDataManager fills the spare extra row, and the company number
					// row is hidden.
					String orderReason = stop.getExtraData("JRN_OrdReason", false);
					if (orderReason != null && orderReason.trim().length() > 0 && txtOrderReason != null) {
						txtOrderReason.setText(orderReason);
						txtOrderReason.setVisibility(View.VISIBLE);
						if (VStop.getCurStop() != null && VStop.getCurStop().hasArrived()) {
							VBlink.get().unblink(txtOrderReason);
						} else {
							VBlink.get().blink(txtOrderReason);
						}
					}
					String extraData = JRNExtraDataManager.getStopInfo(MultiTicketsActivity.this, stop);
					if (extraData != null) {
						TextView txtLabel = (TextView) v.findViewById(R.id.stop_extra);
						TextView txtValue = (TextView) v.findViewById(R.id.stop_extra_value);
						txtLabel.setVisibility(View.VISIBLE);
						txtValue.setVisibility(View.VISIBLE);
						txtValue.setText(extraData);
					}
					mCo.setVisibility(View.GONE);
					tvConumber.setVisibility(View.GONE);
				}

                return v;
            }
        };
        setListAdapter(mAdapter);
	}

	/**
	 * Shows the value with its first letter upper-cased, or hides both label and value when the
	 * value is null or blank.
	 */
	private synchronized void displayAttr(TextView txtItem, TextView txtItemValue, String value) {
		if (value != null && value.trim().length() > 0) {
			txtItemValue.setText(M4Util.toFirstUpper(value));
		} else {
			txtItem.setVisibility(View.GONE);
			txtItemValue.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Falls back to VStop.activeStop when no current stop is set, and can still return null.
	 */
	private synchronized VStop getCurrentStop() {
		VStop curStop = VStop.getCurStop();
		if (curStop == null) {
			curStop = VStop.activeStop;
		}
		return curStop;
	}
	
	/**
	 * Maps curGroupPosition to a stop with the same ordering as the rows, so the edit dialog works
	 * on the ticket the tapped row shows.
	 */
	private synchronized M4Stop getEditStop() {
		M4Stop stop;
		VStop curStop = getCurrentStop();
		if (M4Flag.isFlash()) {
			List<M4Stop> lstFashStop = FlashDefsManager.orderStopsByNumOfItems(curStop.stop);
			stop = lstFashStop.get(curGroupPosition);
		} else {
			stop = (curGroupPosition == 0 ? curStop.stop : curStop.stop.stops.get(curGroupPosition - 1));
		}
		return stop;
	}
	
	/**
	 * Example: expanding groups 2 then 1 gives 1; with none expanded, position 0 picks the parent
	 * stop, or the first ordered stop under Flash.
	 */
	private synchronized M4Stop getLastExpandedStop() {
		int lastPos = 0;
		if (expandedPositions != null && expandedPositions.size() >= 1) {
			lastPos = expandedPositions.get(expandedPositions.size() - 1);
		}

		M4Stop stop;
		VStop curStop = getCurrentStop();
		if (M4Flag.isFlash()) {
			List<M4Stop> lstFashStop = FlashDefsManager.orderStopsByNumOfItems(curStop.stop);
			stop = lstFashStop.get(lastPos);
		} else {
			stop = (lastPos == 0 ? curStop.stop : curStop.stop.stops.get(lastPos - 1));
		}
		return stop;
	}
	
	/**
	 * Reads the parent stop's extra data; returns null when there is none or the field is missing.
	 */
	private synchronized String getExtraField(String fieldName) {
		String value = null;
		M4StopData stopData = getCurrentStop().stop.stopExtraData;
		if (stopData != null) {
			value = stopData.getData(fieldName);
		}
		return value;
	}
	
	/**
	 * With more than one ticket, stopIds is rebuilt from the parent and sub-stop tickets; the
	 * spinner writes stopSelection as the user picks, and OK only closes the dialog.
	 */
	private synchronized void popSelectTicket() {
		M4Stop stop = VStop.curStop.stop;
		int sz = stop.numTickets;
		if (sz > 1) {
			stopIds = new String[sz];
			for (int i = 0; i < sz; i++) {
				M4Stop s = null;
				if (i == 0) {
					s = stop;
				} else {
					s = stop.stops.get(i - 1);
				}
				if (s != null) {
					stopIds[i] = s.ticket;
				}
			}
		}

		View v = getLayoutInflater().inflate(R.layout.scanitemkeyin_flash, null);

		Spinner addrSpinner = (Spinner) v.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stopIds);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		addrSpinner.setAdapter(adapter);
		addrSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				stopSelection = arg2;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Restores the previous pick.
		addrSpinner.setSelection(stopSelection);

		TextView txt = (TextView) v.findViewById(R.id.ledit2);
		TextView edit = (TextView) v.findViewById(R.id.edit2);
		// The layout's second edit row is not used here.
		int vis = View.GONE;
		txt.setVisibility(vis);
		edit.setVisibility(vis);

		new AlertDialog.Builder(this).setTitle(R.string.multiticket_tickets).setView(v)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	private synchronized void dbgExtraData(int stopNo) {
		M4Stop s = null;
		if (stopSelection == 0) {
			s = VStop.curStop.stop;
		} else {
			s = VStop.curStop.stop.stops.get(stopNo - 1);
		}
		
		if (s != null) {
			StringBuffer tmp = new StringBuffer(s.serialno + " " + s.getOrderType() + "\n");
			tmp.append("Signer=" + s.getSigner() + "\n");

			tmp.append("Extra Data -----\n");
			M4StopData extraData = s.stopExtraData;
			if (extraData != null) {
				Map<String, String> data = extraData.data;
				if (data != null) {
					Set<String> keys = data.keySet();
					for (String key : keys) {
						String value = data.get(key);
						if (value == null) {
							value = "";
						}
						tmp.append(String.format("%s=%s\n", key, value));
					}
				}
			}
			
			if (tmp.length() > 0) {
				new AlertDialog.Builder(this).setTitle("Stop Data").setMessage(tmp.toString()).show();
			}
		}
	}
	
	/**
	 * Loads the tapped group's stop into editStop and resets nAddr1 and nAddr2 to null, so lines
	 * left untouched are not saved.
	 */
	private synchronized void popFixAddr() {
		editStop = getEditStop();
		nAddr1 = null;
		nAddr2 = null;
		addr1 = editStop.getAddressLine1();
		addr2 = editStop.getAddressLine2();

		View v = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

		((TextView) v.findViewById(R.id.ledit1)).setText(R.string.stop_addr1);
		mEdit1 = (TextView) v.findViewById(R.id.edit1);
		mEdit1.setText(addr1);
		mEdit1.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Every text change overwrites the pending line; saveAddr compares it with the
				// line loaded here.
				nAddr1 = s.toString();
			}
		});

		TextView txt = (TextView) v.findViewById(R.id.ledit2);
		mEdit2 = (TextView) v.findViewById(R.id.edit2);
		txt.setText(R.string.stop_addr2);
		mEdit2.setText(addr2);
		mEdit2.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				nAddr2 = s.toString();
			}
		});

		// OK saves, the neutral button drops the edits, and cancel changes nothing.
		new AlertDialog.Builder(this).setTitle(R.string.stop_fix_addr).setView(v)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				saveAddr();
			}
		}).setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resetAddr();
			}
		}).setNegativeButton(R.string.btn_cancel, null).show();
	}
	
	/**
	 * Drops the edited lines, then redraws the list so each row shows its own ticket.
	 */
	private synchronized void resetAddr() {
		// Stored edits are removed before the lines are re-read, so the getters return the source
		// address.
		editStop.clearEditAddress();
		addr1 = editStop.getAddressLine1();
		addr2 = editStop.getAddressLine2();
		// Flash shows the second line under the customer name, as getChildView does.
		if (M4Flag.isFlash()) {
			String strAddress2 = "";
			if (addr2 != null && addr2.trim().length() > 0) {
				strAddress2 = "\n" + addr2;
			}
			mCustName.setText(editStop.getCustomerName() + strAddress2);
		}
		mAddr.setText(editStop.getAddress());
		refreshList();
	}
	
	/**
	 * For a TB multi-ticket stop that has not started, with exactly five actions whose first has
	 * id 14: drops that action, marks the new first and fourth (the old second and fifth) as
	 * required, and stores the list back.
	 */
	private synchronized void checkActions() {
		// TB stops that have not started yet
		if (M4Flag.isTB() && !VStop.getCurStop().hasStarted()) {
			Vector<VActionManager> actions = VStop.getCurStop().getActions();
			// if 5 actions are returned
			if (actions != null && actions.size() == 5) {
				// if multi-ticket stop
				if (VStop.getCurStop().isMultiTickets()) {
					if (actions.get(0).id == 14) {
						actions.remove(0);
						actions.get(0).setRequired(true);
						actions.get(3).setRequired(true);
						VStop.getCurStop().updateActions(actions);
					}
				}
			}
		}
	}

	/**
	 * Saves only lines that were edited and now differ, as EditedAddr1 and EditedAddr2 extra data,
	 * then redraws the list so each row shows its own ticket.
	 */
	private synchronized void saveAddr() {
		// Example: addr1 "12 Main" edited to "12 Main St" stores EditedAddr1; an edit typed back
		// to the original text stores nothing.
		if (nAddr1 != null && !nAddr1.equals(addr1)) {
			addr1 = nAddr1;
			editStop.putExtraData("EditedAddr1", addr1);
		}
		if (nAddr2 != null && !nAddr2.equals(addr2)) {
			addr2 = nAddr2;
			editStop.putExtraData("EditedAddr2", addr2);
		}

		if (M4Flag.isFlash()) {
			String strAddress = "";
			if (addr2 != null && addr2.trim().length() > 0) {
				strAddress = "\n" + addr2;
			}
			mCustName.setText(editStop.getCustomerName() + strAddress);
		}

		// Updates the last bound detail row directly before the redraw.
		mAddr.setText(editStop.getAddress());
		refreshList();
	}
	
	/**
	 * Serial numbers in group order, parent first, then sub-stops; empty when there is no current
	 * stop.
	 */
	private synchronized List<String> getStopIds() {
		List<String> lstStopId = new ArrayList<String>();
		M4Stop stop = VStop.getCurM4Stop();
		if (stop != null) {
			int sz = stop.numTickets;
			for (int i = 0; i < sz; i++) {
				String serNo;
				if (i == 0) {
					serNo = stop.serialno;
				} else {
					serNo = stop.stops.get(i - 1).serialno;
				}
				lstStopId.add(serNo);
			}
		}
		return lstStopId;
	}

	/**
	 * TB lists scan objects whose stop id is one of this stop's serials and returns null when none
	 * match; other modes dump ExtraDataManager.
	 */
	private synchronized String dbgExtraData() {
		String data = null;
		if (M4Flag.isTB()) {
			StringBuffer buf = new StringBuffer();
			List<CssScanObjectManager> list = CssScanObjectManager.Get();
			if (list != null) {
				List<String> lstStopIds = getStopIds();
				for (CssScanObjectManager mgr : list) {
					String stopId = mgr.getStopId();
					if (stopId != null && lstStopIds.contains(stopId)) {
						buf.append(mgr.toString() + '\n');
					}
				}
			}
			if (buf.length() > 0) {
				data = buf.toString();
			}
		} else {
			data = new ExtraDataManager().dump();
		}
		return data;
	}

	/**
	 * Adds one line per item as "lineno rc=status:scan", with "none" for a missing scan code, e.g.
	 * "Items---\n3 rc=1:none"; a stop without items gives "Items--- None".
	 */
	private synchronized String dbgItemData(M4Stop stop) {
		StringBuffer buffItems = new StringBuffer();
		
		List<M4Item> items = stop.getItems();
		if (items != null) {
			for (Iterator<M4Item> it = items.iterator(); it.hasNext();) {
				M4Item item = it.next();
				int rc =  item.getStatus();
				String scan = item.getScancode();
				if (scan == null) {
					scan = "none";
				}
				buffItems.append("\n" + item.lineno + " rc=" + rc + ":" + scan);
			}
		}
		
		String data = "Items---";
		if (buffItems.length() > 0) {
			data += buffItems.toString();
		} else {
			data += " None";
		}

		return data;
	}

	/**
	 * Dump of the extra-data output followed, per ticket, by a header of type prefix (G goto, P
	 * pickup, D otherwise), serial, order type and arrival/departure marks (A or D, else *), then
	 * signer, extra data pairs and items.
	 */
	private synchronized void dbgStopData() {
		M4Stop stop = VStop.curStop.stop;
		int sz = stop.numTickets;
		StringBuffer tmp = new StringBuffer();
		
		String dbgExtraData = dbgExtraData();
		if (dbgExtraData != null) {
			tmp.append(dbgExtraData + '\n');
		}

		for (int i = 0; i < sz; i++) {
			M4Stop s = null;
			if (i == 0) {
				s = stop;
			} else {
				s = stop.stops.get(i - 1);
			}
			
			if (s != null) {
				String stat2 = s.hasArrived() ? "A" : "*";
				String stat3= s.hasDeparted() ? "D" : "*";
				String prefix = s.isGoto() ? "G " : (s.isPickup() ? "P " : "D ");
				tmp.append("\n====================\n" + prefix + s.serialno + " " + s.getOrderType() + stat2 + stat3 + "\n");
				tmp.append("Signer=" + s.getSigner() + "\n");

				tmp.append("Extra Data -----\n");
				M4StopData extraData = s.stopExtraData;
				if (extraData != null) {
					Map<String, String> data = extraData.data;
					if (data != null) {
						Set<String> keys = data.keySet();
						for (String key : keys) {
							String value = data.get(key);
							if (value == null) {
								value = "";
							}
							tmp.append(String.format("%s=%s\n", key, value));
						}
					}
				}
				
				String dbgItemData = dbgItemData(s);
				if (dbgItemData != null) {
					tmp.append(dbgItemData);
				}
			}
		}
		
		if (tmp.length() > 0) {
			new AlertDialog.Builder(this).setTitle("Stop Data").setMessage(tmp.toString()).show();
		}
	}
	
	/**
	 * Null becomes an empty string, so callers can trim the result.
	 */
	private synchronized String toUpper(String s) {
		String upper = "";
		if (s != null) {
			upper = s.toUpperCase();
		}
		return upper;
	}
}
