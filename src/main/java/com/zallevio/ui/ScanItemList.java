/*
 * Lets the user confirm the items of the current stop by scanning barcodes through an external
 * scanner intent or by typing codes into a dialog, and marks matching items as scanned, or as
 * rescanned when the rescan action is running. onCreate decides whether the action is allowed,
 * then builds the item list through init and a two-command grid. The show-all checkbox drives
 * refreshList, which rebuilds the adapter from the shared items list. Every scan or typed code
 * first passes validateCode, which stores it in _scancode, and scanned then matches that value
 * against the list. On finish the stop's status and action states are updated once nothing is left
 * unscanned; otherwise the user may be asked about under-scanning.
 */
package com.zallevio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;

import java.util.ArrayList;

/**
 * State is shared with other screens through static fields of VStop and VItem, and this activity
 * both reads and writes them.
 */
public class ScanItemList extends ListActivity {

/**
 * True when the current action id is 47; every scan, check and count then uses the item's
 * rescanned state instead of its scanned state.
 */
boolean isRestartScan;
/**
 * Computed once in onCreate. When false, the grid commands stay disabled and finish leaves the
 * stop untouched.
 */
boolean isValidAction;
GridView grid;
String label_item, label_itemscancode;
ArrayList<ScanItem> items;
RowAdapter adp;
boolean hasScanner;
/**
 * Holds the last code accepted by validateCode. scanned, popNotFound and popAddItemScancode all
 * read it.
 */
String _scancode;
EditText mEdit1;
Button dialogOk;
AlertDialog keyinDialog;
/**
 * Set when the scancode label's mask is 'N', which switches the key-in field to a numeric
 * keyboard.
 */
boolean keyinNumeric;
/**
 * Checked shows every item; unchecked shows only items not yet scanned as of the last refresh.
 */
CheckBox mShowCheckBox;

  final private static int SCAN_NOTFOUND = 0;
  final private static int SCAN_FOUND_CONTINUE = 1;
  final private static int SCAN_FOUND_STOP = 2;
  /**
   * Under-scan is offered only when the under-scan status code is positive. finish uses this to
   * decide whether to ask before leaving with unscanned items.
   */
  public static boolean canUnderScan() {
    return M4RetCode.RCT_ICODE_US > 0;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.scanon);

    // 47: rescan items action
    isRestartScan = VAction.CurActId == 47;
    TextView mTitle = (TextView) findViewById(R.id.TextView01);
    String residTitle = getString(R.string.act_items);

    String newLabel = VLabel.getLabel("item", "item");
    if (newLabel != null) {
      label_item = newLabel;
      residTitle = label_item + "s";
    } else {
      label_item = getString(R.string.item_viewitem);
    }

    if (isRestartScan) {
      residTitle = getString(R.string.act_rescanitem);
    } else if (VAction.CurActId == 38) {
      residTitle = getString(R.string.act_scanitem);
    }
    mTitle.setText(residTitle);

    // The action is valid only on a stop that has arrived and is not completed, and whose status
    // is zero or below, equals the IE code, or still requires item scanning.
    isValidAction = (!VStop.curStop.hasCompleted() && VStop.curStop.hasArrived()
        && (VStop.curStop.stop.getStatus() <= 0
            || VStop.curStop.stop.getStatus() == M4RetCode.RCT_ICODE_IE
            || VStop.curStop.stop.requireScanItem()));

    label_itemscancode = getString(R.string.item_scancode);
    String label = VLabel.getLabel("item", "scancode");
    if (label != null) {
       label_itemscancode = label;
    } 
    VLabel vScancode = new VLabel("item", "scancode") ;
    keyinNumeric = (vScancode != null && vScancode.mask == 'N');

    // Register this as the current activity
    VStop.curActivity = ScanItemList.this;

    // Builds items and the first adapter from VStop.curStop.
    init();

    // grid: 40 = key in, 19 = scan barcode
    int[] cmdIds = { 40, 19 };
    String[] cmdNames = { getString(R.string.act_keyin), getString(R.string.act_scanbarcode) };
    int[] cmdIcons = { R.drawable.m4keyin, R.drawable.m4barcode };
    ArrayList<ImageIconModel> cmdmodels = new ArrayList<ImageIconModel>(); 
    for (int ii = 0 ; ii < cmdNames.length ; ii++) {
      // Initial enable flag: key-in needs only a valid action with items left to scan, while
      // barcode scanning also needs an installed scanner app.
      boolean z = isValidAction && !VStop.curStop.doneScanItems() 
           && (cmdIds[ii] == 40 || VApplication.isScannerInsalled(ScanItemList.this));
      cmdmodels.add(new ImageIconModel(cmdIds[ii], cmdNames[ii], cmdIcons[ii], null, z));
    }
    grid = (GridView) findViewById(R.id.GridView01);
    grid.setNumColumns(cmdmodels.size());

    grid.setAdapter(new ImageIconAdapter(ScanItemList.this, cmdmodels) {
       @Override
       public View getView(int position, View convertView, ViewGroup parent) {

         View rowView = convertView;
         ImageIconHolder tag; 
         boolean enabled = false;

         if (convertView == null) {
           rowView = getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
           tag = new ImageIconHolder(rowView);
           rowView.setTag(tag);
           tag.mIcon.setTag(position);
           tag.mIcon.setOnClickListener(new View.OnClickListener() {
              // The position is read from the tag because the cell may be recycled; the tag is
              // refreshed on every bind.
              public void onClick(View v) { int pos = (Integer) v.getTag();
                 ImageIconModel model = getItem(pos);
                 switch (model.id) {
                 case 40: popKeyin(); break;
                 case 19: toScan(); break;
                 }
              }
          });
        } else {
          tag = (ImageIconHolder) rowView.getTag();
          tag.mIcon.setTag(position);
        }
        ImageIconModel model = getItem(position);
        // Recomputed on every bind, so onRestart's invalidateViews picks up progress. During a
        // rescan, commands stay enabled while any item is not yet rescanned; otherwise they stay
        // enabled while the stop still has items to scan.
        if (isValidAction) {
          boolean z1 = (!isRestartScan && !VStop.curStop.doneScanItems())
            || (isRestartScan && VStop.curStop.stop.getUnRescannedItemCount() > 0);
          boolean z2 = (model.id == 40) || VApplication.isScannerInsalled(ScanItemList.this);
          enabled = z1 && z2;
        }
        tag.mTxt.setText(model.txt);
        tag.mTxt.setEnabled(enabled);
        tag.mIcon.setEnabled(enabled);
        tag.mIcon.setBackgroundResource(model.icon);
        return(rowView);
      }
    });
    ImageView mHelp = (ImageView) findViewById(R.id.help);
    HelpDialog.showLogo(this, mHelp);

    mShowCheckBox = (CheckBox) findViewById(R.id.checkBox1);
    mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
       @Override
       public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              refreshList();
       }
    });

    // Show all items by default, except for JSL while the action is valid
    boolean z = ! (M4Flag.isJSL() && isValidAction);
    mShowCheckBox.setChecked(z);
  }

  @Override protected void onRestart() {
    super.onRestart();

    // Rows and grid are refreshed because item state may have changed in ItemDetail, opened from
    // onListItemClick. The VItem selection set there is cleared here.
    refreshList();

    if (grid != null) {
       grid.invalidateViews();
    }

    VStop.curActivity = ScanItemList.this;
    VItem.curItem = null;
    VItem.itemno = 0;
    VItem.ItemCmd = 0;
  }

  @Override public void finish() {
    boolean okToFinish = true;
    if (isValidAction) {
      // Counts only rows in the current adapter. With the checkbox unchecked, those are the items
      // that were unscanned at the last refresh.
      int unScanned = getUnscanned();
      if (unScanned == 0) {
        // With nothing left, the stop status is derived from item status, and actions 38 and 14
        // are set to state 1 before the previous and next stops are recomputed.
        VStop.curStop.stop.fixStatusFromItemStatus();
        VStop.curStop.setActionState(38, 1);
        VStop.curStop.setActionState(14, 1);
        VStop.curStop.setPrevNext();
      } else if (canUnderScan()) {
        okToFinish = false;
        popItemUnscanned(unScanned);
      }
    }
    if (okToFinish) {
      super.finish();
    }
  }

    /**
     * Does nothing when VStop.vstops is null. Items come from getItemsRequiredScan, followed by
     * any scancodes already added to the stop; those added scancodes have no M4Item.
     */
    public void init() {
        if (VStop.vstops != null) {
            items = new ArrayList<ScanItem>();
            M4Stop stop = VStop.curStop.stop;
            ArrayList<M4Item> listItems = stop.getItemsRequiredScan();
            if (listItems != null) {
                for (M4Item item : listItems) {
                    ScanItem fitem = new ScanItem(item);
                    items.add(fitem);
                }
            }
            String[] addedItemScancodes = VStop.curStop.stop.getAddedItemScancodes();
            if (addedItemScancodes != null) {
            // Added scancodes are numbered after the stop's items. With 5 items and 2 added codes,
            // they get line numbers 6 and 7.
            int lineno = VStop.curStop.stop.getItems().size() + 1;
                for (String scancode : addedItemScancodes) {
                    items.add(new ScanItem(scancode, lineno++));
                }
            }
            // With no items the list adapter stays unset, so getModel returns null and
            // getUnscanned counts 0.
            if (items.size() > 0) {
                adp = new RowAdapter(items);
                setListAdapter(adp);
                getListView().setSelectionFromTop(0,0);
            }
        }
    }

    // Re-populate the list according to the show-all checkbox
    private void refreshList() {
       if(items == null || mShowCheckBox == null){
          return;
       }
       // A fresh list is built each time, so items itself is never filtered; scans made while the
       // list is filtered update the shared ScanItem objects.
       ArrayList<ScanItem> showItems = new ArrayList<ScanItem>();
       int ii;
        for ( ii=0; ii < items.size(); ii++){
           if(mShowCheckBox.isChecked() ){
              showItems.add(items.get(ii));
           }else if(!mShowCheckBox.isChecked() && !items.get(ii).isScanned()) {
              showItems.add(items.get(ii));
           }
        }
        // When nothing qualifies, for example when every item is scanned and the checkbox is
        // unchecked, the adapter is set to null. The list then shows empty and getUnscanned
        // returns 0.
        adp = null;
        if (showItems.size() > 0) {
            adp = new RowAdapter(showItems);
        }
        setListAdapter(adp);
    }

  private void toScan() {
    // Uses the ZXing scan intent. Request code 19 matches the grid's scan command id and is the
    // code onActivityResult handles.
    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
    startActivityForResult(intent, 19);
  }

  @Override protected void onActivityResult(int reqCode, int resultcd, Intent data) {
    // Cancelled scans and other request codes are ignored, so the scanner is not relaunched.
    if (resultcd == RESULT_OK) {
      switch (reqCode) {

      case 19:
        if (data != null) {
          String code = data.getStringExtra("SCAN_RESULT");
          if (code != null) {
            // A code accepted by ScanAll.IsValid marks every listed row as scanned instead of
            // matching one item.
            if (ScanAll.IsValid(code)) {
              scanAll();
            } else if (validateCode(code)) {
              // After a matched code the scanner relaunches while work remains, and the screen
              // finishes once none is left. For an unknown code, scanned shows a dialog and the
              // loop stops.
              if (scanned(code, "S") == SCAN_FOUND_CONTINUE) {
                if (okToContinue()) {
                  toScan();
                } else {
                  finish();
                }
              }
            } else {
              // A blank code is reported and the scanner is reopened.
              errorInvalid();
              toScan();
            }
          }
        }
        break;
      }
    }
  }

  /**
   * Matches against _scancode, set by the preceding validateCode call, not against scanCode. It
   * marks each matching item up to and including the first one not yet scanned, and returns
   * SCAN_FOUND_CONTINUE for any match, otherwise SCAN_NOTFOUND.
   */
  public int scanned(String scanCode, String method) {
    boolean found = false;
    int retcd = SCAN_NOTFOUND;
    int idx = -1;
    int num = items.size();
    ScanItem sitem = null;
    // The loop stops right after the first unscanned match, so sitem is that item when idx is set.
    // Example: for rows A (scanned), A, A, scanning A touches the first two rows and ends with idx
    // 1.
    for (int ii = 0; idx < 0 && ii < num; ii++) {
      sitem = items.get(ii);
      if (sitem.scancode.equals(_scancode)) {
        found = true;
        if (!sitem.isScanned()) {
          idx = ii;
        }
        sitem.scanned(method);
      }
    }
    if (found) {
      retcd = SCAN_FOUND_CONTINUE;
      // idx stays -1 when every match was already scanned. This includes added scancodes, whose
      // isScanned is always true.
      if (idx >= 0) {
        if (sitem.isScanned()) {
           // An unchecked box means a filtered list, so it is rebuilt to drop the row just
           // scanned; a full list only needs redrawing.
           if(!mShowCheckBox.isChecked()){
              refreshList();
           }else
              adp.notifyDataSetChanged();
           echoScanned();
        } else {
          echoFound();
        }
      } else {
        echoScannedAlready();
      }
    } else if (VStop.curStop.stop.canAddItemScancode()) {
      popAddItemScancode();
    } else {
        popNotFound();
    }
    return retcd;
  }

  /**
   * Starts from the adapter's row count and subtracts scanned rows. For example, 4 shown rows with
   * 1 scanned gives 3.
   */
  private int getUnscanned() {
    int num = 0;
    if (adp != null) {
      num = adp.getCount();
    }
    int numUnchecked = num;
    for (int ii=0; ii<num; ii++) {
      ScanItem item = getModel(ii);
      if (item.isScanned()) {
        --numUnchecked;
      }
    }
    return numUnchecked;
  }

  /**
   * Scanning continues while rows remain unscanned or while the stop accepts extra scancodes, so a
   * stop that accepts additions never ends the scan loop on its own.
   */
  private boolean okToContinue() {
    return getUnscanned() != 0 || VStop.curStop.stop.canAddItemScancode();
  }

  // Clears the rescanned count of every item of the stop
  private void resetScanned() {
    ArrayList<M4Item> lstItems = VStop.curStop.stop.getAllItems();
    if (lstItems != null) {
      int num = lstItems.size();
      for (int ii=0; ii<num; ii++) {
        lstItems.get(ii).setRescannedCount(0);
      }
      // The grid is redrawn because its enabled state depends on the count of items not yet
      // rescanned.
      if (grid != null) {
         grid.invalidateViews();
      }
    }
  }

  private void popNotFound() {
    // The title uses the configurable scancode label, and the rejected code is the message.
    String title = String.format(getString(R.string.scan_notfound), label_itemscancode);
    String msg = _scancode;
    VSpeech.ringspeak(this, title);
    new AlertDialog.Builder(ScanItemList.this)
      .setTitle(title)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage(msg)
      .setPositiveButton(R.string.btn_ok,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) { } })
      .show();
  }

  private void popItemUnscanned(int count) {
    // For a count of 3, the message is shown and spoken with 3 and the item label.
    String msg = String.format(getString(R.string.scan_underscan_msg), count, label_item);
    VSpeech.ringspeak(this, msg);
    new AlertDialog.Builder(ScanItemList.this)
      .setTitle(R.string.scan_underscan)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage(msg)
      .setPositiveButton(R.string.btn_yes,
                     new DialogInterface.OnClickListener() {
                       // Yes only closes the dialog, so the screen stays open for more scanning.
                       public void onClick(DialogInterface dialog, int whichButton) {  } 
                      })
      .setNegativeButton(R.string.btn_no, 
                     new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int whichButton) { 
                         setItemUnderScanned();
                         finish();
                       }
                     })
      .show();
  }

  private void popAddItemScancode() {
    String title = String.format(getString(R.string.scan_notfound), label_itemscancode);
    String msg = _scancode + "\n\n" + getString(R.string.scanitem_addmsg);
    VSpeech.ringspeak(this, title + " " + getString(R.string.scanitem_addmsg));
    new AlertDialog.Builder(ScanItemList.this)
      .setTitle(title)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage(msg)
      .setPositiveButton(R.string.btn_yes,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                int idx = VStop.curStop.stop.addItemScanCode(_scancode) + 1;
                  ScanItem sItem = new ScanItem(_scancode, VStop.curStop.stop.getItems().size() + idx);
                  // Appended to the shared items list so later scans match it. Added rows count as
                  // scanned, so refreshList shows the row only while the checkbox is checked.
                  items.add(sItem);
                  refreshList();
              } })
      .setNegativeButton(R.string.btn_no, null)
      .show();
  }

  private void popKeyin() {
    // Read again on each open. Only with a hardware scanner does a newline in the field count as a
    // completed scan.
    hasScanner = UIUtility.hasScanner();
    View vkeyin = getLayoutInflater().inflate(R.layout.keyin_2edit, null);
    TextView lEdit1 = (TextView) vkeyin.findViewById(R.id.ledit1);
    lEdit1.setText(label_itemscancode);
       mEdit1 = (EditText) vkeyin.findViewById(R.id.edit1);
    if (keyinNumeric) {
      mEdit1.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
       mEdit1.addTextChangedListener(new TextWatcher() {
      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      // validateCode runs on every edit, so _scancode follows the typed text and the OK button
      // submits it.
      public void afterTextChanged(Editable s) {
        String code = s.toString();
        boolean isValid = validateCode(code);
          // A hardware scanner ends its input with a newline
          if (code.contains("\n") && hasScanner) {
           // The newline is stripped and the code validated again, so _scancode holds the code
           // without it before scanned runs. Clearing the field fires this watcher again with an
           // empty string, which disables OK.
           code = code.replace("\n", "");
           if (validateCode(code)) {
             scanned(_scancode, "S");
            mEdit1.setText("");
              if (!okToContinue()) {
                keyinDialog.dismiss();
                finish();
              }
           }
        } else {
          // OK is enabled only for non-blank text.
          dialogOk.setEnabled(isValid);
        }
      } 
    });
    TextView lEdit2 = (TextView) vkeyin.findViewById(R.id.ledit2);
    TextView mEdit2 = (TextView) vkeyin.findViewById(R.id.edit2);
    lEdit2.setVisibility(View.GONE);
    mEdit2.setVisibility(View.GONE);

    keyinDialog = new AlertDialog.Builder(ScanItemList.this)
      .setTitle(getString(R.string.scanon_keyin))
      .setView(vkeyin)
      .setPositiveButton(R.string.btn_ok,
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Typed entries are recorded with method "K"; scanner input uses "S".
              scanned(_scancode, "K");
              if (!okToContinue()) {
                finish();
              }
            } })
      .show();
    // The button exists only after show(), so it is fetched and disabled here, and the watcher
    // enables it.
    dialogOk = keyinDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    dialogOk.setEnabled(false);
  }

  // Marks every listed item as scanned
  private void scanAll() {
    // With no adapter nothing is marked. Rows stay visible while the box is unchecked until the
    // next refreshList.
    if (adp != null) {
      int num = adp.getCount();
      for (int ii=0; ii<num; ii++) {
        ScanItem item = getModel(ii);
        item.scanned("S");
      }
      adp.notifyDataSetChanged();
    }
  }

  private boolean validateCode(String code) {
    boolean isOK = false;
    // Blank or whitespace-only codes fail. A valid code is stored untrimmed in _scancode as a side
    // effect.
    if (code != null && code.trim().length() > 0) {
      isOK = true;
      _scancode = code;
    }
    return isOK;
  }

  private void setItemUnderScanned() { // set status Under-Scan on every unscanned item
    for (ScanItem sitem : items) {
      // Added scancode rows always count as scanned, so only rows with an M4Item can change here.
      if (!sitem.isScanned()) {
          sitem.underScan();
      }
    }
  }

  public void echoScanned() {
    String msg = String.format(getString(R.string.scan_scanned),label_item);
    // Confirmations use speak, while errors and warnings use ringspeak.
    VSpeech.speak(this, msg);
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  public void echoFound() {
    String msg = String.format(getString(R.string.scan_found), label_itemscancode);
    VSpeech.speak(this, msg);
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  public void echoScannedAlready() {
    String msg = String.format(getString(R.string.scan_scanned_already), label_item);
    VSpeech.speak(this, msg);
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  public void errorInvalid() {
    String msg = String.format(getString(R.string.scanon_incorrect), label_itemscancode);
    VSpeech.ringspeak(this, msg);
  }

  private ScanItem getModel(int position) {
    // Returns null when no adapter is set. Position refers to the list currently shown, which may
    // be filtered.
    return adp!=null ? adp.getItem(position) : null;
  }

  final class ItemRowHolder {
    TextView mItemNo;
    TextView mDescription;
    TextView lCode, mCode;
    TextView lStatus, mStatus, mStatusColor;
    CheckBox mcheckbox;

    ItemRowHolder(View base) {
      mItemNo = (TextView) base.findViewById(R.id.item_no);
      mDescription = (TextView) base.findViewById(R.id.item_desc);
      lCode = (TextView) base.findViewById(R.id.item_code);
      if (label_itemscancode != null) {
        lCode.setText(label_itemscancode + ":");
      } else {
        lCode.setText(getString(R.string.item_scancode) + ":");
      }
      mCode = (TextView) base.findViewById(R.id.item_code_value);
      lStatus = (TextView) base.findViewById(R.id.item_status);
      mStatus = (TextView) base.findViewById(R.id.item_status_value);
      mStatusColor = (TextView) base.findViewById(R.id.item_status_color);
      mcheckbox = (CheckBox) base.findViewById(R.id.checkBox1);
      mcheckbox.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) { CheckBox ckb = (CheckBox) v;
            int pos = (Integer) v.getTag();
            ScanItem sitem = getModel(pos);
              // The checkbox only mirrors the scan state; undo the user's toggle
              ckb.setChecked(sitem.isScanned());
        }
      }); 
    }
  }

  /**
   * Wraps either a stop item or an added scancode with no item. Added ones keep their own line
   * number; stop items leave lineno at 0 and show the item's own number.
   */
  class ScanItem {
    String scancode;
    M4Item item;
    int lineno;

    public ScanItem(M4Item m4Item) {
      scancode = m4Item.getScancode();
      item = m4Item;
    }

    public ScanItem(String scancode, int lineno) {
      this.scancode = scancode;
      this.item = null;
      this.lineno = lineno;
    }

    /**
     * Has no effect for added scancodes. During a rescan only the rescanned flag is set; in either
     * case the status becomes OK, and the method letter is stored only when the scan-method flag
     * requires it.
     */
    public void scanned(String method) {
      if (item != null) {
        if (isRestartScan) {
          item.setRescanned();
        } else {
          item.setScanned();
        }
        item.setStatus(M4RetCode.RCT_ICODE_OK);
        if (M4Flag.requireScanMethod()) {
          item.setScanMethod(method);
        }
      }
    }

    public void underScan() {
       if (item != null) {
         item.setStatus(M4RetCode.RCT_ICODE_US);
       }
    }

    /**
     * Added scancodes always count as scanned, so they never block finishing and are hidden when
     * the checkbox is unchecked.
     */
    public boolean isScanned() {
      return item != null
        ? (isRestartScan ? item.isRescanned() : item.isScanned())
        : true;
    }
  }

  class RowAdapter extends ArrayAdapter<ScanItem> {

    RowAdapter(ArrayList<ScanItem> models) {
      super(ScanItemList.this, R.layout.scanitemlist_row, models);
    }

    /**
     * Row views are recycled, so the checkbox tag is reset on every bind to let its click handler
     * find the right model.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = convertView;
                ItemRowHolder tag;

                if (convertView == null) {
                   LayoutInflater inflater = getLayoutInflater();
           rowView = inflater.inflate(R.layout.scanitemlist_row, parent, false);
           tag = new ItemRowHolder(rowView);
           rowView.setTag(tag);
                } else {
                   tag = (ItemRowHolder) rowView.getTag();
        }
        tag.mcheckbox.setTag(position);
        ScanItem model = getModel(position);
        M4Item item = model.item;
        tag.lCode.setVisibility(View.VISIBLE);
        tag.mCode.setVisibility(View.VISIBLE);
        if (item != null) {
          tag.mItemNo.setText(item.stop.ticket + "-" + item.lineno);
          tag.mDescription.setText(item.getStringData(4));
          tag.mCode.setText(item.hasScancode() ? model.scancode : "*** no scancode ***");
          if (M4Flag.requireScanItem(item.stop)) {
            item.getIntValue(6);
            // Quantity is fixed at 1, so the code label reads "0/1" before and "1/1" after one
            // scan. During a rescan the rescanned count is shown instead.
            int qty = 1;
            int qtydel = item.getScannedCount();
            if (isRestartScan) {
              qtydel = item.getRescannedCount();
            }
            tag.lCode.setText(qtydel + "/" + qty);
          }
          int icode = item.getStatus();
          tag.mStatus.setText(VRetCode.getStatusText(icode));
          tag.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(icode));

          boolean z = false;
          // Items without a scancode always show an unchecked box.
          if (item.hasScancode()) {
            z = (isRestartScan ? item.isRescanned() : item.isScanned());
          }
          tag.mcheckbox.setChecked(z);
        } else {
          tag.mItemNo.setText(String.format("%s-%03d", VStop.curStop.stop.ticket, model.lineno));
          tag.mDescription.setText("");
          tag.mCode.setText(model.scancode);
          tag.lCode.setText(label_itemscancode + ":");
          tag.mStatus.setText(VRetCode.getStatusText(M4RetCode.RCT_ICODE_OS));
          tag.mStatusColor.setBackgroundResource(VRetCode.getStatusColor(M4RetCode.RCT_ICODE_OS));
          tag.mcheckbox.setChecked(true);
        }
        return(rowView);
      }
    }

  /**
   * Only rows backed by an M4Item open ItemDetail. The selection is passed through VItem statics,
   * with ItemCmd set to 47 during a rescan and 38 otherwise.
   */
  @Override protected void onListItemClick(ListView l, View v, int position, long id) {
    ScanItem sitem = getModel(position);
    if (sitem.item != null) {
      VItem.curItem = sitem.item;
      VItem.itemno = position;
      VItem.ItemCmd = isRestartScan ? 47 : 38;
        Intent intent = new Intent(ScanItemList.this, ItemDetail.class);
        startActivity(intent);
    }
  }

}
