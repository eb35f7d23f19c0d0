/*
 * Contract for label printing: a yes/no readiness check plus the print action itself.
 */
package com.zallevio.interfaces;

public interface ItfPrintLabel
{
    boolean isOKToPrint();
    void print();

}
