/*
 * Shows the details of one delivery or pickup stop, read from the static VStop state (mainly
 * VStop.curStop), and offers the stop's commands as a single row of icons. onCreate registers the
 * activity as VStop.curActivity, makes sure a current stop exists, fills every label through
 * showStopDetail, and only then builds the command grid. showStopDetail runs again from
 * refreshView and onRestart, and each later run invalidates the grid so the icon enabled states
 * are recomputed. Click handlers open notes dialogs, a map link and an address-fix dialog. That
 * dialog's saveAddr stores the edited lines on the stop and, under Flash, sends them on through
 * MobilSend.EDS1. A hidden debug dialog dumps the stop's raw data.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.comm.MobilSend;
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
import java.util.List;
import java.util.Map;

/**
 * View references and address edit buffers are kept as fields so that showStopDetail, popFixAddr,
 * saveAddr and resetAddr can share them between calls; the stop being shown lives in VStop's
 * static fields, not in this instance.
 */
public class StopDetail extends Activity {
  /**
   * mCustName and mAddr are bound in showStopDetail and rewritten later by saveAddr and resetAddr;
   * mEdit1 and mEdit2 are the two text boxes of the dialog built in popFixAddr.
   */
  public TextView mCustName, mAddr, mEdit1, mEdit2;
  public GridView grid;
  /**
   * addr1 and addr2 hold the address lines currently shown; nAddr1 and nAddr2 hold edits and stay
   * null until the user types; secureNotes is captured by showStopDetail and read by the priority
   * icon's click listener when it is tapped.
   */
  public String addr1, nAddr1, addr2, nAddr2, secureNotes;
  /**
   * Captured in showStopDetail alongside secureNotes; a non-null value switches the priority icon
   * to the notes drawable and is shown as the last fallback when the icon is tapped.
   */
  private String orderChangedMessage;
  /**
   * Static, so the tap count is shared by every instance of this activity; the shown code only
   * increments it.
   */
  private static int dbgCount = 0;

  /**
   * Rebound on every showStopDetail, so enterQuantityCallback writes to the label from the most
   * recent layout pass.
   */
  public TextView qty;
  /**
   * Snapshot of VStop.curStop.stop taken by the last showStopDetail; refreshView uses it to find
   * the stop's VStop wrapper, and the additional-info link reads its serialno at click time.
   */
  private M4Stop stopDetail;
  /**
   * Built once by VStopCmdDefs.InitCmds on the first onCreate and reused by later instances; a
   * list of exactly one command makes onCreate jump straight to that command's screen.
   */
  private static List<VCmd> stopCmds;

  private M4Stop curProcessStop; // held while processing; cleared in finish()

  /**
   * Accepts a quantity only when arg1 is 1, and then obj must be a String; the value goes both to
   * the on-screen label and to the current stop's edited quantity, while messages with other arg1
   * values are ignored.
   */
  private Handler enterQuantityCallback = new Handler() {
    @Override
    public synchronized void handleMessage(Message msg) {
      if (msg.arg1 == 1) {
        String value = (String) msg.obj;
        qty.setText(value);
        VStop.curStop.stop.setEditedQuantity(value);
      }
    }
  };

  /**
   * Falls back in a fixed order: the stop held since onCreate, then VStop.curStop, then
   * VStop.activeStop, then the top stop. Returns null when none is set, and also when reading the
   * first three sources throws.
   */
  public synchronized M4Stop getCurProcessStop() {
    try {
      if (curProcessStop != null) {
        return curProcessStop;
      }
      if (VStop.curStop != null && VStop.curStop.stop != null) {
        return VStop.curStop.stop;
      }
      if (VStop.activeStop != null && VStop.activeStop.stop != null) {
        return VStop.activeStop.stop;
      }
    } catch (Exception e) {
      return null;
    }
    // Reached only when the held stop, the current stop and the active stop are all missing.
    try {
      VStop topstop = VStop.getTopStop();
      return (topstop != null) ? topstop.stop : null;
    } catch (Exception e ) {
      return null;
    }
  }

  /**
   * Steps run in order: register as curActivity, ensure a current stop, hold it in curProcessStop,
   * fill the labels, then build the grid. Any exception inside the try block closes the screen
   * instead of leaving it half drawn.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stopdetail);

    VStop.curActivity = this;

    // initCurStop is called only when no current stop is set, so an existing selection from the
    // list screen is kept.
    if (VStop.curStop == null || VStop.curStop.stop == null) {
      VStop.initCurStop();
    }

    // hold start process stop, in case the stop changed during processing
    if (VStop.curStop != null) {
      try {
        // The held stop lets the Flash map link and getCurProcessStop keep using the stop this
        // screen opened with, even if VStop.curStop moves during processing.
        curProcessStop = VStop.curStop.stop;
      } catch (Exception e) {
      }
    }

    try {
    // Runs before grid is assigned, so the grid refresh at the end of showStopDetail is skipped on
    // this first pass.
    showStopDetail();

    if (stopCmds == null) {
      stopCmds = VStopCmdDefs.InitCmds(this);
    }

    // With no current stop, every command is added with its default state. Otherwise ids 22, 23,
    // 24 and 25 get filtered or enabled according to the stop, and all other ids are added
    // unchanged.
    List<ImageIconModel> models = new ArrayList<ImageIconModel>();
    int id;
    for (VCmd stpCmd : stopCmds) {
      id = stpCmd.id;
      if (VStop.curStop == null) {
        models.add(new ImageIconModel(id, stpCmd.label, stpCmd.icon, stpCmd.cmd));
      } else {
        switch (id) {
          case 24: {
            // The set-as-next command is left out entirely unless showSetAsNext is on; when
            // present, its enabled state is decided later in getView.
            if (M4Flag.showSetAsNext()) {
              models.add(new ImageIconModel(id, stpCmd.label, stpCmd.icon, stpCmd.cmd));
            }
            break;
          }
          case 25: {
            // shown disabled when there are no stop forms
            models.add(new ImageIconModel(id, stpCmd.label, stpCmd.icon, stpCmd.cmd, SelectForm.getFormCount("S") != 0));
            break;
          }
          case 22: {
            // The process command is enabled only while the current stop allows processing.
            models.add(new ImageIconModel(id, stpCmd.label, stpCmd.icon, stpCmd.cmd, VStop.curStop.toEnableProcess()));
            break;
          }
          case 23: {
            // Scanning is allowed when the stop already has items, or when it has none but can be
            // processed and adding items is permitted; for example, 0 items with isOKAddItem false
            // leaves the icon disabled.
            boolean allowScan = false;
            ArrayList<M4Item> itemList = VStop.curStop.stop.getAllItems();
            int itemSize = (itemList != null) ? itemList.size() : 0;
            if (itemSize > 0) {
              allowScan = true;
            } else if (itemSize == 0 && VStop.curStop.toEnableProcess() && M4Flag.isOKAddItem()) {
              allowScan = true;
            }
            // pick the scan screen for this stop
            Class repCls = stpCmd.cmd;
            // The first matching branch wins: TB always gets CssScanStopList; stop type 10 never
            // gets ScanItemList or ScanAddItemList; if no branch matches, the command's own class
            // is kept.
            if (M4Flag.isTB()) {
              repCls = CssScanStopList.class;
            } else if (!VStop.isFXO() && VStop.curStop.stop.requireScanItem() && (VStop.curStop.stop.istoptype != 10)) {
              repCls = ScanItemList.class;
            } else if (M4Flag.canScanAdd(VStop.curStop.stop) && VStop.curStop.stop.istoptype != 10) {
              repCls = ScanAddItemList.class;
            }
            // The chosen screen replaces the command's class in the model, so the click handler's
            // non-FXO path starts repCls.
            models.add(new ImageIconModel(id, stpCmd.label, stpCmd.icon, repCls, allowScan));
            break;
          }
          default: {
            models.add(new ImageIconModel(id, stpCmd.label, stpCmd.icon, stpCmd.cmd));
          }
        }
      }
    }

    grid = (GridView) findViewById(R.id.icon_activity);
    // One column per model keeps all command icons on a single row.
    grid.setNumColumns(models.size());

    // The click listener is attached only when a cell is first inflated. Each cell stores its
    // position in the icon's tag and updates it on reuse, so one listener per cell serves whatever
    // command the cell currently shows.
    grid.setAdapter(new ImageIconAdapter(this, models){
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        ImageIconHolder holder;

        if (convertView == null) {
          convertView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
          holder = new ImageIconHolder(convertView);
          convertView.setTag(holder);
          holder.mIcon.setTag(position);
          holder.mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The position is read from the tag at click time instead of being captured, so a
              // reused cell opens the command it currently displays.
              int pos = (Integer) v.getTag();
              ImageIconModel model = getItem(pos);
              // Records the tapped command; onRestart checks it (ids 3 and 57) to decide whether
              // to close this screen on return.
              VActionManager.CurActId = model.id;
              Intent intent;

              switch (model.id) {
                case 17: {
					// Uses the command id as the request code, so onActivityResult picks up the
					// result of this launch under request code 17.
					intent = new Intent(v.getContext(),model.cmd);
					intent.putExtra("reftype", 1);
					startActivityForResult(intent, model.id);
                } break;
                case 23: {
                  // For FXO the flash scan list is started with scanning on, and the class chosen
                  // in onCreate is not used.
                  if (VStop.isFXO()) {
                    intent = new Intent(v.getContext(), ScanItemListFlash.class);
                    intent.putExtra("scanoff", false);
                    startActivity(intent);
                  } else {
                    startActivity(new Intent(v.getContext(), model.cmd));
                  }
                } break;
                case 25: {
                  // Constructing SelectForm with type "S" is the whole action; nothing is started
                  // from here.
                  new SelectForm(v.getContext(), "S");
                } break;
                case 24: {
                  popSetAsNext(model);
                } break;
                case 22: {
                  // Under Flash, FLAG_ACTIVITY_CLEAR_TOP makes Android reuse the target if it is
                  // already in the task and drop any screens above it.
                  if (M4Flag.isFlash()) {
                    Intent intent1 = new Intent(v.getContext(), model.cmd).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    StopDetail.this.startActivity(intent1);
                  } else {
                    Intent intent1 = new Intent(v.getContext(), model.cmd);
                    StopDetail.this.startActivity(intent1);
                  }
                } break;
                case 28: {
                  new SelectMessages(v.getContext());
                } break;
                default:
                  Intent intent1 = new Intent(v.getContext(), model.cmd);
                  StopDetail.this.startActivity(intent1);
                  break;
              }
            }
          });
        }
        else { // recycled
          // A reused cell keeps its holder and listener; only the stored position changes.
          holder = (ImageIconHolder) convertView.getTag();
          holder.mIcon.setTag(position);
        }

        ImageIconModel item = getItem(position);

        holder.mTxt.setText(item.txt);
        holder.mIcon.setBackgroundResource(item.icon);
        // The set-as-next icon's enabled state is taken from the stop's toEnableSetNext on every
        // bind, not kept from the model.
        switch (item.id) {
          case 24: {
            if (VStop.curStop == null) {
              VStop.initCurStop();
            }
            item.enabled = VStop.curStop.toEnableSetNext();
          } break;
        }
        // Text and icon are enabled together, and a disabled view does not deliver clicks, so a
        // disabled command cannot be started from its icon.
        holder.mTxt.setEnabled(item.enabled);
        holder.mIcon.setEnabled(item.enabled);

        return convertView;
      }
    });

    ImageView helpIcon = (ImageView) this.findViewById(R.id.help);
    helpIcon.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
      }
    });
    HelpDialog.showLogo(this, helpIcon);

    ImageView dbgIcon = (ImageView)findViewById(R.id.stop_dbg);
    if (dbgIcon != null) {
      dbgIcon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Pre-increment means the third tap is the first to open the debug dialog.
          if (++dbgCount >= 3) {
            dbgStop();
          }
        }
      });
    }

    // if only one menu item, go to it directly
    if (stopCmds != null && stopCmds.size() == 1) {
      // The jump happens only while the current stop has not departed. The single filtered model
      // is used when there is one; otherwise the first command is used, for example when the only
      // command is set-as-next and it was filtered out.
      if(!VStop.getCurM4Stop().hasDeparted()){
    	  Class cls = (models.size() == 1) ? models.get(0).cmd : stopCmds.get(0).cmd; 
    	  startActivity(new Intent(this, cls));
      }
    }
    } catch (Exception e) {
      // Any failure while building the screen closes it, so the user never sees a partly filled
      // detail view.
      finish();
    }
  }

  /**
   * OK makes the displayed stop the active one, marks this model disabled and invalidates the grid
   * so getView runs again; there is no cancel button, so only dismissing the dialog leaves things
   * unchanged.
   */
  private synchronized void popSetAsNext(final ImageIconModel model) {
    new AlertDialog.Builder(this)
        .setTitle(R.string.stop_setasnext)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            VStop.setActive(VStop.curStop);
            model.enabled = false;
            grid.invalidateViews();
          }
        })
        .show();
  }

  /**
   * Closes the screen when the shown stop now has more than one ticket; otherwise redraws from
   * VStop.curStop, which may be a different stop than stopDetail.
   */
  public synchronized void refreshView() {
    M4Stop nStop = null;
    VStop nvstop = VStop.getVStop(stopDetail);
    if (nvstop != null) {
      nStop = nvstop.stop;
      if (nStop != null && nStop.numTickets > 1) {
        finish();
        return;
      }
    }
    showStopDetail();
  }

  /**
   * Called from onCreate, refreshView and onRestart. When there is no current stop it returns
   * early and leaves the views as they were. Every findViewById result below is used without a
   * null check, so the stopdetail layout must define each of these ids.
   */
  private synchronized void showStopDetail() {
    M4Stop stop = (VStop.curStop != null) ? VStop.curStop.stop : null;
    stopDetail = stop;
    if (stopDetail == null) {
      return;
    }

    TextView labelStopNo = (TextView) findViewById(R.id.TextView01);
    TextView labelStopType = (TextView) findViewById(R.id.TextView07);
    TextView labelStopIcon = (TextView) findViewById(R.id.TextView08);
    TextView labelTicket = (TextView) findViewById(R.id.TextView09);
    TextView labelCustType = (TextView) findViewById(R.id.TextView10);
    TextView labelOrderReason = (TextView) findViewById(R.id.orderreason_value);
    TextView labelDate = (TextView) findViewById(R.id.TextView06);
    // qty is the shared field, rebound here so the quantity handler always targets this layout.
    qty = (TextView) findViewById(R.id.TextView52);
    TextView itemcnt = (TextView) findViewById(R.id.TextView53);
    TextView labelCustomer = (TextView) findViewById(R.id.TextView11);
    TextView labelCO = (TextView) findViewById(R.id.conumber);
    TextView labelPriority1 = (TextView) findViewById(R.id.priority1);
    TextView labelPriority2 = (TextView) findViewById(R.id.priority2);
    TextView labelPriority3 = (TextView) findViewById(R.id.priority3);
    TextView labelPriority4 = (TextView) findViewById(R.id.priority4);
    TextView labelOldPriority = (TextView) findViewById(R.id.priority);
    mCustName = (TextView) findViewById(R.id.TextView12);
    mAddr = (TextView) findViewById(R.id.TextView13);
    TextView labelPhone = (TextView) findViewById(R.id.TextView15);
    TextView labelOfficePhone = (TextView) findViewById(R.id.stop_officephone);
    TextView labelTwindow = (TextView) findViewById(R.id.TextView18);
    TextView labelTeta = (TextView) findViewById(R.id.TextView19);
    TextView labelTarr = (TextView) findViewById(R.id.TextView42);
    TextView labelTdep = (TextView) findViewById(R.id.TextView43);
    TextView labelPservice = (TextView) findViewById(R.id.pservice_value);
    TextView labelService = (TextView) findViewById(R.id.TextView44);
    TextView labelSigner = (TextView) findViewById(R.id.TextView28);
    TextView labelCodLbl = (TextView) findViewById(R.id.TextView26);
    TextView labelCod = (TextView) findViewById(R.id.TextView29);
    TextView statusIcon = (TextView) findViewById(R.id.TextView21);
    TextView statusTxt = (TextView) findViewById(R.id.TextView22);
    TextView labelComment = (TextView) findViewById(R.id.TextView24);
    TextView labelAdditionl = (TextView) findViewById(R.id.additional_info);
    TextView labelInstr = (TextView) findViewById(R.id.stop_instr_value);
    TextView labelXstreet = (TextView) findViewById(R.id.stop_xstreet_value);
    TextView labelReservation = (TextView) findViewById(R.id.reservation);
    TextView labelWeightLbl = (TextView) findViewById(R.id.stop_weight);
    TextView labelWeight = (TextView) findViewById(R.id.stop_weight_value);

    TextView labelSigsvcLbl = (TextView) findViewById(R.id.stop_sigsvc);
    TextView labelSigsvc = (TextView) findViewById(R.id.stop_sigsvc_value);

    TextView labelChargeTo = (TextView) findViewById(R.id.stop_chargeto);
    TextView labelChargeToVal = (TextView) findViewById(R.id.stop_chargeto_value);

    TextView labelCaller = (TextView) findViewById(R.id.stop_caller);
    TextView labelCallerVal = (TextView) findViewById(R.id.stop_caller_value);

    TextView labelFix = (TextView) findViewById(R.id.tEdit);
    TextView tvAddrCode = (TextView) findViewById(R.id.TextView46);
    TextView tvSortZone = (TextView) findViewById(R.id.sort_zone);
    TextView tvAAIcon = (TextView) findViewById(R.id.TextView45);

    TextView labelSS = (TextView) findViewById(R.id.TextView54);
    TextView labelSSVal = (TextView) findViewById(R.id.TextView55);
    TextView labelSS2 = (TextView) findViewById(R.id.TextView56);
    TextView labelSS2Val = (TextView) findViewById(R.id.TextView57);

    TextView labelTrailerNo = (TextView) findViewById(R.id.stop_trailer_label);
    TextView labelTrailerVal = (TextView) findViewById(R.id.stop_trailer);

    TextView labelZone = (TextView) findViewById(R.id.TextView58);
    TextView labelZoneVal = (TextView) findViewById(R.id.TextView59);

    TextView labelHrsOfOp = (TextView) findViewById(R.id.hrs_of_op);
    TextView labelHrsOfOpVal = (TextView) findViewById(R.id.hrs_of_op_value);

    // The listener reads stopDetail when tapped, so it uses the serialno from the latest
    // showStopDetail.
    labelAdditionl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(StopDetail.this, AdditionalInfo.class);
        intent.putExtra("serialno", stopDetail.serialno);
        startActivity(intent);
      }
    });

    if (stopDetail.hasServerExtradata()) {
      labelAdditionl.setVisibility(View.VISIBLE);
    } else {
      labelAdditionl.setVisibility(View.GONE);
    }

    // Pickup hours are shown for stop type 2 and delivery hours for type 1; any other type shows
    // an empty value.
    if (M4Flag.isFlash()) {
      labelHrsOfOp.setVisibility(View.VISIBLE);
      labelHrsOfOpVal.setVisibility(View.VISIBLE);
      String s = "";
      if (stop.istoptype == 2) {
        s = stop.getPUHrsOfOperation();
      } else if (stop.istoptype == 1) {
        s = stop.getDELHrsOfOperation();
      }
      labelHrsOfOpVal.setText(s);
    } else {
      labelHrsOfOp.setVisibility(View.GONE);
      labelHrsOfOpVal.setVisibility(View.GONE);
    }

    if (M4Flag.isFlash()) {
      // A null special-services value becomes an empty string before it is displayed.
      String s = stop.getSpecialServices();
      if (s == null) {
        s = "";
      }
      labelSSVal.setText(s);
      labelSS.setVisibility(View.VISIBLE);
      labelSSVal.setVisibility(View.VISIBLE);
      labelSS2.setVisibility(View.VISIBLE);
      labelSS2Val.setVisibility(View.VISIBLE);
    } else {
      labelSS.setVisibility(View.GONE);
      labelSSVal.setVisibility(View.GONE);
      labelSS2.setVisibility(View.GONE);
      labelSS2Val.setVisibility(View.GONE);
    }
    
    if (M4Flag.isOakHarborLineHaul()) {
        // The trailer value comes from string data slot 34; the zone row is made visible here but
        // its text is not set in this method.
        labelTrailerVal.setText(stop.getStringData(34));
        labelTrailerNo.setVisibility(View.VISIBLE);
        labelTrailerVal.setVisibility(View.VISIBLE);
        labelZone.setVisibility(View.VISIBLE);
        labelZoneVal.setVisibility(View.VISIBLE);
      } else {
        labelTrailerNo.setVisibility(View.GONE);
        labelTrailerVal.setVisibility(View.GONE);
        labelZone.setVisibility(View.GONE);
        labelZoneVal.setVisibility(View.GONE);
      }

    // A defined ticket label replaces the header caption; otherwise the layout's own text stays.
    String barcode = VLabel.getLabel("stop", "ticket");
    if (barcode != null) {
      TextView theView = (TextView) findViewById(R.id.TextView05);
      theView.setText(barcode);
    }

    List<VStop> dispstops = VStop.getDisplayStops();
    if (dispstops != null) {
      // The stop number is the 1-based position in the display list; for the third of 12 stops the
      // label reads roughly "Stop 3 of 12" in the user's language. A stop missing from the list
      // gives indexOf -1, so it shows 0.
      int stopno = dispstops.indexOf(VStop.curStop) + 1;
      int nstops = dispstops.size();

      String sOf = this.getString(R.string.stop_of);
      labelStopNo.setText(this.getString(R.string.stop_stop) + " " + stopno + " " + sOf + " " + nstops);
      // getTypeStatus and istoptype are used directly as array indexes, so they must fall inside
      // TYPECOLORS and TYPEICONS.
      labelStopType.setBackgroundResource(VStop.TYPECOLORS[stop.getTypeStatus()]);
      labelStopIcon.setBackgroundResource(VStop.TYPEICONS[stop.istoptype]);
      labelStopIcon.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          StopDetail.showMatchStop(StopDetail.this, VStop.curStop.stop);
        }
      });
    }

    labelTicket.setText(stop.ticket);

    if (M4Flag.isLocaleUK()) {
      // The UK locale shows a caption plus the date from slot 5 reformatted; other locales show
      // the stop's preformatted date string.
      labelDate.setText(getString(R.string.route_date)+" "+M4Util.formatUKDateYYYYMMDD(stop.getStringData(5)));
    } else {
      labelDate.setText(stop.sDate);
    }

    // quantity label override
    String lblQ = VLabel.getLabel("stop", "quantity");
    TextView lQ = (TextView) findViewById(R.id.TextView50);
    String q = stop.getStringData(30);
    if (lblQ != null) {
      if (lblQ.length() > 0) {
        lQ.setText(lblQ);
        if (M4Flag.isJSL()) {
          q = stop.getPieceCount();
        } else {
          // override by extra data
          String d;
          M4StopData extraData = stop.stopExtraData;
          if (extraData != null && (d = extraData.getData(lblQ)) != null) {
            q = d;
          }
        }
        qty.setText(q);
      } else {
        // lblQ is the empty string here, so the quantity value is cleared.
        qty.setText(lblQ);
      }
    } else {
      qty.setText(q);
    }
    itemcnt.setText(stop.getItemCount());

    // item count label override
    TextView lIC = (TextView)findViewById(R.id.TextView51);
    // When the item-count label is defined with text, the caption changes and the value comes from
    // extra data under that name when present. When it is not defined, a non-empty units label
    // shows slot 33 instead.
    VLabel lItmCnt = new VLabel("stop", "itemcount");
    if (lItmCnt.isDefined) {
      if (lItmCnt.label != null) {
        lIC.setText(lItmCnt.label);
        String d;
        M4StopData extraData = stop.stopExtraData;
        if (extraData != null && (d = extraData.getData(lItmCnt.label)) != null) {
          itemcnt.setText(d);
        }
      }
    } else {
      String lUnits = VLabel.getLabel("stop", "units");
      if ((lUnits != null) && (lUnits.length() > 0)) {
        String uS = stop.getStringData(33);
        lIC.setText(lUnits);
        itemcnt.setText(uS);
      }
    }

    if (VStop.isFXO()) {
      // FXO replaces whatever the quantity logic above set with the item count, and shows weight
      // and signature service from their own getters.
      qty.setText(stop.getItemCount());
      labelWeight.setText(stop.getWeight());
      labelSigsvc.setText(FlashDefsManager.getSignatureService(stop));
    } else {
      // weight label override
      String lW = VLabel.getLabel("stop", "weight");
      // The weight row appears only when a non-empty weight label is configured; the value comes
      // from slot 31.
      if ((lW != null) && (lW.length() > 0)) {
        String w = stop.getStringData(31);
        labelWeightLbl.setText(lW);
        labelWeight.setText(w);
      } else {
        labelWeightLbl.setVisibility(View.GONE);
        labelWeight.setVisibility(View.GONE);
      }

      // order type label override
      String lSvc = VLabel.getLabel("stop", "service");
      // The service label takes precedence over the cube label (slot 32); with neither configured,
      // the row is hidden.
      if ((lSvc != null) && (lSvc.length() > 0)) {
        String o = stop.getOrderType();

        labelSigsvcLbl.setText(lSvc);
        labelSigsvc.setText(o);
      } else {
        // cube label override
        String lCube = VLabel.getLabel("stop", "cube");
        if ((lCube != null) && (lCube.length() > 0)) {
          String c = stop.getStringData(32);

          labelSigsvcLbl.setText(lCube);
          labelSigsvc.setText(c);
        } else {
          labelSigsvcLbl.setVisibility(View.GONE);
          labelSigsvc.setVisibility(View.GONE);
        }
      }
    }

    // orderType 1 picks the caption by whether the company number is "0" and then blanks it; 2 and
    // 3 set a store caption and a fixed store name; 4 writes order attributes into the
    // customer-type label; any other value keeps the number from slot 8.
    String coNumber = stop.getStringData(8);
    switch (stop.orderType) {
      case 1:
        String msg;

        if(coNumber.equals("0")){
          labelCustomer.setText(R.string.flash_customer);
        } else {
          labelCustomer.setText(R.string.flash_center);
        }
        coNumber = "";
        break;

      case 2:
        // store = macy
        labelCustomer.setText(R.string.stop_store);
        coNumber = getString(R.string.customer_macy);
        break;

      case 3:
        // store = bloomingdales
        labelCustomer.setText(R.string.stop_store);
        coNumber = getString(R.string.customer_bloomingdale);
        break;

      // special case 4 lists the order attributes
      case 4:
        // Pickup types (2, 8) and delivery types (1, 7, 10) do not overlap, so at most one
        // order-type line is appended. Example: shown type "RES" plus extra OrderType "Install"
        // gives "RES\nInstall"; with the first part hidden, the text starts with the newline.
        msg = "";
        String oty;
        if (M4Flag.showOrderType(stop)) {
          oty = stop.getOneOrderType();
          msg = msg + oty;
        }
        String delOrder = stop.getExtraData("OrderType",false);
        if ((stop.istoptype == 2 || stop.istoptype == 8 ) && M4Flag.showPickupOrderType()) {
          if (delOrder != null) {
            msg = msg + "\n" + delOrder;
          } 
        }
        if ((stop.istoptype == 1 || stop.istoptype == 7 ||
        	 stop.istoptype == 10) && M4Flag.showDeliveryOrderType()) {
          if (delOrder != null) {
            msg = msg + "\n" + delOrder;
          }
        }
        labelCustType.setText(msg);

        break;

      default: // ignore
        break;
    }

    // This runs after the switch, so under JSL the customer caption and the cleared company number
    // override whatever the switch set.
    if (M4Flag.isJSL()) {
      labelCustomer.setText(getString(R.string.stop_customer1));
      labelCO.setText("");
    } else {
      labelCO.setText(coNumber);
    }

    // Up to four indicator icons come from the extra-data manager under one flag; each slot shows
    // only when its id is above 0. For example, a list of two ids shows slots 1 and 2 and hides
    // slots 3 and 4.
    TextView[] priorityViews = new TextView[]{labelPriority1, labelPriority2, labelPriority3, labelPriority4};
    List<Integer> priorities = null;

    if (M4Flag.isJoerns()) {
      priorities = JRNExtraDataManager.showIndicators(stop);
    }

    int priorSize = priorityViews.length;
    int iconId;
    for (int i = 0; i < priorSize; i++) {
      iconId = (priorities != null && i < priorities.size()) ? priorities.get(i) : 0;
      priorityViews[i].setVisibility((iconId > 0) ? View.VISIBLE : View.GONE);
      if (iconId > 0) {
        priorityViews[i].setBackgroundResource(iconId);
      }
    }

    // Secure notes come from curStop and the order-changed note from getCurM4Stop; both are kept
    // in fields for the click listener below.
    secureNotes = VStop.curStop.stop.getSecureNotes();
    orderChangedMessage = VStop.getCurM4Stop().getOrderChangedNotes();

    //--- old school secure notes or priority (not both)
    labelOldPriority.setVisibility((secureNotes != null || orderChangedMessage != null || stop.priority != 0) ? View.VISIBLE : View.GONE);
    // Either note switches the icon to the notes drawable; otherwise it shows the priority icon.
    // The icon is hidden only when there are no notes and priority is 0.
    if (secureNotes == null && orderChangedMessage == null) {
      labelOldPriority.setBackgroundResource(VStop.curStop.getPriorityIcon(stop.priority));
    } else {
      labelOldPriority.setBackgroundResource(R.drawable.jrn_notes);
    }
    labelOldPriority.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        M4Stop curStop = VStop.curStop.stop;
        // Priority 2 takes precedence: tapping shows the VIC notes only when they exist, and then
        // neither secure notes nor the order-changed note is reached. Blank secure notes fall
        // through to the order-changed message.
        if (curStop.priority == 2) {
          // be sure to check for presence of notes
          String vicNotes = curStop.getExtraData("VICNotes",false);
          if (vicNotes != null) {
            new AlertDialog
                .Builder(StopDetail.this)
                .setTitle(R.string.help_priority_vic)
                .setMessage(vicNotes)
                .setIcon(R.drawable.img_redstar)
                .setNeutralButton(R.string.btn_ok, null)
                .show();
          }
        } else if ((secureNotes != null) && (secureNotes.trim().length() > 0)) {
          StopUtil sUtil = new StopUtil();
          sUtil.viewSecureNotes(StopDetail.this, secureNotes);
        } else if (orderChangedMessage != null) {
          new AlertDialog
              .Builder(StopDetail.this)
              .setTitle(R.string.stop_orderchanged_title)
              .setMessage(orderChangedMessage)
              .setIcon(android.R.drawable.ic_dialog_info)
              .setNeutralButton(R.string.btn_ok, null)
              .show();
        }
      }
    });

    String cust = stop.getCustomerName();
    addr1 = stop.getAddressLine1();
    addr2 = stop.getAddressLine2();
    
    // Under Flash a non-null second address line goes under the name. Because of the else-if, the
    // LW contact is checked only when that Flash branch did not apply.
    if (M4Flag.isFlash() && (addr2 != null)) {
      cust += "\n" + addr2;
    }
    else if (M4Flag.isLW()){
        String ccs = stop.getExtraData("CUSTCONTACT", false);
        if(ccs != null && ccs.length()>0){
            cust += "\n" + ccs;
        }
    }
    
    mCustName.setText(cust);

    String companyName = "";
    String contactName = "";

    // Flash - delivery detail
    if (M4Flag.isFlash() && stop.istoptype == 2) {
      String fxoStopDetail = stop.getExtraData("TOSTOP",false) + "\n\n";
      FXOExtraDataModel extraDataModel;
      if (fxoStopDetail != null && fxoStopDetail.length() > 10) {
        extraDataModel = new FXOExtraDataModel(fxoStopDetail);
        contactName = toUpper(extraDataModel.data[4]).trim();
        companyName = M4Util.changeStringCase(extraDataModel.data[3]).trim();
      }

    }
    // The address-code row needs a company name of at least two characters; "AB" shows the row
    // with company and contact on two lines, while "A" or an empty name hides it.
    if (companyName == null || companyName.length() < 2) {
      tvAAIcon.setVisibility(View.GONE);
      tvAddrCode.setVisibility(View.GONE);
    } else {
      String tvAA = companyName +  "\n" + contactName;
      tvAddrCode.setText(tvAA);
      tvAAIcon.setVisibility(View.VISIBLE);
      tvAddrCode.setVisibility(View.VISIBLE);
    }

    String zone = stop.getDeliveryZone();
    // The sort zone appears only under Flash, when a zone exists and the same company-name test as
    // above passes.
    if (M4Flag.isFlash() && zone != null && companyName != null && companyName.length() >= 2) {
      tvSortZone.setVisibility(View.VISIBLE);
      tvSortZone.setText(zone);
    } else {
      tvSortZone.setVisibility(View.GONE);
    }

    if (M4Flag.isFlash()) {
      // Flash turns off auto-linking and sets LinkMovementMethod so the HTML link built below can
      // be tapped. Two other flags only turn off auto-linking. Otherwise a touch sets
      // RouteList.inDirection, and returning false lets normal touch handling go on; onRestart
      // clears the flag.
      mAddr.setAutoLinkMask(0);
      mAddr.setClickable(true);
      mAddr.setLinksClickable(true);
      mAddr.setMovementMethod(LinkMovementMethod.getInstance());
    } else if (M4Flag.isLW()) {
        mAddr.setAutoLinkMask(0);
    } else if (M4Flag.isAmazonLH()) {
        mAddr.setAutoLinkMask(0);
    } else {
      mAddr.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          RouteList.inDirection = true;
          return false;
        }
      });
    }

    String addr = stop.getAddress();
    String neighborhood = stop.getNeighborhood();
    if (neighborhood != null) {
      // A known neighborhood goes on its own line above the address.
      addr = neighborhood + "\n" + addr;
    }
    // Flash - add lat/long link
    if (M4Flag.isFlash()) {
      // Filled lazily in case onCreate found no current stop to hold.
      if (curProcessStop == null) {
        curProcessStop = getCurProcessStop();
      }
      if (curProcessStop != null) {
        String lat = curProcessStop.getStringData(36);
        String lon = curProcessStop.getStringData(37);
        // Coordinates made only of zeros and dots, such as "0", "0.0" or "", count as missing, and
        // then the address is plain text; "41.88" would enable the link.
        if (lat.matches("[0]*[.]*[0]*") || lon.matches("[0]*[.]*[0]*")) {
          mAddr.setText(addr);
        } else {
          // Newlines become <br> because the string resource is formatted as HTML and passed to
          // Html.fromHtml.
          String link = String.format(this.getString(R.string.stop_addr_link),addr.replace("\n", "<br>"));
          Spanned htm = Html.fromHtml(link);
          mAddr.setText(htm);
          mAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String houseNum, streetName, city, state, zip;
              houseNum = streetName = city = state = zip = "";

              // The street is split at the first space after anything from '#' on is dropped; for
              // example "123 Main St #4" gives house number "123" and street "Main St". Everything
              // stays empty when the held stop has no address.
              if (curProcessStop != null && curProcessStop.getAddress().trim().length() > 0) {
                streetName = curProcessStop.getStringData(10);
                try {
                  if (streetName.contains("#")) {
                    streetName = streetName.split("#")[0];
                  }
                } catch (Exception e) {
                }
                if (streetName != null) {
                  int x = streetName.indexOf(" ");
                  if (x >= 0) {
                    houseNum = streetName.substring(0, x);
                    streetName = streetName.substring(x).trim();
                  }
                } else {
                  streetName = "";
                }
                city = curProcessStop.getStringData(11);
                state = curProcessStop.getStringData(12);
                zip = curProcessStop.toZip(curProcessStop.getStringData(13));
              }
              String navPath;
              if (M4Flag.useLatLon()) {
                // In lat/lon mode the longitude from slot 37 gets a minus sign, so a stored "87.6"
                // becomes "-87.6"; with no held stop the query falls back to 0.0,0.0.
                String mLat = "0.0", mLon = "0.0";
                if (curProcessStop != null) {
                  mLat = curProcessStop.getStringData(36);
                  mLon = "-" + curProcessStop.getStringData(37);
                }
                navPath = "google.navigation:q=" + mLat + "," + mLon;
              } else {
                // Address mode joins the parts with '+', for example q=123+Main St+City+ST+zip,
                // with the zip passed through toZip.
                navPath = "google.navigation:q=" + houseNum + "+" + streetName + "+" + city + "+" + state
                    + "+" + zip;
              }

              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(navPath)));
            }
          });
          mAddr.setMovementMethod(LinkMovementMethod.getInstance());
        }
      } else {
        mAddr.setText(addr);
      }
    } else { // end flash lat/long
      mAddr.setText(addr);
    }

    String phone = stop.getStringData(14);
    // Layout options decide whether the phone numbers keep auto-linking; slot 14 is the phone and
    // slot 15 the office phone.
    if (VStopLayout.toShowOption(1, '2')) {
      labelPhone.setAutoLinkMask(0);
    }
    labelPhone.setText(stop.toPhone(phone));

    String officePhone = stop.getStringData(15);
    if (VStopLayout.toShowOption(0, '2')) {
      labelOfficePhone.setAutoLinkMask(0);
    }
    labelOfficePhone.setText(stop.toPhone(officePhone));

    String pCode = getExtraField("PriorityCode");
    // The priority-code row is shown only when that extra field is non-empty; otherwise it keeps
    // its layout visibility.
    if (pCode != null && pCode.length() > 0) {
      TextView l1 = (TextView) findViewById(R.id.stop_lext1);
      TextView l1v = (TextView) findViewById(R.id.stop_ext1);
      l1.setText("Priority Code");
      l1v.setText(pCode);
      l1.setVisibility(View.VISIBLE);
      l1v.setVisibility(View.VISIBLE);
    }

    // The fix-address link is offered only under Flash while the stop is not completed.
    if (M4Flag.isFlash() && !VStop.curStop.hasCompleted()) {
      labelFix.setVisibility(View.VISIBLE);
      labelFix.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          popFixAddr();
        }
      });
    }

    labelTwindow.setText(stop.getTimeWindow());
    // INVISIBLE keeps the reservation marker's space so the layout does not shift.
    labelReservation.setVisibility((stop.isReservation()) ? View.VISIBLE : View.INVISIBLE);

    String eta = stop.sEta;
    labelTeta.setText(eta);

    // Zero or negative arrival and departure times show a single space.
    if (stop.tArrive > 0) {
      labelTarr.setText(M4Util.toTime(stop.tArrive));
    } else {
      labelTarr.setText(" ");
    }

    int arrTimeColor = stop.getArrTimeStatus();
    // A status below 0 passes resource 0, which removes the background colour.
    labelTarr.setBackgroundResource((arrTimeColor >= 0) ? VStop.curStop.getTimeColor(arrTimeColor) : 0);

    if (stop.tDepart > 0) {
      labelTdep.setText(M4Util.toTime(stop.tDepart));
    } else{
      labelTdep.setText(" ");
    }

    // Planned and actual service times are shown in minutes; 0 shows a blank.
    if (stop.tPsvc > 0) {
      labelPservice.setText(stop.tPsvc + " " + this.getString(R.string.stop_min));
    } else {
      labelPservice.setText(" ");
    }

    if (stop.tSvc > 0) {
      labelService.setText(stop.tSvc + " " + this.getString(R.string.stop_min));
    } else {
      labelService.setText(" ");
    }

    int svcTimeColor = stop.getSvcTimeStatus();
    labelService.setBackgroundResource((svcTimeColor >= 0) ? VStop.curStop.getTimeColor(svcTimeColor) : 0);

    labelSigner.setText(stop.getSigner());
    String value = " ";

    // The COD amount is shown with the currency symbol only once completion step 21 is recorded.
    if (VStop.curStop.stop.isCompleted(21)) {
      value = M4Util.getCurrencySysmbol() + stop.getCOD();
    } else {
      value = " ";
    }

    labelCod.setText(value);

    String lbl = VLabel.getLabel("stop", "cod");
    // A configured COD caption replaces the layout's text.
    if (lbl != null)
      labelCodLbl.setText(lbl);

    String scancode = stop.getScanCode();
    // A non-empty scan code takes over the COD row, replacing both its caption and its value.
    if ((scancode != null) && (scancode.length() > 0)) {
      String sc = this.getString(R.string.stop_scancode);
      String scTxt = VLabel.getLabel("stop", "scancode");
      if (scTxt != null) {
        labelCodLbl.setText(scTxt);
      } else {
        labelCodLbl.setText(sc);
      }

      labelCod.setText(scancode);
    }

    statusTxt.setText(VStop.curStop.getStatusText(this));

    int tmpc = VStop.curStop.getStatusColor(false);
    statusIcon.setBackgroundResource(tmpc);

    // Charge-to and caller rows appear only under JSL; other modes hide all four views.
    if (M4Flag.isJSL()) {
      labelChargeToVal.setText(VStop.curStop.stop.getChargeToName());
      labelCallerVal.setText(VStop.curStop.stop.getContactName());

    } else {
      labelChargeTo.setVisibility(View.GONE);
      labelChargeToVal.setVisibility(View.GONE);
      labelCaller.setVisibility(View.GONE);
      labelCallerVal.setVisibility(View.GONE);
    }

    TextView theView = (TextView) findViewById(R.id.TextView23);
    // displayAttr hides both caption and value for blank text; comments come from slot 25, and the
    // caption is then renamed under one flag.
    displayAttr(theView, labelComment, VStop.curStop.stop.getStringData(25));
    if (M4Flag.isJoerns()) {
      theView.setText(R.string.jrn_stop_comments);
    }

    theView = (TextView) findViewById(R.id.stop_instr);
    String instruction = stop.getStringData(26);

    if (M4Flag.isFlash() && (instruction == null || instruction.length() == 0)) {
      instruction = " ";
    }

    displayAttr(theView, labelInstr, instruction);

    theView = (TextView) findViewById(R.id.stop_xstreet);
    // Cross street comes from slot 24 and follows the same hide-when-blank rule.
    displayAttr(theView, labelXstreet, stop.getStringData(24));

    if (M4Flag.isCoppel()) {
      // Under one flag, the JaulaAnt extra value fills the extra row when present.
      String extra = null;
      if ((extra = stop.getExtraData("JaulaAnt", false)) != null) {
        TextView extraLabel = (TextView) findViewById(R.id.stop_extra);
        TextView extraValue = (TextView) findViewById(R.id.stop_extra_value);
        extraLabel.setVisibility(View.VISIBLE);
        extraLabel.setText("JaulaAnt");
        extraValue.setVisibility(View.VISIBLE);
        extraValue.setText(extra);
      }
    }

    if (M4Flag.isJoerns()) {
      // The order reason blinks until the stop is arrived and stops blinking after. Before
      // arrival, an alert is also requested whenever the reason maps to a message id above 0.
      String ordReason = stop.getExtraData("JRN_OrdReason", false);
      if (ordReason != null && ordReason.trim().length() > 0 && labelOrderReason != null) {
        labelOrderReason.setText(ordReason);
        labelOrderReason.setVisibility(View.VISIBLE);
        if (VStop.curStop != null && VStop.curStop.hasArrived()) {
          VBlink.get().unblink(labelOrderReason);
        } else {
          VBlink.get().blink(labelOrderReason);
          int orderMsgId = JRNExtraDataManager.getAlertOrderMsg(ordReason);
          if (orderMsgId > 0) {
            JRNOrderReasonAlertDialog.popAlert(StopDetail.this, R.string.jrn_alert_orderreason_title, orderMsgId, stop.serialno);
          }
        }
      }

      // The stop info text reuses the same extra row and, when present, replaces its value.
      String extraInfo = JRNExtraDataManager.getStopInfo(this, stop);
      if (extraInfo != null) {
        TextView extraData = (TextView) findViewById(R.id.stop_extra);
        TextView extraDataVal = (TextView) findViewById(R.id.stop_extra_value);

        extraData.setVisibility(View.VISIBLE);
        extraDataVal.setVisibility(View.VISIBLE);
        extraDataVal.setText(extraInfo);

      }

      labelCustomer.setVisibility(View.GONE);
      labelCO.setVisibility(View.GONE);
    }

    // refresh the gridview
    if (grid != null) {
      // Null on the first call from onCreate; later calls force getView to run again so the
      // enabled states follow the stop.
      grid.invalidateViews();
    }
  }

  /**
   * Shows the value with its first letter upper-cased, or hides both caption and value when the
   * value is null or only whitespace.
   */
  private synchronized void displayAttr(TextView lView, TextView vView, String value) {
    if ((value != null) && (value.trim().length() > 0)) {
      vView.setText(M4Util.toFirstUpper(value));
    } else {
      lView.setVisibility(View.GONE);
      vView.setVisibility(View.GONE);
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent i) {
    super.onActivityResult(requestCode, resultCode, i);
    // Only the photo request (code 17) is handled, and only when result data came back; the saved
    // file path and comments are stored and the stop is marked as having a photo.
    if (requestCode == 17 && i!= null) {
      VMediaManger.saveMedia(i.getStringExtra("filepath"), i.getStringExtra("comments"));
      VStop.curStop.stop.setPhoto();
    }
  }

  @Override
  public void finish() {
    super.finish();
    // Dropping the held stop after finishing means a later getCurProcessStop call falls back to
    // the live VStop state.
    curProcessStop = null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Under one flag, leaving with back clears the order-reason alert state.
    if (M4Flag.isJoerns()) {
      JRNOrderReasonAlertDialog.Clear();
    }
  }

  @Override
  public synchronized void onRestart() {
    super.onRestart();

    // Cleared on return because the address touch listener set it before leaving for navigation.
    RouteList.inDirection = false; // when re-entering from turn-by-turn

    // The screen closes and the active stop and last action are reset when the last command was 3
    // or 57, or when TB mode's current stop has departed; otherwise the details are redrawn.
    if (VActionManager.CurActId == 3 || VActionManager.CurActId == 57 || (M4Flag.isTB() && VStop.getCurM4Stop().hasDeparted())) {
      VStop.activeStop = null;
      VActionManager.CurActId = -1;
      finish();
    } else {
      showStopDetail();
    }

    VStop.curActivity = this;
  }

  /**
   * Static so any screen can call it with its own context; nothing happens when the current stop
   * has no match. MatchStop receives the matched stop's display position and ticket.
   */
  public static synchronized void showMatchStop(Context cxt, M4Stop stop) {
    M4Stop mstop = VStop.curStop.getMatchStop(stop);

    if (mstop != null) {
      int pos = VStop.getVStopIndex(mstop);

      Intent intent = new Intent(cxt, MatchStop.class);
      intent.putExtra("stopno", pos);
      intent.putExtra("ticket", mstop.ticket);
      cxt.startActivity(intent);
    }
  }

  /**
   * Returns null when the current stop has no extra data or the key is absent.
   */
  private synchronized String getExtraField(String label) {
    String data = null;
    M4StopData extraData = VStop.curStop.stop.stopExtraData;
    if (extraData != null) {
      data = extraData.getData(label);
    }
    return data;
  }

  /**
   * In TB mode it gathers each scan object whose stop id equals the current stop's serial number,
   * returning null when none match; otherwise it returns ExtraDataManager's dump.
   */
  private synchronized String dbgExtraData() {
    String extraData = null;
    if (M4Flag.isTB()) {
      StringBuffer dbg = new StringBuffer();
      List<CssScanObjectManager> list = CssScanObjectManager.Get();
      String sid;
      if (list != null) {
        for (CssScanObjectManager obj : list) {
          sid = obj.getStopId();
          if (sid != null && sid.equals(VStop.getCurM4Stop().serialno)) {
            dbg.append(obj.toString() + "\n");
          }
        }
      }
      if (dbg.length() > 0) {
        extraData = dbg.toString();
      }
    } else {
      ExtraDataManager m = new ExtraDataManager();
      extraData = m.dump();
    }
    return extraData;
  }

  /**
   * Builds one line per item as "lineno rc=status:scancode", using "none" for a missing scan code.
   * An empty or null list yields "Items--- None", so the result is never null.
   */
  private synchronized String dbgItemData(M4Stop stop) {
    StringBuffer dbg = new StringBuffer();
    List<M4Item> items = stop.getItems();
    String sc;
    int rc;
    if (items != null) {
      for (M4Item item : items) {
        rc = item.getStatus();
        sc = item.getScancode();
        if (sc == null) {
          sc = "none";
        }
        dbg.append("\n" + item.lineno + " rc=" + rc + ":" + sc);
      }
    }
    if (dbg.length() > 0) {
      dbg.insert(0, "Items---");
    } else {
      dbg.insert(0, "Items---"+" None");
    }
    return dbg.toString();
  }

  /**
   * The header line holds serial number, order type and arrival/departure flags, for example "A*"
   * for arrived but not departed. The dialog is shown only when the current stop exists.
   */
  private synchronized void dbgStop() {
    M4Stop stop = VStop.curStop.stop;
    if (stop != null) {
      String arrived = (stop.hasArrived() ? "A" : "*");
      String depart = (stop.hasDeparted()? "D" : "*");
      StringBuffer dbg = new StringBuffer(stop.serialno + " " + stop.getOneOrderType() + " " + arrived+depart + "\n");
      String extraData = dbgExtraData();
      if (extraData != null) {
        dbg.append("===\n" + extraData + "\n===\n");
      }

      dbg.append("Signer="+stop.getSigner()+"\n");
      // extra data
      dbg.append("Extra Data -----\n");
      M4StopData sData = stop.stopExtraData;
      if (sData != null && sData.data != null) {
        String v;
        Map<String,String> edat = sData.data;
        // Entries appear in whatever order the map's key set yields them; null values print as
        // empty after "=".
        for (String k : edat.keySet()) {
          v = edat.get(k);
          if (v == null) {
            v = "";
          }
          dbg.append(String.format("%s=%s\n", k,v));
        }
      }
      // item data
      String x = dbgItemData(stop);
      if (x != null) {
        dbg.append(x);
      }

      if (dbg.length() > 0) {
        new AlertDialog.Builder(this)
            .setTitle("Stop Data")
            .setMessage(dbg.toString())
            .show();
      }
    }
  }

  private synchronized void popFixAddr() {
    // Clearing both edits first means a dialog opened and confirmed without typing changes nothing
    // in saveAddr.
    nAddr1 = nAddr2 = null;
    final View editV = getLayoutInflater().inflate(R.layout.keyin_2edit, null);

    TextView tv = (TextView)editV.findViewById(R.id.ledit1);
    tv.setText(R.string.stop_addr1);
    mEdit1 = (TextView)editV.findViewById(R.id.edit1);
    // Text is set before the watcher is attached, so prefilling the box is not counted as an edit.
    mEdit1.setText(addr1);
    // nAddr1 and nAddr2 are only set when the text is edited in this dialog. saveAddr treats null as unchanged.
    mEdit1.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        nAddr1 = s.toString();
      }
    });

    tv = (TextView)editV.findViewById(R.id.ledit2);
    mEdit2 = (TextView)editV.findViewById(R.id.edit2);
    tv.setText(R.string.stop_addr2);
    mEdit2.setText(addr2);
    mEdit2.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        nAddr2 = s.toString();
      }
    });

    // OK saves through saveAddr, Reset restores the original address through resetAddr, and Cancel
    // leaves everything as it was.
    new AlertDialog.Builder(this)
        .setTitle(R.string.stop_fix_addr)
        .setView(editV)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            saveAddr();
          }
        })
        .setNeutralButton(R.string.btn_reset, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            resetAddr();
          }
        })
        .setNegativeButton(R.string.btn_cancel, null)
        .show();
  }

  /**
   * Removes the stored edits and re-reads both lines from the stop. Under Flash it rebuilds the
   * name text with a non-blank second line, then redraws the address.
   */
  private synchronized void resetAddr() {
    VStop.curStop.stop.clearEditAddress();
    addr1 = VStop.curStop.stop.getAddressLine1();
    addr2 = VStop.curStop.stop.getAddressLine2();
    if (M4Flag.isFlash()) {
      String addr = "";
      if (addr2 != null && addr2.trim().length() > 0) {
        addr += "\n" + addr2;
      }
      mCustName.setText(VStop.curStop.stop.getCustomerName() + addr);
    }
    mAddr.setText(VStop.curStop.stop.getAddress());
  }
  private synchronized void saveAddr() {
    // Only a typed value that differs from the shown one is stored, as extra data EditedAddr1 or
    // EditedAddr2; for example, typing "12 Oak Rd" over "10 Oak Rd" stores the new line and
    // updates addr1.
    if (nAddr1 != null && !nAddr1.equals(addr1)) {
      addr1 = nAddr1;
      VStop.curStop.stop.putExtraData("EditedAddr1", addr1);
    }
    if (nAddr2 != null && !nAddr2.equals(addr2)) {
      addr2 = nAddr2;
      VStop.curStop.stop.putExtraData("EditedAddr2", addr2);
    }
    // update the screen
    if (M4Flag.isFlash()) {
      String addr = "";
      if (addr2 != null && addr2.trim().length() > 0) {
        addr += "\n" + addr2;
      }
      mCustName.setText(VStop.curStop.stop.getCustomerName() + addr);

      // do the EDS to indicate fixed address
      submitAddr(addr1, addr2);
    }
    mAddr.setText(VStop.curStop.stop.getAddress());
  }

  /*
   * submit with multiple pairs
   */
  private synchronized void submitAddr(String addr1, String addr2) {
    List<String> xlist = new ArrayList<String>();
    List<String> vlist = new ArrayList<String>();
    if (addr1 != null) {
      xlist.add("Address1");
      vlist.add(addr1);
    }
    if (addr2 != null) {
      xlist.add("Address2");
      vlist.add(addr2);
    }
    MobilSend.EDS1(VStop.curStop.stop, xlist, vlist);
  }

  /*
   * safe toUppper
   */
  private synchronized String toUpper(String s) {
    String value = "";
    if (s != null) {
      value = s.toUpperCase();
    }
    return value;
  }

}
