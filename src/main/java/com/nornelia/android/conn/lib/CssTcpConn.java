package com.nornelia.android.conn.lib;

import android.content.Context;
import android.util.Log;

import com.zallevio.model.M4Profile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * CSS TCP Intf Class
 */
public class CssTcpConn {
	public static final String versionID = "@(#)$Id: CssTcpConn.java 16 2016-03-30 17:09:58Z mjones $";
	public String sReq;
	private String sServerURL;								// Given Server URL, i.e. 192.168.2.1
	private int iServerPort;								// Given Server Port, i.e. 6500
	public final boolean debug = true;						// Debug Mode
	private CssEncrypt theEncrypt = null;					// Encrypt Module
	private boolean encodeFlag = false;						// Encrypt Flag: False (No Encrypt), True (Encrypt)
	public OutputStream os = null;
	public InputStream is = null;
	public byte[] respBuf = new byte [0];
	public static CssApiClient CSS_ApiClient;
	
	/**
	 * CSS TCP Intf Constructor
	 * @param sURL  Server URL, i.e. 192.168.2.1
	 * @param iPort Server Port Number, i.e. 6500
	 */
	public CssTcpConn(String sURL, int iPort) {
		super();

		sServerURL = sURL;
		iServerPort = iPort;

		init();
	}
	
	/**
	 *  init Module
	 */
	private void init() {
		theEncrypt = new CssEncrypt();
		encodeFlag = theEncrypt.isEncrypt();
	}

	/**
	 * CSS TCP Receiver Module
	 * @param header		Packet Header String   (E.g. Close Job or Fit up WIP)
	 * @param message		Packet Details String  (E.g. OEID, Serial ID, User ID...Information for Close Job or Fit up WIP)
	 * @param useApi		True sends the packet through the API client instead of TCP
	 * @return				Response String, may be either Encrypted or Plain String, depends on Encrypt Flag
	 */
	public String SendTcpPkt(String header, String message, boolean useApi, Context ctx) {
	     String rsq = null;
		
		if (useApi){
			CSS_ApiClient = new CssApiClient(M4Profile.getData("UDPURL"), ctx);
		    	rsq = CSS_ApiClient.sendM2Packets(null, M4Profile.getData("CLI"), M4Profile.getData("IP"), header + message);	    
		    } else {
		    	rsq = SendPacket(header, message);
		    	
			if (encodeFlag && rsq != null && !rsq.startsWith("GOT=")) {
				/**
				 * If Encryption is Enabled, Check to See if There is New Encrypt Key
				 */
				// Check if additional packet contains new key
				if (respBuf.length >= 16 && theEncrypt.CheckNewKey(respBuf)) {
					// we have a newer key, so attempt again
					rsq = SendPacket(header, message);
				}
			}	 
		    }
		
		return rsq;
	}
	
	/**
	 * Send Packet
	 * @param header		Packet Header String   (E.g. Close Job or Fit up WIP)
	 * @param message		Packet Details String  (E.g. OEID, Serial ID, User ID...Information for Close Job or Fit up WIP)
	 * @return				Response String, may be either Encrypted or Plain String, depends on Encrypt Flag
	 */
	private String SendPacket(String header, String message) {
		String sendMsg = new String(header + message);
		String msg = null;
		byte [] sb = new byte [0];
		Socket s = null;
		
        /*
         * Connect to Server
         */
        try {
			InetAddress serverAddr = InetAddress.getByName(sServerURL);
            
			s = new Socket(serverAddr, iServerPort);
			s.setSoTimeout(12000); // 12 seconds socket timeout
        } catch (Exception e) {
            Log.e("TCP", "C: Exception", e);
            return msg;
        }
        
        /*
         * TCP Connection Section
         */
        int bcnt = 0;

        try {
            //send the message
            os = s.getOutputStream();
    		is = s.getInputStream();

    		if (encodeFlag) {
        		// Encrypt String if Flag is Set
    			sb = theEncrypt.AESEncode(sendMsg); 
    			respBuf = new byte [0]; // discard any old data...
    		} else {
    			sb = sendMsg.getBytes();
    		}

    		os.write(sb);
            
            byte [] recvBuf = new byte [2048];
            try {  
            int ch;
    		while ((ch = is.read()) != -1) {
	            if (bcnt == recvBuf.length) {
	            	recvBuf = Arrays.copyOf(recvBuf, recvBuf.length * 2);
	            }
	            recvBuf[bcnt] = (byte) ch;
	            bcnt++;
    		}

    		if (encodeFlag && bcnt > 0) {
        		// Decrypt String if Flag is Set
    			respBuf = new byte [bcnt];
    			System.arraycopy(recvBuf, 0, respBuf, 0, bcnt);

                recvBuf = theEncrypt.AESDecode(recvBuf, bcnt); 
    		}
            } catch (Exception e) {  
            	Log.e("TCP", "R: Exception", e);
            	return null;
            }    
            msg = new String(recvBuf).trim();

            os.close();
            os = null;
            is.close();
            is = null;
        } catch (Exception e) {
            Log.e("TCP", "S: Exception", e);
        } finally {
            try {
              s.close();
            } catch (Exception e) {
            	Log.e("TCP", "C: Exception", e);
            }
        }
        
        /*
         * Return String from Server
         */
        return msg;
	}

	 }
