/*
 * Callback contract for handing over one received packet's id and data.
 */
package com.nornelia.android.pktinbox.lib;

public interface CssRecvPktListener {
    public void processPacket(String pktID, String pktData);
}
