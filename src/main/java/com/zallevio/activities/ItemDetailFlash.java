/*
 * Shows one item of a stop, taken from VItem.curItem, with its captions, scancode, ordered
 * quantity, editable actual weight and a status spinner, plus a grid of picture, print, key-in and
 * scan commands. onCreate fills the views, then initView uses isOkToModify to decide whether the
 * weight field and spinner can be edited, and builds the spinner choices from the reason strings
 * loaded by init. A scan result arrives through onActivityResult (request 19) or through
 * validateItem; a match marks the item scanned, reruns initView and refreshes the commands with
 * updScanCmds. Printing runs popPrint, then an optional printer-address scan (request 54), then
 * doPrint. Edits held in selection, sActualWeight and saveActualWeight are written back to the
 * item in finish, and the receiver registered between onResume and onPause keeps the latest timer
 * text for FlashDefsManager.stopWaitTimers.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.interfaces.ItfScanItem;
import com.zallevio.managers.FXOPrintLabelManager;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.managers.VMediaManger;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.services.TimerService;
import com.zallevio.ui.R;
import com.zallevio.utils.ScanAll;
import com.zallevio.utils.ScanItemFlash;
import com.zallevio.view.ScanTool;
import com.zallevio.view.VItem;
import com.zallevio.view.VLabel;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 *    Activity view of Item
 *
 *    Display the item details
 *
 */
public class ItemDetailFlash extends Activity implements ItfScanItem
{
  // ---------------------------------------------------------------------------
  // Instance Variables
  // ---------------------------------------------------------------------------
  private M4Item                  item;
  /**
   * Set by initView from isOkToModify; it decides whether the weight watcher and spinner listener
   * are installed and whether finish writes anything back.
   */
  public  boolean                 okToModity;

  public  GridView                grid;
  /**
   * The four command models behind the grid; getView and updScanCmds change their enabled flags.
   */
  public  ArrayList<ImageIconModel> models;

  /**
   * Spinner choices when editing is allowed: index 0 is the status text derived for the item,
   * index 1 is the second reason string.
   */
  public  String[]                itemCodes;
  /**
   * Reason strings for the item's stop from M4RetCode.getReasons; getStatusText indexes into it,
   * and initView offers entry 1 as the second spinner choice.
   */
  private String[]                itemResaons;
    
  public Spinner                  spinner;
  /**
   * Weight text to write back; formatted with two decimals when accepted by the text watcher.
   */
  private String                  sActualWeight;
  public EditText                 mQtyDel;
  public boolean                  saveActualWeight;
  /**
   * Spinner position; in finish any nonzero value is turned into a status through
   * M4RetCode.getICode.
   */
  public int                      selection;
  
  public  TextView                mScanCode;

  /**
   * When null, getView keeps the scan and key-in commands disabled.
   */
  public  String                  itemScancode;

  public  ScanTool                tool;

  private M4Stop                  curProcessStop;

  public synchronized M4Stop getCurProcessStop() { return curProcessStop; }

  private String timerTime;

  /**
   * Keeps the "time" extra of the last timer broadcast; timerTime stays null until one arrives and
   * is handed to stopWaitTimers on a match or a change to the second status.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      timerTime = intent.getStringExtra("time");
    }
  };

  // ---------------------------------------------------------------------------
  // Lifecycle Methods
  // ---------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Initialize from parent
    super.onCreate(savedInstanceState);

    // Set the layout to the main
    setContentView(R.layout.itemdetail_flash);

    VStop.curActivity = this;
    // Get the data
    item  = VItem.curItem;

    // ScanTool gets this activity both as context and as the ItfScanItem whose validateItem
    // compares pack numbers; item must already be set from VItem.curItem because item.stop is read
    // on the next line.
    tool = new ScanTool(this, this);
    this.curProcessStop = item.stop;

    // Get the title label and set with the item name
    TextView title = (TextView)findViewById(R.id.item_title);

    // Get the different text views from layout
    TextView code      = (TextView)findViewById(R.id.item_code);
    TextView itemCode  = (TextView)findViewById(R.id.item_code_value);
    TextView desc      = (TextView)findViewById(R.id.item_desc_value);

    TextView scancode  = (TextView)findViewById(R.id.item_scancode);
    mScanCode          = (TextView)findViewById(R.id.item_scancode_value);

    TextView quantity    = (TextView)findViewById(R.id.item_qtyordered_value);
    mQtyDel              = (EditText)findViewById(R.id.item_qty_value);

    TextView instr     = (TextView)findViewById(R.id.item_instr);
    TextView instrText = (TextView)findViewById(R.id.item_instr_value);

    TextView status      = (TextView)findViewById(R.id.item_status);

    // Helper Strings
    String   label;
    String   labelDef;

    labelDef  = getString(R.string.item_viewitem);
    label     = VLabel.getLabel ("item", "item");
    // A VLabel label overrides the default string resource, and the item's string data at index 2
    // is appended after " - ".
    title.setText(((label != null) ? label : labelDef) + " - " + item.getStringData(2));

    label = VLabel.getLabel ("item", "code");
    // Each caption is replaced only when VLabel returns a label; otherwise the layout's text
    // stays.
    if (label != null) code.setText(label);

    itemCode.setText(item.getStringData(3));

    desc.setText(item.getStringData(4));

    label = VLabel.getLabel ("item", "scancode");
    if (label != null) scancode.setText(label);

    itemScancode = item.getScancode();
    mScanCode.setText(itemScancode);

    label = VLabel.getLabel("item", "instructions");
    if (label != null) instr.setText(label);

    instrText.setText(item.getStringData(5));
    quantity.setText(item.getValue(9));

    sActualWeight = item.getActualWeight();
    // The same string is kept in sActualWeight, so finish has the stored value even if the text
    // watcher never fires.
    mQtyDel.setText(sActualWeight);

    label = VLabel.getLabel("item", "status");
    if (label != null) status.setText(label);

    spinner = (Spinner) findViewById(R.id.Spinner01);
    // initView needs spinner and mQtyDel already found; it runs before the grid exists, which is
    // why this first pass has no updScanCmds call.
    initView();


    // Command ids: picture, print, key in, scan
    final int[] cmds = { 17, 54, 40, 19 };

    // Navigation commands - Load up the ImageIcon array to use to build the grid
    String[] cmdtxt = { getString(R.string.act_picture),
        getString(R.string.act_print),
        getString(R.string.act_keyin),
        getString(R.string.act_scanbarcode) };
    int[] icons = { R.drawable.m4camera,
        R.drawable.m4print,
        R.drawable.m4keyin,
        R.drawable.m4barcode2 };
    // The four arrays are parallel, so index i of each builds one model; only the picture command
    // has an activity class, and the other three are handled by id in the click listener.
    Class<?>[] cmdactivity = {TakePicture.class, null, null, null};

    models = new ArrayList<ImageIconModel>();

    // Create the image array using the activity class name
    for (int i = 0; i < cmds.length; i++) {
      models.add((new ImageIconModel( cmds[i], cmdtxt[i], icons[i], cmdactivity[i])));
    }

    // Set line layout from adapter
    grid = (GridView) findViewById(R.id.icon_activity);

    // How many columns to show
    grid.setNumColumns(models.size());

    grid.setAdapter(new ImageIconAdapter(this, models)
    {
      @Override
      public View getView(int position, View converterView, ViewGroup parent) {
        ImageIconHolder holder = null;
        // A new cell is inflated, its holder stored as the view tag and its click listener
        // installed once; a recycled cell reuses both.
        if (converterView == null) {
          converterView = ItemDetailFlash.this.getLayoutInflater().inflate(R.layout.icon_cell, parent, false);
          holder = new ImageIconHolder(converterView);
          converterView.setTag(holder);
          //----------------------------
          // Command click handler
          //----------------------------
          holder.mIcon.setTag(Integer.valueOf(position));
          holder.mIcon.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View aView) {
              int position = ((Integer) aView.getTag()).intValue();
              ImageIconModel model = getItem(position);

              // Id 54 opens the print dialog, 19 the scanner and 40 ScanTool's key-in; any other
              // id, here only 17, starts model.cmd with reftype 2 and uses the id as request code,
              // so case 17 of onActivityResult gets the photo.
              switch (model.id) {
                case 54: {
                  popPrint();
                  break;
                }
                case 19: {
                  toScan();
                  break;
                }
                case 40: {
                  tool.popKeyin();
                  break;
                }
                default: {
                  Intent i = new Intent(aView.getContext(), model.cmd);
                  i.putExtra("reftype", 2);
                  ItemDetailFlash.this.startActivityForResult(i, model.id);
                  break;
                }
              }
            }
          });
        }
        else {
          holder = (ImageIconHolder)converterView.getTag();
        }

        ImageIconModel entry = getItem(position);
        holder.mIcon.setTag(Integer.valueOf(position));

        // Populate our holder elements from the model
        holder.mTxt.setText(entry.txt);
        holder.mIcon.setBackgroundResource(entry.icon);

        // This runs on every getView, including the redraw from updScanCmds, so these two flags
        // require a scancode, an editable stop and an item not yet scanned.
        if ((entry.id == 19) || (entry.id == 40)) {
          entry.enabled = ((ItemDetailFlash.this.itemScancode != null) &&
              ItemDetailFlash.this.isOkToModify() && !ItemDetailFlash.this.item.isScanned());
        }

        holder.mTxt.setEnabled(entry.enabled);
        holder.mIcon.setEnabled(entry.enabled);

        return converterView;
      }
    });

    // --- Show extra data on the help icon
    ImageView im = (ImageView)findViewById(R.id.help);
    im.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The help icon shows the item's fields and extra data in a dialog.
        dbgExtraData();
      }

    });
    HelpDialog.showLogo(this, im);
    // ------------------------------------------
  }

  /**
   * Walks every running service the ActivityManager reports and matches the given class by its
   * fully qualified name.
   */
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }

    return false;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Unregistered here and registered in onResume so each register has one matching unregister;
    // timerTime keeps its last value while paused.
    this.unregisterReceiver(this.broadcastReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();

    this.registerReceiver(this.broadcastReceiver, new IntentFilter(TimerService.str_receiver));
  }

  /**
  *  - Results from activities 
  *  - Photo results
  *  - Scan results
  */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Check which request we're responding to
    switch (requestCode) {
      case 17:
        // If data was returned
        if (data != null) {
          String filename = data.getStringExtra("filepath");
          String comments = data.getStringExtra("comments");
          // The file path and comments from the picture activity are saved as media before the
          // item is flagged as having a photo; with no data nothing is recorded.
          VMediaManger.saveMedia(filename, comments);

          item.setPhoto();
        }
        break;

      case 54:
        // If data was returned
        if (data != null) {

          String address = data.getStringExtra("SCAN_RESULT");
          if (address != null) {

            // The scanned text becomes the printer address and the label is printed at once,
            // finishing the flow begun in popPrint.
            FXOPrintLabelManager.get().setPrinterAddr(address);

            doPrint();
          }
        }
        break;

      case 19:
        if (data != null) {
          String itemScan = data.getStringExtra("SCAN_RESULT");
          if (itemScan != null) {
            // Newlines are stripped before comparing, so "ABC\n" from the scanner matches a
            // scancode of "ABC"; a value passing ScanAll.IsValid is accepted even when it differs.
            itemScan = itemScan.replaceAll("\n", "");

            if ((itemScan.equals(item.getScancode())) || (ScanAll.IsValid(itemScan))) {
              // Same match sequence as validateItem, without item.checked().
              FlashDefsManager.stopWaitTimers(this, this.timerTime, false);
              item.setStatus(M4RetCode.RCT_ICODE_OK);
              item.setScanned();
              tool.popupScanned();
              initView();
              updScanCmds();
            } else {
              tool.popupNotMatch();
            }
          }
        }
      break;
    }
  }

  @Override
  public void finish() {
    super.finish();

    // Writes the user's edits back to the item only when editing was allowed.
    this.curProcessStop = null;

    if (okToModity) {
      if (selection != 0) {
        // A nonzero spinner position maps to a status through M4RetCode.getICode; with position 0
        // a scanned item becomes OK, and an unscanned item still carrying RCT_ICODE_PN is set to
        // -2.
        item.setStatus(M4RetCode.getICode(1, item.stop, selection));
      } else {
        if (item.isScanned()) {
          item.setStatus(M4RetCode.RCT_ICODE_OK);
        } else {
          if (selection == 0) {
            if (item.getStatus() == M4RetCode.RCT_ICODE_PN) {
              item.setStatus(-2);
            }
          }
        }
      }

      if (saveActualWeight) {
        // Only a weight accepted by the text watcher is saved; an oversize entry clears the flag.
        item.setActualWeight(sActualWeight);
      }
    }
  }


  private synchronized void init() {
    // Must run before getStatusText, which indexes this array.
    this.itemResaons = M4RetCode.getReasons(1, item.stop);
  }

  // ---------------------------------------------------------------------------
  //  isOkToModify
  //
  //  Check if the order can be modified
  //   - Only for the active stop
  // ---------------------------------------------------------------------------
  private synchronized boolean isOkToModify() {
    // The item's stop is active when it is the active stop object or shares its serialno, or when
    // it appears among the active stop's stops, by reference or by serialno.
    boolean isActiveStop = false;

    if ((item.stop == VStop.activeStop.stop)
        || (item.stop.serialno.equals(VStop.activeStop.stop.serialno))) {
      isActiveStop = true;
    } else if (VStop.activeStop.stop.stops != null) {
      isActiveStop = VStop.activeStop.stop.stops.indexOf(item.stop) >= 0;

      for (M4Stop stop : VStop.activeStop.stop.stops) {
        if (stop.serialno.equals(item.stop.serialno)) {
          isActiveStop = true;
        }
      }
    }

    // Also requires the active stop to have started and the item's stop status to be at most
    // RCT_ICODE_OK or equal to RCT_ICODE_IE.
    return (isActiveStop &&
        VStop.activeStop.hasStarted() &&
        ((item.stop.getStatus() <= M4RetCode.RCT_ICODE_OK) || (item.stop.getStatus() == M4RetCode.RCT_ICODE_IE)));
  }


  private synchronized void toScan() {
    Intent camIntent;
    // The scanner is chosen by flags: the Scandit activity with parent 1, the ML Kit activity, or
    // else the external ZXing scan intent; all return under request 19.
    if (M4Flag.useScandit()) {
      camIntent = new Intent(this, ScanditScanner.class);
      camIntent.putExtra("parent", 1);
    } else if (M4Flag.useMLKitForScanning()) {
      camIntent = new Intent(this, MLKitScanActivity.class);
    } else {
      camIntent = new Intent("com.google.zxing.client.android.SCAN");
    }
    try {
      startActivityForResult(camIntent, 19);
    } catch (ActivityNotFoundException e) {
      // Shown when no activity can handle the intent, so the screen stays usable without a
      // scanner.
      Toast.makeText(this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
    }
  }

  private synchronized void popOversizeError(char scanCode) {
    int reason = 0;

    // Convert the dimension code to a string ID
    switch(scanCode) {
      case 'W':
        reason = R.string.scanitem_reenter_dims;
        break;
      case 'H':
      case 'L':
        reason = R.string.scanitem_reenter_dims;
        break;
      case 'T':
        reason = R.string.scanitem_reenter_weight;
        break;
      default:
    }

    new AlertDialog.Builder(this)
    .setTitle(R.string.scanitem_dim_err)
    .setIcon(android.R.drawable.ic_dialog_alert)
    .setMessage(reason)
    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()  {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    })
    .show();
  }

  private synchronized void initView() {
    // init comes first because getStatusText below reads itemResaons.
    init();

    okToModity  = isOkToModify();

    if (okToModity) {
      mQtyDel.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence str, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          // Unparsable text counts as 0; reaching 1000 drops the last typed character, so "1000"
          // becomes "100".
          float weight = ItemDetailFlash.this.toFloat(s.toString());
          if (weight >= 1000) {
            s.replace(s.length()-1, s.length(), "");
            weight = ItemDetailFlash.this.toFloat(s.toString());
          }

          // Above 150 the text is reverted to the item's stored weight with an error; the replace
          // calls this watcher again, so with stored "20.00" it reruns with 20 and accepts
          // "20.00". With no stored weight the text stays and nothing is saved.
          if (weight > 150) {
            sActualWeight = item.getActualWeight();
            saveActualWeight = false;
            if (sActualWeight != null) {
              if (toFloat(sActualWeight) != weight) {
                s.replace(0, s.length(), sActualWeight);
                popOversizeError('T');
              }
            }
          } else {
            // Locale.US keeps the decimal point, so "12.5" is stored as "12.50".
            sActualWeight = String.format(Locale.US, "%.2f", weight);
            saveActualWeight = true;
          }
        }
      });
    } else {
      mQtyDel.setFocusable(false);
    }

    // -- Status
    // Create spinner array, depending on the stop type
    String[] codes;
    // Only the current status is offered when editing is off, the stop type is not 2, or the stop
    // is a center flash stop; itemCodes changes only when editing is allowed.
    if ((!okToModity) || (item.stop.istoptype != 2) ||
        (FlashDefsManager.isCenter(item.stop) && item.stop.isFlashStop())) {
      codes = new String[1];
      codes[0] = getStatusText(item.getStatus());
      if (okToModity) itemCodes = codes;
    } else {
      itemCodes    = new String[2];
      itemCodes[0] = getStatusText(item.getStatus());
      itemCodes[1] = this.itemResaons[1];

      // The first choice shows OK when the item is scanned or the run is static, else the text for
      // -2; a current status of RCT_ICODE_PN opens the spinner on the second choice.
      if (item.getStatus() == M4RetCode.RCT_ICODE_PN) {
        if (item.isScanned() || item.stop.isStaticRun()) {
          itemCodes[0] = getStatusText(M4RetCode.RCT_ICODE_OK);
        } else {
          itemCodes[0] = getStatusText(-2);
        }

        selection = 1;
      } else {
        if (item.isScanned() || item.stop.isStaticRun()) {
          itemCodes[0] = getStatusText(M4RetCode.RCT_ICODE_OK);
        } else {
          itemCodes[0] = getStatusText(-2);
        }

        selection = 0;
      }
      codes = itemCodes;
    }

    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, codes);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);

    // Make sure that we can modify the stop
    if (okToModity) {
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Position 1 stops the wait timers and sets RCT_ICODE_PN; position 0 sets OK or -2 using
          // VStop.curStop's static-run flag.
          selection = position;
          if (position == 1) {
            FlashDefsManager.stopWaitTimers(ItemDetailFlash.this, ItemDetailFlash.this.timerTime, false);
            item.setStatus(M4RetCode.RCT_ICODE_PN);
          } else {
            item.setStatus((item.isScanned() || VStop.curStop.stop.isStaticRun()) ? M4RetCode.RCT_ICODE_OK : -2);
          }

          sActualWeight = item.getActualWeight();
          // Resetting the text to the stored weight also runs the weight watcher when editing is
          // allowed.
          mQtyDel.setText(sActualWeight);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    } else {
      spinner.setEnabled(false);
    }

    spinner.setSelection(selection);
  }

  private synchronized String getStatusText(int status) {
    String ret = "None";
    // A negative position or missing reasons yields "None".
    int pos = M4RetCode.getSelection(1, item.stop, status);
    if ((pos >= 0) && (this.itemResaons != null)) {
      ret = this.itemResaons[pos];
    }

    return ret;
  }
  
  private synchronized void popPrint() {
    FXOPrintLabelManager manager = FXOPrintLabelManager.get();
    // Without a printer address the dialog offers a barcode scan of it (request 54), and
    // onActivityResult then prints; otherwise the user confirms before doPrint.
    if (!manager.isOKToPrint()) {
      new AlertDialog.Builder(this)
      .setTitle(R.string.item_printer_address)
      .setIcon(android.R.drawable.ic_dialog_info)
      .setMessage(R.string.item_printer_address_msg)
      .setPositiveButton(R.string.act_scanbarcode, new DialogInterface.OnClickListener()  {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent camIntent;
          if (M4Flag.useScandit()) {
            camIntent = new Intent(ItemDetailFlash.this, ScanditScanner.class);
          } else if (M4Flag.useMLKitForScanning()) {
            camIntent = new Intent(ItemDetailFlash.this, MLKitScanActivity.class);
          } else {
            camIntent = new Intent("com.google.zxing.client.android.SCAN");
          }
          try {
            ItemDetailFlash.this.startActivityForResult(camIntent, 54);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(ItemDetailFlash.this, "Please install Barcode Scanner + Simple app", Toast.LENGTH_SHORT).show();
          }
        }
      })
      .show();
    } else {
      new AlertDialog.Builder(this)
      .setTitle(R.string.item_printlabel)
      .setIcon(android.R.drawable.ic_dialog_info)
      .setMessage(R.string.item_printlabel_msg)
      .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()  {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          doPrint();
        }
      })
      .show();
    }
  }

  private synchronized void doPrint() {
    // A false result from printLabel shows an error dialog; success shows nothing.
    if (!FXOPrintLabelManager.get().printLabel(item)) {
      new AlertDialog.Builder(ItemDetailFlash.this)
      .setTitle(R.string.item_printlabel_err)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setMessage(R.string.item_printlabel_missing)
      .setPositiveButton(R.string.btn_ok, null)
      .show();
    }
  }

  // -----------------------------------------------------------------------
  // validateItem
  //
  // The item was scanned in; if it matches, mark scanned
  //  - Update the picking status
  //  - Refresh the UI
  //  - Update command buttons scancodes
  // -----------------------------------------------------------------------
  @Override
  public synchronized boolean validateItem(ScanItemFlash scan) {
    // Builds a ScanItemFlash from the item so its packno can be compared with the scanned one; the
    // method returns true whether or not they match.
    ScanItemFlash test = new ScanItemFlash(item);

    if (test.packno.equals(scan.packno)) {
      FlashDefsManager.stopWaitTimers(this, this.timerTime, false);
      item.setStatus(M4RetCode.RCT_ICODE_OK);
      item.setScanned();
      item.checked();
      tool.popupScanned();
      initView();
      updScanCmds();
    } else {
      tool.popupNotMatch();
    }

    return true;
  }

  // -----------------------------------------------------------------------
  // updScanCmds
  //
  // Enable the scan and key-in commands
  // -----------------------------------------------------------------------
  private synchronized void updScanCmds() {
    for (ImageIconModel m : models) {
      if ((m.id == 19) || (m.id == 40)) {
        // Sets both scan and key-in models enabled, then invalidateViews redraws the cells through
        // getView.
        m.enabled = true;
      }
    }

    grid.invalidateViews();
  }

  private synchronized float toFloat(String text) {
    float ret = 0;

    try {
      // Null or unparsable text yields 0, so "" or "abc" both give 0.
      if (text != null) ret = Float.valueOf(text);
    }
    catch (Exception e) {
    }

    return ret;
  }

  // Create an alert dialog that displays the item's extra data.
  //
  private synchronized void dbgExtraData()
  {
    if (this.item != null) {
      StringBuffer buf = new StringBuffer();
      buf.append("Item=" + this.item.getStringData(2)   + "\n");
      buf.append("Code=" + this.item.getStringData(3)      + "\n");
      buf.append("Desc=" + this.item.getStringData(4)  + "\n");
      buf.append("Scancode=" + this.item.getScancode()               + "\n");
      buf.append("Extra Data -----\n");
      if ((this.item.itemExtraData != null) &&
          (this.item.itemExtraData.data != null)) {
        // Extra data is listed in the map's key order, with null values shown as empty.
        Set<String> keys = this.item.itemExtraData.data.keySet();
        for (String key : keys) {
          String data = this.item.itemExtraData.data.get(key);
          if (data == null) data = "";
          buf.append(String.format("%s=%s\n", key, data));
        }
      }
      if (buf.length() > 0) {
        new AlertDialog.Builder(this)
        .setTitle("Item Data")
        .setMessage(buf.toString())
        .show();
      }
    }
  }
}
