/*
 * Holds scan-code layout constants and a package size table, plus helpers a stop screen uses to
 * split scanned codes, check tracking-number lengths and check digits, and judge stop state,
 * signature need, label printing and door-tag contact details. The static helpers read an M4Stop,
 * or the stop held by a VStop, through its status, items, ticket list and extra-data key/value
 * map. Only updateScanPackageActionState writes anything, and it writes to the VStop passed in.
 * Every field is static final, so calls need no set order.
 */
package com.zallevio.ui;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.model.M4StopData;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class FlashDefs {
	public static final String TYPE_SDC = "FXF";
	public static final String TYPE_SOA = "FXO";
	public static final String TYPE_PUD = "FXP";
	public static final String TYPE_ALL = "FXA";
	/**
	 * Exact tracking lengths isValid compares against: 12 characters for the SDC, SOA and ALL
	 * types, and 10 for PUD and any unknown type.
	 */
	private static final int MAX_SDC_TRACKING_LEN = 12;
	private static final int MAX_SOA_TRACKING_LEN = 12;
	private static final int MAX_PUD_TRACKING_LEN = 10;
	private static final int MAX_ALL_TRACKING_LEN = 12;
	/**
	 * Whole scan-code lengths that getDefs picks its split by; a string of any other length yields
	 * null.
	 */
	public static final int MAX_SDC_LEN = 34;
	public static final int MAX_SOA_LEN = 28;
	public static final int MAX_PUD_LEN = 24;
	public static final int MAX_PUD_PKGCOUNT = 25;
	public static final int MAX_RW_PKGCOUNT = 50;
	public static final int MAX_ALL_LEN = 27;
	/**
	 * Column indexes into each PackageInfos row: name, dimension text, weight text.
	 */
	public static final int PKGINFO_CATEGORY = 0;
	public static final int PKGINFO_DIMS = 1;
	public static final int PKGINFO_WEIGHT = 2;
	/**
	 * Customer-type codes; isCenter compares string-data slot 8 against custype_center.
	 */
	public static final String custype_customer = "0";
	public static final String custype_center = "1";
	public static final int PKG_ENVELOPE = 0;
	public static final int PKG_SMALL = 1;
	public static final int PKG_MEDIUM = 2;
	public static final int PKG_LARGE = 3;
	public static final int PKG_OVERSIZED = 4;
	/**
	 * Rows are indexed by the PKG_* constants, so row order must stay Envelope to Oversized,
	 * matching PKG_ENVELOPE (0) to PKG_OVERSIZED (4).
	 */
	public static final String[][] PackageInfos = {{"Envelope","13 x 10 x 1", "1"},
		{"Small"   ,"11 x 11 x 11", "5"},
		{"Medium"  ,"16 x 16 x 16", "10"},
		{"Large"   ,"20 x 20 x 20", "20"}, 
		{"Oversized","61 x 20 x 20","25"}  
	};
	public static final int MAX_PKGTYPES = PackageInfos.length;
	
	//Door Tag Signature Requires Tag
	public static final String SigRequired = "SigRequired";
	public static final String SigService  = "SigService";
	/**
	 * Extra-data keys read by getDoorTagAddrPhone; the keys ending in 2 are the other center's
	 * set, chosen once the arrival passes the cutoff.
	 */
	private static final String Key_DoorTagAddr = "FLASHClosestCenterAddress";
	private static final String Key_DoorTagAddr2 = "FLASHClosest24HrCenterAddress";
	private static final String Key_DoorTagPhone = "FLASHClosestCenterPhone";
	private static final String Key_DoorTagPhone2 = "FLASHClosest24HrCenterPhone";
	private static final String Key_DoorTagCityStateZip = "FLASHClosestCenterCityStateZip";
	private static final String Key_DoorTagCityStateZip2 = "FLASHClosest24HrCenterCityStateZip";
	private static final String Key_DoorTagCenterNumber = "FLASHClosestCenterNumber";
	private static final String Key_DoorTagCenterNumber2 = "FLASHClosest24HrCenterNumber";
	private static final String Key_DoorTagCutOff = "FLASHClosest24HrCenterCutoffHHMM";
	
	public static final String Number = "Number";
	public static final String Address = "Address";
	public static final String City = "City";
	public static final String Phone = "Phone";
	
	public static final int Logo = R.drawable.img_fedexorange_med;
	
	public static final String homepage = "http://www.fedex.com/us";
		
    /**
     * For 34 characters the cuts are [0,3), [3,15), [15,27), [27,34): the type prefix, two
     * 12-character fields and a 7-character tail. For 24 they are [0,3), a 10-character field
     * [3,13), then [13,23). For 28 and for 27 they are [0,3), [3,15), [15,27).
     */
    public static String[] getDefs(final String scancode) {
        String[] data = null;

        if((scancode != null) && (scancode.length() == MAX_SDC_LEN)) {
            data = new String[] {
                scancode.substring(0, 3),
                scancode.substring(3, 15),
                scancode.substring(15, 27),
                scancode.substring(27, scancode.length())
            };	            
        } else if ((scancode != null) && (scancode.length() == MAX_PUD_LEN)) {
        	data = new String[3];
        	int len = scancode.length();
        	data[0] = scancode.substring(0,3);
        	data[1] = scancode.substring(3,13);
        	// The end index length-1 drops the final character, so the third field is 10
        	// characters for a 24-character code.
        	data[2] = scancode.substring(13, scancode.length()-1);
        } else if ((scancode != null) && (scancode.length() == MAX_SOA_LEN)) {
    		data = new String[3];
        	int len = scancode.length();
        	data[0] = scancode.substring(0,3);
        	data[1] = scancode.substring(3,15);
        	data[2] = scancode.substring(15, 27); //27 = 15+12, 12 is the tracking length
        } else if ((scancode != null) && (scancode.length() == MAX_ALL_LEN)) {
    		data = new String[3];
        	int len = scancode.length();
        	data[0] = scancode.substring(0,3);
        	data[1] = scancode.substring(3,15);
        	data[2] = scancode.substring(15, 27); //27 = 15+12, 12 is the tracking length
        }
        	
        return data;
    }

	/**
	 * Returns -2 when there is no stop. Otherwise it returns the main stop's status, or
	 * RCT_ICODE_IE if any of the first numTickets-1 linked stops differs from it; with numTickets
	 * 3, stops 0 and 1 are compared.
	 */
	public static int getCurStopStatus(final VStop vstop) {
		int stat = -2;
		if(vstop != null && vstop.stop != null) {	
			stat = vstop.stop.getStatus();
			if (vstop.stop.stops != null) {
				for (int i = 0; i < vstop.stop.numTickets-1; i++) {
					M4Stop lstop = (M4Stop) vstop.stop.stops.get(i);
					if (lstop.getStatus() != stat) {
						stat = M4RetCode.RCT_ICODE_IE;
					}
				}
			}
		}
		
		return stat;		
	}
	
	/**
	 * Ticket 0 is vstop.stop itself, and ticket i above 0 is stops.get(i-1). The walk stops at the
	 * first stop with a status above 0, keeping the result found so far. Enable drops to 0 as soon
	 * as any item is neither scanned nor given a status above 0.
	 */
	public static void updateScanPackageActionState(final VStop vstop) {
		if(vstop != null) {
			int enable = 1;
			int count = vstop.stop.numTickets;
			for (int i=0; enable == 1 && i<count; i++){
				M4Stop lstop = vstop.stop;
				if (i > 0) {
					lstop = (M4Stop) vstop.stop.stops.get(i-1);
				}
				if (lstop.getStatus() > 0) {
					break;
				}
				if (lstop.getItems() != null) {
					int itemcount = lstop.getItems().size();
					for (int j=0; j<itemcount; j++) {
						M4Item litem = (M4Item) lstop.getItems().get(j);
						if ( (litem.isScanned() == false) && (litem.getStatus() <= 0) ) {
							enable = 0;
						}
					}
				}
				
			}
			// 38 is the scan package action
			vstop.setActionState(38, enable);
		}
	}
	
	/**
	 * Begins from the extra-data flag. For istoptype 1 only, status CR or RD forces true, and then
	 * BA, TE, BC or RU forces false, so the later check wins even over a flag taken from extra
	 * data.
	 */
	public static boolean signatureRequired(final M4Stop istop) {		
		//For determining if SIG is required, we call this function - 
		//-Refer to other functions for details
		boolean req = false;
		if(istop != null){
			req = isSigRequired(istop);
			if(istop.istoptype == 1) {
				if ((req == false) && ((istop.getStatus() == M4RetCode.RCT_ICODE_CR) || (istop.getStatus() == M4RetCode.RCT_ICODE_RD)) ){
					req = true;
				}
				if(req && ((istop.getStatus() == M4RetCode.RCT_ICODE_BA) || ((istop.getStatus() == M4RetCode.RCT_ICODE_TE)) || ((istop.getStatus() == M4RetCode.RCT_ICODE_BC) || ((istop.getStatus() == M4RetCode.RCT_ICODE_RU)))) ){
					//If SIg is previously required, then override it and return false for Damaged, Theft, Removal of Billing Code, Remoal to Restock Pkg Update.
					req = false;
				}
			}
		}
		return req;
	}
		
	/**
	 * A missing or empty value gives false, and any value other than the exact text "3" also gives
	 * false.
	 */
	private static boolean isSigRequired(final M4Stop istop) {
		boolean req = false;
		if(istop != null) {
			if (istop.stopExtraData != null) {			
				String sigReq = istop.stopExtraData.getData(SigRequired);//KEY is "SigRequired", and value of "3" means Signature required.
				if(sigReq != null && sigReq.length() > 0){
					req = sigReq.equals("3");
				}				
			}
		}
		return req;
	}
	
	/**
	 * A blank or whitespace-only value counts as absent. The fallback "ISR" is given only to
	 * non-center stops with istoptype 1 that are static runs; otherwise the result is null.
	 */
	public static String getSignatureService(final M4Stop istop) {				
		String sigService = null;
		if(istop != null) {
			if (istop.stopExtraData != null) {			
				sigService = istop.stopExtraData.getData(SigService);
			}
			if(sigService != null) {
				if (sigService.trim().length() == 0) {
					sigService = null;
				}
			}			
			
			if (sigService == null) {
				if (FlashDefs.isCenter(istop) == false) {
				 	if ((istop.istoptype == 1) && istop.isStaticRun()) {
				 		sigService = "ISR";
				 	}
				}
			}

		}
		return sigService;
	}
	
	/**
	 * Returns [center number, address line + "\n" + city/state/zip, phone]. All three stay "" when
	 * the stop or its extra data is null, and any single missing key becomes "".
	 */
	public static String[] getDoorTagAddrPhone(final M4Stop istop){
		String[] arr = new String[3];
		arr[0] = "";
		arr[1] = "";
		arr[2] = "";
		
		if(istop != null) {
			M4StopData stopExtra = istop.stopExtraData;

			if(stopExtra != null){

				// the closest center is used unless the arrival is past the cutoff
				boolean nearestCenter = true;
				// Colons are stripped, so "18:30" becomes "1830", and only a 4-character result is
				// used. Integer.valueOf throws on non-digit text. The cutoff is today in the
				// default time zone with hour and minute replaced, keeping the current seconds.
				String sCutOff = stopExtra.data.get(Key_DoorTagCutOff);
				if (sCutOff != null){
					sCutOff = sCutOff.replace(":", "");
					if (sCutOff != null && sCutOff.length() == 4){
						Date dCutOff = new Date();
						dCutOff.setHours( Integer.valueOf( sCutOff.substring(0,2) ) );
						dCutOff.setMinutes( Integer.valueOf( sCutOff.substring(2,4) ) );
						Date dArrive = new Date(istop.tArrive);
						// Strict comparison: an arrival at or before the cutoff keeps the nearest
						// center's keys.
						if (dCutOff.before( dArrive)) {
							nearestCenter = false;
						}
					}
				}

				String addr1 = "";
				String addr2 = "";
				String csz   = "";
				String phone = "";
				String fedexnum = "";
			
				if(nearestCenter){
					fedexnum = stopExtra.data.get(Key_DoorTagCenterNumber);
					addr1 = stopExtra.data.get(Key_DoorTagAddr);
					addr2 = stopExtra.data.get(Key_DoorTagCityStateZip);
					phone = stopExtra.data.get(Key_DoorTagPhone);
				} else {
					fedexnum = stopExtra.data.get(Key_DoorTagCenterNumber2);
					addr1 = stopExtra.data.get(Key_DoorTagAddr2);
					addr2 = stopExtra.data.get(Key_DoorTagCityStateZip2);
					phone = stopExtra.data.get(Key_DoorTagPhone2);
				}
				
				
				if(fedexnum==null){ fedexnum=""; }
				
				if(addr1 == null) { addr1 = ""; }
				if(addr2 == null) { addr2 = ""; }
				if(phone == null) { phone = ""; }
				
				arr[0] = fedexnum;
				// The newline is added even when both parts are "", giving "\n".
				arr[1] = addr1 + "\n" + addr2;
				arr[2] = phone;
			}
		}

		return arr;
	}
	
    /**
     * True only when string-data slot 8 equals custype_center ("1").
     */
    public static boolean isCenter(final M4Stop istop) {
        boolean isCenter = false;

        if((istop != null) && (istop.getStringData(8).equals(FlashDefs.custype_center))) {//1 is center.
            isCenter = true;
        }

        return isCenter;
    }	

    /**
     * Non-pickups always give false. Pickups need labels when the stop says so, or when an edited
     * address field is non-blank.
     */
    public static boolean requirePrintLabels(VStop vstop) {	
    	boolean status = false;
    	if (vstop.stop.isPickup()) {
    		status = vstop.stop.requirePrintLabels();
    		if (status == false) {
    			status = hasAddressChanged(vstop.stop);
    		}
    	}
    	return status;
    }
    
    /**
     * EditedAddr2 is read only when EditedAddr1 is missing or whitespace-only.
     */
    private static boolean hasAddressChanged(final M4Stop stop) {
    	boolean status = false;
    	String addressField = stop.getExtraData("EditedAddr1", false);
    	if (addressField != null && addressField.trim().length() > 0)
    		status = true;
    	if (status == false) {
        	addressField = stop.getExtraData("EditedAddr2", true);
        	if (addressField != null && addressField.trim().length() > 0)
        		status = true;    		
    	}
    	return status;
    }
    
    //Perform Luhn mod-10 checksum algorithm on a numeric string
    private boolean isLuhnCheck(String number) {
		// Row 1 holds each digit doubled with its two digits summed, e.g. 7 gives 14 and then 5.
		// The walk starts at the rightmost digit with row 0 and alternates rows. For "18": 8 plus
		// 2 gives 10, which passes. Input must be decimal digits only.
		int[][] sumTable = {{0,1,2,3,4,5,6,7,8,9},{0,2,4,6,8,1,3,5,7,9}};
		int sum = 0;
		int flip = 0;

		for (int i = number.length() - 1; i >= 0; ){
	        sum += sumTable[flip++ & 0x1][Character.digit(number.charAt(i--), 10)];
	    }
	    return (sum % 10 == 0);
    }    
    
    /**
     * Only length is checked: 10 or 12 characters pass, null gives length 0 and fails, and content
     * is not inspected.
     */
    public boolean isValidKeyin(final String data) {
    	int len = 0;
    	boolean valid = false;
    	if(data != null) {
    		len = data.length();
    	}
    	
    	if((len == 10) || (len == 12)) {
    		valid = true;
    	}
		
    	return valid;
    }
    
    public boolean isValid(final String scanType, final String data) {
        boolean valid = false;

       
        if(data != null && scanType != null) {
        	int maxLen = MAX_PUD_TRACKING_LEN;
        	if (scanType.equals(TYPE_SDC)) {
        		maxLen = MAX_SDC_TRACKING_LEN;
        	} else if (scanType.equals(TYPE_SOA)) {
        		maxLen = MAX_SOA_TRACKING_LEN;
        	} else if (scanType.equals(TYPE_ALL)) {
        		maxLen = MAX_ALL_TRACKING_LEN;
        	}
        	        	
        	if (data.length() == maxLen) {
        		valid = true;
        	}

        }

        return valid;
    }
	/**
	 * Packages may be added only to pickups that are neither relay nor last-mile stops.
	 */
	public static boolean isOKAddPackage(final M4Stop stop) {		
		return (stop != null && stop.isPickup() && !stop.isRelay() && !stop.isLastMile());
	}
	
	/**
	 * 50 for route-work stops, 25 otherwise; the stop must not be null.
	 */
	public static int getMaxPkgCount(final M4Stop stop) {
		int max = MAX_PUD_PKGCOUNT;
		if (stop.isRouteWork())
			max = MAX_RW_PKGCOUNT;
		return max;
	}
	
	/**
	 * The global showRedo flag is checked first, then the stop must be a delivery that has not
	 * already done a redo.
	 */
	public static boolean isOKRedo(final M4Stop stop) {
		return (M4Flag.showRedo() && stop != null && stop.isDelivery() && !stop.hasDoneRedo());
	}
	
	public static String getNextPkgTrk() {
		String outstr = null;
		outstr = M4ItemID.getItemId();
		return outstr;
	}
	
	/**
	 * Only an 11-character number gets a digit appended, giving 12 characters; any other length
	 * returns null.
	 */
	private String appendCheckDigit(final String num) {
		String checkNum = null; 
		if (num.length() == 11) {
			checkNum = num + get11DigitCheckDigit(num);
		}
		
		return checkNum;
	}
   
    /**
     * Weights repeat 3, 1, 7 from the leftmost position across all 11 positions.
     */
    private static final List< Integer > mod11WgtDigits = Arrays.asList( 3, 1, 7,
            3, 1, 7, 3, 1, 7, 3, 1 );
    /**
     * Sums each digit times its weight, then takes the sum mod 11. For "12345678901" the products
     * are 3,2,21,12,5,42,21,8,63,0,1, summing to 178; 178 mod 11 is 2, giving "2".
     */
    private String get11DigitCheckDigit(final String num) {
        if(num.length() != 11) {
            throw new NumberFormatException("Tracking number size is not 11");
        }

        int sum = 0;

        for(int i = 0; i<num.length(); i++) {
            int n = 0;
            int w = 0;
            try {
                n = Integer.valueOf(num.substring(i, i + 1));
                w = mod11WgtDigits.get(i);
            } catch(Exception ex) { }

            sum = sum + (n * w);
        }

        int remNo = sum % 11;
        // Remainder 10 maps to 0 so the result is always a single digit.
        remNo = (remNo == 10) ? 0 : remNo;

        return String.valueOf(remNo);
    }	
}
