package com.zallevio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.zallevio.ui.R;
import com.zallevio.view.VStop;

import java.util.List;

/**
 * Trip summary from the main grid: how many of the route's shown stops are completed, out of all
 * of them.
 */
public class TripSummary extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.act_tripsumm);

		TextView tv = new TextView(this);
		tv.setPadding(16, 16, 16, 16);
		List<VStop> stops = VStop.getDisplayStops();
		if (stops == null)
			tv.setText(R.string.route_empty);
		else {
			int done = 0;
			for (VStop vstop : stops)
				if (vstop.hasCompleted())
					done++;
			// e.g. "Completed 3 of 10"
			tv.setText(getString(R.string.act_completed) + " " + done + " "
					+ getString(R.string.stop_of) + " " + stops.size());
		}
		setContentView(tv);
	}
}
