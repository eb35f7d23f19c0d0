/*
 * Hosts a RecyclerListFragment where the driver reorders stops, then sends the new order when Save
 * is tapped. On save, it first sends the serial numbers of the removed stops under route id "0".
 * It then sends the kept stops in display order under the current route id. The unarrived first
 * stop is put at the front and unarrived finish stops are added at the end. The RESEQRT profile
 * value is cleared before sending and set to "1" only after the kept-stop list has been sent.
 */
package com.zallevio.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zallevio.comm.MobilSend;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.ui.R;
import com.zallevio.ui.RecyclerListFragment;
import com.zallevio.view.VStop;

import java.util.List;

public class SortRoute extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sortroute);

		// After recreation, the fragment manager has already restored the fragment, so it is
		// looked up by container id rather than created again, which would give two copies.
		final Fragment fragment = savedInstanceState == null ? new RecyclerListFragment()
				: getSupportFragmentManager().findFragmentById(R.id.content);

		// The first creation adds the list fragment. After recreation the restored fragment is
		// kept in place.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.content, fragment)
			.commit();
		}
		
		Button btn = (Button)findViewById(R.id.button_save);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				M4Profile.setData("RESEQRT", null, true); //Clear backup data
				
				// The fragment must be a RecyclerListFragment, because its adapter holds both the
				// ordered list and the removed list.
				List<VStop> stops = ((RecyclerListFragment)fragment).getAdapter().displayStops;
				List<VStop> rmStops = ((RecyclerListFragment)fragment).getAdapter().removedStops;
				
				String strStops = ""; //Removed stops are sent with route id "0"
				if (rmStops != null) {
					for (VStop v : rmStops) {
						M4Stop pStop = v.stop;
						if (pStop != null) {
							M4Stop subStop = pStop;
							// Each stop expands to numTickets serial numbers: the stop itself,
							// then stops.get(i-1) for the rest. For example, stop A with substops
							// B and C gives "A,B,C". If stops is null, every entry after the first
							// is skipped.
							int nSubs = pStop.numTickets;
							for (int i = 0; i < nSubs; i ++) {
								if (i == 0)
									subStop = pStop;
								else if (pStop.stops != null)
									subStop = pStop.stops.get(i-1);
								else
									subStop = null;
								
								if (subStop != null) {
									if (strStops.equals("")) {
										strStops = strStops.concat(subStop.serialno);
									}
									else {
										strStops = strStops.concat("," + subStop.serialno);
									}
								}
							}
						}
					}
					// This is sent whenever the removed list exists, even if it yields an empty
					// string.
					MobilSend.resequenceRoute(strStops, "0");
				}
				
				
				if (stops != null) {
					strStops = "";
					for (VStop v : stops) {
						M4Stop pStop = v.stop;
						if (pStop != null) {
							M4Stop subStop = pStop;
							int nSubs = pStop.numTickets;
							for (int i = 0; i < nSubs; i ++) {
								if (i == 0)
									subStop = pStop;
								else if (pStop.stops != null)
									subStop = pStop.stops.get(i-1);
								else
									subStop = null;
								
								if (subStop != null) {
									if (strStops.equals("")) {
										strStops = strStops.concat(subStop.serialno);
									}
									else {
										strStops = strStops.concat("," + subStop.serialno);
									}
								}
							}
						}
					}
					
					VStop this_stop = VStop.getFirst();
					// The first stop is put in front only if it has not been reached yet. For
					// example, "B,C" with first stop A becomes "A,B,C".
					if (this_stop != null && this_stop.get() != null && this_stop.get().serialno != null && !this_stop.get().hasArrived()) {
						strStops = strStops.equals("") ? this_stop.get().serialno : this_stop.get().serialno.concat("," + strStops);
					}
					
					List<VStop> displayStops = VStop.getDisplayStops();
					if(displayStops != null) {
						for(VStop v : displayStops ) {
							// The finish stops come from VStop.getDisplayStops, not from the
							// fragment's adapter, and are appended after the reordered stops.
							if(v.stop.isFinishStop() && !v.stop.hasArrived() ) {
								strStops = strStops.equals("") ? v.stop.serialno : strStops.concat("," + v.stop.serialno);
							}
						}
					}
					
					MobilSend.resequenceRoute(strStops, VStop.curRouteName.getRouteId());
					M4Profile.setData("RESEQRT", "1", true); //Backup data
				}
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    // Pops the framework fragment back stack when it has entries; otherwise leaves the
	    // activity as usual.
	    if (getFragmentManager().getBackStackEntryCount() == 0) {
	        super.onBackPressed();
	    } else {
	        getFragmentManager().popBackStack();
	    }
	}
}
