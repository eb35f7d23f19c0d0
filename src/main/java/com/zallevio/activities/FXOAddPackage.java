/*
 * Lets the user add new packages to the current stop, with one count field per package type, and
 * reports back how many were added. onCreate loads the stop and its counts through initValues and
 * wires the fields in initView; for a stop with several tickets it first asks which ticket to add
 * to. Each edit reruns updValue, which sums the fields, refreshes the total and enables Add only
 * when the sum fits both the stop's maximum and the tracking ids available. Add opens a
 * confirmation whose OK runs doAdd to create and send one item per package, then finish returns
 * AddCounts to the caller.
 */
package com.zallevio.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.ItemIDManager;
import com.zallevio.dialogs.HelpDialog;
import com.zallevio.managers.FlashDefsManager;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4Stop;
import com.zallevio.services.TimerService;
import com.zallevio.ui.R;
import com.zallevio.utils.Constants;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.List;

public class FXOAddPackage extends Activity  {
	 public String shipment;
	 public M4Stop curStop;
	 public List<M4Stop> stops;
	 public String[] shipments;
	 public int shipmentSelection;
	 public int[] counts;
	 /**
	  * addCounts is the sum of the fields, curCounts the stop's existing item count, total their
	  * sum, and trkCounts the tracking ids available when the screen opened.
	  */
	 public int addCounts,curCounts,total,trkCounts;
	 /**
	  * Static, so it is built once and shared by every instance; doAdd passes it with each new
	  * item.
	  */
	 private static List<String> dataKeys;
	 
	 public  TextView mShipment,mTotal;
	 private AutoCompleteTextView[] mViews;
	 public Button btnAdd;
	 /**
	  * Same order as mViews and the rows of Constants.PackageInfos, so index i names field i in
	  * the confirmation text.
	  */
	 private static final int[] PackageTitles={
		 R.string.fxo_lenvelope,
		 R.string.fxo_lsmall,
		 R.string.fxo_lmedium,
		 R.string.fxo_llarge,
		 R.string.fxo_loversized
	 };
	 /**
	  * Upper limit on the stop's total items; popSelectTicket recomputes it when another ticket is
	  * chosen.
	  */
	 private int MAX_PKGCOUNT;
	 /**
	  * Latest time string from a TimerService broadcast, handed to stopWaitTimers in doAdd; null
	  * until a broadcast arrives.
	  */
	 private String timerTime;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	 	    this.setContentView(R.layout.fxoaddpackage);
	 	    VStop.curActivity=this;
	 	    // initValues must run first, because initView reads mViews, total and shipments, which
	 	    // it sets up.
	 	    initValues();
	 		initView();
	 	    HelpDialog.showLogo(this, (ImageView) findViewById(R.id.help));
	 	    ImageView dbg=(ImageView) findViewById(R.id.dbg);
	 	    dbg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
	 	    });
		}

		@Override
		public void onBackPressed() {
			// Backing out counts as a cancel: zeroing addCounts makes finish report no added
			// packages.
			this.addCounts=0;
			super.onBackPressed();
		}

		@Override
		public void finish() {
			// Both the back key and a confirmed add end here, so the caller gets RESULT_OK with
			// AddCounts either way.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("AddCounts",this.addCounts); 
			setResult(RESULT_OK,returnIntent);     
			super.finish();
		}

	@Override
	public void onPause() {
		super.onPause();
		// Registration lives only between onResume and onPause, so each register has a matching
		// unregister.
		unregisterReceiver(broadcastReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(broadcastReceiver, new IntentFilter(TimerService.str_receiver));
	}

	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	timerTime = intent.getStringExtra("time");
	    }
	};

		private synchronized void  initValues() {	
		 // Requires VStop.curStop to be set before this screen starts.
		 this.curStop=VStop.curStop.stop;
		 this.shipment=curStop.getShipment();
		 this.MAX_PKGCOUNT= FlashDefsManager.getMaxPkgCount(this.curStop);
		 // toIntValue turns an unparseable count into 0.
		 this.curCounts=toIntValue(curStop.getItemCount());
		 this.mViews=new AutoCompleteTextView[FlashDefsManager.MAX_PKGTYPES];
		 this.counts=new int[FlashDefsManager.MAX_PKGTYPES];
		 this.addCounts=0;
		 this.total=this.curCounts+this.addCounts;
		 // A snapshot taken at open; updValue compares addCounts against it.
		 this.trkCounts=M4ItemID.getItemIdCount();
		 this.shipmentSelection=0;
		// setup multiple tickets
		 int ntickets=VStop.curStop.stop.numTickets;
		 // Index 0 is the main stop and index i is stops.get(i-1), so shipments lines up with the
		 // stops list built below. With 3 tickets: main, stops[0], stops[1].
		 if (ntickets>1) {
			 this.shipments=new String[ntickets];
			 for (int i=0;i<ntickets;i++) {
				 M4Stop s;
				  if (i==0) {
					  s= VStop.curStop.stop;  
				  } else { 
					  s=VStop.curStop.stop.stops.get(i-1);
				  }
				 if (s!=null) this.shipments[i]=s.getShipment(); 
			 } 
			 this.stops=new ArrayList<M4Stop>();
			 this.stops.add(VStop.curStop.stop);
			 this.stops.addAll(VStop.curStop.stop.stops);
		 }
		 // PkgTracking PkgExtraData Keys
	     if (dataKeys==null) {
  	        dataKeys= new ArrayList<String>();
  	        dataKeys.add("ItemPkgTrackingNumber");
  	        dataKeys.add("Brand");
  	     }

     }

	private synchronized void initView() {
		this.mShipment=(TextView) findViewById(R.id.txt01_value);
		this.mShipment.setText(this.shipment);
		this.mTotal=(TextView) findViewById(R.id.txt02_value);
		this.mTotal.setText(String.valueOf(this.total));
		this.mViews[0]=(AutoCompleteTextView) findViewById(R.id.txt04_value);
		this.mViews[1]=(AutoCompleteTextView) findViewById(R.id.txt05_value);
		this.mViews[2]=(AutoCompleteTextView) findViewById(R.id.txt06_value);
		this.mViews[3]=(AutoCompleteTextView) findViewById(R.id.txt07_value);
		this.mViews[4]=(AutoCompleteTextView) findViewById(R.id.txt08_value);
		// Every edit triggers a full recompute over all fields, not an incremental update.
		for (AutoCompleteTextView m:this.mViews) m.addTextChangedListener(new TextWatcher () {
			@Override
			public void afterTextChanged(Editable arg0) {
				updValue();						
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

		});
  	    btnAdd=(Button) findViewById(R.id.button1);	   
  	    btnAdd.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				 popupComfirmAdd();
			}
  	    });
  	    // Starts disabled, since addCounts is 0 here.
  	    btnAdd.setEnabled(this.addCounts>0);
  	    
  	    if (shipments!=null) {
  	    	// The ticket picker opens over the form at start, so the target stop is chosen before
  	    	// any add.
  	    	popSelectTicket();
  	    }
	}

	private synchronized void updValue() {
		// Example: 3 existing items, max 10, 5 ids available. Entering 2 and 4 gives addCounts 6
		// and total 9; the button is disabled because 6 > 5, and the not-enough alert is shown.
		this.addCounts=0;
		for (AutoCompleteTextView m:this.mViews) this.addCounts+=toIntValue(m.getText().toString());
		this.total=this.curCounts+this.addCounts;
		this.mTotal.setText(String.valueOf(this.total));
		boolean ok=(this.addCounts>0) && (this.total<=this.MAX_PKGCOUNT) && (this.addCounts<=this.trkCounts);
		this.btnAdd.setEnabled(ok);
		// The max-count alert takes precedence, so at most one alert appears per edit.
		if (this.total>MAX_PKGCOUNT)  popupMaxCountError();
		else
		if (this.addCounts>this.trkCounts)  popupNotEnoughCountError();
	}

	private boolean isMyServiceRunning(Class<?> serviceClass) {
	        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	        // Integer.MAX_VALUE requests all running services, and the match is on the fully
	        // qualified class name.
	        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	            if (serviceClass.getName().equals(service.service.getClassName())) {
	                return true;
	            }
	        }
	        return false;
	    }

	private synchronized void doAdd() {
		VItem.itemno=this.curCounts;
		
		FlashDefsManager.stopWaitTimers(this, this.timerTime, false);
		// item numbers continue after the existing items
		int idx=this.curCounts;
      
	    for (int i=0;i<FlashDefsManager.MAX_PKGTYPES;i++) {
	      int val=toIntValue(mViews[i].getText().toString());
	      if (val>0) {
	    	  for (int j=0;j<val;j++){
	    		  // Serials are three-digit, zero-padded and continue from curCounts. With 4
	    		  // existing items, the first new one is "005".
	    		  String sno=String.format("%03d",++idx);
	    		  // Each package takes its own id from M4ItemID, which is also stored below as its
	    		  // tracking-number extra data.
	    		  String id=M4ItemID.getItemId();
	    		  String code="FXA"+id+id;
	    		  // Row i of PackageInfos supplies category, dimensions and weight for field i, so
	    		  // its row order must match mViews.
	    		  String name=Constants.PackageInfos[i][Constants.PKGINFO_CATEGORY];
	    		  String dims=Constants.PackageInfos[i][Constants.PKGINFO_DIMS];
	    		  String weight=Constants.PackageInfos[i][Constants.PKGINFO_WEIGHT];
	    		  
		    	  String[] data=getDefaultData(curStop.serialno,sno,id,dims,code,weight);
		    	  M4Item item=M4Item.AddItem(curStop, data);
		    	  item.setStatus(-1);
		    	  // Links the used id to this stop and to the new item's serial, data[2].
		    	  M4ItemID.setItemId(id,curStop.serialno,data[2]);
		    	  MobilSend.AddRegItem(item);
		    	  // PkgTracking PkgExtraData
		    	  item.putItemExtraData("ItemPkgTrackingNumber",id);
		    	  item.putItemExtraData("Brand",name);
		    	  item.putItemExtraData("ItemDimensions",dims);
		  		  // dataKeys chooses which extra-data keys this call works with.
		  		  MobilSend.ItemEDI8(item,dataKeys);
		    	  curStop.setRequirePrintLabels(true);
		    	
	    	  }
	      }
	    } 	 
	    // The item list is rebuilt once after the loop, not once per item.
	    this.curStop.initItems();
	    // On static runs the edited quantity follows the new item count. For istoptype 2, the
	    // matching stop from VStop.curStop gets the same value.
	    if (this.curStop.isStaticRun()) {
	    	String itemCount=this.curStop.getItemCount();
	    	this.curStop.setEditedQuantity(itemCount);
	    	if (this.curStop.istoptype==2)  {
	    		VStop.curStop.getMatchStop(curStop).setEditedQuantity(itemCount);
	    	}
	    }
	    // PkgTracking URD
	    MobilSend.RouteURD(VStop.getRouteId(),  "FXO_PKGTRK", "");
	}

	/**
	 * Builds the 16-field record for M4Item.AddItem. Index 1 is serialno, 2 sno, 3 itemId, 4 dims,
	 * 7 code and 9 weight; the other entries are fixed defaults.
	 */
	private synchronized  String[] getDefaultData(String serialno,String sno,String itemId,String dims,String code,String weight) {
		  return new String[]{
								"0",
								serialno,
								sno,
								itemId,
								dims ,
								" ",
								"1.0",
		    	    	        code,
		    	    	        "0.0",
		    	    	        weight,
		    	    	        "0.0",
		    	    	        "0.0",
		    	    	        " ",
		    	    	        " ",
		    	    	        "1.0",
		    	    	        " "};
	  }

	  /**
	   * The spinner position indexes both shipments and stops. On OK, curStop switches and
	   * curCounts, MAX_PKGCOUNT and total are recomputed for it, while the typed addCounts is
	   * kept.
	   */
	  private synchronized void popSelectTicket()	{	
			View view = this.getLayoutInflater().inflate(R.layout.fxoselecttickets, null);
			Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, this.shipments);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(dataAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View itemView,
						int position, long rowId) {
					shipmentSelection = position;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Preselects the last choice, which is 0 on first open.
			spinner.setSelection(shipmentSelection);
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.multiticket_tickets)
			.setView(view) 
			.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							FXOAddPackage.this.curStop=FXOAddPackage.this.stops.get(shipmentSelection);
							FXOAddPackage.this.shipment=FXOAddPackage.this.shipments[FXOAddPackage.this.shipmentSelection];
							FXOAddPackage.this.mShipment.setText(FXOAddPackage.this.shipment);
							FXOAddPackage.this.curCounts=toIntValue(curStop.getItemCount());
							FXOAddPackage.this.MAX_PKGCOUNT=FlashDefsManager.getMaxPkgCount(FXOAddPackage.this.curStop);
							FXOAddPackage.this.total=FXOAddPackage.this.curCounts+FXOAddPackage.this.addCounts;
							FXOAddPackage.this.mTotal.setText(String.valueOf(FXOAddPackage.this.total));
						}
					}).show();
      }

	  private synchronized void popupComfirmAdd() {
		  // One line per type with a positive count, in the form title, colon, count.
		  StringBuffer buff= new StringBuffer();
		  for (int i=0;i<FlashDefsManager.MAX_PKGTYPES;i++) {
			  int cnt=toIntValue(mViews[i].getText().toString());
			  if (cnt>0) {
				  buff.append( this.getString(PackageTitles[i])+": "+cnt+"\n"); 
			  }
		  }
		  new AlertDialog.Builder(this) 
		     .setTitle(R.string.fxo_title_add)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(buff.toString())
			.setCancelable(false)
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// doAdd runs before finish, so the returned AddCounts describes packages that
					// were actually created.
					FXOAddPackage.this.doAdd();
	        	    FXOAddPackage.this.finish();
				}
		    })
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The fields keep their values, so addCounts is recomputed from them through
					// updValue.
					FXOAddPackage.this.updValue();
				}
			  }).show();
    }

		private synchronized  void popupMaxCountError() {
			String fmt=getString(R.string.fxo_msg_maxcounts);
			// The format string takes the maximum count as its single argument.
			String m=String.format(fmt,this.MAX_PKGCOUNT);
			new AlertDialog.Builder(this).setTitle(R.string.fxo_title_maxcounts)
			.setIcon(android.R.drawable.ic_dialog_alert).setMessage(m)
			.setPositiveButton(R.string.btn_ok,null).show();

		}

		private synchronized  void popupNotEnoughCountError() {
	 	     String fmt=getString(R.string.fxo_msg_nopkg);
		     // Shows the live id count from M4ItemID, not the trkCounts snapshot.
		     String m=  String.format(fmt,M4ItemID.getItemIdCount());
			new AlertDialog.Builder(this).setTitle(R.string.fxo_title_nopkg)
			.setIcon(android.R.drawable.ic_dialog_alert).setMessage(m)
			.setPositiveButton(R.string.btn_ok,null).show();
	  }

	  /**
	   * Null or non-numeric text, including empty, yields 0 because parse errors are swallowed; a
	   * negative number is returned as parsed.
	   */
	  private synchronized int toIntValue(String s) {
		  int val=0;
		    if (s!=null) {
		       try {
		    	   val=Integer.parseInt(s);
		       } catch (Exception e) {
		       }
		    }
		    return val;
	  }

	/**
	 * Builds a header with the number of stored tracking ids followed by one id per line, and
	 * shows it in an alert.
	 */
	private synchronized  void dbgItemID() {
		String data=null;
		List<String> lst=null;
		ItemIDManager itemidmgr= new ItemIDManager();
		lst=itemidmgr.lstIds(); 
		int cnt=(lst!=null ? lst.size():0);
		StringBuffer buff=new StringBuffer("PkgTrk#: "+cnt+"\n");
		if (lst!=null) {
			for (String s:lst) {
				buff.append(s+"\n");
			}	    	  
		}
		data=buff.length()>0? buff.toString(): null;
		if (data!=null) {
			new AlertDialog.Builder(this)
			.setTitle("PKGTRK ExtraData").setMessage(data).show();
		}
	}
}
