/*
 * Shows the current route's stops as a scrolling list with a row of command icons under it, and
 * sends a tap on a stop to a detail, ticket-split, multi-ticket or action screen. Stop data lives
 * in static VStop state (vstops, curStop, activeStop, curRouteList), which this activity both
 * reads and writes. onCreate builds a RowAdapter from VStop.getDisplayStops(), and redisplay and
 * sortRouteList refill it whenever the shared list changes. RowAdapter.getView lays out each row
 * by stop type, with labels and visibility switched by M4Flag checks. Ticket-selection dialogs
 * report back through Handler callbacks, which may insert a split stop into the adapter before the
 * next screen opens.
 */
package com.zallevio.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.LWDefs;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.FormManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.dialogs.SelectForm;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.dialogs.SelectTickets;
import com.zallevio.managers.AmazonDefsManager;
import com.zallevio.managers.CssScanObjectManager;
import com.zallevio.managers.DestinationManager;
import com.zallevio.managers.JRNExtraDataManager;
import com.zallevio.managers.TSCDefs;
import com.zallevio.managers.VMediaManger;
import com.zallevio.managers.VRouteCmdDefs;
import com.zallevio.managers.VTripManager;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.models.VCmd;
import com.zallevio.ui.R;
import com.zallevio.ui.VGeoFence;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Events;
import com.zallevio.utils.UIUtility;
import com.zallevio.view.AlertStopUpdate;
import com.zallevio.view.SplitTicketsFlash;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

/**
 * Works through static VStop fields rather than intent extras: onCreate and onRestart store this
 * instance in VStop.curRouteList so code elsewhere can call redisplay, sortRouteList and
 * popAlertETA on the visible list.
 */
public class RouteList extends ListActivity {
    /**
     * Static, so it carries over between instances. onRestart sets it when a split stop was
     * inserted, and sortRouteList clears it first thing. onCreate, onRestart and passengerCB each
     * check it to choose a full sort over a plain notifyDataSetChanged.
     */
    public static boolean toSortRouteList = false;
    /**
     * Set by sortRouteList to the top stop before sorting. popAlertETA compares it by reference
     * with the top stop after the sort to decide whether to raise an alert.
     */
    private VStop prevTopStop;
    /**
     * Rebuilt from the display stops in onCreate and onRestart. destAddr and waypoints feed the
     * directions URL in doDirections; waypoints holds addresses joined with "|".
     */
    private String originAddr, destAddr, waypoints;
    public GridView grid;
    /**
     * Set true whenever doDirections starts a navigation intent. It is reset by onRestart and by
     * the request-29 result.
     */
    public static boolean inDirection;
    /**
     * Set by both ticket callbacks when a split stop has been inserted into the adapter. onRestart
     * turns it into a sort request while a current stop exists.
     */
    private boolean splitStop;
    public RowAdapter adp;
    /**
     * Static cache of the route menu commands. It is filled by VRouteCmdDefs.InitCmds on the first
     * onCreate of the process and reused by every later instance.
     */
    private static List<VCmd> routeCmds = null;
    /**
     * Static count of title taps, never reset in this class. From the third tap on, every tap
     * opens the debug dump.
     */
    private static int dbgCount = 0;
    /**
     * Singular and plural ticket captions chosen in onCreate, used by getDisplayTicket for rows
     * outside the isFlash layout.
     */
    private String ticketLabel;
    private String ticketLabels;
    public Button dialogOk;

    /**
     * msg.arg1 is a stop index, or -1 when no split happened. For an index, the stop at that
     * position in VStop.vstops is inserted into the adapter at the same position, so adapter rows
     * must line up with vstops. For example, arg1 = 3 inserts vstops[3] as row 3.
     */
    private Handler selectTicketCallback = new Handler() {
        public synchronized void handleMessage(Message msg) {
            int stopindex;
            splitStop = false;
            stopindex = msg.arg1;
            if (stopindex == -1) {
                startActivity(new Intent(RouteList.this, MultiTicketsActivity.class));
            } else {
                splitStop = true;
                adp.insert(VStop.vstops.elementAt(stopindex), stopindex);
                if (M4Flag.isPizzaHut()) {
                    if (VStop.vstopUnSelected != null) {
                        int numstops = VStop.vstopUnSelected.stop.numTickets;
                    }
                }
                // The next screen follows the current stop's ticket count after the split: more
                // than one opens MultiTicketsActivity, a single ticket opens StopDetail.
                if (VStop.curStop.stop.numTickets > 1) {
                    startActivity(new Intent(RouteList.this, MultiTicketsActivity.class));
                } else {
                    startActivity(new Intent(RouteList.this, StopDetail.class));
                }
            }
        }
    };

    /**
     * Marks the current stop's ticket selection as done before anything else, so it is recorded
     * even when nothing was chosen. arg1 is compared with the stop's ticket count. With 4 tickets,
     * arg1 = 4 means every line was chosen, becomes -1 and opens MultiTicketsActivity with no
     * split. arg1 = 2 marks the chosen tickets and splits. arg1 = 0 returns at once.
     */
    private Handler JRNSelectTicketCallback = new Handler() {
        public synchronized void handleMessage(Message msg) {
            int stopIndex;
            VStop.curStop.doneSelectTickets = true;
            //assume nothing has changed
            splitStop = false;
            stopIndex = msg.arg1;
            if (stopIndex > 0) {
                //some ticket lines has been selected
                if (stopIndex == VStop.curStop.stop.numTickets) {
                    //all line selected, no splitting
                    stopIndex = -1;
                } else {
                    //Get the selected ticket lines
                    SelectListTickets sdTickets = SelectListTickets.get(VStop.curStop);
                    // The dialog's chosen tickets are read from the SelectListTickets instance
                    // bound to the current stop, the same instance onListItemClick opened the
                    // dialog from.
                    List<M4Stop> ptickets = sdTickets.getSelectedTickets();
                    // The null call comes before each chosen ticket is marked true. doSplitTickets
                    // runs only after all marks are set, and its result is used as the adapter
                    // insertion index.
                    VStop.curStop.stop.updateSelectedTickets(null);
                    for (M4Stop mstop : ptickets) {
                        VStop.curStop.stop.updateSelectedTickets(mstop.ticket, true);
                    }
                    //split the stops
                    stopIndex = VStop.curStop.doSplitTickets();
                }
            } else { //nothing selected, do nothing
                // An empty selection leaves the list and screen as they are; only
                // doneSelectTickets has changed.
                return;
            }
            // From here the flow matches selectTicketCallback: -1 opens the multi-ticket list, and
            // any other index inserts the split stop at that row first.
            if (stopIndex == -1) {
                startActivity(new Intent(RouteList.this, MultiTicketsActivity.class));
            } else {
                splitStop = true;
                adp.insert(VStop.vstops.elementAt(stopIndex), stopIndex);

                if (VStop.curStop.stop.numTickets > 1) {
                    startActivity(new Intent(RouteList.this, MultiTicketsActivity.class));
                } else {
                    startActivity(new Intent(RouteList.this, StopDetail.class));
                }
            }
        }
    };

    /**
     * Registers this instance in VStop before anything else, then stops early when there is no
     * route. It builds the stop adapter and route strings, scrolls to the top stop, starts
     * geofencing and trip checks, and fills the command icon grid.
     */
    public synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routelist);
        VStop.curActivity = RouteList.this;
        VStop.curRouteList = this;
        if (null == VStop.vstops) {

            // This finish() goes through the override below, which for most flags opens the main
            // activity before closing.
            finish();
            return;
        }
        ImageView help = (ImageView) findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               HelpDialog.showRouteIcon(RouteList.this, R.string.help_route);
            }
        });
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // Flag-dependent branding. Each view lookup is null-checked, so a layout without the logo
        // or title background is tolerated.
        if (M4Flag.isFlash()) {

            if (logo != null) {
                logo.setImageResource(R.drawable.img_fedexorange_med);
            }
            View titleBG = findViewById(R.id.title_bg);
            if (titleBG != null) {
                titleBG.setBackgroundResource(R.drawable.m4bg_title_grey);
            }
        } else if (M4Flag.isYRC()) {
            if (logo != null) {
                logo.setImageResource(R.drawable.logo_yrc);
            }
        }
        // A configured "stop"/"ticket" label replaces the resource captions. For example, a label
        // "Order" gives "Order:" for one ticket and "Orders: " plus route_multi for several. A
        // customer flag afterwards replaces both with container captions.
        VLabel stopTicket = new VLabel("stop", "ticket");
        if (stopTicket.label != null) {
            ticketLabel = stopTicket.label + ":";
            ticketLabels = stopTicket.label + "s: " + getString(R.string.route_multi);
        } else {
            ticketLabel = getString(R.string.route_ticket);
            ticketLabels = getString(R.string.route_multitickets);
        }
        if (M4Flag.isCardinalHealth()) {
            ticketLabel = getString(R.string.stop_container_tag);
            ticketLabels = getString(R.string.stop_containers_tag) + " " + getString(R.string.route_multi);
        }
        String routename;
        routename = getString(R.string.route_empty);
        if (VStop.vstops != null) {
            routename = VStop.curRouteName.getRouteDisplayName();
            // The adapter gets its own ArrayList copy of the display stops, so later adp.add,
            // insert and clear calls edit that copy and not the list returned by getDisplayStops.
            if (adp == null) {
                // Get arraylist of stops
                List<VStop> displayStops = VStop.getDisplayStops();
                if (displayStops != null) {
                    ArrayList<VStop> list = new ArrayList<VStop>();
                    list.addAll(displayStops);
                    int rlayout = M4Flag.isFlash() ? R.layout.route_row_flash : R.layout.route_row;
                    adp = new RowAdapter(list, rlayout);

                    // Skips each consecutive pair in which both stops have arrived. The first stop
                    // of a pair that is not both arrived becomes the origin; the later ones become
                    // waypoints. With A and B arrived and C, D not: i=0 is skipped, i=1 gives
                    // origin B, i=2 gives waypoints "C|", destination D. An empty list throws at
                    // the destination lookup, which is caught, leaving destAddr and waypoints
                    // unset.
                    try {
                        originAddr = "";
                        destAddr = displayStops.get(displayStops.size() - 1).stop.formatAddressForWaypoint();
                        waypoints = "";
                        for (int i = 0; i < displayStops.size() - 1; i++) {
                            if (displayStops.get(i).stop.hasArrived() && displayStops.get(i + 1).stop.hasArrived()) {
                                //do nothing
                            } else {
                                if (originAddr.equals("")) {
                                    originAddr = displayStops.get(i).stop.formatAddressForWaypoint();
                                } else {
                                    waypoints = waypoints.concat(displayStops.get(i).stop.formatAddressForWaypoint() + "|");
                                }
                            }
                        }
                        //remove trailing "|"
                        if (waypoints.length() > 1 && waypoints.contains("|")) {
                            waypoints = waypoints.substring(0, waypoints.length() - 1);
                        }

                    } catch (Exception e) {
                    }
                }
            }
            //layout & display a list of stops
            if (adp != null) {
                // The adapter is attached before any sort, because sortRouteList only acts when
                // adp exists, and its redisplay call refills the attached adapter.
                setListAdapter(adp);
                if(toSortRouteList) {
                    sortRouteList(null);
                }
                //scroll to currently selected stop, and save it
                int topIndex = VStop.topStop();
                VStop.setCurStop(VStop.getTopStop());
                ListView view = getListView();
                view.setSelectionFromTop(topIndex, 0);
                //set route geofence
                VGeoFence.InitGeoFence();
                //check for trip alert if not already
                VTripManager.get().checking();
            }

        }
        TextView title = (TextView) findViewById(R.id.TextView01);
        title.setText(routename);
        // Title taps open a flag-specific debug view. Otherwise they go through the static tap
        // counter, so the dump appears only from the third tap.
        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (M4Flag.isAmazonLH()) {
                    AmazonDefsManager.get().dbgInfo(RouteList.this);
                } else if (M4Flag.isLW()) {
                    LWDefs.dbgLWStops(RouteList.this);
                } else {
                    dbgCount++;
                    if (dbgCount >= 3) {
                        dbgRouteList();
                    }
                }
            }
        });
        //initialize route menu CMDs
        if (routeCmds == null) {
            routeCmds = VRouteCmdDefs.InitCmds(this);
        }
        ArrayList<ImageIconModel> list = new ArrayList<ImageIconModel>();
        ImageIconModel iconModel;
        // Builds one icon model per route command. Command 25 is enabled only when route forms
        // ("R") exist and is left out entirely under isLW(). Command 27 is enabled only when a
        // "Break" form exists. Every other command uses the four-argument constructor.
        for (VCmd cmd : routeCmds) {
            switch (cmd.id) {
                case 25: {
                    //cmd only enabled when route forms are available
                    boolean enabled = (SelectForm.getFormCount("R") != 0);
                    if (!M4Flag.isLW()) {
                        iconModel = new ImageIconModel(cmd.id, cmd.label, cmd.icon, cmd.cmd, enabled);
                        list.add(iconModel);
                    }
                }
                break;
                case 27: {
                    //only enabled when have break form defined and available
                    boolean enabled = (new FormManager()).getForm("Break") != null;
                    iconModel = new ImageIconModel(cmd.id, cmd.label, cmd.icon, cmd.cmd, enabled);
                    list.add(iconModel);
                }
                break;
                default: {
                    iconModel = new ImageIconModel(cmd.id, cmd.label, cmd.icon, cmd.cmd);
                    list.add(iconModel);
                }
                break;
            }
        }
        grid = (GridView) findViewById(R.id.icon_activity);
        // One column per icon keeps all commands on a single row.
        grid.setNumColumns(list.size());
        // Each new cell is inflated once with a single click listener. The icon's tag holds the
        // cell position and is rewritten when a cell is recycled, so the listener always reads the
        // model currently shown.
        grid.setAdapter(new ImageIconAdapter(this, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageIconHolder holder = null;
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
                    holder = new ImageIconHolder(convertView);
                    convertView.setTag(holder);
                    holder.mIcon.setTag(Integer.valueOf(position)); //index to ImageIconModel
                    /** on click listener **/
                    holder.mIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dispatches on the model id. 29 starts directions. 28 opens the
                            // messages dialog. 17 starts its activity for a result with request
                            // code 17 and reftype 0, handled in onActivityResult. 25 opens route
                            // forms. 33 scrolls to the top stop, or to row 0 when there is no
                            // active stop. Any other id starts its activity class if one is set.
                            int index = (Integer) v.getTag();
                            ImageIconModel iconModel = getItem(index);
                            switch (iconModel.id) {
                                case 29: {
                                    doDirections(iconModel);
                                }
                                break;
                                case 28: {
                                    new SelectMessages(v.getContext());
                                }
                                break;
                                case 17: {
                                    Intent i = new Intent(v.getContext(), iconModel.cmd);
                                    // Indicates that we are in the route list.
                                    i.putExtra("reftype",0);
                                    startActivityForResult(i, iconModel.id);
                                }
                                break;
                                case 25: {
                                    new SelectForm(v.getContext(), "R");
                                }
                                break;
                                case 33: {
                                    int topIndex = 0;
                                    if (VStop.activeStop != null) {
                                        topIndex = VStop.topStop();
                                    }
                                    ListView view = getListView();
                                    view.setSelectionFromTop(topIndex, 0);
                                }
                                break;
                                default: {
                                    if (iconModel.cmd != null) {
                                        startActivity(new Intent(v.getContext(), iconModel.cmd));
                                    }
                                }
                                break;

                            }
                        }
                    });
                } else {
                    holder = (ImageIconHolder) convertView.getTag();
                    holder.mIcon.setTag(Integer.valueOf(position)); //index to ImageIconModel
                }

                ImageIconModel model = getItem(position);
                // The directions icon's enabled state is recomputed on every bind, and onRestart's
                // grid.invalidateViews() forces that rebind.
                if (model.id == 29) {
                    //update Copilot icon in case it was undefined in OnCreate()
                    model.enabled = DestinationManager.isAvailable();
                }
                holder.mTxt.setText(model.txt);
                holder.mIcon.setBackgroundResource(model.icon);
                holder.mTxt.setEnabled(model.enabled);
                holder.mIcon.setEnabled(model.enabled);
                return convertView;
            }
        });
    }

    /**
     * Unless one of two flags is set, the main screen is opened before this activity closes, so
     * Back lands there and not on the login screen.
     */
    @Override
    public void finish() {

        if (!M4Flag.isOmni() && !M4Flag.isCVSRetail()) {
            //Step back to the main menu/screen instead of back to the login screen
            UIUtility.goToMainActivity(RouteList.this);
        }
        super.finish();
    }

    /**
     * Routes a tap by ticket count. A multi-ticket stop that has not started or completed, with no
     * flag blocking the split, opens a split dialog; its callback opens the next screen. Other
     * multi-ticket stops open MultiTicketsActivity directly. Single-ticket stops are routed by
     * type. For example, a 3-ticket stop not yet started gets the split dialog, and the same stop
     * once started opens the multi-ticket list.
     */
    public synchronized void onListItemClick(ListView l, View v, int position, long id) {
        // The current stop is set from the tapped row before any branch, since every dialog and
        // screen opened below reads VStop.curStop.
        VStop.curStop = getModel(position);

        VStop currentStop = VStop.curStop;

        // pop up order manage list
        if ((M4Flag.isOmni() || M4Flag.isCVSRetail()) && (currentStop.get().isPickup() || currentStop.get().isDelivery())) {
            startActivity(new Intent(RouteList.this, OmniScanList.class));
            return;
        }

        if (currentStop.stop.numTickets > 1) {
          if (!M4Flag.DblTktNoSplit() && !currentStop.hasCompleted() && !currentStop.hasStarted() && !M4Flag.isOakHarborLineHaul()) {

            if (VStop.isFXO() || M4Profile.isCourier()) {
                new SplitTicketsFlash(RouteList.this, null, selectTicketCallback, null, 0L);
            } else {
                //pop up ticket selection list dialog box
                if (M4Flag.isJoerns()) {
                    SelectListTickets sdTickets = SelectListTickets.get(VStop.curStop);
                    sdTickets.popSelectSubTickets(this, getString(R.string.jrn_multitickets_title), JRNSelectTicketCallback);
                } else {
                    new SelectTickets(RouteList.this, null, selectTicketCallback);
                }
            }
          } else {
              startActivity(new Intent(v.getContext(), MultiTicketsActivity.class));
          }
        } else {
            // Single-ticket types 1, 2, 7, 8, 9 and 10 open StopDetail. Any other type opens the
            // passenger dialog for bus stops, with passengerCB as the callback, and ActionList
            // otherwise.
            switch (currentStop.stop.istoptype) {
                case 1:
                case 2:
                case 7:
                case 8:
                case 9:
                case 10:
                    startActivity(new Intent(v.getContext(), StopDetail.class));
                    break;
                default:
                    if (VStop.curStop.stop.isBusStop()) {
                        TSCDefs.get().passengers(RouteList.this, passengerCB);
                    } else {
                        startActivity(new Intent(v.getContext(), ActionList.class));
                    }

                    break;
            }
        }
    }

    /**
     * Reads from whatever adapter is attached to the list, so this needs the RowAdapter set in
     * onCreate.
     */
    private synchronized VStop getModel(int position) {
        return (((RowAdapter) getListAdapter()).getItem(position));
    }

    /**
     * Caches a row's views. The isFlash layout has top, middle and bottom colour strips, while the
     * other layout has a single route_type_color view. The fields for the absent layout stay null,
     * so they may only be used under the same flag check.
     */
    public final class RowHolder {
        public View mRouteTypeColor, mTopRouteTypeColor, mBottomRouteTypeColor;
        public TextView mMidRouteTypeColor1, mMidRouteTypeColor2;
        public ImageView mRouteType;
        public TextView mPriority1, mPriority2, mPriority3, mPriority4, mPriority;
        public TextView mName, mAddr, mTicket, mDate, mWindow, mTime, mMultiTickets, mStatus, mItemsSummary,
                mReservation, mOvsersized, mOrderFlag, mRouteAttachment, mLoadType;
        public TextView mOrderName, mOrder, mDelType, mRouteStatusImage;
        public View mRouteStatusColor;

        public RowHolder(View row) {
            // find all the widgets
            if (M4Flag.isFlash()) {
                //2 color on left side of rows
                mTopRouteTypeColor = row.findViewById(R.id.topRouteTypeColor);
                mMidRouteTypeColor1 = (TextView) row.findViewById(R.id.midRouteTypeColor1);
                mMidRouteTypeColor2 = (TextView) row.findViewById(R.id.midRouteTypeColor2);
                mBottomRouteTypeColor = row.findViewById(R.id.bottomRouteTypeColor);
            } else {
                //left of screen color for route type
                mRouteTypeColor = row.findViewById(R.id.route_type_color);
            }
            mRouteType = (ImageView) row.findViewById(R.id.ImageView01); /*route type icon*/
            //right of screen for  route stop status
            mRouteStatusColor = row.findViewById(R.id.route_status_color);
            mRouteStatusImage = (TextView) row.findViewById(R.id.route_status_image);
            mRouteAttachment = (TextView) row.findViewById(R.id.route_attachment);
            mLoadType = (TextView) row.findViewById(R.id.loadType);
            mPriority1 = (TextView) row.findViewById(R.id.route_priority1);
            mPriority2 = (TextView) row.findViewById(R.id.route_priority2);
            mPriority3 = (TextView) row.findViewById(R.id.route_priority3);
            mPriority4 = (TextView) row.findViewById(R.id.route_priority4);
            mPriority = (TextView) row.findViewById(R.id.route_priority);
            mName = (TextView) row.findViewById(R.id.TextView06); /*contact*/
            mAddr = (TextView) row.findViewById(R.id.TextView07);
            mTicket = (TextView) row.findViewById(R.id.TextView08); /*ticket*/
            mDate = (TextView) row.findViewById(R.id.TextView05); /*date*/
            mWindow = (TextView) row.findViewById(R.id.TextView09); /*time window*/
            mTime = (TextView) row.findViewById(R.id.TextView10); /*arrive time*/
            mMultiTickets = (TextView) row.findViewById(R.id.TextView11); /*multi-tickets*/
            mStatus = (TextView) row.findViewById(R.id.TextView12); /*eta/status*/
            mItemsSummary = (TextView) row.findViewById(R.id.TextView14);
            mOrderName = (TextView) row.findViewById(R.id.route_ordername);
            mOrder = (TextView) row.findViewById(R.id.route_order); //ticket type
            mReservation = (TextView) row.findViewById(R.id.reservation);
            mOvsersized = (TextView) row.findViewById(R.id.oversized);
            mOrderFlag = (TextView) row.findViewById(R.id.order_flag);
            mDelType = (TextView) row.findViewById(R.id.TextView13);
        }
    }

    /**
     * Rows come from the adapter's own copy of the stop list; redisplay refills it and the ticket
     * callbacks insert into it.
     */
    public class RowAdapter extends ArrayAdapter<VStop> {
        public RowAdapter(ArrayList<VStop> stops, int layout) {
            super(RouteList.this, layout, stops);
        }

        /**
         * Views are recycled, so each row must set every view's text and visibility itself. The
         * shared steps run first (icon, colours, name, address, date, window). A per-type switch
         * then fills ticket, multi-ticket, delivery type and status. After it come the indicators,
         * priority, status, order type, delivery order, reservation, attachment and load type.
         * mTime is set to GONE before the switch, and only some branches show it again.
         */
        public synchronized View getView(int position, View convertView, ViewGroup parent) {
            final VStop stop;
            View row = convertView;
            RowHolder holder = null;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                int rlayout = M4Flag.isFlash() ? R.layout.route_row_flash : R.layout.route_row;
                row = inflater.inflate(rlayout, parent, false);
                holder = new RowHolder(row);

                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }
            stop = getModel(position);

            //set type icon
            int typeIcon = getDisplayIcon(stop);
            boolean isORMD = false, isSQE = false,isHAZMAT = false;
            holder.mRouteType.setBackgroundResource(VStop.TYPEICONS[typeIcon]);

            //set type color
            if (M4Flag.isFlash()) {
                isORMD = isORMD(stop.stop);
                isSQE = isSQE(stop.stop);
                isHAZMAT = isHazmat(stop.stop);
                int lefttop = VStop.TYPECOLORS[stop.stop.getTypeStatus()];
                int leftbottom = VStop.TYPECOLORS[stop.stop.getTypeStatus()];
                if(isHAZMAT) {
                    lefttop = R.color.type_hazmat;
                    leftbottom = R.color.type_hazmat;
                } else {
                    if (isORMD || isSQE) {
                        if (isORMD && isSQE) {
                            lefttop = R.color.type_ormd;
                            leftbottom = R.color.type_sqe;
                        } else {
                            if (isORMD) {
                                lefttop = R.color.type_ormd;
                                leftbottom = R.color.type_ormd;
                            } else {
                                if (isSQE) {
                                    lefttop = R.color.type_sqe;
                                    leftbottom = R.color.type_sqe;
                                }
                            }
                        }
                    }
                }
                holder.mTopRouteTypeColor.setBackgroundResource(VStop.TYPECOLORS[stop.stop.getTypeStatus()]);
                holder.mMidRouteTypeColor1.setBackgroundResource(lefttop);
                holder.mMidRouteTypeColor2.setBackgroundResource(leftbottom);
                holder.mBottomRouteTypeColor.setBackgroundResource(VStop.TYPECOLORS[stop.stop.getTypeStatus()]);

            } else {
                holder.mRouteTypeColor.setBackgroundResource(VStop.TYPECOLORS[stop.stop.getTypeStatus()]);
            }

            // Default visibilities that the type branches may override: the multi-ticket marker
            // shows only above one ticket, and the delivery-type view collapses under two flags
            // but only hides otherwise.
            int multiVis = (stop.stop.numTickets > 1) ? View.VISIBLE : View.INVISIBLE;
            int delTypeVis = (M4Flag.isOmni() || M4Flag.isCVSRetail()) ? View.GONE : View.INVISIBLE;
            //set text views
            String displayname = stop.stop.getStringData(9);
            if (stop.stop.isFXOOrder() && stop.stop.numTickets > 1) {
                displayname = getString(R.string.group_stop);
            }
            holder.mName.setText(displayname);
            //display address again neighborhood if avail
            String addr = stop.stop.getAddress();

            // When a neighbourhood is known it goes on its own line above the address.
            String nbr = stop.stop.getNeighborhood();
            if (nbr != null) {
                addr = nbr + "\n" + addr;
            }
            holder.mAddr.setText(addr);

            //hide date when data is today
            Date today = new Date(System.currentTimeMillis());
            if ((stop.stop.stopDate.getMonth() == today.getMonth()) &&
                    (stop.stop.stopDate.getDate() == today.getDate())) {
                holder.mDate.setVisibility(View.GONE);
                if (M4Flag.isFlash()) {
                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) holder.mBottomRouteTypeColor.getLayoutParams();
                    par.removeRule(RelativeLayout.ALIGN_TOP);
                    par.addRule(RelativeLayout.ALIGN_TOP, R.id.TextView09);
                    holder.mBottomRouteTypeColor.setLayoutParams(par);
                }
            } else {
                if (M4Flag.isLocaleUK()) {
                    holder.mDate.setText(getString(R.string.route_date) + " " + M4Util.formatUKDateYYYYMMDD(stop.stop.getStringData(5)));
                } else {
                    holder.mDate.setText(getString(R.string.route_date) + " " + stop.stop.sDate);
                }
                holder.mDate.setVisibility(View.VISIBLE);
                if (M4Flag.isFlash()) {
                    RelativeLayout.LayoutParams par = (RelativeLayout.LayoutParams) holder.mBottomRouteTypeColor.getLayoutParams();
                    par.removeRule(RelativeLayout.ALIGN_TOP);
                    par.addRule(RelativeLayout.ALIGN_TOP, R.id.TextView05);
                    holder.mBottomRouteTypeColor.setLayoutParams(par);
                }
            }
            int oversizedVis = View.GONE;
            if (stop.stop.isOversizedShipment()) {
                oversizedVis = View.VISIBLE;
            }
            holder.mOvsersized.setVisibility(oversizedVis);
            // isFlash ticket, multi-ticket and delivery-type text is 14sp, or 18sp when
            // isLargeScreen() holds.
            if (M4Flag.isFlash()) {
                float textsize = 14;
                if(isLargeScreen()) {
                    textsize = 18;
                }
                holder.mTicket.setTextSize(textsize);
                holder.mMultiTickets.setTextSize(textsize);
                holder.mDelType.setTextSize(textsize);
            }
            //display time window from CDS when avail
            String timewindow = stop.stop.getTimeWindow();
            String eta = stop.stop.sEta;
            M4Stop currentStop = getArrivedStop(stop);
            M4Stop currentStopD = getDepartedStop(stop);
            String arrive = M4Util.toTime(currentStop.getStringData(38));
            String depart = M4Util.toTime(currentStopD.getStringData(39));
            String tsc_stop_time = stop.stop.getLatestTime(); //for TSC only
            String txtWindow = getString(R.string.route_window) + " " + timewindow;
            holder.mWindow.setText(txtWindow);
            // One flag hides the window but keeps its space (INVISIBLE); two others collapse it
            // (GONE). The GONE check runs second, so it wins when both apply.
            if (M4Flag.isTSC()) {
                holder.mWindow.setVisibility(View.INVISIBLE);
            }
            if (M4Flag.isOakHarborLineHaul() ||
                    M4Flag.isCVSRetail()) {
                holder.mWindow.setVisibility(View.GONE);
            }
            holder.mTime.setVisibility(View.GONE);

            // The hold flag appears, at 24sp, only for type-1 stops under isFlash that have one;
            // every other case hides it.
            if (M4Flag.isFlash()) {
                if (stop.stop.istoptype == 1) {
                    String holdFlag = stop.stop.getOrderFlagHLD();
                    if (holdFlag != null) {
                        holder.mOrderFlag.setText(holdFlag);
                        holder.mOrderFlag.setTextSize(24);
                        holder.mOrderFlag.setVisibility(View.VISIBLE);
                    } else {
                        holder.mOrderFlag.setVisibility(View.GONE);
                    }
                } else {
                    holder.mOrderFlag.setVisibility(View.GONE);
                }
            } else {
                holder.mOrderFlag.setVisibility(View.GONE);
            }
            switch (stop.stop.istoptype) {
                // Transit profiles show the vehicle label with field 34 and a confirmed or ETA
                // status. Other profiles use trip/trailer wording and a hooked or ETA status. When
                // status is RCT_ICODE_OK, the departure time follows the label.
                case 0:
                    holder.mItemsSummary.setVisibility(View.GONE);
                    if (M4Flag.isCoppel()) {
                        adjustCoppelLayout(holder, View.GONE);
                    }
                    if (M4Profile.isTransit()) {
                        String txtVehicle = null;
                        holder.mTicket.setVisibility(View.VISIBLE);
                        if (M4Flag.isFlash()) {
                            holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                            holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                        }
                        txtVehicle = VLabel.getLabel("stop", "trailer");
                        if (txtVehicle == null) {
                            txtVehicle = getString(R.string.route_vehicle);
                        }
                        holder.mTicket.setText(txtVehicle + " " + stop.stop.getStringData(34));
                        holder.mMultiTickets.setVisibility(View.INVISIBLE);
                        holder.mDelType.setVisibility(delTypeVis);
                        if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                            holder.mStatus.setText(getString(R.string.stop_status_confirmed) + " " + depart);
                        } else {
                            holder.mStatus.setText(getString(M4Flag.isTSC() ? R.string.tsc_stoptime : R.string.route_eta) + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                        }
                    } else {

                        // Each caption tries the isLW() resource first, then a configured VLabel,
                        // then the default resource, so a flag wording always wins over
                        // configuration.
                        String txtVehicle = null; // use LW wording.
                        if (M4Flag.isLW()) {
                            txtVehicle = getString(R.string.route_trip);
                        }
                        if (txtVehicle == null) {
                            txtVehicle = VLabel.getLabel("stop", "trailer");
                            if (txtVehicle == null) {
                                txtVehicle = getString(R.string.route_trailer);
                            }
                        }


                        String txtHooked = null; // use LW wording.
                        if (M4Flag.isLW()) {
                            txtHooked = getString(R.string.stop_status_hooked_lw);
                        }
                        if (txtHooked == null) {
                            txtHooked = VLabel.getLabel("cmd", "hooked");
                            if (txtHooked == null) {
                                txtHooked = getString(R.string.stop_status_hooked);
                            }
                        }
                        holder.mTicket.setVisibility(View.VISIBLE);
                        if (M4Flag.isFlash()) {
                            holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                            holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                        }
                        // Under one flag a second line shows the trailer's weight.
                        // calculateTrailerWeight sums it over every display stop that carries the
                        // same trailer value as this stop.
                        if (M4Flag.isOakHarborLineHaul()) {
                            String txtWeight = VLabel.getLabel("stop", "weight");
                            if (txtWeight == null) {
                                txtWeight = getString(R.string.route_weight);
                            }
                            String trailer = getInfo(34, stop);
                            String weight = calculateTrailerWeight(trailer);

                            holder.mTicket.setText(txtVehicle + " " + getInfo(34, stop) + "\n" + txtWeight + " " + weight);
                        } else {
                            holder.mTicket.setText(txtVehicle + " " + getInfo(34, stop));
                        }
                        holder.mMultiTickets.setVisibility(View.INVISIBLE);

                        holder.mDelType.setVisibility(delTypeVis);
                        if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                            holder.mStatus.setText(txtHooked + " " + depart);
                        } else {
                            holder.mStatus.setText(getString(R.string.route_eta) + " " + (eta));
                        }
                    }
                    break;

                // Status text by code: -2 shows an ETA (or a stop time under one flag), -1 shows
                // the arrival. Any other code shows departure details when a departure time
                // exists, the arrival when only that exists, and an ETA otherwise.
                case 1:
                    if (M4Flag.isAmazonLH() || M4Flag.isOakHarborLineHaul()) {
                        holder.mTicket.setText(getDisplayTicket(stop.stop) + "\n" + getString(R.string.route_trailer) + getInfo(34, stop));
                    } else {
                        holder.mTicket.setText(getDisplayTicket(stop.stop));
                    }
                    if (M4Flag.isFlash()) {
                        multiVis = View.INVISIBLE;
                    }
                    holder.mMultiTickets.setVisibility(multiVis);
                    // For isFlash single-ticket stops a trimmed delivery type is shown; blank
                    // values and multi-ticket stops leave the view hidden.
                    if (M4Flag.isFlash()) {
                        if (stop.stop.numTickets == 1) {
                            String delType = stop.stop.getDeliveryType(); //cannot do that for multi-tickets stop
                            if (delType != null && delType.trim().length() > 0) {
                                holder.mDelType.setText(delType.trim());
                                delTypeVis = View.VISIBLE;
                            } else {
                                delTypeVis = View.INVISIBLE;
                            }
                        } else {
                            delTypeVis = View.INVISIBLE;
                        }
                    }
                    holder.mDelType.setVisibility(delTypeVis);
                    if (M4Flag.isCoppel()) {
                        holder.mItemsSummary.setText(stop.stop.getItemsSummary());
                        adjustCoppelLayout(holder, View.VISIBLE);
                        holder.mItemsSummary.setVisibility(View.VISIBLE);
                    } else {
                        holder.mItemsSummary.setVisibility(View.GONE);
                    }

                    holder.mTicket.setVisibility(View.VISIBLE);
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                        holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                    }
                    switch (stop.stop.getStatus()) {
                        case -2: {
                            holder.mStatus.setText(getString(M4Flag.isTSC() ? R.string.tsc_dropofftime : R.string.route_eta) + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                        }
                        break;
                        case -1:
                            holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                            break;
                        default:
                            if (depart.length() > 0) {
                                displayStatusText(holder, stop.stop, arrive, depart);
                            } else if (arrive.length() > 0) {
                                holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                            } else {
                                // Under one flag the caption depends on whether a shuttle is
                                // configured; otherwise it is the ETA caption.
                                int txtId = M4Flag.isTSC()
                                        ? (TSCDefs.get().isShuttle() ? R.string.tsc_stoptime : R.string.tsc_dropofftime)
                                        : R.string.route_eta;
                                String txtETA = getString(txtId);
                                holder.mStatus.setText(txtETA + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                            }
                            break;
                    }
                    break;

                // Under isFlash the multi-ticket view is reused to show the delivery zone of a
                // single-ticket stop, instead of the multi-ticket marker.
                case 2:
                case 10:
                    if (M4Flag.isAmazonLH() || M4Flag.isOakHarborLineHaul()) {
                        holder.mTicket.setText(getDisplayTicket(stop.stop) + "\n" + getString(R.string.route_trailer) + getInfo(34, stop));
                    } else {
                        holder.mTicket.setText(getDisplayTicket(stop.stop));
                    }
                    if (M4Flag.isFlash()) {
                        if (stop.stop.numTickets == 1) {
                            String deliveryZone = stop.stop.getDeliveryZone(); //cannot do that for multi-tickets stop
                            if (deliveryZone != null && deliveryZone.trim().length() > 0) {
                                holder.mMultiTickets.setText(deliveryZone.trim());
                                multiVis = View.VISIBLE;
                            } else {
                                multiVis = View.INVISIBLE;
                            }
                        } else {
                            multiVis = View.INVISIBLE;
                        }
                    }
                    holder.mMultiTickets.setVisibility(multiVis);
                    if (M4Flag.isCoppel()) {
                        holder.mItemsSummary.setText(stop.stop.getItemsSummary());
                        adjustCoppelLayout(holder, View.VISIBLE);
                        holder.mItemsSummary.setVisibility(View.VISIBLE);
                    } else {
                        holder.mItemsSummary.setVisibility(View.GONE);
                    }
                    if (M4Flag.isFlash()) {
                        if (stop.stop.numTickets == 1) {
                            String delType = stop.stop.getDeliveryType(); //cannot do that for multi-tickets stop
                            if (delType != null && delType.trim().length() > 0) {
                                holder.mDelType.setText(delType.trim());
                                delTypeVis = View.VISIBLE;
                            } else {
                                delTypeVis = View.INVISIBLE;
                            }
                        } else {
                            delTypeVis = View.INVISIBLE;
                        }
                    }
                    holder.mDelType.setVisibility(delTypeVis);

                    holder.mTicket.setVisibility(View.VISIBLE);
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                        holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                    }
                    switch (stop.stop.getStatus()) {
                        case -2: {
                            holder.mStatus.setText(getString(M4Flag.isTSC() ? R.string.tsc_pickuptime : R.string.route_eta) + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                        }
                        break;
                        case -1: {
                            holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                        }
                        break;
                        default:
                            if (depart.length() > 0) {
                                // Under one flag a departed stop shows a pickup caption with its
                                // departure time, instead of the cancelled, rescheduled or
                                // arrived/departed text.
                                if (M4Flag.isPizzaHut()) {
                                    holder.mStatus.setText(getString(R.string.stop_status_pickup) + " " + depart);
                                } else {
                                    displayStatusText(holder, stop.stop, arrive, depart);
                                }
                            } else if (arrive.length() > 0) {
                                holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                            } else {
                                String txtPickup = getString(M4Flag.isTSC() ? R.string.tsc_pickuptime : R.string.route_eta);
                                holder.mStatus.setText(txtPickup + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                            }
                            break;
                    }
                    break;
                case 3://start,end T/C
                    holder.mItemsSummary.setVisibility(View.GONE);
                    if (M4Flag.isCoppel()) {
                        adjustCoppelLayout(holder, View.GONE);
                    }
                    holder.mTicket.setVisibility(View.GONE);
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.GONE);
                        holder.mMidRouteTypeColor2.setVisibility(View.GONE);
                    }
                    holder.mMultiTickets.setVisibility(View.INVISIBLE);
                    holder.mDelType.setVisibility(delTypeVis);

                    // With status RCT_ICODE_OK, transit profiles show only the departure, and
                    // other profiles show began (arrival) and ended (departure) on two lines.
                    // Status -1 shows began, and anything else an ETA.
                    if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                        if (M4Profile.isTransit()) {
                            holder.mStatus.setText(getString(R.string.stop_status_departed) + " " + depart);
                        } else {
                            holder.mTime.setVisibility(View.VISIBLE);
                            holder.mTime.setText(getString(R.string.stop_status_began) + " " + arrive);
                            holder.mStatus.setText(getString(R.string.stop_status_ended) + " " + depart);
                        }
                    } else {
                        if (stop.stop.getStatus() == -1) {
                            holder.mStatus.setText(getString(R.string.stop_status_began) + " " + arrive);
                        } else {
                            String txtETA = getString(M4Flag.isTSC() ? R.string.tsc_stoptime : R.string.route_eta);
                            holder.mStatus.setText(txtETA + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                        }
                    }
                    break;

                // Mirrors type 0, but a confirmed non-transit stop shows dropped wording, resolved
                // by the same flag, label, resource fallback.
                case 4:
                    holder.mItemsSummary.setVisibility(View.GONE);
                    if (M4Flag.isCoppel()) {
                        adjustCoppelLayout(holder, View.GONE);
                    }
                    if (M4Profile.isTransit()) {
                        String txtVehicle = VLabel.getLabel("stop", "trailer");
                        if (txtVehicle == null) {
                            txtVehicle = getString(R.string.route_vehicle);
                        }
                        holder.mTicket.setVisibility(View.VISIBLE);
                        if (M4Flag.isFlash()) {
                            holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                            holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                        }
                        holder.mTicket.setText(txtVehicle + " " + stop.stop.getStringData(34));
                        holder.mMultiTickets.setVisibility(View.INVISIBLE);
                        holder.mDelType.setVisibility(delTypeVis);
                        if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                            holder.mStatus.setText(getString(R.string.stop_status_confirmed) + " " + depart);
                        } else {
                            holder.mStatus.setText(getString(M4Flag.isTSC() ? R.string.tsc_stoptime : R.string.route_eta) + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                        }
                    } else {
                        String txtVehicle = null; // use LW wording.
                        if (M4Flag.isLW()) {
                            txtVehicle = getString(R.string.route_trip);
                        }
                        if (txtVehicle == null) {
                            txtVehicle = VLabel.getLabel("stop", "trailer");
                            if (txtVehicle == null) {
                                txtVehicle = getString(R.string.route_trailer);
                            }
                        }
                        holder.mTicket.setVisibility(View.VISIBLE);
                        if (M4Flag.isFlash()) {
                            holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                            holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                        }
                        if (M4Flag.isOakHarborLineHaul()) {
                            String txtWeight = VLabel.getLabel("stop", "weight");
                            if (txtWeight == null) {
                                txtWeight = getString(R.string.route_weight);
                            }
                            String trailer = getInfo(34, stop);
                            String weight = calculateTrailerWeight(trailer);

                            holder.mTicket.setText(txtVehicle + " " + getInfo(34, stop) + "\n" + txtWeight + " " + weight);
                        } else {
                            holder.mTicket.setText(txtVehicle + " " + getInfo(34, stop));
                        }
                        holder.mMultiTickets.setVisibility(View.INVISIBLE);
                        holder.mDelType.setVisibility(delTypeVis);

                        String txtDropped = null; // use LW wording.
                        if (M4Flag.isLW()) {
                            txtDropped = getString(R.string.stop_status_dropped_lw);
                        }
                        if (txtDropped == null) {
                            txtDropped = VLabel.getLabel("cmd", "dropped");
                            if (txtDropped == null) {
                                txtDropped = getString(R.string.stop_status_dropped);
                            }
                        }
                        if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                            holder.mStatus.setText(txtDropped + " " + depart);
                        } else {
                            holder.mStatus.setText(getString(R.string.route_eta) + " " + (eta));
                        }
                    }
                    break;

                // When StartFinishArrDept() is set and the stop is OK, a departure time gives
                // arrived and departed lines, and an arrival alone gives only the arrived line.
                // Without the flag, a configured "started" label or the default is shown with the
                // departure time.
                case 5:
                    holder.mItemsSummary.setVisibility(View.GONE);
                    if (M4Flag.isCoppel()) {
                        adjustCoppelLayout(holder, View.GONE);
                    }
                    holder.mTicket.setVisibility(View.GONE);
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.GONE);
                        holder.mMidRouteTypeColor2.setVisibility(View.GONE);
                    }
                    holder.mMultiTickets.setVisibility(View.INVISIBLE);
                    holder.mDelType.setVisibility(delTypeVis);

                    if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                        if (M4Flag.StartFinishArrDept()) {
                            if (depart != null && depart.length() > 0) {
                                holder.mTime.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                                holder.mTime.setVisibility(View.VISIBLE);
                                holder.mStatus.setText(getString(R.string.stop_status_departed) + " " + depart);
                            } else {
                                if (arrive != null && arrive.length() > 0) {
                                    holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                                }
                            }
                        } else {
                            String txtDepart = VLabel.getLabel("cmd", "started");
                            if (txtDepart == null) {
                                txtDepart = getString(R.string.stop_status_started);
                            }
                            holder.mStatus.setText(txtDepart + " " + depart);
                        }
                    } else {
                        String txtETA = getString(R.string.route_eta);
                        holder.mStatus.setText(txtETA + " " + eta);
                    }
                    break;

                // A finished stop shows a configured or default finished caption with its
                // departure time; any other status shows the ETA.
                case 6:
                    holder.mItemsSummary.setVisibility(View.GONE);
                    if (M4Flag.isCoppel()) {
                        adjustCoppelLayout(holder, View.GONE);
                    }
                    holder.mTicket.setVisibility(View.GONE);
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.GONE);
                        holder.mMidRouteTypeColor2.setVisibility(View.GONE);
                    }
                    holder.mMultiTickets.setVisibility(View.INVISIBLE);
                    holder.mDelType.setVisibility(delTypeVis);
                    if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                        String txtFinish = VLabel.getLabel("cmd", "finished");
                        if (txtFinish == null) {
                            txtFinish = getString(R.string.stop_status_finished);
                        }
                        holder.mStatus.setText(txtFinish + " " + depart);
                    } else {
                        String txtETA = getString(R.string.route_eta);
                        holder.mStatus.setText(txtETA + " " + (eta));
                    }
                    break;

                // Same status rules as type 1, without the flag-specific ticket and delivery-type
                // changes.
                case 7:
                case 8:
                    holder.mTicket.setText(getDisplayTicket(stop.stop));
                    holder.mMultiTickets.setVisibility(multiVis);
                    holder.mDelType.setVisibility(delTypeVis);
                    holder.mTicket.setVisibility(View.VISIBLE);
                    if (M4Flag.isCoppel()) {
                        holder.mItemsSummary.setText(stop.stop.getItemsSummary());
                        adjustCoppelLayout(holder, View.VISIBLE);
                        holder.mItemsSummary.setVisibility(View.VISIBLE);
                    } else {
                        holder.mItemsSummary.setVisibility(View.GONE);
                    }
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.VISIBLE);
                        holder.mMidRouteTypeColor2.setVisibility(View.VISIBLE);
                    }
                    switch (stop.stop.getStatus()) {
                        case -2: {
                            holder.mStatus.setText(getString(R.string.route_eta) + " " + eta);
                        }
                        break;
                        case -1:
                            holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                            break;

                        default:
                            if (depart.length() > 0) {
                                displayStatusText(holder, stop.stop, arrive, depart);
                            } else if (arrive.length() > 0) {
                                holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                            } else {
                                holder.mStatus.setText(getString(R.string.route_eta) + " " + eta);
                            }
                            break;
                    }
                    break;

                // An OK stop shows arrival and departure on two lines, status -1 shows the
                // arrival, and any other code shows the ETA or a stop time.
                case 9:
                    holder.mItemsSummary.setVisibility(View.GONE);
                    if (M4Flag.isCoppel()) {
                        adjustCoppelLayout(holder, View.GONE);
                    }
                    holder.mTicket.setVisibility(View.GONE);
                    if (M4Flag.isFlash()) {
                        holder.mMidRouteTypeColor1.setVisibility(View.GONE);
                        holder.mMidRouteTypeColor2.setVisibility(View.GONE);
                    }
                    holder.mMultiTickets.setVisibility(View.INVISIBLE);
                    holder.mDelType.setVisibility(delTypeVis);

                    if (stop.stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
                        holder.mTime.setVisibility(View.VISIBLE);
                        holder.mTime.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                        holder.mStatus.setText(getString(R.string.stop_status_departed) + " " + depart);
                    } else {
                        if (stop.stop.getStatus() != -1) {
                            String txtDepart = getString(M4Flag.isTSC() ? R.string.tsc_stoptime : R.string.route_eta);
                            holder.mStatus.setText(txtDepart + " " + (M4Flag.isTSC() ? tsc_stop_time : eta));
                        } else {
                            holder.mStatus.setText(getString(R.string.stop_status_arrived) + " " + arrive);
                        }
                    }
                    break;

                default:
                    break;
            }

            // The four indicator slots are filled in order from the list returned by
            // JRNExtraDataManager.showIndicators under its flag. A slot past the end of the list,
            // or with a non-positive icon, is hidden. With two icons, slots 1 and 2 show and slots
            // 3 and 4 collapse; without the flag all four collapse.
            TextView[] priority = {holder.mPriority1, holder.mPriority2, holder.mPriority3, holder.mPriority4};
            List<Integer> icons = null;
            if (M4Flag.isJoerns()) {
                icons = JRNExtraDataManager.showIndicators(stop.stop);
            }
            for (int i = 0; i < priority.length; i++) {
                TextView tv = priority[i];
                int icon = 0;
                if (icons != null) {
                    if (i < icons.size()) {
                        icon = icons.get(i);
                    }
                }
                tv.setVisibility(icon > 0 ? View.VISIBLE : View.GONE);
                if (icon > 0) {
                    tv.setBackgroundResource(icon);
                }
            }

            // Precedence: a positive priority shows its icon (hidden under isFlash), then secure
            // notes, then a changed order; both of the last two use the notes drawable.
            if (stop.stop.priority > 0) {
                if (M4Flag.isFlash()) {
                    holder.mPriority.setVisibility(View.GONE);
                } else {
                    holder.mPriority.setBackgroundResource(stop.getPriorityIcon(stop.stop.priority));
                    holder.mPriority.setVisibility(View.VISIBLE);
                }
            } else if (stop.stop.getSecureNotes() != null) {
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

            // An order-type icon of 0 hides the view.
            int orderTypeIcon = stop.getOrderTypeIcon(stop.stop.orderType);
            if (orderTypeIcon == 0) { // default icon
                holder.mOrder.setVisibility(View.GONE);
            } else {
                holder.mOrder.setBackgroundResource(stop.getOrderTypeIcon(stop.stop.orderType));
                holder.mOrder.setVisibility(View.VISIBLE);
            }

            String txtOrderType;
            // Types 4, 2 and 3 show a name only when showOrderType passes; otherwise control falls
            // through to default and the view is hidden. Under one flag, stop types 0 and 4 use
            // the trailer-wide order type from calculateTrailerDeliveryType instead of
            // getOrderType2.
            switch (stop.stop.orderType) {
                case 4:
                case 2:
                case 3:
                    if (M4Flag.showOrderType(stop.stop)) {
                        if (M4Flag.isOakHarborLineHaul() &&
                                (stop.stop.istoptype == 0 ||
                                        stop.stop.istoptype == 4)) {
                            String trailers = getInfo(34, stop);
                            String typeLetter = calculateTrailerDeliveryType(trailers);
                            txtOrderType = typeLetter;
                        } else {
                            txtOrderType = stop.stop.getOrderType2();
                        }
                        holder.mOrderName.setText(txtOrderType);
                        holder.mOrderName.setVisibility(View.VISIBLE);
                        break;
                    }
                    // continue...
                default:
                    holder.mOrderName.setVisibility(View.GONE);
            }

            // This block sets mDelType's final visibility for every row, replacing what the type
            // switch set. It shows the "OrderType" extra at 16sp only for single-ticket stops of
            // types 2 or 8 when the pickup flag is on, or 1, 7 or 10 when the delivery flag is on.
            // Everything else is GONE.
            String delOrder = stop.stop.getExtraData("OrderType", false);
            if (((stop.stop.istoptype == 2) ||
                    (stop.stop.istoptype == 8)) &&
                    (M4Flag.showPickupOrderType()) && (delOrder != null) && (stop.stop.numTickets <= 1)) {
                holder.mDelType.setTextSize(16);
                holder.mDelType.setVisibility(View.VISIBLE);
                holder.mDelType.setText(delOrder);
            } else if (((stop.stop.istoptype == 1) ||
                    (stop.stop.istoptype == 7) ||
                    (stop.stop.istoptype == 10)) &&
                    (M4Flag.showDeliveryOrderType()) && (delOrder != null) && (stop.stop.numTickets <= 1)) {
                    holder.mDelType.setTextSize(16);
                    holder.mDelType.setVisibility(View.VISIBLE);
                    holder.mDelType.setText(delOrder);
            } else {
                holder.mDelType.setVisibility(View.GONE);
            }

            holder.mReservation.setVisibility((stop.stop.isReservation()) ? View.VISIBLE : View.INVISIBLE);
            // The background is reset on every bind so a recycled row never keeps an older colour.
            row.setBackgroundResource(android.R.color.background_light);

            if (stop.stop.hasAttachment()) {
                holder.mRouteAttachment.setVisibility(View.VISIBLE);
                holder.mRouteAttachment.setBackgroundResource(R.drawable.img_attachment);
            } else {
                holder.mRouteAttachment.setVisibility(View.GONE);
            }

            // Only hook or pickup stops get a load icon, full before empty. All other stops, or
            // stops that are neither full nor empty, collapse the view.
            int loadType = 0;  //It can only be either Full or Empty
            if (stop.stop.isHook() || stop.stop.isPickup()) {
                if(stop.stop.isFullLoad()) {
                    loadType = R.drawable.img_full;
                } else if(stop.stop.isEmptyLoad()) {
                    loadType = R.drawable.img_empty;
                }
            }
            if (loadType == 0) {
                holder.mLoadType.setVisibility(View.GONE); //default out, set up load type.
            } else {
                holder.mLoadType.setVisibility(View.VISIBLE);
                holder.mLoadType.setBackgroundResource(loadType);
            }
            return (row);
        }
    }
    /**
     * True when the masked size bits of the screen layout equal SCREENLAYOUT_SIZE_LARGE. The row
     * text then uses 18sp instead of 14sp.
     */
    private synchronized boolean isLargeScreen() {
        Configuration config = getResources().getConfiguration();
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Starts from the stop's own type. For a multi-ticket stop, the first non-null child that is a
     * goto switches the result to 10; for example, a type-1 group containing a goto child returns
     * 10.
     */
    private synchronized int getDisplayIcon(final VStop vstop) {
        M4Stop top = vstop.get();
        int typeIcon = top.istoptype;
        if (vstop.isMultiTickets()) {
            List<M4Stop> children = vstop.listStops();
            if (children != null) {
                for (M4Stop stop : children) {
                    if (stop != null) {
                        if (stop.isGoto()) {
                            typeIcon = 10;
                            break;
                        }
                    }
                }
            }
        }
        return typeIcon;
    }

    /**
     * Checks only the children from getStops(), not the parent itself. A null child list returns
     * false. isORMD and isSQE below follow the same rule.
     */
    private synchronized boolean isHazmat(M4Stop top) {
        if (top.getStops() != null) {
            for (M4Stop stop : top.getStops()) {
                if (stop.isHazmat()) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized boolean isORMD(M4Stop top) {
        if (top.getStops() != null) {
            for (M4Stop stop : top.getStops()) {
                if (stop.isORMD()) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized boolean isSQE(M4Stop top) {
        if (top.getStops() != null) {
            for (M4Stop stop : top.getStops()) {
                if (stop.isSQE()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a multi-ticket stop whose parent has not arrived, returns the first child that has, so
     * the row can show an arrival time before the whole group arrives. With children [not arrived,
     * arrived 09:10] the second child is used. Otherwise the parent is returned.
     */
    private synchronized M4Stop getArrivedStop(final VStop vstop) {
        M4Stop top = vstop.get();
        if (vstop.isMultiTickets() && (top != null) && !top.hasArrived()) {
            final Vector<M4Stop> tickets = top.stops;
            if (tickets != null) {
                for (M4Stop stop : tickets) {
                    if ((stop != null) && stop.hasArrived()) {
                        top = stop;
                        break;
                    }
                }
            }
        }
        return (top);
    }

    /**
     * For a multi-ticket stop whose parent has departed, returns the first child that has arrived
     * but not departed; otherwise the parent. The row's departure text is read from the returned
     * stop.
     */
    private synchronized M4Stop getDepartedStop(final VStop vstop) {
        M4Stop top = vstop.get();
        if (vstop.isMultiTickets() && (top != null) && top.hasDeparted()) {
            final Vector<M4Stop> tickets = top.stops;
            if (tickets != null) {
                for (M4Stop stop : tickets) {
                    if ((stop != null) && stop.hasArrived() && !stop.hasDeparted()) {
                        top = stop;
                        break;
                    }
                }
            }
        }
        return (top);
    }

    /**
     * Scans every display stop and the first numTickets-1 children of multi-ticket stops for a
     * field 34 equal to trailer. The last match with an order type of at least two characters
     * wins. It returns "" when there is no match, and also when any exception is thrown (for
     * example a null trailer).
     */
    private synchronized String calculateTrailerDeliveryType(String trailer) {
        String deliveryType = "";
        try {
            // Get the current active stops
            if (VStop.vstops != null) {
                List<VStop> displayStops = VStop.getDisplayStops();
                if (displayStops != null) {
                    for (VStop vstop : displayStops) {
                        M4Stop stop = vstop.stop;
                        if ((trailer.equals(stop.getStringData(34)))) {
                            String sType = stop.getOneOrderType();
                            if (sType != null && !sType.equals("") && sType.length() >= 2) {
                                deliveryType = sType;
                            }
                        }
                        if (stop.numTickets > 1) {
                            for (int i = 0; i < vstop.stop.numTickets - 1; i++) {     // for each stop of series
                                M4Stop stop2 = stop.stops.elementAt(i);
                                if (trailer.equals(stop2.getStringData(34))) {
                                    String sType = stop2.getOneOrderType();
                                    if (sType != null && !sType.equals("") && sType.length() >= 2) {
                                        deliveryType = sType;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return deliveryType;
    }

    /**
     * Adds field 31 of each type-2 stop, and of the first numTickets-1 children, whose field 34
     * equals trailer; empty values add 0. A value that fails to parse ends the scan with the sum
     * so far. The result is truncated to an integer: "1200.5" and "300" give 1500.5, shown as
     * "1500".
     */
    private synchronized String calculateTrailerWeight(String trailer) {
        Float weightF = 0.0f;
        try {
            // Get the current active stops
            if (VStop.vstops != null) {
                List<VStop> displayStops = VStop.getDisplayStops();
                if (displayStops != null) {

                    for (VStop vstop : displayStops) {
                        String sWeight;
                        Float tWeight = 0.0f;
                        M4Stop stop = vstop.stop;
                        if (stop.istoptype == 2 &&
                                (trailer.equals(stop.getStringData(34)))) {
                            sWeight = stop.getStringData(31);
                            if (sWeight != null && !sWeight.equals("")) {
                                tWeight = Float.valueOf(sWeight);
                            }
                            weightF += tWeight;
                        }
                        if (stop.numTickets > 1) {
                            for (int i = 0; i < vstop.stop.numTickets - 1; i++) {     // for each stop of series
                                tWeight = 0.0f;
                                M4Stop stop2 = stop.stops.elementAt(i);
                                if (stop2.istoptype == 2 &&
                                        trailer.equals(stop2.getStringData(34))) {
                                    sWeight = stop2.getStringData(31);
                                    if (sWeight != null && !sWeight.equals("")) {
                                        tWeight = Float.valueOf(sWeight);
                                    }
                                    weightF += tWeight;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return String.format("%d", weightF.intValue());
    }

    /**
     * Re-anchors the bottoms of the type strip, order flag and status strip to TextView14 when the
     * items summary is shown, and to TextView12 when it is not. It uses mRouteTypeColor, which
     * exists only in the non-isFlash layout.
     */
    private synchronized void adjustCoppelLayout(final RowHolder holder, int visibility) {
        if(visibility == View.VISIBLE) {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.mRouteTypeColor.getLayoutParams();
            param.removeRule(RelativeLayout.ALIGN_BOTTOM);
            param.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TextView14);
            holder.mRouteTypeColor.setLayoutParams(param);
            RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) holder.mOrderFlag.getLayoutParams();
            param2.removeRule(RelativeLayout.ALIGN_BOTTOM);
            param2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TextView14);
            holder.mOrderFlag.setLayoutParams(param2);

            RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) holder.mRouteStatusColor.getLayoutParams();
            param3.removeRule(RelativeLayout.ALIGN_BOTTOM);
            param3.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TextView14);
            holder.mRouteStatusColor.setLayoutParams(param3);
        } else {
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.mRouteTypeColor.getLayoutParams();
            param.removeRule(RelativeLayout.ALIGN_BOTTOM);
            param.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TextView12);
            holder.mRouteTypeColor.setLayoutParams(param);
            RelativeLayout.LayoutParams param2 = (RelativeLayout.LayoutParams) holder.mOrderFlag.getLayoutParams();
            param2.removeRule(RelativeLayout.ALIGN_BOTTOM);
            param2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TextView12);
            holder.mOrderFlag.setLayoutParams(param2);

            RelativeLayout.LayoutParams param3 = (RelativeLayout.LayoutParams) holder.mRouteStatusColor.getLayoutParams();
            param3.removeRule(RelativeLayout.ALIGN_BOTTOM);
            param3.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.TextView12);
            holder.mRouteStatusColor.setLayoutParams(param3);
        }
    }

    /**
     * Request 19 maps scanned barcodes to tickets and reopens SelectTickets, with a null ticket
     * list when there is no data. Request 17 saves the returned file path and comments, then posts
     * media. Request 29 clears inDirection and shows a non-empty error report from the "Copilot"
     * extra in an alert.
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<String> barcodes;
        ArrayList<String> tickets = null;
        switch (requestCode) {
            case 19: {
                if (null != data) {
                    barcodes = data.getStringArrayListExtra("scancodes");
                    if (null != barcodes) {
                        tickets = VStop.curStop.stop.getTicketsByBarcodes(barcodes);
                    }
                }
                new SelectTickets(this, tickets, selectTicketCallback);
            }
            break;

            case 17: {
                if (null != data) { //result is ok
                    VMediaManger.saveMedia(
                            data.getStringExtra("filepath"),
                            data.getStringExtra("comments"));
                    VMediaManger.postMedia(null);
                }
            }
            break;
            case 29: {
                inDirection = false;
                if(data != null) {
                    String errReport = data.getStringExtra("Copilot");
                    if (errReport.length() > 0) {
                        (new AlertDialog.Builder(this))
                                .setTitle(R.string.directions_err_title)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(errReport)
                                .setNeutralButton(R.string.btn_ok, null)
                                .show();
                    }
                }
            }
            break;
        }
    }

    /**
     * Re-registers this instance in VStop, because another activity may have changed curActivity
     * and curRouteList. A pending split becomes a sort request. The adapter is sorted or refreshed
     * and scrolled to the top stop, and the grid is rebound so the directions icon state is
     * recomputed.
     */
    @Override
    public synchronized void onRestart() {
        super.onRestart();

        VStop.curActivity = RouteList.this;
        VStop.curRouteList = this;
        inDirection = false;
        if ((VStop.curStop != null) && splitStop) {
            toSortRouteList = true;
        }
        if (adp != null) {
            if(toSortRouteList) {
                sortRouteList(null);
            } else {
                adp.notifyDataSetChanged();
            }
            //scroll to the starting point
            int topIndex = VStop.topStop();
            ListView view = getListView();
            view.setSelectionFromTop(topIndex, 0);
        }

        grid.invalidateViews();
        // Under one flag the current stop is re-derived and trip alerts rechecked on every return
        // to the list.
        if (M4Flag.isTSC()) {
            VStop.initCurStop();
            VTripManager.get().checking();
        }

        // Recomputes the route strings with the same rule as onCreate, so directions reflect
        // arrivals recorded while another screen was open.
        try {
            // Get arraylist of stops
            List<VStop> displayStops = VStop.getDisplayStops();
            if (displayStops != null) {
                originAddr = "";
                destAddr = displayStops.get(displayStops.size() - 1).stop.formatAddressForWaypoint();
                waypoints = "";
                for (int i = 0; i < displayStops.size() - 1; i++) {
                    if (displayStops.get(i).stop.hasArrived() && displayStops.get(i + 1).stop.hasArrived()) {
                        //do nothing
                    } else {
                        if (originAddr.equals("")) {
                            originAddr = displayStops.get(i).stop.formatAddressForWaypoint();
                        } else {
                            waypoints = waypoints.concat(displayStops.get(i).stop.formatAddressForWaypoint() + "|");
                        }
                    }
                }
                //remove trailing "|"
                if(waypoints.length() > 1 && waypoints.contains("|")) {
                    waypoints = waypoints.substring(0, waypoints.length() - 1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Refills the adapter's copy from VStop.getDisplayStops(), then notifies and scrolls to the
     * top stop. Without an adapter, only the icon grid is rebound. sortRouteList calls this as its
     * last step.
     */
    public synchronized void redisplay() {
        if (adp != null) {
            adp.clear();
            List<VStop> displayStops = VStop.getDisplayStops();
            if (displayStops != null) {
                for (VStop v : displayStops) {
                    adp.add(v);
                }
            }
        }

        if (adp != null) {
            adp.notifyDataSetChanged();
            //scroll to the starting point
            int topIndex = VStop.topStop();
            ListView view = getListView();
            view.setSelectionFromTop(topIndex, 0);
        }

        if (grid != null) {
            grid.invalidateViews();
        }
    }

    /**
     * Runs after the passenger dialog: stores the current time in field 39 of the current stop,
     * sends a departure and clears the active stop. The list is then sorted or refreshed and
     * scrolled.
     */
    private Handler passengerCB = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Date depart = VStop.curStop.stop.getCurTime();
            VStop.curStop.stop.setTime(39, depart);
            MobilSend.Depart(VStop.curStop.stop);
            VStop.activeStop = null;
            if (adp != null) {
                if(toSortRouteList) {
                    sortRouteList(null);
                } else {
                    adp.notifyDataSetChanged();
                }
                //scroll to the starting point
                int topIndex = VStop.topStop();
                ListView view = getListView();
                view.setSelectionFromTop(topIndex, 0);
            }
        }
    };

    /**
     * Sorts the shared VStop.vstops in place by their natural order, then folds neighbours that
     * form one multi-ticket stop. updstops is not read. Any exception is printed and leaves the
     * list in whatever state it reached.
     */
    public synchronized void sortRouteList(Vector<M4Stop> updstops) {
        try {
            // The flag is cleared before any work, so a failure below does not trigger another
            // sort on the next restart.
            toSortRouteList = false;
            // Recorded before sorting so popAlertETA can tell whether the sort changed the top
            // stop.
            prevTopStop = VStop.getTopStop();
            if (adp != null) {
                if ((VStop.vstops != null) && (VStop.vstops.size() > 1)) {
                    Collections.sort(VStop.vstops);
                }
                // The loop walks a snapshot because VStop.remove changes the shared list; indices
                // into the copy stay valid while stops are removed.
                final Vector<VStop> currentStops = new Vector<VStop>();
                currentStops.addAll(VStop.vstops);
                int size = currentStops.size();
                VStop top = (size > 0) ? currentStops.get(0) : null;

                //merge adjacent stops that belong to one multi-ticket stop
                for (int i = 1; i < size; i++) {
                    // Only neighbours that the sort has placed next to each other can merge. The
                    // later stop is folded into the earlier surviving stop and removed from VStop,
                    // so a run of matching stops all fold into the first stop of the run.
                    final VStop other = currentStops.get(i);
                    if (M4Stop.isMultiTicket(top.stop, other.stop)) {
                        top.stop.mergeStop(other.stop);
                        VStop.remove(other);
                    } else {
                        top = other;
                    }
                }
                // VStop is refreshed after all merges, and redisplay then rebuilds the adapter
                // from the new display stops.
                VStop.refresh();
                redisplay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an earlier sortRouteList call to set prevTopStop, and returns when that, updstops or
     * the new top is null. When the top stop is a different object and stop-ETA alerts are on, it
     * shows an update alert for the new top stop while an activity is registered. Under isFlash it
     * also posts a sticky DownloadNewRoute event.
     */
    public synchronized void popAlertETA(Vector<M4Stop> updstops) {

        VStop newTopStop = VStop.getTopStop();
        if (updstops == null || prevTopStop == null || newTopStop == null) {
            return;
        }
        if (prevTopStop != newTopStop) {
            if(M4Flag.alertStopETA()) {//Config to pop stop info
                Vector<M4Stop> ntickets = new Vector<>();
                ntickets.add(newTopStop.stop);
                if (VStop.curActivity != null) {
                    if (M4Flag.isFlash()) {
                        EventBus.getDefault().postSticky(new Events.DownloadNewRoute());
                    }
                    new AlertStopUpdate(VStop.curRouteList, 1, ntickets);
                }
            }
        }
    }

    /**
     * Status RCT_ICODE_CN shows cancelled, and RCT_ICODE_RS or RCT_ICODE_R3 show rescheduled, each
     * with the departure time. Any other status shows arrival in mTime and departure in mStatus.
     */
    private synchronized void displayStatusText(RowHolder holder, M4Stop stop, String arrive, String depart) {
        if (stop.getStatus() == M4RetCode.RCT_ICODE_CN) {
            holder.mStatus.setText(getString(R.string.stop_status_cancelled) + " " + depart);
        } else if ((stop.getStatus() == M4RetCode.RCT_ICODE_RS)
                || (stop.getStatus() == M4RetCode.RCT_ICODE_R3)) {
            holder.mStatus.setText(getString(R.string.stop_status_rescheduled) + " " + depart);
        } else {
            holder.mTime.setText(getString(R.string.stop_status_arrived) + " " + arrive);
            holder.mTime.setVisibility(View.VISIBLE);
            holder.mStatus.setText(getString(R.string.stop_status_departed) + " " + depart);
        }
    }

    /**
     * Returns the requested field's text. Under one flag, fieldid is ignored and a multi-line
     * block is built instead from display trailers, seal, VRID and dock location; missing extras
     * show as empty.
     */
    private synchronized String getInfo(int fieldid, VStop vstop) {
        String info = vstop.stop.getStringData(fieldid);
        M4Stop top = vstop.stop;
        if (M4Flag.isAmazonLH()) {
            String trailers = AmazonTrailers.get().getDisplayTrailers(vstop);
            String seal = top.getExtraData("SealNumber", false);
            String loc = top.getExtraData("TrailerLocation", false);
            String vrid = top.getExtraData("VRID", false);
            if (vrid == null) vrid = "";
            if (seal == null) seal = "";
            if (loc == null) loc = "";
            info = new StringBuffer().append(" " + trailers).append("\nSeal: " + seal).append("\n" + getString(R.string.stop_vrid) + ": " + vrid).append
                    ("\nDock/Loc: " + loc).toString();
        }
        return (info);
    }

    /**
     * Does nothing without a destination. When the navigation app is present and the destination
     * has a valid position, it sends a configuration URI and then a destination URI built from the
     * DestinationManager address parts. Otherwise it opens a Google Maps navigation or directions
     * intent.
     */
    private synchronized void doDirections(ImageIconModel iconModel) {
        M4Stop destination = DestinationManager.getDestination();
        if (destination != null) {
            boolean valid = DestinationManager.getLatLon(destination);
            if (Directions.isCopilotAvailable(this) && valid) {
                inDirection = true;
                Uri uri = Uri.parse("copilot://options?type=CONFIG&BackButtonPromptsToMinimize=0&BackgroundNavAlwaysOn=1");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                uri = Uri.parse(String.format("copilot://mydestination?type=LOCATION&action=GOTO&address=%s %s&city=%s&state=%s&zip=%s\n",
                        DestinationManager.houseNumber, DestinationManager.street, DestinationManager.city, DestinationManager.state, DestinationManager.zipcode));
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                inDirection = true;
                // Latitude comes from field 36 and longitude from "-" plus field 37, so "122.5"
                // becomes "-122.5". When getLatLon() returns exactly two floats, those replace
                // both values.
                if (M4Flag.useLatLon()) {
                    String lat = destination.getStringData(36);
                    String lon = "-" + destination.getStringData(37);
                    float[] latlon = destination.getLatLon();
                    if (latlon != null) {
                        if (latlon.length == 2) { //these may not exist
                            lat = String.format("%f", latlon[0]);
                            lon = String.format("%f", latlon[1]);
                        }
                    }

                    //use "." as decimal separator
                    if (lat.contains(",")) {
                        lat = lat.replace(",", ".");
                    }

                    if (lon.contains(",")) {
                        lon = lon.replace(",", ".");
                    }

                    if (M4Flag.isCoppel()) {
                        Uri intentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon)));
                    }
                } else {
                    // Under one flag the address parts are joined with "+" and sent to the Google
                    // Maps app as a navigation query.
                    if (M4Flag.isCoppel()) {
                        String query = "google.navigation:q=" + DestinationManager.houseNumber + "+" + DestinationManager.street + "+" + DestinationManager.city
                                + "+" + DestinationManager.state + "+" + DestinationManager.zipcode; //use "+" to separate the address
                        Uri intentUri = Uri.parse(query);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                    } else {
                        try {
                            String streetTmp = DestinationManager.street;
                            if (streetTmp.contains("#")) {
                                String[] streetTmpArry = streetTmp.split("#");
                                streetTmp = streetTmpArry[0]; //only street address is needed
                            }
                        } catch (Exception e) {
                        }
                        // The directions URL uses destAddr and the "|"-joined waypoints built in
                        // onCreate or onRestart. The Google Maps app is tried first, then any app
                        // that handles the URL, and failures of both are swallowed.
                        Uri intentUri = Uri.parse(String.format("https://www.google.com/maps/dir/?api=1&destination=%s&waypoints=%s&travelmode=driving", destAddr, waypoints));
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        try {
                            startActivity(mapIntent);
                        } catch (Exception e) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
                            } catch (Exception ee) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the ticket line of a row. Under one flag a field-7 value of exactly two comma parts,
     * such as "111,222", adds "Replaces: 222" on a second line. Another flag shows the scan code
     * instead of the ticket.
     */
    private synchronized String getDisplayTicket(M4Stop stop) {
        String ticket = null;
        if (stop != null) {
            ticket = stop.ticket;
            String replaceTicket = null;
            if (M4Flag.isAmazonLH()) {
                String replaces = stop.getStringData(7);
                if (replaces != null) {
                    if (replaces.contains(",")) {
                        String[] ss = replaces.split(",");
                        if (ss != null && ss.length == 2) {
                            replaceTicket = ss[1];
                        }
                    }
                }
            }

            if (M4Flag.isCardinalHealth()) {
                ticket = stop.getScanCode();
            }

            // isFlash rows show route_multi with the count for several tickets, and leave single
            // tickets bare. Other rows use the captions from onCreate: "Order: 123" for one
            // ticket, or the plural caption plus " (3)" for three.
            if (M4Flag.isFlash()) {
                if (stop.numTickets > 1) {
                    String txtMulti = getString(R.string.route_multi);
                    ticket = txtMulti + " (" + stop.numTickets + ")";
                }
            } else {
                if (stop.numTickets > 1) {
                    ticket = ticketLabels + " (" + stop.numTickets + ")";
                } else {
                    ticket = ticketLabel + " " + ticket;
                }
            }
            if (replaceTicket != null && replaceTicket.length() > 0) {
                ticket = ticket + "\nReplaces: " + replaceTicket;
            }
        }
        return (ticket);
    }

    /**
     * Builds a text dump of the scan-object report, every ticket of every stop with its items, and
     * the route extra data, then shows it in a dialog when non-empty. Each ticket gives a first
     * line of ticket and signature flag, then reference, type initial, barcode and ticket count,
     * then arrival/departure markers, status code, schedule letter and signer.
     */
    private synchronized void dbgRouteList() {
        if (VStop.vstops != null) {
            StringBuffer sb = new StringBuffer();
            String ssreport = CssScanObjectManager.dump();
            if (ssreport != null) {
                sb.append(ssreport + "\n");
            }
            for (VStop vstop : VStop.vstops) {
                List<M4Stop> stops = vstop.listStops();
                if (stops != null) {
                    for (M4Stop stop : stops) {
                        String ticket = stop.ticket;
                        String ref = stop.getStringData(3);
                        String barcode = stop.serialno;
                        int tickets = stop.numTickets;
                        int errcode = stop.getStatus();
                        String schedule = stop.hasNoOrder() ? "H" : "S";
                        String type = stop.getStringData(23);
                        // Only the first character of the type is kept, and an empty type stays
                        // empty.
                        type = (type.length() > 0) ? type.substring(0,1) : type;
                        String arrived = stop.tArrive > 0 ? "A" : "*";
                        String departed = stop.tDepart > 0 ? "D" : "*";
                        String requiredSig = null;
                        if (M4Flag.isFlash()) {
                            requiredSig = stop.getExtraData("SigRequired", false);
                        }
                        if (requiredSig == null) {
                            requiredSig = "-";
                        }
                        int pu_stop = 0;
                        String signer = stop.getSigner();
                        if (stop.isPickup() || stop.isSpecialStop()) {
                            pu_stop = 1;
                        }
                        // A blank signer shows "" for pickup or special stops and "###" for other
                        // stops. A real signer is cut to its last four characters, so "JSMITH"
                        // shows as "MITH".
                        if (signer == null || signer.trim().length() == 0) {
                            if (pu_stop != 0) {
                                signer = "";
                            } else {
                                signer = "###";
                            }
                        } else {
                            //real signer, show only the last 4 characters of input
                            if (signer.length() >= 4) {
                                signer = signer.substring(signer.length() - 4);
                            }
                        }
                        sb.append(String.format("%s %s\n%s T=%s %s %d\n\t%s %s %d %s %s\n", ticket, requiredSig, ref,
                                type, barcode, tickets, arrived, departed, errcode, schedule, signer));
                        sb.append(dbgItem(stop) + "\n");

                    }
                }
            }
            String extra = dbgExtraData();
            if (extra != null) {
                sb.append(extra);
            }

            if (sb.length() > 0) {
                new AlertDialog.Builder(
                        RouteList.this).setTitle("RouteList").setMessage(sb.toString()).show();
            }
        }
    }

    /**
     * Lists each route extra-data entry as "key=value" under a heading, with null values shown as
     * empty. It returns null when there is no extra data or no map.
     */
    private synchronized String dbgExtraData() {
        String extraString = null;
        M4ExtraData extra = M4ExtraData.getExtraData("ROUTE_");
        if (extra != null) {
            Map<String, String> maps = extra.data;
            if (maps != null) {
                StringBuffer sDbg = new StringBuffer("Route Extra Data:");
                for (String key : maps.keySet()) {
                    String value = maps.get(key);
                    if (value == null) {
                        value = "";
                    }
                    sDbg.append(String.format("\n%s=%s", key, value));
                }
                extraString = sDbg.toString();
            }
        }
        return (extraString);
    }

    /**
     * Lists a stop's items as "lineno rc=status:scancode", with "none" for a missing scan code.
     * The text always starts with "Items---", and " None" is appended when there are no items; one
     * item gives "Items---\n1 rc=0:none".
     */
    private synchronized String dbgItem(M4Stop stop) {
        StringBuffer sb = new StringBuffer();
        List items = stop.getItems();
        if (items != null) {
            for (M4Item item : (List<M4Item>) items) {
                int status = item.getStatus();
                String scancode = item.getScancode();
                if (scancode == null) {
                    scancode = "none";
                }
                sb.append("\n" + item.lineno + " rc=" + status + ":" + scancode);
            }
        }
        if (sb.length() > 0) {
            sb.insert(0, "Items---");
        } else {
            sb.insert(0, "Items---");
            sb.append(" None");
        }
        return (sb.toString());
    }

}
