package com.zallevio.adapters;

import com.zallevio.ui.PrintLabel;

/**
 * The label printer base that the managers build on: ui.PrintLabel, which finds the bonded Bluetooth
 * printer and holds its address, under the name the newer code gives it.
 */
public abstract class PrintLabelAdapter extends PrintLabel
{
}
