/*
 * Holds enum types for navigation, routing, map, licensing, text-to-speech, map-update and ETA
 * settings and events, nested in one class with no behaviour of their own. ENavView, EDetailsMode,
 * EMapRegionInformationActionCode, EMapRegionInformationStatusCode and EActivationOptions carry an
 * explicit int returned by getValue(). The other enums carry no number of their own, so any
 * numeric form comes from ordinal(), which follows declaration order; reordering their constants
 * changes those numbers.
 */
package com.zallevio.utils;

public class Utils {

	// ###############  callingConvention ###############
	public enum callingConvention {
		convention_default,
		convention_cdecl,
		convention_stdcall;
	};


	// ############### ConnEventType ###############
	// All possible network connection events
	public enum ConnEventType {
		CET_Connecting, 
		CET_Connected, 
		CET_Disconnecting, 
		CET_Disconnected, 
		CET_Receiving,  
		CET_Sending, 
		CET_LoggedIn,
		CET_Forwarding, 
		/**
		 * Declared last, CET_Count has ordinal 8, equal to the number of event constants before
		 * it.
		 */
		CET_Count;
	};


	// ############### TUnitsType ###############
	// Measurement units
	public enum TUnitsType {
		UT_Miles,
		UT_KMs;
	};

	// ############### ENavView ###############

	// Navigation views
	public enum ENavView {
		/**
		 * Ids run one below the ordinal: CV_Invalid is -1 at ordinal 0 and CV_LaneAssist is 11 at
		 * ordinal 12, so getValue() and ordinal() are not interchangeable.
		 */
		CV_Invalid(-1),
		CV_Nav(0),
		CV_Map_WAMI (1),
		CV_Map_NextTurn(2),
		CV_Map_NextStop(3),
		CV_Map_3D(4),
		CV_Map_LastStop(5),
		CV_Map_StartStop(6),
		CV_Map_Trip(7),
		CV_Itinerary(8),
		CV_Nav_Map(9),
		CV_Map_Hybrid(10),
		CV_LaneAssist(11);

		private final int id;
		private ENavView(int id) { this.id = id; }

		/**
		 * getValue() hands back the constructor id, so callers get -1 for CV_Invalid rather than
		 * its ordinal 0.
		 */
		public int getValue() {
			return id;
		}
	}

	// ############### EDetailsMode ###############
	// Details display modes
	public enum EDetailsMode {
		/**
		 * As in ENavView, EModeUndefined takes -1 and each later id is one less than its ordinal,
		 * up to EModeLatLon at 15.
		 */
		EModeUndefined(-1),
		EModeNextStop(0),
		EModeCurrentStreet(1),
		EModeCrossStreet(2),
		EModeNextRoad(3),
		EModeCurrentCity(4),
		EModeCurrentTime(5),
		EModeEtaHours(6),
		EModeSpeed(7),
		EModeSpeedAndDist(8),
		EModeElevation(9),
		EModeHeading(10),
		EModeNextTurn(11),
		EModeDistToTurn(12),
		EModeEtaTime(13),
		EModeTravelTime(14),
		EModeLatLon(15);

		private final int id;
		private EDetailsMode(int id) { this.id = id; }	 
		public int getValue() {return id;}  
	}

	// ############### EBacklight ###############
	// Control the navigation screen backlit
	public enum EBacklight {
		EBacklight_WITHGPS,
		EBacklight_ALWAYS,
		EBacklight_NEARTURN,
		EBacklight_DEVICESETTINGS;
	};

	// ############### ESpeedThreshold ###############
	public enum ESpeedThreshold {
		ESpeedThresholdVeryHigh,
		ESpeedThresholdHigh,
		ESpeedThresholdAverage,
		ESpeedThresholdLow,
		ESpeedThresholdVeryLow;
	};

	// ############### EMapDayNightMode ###############
	public enum EMapDayNightMode {

		// Fixed modes
		EDay,  							/**< Fixed map day mode */
		ENight, 						/**< Fixed map night mode */

		// Auto modes
		EAuto; 							/**< Automatic switch between day and night mode */

	} ;

	// ############### EScreenOrientation ###############
	// Screen orientation for in vehicle and off platform map display
	public enum EScreenOrientation {
		FSO_UseNative,
		FSO_ForcePortrait,
		FSO_ForceLandscape;
	} ;


	// ############### VehicleType ###############
	public enum VehicleType { 
		VEH_Auto, 
		VEH_RV, 
		VEH_Motorcycle, 
		VEH_Bicycle, 
		VEH_Walking;
	};

	public enum RoutingType {
		RTE_Quickest, 
		RTE_Shortest, 
		RTE_AvoidMajorRoads, 
		RTE_Scenic;
	}; 



	public enum TCZOpts {
		CZ_Avoid, 
		CZ_Allow, 
		CZ_Warn;
	};

	public enum TollRoads  {
		TR_AlwaysAvoid, 
		TR_IfNecessary, 
		TR_NoRestriction;
	};

	public enum AvoidRouting {
		AV_StrongAvoid, 
		AV_Avoid, 
		AV_Neutral, 
		AV_Favor, 
		AV_StrongFavor;
	}

	public enum TruckRoutingType {
		RTE_Practicle, 
		RTE_Short;
	};

	public enum THazType {
		HazType_None,
		HazType_General,
		HazType_Explosive,
		HazType_Inhalant,
		HazType_Radioactive,
		HazType_Caustic,
		HazType_Flammable,
		HazType_Harmful2Water;
	};

	// ############### EPoiSearchType ###############

	public enum EPoiSearchType {
		EUnknownPoiSearchType,
		ENearCurrentLocation,
		EAlongRoute,
		EPickFromMap,
		ENearAnAddress,
		EInACity;
	};


	// ############### TRoadClass ###############

	public enum TRoadClass {
		RC_CLOSED,
		RC_INTERSTATE,
		RC_INTERSTATE_NORAMPS,
		RC_DIVIDED,
		RC_PRIMARY,
		RC_FERRY,
		RC_SECONDARY,
		RC_RAMP,
		RC_LOCAL,
		/**
		 * RC_MAX sits last with ordinal 9, the count of road classes declared before it.
		 */
		RC_MAX;
	};



	public enum ETurnCode {
		EStraight,
		ELeft,
		ERight,
		EBearLeft,
		EBearRight,
		ESharpLeft,
		ESharpRight,
		EUTurn,
		EWayPoint,
		EStartPoint,
		EEndPoint,
		EUKRoundAboutStraight,
		EUKRoundAboutLeft,
		EUKRoundAboutRight,
		EUKRoundAboutBearLeft,
		EUKRoundAboutBearRight,
		EUKRoundAboutSharpLeft,
		EUKRoundAboutSharpRight,
		EUKRoundAboutUTurn,

		ERoundAboutStraight,
		ERoundAboutLeft,
		ERoundAboutRight,
		ERoundAboutBearLeft,
		ERoundAboutBearRight,
		ERoundAboutSharpLeft,
		ERoundAboutSharpRight,
		ERoundAboutUTurn,
		/**
		 * ERightSideUTurn follows the roundabout groups, so inserting a turn code before it shifts
		 * its ordinal and those of the two ramp codes.
		 */
		ERightSideUTurn,
		EEUOffRamp,
		EOffRamp;
	}

	// ############### EMapRegionInformationActionCode ###############
	public enum EMapRegionInformationActionCode {
		/**
		 * Values equal ordinals here, 0 to 3, but getValue() returns the constructor value, so the
		 * two stay in step only while order and numbers match.
		 */
		NONE(0),
		GET_CURRENT_REGION(1),
		GET_ALLOWED_REGIONS(2),
		SET_REGION(3); 

		private final int value;
		private EMapRegionInformationActionCode(int value) {
			this.value = value;
		}
		public int getValue() {
			return this.value;
		}
	}

	// ############### EMapRegionInformationStatusCode ###############
	public enum EMapRegionInformationStatusCode {

		/**
		 * NONE is 0 and the codes count up to NO_LICENSE at 7, each value matching its ordinal.
		 */
		NONE(0),
		SUCCESS(1),                      
		NO_REGIONS_AVAILABLE(2),
		LOCK_REGION_FAILED(3),       
		REGION_NOT_ALLOWED(4),  
		NO_REGION_LOCKED(5),          
		REGION_ALREADY_LOCKED(6), 
		NO_LICENSE(7); 

		private final int value;
		private EMapRegionInformationStatusCode(int value) {
			this.value = value;
		}
		public int getValue() {
			return this.value;
		}

	}


	// ############### ELicenseResponseType ###############
	public enum ELicenseResponseType {
		// Activation response
		License_Activation_Response, 
		// Deactivation response
		License_Deactivation_Response, 
		// License status notification
		License_Notification; 
	}

	// ############### EActivationOptions ###############
	public enum EActivationOptions {

		// Activate with EPK license
		ACTIVATE_OPT_OFFLINE_EPK(4),

		// Reset existing offline license
		ACTIVATE_OPT_RESET_OFFLINE(5),

		// Extend the existing offline license
		ACTIVATE_OPT_EXTEND_OFFLINE(6);

		/**
		 * Ids start at 4, so ACTIVATE_OPT_OFFLINE_EPK returns 4 from getValue() while its ordinal
		 * is 0; ids 0 to 3 are not defined here.
		 */
		private final int id;
		private EActivationOptions(int id) { this.id = id; }
		public int getValue() {
			return id;
		}
	}


	// ############### ETtsEvent ###############

	public enum ETtsEvent {
		ENoTts, 
		EPlaying, 
		EInterrupted;
	}

	// ############### EProcess ###############

	public enum EProcess  {
		P_NONE, 
		P_QUERY, 
		P_DOWNLOAD, 
		P_PATCHING, 
		P_SWITCH;
	} 

	// ############### EFunction ###############

	public enum EFunction {
		DD_NONE, 
		DD_START, 
		DD_PAUSE, 
		DD_CANCEL;
	}

	// ############### EDiffStatus ###############

	public enum EDiffStatus {
		/**
		 * Constants are grouped by phase: availability check, download, patching, then switching,
		 * with EOk declared last.
		 */
		EUnknown,
		ENoUpdate,
		EUpdateAvailable,

		EDownloading, 
		EDownloadPaused, 
		EDownloadCompleted, 
		EDownloadError, 
		EDownloadCancelled,

		EPatching, 
		EPatchCompleted, 
		EPatchError, 
		EPatchPaused, 
		EPatchCancelled,

		ESwitching,
		ESwitchCompleted,
		ESwitchError,
		EOk;
	}

	// ############### ETAEvent ###############

	public enum ETAEvent {
		/**
		 * Two detail events precede the ETA calculation lifecycle events, which end with the depot
		 * and stop error events.
		 */
		HEADER_DETAILS,
		STOP_DETAILS,
		ETA_CALCULATION_STARTED,
		ETA_CALCULATION_COMPLETED,
		ETA_CALCULATION_TIMEOUT,
		ETA_CALCULATION_CANCEL,
		ETA_CALCULATION_RUNNING,
		ETA_DEPOT_NONGEOCODABLE,
		ETA_STOP_ERRORS;
	}
}
