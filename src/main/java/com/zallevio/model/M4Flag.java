/*
 * Turns a fixed-position flag string, one character per feature, into typed answers for the rest
 * of the app. Init caches the string from M4Profile.getData("FLG") in curFlag, and most readers
 * take one character from that cache, parse it as a decimal or hex digit or compare it with 'Y',
 * then test it by equality or bit mask. Several other readers, mostly private getters, fetch the
 * string from M4Profile again on every call. Every reader catches any exception from a null or
 * short string or an unparsable character and falls back to its own default, so a call made before
 * Init gets that default instead of an error. initFlag separately fills gaps in a raw string from
 * FLG_DEFAULT.
 */
package com.zallevio.model;

import com.zallevio.util.DbConstants;

public class M4Flag
{
	/**
	 * Holds 48 characters, one per position in the table below. initFlag copies a character from
	 * here wherever a raw flag has '.' or is too short. For example, position 12 holds '7', which
	 * sets all three stop-alert bits, and position 15 holds '2', which requires a signature at
	 * delivery stops.
	 */
	public static final String FLG_DEFAULT = "N0YNN0NNNN0N7002N000Y000010000010001000N00000000";
	/* flag
	0 : open debug mode (Y)
	1 : enable item commands (hex) 1) add 2) modify 4) delete 8) add last
	2 : minimum signer name length - N) 0 Y) 2 or a digit
	3 : enable trailer command 1) addswitch
	4 : load/unload operation 1) one action 2) two actions
	5 : PRO validation method
	6 : enable driver cancel stop
	7 : double ticket 1) different stop type (or Y) 2) different ETA 4) no split
	8 : support OTP
	9 : odometer 1) login/logout (or Y) 2) hook/drop
	10 : 1 char (hex) - clear login 1) driverID 2) pinNum 4) startmile 8) tractor num (can be combined), Y) pinNum
	11 : 1 char - 1) unplanned pickup
	12 : 1 char - alert update stop event 1) ETA 2) new stop 4) cancel stop
	13 : 1 char - 1) allow stop addon 2) allow stop SKU alert (can be combined)
	14 : Arrive/Depart macro 1) arrive 2) depart 3) both
	15 : signature 1) require at pickup 2) require at delivery 4) show at pickup 8) show at delivery
	16 : Y) long route name
	17 : Customer profile ID
	18 : Geofence flag: 1/2/4 startGeoFence/Alert/SuppressAlert
	19 : select signer list
	20 : Y) sign, otherwise (hex) 4) email 8) confirm service
	21 : start/end button arrive depart alert 1) start 2) hook/drop
	22 : 1 char (hex) - show order type by stop type
	23 : 1 char - 1/2/4/8 scan Item D/P, Stop D/P
	24 : 1 char - 1) scan on is required to mark the stop complete 2) Stop ID Scan 4) rescan 8) Customer specific scan method
	25 : 1 char - 1) Allow setting stops as next stop 2) Process stops in sequence 4) Lock break stop
	26 : 1 char - 1) Track on 2) Use Start form 4) Use auto download route
	27 : 1 char - 1) Fast polling to get the commands
	28 : 1 char - Message duration = 7 * single digit value. 0 = 2.
	29 : 1 char - 1) require pickup service 2) require delivery service 4) optional pickup service 8) optional delivery service
	30 : 1 char - 1) Allow Scan Add At Pickups 2) Allow Scan Add At Deliveries 4) Enforced Scan Add At Pickups 8) Enforced Scan Add At Deliveries
	31 : 0) break stop 1) pair stop
	32 : 1) stop lat/lon variables are used
	33 : 1) req GPS
	34 : 1 char - 1) Show stop status note 2) Require stop status note 4) Show item status note 8) Require item status note
	35 : 1 char - 1) photo compression 2) item level exception photo 4) Advanced Photo compression 8) Use scandit
	36 : 1 char - 1) Display 'Arrive' content of ticket 2) Display 'Depart' content of ticket
	37 : 1 char - 1/2/4) Unarrive/Redo/Rearrive button
	38 : 1) 30 min arrive rule
	39 : 1 char - Y) Use RTC2 for sigreqd
	40 : Multi-purpose flags
		1) Display cancelled/rescheduled orders
		2) Take picture by type
		4) Hide switch trailer fields
		8) Increase media timeout
	41 : 1 char - 1) Do Not End Break Before Time 2) End Break Option Shows Earlier
	42 : 1 char - 1) Acknowledgement for stop delete status
	43 : Multi-purpose 1 flags
		1) Validate zip code
		2) Picture confirm screen
		4) Refresh reg configs
		8) Linehaul swap trailer
		
	44(0-indexed) : Enable picture requirement
	45(0-indexed) : Locale
		0 - No locale set
		1 - UK
		
	46(0-indexed) : Multi-purpose 2 Flags
	47(0-indexed) : Multi-purpose 3 Flags
	 */
	
	public static final int FLG_CheckCustNum 	= 0;
	public static final int FLG_AllowDriverCancelStop	= 6;
	public static final int FLG_LATLON 			= 32;
	public static final int FLG_ArriveDepartMacro = 14;
	public static final int FLG_DblTkt 			= 7;
	public static final int FLG_NeedSignerName 	= 2;
	public static final int FLG_MileageRequired = 9;
	public static final int FLG_CustomerProfileID = 17;
	public static final int FLG_SpecTrailerOper = 3;
	public static final int FLG_SupportSigPen = 7;
	public static final int FLG_ClearLogin = 10;
	public static final int FLG_ProValidationMethod = 5;
	public static final int FLG_SupportOTP	= 8;
	
	public static final int FLG_WithLoadingInfo = 4;
	public static final int FLG_GPSRequiredAtLogin = 12;
	public static final int FLG_StopAddOns = 13;
    /**
     * Index 12 is also the value of FLG_GPSRequiredAtLogin above, so both names read the same
     * character. The alert readers parse it as decimal bits.
     */
    public static final int FLG_StopUpdateAlert = 12; 
    public static final int FLG_UnplannedPickup = 11;
    public static final int FLG_MinSatsForValidGPS = 13;
	
	public static final int FLG_LongRouteName = 16;
	public static final int FLG_SignerSelection = 19; //record who sign a signature
	public static final int FLG_AddModItems = 1;
	/**
	 * Read as a whole decimal digit by isPairStop, where only '0' gives false. The default
	 * character here is '1'.
	 */
	public static final int FLG_PairStop = 31;
	public static final int FLG_SignerRequired = 15;
	public static final int FLG_SelTicketAction = 36;
	public static final int FLG_Sign = 20;
	public static final int FLG_DebugMsgFlag = 42;  // delete status acknowledgement

	public static final int FLG_GeoFence = 18;
    public static final int FLG_Photo = 35;
	public static final int FLG_Route = 26;
	public static final int FLG_ServiceMarco = 29;
	public static final int FLG_FastPolling = 27;
	public static final int FLG_MsgDuration = 28;
	public static final int FLG_MultiPurpose = 40;
	public static final int FLG_MultiPurpose1 = 43;
	public static final int FLG_PhotoRequired = 44;
	public static final int FLG_MultiPurpose2 = 46;
	public static final int FLG_MultiPurpose3 = 47;
	public static final int FLG_ScanAdd = 30;
	public static final int FLG_ShowOrderType = 22;
	public static final int FLG_ScanOn = 24;
	public static final int FLG_Scancode = 23;
	public static final int FLG_ArriveActions = 37;
	public static final int FLG_SetAsNext = 25;
	public static final int FLG_SpecialStopArrDept = 21;
	public static final int FLG_StatusNote = 34;
	public static final int FLG_RequireGPS = 33;
	public static final int FLG_BreakStopFlag = 41;
	public static final int FLG_Locale = 45;
	public static final int FLG_UseRTC2ForSigReq = 39;
	public static final int FLG_ArriveRule = 38;
	
	public static final int FLG_AllowIncomplete = 1;
	
	/**
	 * Decimal bits at position 21, tested by StartFinishArrDept and HookDropArrDept. A '3' there
	 * sets both.
	 */
	public static final int STOPARRDEPT_START = 1;
    public static final int STOPARRDEPT_HOOKDROP = 2;
	
	/**
	 * Hex bits at position 10, tested as a mask by clearLogin. For example, 'A' (10) means clear
	 * the PIN and the tractor number.
	 */
	public static final int LOGIN_DRIVERID 	= 1;
	public static final int LOGIN_PIN 		= 2;
	public static final int LOGIN_STARTMILE = 4;
	public static final int LOGIN_TRACTOR 	= 8;
		
	/**
	 * Hex bits at position 15. Bits 1 and 2 make a signature required in requireSignature and also
	 * shown in showSignature. Bits 4 and 8 only show it.
	 */
	public static final int FLG_SIGNREQ_PICKUP = 1;
	public static final int FLG_SIGNREQ_DELIVERY = 2;
	public static final int FLG_SIGNREQ_SHOWPICKUP = 4;
	public static final int FLG_SIGNREQ_SHOWDELIVERY = 8;
	
	/**
	 * The same layout as the signature bits, applied to position 44 by requirePhoto and showPhoto.
	 */
	public static final int FLG_PICREQ_PICKUP = 1;
    public static final int FLG_PICREQ_DELIVERY = 2;
	public static final int FLG_PICREQ_SHOWPICKUP = 4;
    public static final int FLG_PICREQ_SHOWDELIVERY = 8;

	/**
	 * Hex bits at position 1, decoded by getItemCmds. The isOK item methods also need
	 * M4Profile.isLTL(). For example, '5' allows add and delete but not modify.
	 */
	public static final int FLG_ITEMCMD_NONE = 0;
	public static final int FLG_ITEMCMD_ADD = 1;
	public static final int FLG_ITEMCMD_MODIFY = 2;
	public static final int FLG_ITEMCMD_DELETE = 4;
	public static final int FLG_ITEMCMD_ADDLAST = 8;

	public static final int FLG_TRAILERCMD_NONE = 0;
	public static final int FLG_TRAILERCMD_ADDSWITCH = 1;
	
	/**
	 * Values of position 9. 'Y' there counts as login/logout only, and '3' asks for both odometer
	 * readings.
	 */
	private static final int Odometer_None = 0,
							Odometer_LoginLogout = 1,
							Odometer_HookDrop = 2;

	/**
	 * Decimal bits at position 7. A hex letter there fails the parse and leaves every
	 * double-ticket answer false.
	 */
	public static final int DblTkt_DIFFERENT_STOPTYPE = 1,
							DblTkt_DIFFERENT_ETA = 2,
							DblTkt_NOSPLIT	= 4;
	
	/**
	 * Decimal bits at position 18. For example, '3' starts the geofence and raises its alert
	 * without suppressing it.
	 */
	public static final int GeoFence_Start 			= 1,
							GeoFence_Alert 			= 2,
							GeoFence_SuppressAlert 	= 4;
		
	/**
	 * Position 41 is compared as a whole digit, not as bits, so only exactly '1' or '2' has an
	 * effect.
	 */
	private static final int BreakStopFlag_NONE						= 0,
							BreakStopFlag_DoNotEndBreakBeforeTime 	= 1,
							BreakStopFlag_CanEndBreakBeforeTime 	= 2;

	private static final int DebugMsgFlag_NONE			= 0,
							DebugMsgFlag_AckDeleteSts	= 1;
		
	/**
	 * Hex bits at position 37. For example, '5' shows both Unarrive and Rearrive.
	 */
	public static final int ArriveActions_None 			= 0,
							ArriveActions_Unarrive 		= 1,
							ArriveActions_Redo 			= 2,
							ArriveActions_Rearrive		= 4;
	
	/**
	 * Position 40 is compared as a whole decimal digit, so these values work one at a time and
	 * cannot be combined.
	 */
	private static final int MultiPurpose_NONE 				= 0,
							 MultiPurpose_DisplayCancReschedOrders = 1,
							 MultiPurpose_TakePictureByType = 2, 
							 MultiPurpose_HideSwitchTrailerFields = 4,
							 MultiPurpose_IncreaseMediaTimeout = 8;
	
	/**
	 * Hex bits at position 43. For example, '9' turns on the zip check and the linehaul trailer
	 * swap.
	 */
	private static final int MultiPurpose1_NONE 					= 0, 
							 MultiPurpose1_OAKHCheckZipCodeValid 	= 1, 
							 MultiPurpose1_PicConfirmScreen 		= 2, 
							 MultiPurpose1_RefreshRegConfigs 		= 4,
							 MultiPurpose1_LineHaulSwapTrailer 		= 8;

	/**
	 * Hex bits at position 46. Together with the two constants below, they let 'C' show the order
	 * type at both pickup and delivery.
	 */
	private static final int MultiPurpose2_NONE 					= 0, 
	 						 MultiPurpose2_UseApiForM2Comm 			= 1, 
	 						 MultiPurpose2_RemoveUnscanned 			= 2;
	
	private static final int MultiPurpose2_ShowPickupOrdType 		= 4;
	private static final int MultiPurpose2_ShowDeliveryOrdType 		= 8;

	/**
	 * Hex bits at position 47, tested by displayFullZipCode and useMLKitForScanning.
	 */
	private static final int MultiPurpose3_NONE 					= 0, 
			 				 MultiPurpose3_DisplayFullZip			= 1, 
			 				 MultiPurpose3_UseMLKitForScanning 		= 2;
	
	/**
	 * Position 45 is parsed as a decimal digit and only exactly 1 counts as this locale.
	 */
	private static final int Locale_NONE							= 0,
							 Locale_UK								= 1;
	
	private static final int ArriveRule_None						= 0,
							 ArriveRule_30Mins						= 1;
	
	/**
	 * Hex bits at position 36, so '3' asks for both the arrive and the depart ticket content.
	 */
	public static final int SelTicketAction_Arrive = 1,
				            SelTicketAction_Depart = 2;
	
	/**
	 * Hex bits at position 26, read by requireRouteTrack, requireRouteForm and canAutoDownload.
	 */
	private static final int Route_TrackOn		= 1,
							Route_StartForm		= 2,
							Route_AutoDownload	= 4;
	
	/**
	 * Hex bits at position 30. The plain bits allow scan-add, and the enforce bits are tested
	 * separately by enforcedScanAdd.
	 */
	public static final int SCANADD_PICKUP		= 1,
							SCANADD_DELIVERY	= 2,
							SCANADD_PICKUP_ENFORCE = 4,
							SCANADD_DELIVERY_ENFORCE = 8;
	
	/**
	 * Hex bits at position 23. getScanObjectType gives the stop bits priority over the item bits.
	 */
	public static final int SCANCODE_ITEM_D   = 1,
							SCANCODE_ITEM_P   = 2,
							SCANCODE_STOP_D   = 4,
							SCANCODE_STOP_P   = 8;
	
	/**
	 * Hex bits at position 24, each tested by its own requireScan method.
	 */
	public static final int SCAN_ON 			  = 1,
							SCAN_STOPID           = 2,
	                        SCAN_RESCAN           = 4,
                            SCAN_METHOD 		  = 8;
	
	/**
	 * Return values of getScanObjectType, not flag bits.
	 */
	public static final int SCANOBJTYPE_NONE 		  = 0,
				            SCANOBJTYPE_STOP 	      = 1,
				            SCANOBJTYPE_ITEM 		  = 2;
	
	/**
	 * Decimal bits at position 25. showSetAsNext, processInSequence and lockBreak each test one of
	 * them.
	 */
	public static final int SetAsNext_NONE 			  = 0,
							SetAsNext_SHOWN 	      = 1,
							SetAsNext_INSEQUENCE 	  = 2,
				            SetAsNext_LockBreakArrived = 4;

	/**
	 * Selector arguments for showStatusNote and requireStatusNote. They are not bit values.
	 */
	public static final int STATUSNOTE_STOP = 0,
							STATUSNOTE_ITEM = 1;

	/**
	 * Hex bits at position 34. A "required" bit also makes the note shown.
	 */
	private static final int STATUSNOTE_STOP_SHOW		= 1,
							 STATUSNOTE_STOP_REQUIRED	= 2,
							 STATUSNOTE_ITEM_SHOW		= 4,
							 STATUSNOTE_ITEM_REQUIRED	= 8;

	public static final int StopAddOns 			  	  = 1;
	
	/**
	 * Decimal bits at position 13, tested by StopAddOns and SKUAlert.
	 */
	public static final int STOP_ADDON 			  	  = 1,
				            STOP_SKUALERT 			  = 2;
	
	/**
	 * Hex bits at position 29. showService accepts either the required or the optional bit, while
	 * requireService accepts only the required bit.
	 */
	public static final int SERVICE_PICKUP 				= 1;
	public static final int SERVICE_PICKUP_OPTIONAL 	= 4;
	public static final int SERVICE_DELIVERY 			= 2;
	public static final int SERVICE_DELIVERY_OPTIONAL 	= 8;
	
	/**
	 * Values of position 17. The checks that parse this character as a decimal digit can only ever
	 * match 0 to 9. The two larger constants below are compared with the character itself instead.
	 */
	public static final int CUSPROID_NONE = 0;
	public static final int CUSPROID_FXOFLASH = 1;
	public static final int CUSPROID_MACY 	= 2;
	public static final int CUSPROID_DRAYAGE  = 3;
	public static final int CUSPROID_CARDINALHEALTH 	= 4;
	public static final int CUSPROID_TB 	  = 5;
	public static final int CUSPROID_COPPEL   = 6;
	public static final int CUSPROID_OAKHARBOR   = 7;
	public static final int CUSPROID_OAKHLINEHAUL   = 8;
	public static final int CUSPROID_THERMOFISHER   = 9;
	public static final int CUSPROID_KENCO   = 65;
	public static final int CUSPROID_CVSRETAIL   = 66;
	
	/**
	 * Compared by callers with the digit that getValidationMethod returns from position 5.
	 */
	public static final int ProValidationMethod_MOD7DSR = 5;
	
	/**
	 * Hex bits at position 20, which showEmail and signerConfirmService use when that character is
	 * not 'Y'.
	 */
	public static final int EMAIL_OPTIONAL = 4;
	public static final int Signer_REQUIRED = 1;
	public static final int Signer_ConfirmService = 8;
	public static final int Signer_OPTIONAL = 2;
	/**
	 * Decimal bits at position 12, tested by the three alertStop methods.
	 */
	public static final int FLG_ALERT_ETA = 1;
	public static final int FLG_ALERT_NEW = 2;
	public static final int FLG_ALERT_CANCEL = 4;			
	
	/**
	 * Values of position 4. isLoadUnloadTwoActions matches only exactly '2'.
	 */
	public static final int LoadUnload_None = 	0,
							LoadUnload_OneAction = 		1,
							LoadUnload_TwoActions = 	2;
	
	/**
	 * Values of position 14, compared whole, so '3' enables both macros.
	 */
	public static final int FLG_ARRDEPMACRO_NONE = 0;
	public static final int FLG_ARRDEPMACRO_ARRIVE = 1;
	public static final int FLG_ARRDEPMACRO_DEPART = 2;
	public static final int FLG_ARRDEPMACRO_BOTH = 3;
	
	public static final int Photo_NoCompress = 0; //No Compression
	public static final int Photo_Compress = 1; //Compression Enabled
	public static final int Photo_ItemException = 2; //Item Level Based Exception Photo
	public static final int Photo_AdvanceCompress = 4; //Advanced Photo Compression
	public static final int Photo_UseScandit = 8; //Use Scandit for Scanning
	
	/**
	 * This is 48, the point up to which initFlag pads a short flag.
	 */
	public static final int FLG_LENGTH = FLG_DEFAULT.length();
	
	/**
	 * Hex bits at position 22, matched against stop types in showOrderType.
	 */
	public static final int ORDER_PICKUP = 1, 
							ORDER_DELIVERY = 2, 
							ORDER_HOOK = 4, 
							ORDER_DROP = 8;
	
	/**
	 * Set only by Init. It stays null until Init runs, so every curFlag reader gives its fallback
	 * value until then.
	 */
	private static String curFlag;
	
	/**
	 * The -1 marks the value as not yet computed. getMinSignName stores its result here and reuses
	 * it after that, and Init does not reset it.
	 */
	private static int MIN_SIGNER_NAME = -1;//not read yet
	
	// upper-cases the flag, fills '.' positions and the missing tail from the default flag
	public synchronized static String initFlag(String flag)
	{
		// A null or empty flag leaves pos at 0, so the whole of FLG_DEFAULT is used. For example,
		// "ab.d" becomes "AB", then the default's 'Y', then "D", then the default from position 4
		// on. Any '.' must be within the first 48 positions, because it is replaced from
		// FLG_DEFAULT at the same index.
		StringBuffer buffer = new StringBuffer();
		int pos = 0;
		if (flag != null)
		{
			buffer = new StringBuffer(flag.toUpperCase());
			int length = buffer.length();
			for (; pos < length; pos++)
			{
				if (buffer.charAt(pos) == '.')
					buffer.setCharAt(pos, FLG_DEFAULT.charAt(pos));
			}
			// After this, pos marks where the caller's characters end, so the padding starts at
			// the first missing position.
			pos = length;
		}
		// A flag of 48 or more characters gets no padding and is returned at its full length.
		if (pos < FLG_LENGTH)
			buffer.append(FLG_DEFAULT.substring(pos));
		return buffer.toString();
	}
		
	public synchronized static void Init()
	{
		// This must run before the curFlag readers can see real values. It also needs to run again
		// for them to see a changed profile, because they read only this cached copy.
		curFlag = M4Profile.getData("FLG");
	}
	
	public static synchronized boolean requireLoginLogoutOdometer()
	{
		// 'Y' counts as login/logout only. Any other character is parsed as hex, so '3' sets both
		// the login/logout and the hook/drop bits.
		int value = 0;
		try{
			String odometerFlag = curFlag.substring(FLG_MileageRequired, FLG_MileageRequired + 1);
			// Unlike requireHookDropOdometer, this accepts 'Y' before the hex parse.
			if (odometerFlag != null && odometerFlag.equals("Y"))
				value = Odometer_LoginLogout;
			else
				value = Integer.valueOf(odometerFlag, 16).intValue();
		}catch (Exception e) {
			//do nothing, use default
		}
		
		return ((value & Odometer_LoginLogout) == Odometer_LoginLogout);
	}
	
	public static synchronized boolean requireHookDropOdometer()
	{
		// A 'Y' here fails the hex parse and gives false, while '2' or '3' gives true.
		int value = 0;
		try{
			value = Integer.valueOf(curFlag.substring(FLG_MileageRequired, FLG_MileageRequired + 1), 16).intValue();
		}catch (Exception e) {
			//do nothing, use default
		}
		return ((value & Odometer_HookDrop) == Odometer_HookDrop);
	}
	
	public static synchronized int getMinSignName()
	{
		// 'N' gives 0 and 'Y' gives 2. A digit gives its own value. Any other character keeps the
		// -1 sentinel, so that call returns -1 and the next call tries again.
		if(MIN_SIGNER_NAME<0 ){
			char dbFlag_Sign;
			try{
				dbFlag_Sign = curFlag.toUpperCase().charAt(FLG_NeedSignerName);
				if(dbFlag_Sign == 'N')
					MIN_SIGNER_NAME = 0;
				else
					if(dbFlag_Sign == 'Y')
						MIN_SIGNER_NAME = 2;
					else{
						// Only a single decimal digit can parse here, so the result is always from
						// 0 to 9.
						try{
							//support integer mode
							MIN_SIGNER_NAME = Integer.parseInt(String.valueOf(dbFlag_Sign));
						}catch (Exception e) {}
					}	
			}
			catch (Exception e) {
				// A null or too-short curFlag lands here and is cached as 2.
				MIN_SIGNER_NAME = 2;
			}
		}
		return MIN_SIGNER_NAME;
	}
	
	// stop types 2 and 8 are handled as pickup side, 1 and 7 as delivery side, 10 as both
	public synchronized static boolean requireSignature(int istoptype, String orderStatus){
		
		// Stop types 2 and 8 use the pickup bit and types 1 and 7 use the delivery bit. Type 10
		// can match either bit. The order status then narrows the result. With the flag at '2', a
		// type-7 stop with status "DELIVERED" gives true, "PENDING" gives false, and a null status
		// keeps the true.
		int dbFlag_Sign = 0;	
		boolean bRequireSign = false;
		try
		{
			// Parsed as hex, like showSignature's read of the same position.
			dbFlag_Sign = Integer.valueOf(curFlag.substring(FLG_SignerRequired, FLG_SignerRequired+1), 16).intValue();
		}
		catch (Exception e) {
			// Do nothing, use default
		}
		
		// Only the stop type and the required bits (1 and 2) matter here. The show-only bits 4 and
		// 8 are left to showSignature.
		if ((istoptype == 2 || istoptype == 8
				 || istoptype == 10) && ((dbFlag_Sign & FLG_SIGNREQ_PICKUP) == FLG_SIGNREQ_PICKUP)  
			|| ((istoptype == 1 || istoptype == 7 
					|| istoptype == 10) && ((dbFlag_Sign & FLG_SIGNREQ_DELIVERY) == FLG_SIGNREQ_DELIVERY )))
		{
			bRequireSign = true;
		}
		
		// The status check runs only when the flag already asks for a signature. It can only clear
		// that requirement, never add one.
		if(bRequireSign  == true && orderStatus != null)
		{
			if(orderStatus.indexOf("COMPLETED") >= 0 || orderStatus.indexOf("OK") >= 0 
				|| orderStatus.indexOf("DELIVD") >= 0 || orderStatus.indexOf("DELIVERED") >= 0
				|| orderStatus.indexOf("S/R") >=0 || orderStatus.indexOf("ITEM EX") >=0  )
			{
				bRequireSign = true;
			}
			else
			{
				bRequireSign = false;
			}
		}
		
		return bRequireSign;
	}

	public synchronized static boolean requirePhoto(int istoptype, String orderStatus){
		
		// Only the stop type and the required bits of position 44 decide the result. No
		// order-status check follows, unlike requireSignature.
		int dbFlag_Photo = 0;	
		boolean bRequirePhoto = false;
		try
		{
			// Parsed as hex, like showPhoto's read of the same position.
			dbFlag_Photo = Integer.valueOf(curFlag.substring(FLG_PhotoRequired, FLG_PhotoRequired + 1), 16).intValue();
		}
		catch (Exception e) {}
		
		if (((istoptype == 2 || istoptype == 8
				 || istoptype == 10)
				 && ((dbFlag_Photo & FLG_PICREQ_PICKUP) == FLG_PICREQ_PICKUP))  
				 || ((istoptype == 1 || istoptype == 7 
						 || istoptype == 10)
						 && ((dbFlag_Photo & FLG_PICREQ_DELIVERY) == FLG_PICREQ_DELIVERY )))
		{
			bRequirePhoto = true;
		}

		return bRequirePhoto;
	}
	
	public synchronized static boolean showSignature(int istoptype)
	{
		// The screen shows for either the required or the show bit, so '4' shows it at pickups
		// without making it required. The pickup branch also returns true for customer profile 2,
		// whatever the flag holds.
		int showHideFlag = 0;
		try{
			showHideFlag = Integer.valueOf(curFlag.substring(FLG_SignerRequired, FLG_SignerRequired + 1), 16).intValue();
		}
		catch (Exception e) {
			//do nothing, use default
		}
				
		// Type 10 checks the pickup branch first and then the delivery branch.
		if(istoptype == 2 || istoptype == 8
				|| istoptype == 10)
		{
			
			//show the signature screen is required or show selected
			if(( (showHideFlag & FLG_SIGNREQ_PICKUP) == FLG_SIGNREQ_PICKUP) || ((showHideFlag & FLG_SIGNREQ_SHOWPICKUP) == FLG_SIGNREQ_SHOWPICKUP) || M4Flag.isMacy())
				return true;
		}
		if(istoptype == 1 || istoptype == 7 
				|| istoptype == 10)
		{
			//show the signature screen is required or show selected
			if(( (showHideFlag & FLG_SIGNREQ_DELIVERY) == FLG_SIGNREQ_DELIVERY) || ((showHideFlag & FLG_SIGNREQ_SHOWDELIVERY) == FLG_SIGNREQ_SHOWDELIVERY))
				return true;
		}

		return false;
	}	
	
	public synchronized static boolean showPhoto(int istoptype)
	{
		// The same rule as showSignature, applied to position 44, including the unconditional
		// pickup case for customer profile 2.
		int showHideFlag = 0;
		try{
			showHideFlag = Integer.valueOf(curFlag.substring(FLG_PhotoRequired, FLG_PhotoRequired + 1), 16).intValue();
		}
		catch (Exception e) {
			//do nothing, use default
		}
				
		// As in showSignature, type 10 checks the pickup branch and then the delivery branch.
		if(istoptype == 2 || istoptype == 8
				|| istoptype == 10)
		{
			
			//show the photo screen is required or show selected
			if(( (showHideFlag & FLG_PICREQ_PICKUP) == FLG_PICREQ_PICKUP) || ((showHideFlag & FLG_PICREQ_SHOWPICKUP) == FLG_PICREQ_SHOWPICKUP) || M4Flag.isMacy())
				return true;
		}
		if(istoptype == 1 || istoptype == 7 
				|| istoptype == 10)
		{
			//show the photo screen is required or show selected
			if(( (showHideFlag & FLG_PICREQ_DELIVERY) == FLG_PICREQ_DELIVERY) || ((showHideFlag & FLG_PICREQ_SHOWDELIVERY) == FLG_PICREQ_SHOWDELIVERY))
				return true;
		}

		return false;
	}	

	public synchronized static boolean isOKAddItem()
	{
		// Both conditions must hold. A non-LTL profile blocks every item command whatever position
		// 1 holds.
		return M4Profile.isLTL() && ((getItemCmds() & FLG_ITEMCMD_ADD) == FLG_ITEMCMD_ADD);
	}
	
	public synchronized static boolean isOKAddItemLast()
	{
		return M4Profile.isLTL() && ((getItemCmds() & FLG_ITEMCMD_ADDLAST) == FLG_ITEMCMD_ADDLAST);
	}
	
	public synchronized static boolean isOKModifyItem()
	{
		return M4Profile.isLTL() && ( (getItemCmds() & FLG_ITEMCMD_MODIFY) == FLG_ITEMCMD_MODIFY);
	}
	
	public synchronized static boolean isOKDeleteItem()
	{
		return M4Profile.isLTL() && ( (getItemCmds() & FLG_ITEMCMD_DELETE) == FLG_ITEMCMD_DELETE);
	}
	
	public synchronized static boolean isOKAddSwitchTrailer()
	{
		// This is an equality test, not a bit test, so only exactly '1' allows the switch.
		return M4Profile.isLTL() && (getTrailerCmds() == FLG_TRAILERCMD_ADDSWITCH);
	}
	
	public synchronized static boolean isOKArriveMacro()
	{
		// getArrDepMacro parses a decimal digit, so '1' and '3' enable the arrive macro and
		// anything unparsable counts as none.
		int arrDeptMacro = getArrDepMacro();
		return (arrDeptMacro == FLG_ARRDEPMACRO_ARRIVE || arrDeptMacro == FLG_ARRDEPMACRO_BOTH);
	}
	
	public synchronized static boolean isOKDepartMacro()
	{
		int arrDeptMacro = getArrDepMacro();
		return (arrDeptMacro == FLG_ARRDEPMACRO_DEPART || arrDeptMacro == FLG_ARRDEPMACRO_BOTH);
	}
	
	public synchronized static boolean isOKLoadUnload()
	{
		// Either the M4Profile.isSet test on position 4 or a '2' there enables load/unload.
		return M4Profile.isSet("FLG", FLG_WithLoadingInfo) || isLoadUnloadTwoActions();
	}
	
	public synchronized static boolean isLoadUnloadTwoActions()
	{
		int value = 0;
		boolean isTwoActions = false;
		
		try 
		{
			// The parse is decimal without a radix, so only a digit gets this far.
			value = Integer.valueOf(curFlag.substring(FLG_WithLoadingInfo, FLG_WithLoadingInfo+1)).intValue();
		}catch (Exception e) {
			//do nothing, use default
		}
		
		if( value == LoadUnload_TwoActions)
			isTwoActions = true;
		
		return isTwoActions;
	}
	
	public synchronized static boolean requireRouteTrack()
	{
		int value = 0;
		boolean bWithTrack = false;
		
		try {
			// Read as hex bits, like requireRouteForm and canAutoDownload.
			value = Integer.valueOf(curFlag.substring(FLG_Route, FLG_Route+1), 16).intValue();
		}catch (Exception e){
			//do nothing, use default
		}
		
		// Only bit 1 counts, so '5' still tracks while '4' does not.
		if( (value & Route_TrackOn) == Route_TrackOn)
			bWithTrack = true;
		return bWithTrack;
	}
	
	public synchronized static int getValidationMethod()
	{
		int valMethod = 0;
		String flag;
				
		try {
			// This reads a fresh copy from M4Profile instead of curFlag, so it reflects the
			// profile even before Init runs.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return valMethod;

			String value = flag.substring(FLG_ProValidationMethod, FLG_ProValidationMethod+1);
			// A blank, 'N' or 'n' gives 0 directly. Any other non-digit fails parseInt and also
			// gives 0.
			if(value == null || value.equals(" ") || value.equals("N") || value.equals("n"))
				return valMethod;

			valMethod = Integer.parseInt(value);	
		}catch (Exception e){
			//do nothing, use default
		}
						
		return valMethod;
	}
		
	public synchronized static boolean isOKLongRouteName()
	{		
		String flag;
		boolean bLongName = false;
				
		try {
			// This reads a fresh copy from M4Profile and accepts 'y' or 'Y'.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return bLongName;
			String value = flag.substring(FLG_LongRouteName, FLG_LongRouteName + 1);
			if(value != null && value.toUpperCase().equals("Y"))
				bLongName = true;		
		}catch (Exception e){
			//do nothing, use default
		}
						
		return bLongName;
	}
	
	private synchronized static int getArrDepMacro()
	{		
		String flag;
		int arrDepMacro = FLG_ARRDEPMACRO_NONE;
				
		try {
			// This reads a fresh copy from M4Profile and parses it as a decimal digit. A value
			// above 3 matches neither macro.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return arrDepMacro;
			String value = flag.substring(FLG_ArriveDepartMacro, FLG_ArriveDepartMacro + 1);
			if(value != null)
				arrDepMacro = Integer.parseInt(value);		
		}catch (Exception e){
			//do nothing, use default
		}
						
		return arrDepMacro;
	}
	
	public synchronized static boolean isBreakStopFlagSet()
	{
		return (getBreakStopFlag() !=  BreakStopFlag_NONE);
	}
	
	public synchronized static boolean canBreakStopEndBeforeTimeIsUp()
	{
		int breakStopFlag =  getBreakStopFlag();
		boolean canBreakStopEndBeforeTimeIsUp = false;
		
		// The net result is true only when position 41 is exactly '2'. The value 1 and every other
		// value give false.
		if ( (isBreakStopFlagSet()) && (breakStopFlag == BreakStopFlag_CanEndBreakBeforeTime))
			canBreakStopEndBeforeTimeIsUp = true;
		if ( (isBreakStopFlagSet()) && (breakStopFlag == BreakStopFlag_DoNotEndBreakBeforeTime))
			canBreakStopEndBeforeTimeIsUp = false;
		
		return canBreakStopEndBeforeTimeIsUp;
	}
	
	private synchronized static int getBreakStopFlag()
	{		
		String flag;
		int BreakStopFlag = BreakStopFlag_NONE;
				
		try 
		{
			// This reads a fresh copy from M4Profile. Any unparsable character counts as none.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return BreakStopFlag;
			String value = flag.substring(FLG_BreakStopFlag, FLG_BreakStopFlag + 1);
			if(value != null)
				BreakStopFlag = Integer.parseInt(value);		
		}
		catch (Exception e)
		{
			//do nothing, use default
		}
						
		return BreakStopFlag;
	}
	
	public synchronized static boolean isDebugMsgFlagSet()
	{
		return (getDebugMsgFlag() !=  DebugMsgFlag_NONE);
	}

	private synchronized static int getDebugMsgFlag()
	{
		String flag;
		int DebugMsgFlag = DebugMsgFlag_NONE;
		try
		{
			// This reads position 42 from a fresh copy of the profile string. Any decimal digit
			// other than 0 counts as set.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return DebugMsgFlag;
			String value = flag.substring(FLG_DebugMsgFlag, FLG_DebugMsgFlag + 1);
			if(value != null)
				DebugMsgFlag = Integer.parseInt(value);		
		}
		catch (Exception e)
		{
			//do nothing, use default
		}
						
		return DebugMsgFlag;
	}
	
	public synchronized static boolean sendAckForDeleteSts()
	{
		int debugMsgFlag =  getDebugMsgFlag();
		boolean ackDelMsg = false;
		
		// This is true only for exactly '1'. Other non-zero digits count as set in
		// isDebugMsgFlagSet but still give false here.
		if ( (isDebugMsgFlagSet()) && (debugMsgFlag == DebugMsgFlag_AckDeleteSts))
			ackDelMsg = true;
		
		return ackDelMsg;
	}
	
	public synchronized static boolean is30MinArriveRule()
	{
        // Only exactly '1' at position 38, from a fresh profile read, turns the rule on.
        return (getArriveRule() == ArriveRule_30Mins);
	}
	
	private synchronized static int getArriveRule()
	{
		String flag;
		int arrRule = ArriveRule_None;
		
		try {
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return arrRule;
			String value = flag.substring(FLG_ArriveRule, FLG_ArriveRule + 1);
			if(value != null)
				arrRule = Integer.parseInt(value);		
		}catch (Exception e){
			//do nothing, use default
		}
		
		return arrRule;
	}

	private synchronized static int getItemCmds()
	{
		String flag;
		int itemCmds = FLG_ITEMCMD_NONE;
		
		try {
			// This reads a fresh copy from M4Profile. For example, 'F' parses to 15 and enables
			// all four item commands.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return itemCmds;
			String value = flag.substring(FLG_AddModItems, FLG_AddModItems + 1);
			// A blank or 'N' gives none straight away. Lower-case 'n' fails the hex parse and also
			// gives none.
			if(value == null || value.equals(" ") || value.equals("N"))
				return itemCmds;
			//supports both hex and integer
			itemCmds = Integer.parseInt(value, 16);	
		}catch (Exception e){
			//do nothing, use default
		}
		
		
		return itemCmds;
	}
	
	private synchronized static int getTrailerCmds()
	{		
		String flag;
		int trlCmds = FLG_TRAILERCMD_NONE;
		
		try {
			// This reads a fresh copy from M4Profile. The digit is parsed as decimal and compared
			// whole by isOKAddSwitchTrailer.
			flag = M4Profile.getData("FLG");
			if(flag == null)
				return trlCmds;
			String value = flag.substring(FLG_SpecTrailerOper, FLG_SpecTrailerOper + 1);
			// '0' and 'N' give none without parsing. Any other non-digit gives none through the
			// caught exception.
			if(value == null || value.equals("0") || value.equals("N"))
				return trlCmds;
			trlCmds = Integer.parseInt(value);	
		}catch (Exception e){
			//do nothing, use default
		}
				
		return trlCmds;
	}

	public synchronized static boolean displayFullZipCode()
	{
		boolean bSet = false;
		try {
			// Bit 1 of position 47, parsed as hex. For example, '3' sets this bit and the scanning
			// bit.
			int intDb = Integer.valueOf(String.valueOf(curFlag.charAt(FLG_MultiPurpose3)), 16).intValue();//support hex or integer

			if ((intDb & MultiPurpose3_DisplayFullZip ) == MultiPurpose3_DisplayFullZip)
				bSet = true;
		}
		catch (Exception e) {}

		return bSet;
	}
	
	public synchronized static boolean useMLKitForScanning()
	{
		boolean bSet = false;
		try {
			// Bit 2 of position 47, so '2', '3', '6' or 'A' set it.
			int intDb = Integer.valueOf(String.valueOf(curFlag.charAt(FLG_MultiPurpose3)), 16).intValue();//support hex or integer

			if ((intDb & MultiPurpose3_UseMLKitForScanning ) == MultiPurpose3_UseMLKitForScanning)
				bSet = true;
		}
		catch (Exception e) {}

		return bSet;
	}
	
	public synchronized static boolean useApiForM2Comm()
	{
		boolean bSet = false;
		try {
			// Bit 1 of position 46, read as hex.
			int intDb = Integer.valueOf(String.valueOf(curFlag.charAt(FLG_MultiPurpose2)), 16).intValue();//support hex or integer

			if ((intDb & MultiPurpose2_UseApiForM2Comm ) == MultiPurpose2_UseApiForM2Comm)
				bSet = true;
		}
		catch (Exception e) {}

		return bSet;
	}
	
	public synchronized static boolean removeUnscanned()
	{
		boolean bSet = false;
		try {
			int intDb = Integer.valueOf(String.valueOf(curFlag.charAt(FLG_MultiPurpose2)), 16).intValue();//support hex or integer

			if ((intDb & MultiPurpose2_RemoveUnscanned ) == MultiPurpose2_RemoveUnscanned)
				bSet = true;
		}
		catch (Exception e) {}

		return bSet;
	}
	
	public synchronized static boolean showPickupOrderType()
	{
		boolean bSet = false;
		try {
			// Bit 4 of position 46. Together with bit 8 below, 'C' shows the order type on both
			// sides.
			int intDb = Integer.valueOf(String.valueOf(curFlag.charAt(FLG_MultiPurpose2)), 16).intValue();//support hex or integer

			if ((intDb & MultiPurpose2_ShowPickupOrdType ) == MultiPurpose2_ShowPickupOrdType)
				bSet = true;
		}
		catch (Exception e) {}

		return bSet;
	}
	
	public synchronized static boolean showDeliveryOrderType()
	{
		boolean bSet = false;
		try {
			int intDb = Integer.valueOf(String.valueOf(curFlag.charAt(FLG_MultiPurpose2)), 16).intValue();//support hex or integer

			if ((intDb & MultiPurpose2_ShowDeliveryOrdType ) == MultiPurpose2_ShowDeliveryOrdType)
				bSet = true;
		}
		catch (Exception e) {}

		return bSet;
	}
	
	
	public synchronized static boolean isLocaleUK()
	{
		int localeFlag;
		try 
		{
			// This is a decimal parse, so a letter there leaves the locale unset.
			localeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_Locale)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return localeFlag == Locale_UK;
	}
	
	public synchronized static boolean checkIfValidZipCode()
	{
		int multiPurposeFlag;
		try 
		{
			// Read as hex bits here and in the two readers below, like isLineHaulSwapTrailer.
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose1)), 16);
		}
		catch (Exception e)
		{
			return false;
		}
		
		// For example, '9' (1 and 8) turns on this check and the linehaul trailer swap.
		return (multiPurposeFlag & MultiPurpose1_OAKHCheckZipCodeValid) == MultiPurpose1_OAKHCheckZipCodeValid;
	}
	
	public synchronized static boolean isPictureConfirmScreenRequired()
	{
		int multiPurposeFlag;
		try 
		{
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose1)), 16);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return (multiPurposeFlag & MultiPurpose1_PicConfirmScreen) == MultiPurpose1_PicConfirmScreen;
	}
	
	public synchronized static boolean isRefreshRegConfigs()
	{
		int multiPurposeFlag;
		try 
		{
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose1)), 16);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return (multiPurposeFlag & MultiPurpose1_RefreshRegConfigs) == MultiPurpose1_RefreshRegConfigs;
	}
	
	public synchronized static boolean isLineHaulSwapTrailer()
	{
		int multiPurposeFlag = 0;
		try 
		{
			// The one-character substring is parsed as hex in the same way as the charAt reads
			// above.
			multiPurposeFlag = Integer.valueOf(curFlag.substring(FLG_MultiPurpose1, FLG_MultiPurpose1 + 1), 16).intValue();
		}
		catch (Exception e)
		{		
		}
        
        return ( (multiPurposeFlag & MultiPurpose1_LineHaulSwapTrailer) == MultiPurpose1_LineHaulSwapTrailer);
	}
	
	public synchronized static boolean showCancelReschedOrders()
	{
		int multiPurposeFlag;
		try 
		{
			// Whole-digit equality here: these four readers match only exactly "1", "2", "4" or
			// "8", and a combined value such as "3" matches none of them.
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return multiPurposeFlag == MultiPurpose_DisplayCancReschedOrders;
	}

	public synchronized static boolean takePictureByType()
	{
		int multiPurposeFlag;
		try 
		{
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return multiPurposeFlag == MultiPurpose_TakePictureByType;
	}
	
	public synchronized static boolean hideSwitchTrailerFields()
	{
		int multiPurposeFlag;
		try 
		{
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return multiPurposeFlag == MultiPurpose_HideSwitchTrailerFields;
	}
	
	public synchronized static boolean increaseMediaTimeout()
	{
		int multiPurposeFlag;
		try 
		{
			multiPurposeFlag = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_MultiPurpose)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return multiPurposeFlag == MultiPurpose_IncreaseMediaTimeout;
	}
	
	public synchronized static boolean isFlash()
	{
		int customerType;
		try 
		{
			// The customer profile digit is parsed as decimal. A letter there fails the parse and
			// gives false.
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_FXOFLASH;
	}
	
	public synchronized static boolean isKenco()
	{
		char customerType;
		try 
		{
			// This compares the upper-cased character's code directly with the constant, so lower
			// case in the profile string matches too.
			customerType = curFlag.toUpperCase().charAt(FLG_CustomerProfileID);	
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_KENCO;//65
	}
	public synchronized static boolean isCVSRetail()
	{
		char customerType;
		try 
		{
			customerType = curFlag.toUpperCase().charAt(FLG_CustomerProfileID);	
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_CVSRETAIL;//66
	}	
	
	public synchronized static boolean isMacy()
	{
		int customerType;
		try 
		{
			// Besides its callers elsewhere, this check forces showSignature and showPhoto to
			// return true at pickup stops.
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_MACY;
	}
	
	public synchronized static boolean isReico()
	{		
		// Like the similar checks below, this depends on the M4Profile mode and
		// DbConstants.customerType, not on the flag string, so it works before Init.
		return M4Profile.isDelivery() && DbConstants.customerType == 10;
	}
	
	public synchronized static boolean isCardinalHealth()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_CARDINALHEALTH;
	}
	
	public synchronized static boolean isJSL()
	{
		return M4Profile.isCourier() && DbConstants.customerType == 1;
	}
	
	public synchronized static boolean isOmni()
	{
		return M4Profile.isDelivery() && DbConstants.customerType == 14;
	}

	public synchronized static boolean isRosenau()
	{
		return M4Profile.isLTL() && DbConstants.customerType == 20;
	}
	
	public synchronized static boolean isCustomCompany()
	{
		return M4Profile.isLTL() && DbConstants.customerType == 19;
	}
	
	public static boolean isYRC()
	{
		
		// This returns false whatever the profile or flag holds.
		return false;
	}

	public synchronized static boolean isJoerns()
	{
		return M4Profile.isDelivery() && DbConstants.customerType == 9;
	}
	
	public synchronized static boolean isBarrickGold()
	{
		return M4Profile.isDelivery() && DbConstants.customerType == 11;
	}
	
	public synchronized static boolean isPizzaHut()
	{
		return M4Profile.isDelivery() && DbConstants.customerType == 12;
	}
	
	public synchronized static boolean isLW()
	{
		// Type 12 is also matched by the delivery-mode check above. The mode tested here is what
		// tells the two apart.
		return M4Profile.isLTL() && DbConstants.customerType == 12;
	}
	
	public synchronized static boolean isDrayage()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_DRAYAGE;
	}
	
	public synchronized static boolean isTSC()
	{
		return M4Profile.isTransit() && DbConstants.customerType == 1;
	}

	public synchronized static boolean isTB()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_TB;
	}	
	
	public synchronized static boolean isCoppel()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_COPPEL;
	}	
	
	public synchronized static boolean isThermoFisher()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return customerType == CUSPROID_THERMOFISHER;
	}		
	
	public synchronized static boolean isOakHarbor()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		// True for either profile 7 or profile 8. The line-haul check below matches only profile
		// 8.
		return ((customerType == CUSPROID_OAKHARBOR) || (customerType == CUSPROID_OAKHLINEHAUL));
	}	
	
	public synchronized static boolean isOakHarborLineHaul()
	{
		int customerType;
		try 
		{
			customerType = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_CustomerProfileID)));			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return ((customerType == CUSPROID_OAKHLINEHAUL));
	}	
	
	public synchronized static boolean isAmazonLH(){
		return (M4Profile.isLTL() && (DbConstants.customerType == 21));
	}
	
	public synchronized static boolean startGeoFence()
	{
		boolean startGeoFence = false;
		try 
		{
			// This is a decimal parse, so '3' starts the geofence and a hex letter disables all
			// three geofence answers. requireGPS also calls this method.
			if((Integer.valueOf((curFlag.substring(FLG_GeoFence, FLG_GeoFence + 1))).intValue() & GeoFence_Start) == GeoFence_Start)
				startGeoFence = true;
		}
		catch (Exception e) 
		{
			
		}
		
		return startGeoFence;
	}
	
	public synchronized static boolean alertGeoFence()
	{
		boolean alertGeoFence = false;
		try 
		{
			if((Integer.valueOf((curFlag.substring(FLG_GeoFence, FLG_GeoFence + 1))).intValue() & GeoFence_Alert) == GeoFence_Alert)
				alertGeoFence = true;
		}
		catch (Exception e) 
		{
			
		}
		
		return alertGeoFence;
	}
	
	public synchronized static boolean suppressAlertGeoFence()
	{
		boolean suppressAlertGeoFence = false;
		try 
		{
			if((Integer.valueOf((curFlag.substring(FLG_GeoFence, FLG_GeoFence + 1))).intValue() & GeoFence_SuppressAlert) == GeoFence_SuppressAlert)
				suppressAlertGeoFence = true;
		}
		catch (Exception e) 
		{
			
		}
		
		return suppressAlertGeoFence;
	}
	
	public synchronized static boolean useRTC2ForSigReqd()
	{
		boolean bUseRTC2 = false;
		try 
		{
			// The substring is a single character, so this is true only for an upper-case 'Y'.
			bUseRTC2 = curFlag.substring(FLG_UseRTC2ForSigReq, FLG_UseRTC2ForSigReq + 1).contains("Y");			
		}
		catch (Exception e)
		{
			return false;
		}
		
		return bUseRTC2;
	}
	
	public synchronized static int signerSelection()
	{
		int fverify = 0;
		
		try
		{
			// This returns the raw decimal digit at position 19, and 0 when it cannot be read or
			// parsed.
			fverify = Integer.parseInt(String.valueOf(curFlag.charAt(FLG_SignerSelection)));
		}
		catch (Exception e)
		{
		}
		
		return fverify;
	}
	
	public synchronized static boolean signerSign(M4Stop stop)
	{
		int fverify = 0;
		boolean requireSign = false;
		
		String signFlag;
		try
		{
			signFlag = curFlag.substring(FLG_Sign, FLG_Sign + 1);
		}
		catch (Exception e)
		{
			return requireSign;
		}
		
		// The result is true only when position 20 is exactly 'Y'. Every other value returns
		// false.
		if(signFlag.equals("Y"))
			return true;
		
		if(!requireSign)
		{
			int stopType = stop.istoptype;
			try
			{
			    fverify = Integer.valueOf(signFlag).intValue();
			}
			catch (Exception e)
			{
			}
		}
		return requireSign;
	}
	
	public synchronized static boolean showEmail()
	{
		boolean showEmail = false;
		int fverify = 0;
		
		try
		{
			String signFlag = curFlag.substring(FLG_Sign, FLG_Sign + 1);
			
			// A 'Y' skips the hex parse and leaves email off. For example, 'C' (4 and 8) shows
			// email and asks for service confirmation.
			if(!signFlag.equals("Y"))
				fverify = Integer.parseInt(signFlag, 16);
		}
		catch (Exception e)
		{
		}
		
		if( (fverify & EMAIL_OPTIONAL) == EMAIL_OPTIONAL)
			showEmail = true;
		
		return showEmail;
	}
	
	public synchronized static boolean signerConfirmService()
	{
		boolean bConfirmService = false;
		int fverify = 0;
		
		try
		{
			String signFlag = curFlag.substring(FLG_Sign, FLG_Sign + 1);
			
			if(!signFlag.equals("Y"))
				fverify = Integer.parseInt(signFlag, 16);
		}
		catch (Exception e)
		{
		}
		
		// Bit 8 of the same hex value that showEmail reads.
		if( (fverify & Signer_ConfirmService) == Signer_ConfirmService)
			bConfirmService = true;
		
		return bConfirmService;
	}
	
	public synchronized static boolean DblTktDifferntETA()
	{
		boolean differntETA = false;
		 
		try 
		{
			// This is a decimal parse, so '2', '3', '6' or '7' give a different ETA.
			if((Integer.valueOf(curFlag.substring(FLG_DblTkt, FLG_DblTkt + 1)).intValue() & DblTkt_DIFFERENT_ETA) == DblTkt_DIFFERENT_ETA)
				differntETA = true;
		}
		catch(Exception e)
		{
			
		}
		
		return differntETA;
	}
	
	public synchronized static boolean DblTktNoSplit()
	{
		boolean noSplit = false;
		
		try 
		{
			if((Integer.valueOf(curFlag.substring(FLG_DblTkt, FLG_DblTkt + 1)).intValue() & DblTkt_NOSPLIT) == DblTkt_NOSPLIT)
				noSplit = true;
		}
		catch(Exception e)
		{
			
		}
		
		return noSplit;
	}
	
	public synchronized static boolean alertStopETA()
	{
		// This defaults to true, so a missing flag or a non-digit such as 'N' alerts on ETA
		// changes. Only a digit without bit 1 turns it off.
		boolean alertETAEvent = true;//alert the eta change event if the flag can't be read
		
		try 
		{
			 if((Integer.valueOf(curFlag.substring(FLG_StopUpdateAlert, FLG_StopUpdateAlert + 1)).intValue() & FLG_ALERT_ETA) != FLG_ALERT_ETA)
				 alertETAEvent = false;
		}
		catch (Exception e) 
		{
			
		}
		
		return alertETAEvent;
	}
	
	public synchronized static boolean alertStopNew()
	{
		boolean alertNewStopEvent = true;//alert the new stop event if the flag can't be read
		
		try 
		{
			 if((Integer.valueOf(curFlag.substring(FLG_StopUpdateAlert, FLG_StopUpdateAlert + 1)).intValue() & FLG_ALERT_NEW) != FLG_ALERT_NEW)
				 alertNewStopEvent = false;
		}
		catch (Exception e) 
		{
			
		}
		
		return alertNewStopEvent;
	}
	
	public synchronized static boolean alertStopCancel()
	{
		boolean alertCancelStopEvent = true;//alert the cancel stop event if the flag can't be read
		
		try 
		{
			if((Integer.valueOf(curFlag.substring(FLG_StopUpdateAlert, FLG_StopUpdateAlert + 1)).intValue() & FLG_ALERT_CANCEL) != FLG_ALERT_CANCEL)
				alertCancelStopEvent = false;
		}
		catch (Exception e) 
		{
			
		}
		
		return alertCancelStopEvent;
	}
	
	public synchronized static boolean DblTktDifferntStopType()
	{		
		try
		{
			String dblTktFlag = curFlag.substring(FLG_DblTkt, FLG_DblTkt + 1);
			
			// 'Y' is accepted before the decimal parse. Otherwise bit 1 decides, so '5' gives
			// true.
			if(dblTktFlag.equals("Y"))
				return true;
			
			return ((Integer.valueOf(dblTktFlag)).intValue() & DblTkt_DIFFERENT_STOPTYPE) == DblTkt_DIFFERENT_STOPTYPE;
		}
		catch (Exception e) 
		{
		}
		
		return false;
	}

	public synchronized static boolean UnplannedPickup()
	{		
		boolean bReqrStop = false;
		
		try
		{
			String flag = curFlag;
			if( flag != null)
			{
				// This is an exact character match, so '3' does not count, even though bit 1 is
				// set.
				char sts =  flag.charAt(FLG_UnplannedPickup);
				if(sts == '1')
					bReqrStop = true;
			}
		}
		catch (Exception e)
		{
		}
				
		return bReqrStop;
	}
	
	public synchronized static boolean StopAddOns()
	{//FLG_StopAddOns
		boolean addons = false;
		try 
		{			
			// Bit 1 of the decimal digit at position 13. The default '0' gives false.
			if((Integer.valueOf(curFlag.substring(FLG_StopAddOns, FLG_StopAddOns + 1)).intValue() & STOP_ADDON) == STOP_ADDON)
				addons = true;
		}
		catch(Exception e)
		{			
		}		
		return addons;		
	}
	
	public synchronized static boolean SKUAlert()
	{//FLG_StopAddOns
		boolean skualert = false;
		try 
		{			
			if((Integer.valueOf(curFlag.substring(FLG_StopAddOns, FLG_StopAddOns + 1)).intValue() & STOP_SKUALERT) == STOP_SKUALERT)
				skualert = true;
		}
		catch(Exception e)
		{			
		}
		
		return skualert;
	}
	
	
	public synchronized static boolean StartFinishArrDept()
	{//FLG_SpecialStopArrDept
		boolean startarrdept = false;
		try 
		{			
			// Bit 1 of the decimal digit at position 21. The hook/drop variant below tests bit 2.
			if((Integer.valueOf(curFlag.substring(FLG_SpecialStopArrDept, FLG_SpecialStopArrDept + 1)).intValue() & STOPARRDEPT_START) == STOPARRDEPT_START)
				startarrdept = true;
		}
		catch(Exception e)
		{			
		}
		
		return startarrdept;
	}
	
	public synchronized static boolean HookDropArrDept()
	{//FLG_SpecialStopArrDept
		boolean hkdparrdept = false;
		try 
		{			
			if((Integer.valueOf(curFlag.substring(FLG_SpecialStopArrDept, FLG_SpecialStopArrDept + 1)).intValue() & STOPARRDEPT_HOOKDROP) == STOPARRDEPT_HOOKDROP)
				hkdparrdept = true;
		}
		catch(Exception e)
		{			
		}
		
		return hkdparrdept;
	}
	
	/*
	 * LOGIN_DRIVERID 	= 1;
	   LOGIN_PIN 		= 2;
	   LOGIN_STARTMILE = 4;
       LOGIN_TRACTOR 	= 8;
	 */
	public synchronized static boolean clearLogin(int fLoginEntry)
	{
		boolean bClearLogin = false;
		String loginFlag = null;
		int flagSet = 0;
		 
		try 
		{
			loginFlag = curFlag.substring(FLG_ClearLogin, FLG_ClearLogin + 1).toUpperCase();			
			// This parses the character as hex after upper-casing it, so 'f' and 'F' both clear
			// all four entries.
			flagSet = Integer.parseInt(loginFlag, 16);//support hex
		}
		catch(Exception e)
		{		
			// A failed hex parse of 'Y' falls back to clearing only the PIN. Any other unparsable
			// character clears nothing.
			if(loginFlag != null)
				if(loginFlag.equals("Y"))
					flagSet = LOGIN_PIN;	
		}				
		
		// Every bit of fLoginEntry must be set, so a combined mask such as 3 needs both. An
		// argument of 0 always gives true.
		if( (flagSet & fLoginEntry) == fLoginEntry)
			bClearLogin = true;
		
		return bClearLogin;
	}
	
	
	public synchronized static boolean showOrderType(M4Stop stop)
	{//FLG_ShowOrderType	
		boolean showordertype = false;
		
		int flag = 0;
		
		try
		{
		  // A hex digit whose bits map to stop types as follows: 1 for types 2 and 8, 2 for types
		  // 1 and 7, 4 for type 0, and 8 for type 4.
		  flag = Integer.parseInt((curFlag.substring(FLG_ShowOrderType, FLG_ShowOrderType + 1)), 16);	
		
		  
		} catch(Exception e)
		{
			
		}
		
		// Type 10 is not matched by any branch here and gives false.
		if ( (flag & ORDER_PICKUP) == ORDER_PICKUP 
				&& (stop.istoptype == 2 || stop.istoptype == 8))
			return true;
		
		if ( (flag & ORDER_DELIVERY) == ORDER_DELIVERY 
				&& ( stop.istoptype == 1 || stop.istoptype == 7))
			return true;
			
		if ( (flag & ORDER_HOOK) == ORDER_HOOK 
				&& ( stop.istoptype == 0 ))
			return true;
			
		if ( (flag & ORDER_DROP) == ORDER_DROP 
				&& ( stop.istoptype == 4))
			return true;	
		
		return showordertype;
	}
	
	public synchronized static boolean requireScanOn()
	{
		int flag = 0;
		try 
		{
			// Bit 1 of the hex digit at position 24. The other requireScan methods read the same
			// character.
			flag = Integer.valueOf(curFlag.substring(FLG_ScanOn, FLG_ScanOn + 1), 16).intValue();
		}catch(Exception e){}
				
		return ((flag & SCAN_ON) == SCAN_ON);
	}
	
	public synchronized static boolean requireScanMethod()
	{ //allow scancode type, such as D item + Pro number etc
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ScanOn, FLG_ScanOn + 1), 16).intValue();
		}catch(Exception e){}
				
		return ((flag & SCAN_METHOD) == SCAN_METHOD);
	}
	
	public synchronized static int getScanObjectType()
	{
		int fscanObject = SCANOBJTYPE_NONE;
		
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_Scancode, FLG_Scancode + 1), 16).intValue();
		}catch(Exception e){}
		
		// Stop bits are checked first. For example, '5' (stop D and item D) gives the stop type,
		// while '3' gives the item type.
		if(((flag & SCANCODE_STOP_P) == SCANCODE_STOP_P) || ((flag & SCANCODE_STOP_D) == SCANCODE_STOP_D))
			fscanObject = SCANOBJTYPE_STOP;
		else if(((flag & SCANCODE_ITEM_P) == SCANCODE_ITEM_P) || ((flag & SCANCODE_ITEM_D) == SCANCODE_ITEM_D))
			fscanObject = SCANOBJTYPE_ITEM;
				
		return fscanObject;
	}
	
	public synchronized static boolean requireScanStopID()
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ScanOn, FLG_ScanOn + 1), 16).intValue();
		}catch(Exception e){}
				
		return ((flag & SCAN_STOPID) == SCAN_STOPID);
	}
	
	public synchronized static boolean requireScanStop(int scanType)
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_Scancode, FLG_Scancode + 1), 16).intValue();
		}catch(Exception e){}
				
		// scanType is a mask, and every bit in it must be set. A scanType of 0 always gives true.
		return ((flag & scanType) == scanType);
	}
	
	//pattern for item
	public synchronized static boolean requireScanItem(M4Stop stop)
	{
		int itemScan = 0;
		
		// Types 1 and 7 map to the delivery item bit and types 2 and 8 to the pickup item bit. Any
		// other type leaves 0, which the mask test always treats as satisfied.
		switch (stop.istoptype) {
		case 1:
			itemScan = SCANCODE_ITEM_D;
			break;
		case 2:
			itemScan = SCANCODE_ITEM_P;
			break;
		case 7:
			itemScan = SCANCODE_ITEM_D;
			break;
		case 8:
			itemScan = SCANCODE_ITEM_P;
			break;
		}
		
		return requireScanItem(itemScan);
	}
	
	public synchronized static boolean requireRescanItem(M4Stop stop)
	{
		// Both calls read the same flag. requireRescan already includes the item check.
		return requireRescan(stop) && requireScanItem(stop);
	}
	
	public synchronized static boolean requireRescan( M4Stop stop)
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ScanOn, FLG_ScanOn + 1), 16).intValue();
		}catch(Exception e){}
				
		// For example, with '5' at position 24 and '1' at position 23, a type-1 stop gives true
		// because the rescan bit and the delivery item bit are both set.
		return (((flag & SCAN_RESCAN) == SCAN_RESCAN) && requireScanItem(stop));
	}
	
	public synchronized static boolean canScanAdd(M4Stop stop)
	{
		int fscanObject = 0, stopType = stop.istoptype;
		
		try 
		{
			fscanObject = Integer.valueOf(curFlag.substring(FLG_ScanAdd, FLG_ScanAdd + 1), 16).intValue();
		}
		catch(Exception e)
		{
			// The failure is only printed. The mask then stays 0, which refuses pickup and
			// delivery stops but still passes other stop types.
			e.printStackTrace();
		}
		
		// Pickup and delivery types turn into the bit they need. Any other type becomes 0, which
		// the final mask test always accepts.
		if (stopType == 2 || stopType == 8)
			stopType = SCANADD_PICKUP;
		else if (stopType == 1 || stopType == 7)
			stopType = SCANADD_DELIVERY;
		else
			stopType = 0;
		return ((fscanObject & stopType) == stopType);
	}
	
	public synchronized static boolean enforcedScanAdd(M4Stop stop)
	{
		int fscanObject = 0, stopType = stop.istoptype;
		try 
		{
			fscanObject = Integer.valueOf(curFlag.substring(FLG_ScanAdd, FLG_ScanAdd + 1), 16).intValue();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The same mapping as canScanAdd, but to the enforce bits. For example, '4' enforces
		// scan-add at pickups only.
		if (stopType == 2 || stopType == 8)
			stopType = SCANADD_PICKUP_ENFORCE;
		else if (stopType == 1 || stopType == 7)
			stopType = SCANADD_DELIVERY_ENFORCE;
		else
			stopType = 0;
		return ((fscanObject & stopType) == stopType);
	}
	
	public synchronized static boolean showSetAsNext()
	{//show_set_as_next
		// Both the result and the parsed value default to true and 1, so an unreadable flag still
		// shows set-as-next. Only a digit without bit 1 hides it.
		boolean showsetasnext = true; //always showsetasnext if no special require
		
		int flag = 1;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_SetAsNext, FLG_SetAsNext + 1)).intValue();	
		} catch(Exception e)
		{
			
		}
		
		// This is decimal, so '3' both shows set-as-next and processes stops in sequence.
		if ( (flag & SetAsNext_SHOWN) != SetAsNext_SHOWN )
			showsetasnext = false;
		
		return showsetasnext;
	}
	
	public synchronized static boolean processInSequence()
	{
		boolean inSequence = false;
		
		int flag = 0;
		
		try
		{
		  // Bit 2 of the decimal digit at position 25. The default '1' gives false.
		  flag = Integer.valueOf(curFlag.substring(FLG_SetAsNext, FLG_SetAsNext + 1)).intValue();	
		} catch(Exception e)
		{
			
		}
		
		if ( (flag & SetAsNext_INSEQUENCE) == SetAsNext_INSEQUENCE )
			inSequence = true;
		
		return inSequence;
	}
	
	//Lock the Break Stop as long as its arrived.
	public synchronized static boolean lockBreak()
	{
		boolean lockbreak = false;
		
		int flag = 0;
		
		try
		{
		  // Bit 4 of the same digit, so '5' shows set-as-next and locks the break stop.
		  flag = Integer.valueOf(curFlag.substring(FLG_SetAsNext, FLG_SetAsNext + 1)).intValue();	
		} catch(Exception e)
		{
			
		}
		
		if ( (flag & SetAsNext_LockBreakArrived) == SetAsNext_LockBreakArrived )
			lockbreak = true;
		
		return lockbreak;
	}
	
	public synchronized static boolean isFastPolling()
	{
		boolean fastpolling = false;		
		int flag = 0;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_FastPolling, FLG_FastPolling + 1)).intValue();	
		} catch(Exception e)
		{
		}
		
		// Only exactly '1' counts. Other digits leave polling normal.
		if ( flag == 1 )
			fastpolling = true;
		
		return fastpolling;
	}
	
	
	public synchronized static int getMsgDuration()
	{
		int flag = 0;
		try
		{
            // The digit is multiplied by 7, so '3' gives 21 and '9' gives 63.
            flag = Integer.valueOf(curFlag.substring(FLG_MsgDuration, FLG_MsgDuration + 1)).intValue() * 7;
		} catch(Exception e)
		{	
			flag = 0;
		}
		
		// Both '0' and an unreadable flag come out as 2.
		if (flag == 0)
			flag = 2;
		
		return flag;
	}
	
	public synchronized static boolean showService(int stopType)
	{
		boolean bShowService = false;
		int flag = 0;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_ServiceMarco, FLG_ServiceMarco + 1), 16).intValue();	
		} catch(Exception e)
		{
		}
		
		// Either the required or the optional bit shows the service. For example, '4' shows it at
		// pickups without requiring it. Type 10 and other stop types give false.
		if((stopType == 2 || stopType == 8)
			&&((flag & SERVICE_PICKUP) == SERVICE_PICKUP 
					|| (flag & SERVICE_PICKUP_OPTIONAL) == SERVICE_PICKUP_OPTIONAL))
			bShowService = true;
		else if((stopType == 1 || stopType == 7)
				&&((flag & SERVICE_DELIVERY) == SERVICE_DELIVERY 
						|| (flag & SERVICE_DELIVERY_OPTIONAL) == SERVICE_DELIVERY_OPTIONAL))
			bShowService = true;
		
		return bShowService;
	}
	
	public synchronized static boolean requireService(int stopType)
	{
		boolean requireService = false;
		int flag = 0;
		
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ServiceMarco, FLG_ServiceMarco + 1), 16).intValue();
		}
		catch(Exception e)
		{
		}
		
		// Only bits 1 and 2 count here, so the optional bits never make a service required.
		if((stopType == 2 || stopType == 8)
				&&(flag & SERVICE_PICKUP) == SERVICE_PICKUP )
			requireService = true;
		else if((stopType == 1 || stopType == 7 )
				&&(flag & SERVICE_DELIVERY) == SERVICE_DELIVERY )
			requireService = true;
			
		return requireService;
	}
	
	private synchronized static boolean requireScanItem(int scanObjType)
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_Scancode, FLG_Scancode + 1), 16).intValue();
		}catch(Exception e){}
				
		// An argument of 0 always gives true, which is what requireScanItem(stop) passes for stop
		// types it does not map.
		return ((flag & scanObjType) == scanObjType);
	}
	
	public synchronized static boolean isPairStop()
	{
		// This defaults to true when the read or parse fails. Only exactly '0' turns pair stops
		// off.
		boolean pairStop = true;
		int flag = 1;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_PairStop, FLG_PairStop + 1)).intValue();	
		} catch(Exception e){}

		if (flag == 0)
			pairStop = false;
		
		return pairStop;
	}
	
	public synchronized static boolean useLatLon()
	{
		boolean useLatLon = false;
		int flag = 0;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_LATLON, FLG_LATLON + 1)).intValue();	
		} catch(Exception e){}

		// Only exactly '1' at position 32 turns this on.
		if (flag == 1)
			useLatLon = true;
		
		return useLatLon;
	}
	
	public synchronized static boolean requireGPS()
	{
		boolean gpsRequired = false;
		int flag = 0;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_RequireGPS, FLG_RequireGPS + 1)).intValue();	
		} catch(Exception e){}

		// A '1' at position 33 or an active geofence start bit makes GPS required, so enabling the
		// geofence also forces GPS.
		if (flag == 1 || startGeoFence())
			gpsRequired = true;
		
		return gpsRequired;
	}
		
	public synchronized static boolean showStatusNote(int ftoptype)
	{		

		int flag = 0;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_StatusNote, FLG_StatusNote + 1), 16).intValue();	
		} catch(Exception e) { }

		// A selector of 0 checks the stop bits and 1 checks the item bits. For example, '2' makes
		// the stop note both shown and required.
		if ((ftoptype == STATUSNOTE_STOP )
				&& ((flag & STATUSNOTE_STOP_SHOW) == STATUSNOTE_STOP_SHOW || 
						(flag & STATUSNOTE_STOP_REQUIRED) == STATUSNOTE_STOP_REQUIRED))	
							return true;
		
		if ((ftoptype == STATUSNOTE_ITEM)
				&& ((flag & STATUSNOTE_ITEM_SHOW) == STATUSNOTE_ITEM_SHOW || 
						(flag & STATUSNOTE_ITEM_REQUIRED) == STATUSNOTE_ITEM_REQUIRED))
							return true;
			
		return false;
		
	}
	
	public synchronized static boolean requireStatusNote(int ftoptype)
	{		

		int flag = 0;
		
		try
		{
		  flag = Integer.valueOf(curFlag.substring(FLG_StatusNote, FLG_StatusNote + 1), 16).intValue();	
		} catch(Exception e)
		{
		}

		// Only the required bits count. For example, '5' shows the stop and item notes without
		// requiring either.
		if ((ftoptype == STATUSNOTE_STOP ) && ((flag & STATUSNOTE_STOP_REQUIRED) == STATUSNOTE_STOP_REQUIRED))
			return true;
		
		if ((ftoptype == STATUSNOTE_ITEM) && ((flag & STATUSNOTE_ITEM_REQUIRED) == STATUSNOTE_ITEM_REQUIRED))
			return true;
			
		return false;
		
	}
	
	public synchronized static boolean requireRouteForm()
	{
		boolean requireStartForm = false;
		
		int flag = 0;
		
		try 
		{
			// Read as hex bits here, as in requireRouteTrack.
			flag = Integer.valueOf(curFlag.substring(FLG_Route, FLG_Route + 1), 16).intValue();
		}
		catch(Exception e)
		{
		}
		
		// Bit 2 of the hex digit at position 26. For example, '6' asks for the start form and
		// allows auto download.
		if ((flag & Route_StartForm) == Route_StartForm)
			requireStartForm = true;
		
		return requireStartForm;
	}
	
	public synchronized static boolean canAutoDownload()
	{
		boolean canAutoDownload = false;
		
		int flag = 0;
		
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_Route, FLG_Route + 1), 16).intValue();
		}
		catch(Exception e)
		{
		}
		
		// Bit 4 of the same digit.
		if ((flag & Route_AutoDownload) == Route_AutoDownload)
			canAutoDownload = true;
		
		return canAutoDownload;
	}
	
	public synchronized static boolean compressPhoto()
	{
		// This defaults to compression on when the flag cannot be read. It turns off only when
		// neither bit 1 nor bit 4 is set, so '4' alone still compresses.
		boolean compressPhoto = true;
		
		int flag = 1;
		
		try 
		{
			//get type character
			flag = Integer.valueOf(curFlag.substring(FLG_Photo, FLG_Photo+1),16).intValue();
		}
		catch(Exception e)
		{
		}
		
		// Both sides are booleans, so the single & works as a logical AND.
		if ((flag & Photo_Compress) != Photo_Compress & (flag & Photo_AdvanceCompress) != Photo_AdvanceCompress)
			compressPhoto = false;
		
		return compressPhoto;
	}
	
	public synchronized static boolean advancedCompressPhoto()
	{
		// The fallback value 1 lacks bit 4, so an unreadable flag leaves advanced compression off
		// even though plain compression stays on.
		boolean advModeOn = true;
		
		int flag = 1;
		
		try 
		{
			//get type character
			flag = Integer.valueOf(curFlag.substring(FLG_Photo, FLG_Photo+1),16).intValue();
		}
		catch(Exception e)
		{
		}
		
		if ((flag & Photo_AdvanceCompress) != Photo_AdvanceCompress)
			advModeOn = false;
		
		return advModeOn;
	}
	
	public synchronized static boolean requirePhotoItem()
	{
		boolean requirePhotoItem = false;
		
		int flag = 0;
		
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_Photo, FLG_Photo+1),16).intValue();
		}
		catch(Exception e)
		{
		}
		
		// Bit 2 of the hex digit at position 35, so '3' gives item exception photos together with
		// plain compression.
		if ((flag & Photo_ItemException) == Photo_ItemException)
			requirePhotoItem = true;
		
		return requirePhotoItem;
	}
	
	public synchronized static boolean useScandit()
	{
		boolean requireScandit = false;
		
		int flag = 0;
		
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_Photo, FLG_Photo+1),16).intValue();
		}
		catch(Exception e)
		{
		}
		
		// Bit 8 of the same digit. For example, 'C' sets it along with advanced compression.
		if ((flag & Photo_UseScandit) == Photo_UseScandit)
			requireScandit = true;
		
		return requireScandit;
	}
	
	public synchronized static boolean requireSelTicketArrive()
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_SelTicketAction, FLG_SelTicketAction + 1), 16).intValue();
		}catch(Exception e){}
		
		// Bit 1 of the hex digit at position 36. The depart variant below tests bit 2.
		return ((flag & SelTicketAction_Arrive) == SelTicketAction_Arrive);
	}
	
	public synchronized static boolean requireSelTicketDepart()
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_SelTicketAction, FLG_SelTicketAction + 1), 16).intValue();
		}catch(Exception e){}
		
		return ((flag & SelTicketAction_Depart) == SelTicketAction_Depart);
	}
	
	public synchronized static boolean showUnarrive()
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ArriveActions, FLG_ArriveActions + 1), 16).intValue();
		}catch(Exception e){}
		
		// Bit 1 of the hex digit at position 37. The redo and rearrive checks below read the same
		// character.
		return ((flag & ArriveActions_Unarrive) == ArriveActions_Unarrive);
	}
	
	public synchronized static boolean showRedo()
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ArriveActions, FLG_ArriveActions + 1), 16).intValue();
		}catch(Exception e){}
		
		return ((flag & ArriveActions_Redo) == ArriveActions_Redo);
	}
	
	public synchronized static boolean showRearrive()
	{
		int flag = 0;
		try 
		{
			flag = Integer.valueOf(curFlag.substring(FLG_ArriveActions, FLG_ArriveActions + 1), 16).intValue();
		}catch(Exception e){}
		
		return ((flag & ArriveActions_Rearrive) == ArriveActions_Rearrive);
	}
	
	public synchronized static boolean enableDebug()
	{
		// This starts true but becomes true in the end only for an exact upper-case 'Y' at
		// position 0. A null curFlag throws, so it gives false.
		boolean fdebug = true;
		try 
		{
			String debugFlag = curFlag.substring(0, 1);
		
			if(debugFlag == null)
				fdebug = false;
			else if(!debugFlag.equals("Y"))
				fdebug = false;
		}catch(Exception e){
			fdebug = false;
		}
		
		return fdebug;
	}
}
