/*
 * Contract for checking a scanned ScanItemFlash and answering whether it is accepted.
 */
package com.zallevio.interfaces;

import com.zallevio.utils.ScanItemFlash;

public interface ItfScanItem
{
    public boolean validateItem(ScanItemFlash scanItem);
}
