/*
 * Runs the app's main menu: a two-column grid of command icons whose set depends on profile flags,
 * and whose label, icon and enabled state are recomputed in the adapter's getView from static
 * state in VStop, M4Profile and M4Flag every time the grid redraws. onCreate registers six
 * Handlers with MobilReceive. They react to download completion, new messages, stop updates, item
 * removals, uncompleted stops and aborts by alerting the user and refreshing whichever screen
 * VStop.curActivity points to. Event start and stop toggle the static eventState, and the
 * overridden finish() only closes the screen after logout, forceExit or abort have set
 * isOkToFinish. InfoModel fills the route summary panel from VStop's display stops.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.comm.MobilReceive;
import com.zallevio.comm.MobilSend;
import com.zallevio.db.ItemManager;
import com.zallevio.db.StopManager;
import com.zallevio.model.M4CanMsg;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MainActivity extends Activity
{
  /**
   * Read by the overridden finish(). While false, finish() calls do nothing, so the back key and
   * any other finish request leave this screen open. Only the logout callback and forceExit set it
   * to true.
   */
  private boolean isOkToFinish = false;
  /**
   * When true, tapping the messages cell first runs doDump.
   */
  private boolean DUMP_ROUTE = false;
  // 1 = event not started, 0 = event in progress
  private static int eventState = 1;
  /**
   * Holds the profile value "EVT" as last read while the event cell was drawn in getView. doEvent
   * passes it to MobilSend.Event.
   */
  private String eventID;
  /**
   * The adapter is set in onCreate. invalidateViews re-runs getView, so calling it is how cell
   * state gets refreshed.
   */
  private GridView grid;
  /**
   * isOKStartRoute sets this to "R" or "X" each time it runs, which includes every redraw of the
   * route and forms cells. A tap on the forms cell passes the last value to SelectForm.
   */
  private String formType = "R";
  /**
   * The instance from the most recent doScanRoute. onActivityResult hands request code 49 results
   * to it.
   */
  private ScanRoute scanRoute;
  /**
   * Only checked here for null. On a server error, non-null turns the download-route slot into
   * scan-route. Without a server error, non-null disables that slot.
   */
  public static Offline offlineProcess = null;
  
  private Handler downloadComplete = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
       // A message with no obj still produces the dialog, with an empty text.
       String message = "";
       if (msg.obj != null)
           message = (String)msg.obj;
       new AlertDownloadComplete(message);
    }
  };

  /**
   * Only arg1 equal to 1 acts; any other value leaves the menu open.
   */
  private Handler logoutCallback = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
       if (msg.arg1 == 1)
       {
           // Login is started first, and isOkToFinish is set before finish() so the gated finish
           // is not ignored.
           startActivity(new Intent(MainActivity.this, Login.class));
           isOkToFinish = true;
           // An event still in progress (eventState 0) goes through doEvent, which sends the
           // current state and flips it back to 1 before the screen closes.
           if (M4Profile.hasEvent() && MainActivity.eventState == 0)
               doEvent();
           finish();
       }
    }
  };

  private Handler newMessageCallback = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
       // The raw string is stored through VMessage.add. When that returns a message, its string
       // data at index 1 is sent back as the delivery acknowledgement.
       String data = (String)msg.obj;
       VMessage vmsg = VMessage.add(data);
       if (vmsg != null)
       {
          String msgNo = vmsg.message.getStringData(1);
          MobilSend.ackNewMsgDelivery(msgNo);
       }

       // The alert is shown on whatever screen is current, not necessarily this one.
       if (VStop.curActivity != null)
           new AlertNewMessage(VStop.curActivity, vmsg);
    }
  };

  private Handler updateStopCallback = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
       // arg1 selects the kind of update. Code 0 raises an alert only when alertStopNew is set,
       // and code 3 only when alertStopCancel is set. obj, when present, is the vector of affected
       // stops.
       int update = msg.arg1;
       Vector<M4Stop> stops = null;
       if (msg.obj != null)
           stops = (Vector<M4Stop>)msg.obj;

       RouteList.toSortRouteList = true;
       if (stops != null && VStop.curActivity != null)
       {
           if ((update == 0 && M4Flag.alertStopNew())
               || (update == 3 && M4Flag.alertStopCancel()))
               new AlertStopUpdate(VStop.curActivity, update, stops);
       }
       // With a registered route list, it re-sorts using the updated stops. Otherwise
       // VStop.InitRoute is called instead.
       if (VStop.curRouteList != null)
           VStop.curRouteList.sortRouteList(stops);
       else
           VStop.InitRoute();

       if (VStop.curActivity != null)
       {
          // After the route data changes, the screen in front is refreshed according to its type.
          // This menu redraws its grid and summary panel.
          if (VStop.curActivity instanceof MainActivity)
          {
              grid.invalidateViews();
              showRouteInfo();
          }
          else if (VStop.curActivity instanceof RouteList)
          {
             RouteList routelist = (RouteList)VStop.curActivity;
          }
          else if (VStop.curActivity instanceof ScanOn)
          {
             ScanOn scanOn = (ScanOn)VStop.curActivity;
             scanOn.initObjects();
          }
          else if (VStop.curActivity instanceof StopDetail && VStop.curStop != null)
          {
             StopDetail stopdetail = (StopDetail)VStop.curActivity;
             stopdetail.showStopDetail();
          }
          else if (VStop.curActivity instanceof MultiTickets && VStop.curStop != null)
          {
             // Before redisplaying, checkMultiTickets may split the current stop's tickets and
             // move VStop.curStop. The multi-ticket and item-edit screens then show the adjusted
             // stop.
             checkMultiTickets(stops);
             MultiTickets multi = (MultiTickets)VStop.curActivity;
             multi.displayView();
          }
          else if (VStop.curActivity instanceof ItemEditList && VStop.curStop != null)
          {
             checkMultiTickets(stops);
             ItemEditList itemEditList = (ItemEditList)VStop.curActivity;
             itemEditList.initItems();
          }
          else if (VStop.curActivity instanceof ActionList && update == 3 && !M4Flag.alertStopCancel())
          {
              checkToCancelAction(stops);
          }
       }       
    }
  };

  private Handler removeItemCallback = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
      // The message contents are ignored. Only the current screen's type decides whether the scan
      // item list or the route list is redrawn.
      if (VStop.curActivity != null)
      {
          if (VStop.curActivity instanceof ScanItemListFlash)
          {
             ScanItemListFlash scanItemList = (ScanItemListFlash)VStop.curActivity;
             if (scanItemList != null)
                 scanItemList.initDisplay();
          }
          else if (VStop.curActivity instanceof RouteList)
          {
             RouteList routelist = (RouteList)VStop.curActivity;
             routelist.redisplay();
          }
      }       
    }
  };

  private Handler uncompleteStopCallback = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
       Vector<M4Stop> stops = null;
       int update = msg.arg1;
       if (msg.obj != null)
           stops = (Vector<M4Stop>)msg.obj;
       if (stops != null && VStop.curActivity != null)
       {
          // An alert is raised only when alertStopNew is set. It uses the update code taken from
          // arg1.
          if (M4Flag.alertStopNew())
              new AlertStopUpdate(VStop.curActivity, update, stops);
       }
       RouteList.toSortRouteList = true;
       // Clearing the active stop makes InfoModel.init fall back to the first display stop as the
       // next stop.
       VStop.activeStop = null;
       if (VStop.curRouteList != null)
           VStop.curRouteList.sortRouteList(null);
       // instanceof is false for null, so the separate null check changes nothing.
       if (VStop.curActivity != null && VStop.curActivity instanceof ActionList)
       {
          ActionList actionlist = (ActionList)VStop.curActivity;
          actionlist.redisplay();
       }
    }
  };

  private Handler generalCallback = new Handler()
  {
    public synchronized void handleMessage(Message msg)
    {
      // Only option 1 is handled. Any other value is ignored.
      int option = msg.arg1;
      switch (option)
      {
        case 1: abort();   // system abort
                break;
      }
    }
  };

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mainactivity);
    // Registers this menu as the screen the Handlers refresh. Other screens replace it, which is
    // why onRestart sets it again.
    VStop.curActivity = this;
    // A profile without "CLI" data forces an exit. forceExit only requests finish(), so the rest
    // of onCreate still runs and builds the grid.
    if (M4Profile.getData("CLI") == null)
        VApplication.toEndApplication = true;
    if (VApplication.toEndApplication)
        forceExit();
    // These Handlers were created with this activity on the main thread, so messages posted to
    // them from MobilReceive's threads are handled on the UI thread.
    MobilReceive.setDownloadCallback(downloadComplete);
    MobilReceive.setNewMessageCallback(newMessageCallback);
    MobilReceive.setUpdateStopCallback(updateStopCallback);
    MobilReceive.setRemoveItemCallback(removeItemCallback);
    MobilReceive.setUncompleteStopCallback(uncompleteStopCallback);
    MobilReceive.setGeneralCallback(generalCallback);

    // Four parallel arrays: the same index gives one cell's id, label, icon and command class.
    int[] iconIds;
    String[] iconNames;
    int[] icons;
    Class[] iconCmds;
    // When profile "FLG" bit 8 is set, self dispatch (id 35) is added as an eighth entry and forms
    // (id 25) moves to the end. Otherwise seven entries are built.
    if (M4Profile.isSet("FLG", 8))
    {
        iconIds = new int[] { 30,
                              28,
                              31,
                              36,
                              35,
                              48,
                              32,
                              25};

        iconNames = new String[] { getString(R.string.act_chooseroute),
                                   getString(R.string.act_messages),
                                   getString(R.string.act_route),
                                   getString(R.string.act_trailers),
                                   getString(R.string.act_selfdispatch),
                                   getString(R.string.act_event),
                                   getString(R.string.act_logout),
                                   getString(R.string.act_forms)};

        icons = new int[] { R.drawable.m4downloadroute,
                            R.drawable.m4mail,
                            R.drawable.m4route,
                            R.drawable.m4addtrailer,
                            R.drawable.m4selfdispatch,
                            R.drawable.m4startevent,
                            R.drawable.m4logout,
                            R.drawable.m4form};

        iconCmds = new Class[] { DownloadRoute.class,
                                 SelectMessages.class,
                                 RouteList.class,
                                 SwitchTrailer.class,
                                 SelfDispatch.class,
                                 MainActivity.class,
                                 Logout.class,
                                 SelectForm.class}; 
    }
    else
    {
        iconIds = new int[] { 30,
                              28,
                              31,
                              36,
                              25,
                              48,
                              32};

        iconNames = new String[] { getString(R.string.act_chooseroute),
                                   getString(R.string.act_messages),
                                   getString(R.string.act_route),
                                   getString(R.string.act_trailers),
                                   getString(R.string.act_forms),
                                   getString(R.string.act_event),
                                   getString(R.string.act_logout)};

        icons = new int[] { R.drawable.m4downloadroute,
                            R.drawable.m4mail,
                            R.drawable.m4route,
                            R.drawable.m4addtrailer,
                            R.drawable.m4form,
                            R.drawable.m4startevent,
                            R.drawable.m4logout};

        iconCmds = new Class[] { DownloadRoute.class,
                                 SelectMessages.class,
                                 RouteList.class,
                                 SwitchTrailer.class,
                                 SelectForm.class,
                                 MainActivity.class,
                                 Logout.class}; 
    }

    grid = (GridView) findViewById(R.id.GridView01);
    ArrayList<ImageIconModel> models = new ArrayList<ImageIconModel>();
    // Each entry is adjusted, disabled or dropped before becoming a model. The checks below may
    // overwrite array slots, so the model takes the replaced values.
    for (int ii = 0; ii < iconNames.length; ii++)
    {
        boolean toEnable = true;
        boolean toAdd = true;
        if (iconIds[ii] == 30)   // download route
        {
            // On a server error, the download slot is disabled unless an offline process exists.
            // In that case it becomes the scan-route cell, id 49.
            if (VApplication.isServerError())
            {
                if (MainActivity.offlineProcess == null)
                    toEnable = false;
                else
                {
                    iconIds[ii] = 49;
                    iconNames[ii] = getString(R.string.act_scanroute);
                    icons[ii] = R.drawable.m4barcode;
                    iconCmds[ii] = MainActivity.class;
                }
            }
            else
            {
                // Without a server error, a running offline process disables downloading. Couriers
                // get the event cell (id 48) in this slot instead.
                if (MainActivity.offlineProcess != null)
                    toEnable = false;
                if (M4Profile.isCourier())
                {
                    iconIds[ii] = 48;
                    iconNames[ii] = getString(R.string.act_event);
                    icons[ii] = R.drawable.m4startevent;
                    iconCmds[ii] = MainActivity.class;
                }
            }
        }
        else if (iconIds[ii] == 35)   // self dispatch
        {
            String curRoute = M4Profile.getData("CRT");
            // Self dispatch starts disabled while the profile value "CRT" is empty.
            if (curRoute.length() == 0)
                toEnable = false;
        }
        else if (iconIds[ii] == 25)   // forms
        {
            if (SelectForm.getFormCount("R") == 0)
                toEnable = false;
        }
        else if (iconIds[ii] == 36)   // trailers
        {
            // Trailers are omitted entirely unless isOKAddSwitchTrailer is true. When shown, the
            // cell is enabled if either adding or switching a trailer is allowed.
            if (M4Flag.isOKAddSwitchTrailer())
            {
                if (!VHookDrop.okAddTrailer() && !VHookDrop.okSwitchTrailer())
                    toEnable = false;
                else
                    toEnable = true;
            }
            else
                toAdd = false;
        }
        else if (iconIds[ii] == 48)   // event
        {
            if (!M4Profile.hasEvent())
                toAdd = false;
        }
        // Entries with toAdd false are left out of the grid, not shown greyed.
        if (toAdd)
            models.add(new ImageIconModel(iconIds[ii], iconNames[ii], icons[ii], iconCmds[ii], toEnable));
    }
    // The unplanned pickup cell (id 42) is always appended last. getView sets its enabled state
    // from VStop.hasUnplannedPickups.
    if (M4Flag.UnplannedPickup())
        models.add(new ImageIconModel(42, getString(R.string.act_unplannedpickup),
                                           R.drawable.m4unplanpu, UnplannedPickup.class));

    grid.setNumColumns(2);
    grid.setAdapter(new ImageIconAdapter(this, models)
    {
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            ImageIconHolder tag;
            // A new cell gets one click listener that reads the position from the icon's tag. A
            // recycled cell only updates that tag. For example, a view first built for position 0
            // and reused for position 3 gets tag 3, so a tap resolves cell 3.
            if (convertView == null)
            {
                rowView = getLayoutInflater().inflate(R.layout.activity_cell, parent, false);
                tag = new ImageIconHolder(rowView);
                rowView.setTag(tag);
                tag.mIcon.setTag(new Integer(position));
                tag.mIcon.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                       int pos = ((Integer)v.getTag()).intValue();
                       ImageIconModel model = getItem(pos);
                       // Android does not deliver clicks to disabled views, so a tap reaches this
                       // code only for enabled cells. Dispatch is on model.id, not on the command
                       // class.
                       if (model.cmd != null)
                       {
                           switch (model.id)
                           {
                           case 42:   // unplanned pickup
                               new UnplannedPickup(v.getContext());
                               break;
                           case 30:   // download route
                               new DownloadRoute(v.getContext());
                               break;
                           case 49:   // scan route
                               doScanRoute();
                               break;
                           case 31:   // route list
                               // While a download is running, a dialog is shown instead of opening
                               // the route.
                               if (M4Profile.inDownload())
                                   popDownloadInProgress();
                               else
                               {
                                  // checkSetup returns text only for a Flash configuration that is
                                  // missing settings, and that text blocks the route screen.
                                  String setupMsg = checkSetup();
                                  if (setupMsg != null)
                                  {
                                      new AlertDialog.Builder(MainActivity.this)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle("Setup Error")
                                            .setMessage(setupMsg)
                                            .setNeutralButton(R.string.main_dlg_ok, null)
                                            .show();
                                  }
                                  else
                                  {
                                      // For id 31, getView may have set cmd to ScanOn.class, so
                                      // this same cell opens either the scan-on screen or
                                      // RouteList. Nothing opens when no stops are loaded.
                                      if (VStop.vstops != null)
                                          startActivity(new Intent(v.getContext(), model.cmd));
                                  }
                               }
                               break;
                           case 28:   // messages
                               if (DUMP_ROUTE)
                                   doDump();
                               new SelectMessages(v.getContext());
                               break;
                           case 25:   // forms
                               // LW builds open the DVIR screen. Others pass formType, which
                               // isOKStartRoute set during the last redraw to "R" or "X".
                               if (M4Flag.isLW())
                                   startActivity(new Intent(v.getContext(), FormsLW_DVIR.class));
                               else
                                   new SelectForm(v.getContext(), MainActivity.this.formType);
                               break;
                           case 32:   // logout
                               // logoutCallback closes the menu when Logout answers with arg1
                               // equal to 1.
                               new Logout(v.getContext(), logoutCallback);
                               break;
                           case 48:   // event
                               doEvent();
                               break;
                           // The remaining ids, trailers (36) and self dispatch (35), just open
                           // their command class.
                           default:
                               startActivity(new Intent(v.getContext(), model.cmd));
                               break;
                           }
                       }
                    }
                });
            }
            else
            {
                tag = (ImageIconHolder) rowView.getTag();
                tag.mIcon.setTag(Integer.valueOf(position));
            }

            // Runs on every redraw, so cell state follows the latest route and profile data
            // without rebuilding the models.
            ImageIconModel model = getItem(position);
            switch (model.id)
            {
                case 49:   // scan route
                    // hasRouteProcessed is true only for a partly arrived route. With 5 stops, 2
                    // arrived disables scanning, while 0 or 5 arrived enables it.
                    if (!hasRouteProcessed())
                        model.enabled = true;
                    else
                        model.enabled = false;
                    break;
                case 42:   // unplanned pickup
                    model.enabled = VStop.hasUnplannedPickups();
                    break;
                case 48:   // event
                    // Couriers see ready or done without the id. Others see start or stop followed
                    // by the "EVT" value, and eventState selects the start or stop icon.
                    eventID = M4Profile.getData("EVT");
                    if (eventState == 1)
                    {
                        model.txt = M4Profile.isCourier() ? getString(R.string.actevent_ready)
                                                          : getString(R.string.actevent_start) + " " + eventID;
                        model.icon = R.drawable.m4startevent;
                    }
                    else
                    {
                        model.txt = M4Profile.isCourier() ? getString(R.string.actevent_done)
                                                          : getString(R.string.actevent_stop) + " " + eventID;                    
                        model.icon = R.drawable.m4stopevent;
                    }
                    break;
                case 36:   // trailers
                    model.enabled = VHookDrop.okAddTrailer() || VHookDrop.okSwitchTrailer();
                    break;
                case 35:   // self dispatch
                    {
                        String curRoute = M4Profile.getData("CRT");
                        if (curRoute.length() > 0)
                            model.enabled = true;
                        else
                            model.enabled = false;
                    }
                    break;
                case 31:   // route list
                    // While scan-on is still required, the route cell turns into the scan-on cell.
                    // Its label can be overridden by the "main"/"scanon" label, and it is enabled
                    // only when a route name is set and isOKStartRoute allows it.
                    if (requireScanOn())
                    {
                        model.txt = getString(R.string.act_scanon);
                        String label_scanon = VLabel.getLabel("main", "scanon");
                        if (label_scanon != null)
                            model.txt = label_scanon;
                        model.icon = R.drawable.m4scanon;
                        model.cmd = ScanOn.class;
                        if (VStop.curRouteName == null)
                            model.enabled = false;
                        else
                            model.enabled = isOKStartRoute();
                    }
                    else
                    {
                        model.txt = getString(R.string.act_route);
                        model.icon = R.drawable.m4route;
                        model.cmd = RouteList.class;
                        // The plain route cell is enabled only when no download is running and
                        // stops are loaded. LW builds then defer to FormsLW_DVIR.canStartRoute.
                        if (!M4Profile.inDownload() && VStop.vstops != null)
                        {
                            if (M4Flag.isLW())
                                model.enabled = FormsLW_DVIR.canStartRoute();
                            else
                                model.enabled = isOKStartRoute();
                        }
                        else
                            model.enabled = false;
                    }
                    break;
                case 30:   // download route
                    // The in-progress text stays in the model after the download ends.
                    // showDownload(false) puts the normal label back.
                    if (M4Profile.inDownload())
                    {
                        String showText;
                        if (VStop.curRouteName != null)
                            showText = getString(R.string.main_download_inprogress) + "\n" + VStop.curRouteName.routeDisplayName;
                        else
                            showText = getString(R.string.main_download_inprogress);
                        model.txt = showText;
                    }
                    break;
                case 25:   // forms
                    // isOKStartRoute is false only when the first stop still needs its route form.
                    // The cell then offers a pre-trip inspection, enabled when any "X" form
                    // exists, and formType is already "X" for the tap.
                    if (!isOKStartRoute())
                    {
                        model.txt = "Pre-Trip Inspection";
                        model.icon = R.drawable.m4startform;
                        model.enabled = SelectForm.getFormCount("X") > 0;
                    }
                    else
                    {
                        // Label priority is the "main"/"forms" label, then the LW label for LW
                        // builds, then the default. For LW builds, the enabled state comes from
                        // existDVIR instead of the "R" form count.
                        String label = getString(R.string.act_forms);
                        String label_forms = VLabel.getLabel("main", "forms"); 
                        if (label_forms != null)
                            label = label_forms;
                        else if (M4Flag.isLW())
                            label = getString(R.string.lw_forms);
                        model.txt = label;
                        model.icon = R.drawable.m4form;
                        model.enabled = SelectForm.getFormCount("R") > 0;
                        if (M4Flag.isLW())
                            model.enabled = FormsLW_DVIR.existDVIR();
                    }
                    break;
            }
            // Text and icon are enabled together, so a disabled cell is greyed and ignores taps.
            tag.mTxt.setText(model.txt);
            tag.mIcon.setBackgroundResource(model.icon);
            tag.mTxt.setEnabled(model.enabled);
            tag.mIcon.setEnabled(model.enabled);
            return rowView;
        }
    });

    // Fills the summary panel, then alerts once about any stops not yet acknowledged.
    showRouteInfo();
    alertNewStops();

    // Help
    ImageView mHelp = (ImageView) findViewById(R.id.help);
    mHelp.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Outside a Flash configuration, tapping help does nothing.
            if (M4Flag.isFlash())
            {
               Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carrier.example/us"));
               startActivity(i);
            }
        }
    });
    HelpDialog.showLogo(this, mHelp);

    ImageView mInfo = (ImageView) findViewById(R.id.ImageView01);
    // Shows the app name and version strings in a dialog.
    mInfo.setOnClickListener(new View.OnClickListener()
    {
        public void onClick(View v)
        {
             String title = getString(R.string.app_name);
             String version = getString(R.string.home_version_title) + " " + getString(R.string.home_version);
             new AlertDialog.Builder(MainActivity.this)
                 .setTitle(title)
                 .setIcon(android.R.drawable.ic_menu_info_details)
                 .setMessage(version)
                 .show();        
        }
    });

  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
     super.onActivityResult(requestCode, resultCode, data); 
     // Only request code 49 is handled. The result goes to the ScanRoute from the last
     // doScanRoute, and only when both it and the returned data are non-null.
     switch (requestCode)
     {
         case 49:   // scan route
              if (data != null && scanRoute != null)
                  scanRoute.postScan(data);
              break;
             
     }

  }

  public void showDownload(boolean inDownload)
  {
      InfoModel infoModel = new InfoModel();
      // Changes the model at position 0, the slot built from the first array entry, then redraws.
      // During a download it shows the route name when one is known and blanks the summary panel.
      ImageIconModel model = (ImageIconModel)grid.getAdapter().getItem(0);
      if (inDownload)
      {
          if (VStop.curRouteName != null)
              model.txt = getString(R.string.main_download_route) + " " + VStop.curRouteName.routeDisplayName + "...";
          else
              model.txt = getString(R.string.main_download_inprogress);
          infoModel.clear();
      }
      else
          model.txt = getString(R.string.act_chooseroute);
      grid.invalidateViews();
  }

  public void showRouteInfo()
  {
      // A fresh InfoModel looks its views up again on each call. clear() runs first so a route
      // with no display stops ends up with blank fields.
      InfoModel infoModel = new InfoModel();
      infoModel.clear();
      infoModel.init();
  }

  public void forceExit()
  {
      // Stops a running event the same way logout does, then allows the gated finish().
      if (M4Profile.hasEvent() && MainActivity.eventState == 0)
          doEvent();
      isOkToFinish = true;
      finish();
  }

  protected void onRestart()
  {
      super.onRestart();
      // Takes back the current-screen role and redraws, since stops and flags may have changed
      // while another screen was in front.
      VStop.curActivity = this;
      showRouteInfo();
      grid.invalidateViews();
  }

  public void finish()
  {
    // Without isOkToFinish the call is swallowed. resetDemo runs before the real finish.
    if (isOkToFinish)
    {
        resetDemo();
        super.finish();
    }
  }

  protected void onDestroy()
  {
     super.onDestroy();
     // The app is ended only when the menu is actually finishing, not when Android destroys it for
     // other reasons such as a configuration change.
     if (isFinishing())
         VApplication.endApp();
  }

  private void doScanRoute()
  {
      // A new ScanRoute is made for each tap and kept in the field so onActivityResult reaches the
      // same instance.
      scanRoute = new ScanRoute(this);
      scanRoute.preScan();
  }
  
  private synchronized boolean hasRouteProcessed()
  {
      // Counts stops with an arrival time above zero. The result is true only when some but not
      // all have arrived: 1 of 4 gives true, while 0 or 4 of 4 give false. No loaded stops also
      // gives false.
      boolean processed = false;
      int processCount = 0;
      if (VStop.vstops != null)
      {
          int num = VStop.vstops.size();
          for (int ii = 0; ii < num; ii++)
          {
              VStop vstop = (VStop)VStop.vstops.elementAt(ii);
              if (vstop.stop.tArrive > 0)
              {
                  processed = true;
                  processCount++;
              }
          }
          if (processed && processCount == num)
              processed = false;
      }
      return processed;
  }
  
  private synchronized void doAtStore()
  {
      // MobilSend.AtStore runs on its own thread. Any Throwable is printed and not passed on.
      Thread proc = new Thread(new Runnable()
      {
          public void run()
          {
              try
              {
                  MobilSend.AtStore();
              }
              catch(Throwable t)
              {
                  t.printStackTrace();
              }
          }
      });
      proc.start();  
  }
  
  private synchronized void doEvent()
  {
      // The current state is copied before flipping, so the value sent, including from the courier
      // background thread, is the old one. For example, state 1 is sent as 1 and then becomes 0,
      // and the redraw shows the stop label.
      final int curEvent = MainActivity.eventState;
      if (M4Profile.isCourier())
      {
          Thread t = new Thread()
          {
              public void run()
              {
                  MobilSend.RequestSend(curEvent);
              }
          };

          t.start();
      }
      else
          MobilSend.Event(eventID, curEvent);
      MainActivity.eventState = (curEvent == 1) ? 0 : 1;
      grid.invalidateViews();
  }

  private synchronized boolean isOKStartRoute()
  {
      // Starts from "R" on every call. It ends as "X" only when the first stop's route form is
      // missing.
      formType = "R";
      // A partly processed route counts as started, so no form check is needed.
      boolean done = hasRouteProcessed();
      if (!done)
      {
         done = true;
         // When a route form is required, only a submitted form on the first loaded stop allows
         // starting. With the flag off, or no stops loaded, the result is true.
         if (M4Flag.requireRouteForm() && VStop.vstops != null)
         {
             VStop firstStop = VStop.vstops.get(0);
             if (firstStop != null && firstStop.stop.hasFormSubmitted())
                 done = true;
             else
                 done = false;
             if (!done)
                 formType = "X";
         }
      }
      return done;
  }

  public synchronized void doneStartForm()
  {
      // Redraws the grid so the forms and route cells re-run isOKStartRoute.
      grid.invalidateViews();
  }
  
  private synchronized boolean requireScanOn()
  {
      M4Stop stop;
      int numTicket;
      int scanType;
      boolean required = false;

      // Scan-on is needed only when the flag requires it, its status is not "DONE", and the first
      // stop has no arrival time yet.
      if (M4Flag.requireScanOn() && !isScanonCompleted())
      {
          scanType = M4Flag.getScanObjectType();
          if (VStop.vstops != null && ((VStop)VStop.vstops.elementAt(0)).stop.tArrive == 0)
          {
              int num = VStop.vstops.size();
              // The outer loop stops at the first stop that needs scanning.
              for (int ii = 0; !required && ii < num; ii++)
              {
                  stop = ((VStop)VStop.vstops.elementAt(ii)).stop;
                  numTicket = stop.numTickets;
                  for (int jj = 0; jj < numTicket; jj++)
                  {
                      // Ticket 0 is the stop itself and ticket jj is stops[jj-1]. With numTickets
                      // 3, the checks cover the stop, stops[0] and stops[1].
                      M4Stop lstop = stop;
                      if (jj > 0)          
                          lstop = stop.stops.elementAt(jj - 1);
                      // Scan type 1 needs the ticket itself scanned, and type 2 needs none of its
                      // items unscanned. Any other type never requires scan-on.
                      switch (scanType)
                      {
                      case 1:   // shipment scan
                           if (lstop != null && !lstop.isScanned())
                               required = true;
                           break;
                      case 2:   // item scan
                           if (lstop != null && lstop.getUnscannedItemCount() > 0)
                               required = true;
                           break;
                      }
                  }                  
              }
          }
      }
      return required;
  }

  private synchronized boolean isScanonCompleted()
  {
      boolean done = false;
      // Completed only when the "SCANON" extra data holds "DONE" under "SCANONSTATUS". A missing
      // record or value counts as not done.
      M4ExtraData extra = M4ExtraData.getExtraData("SCANON");
      if (extra != null)
      {
          String value = (String)extra.getData("SCANONSTATUS");
          if (value != null && value.equals("DONE"))
              done = true;
      }
      return done;
  }

  private synchronized void resetDemo()
  {
  }

  private synchronized void popDownloadInProgress()
  {
      String showText;
      // The title names the route being downloaded when one is known.
      if (VStop.curRouteName != null)
          showText = getString(R.string.main_download_route) + " " + VStop.curRouteName.routeDisplayName + "...";
      else
          showText = getString(R.string.main_download_inprogress);
      new AlertDialog.Builder(this)
           .setIcon(android.R.drawable.ic_dialog_info)
           .setTitle(showText)
           .setNeutralButton(R.string.main_dlg_ok, null)
           .show();
  }

  private synchronized void doDump()
  {
      // Only reached when DUMP_ROUTE is set. It calls stops() and items() on new manager
      // instances.
      StopManager stpMgr = new StopManager();
      if (stpMgr != null)
          stpMgr.stops();
      ItemManager itmMgr = new ItemManager();
      if (itmMgr != null)
          itmMgr.items();           
  }
  
  private synchronized void alertNewStops()
  {
      Vector<M4Stop> stops = null;
      // Runs only when stops are loaded and alertStopNew is set. Every stop without an
      // acknowledgement goes into one alert with update code 0, the code also used for new stops
      // in updateStopCallback. Nothing is shown when all stops are acknowledged.
      if (VStop.vstops != null && M4Flag.alertStopNew())
      {
          int num = VStop.vstops.size();
          for (int ii = 0; ii < num; ii++)
          {
              M4Stop stop = VStop.vstops.get(ii).stop;
              if (!stop.hasAcknowledged())
              {
                  if (stops == null)
                      stops = new Vector<M4Stop>();
                  stops.add(stop);
              }
          }
          if (stops != null)
              new AlertStopUpdate(VStop.curActivity, 0, stops);
      }
  }

  private synchronized void abort()
  {
      // After the toast, the route is cleared and VApplication.Abort is called. forceExit then
      // also stops a running event before closing.
      Toast.makeText(this, R.string.system_abort, Toast.LENGTH_LONG).show();
      VStop.ClearRoute();
      VApplication.Abort();
      forceExit();
  }

 /**
  * Check setup
  */
  private synchronized String checkSetup()
  {
      // Only Flash configurations are checked. Each missing setting appends a line that starts
      // with a newline. For example, with both show flags set but no "Free Form" canned message,
      // the result is just that one line. null means the setup is complete, and the canned message
      // check is skipped when the list is null.
      String msg = null;
      if (M4Flag.isFlash())
      {
         StringBuffer sb = new StringBuffer();
         if (!(M4Flag.showUnarrive() && M4Flag.showRedo()))
             sb.append("\nSet config pos(37)=3");
         List<M4CanMsg> canMsgs = VCanMsg.listCanMessages();
         if (canMsgs != null)
         {
             boolean found = false;
             for (M4CanMsg canMsg : canMsgs)
             {
                String txt = (String)canMsg.getStringData(2);
                if (txt != null && txt.equals("Free Form"))
                {
                    found = true;
                    break;
                }
             }
             if (!found)
                 sb.append("\nAdd Free Form to canned message table");
         }
         if (sb != null && sb.length() > 0)
             msg = sb.toString();
      }
      return msg;
  }


 /**
  * checkMultiTickets
  */
  private synchronized void checkMultiTickets(Vector<M4Stop> updStops)
  {
      // Callers only reach this with a non-null VStop.curStop. Splitting is tried only when that
      // stop has neither started nor completed and appears in the update list, matched by indexOf,
      // which relies on equals.
      if (!VStop.curStop.hasCompleted() && !VStop.curStop.hasStarted() && updStops != null
              && updStops.indexOf(VStop.curStop.stop) >= 0)
      {
          M4Stop newM4Stop = VStop.curStop.stop.splitTickets();
          if (newM4Stop != null)
          {
              // If the current ticket is still selected, the split-off stop goes after it.
              // Otherwise it goes before, and curStop moves to the inserted entry at the index
              // that insertBefore returned.
              if (VStop.curStop.stop.isTicketSelected(VStop.curStop.stop.ticket))
                  VStop.insertAfter(VStop.curStop, newM4Stop);
              else 
              {
                  int idx = VStop.insertBefore(VStop.curStop, newM4Stop);
                  VStop.curStop = VStop.vstops.elementAt(idx);
              }
          }
      }
  }
  
 /**
  * checkToCancelAction
  */
  private synchronized void checkToCancelAction(Vector<M4Stop> stops)
  {
      // The caller has already checked that the current activity is an ActionList. Nothing happens
      // when no stop is in process or that stop is not in the cancelled list.
      ActionList actionList = (ActionList)VStop.curActivity;
      M4Stop stop = actionList.getCurProcessStop();
      if (stop != null && stops != null && stops.indexOf(stop) >= 0)
      {
          // VAction.CurActId is set to 3 before the action screen finishes.
          VAction.CurActId = 3;
          VStop.curActivity.finish();
      }
  }


  /**
   * Builds a non-cancelable dialog on the current screen. Pressing OK is the only way to dismiss
   * it, and that runs the clean-up in its listener.
   */
  class AlertDownloadComplete
  {
      /**
       * Created with the current screen when the alert is built. Only stop() is called on it here.
       */
      private RingTone _dowloadDoneRing = new RingTone(VStop.curActivity);

      public AlertDownloadComplete(String message)
      {
          new AlertDialog.Builder(VStop.curActivity)
               .setIcon(android.R.drawable.ic_dialog_info)
               .setTitle(R.string.act_chooseroute)
               .setMessage(message)
               .setCancelable(false)
               .setNeutralButton(R.string.main_dlg_ok, new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int which)
                   {
                       // After the ring tone stops, the download cell text and summary are
                       // restored and new stops are acknowledged with a null argument. A route
                       // list on screen is redisplayed.
                       if (_dowloadDoneRing != null)
                           _dowloadDoneRing.stop();
                       showDownload(false);
                       showRouteInfo();
                       MobilSend.ackNewStop(null);
                       if (VStop.curActivity != null && VStop.curActivity instanceof RouteList)
                       {
                          RouteList routelist = (RouteList)VStop.curActivity;
                          routelist.redisplay();
                       }
                   }
               }).show();
      }
  }


  /**
   * Looks up the summary TextViews when constructed, so it must be created after setContentView.
   * Each showRouteInfo or showDownload call makes a new one.
   */
  final class InfoModel
  {
      TextView infoTitle = (TextView)findViewById(R.id.route_info);
      TextView nextStop = (TextView)findViewById(R.id.TextView11);
      TextView eta = (TextView)findViewById(R.id.TextView12);
      TextView totalStop = (TextView)findViewById(R.id.TextView03);
      TextView completedStop = (TextView)findViewById(R.id.TextView04);
      TextView remainingStop = (TextView)findViewById(R.id.TextView08);

      void clear()
      {
          // The title gets the two route label strings. The other fields are set to a single space
          // rather than empty text.
          infoTitle.setText(getString(R.string.main_label_route) + " " + getString(R.string.main_label_route2));
          nextStop.setText(" ");
          eta.setText(" ");
          totalStop.setText(" ");
          completedStop.setText(" ");
          remainingStop.setText(" ");
      }

      synchronized void init()
      {
          VStop vstop;
          // A null list leaves the text written by clear() in place. A non-null list uses
          // VStop.curRouteName for the title.
          List<VStop> displayStops = VStop.getDisplayStops();

          if (displayStops != null)
          {
              infoTitle.setText(VStop.curRouteName.routeDisplayName);
              M4Stop nStop = null;
              // The next stop is the active stop when set, otherwise the first display stop.
              if (VStop.activeStop != null)
                  nStop = VStop.activeStop.stop;
              else if (displayStops.size() > 0)
                  nStop = (displayStops.get(0)).stop;

              int iDone = 0;
              int total = displayStops.size();
              for (int ii = 0; ii < total; ii++)
              {
                  vstop = displayStops.get(ii);
                  if (vstop != null && vstop.hasCompleted())
                      iDone++;
              }
              // The next stop and its ETA are written only while stops remain. For example, 6
              // stops with 2 completed give total 6, completed 2 and remaining 4. With 6 of 6
              // completed, the next-stop fields keep their blank text.
              if (nStop != null && (total - iDone) > 0)
              {
                  // Shows the next stop's string data at index 9 and its sEta text.
                  nextStop.setText(nStop.getStringData(9));
                  eta.setText(nStop.sEta);
              }
              totalStop.setText(String.valueOf(total));
              completedStop.setText(String.valueOf(iDone));
              remainingStop.setText(String.valueOf(total - iDone));
          }
      }
  }
}
