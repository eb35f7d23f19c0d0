/*
 * Shows a checklist of every item on the displayed stops and lets the user tick each one off, with
 * a single Done command beneath the list. initItems flattens the stops into the items list and
 * binds it to RowAdapter. Each row shows the item code and description; the first item of a stop
 * also shows a header with the ticket, company name and address. Clicking a row's checkbox flips
 * the item's checked-listed flag and redraws both the list and the command grid. The Done command
 * is enabled only when every item is checked; tapping it stores the route id with "Y" under the
 * ROUTE_ extra data and then leaves the activity.
 */
package com.zallevio.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallevio.adapters.ImageIconAdapter;
import com.zallevio.db.ExtraDataManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.models.ImageIconHolder;
import com.zallevio.models.ImageIconModel;
import com.zallevio.ui.R;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class ItemCheckList
  extends ListActivity
{
  public Button dialogOk;
  /**
   * Rebuilt from scratch by each initItems call; isDoneBtnEnabled iterates it, so it must be built
   * before the Done command is first evaluated.
   */
  public ArrayList<M4Item> items = null;
  /**
   * Adapter over items; getModel reads rows through it, so it must be replaced together with
   * items.
   */
  public RowAdapter adp;
  public ArrayList<ImageIconModel> cmdmodels;
  /**
   * Kept as a field so the checkbox listener can call invalidateViews and make the Done state be
   * evaluated again.
   */
  public GridView grid;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    
    setContentView(R.layout.itemchecklist);
    // Registers this activity as the current one and resets the item position; initItems later
    // scrolls the list to VItem.itemno, which is 0 here.
    VStop.curActivity = this;
    VItem.curItem = null;
    VItem.itemno = 0;
    // The current stop is created before initItems, which reads the displayed stops.
    if (VStop.curStop == null) {
      VStop.initCurStop();
    }
    initItems();
    
    // These arrays are read in parallel by index i, so each must have as many entries as cmdids; 3
    // is the Done command id that the click switch and getView test for.
    int[] cmdids = { 3 };
    String[] txtCmds = {
      getString(R.string.btn_done) };
    int[] iconCmds = { R.drawable.m4process };
    cmdmodels = new ArrayList<ImageIconModel>();
    // Gives only the starting state; getView recomputes it for the Done command on every draw.
    boolean enabled = isDoneBtnEnabled();
    boolean[] cmdStates = { enabled };
    for (int i = 0; i < cmdids.length; i++)
    {
      cmdmodels.add(new ImageIconModel(cmdids[i], txtCmds[i], iconCmds[i], null, cmdStates[i]));
    }
    this.grid = ((GridView)findViewById(R.id.GridView01));
    // One column per command, so the single Done button fills the whole row.
    this.grid.setNumColumns(this.cmdmodels.size());
    this.grid.setAdapter(new ImageIconAdapter(this, this.cmdmodels)
    {
      public View getView(int position, View view, ViewGroup parent)
      {
        ImageIconHolder holder = null;
        if (view == null)
        {
          LayoutInflater viewInflater = ItemCheckList.this.getLayoutInflater();
          view = viewInflater.inflate(R.layout.icon_cell, parent, false);
          holder = new ImageIconHolder(view);
          view.setTag(holder);
          holder.mIcon.setTag(Integer.valueOf(position));
          holder.mIcon.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View v)
            {
              int position = ((Integer)v.getTag()).intValue();
              ImageIconModel model = getItem(position);
              switch (model.id)
              {
              case 3: 
                // Records that the current route's checklist is done before returning to the
                // previous screen.
                ItemCheckList.setRouteIdCheckListDone("Y");
                ItemCheckList.this.onBackPressed();
                break;
              }
            }
          });
        }
        else
        {
          holder = (ImageIconHolder)view.getTag();
          holder.mIcon.setTag(Integer.valueOf(position));
        }
        ImageIconModel model = getItem(position);
        holder.mTxt.setText(model.txt);
        // Evaluated on each draw, so grid.invalidateViews after a checkbox change is enough to
        // enable or disable Done.
        if (model.id == 3) {
          model.enabled = ItemCheckList.this.isDoneBtnEnabled();
        }
        holder.mTxt.setEnabled(model.enabled);
        holder.mIcon.setEnabled(model.enabled);
        holder.mIcon.setBackgroundResource(model.icon);
        return view;
      }
    });
    ImageView ih = (ImageView)findViewById(R.id.help);
    HelpDialog.showLogo(this, ih);
  }
  
  private synchronized void done() {}
  
  public void onPause()
  {
    super.onPause();
  }
  
  public void onResume()
  {
    super.onResume();
  }
  
  public void finish()
  {
    super.finish();
    done();
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Reloads items so changes made while the activity was in the background appear in the list.
   */
  public void onRestart()
  {
    VStop.curActivity = this;
    initItems();
    super.onRestart();
  }
  
  /**
   * Walks the displayed stops in reverse order. For a stop with more than one ticket it also
   * includes that stop's child stops, then sorts the group in descending natural order. Items are
   * added group by group, and every item of a stop whose istoptype is 8 or 2 is skipped. For
   * example, stops returned as [A, B] are added as B's group and then A's.
   */
  public synchronized void initItems()
  {
    this.items = new ArrayList<M4Item>();
    List<VStop> stops = VStop.getDisplayStops();
    if (stops != null)
    {
      Collections.reverse(stops);
      for (VStop vstop : stops)
      {
        M4Stop stop = vstop.get();
        
        Vector<M4Stop> stoplist = new Vector<M4Stop>();
        
        stoplist.add(stop);
        if (stop.numTickets > 1) {
          stoplist.addAll(stop.stops);
        }
        Collections.sort(stoplist);
        Collections.reverse(stoplist);
        for (int i = 0; i < stoplist.size(); i++)
        {
          M4Stop tickstop = stoplist.get(i);
          if (tickstop.getItems() != null) {
            for (int j = 0; j < tickstop.getItems().size(); j++)
            {
              M4Item item = tickstop.getItems().elementAt(j);
              // The test depends only on the stop, so it excludes all of that stop's items or none
              // of them.
              if ((tickstop.istoptype != 8) && (tickstop.istoptype != 2)) {
                this.items.add(item);
              }
            }
          }
        }
      }
    }
    this.adp = new RowAdapter(this.items);
    setListAdapter(this.adp);
    getListView().setSelectionFromTop(VItem.itemno, 0);
    getListView().setScrollingCacheEnabled(false);
  }
  
  /**
   * Returns null when there is no adapter yet or the position is past the end; the row and click
   * code check for this.
   */
  private synchronized M4Item getModel(int position)
  {
    return (this.adp == null) || (position >= this.adp.getCount()) ? null : this.adp.getItem(position);
  }
  
  /**
   * Green marks an item that is checked in the list; every other item is blue.
   */
  public static synchronized int getStatusColor(M4Item item)
  {
    if (item.isCheckedListed()) {
      return R.drawable.green;
    }
    return R.drawable.blue;
  }
  
  /**
   * Returns false at the first unchecked item; an empty list returns true.
   */
  public synchronized boolean isDoneBtnEnabled()
  {
    for (M4Item item : this.items) {
      if (!item.isCheckedListed()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Stores "routeid-value", e.g. route "R12" with "Y" gives "R12-Y". If the key already holds a
   * value, it is replaced through ExtraDataManager; otherwise a new entry is added.
   */
  public static synchronized void setRouteIdCheckListDone(String value)
  {
    M4ExtraData ex = M4ExtraData.getExtraData("ROUTE_");
    String rtIdChkDone = ex != null ? ex.getData("RTIDCHKLISTDONE") : null;
    String routeid = VStop.curRouteName.getRouteId();
    if (rtIdChkDone != null)
    {
      ExtraDataManager edm = new ExtraDataManager();
      edm.replace("ROUTE_", "RTIDCHKLISTDONE", String.format("%s-%s", routeid, value));
    }
    else
    {
      M4ExtraData.add("ROUTE_", "RTIDCHKLISTDONE", String.format("%s-%s", routeid, value));
    }
  }
  
  private synchronized String toUpper(String value)
  {
    return value != null ? value.toUpperCase() : "";
  }
  
  public class RowAdapter
    extends ArrayAdapter<M4Item>
  {
    public RowAdapter(ArrayList<M4Item> items)
    {
      super(ItemCheckList.this, R.layout.itemchecklist_row, items);
    }
    
    @SuppressLint({"ResourceType"})
    public View getView(int position, View view, ViewGroup parent)
    {
      ItemRowHolder holder = null;
      if (view == null)
      {
        LayoutInflater viewInflater = ItemCheckList.this.getLayoutInflater();
        view = viewInflater.inflate(R.layout.itemchecklist_row, parent, false);
        
        holder = new ItemRowHolder(view);
        view.setTag(holder);
      }
      else
      {
        holder = (ItemRowHolder)view.getTag();
      }
      // Set on every bind, because a reused view still carries the position of the row it showed
      // before.
      holder.mcheckbox.setTag(Integer.valueOf(position));
      
      M4Item item = ItemCheckList.this.getModel(position);
      if (item != null)
      {
        // Field 2 holds the item's number within its stop as text; Integer.valueOf throws
        // NumberFormatException if it is not numeric.
        int itemno = Integer.valueOf(item.getStringData(2)).intValue();
        holder.mCode.setText(item.getStringData(3));
        holder.mDesc.setText(item.getStringData(4) + "\n");
        holder.mItemStatusColor.setBackgroundResource(ItemCheckList.getStatusColor(item));
        // The top separator appears only on the item whose number equals its stop's item count,
        // i.e. the last one.
        if (itemno == item.stop.getItems().size()) {
          holder.mSepLineTop.setVisibility(View.VISIBLE);
        } else {
          holder.mSepLineTop.setVisibility(View.GONE);
        }
        // Item number 1 carries the stop header.
        if (itemno == 1)
        {
          // The header height starts from a base size and grows by one increment for each optional
          // line shown. With both a company name and a second address line it is base plus two
          // increments; with neither it is just the base.
          int bgheight = ItemCheckList.this.getResources().getDimensionPixelSize(R.dimen.background_macys_text_view_height);
          

          String addr1 = item.stop.getAddressLine1();
          String addr2 = item.stop.getAddressLine2();
          String cityStateZip = String.format("%s,%s %s", item.stop.getStringData(11), item.stop.getStringData(12), item.stop.getStringData(13));
          
          String companyname = item.stop.getCustomerName();
          // Counts as present only when it has more than one character after trimming.
          if ((companyname != null) && (companyname.trim().length() > 1))
          {
            bgheight += ItemCheckList.this.getResources().getDimensionPixelSize(R.dimen.background_macys_height_increment);
            holder.mCompanyName.setVisibility(View.VISIBLE);
            holder.mCompanyName.setText(companyname);
          }
          else
          {
            holder.mCompanyName.setVisibility(View.GONE);
          }
          holder.mAddr1.setVisibility(View.VISIBLE);
          if ((addr2 != null) && (addr2.trim().length() > 1))
          {
            bgheight += ItemCheckList.this.getResources().getDimensionPixelSize(R.dimen.background_macys_height_increment);
            holder.mAddr2.setVisibility(View.VISIBLE);
            holder.mAddr2.setText(addr2);
          }
          else
          {
            holder.mAddr2.setVisibility(View.GONE);
          }
          holder.mBackground.getLayoutParams().height = bgheight;
          holder.mCityStateZip.setVisibility(View.VISIBLE);
          holder.mTicket.setVisibility(View.VISIBLE);
          holder.mBackground.setVisibility(View.VISIBLE);
          holder.mSepLineBottom.setVisibility(View.VISIBLE);
          // For example, drop 4 with ticket "T9" gives "4.    T9".
          holder.mTicket.setText(String.format("%d.    %s", Integer.valueOf(item.stop.getDropno()), item.stop.ticket));
          holder.mAddr1.setText(addr1);
          holder.mCityStateZip.setText(cityStateZip);
        }
        else
        {
          // A reused view may still show the header of an earlier first item, so every header part
          // is hidden.
          holder.mAddr1.setVisibility(View.GONE);
          holder.mAddr2.setVisibility(View.GONE);
          holder.mCityStateZip.setVisibility(View.GONE);
          holder.mTicket.setVisibility(View.GONE);
          holder.mCompanyName.setVisibility(View.GONE);
          holder.mBackground.setVisibility(View.GONE);
          holder.mSepLineBottom.setVisibility(View.GONE);
        }
      }
      // The box is set from the model before the new listener is attached.
      holder.mcheckbox.setChecked(item.isCheckedListed());
      
      holder.mcheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
          // Redraws the rows so the status colours update, and the grid so Done is enabled or
          // disabled again.
          ItemCheckList.this.adp.notifyDataSetChanged();
          if (ItemCheckList.this.grid != null) {
            ItemCheckList.this.grid.invalidateViews();
          }
        }
      });
      return view;
    }
  }
  
  /**
   * Caches the row's child views so getView does not have to look them up on every bind.
   */
  public final class ItemRowHolder
  {
    public TextView mBackground;
    public TextView mTicket;
    public TextView mAddr1;
    public TextView mAddr2;
    public TextView mCityStateZip;
    public TextView mCompanyName;
    public View mSepLineTop;
    public View mSepLineBottom;
    public TextView mCode;
    public TextView mDesc;
    public TextView mItemStatusColor;
    public CheckBox mcheckbox;
    
    public ItemRowHolder(View row)
    {
      this.mBackground = ((TextView)row.findViewById(R.id.background));
      this.mTicket = ((TextView)row.findViewById(R.id.item_ticket));
      this.mAddr1 = ((TextView)row.findViewById(R.id.item_addr1));
      this.mAddr2 = ((TextView)row.findViewById(R.id.item_addr2));
      this.mCityStateZip = ((TextView)row.findViewById(R.id.item_citystatezip));
      this.mCompanyName = ((TextView)row.findViewById(R.id.item_companyname));
      this.mSepLineTop = row.findViewById(R.id.seperatorlinetop);
      this.mSepLineBottom = row.findViewById(R.id.seperatorlinebottom);
      this.mCode = ((TextView)row.findViewById(R.id.item_code_value));
      this.mDesc = ((TextView)row.findViewById(R.id.item_desc_value));
      this.mItemStatusColor = ((TextView)row.findViewById(R.id.item_status_color));
      this.mcheckbox = ((CheckBox)row.findViewById(R.id.checkBox1));
      // The click listener reads the row position from the tag set in getView and toggles the item
      // between "Y" and "N". It then sets the box from the model so that the view matches the
      // stored flag.
      this.mcheckbox.setEnabled(true);
      this.mcheckbox.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          CheckBox cb = (CheckBox)v;
          int position = ((Integer)v.getTag()).intValue();
          M4Item item = ItemCheckList.this.getModel(position);
          if (item != null)
          {
            if (item.isCheckedListed()) {
              item.setCheckedListed("N");
            } else {
              item.setCheckedListed("Y");
            }
            cb.setChecked(item.isCheckedListed());
          }
        }
      });
    }
  }
}
