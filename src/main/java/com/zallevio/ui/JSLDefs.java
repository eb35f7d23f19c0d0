/*
 * Shows a single-choice drop-off dialog for a stop and, on OK, saves the chosen text as the stop's
 * status note and messages the caller's handler. The choice strings are read from resources once
 * and cached in static fields shared by all calls, while the instance keeps the stop, handler and
 * pick for the open dialog.
 */
package com.zallevio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.zallevio.model.M4Stop;

import java.util.ArrayList;
import java.util.List;

public class JSLDefs
{
	private static JSLDefs _jslDefs = null;

	private M4Stop curStop;
	private Handler callback;
	private static String[] arrChoices;
	private static List<String> choices;
	private String dropOff;

	public static JSLDefs get()
	{
		if (_jslDefs == null)
			_jslDefs = new JSLDefs();
		return _jslDefs;
	}

	public void popDropOff(Activity ctx, M4Stop stop, Handler handler)
	{
		int selection = 0;
		callback = handler;
		curStop = stop;

		// Loaded once; later calls reuse the cached list even from another activity.
		if (choices == null)
		{
			arrChoices = ctx.getResources().getStringArray(R.array.jsl_dropoff);
			if (arrChoices != null)
			{
				choices = new ArrayList<String>();
				for (String choice : arrChoices)
					choices.add(choice);
			}
		}

		dropOff = stop.getStatusNote();
		// An existing note is preselected; a note not among the choices gives -1, so nothing is
		// checked but the note stays the value.
		if ((dropOff != null) && (choices != null))
			selection = choices.indexOf(dropOff);
		else if ((choices != null) && !choices.isEmpty())
			dropOff = choices.get(selection);

		new AlertDialog.Builder(ctx).setTitle(R.string.jsl_act_dropoff).setSingleChoiceItems(arrChoices, selection,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dropOff = choices.get(which);
					}
				}).setPositiveButton(R.string.status_btn_ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// dropOff starts as the stop's existing note, or the checked first choice when there
				// is none, so OK without a new pick saves what is shown. The handler is messaged only on OK.
				if (dropOff != null)
					curStop.setStatusNote(dropOff);
				callback.sendMessage(callback.obtainMessage());
			}
		}).show();
	}
}
