/*
 * Callback through which a scanned item is handed over for validation.
 */
package com.zallevio.ui;

public interface ItfScanItem{
    public boolean validateItem(ScanItemFlash item);
}
