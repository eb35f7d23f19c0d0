/*
 * Declares the printer check and print call for label printing.
 */
package com.zallevio.ui;

public interface ItfPrintLabel {

	boolean isOKToPrint();

	void print();
}
