/*
 * An EditText that only passes its context and XML attributes to the parent and adds nothing else.
 */
package com.zallevio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NewEditText extends EditText {

	//-------------------------------------------------------------------
	public NewEditText(Context context, AttributeSet set) {
		super(context, set);
	}

}
