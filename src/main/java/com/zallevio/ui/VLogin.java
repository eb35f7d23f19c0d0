/*
 * Names the login fields and looks up their label definitions in the login panel.
 */
package com.zallevio.ui;

public class VLogin {
	public static final String LabelDriverId = "driverid";
	public static final String LabelPIN = "pin";
	public static final String LabelMileage = "mileage";
	public static final String LabelTractor = "tractor";

	public static VLabel getLabel(String labelName) {
		VLabel vlabel = new VLabel(VLabel.PANEL_LOGIN, labelName);
		// Returns null when the field has no prompt, even if it is defined.
		if (vlabel.label == null)
			vlabel = null;
		return vlabel;
	}

}
