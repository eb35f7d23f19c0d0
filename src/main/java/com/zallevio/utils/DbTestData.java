/*
 * Holds three canned demo data sets as pipe-delimited text rows and loads one of them into the
 * app's local stores. The constructor picks a set index, and each getter reads the row array at
 * that index from parallel arrays. The chosen rows are stops, items, return codes, a
 * canned-message packet and generated messages. initDemo builds an instance, fetches each kind of
 * row in turn and hands them to the stop, item, return-code, packet, message, form and field
 * handlers. It then sets the static route names and two profile values. Stop rows are re-dated to
 * today and message rows are timed from now, so each run gives current-looking data.
 */
package com.zallevio.utils;

import com.zallevio.comm.MobilReceive;
import com.zallevio.db.FieldManager;
import com.zallevio.db.FormManager;
import com.zallevio.db.ItemManager;
import com.zallevio.db.MessageManager;
import com.zallevio.db.RetCodeManager;
import com.zallevio.db.StopManager;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;

import java.util.Date;

/**
 * Each instance holds only the selected set index plus its own copies of the row arrays, because
 * array initializers in field declarations are evaluated per instance. The in-place date stamping
 * done by getStopData therefore affects only that instance's arrays.
 */
final public class DbTestData {
	/**
	 * These three values are the valid set indexes, 0 to 2. They select the same position in
	 * stops, items, retCodes and canMsgData0, so the order of those arrays must match these
	 * constants.
	 */
	public static final int DEMO = 0;
	public static final int TSC_DEMO = 1;
	public static final int FXO_DEMO = 2;
	/**
	 * Set index fixed by the constructor. getStopData, getRetCodeData and getCanMessageData index
	 * arrays with it directly, so any value outside 0..2 throws ArrayIndexOutOfBoundsException
	 * there.
	 */
	private int cusDataType;
	
	/**
	 * Each row is an STP2 record. Its sixth field (index 5) holds an eight-digit yyyyMMdd date
	 * that getStopData overwrites. Its fifth field (index 4) is the number that the ITM2 rows in
	 * itemData0 use in their second field to attach items to this stop, for example 423510 for two
	 * item rows.
	 */
	public String[] stopData0 = {
		"STP2|R02|0730|1|424139|20110422|212121|09acc.01.c9a64fb||Start Route|Terminal AAA|Rochester|NY|14623|0000000000|0000000000|0700|0900|0000|2359|1|0| |S   || |||0||0.00|0.00|0.00|0.00|||43.090492|77.601738| | | |1|",
		"STP2|R02|0945|2|423510|20110422|212121|0923101619079|1204|Hook Trailer|Terminal B|Rochester|NY|146230000|5853502600|5853502600|0900|1000|0000|2359|4|0| |H    ||SECURE ALL MAIL AND SUPPLIES FOR YOUR ROUTE INCL. 2400 BLDG H, SUIT E 140B. TAKE FOR DELIVERY.  CALL DISPATCH TO CONFIRM YOUR PHONE IS    |||1||1.00|0.00|0.00|0.00|||43.090755|77.601334| | | |1|",
		"STP2|R02|1010|3|423511|20110422|212121|0923101619080|255|Rochester Factory|1111 Elmwood Ave|Rochester|NY|146200000|5852411200|5852411200|0915|1014|0000|2359|4|100| |D   ||CHECK FOR SPECIMENS IN BOX ON RECEPTION DESK. SIGN IN & CHECK LAB O N 2ND FLOOR & DELIVER MAIL.    |||1||1.00|0.00|0.00|0.00|||43.123554|77.609978| | |A1234+B1234+C1234+D1234+Eee1234|1|",
		"STP2|R02|1115|4|423512|20110422|212121|0923101619081|324|Alan Carter|100 Sample Rd E|Rochester|NY|146180000|5550100001|5550100001|0920|1220|0000|2359|4|200| |D   ||DELIVER REPORTS (SPECIMENS ARE A WILL-CALL)     |||1||1.00|0.00|0.00|0.00|||43.116013|77.599052| | |Signer Aaa+Signer Bbb+Signer Ccc+Signer Ddd+Signer Eee|1|",
		"STP2|R02|1315|5|423517|20110422|212121|0923101619086|1204|Lunch Break|77 Ridgeland Rd|Rochester|CA|913240000|5853502600|5853502600|1300|1400|0000|2359|4|0| |B   ||SECURE ALL MAIL AND SUPPLIES FOR YOUR ROUTE INCL. 2400 BLDG H, SUIT E 140B. TAKE FOR DELIVERY.  CALL DISPATCH TO CONFIRM YOUR PHONE IS    |||1||1.00|0.00|0.00|0.00|||43.090755|77.601334| | | |1|",			
		"STP2|R02|1400|6|423513|20110422|212121|0923101619082|904|Westfall Orthopaedics|880 Westfall Rd A|Rochester|NY|146180000|5852712022|5852712022|1300|1600|0000|2359|4|0| |P   ||DELIVER REPORTS (SPECIMENS ARE A WILL-CALL)     |||1||1.00|0.00|0.00|0.00|||43.116043|77.598793| | | |1|",
		"STP2|R02|1445|7|423514|20110422|212121|0923101619083|243|Tom Becker|200 Sample Rd A|Rochester|NY|146180000|5550100002|5550100002|1300|1600|0000|2359|4|0| |R   ||DELIVER REPORTS     |||1||1.00|0.00|0.00|0.00|||43.116055|77.598763| | | |1|",
		"STP2|R02|1530|8|423515|20110422|212121|0923101619084|2201|Lakeshore Co.|77 Ridgeland Rd|Rochester|CA|923160000|5853502600|5853502600|1300|1600|0000|2359|4|0| |E   ||SECURE ALL MAIL AND SUPPLIES FOR YOUR ROUTE INCL. 2400 BLDG H, SUIT E 140B. TAKE FOR DELIVERY.  CALL DISPATCH TO CONFIRM YOUR PHONE IS    |||1||1.00|0.00|0.00|0.00|||43.090755|77.601334| | | |1|",			
		"STP2|R02|1610|9|423518|20110422|212121|0923101619085|3202|Drop Trailer|Terminal C|Rochester|CA|923160000|5853502600|5853502600|1600|1700|0000|2359|4|0| |X   ||SECURE ALL MAIL AND SUPPLIES FOR YOUR ROUTE INCL. 2400 BLDG H, SUIT E 140B. TAKE FOR DELIVERY.  CALL DISPATCH TO CONFIRM YOUR PHONE IS    |||1||1.00|0.00|0.00|0.00|||43.090755|77.601334| | | |1|",
		
		"STP2|R02|1720|10|423516|20110422|212121|0923101619087|1205|Finish Route|Terminal DDD|Rochester|CA|913240000|5853502600|5853502600|1700|1730|0000|2359|4|0| |F   ||SECURE ALL MAIL AND SUPPLIES FOR YOUR ROUTE INCL. 2400 BLDG H, SUIT E 140B. TAKE FOR DELIVERY.  CALL DISPATCH TO CONFIRM YOUR PHONE IS    |||1||1.00|0.00|0.00|0.00|||43.090755|77.601334| | | |1|",
	};
	
	/**
	 * Same STP2 layout as stopData0. Stops 188245 to 188248 share field-7 values in pairs ending
	 * -O and -R, and itemData1 has exactly one item row for each of those four stop numbers.
	 */
	public String[] stopData1 = {
			"STP2|12|0900|1|188325|20120608|12|151d1.01.4ab4069||CHECK IN OUT VEHICLE|930 Dolley Madison Blvd|Mclean|VA|221010000|0000000000|0000000000|0000|2359|0000|2359|5|0| |H   || |||0||0.00|0.00|0.00|0.00|079MARQU||38.949184|77.148613| | | |1|",
			"STP2|12|0905|2|188245|20120608|12|P060703133432-O|AC00001785|Hqs - Ohb Ne Entrance|930 Dolley Madison Blvd|West Mclean|VA|221020000|0000000000|0000000000|0705|0710|0000|2359|5|0| |PRS ||1&#059; MARY REQ: SDO @ 555-0101   |||1||1.00|0.00|0.00|1.00|079MARQU||38.949184|77.148613| | | |1|",
			"STP2|12|0929|3|188246|20120608|12|P060703133432-O||Oeob (17th & F)|17 Th F St|                    |||0000000000|0000000000|0000|2359|0000|2359|5|0| |DRS ||1&#059; MARY REQ: SDO @ 555-0101   |||1||1.00|0.00|0.00|1.00|079MARQU||0|0| | | |1|",
			"STP2|12|0935|4|188247|20120608|12|P060703133432-R||Oeob (17th & F)|17 Th F St|                    |||0000000000|0000000000|1535|1540|0000|2359|5|0| |PRS ||1&#059; MARY REQ: SDO @ 555-0101   |||1||1.00|0.00|0.00|1.00|079MARQU||0|0| | | |1|",
			"STP2|12|0959|5|188248|20120608|12|P060703133432-R|AC00001785|Hqs - Ohb Ne Entrance|930 Dolley Madison Blvd|West Mclean|VA|221020000|0000000000|0000000000|0000|2359|0000|2359|5|0| |DRS ||1&#059; MARY REQ: SDO @ 555-0101   |||1||1.00|0.00|0.00|1.00|079MARQU||38.949184|77.148613| | | |1|",
			"STP2|12|1032|6|188125|20120608|12|060628114158-O|AC00001724|Defense Intelligece Age|200 Mcdill Blvd|Washington|DC|200320000|0000000000|0000000000|1140|1145|0000|2359|5|0| |PRS ||COL HARPER REQ: DANA K @ 555-0102   |||1||1.00|0.00|0.00|1.00|079MARQU||0|0| | | |1|",
			"STP2|12|1050|7|188126|20120608|12|060628114158-O|AC00001694|White House|1600 Pennsylvania Ave Nw|Washington|DC|200010000|0000000000|0000000000|0000|2359|0000|2359|5|0| |DRS ||COL HARPER REQ: DANA K @ 555-0102   |||1||1.00|0.00|0.00|1.00|079MARQU||0|0| | | |1|",
			"STP2|12|1055|8|188127|20120608|12|060628114158-R|AC00001694|White House|1600 Pennsylvania Ave Nw|Washington|DC|200010000|0000000000|0000000000|1310|1315|0000|2359|5|0| |PRS ||COL HARPER REQ: DANA K @ 555-0102   |||1||1.00|0.00|0.00|1.00|079MARQU||0|0| | | |1|",
			"STP2|12|1112|9|188128|20120608|12|060628114158-R|AC00001724|Defense Intelligece Age|200 Mcdill Blvd|Washington|DC|200320000|0000000000|0000000000|0000|2359|0000|2359|5|0| |DRS ||COL HARPER REQ: DANA K @ 555-0102   |||1||1.00|0.00|0.00|1.00|079MARQU||0|0| | | |1|",
			"STP2|12|1210|10|188552|20120608|04|RT3-HERN-000401|AC00001665|Hqs|380 Dolley Madison Blvd|Mclean|VA|221010000|0000000000|0000000000|1310|1315|0000|2359|5|0| | RS ||    |||1||1.00|0.00|0.00|0.10|017VAN||38.953423|77.143539| | | |1|",
			"STP2|12|1244|11|188553|20120608|04|RT3-HERN-000402|AC00001673|Nd1|399 Grove St|Herndon|VA|201700000|0000000000|0000000000|1343|1347|0000|2359|1|0| | RS ||    |||1||1.00|0.00|0.00|0.00|017VAN||38.967358|77.379791| | | |1|",
			"STP2|12|1253|12|188554|20120608|04|RT3-HERN-000403|AC00001674|Rcc A/b|12310 Sunrise Valley Dr|Reston|VA|201900000|0000000000|0000000000|1353|1357|0000|2359|1|0| | RS ||    |||1||1.00|0.00|0.00|0.00|017VAN||38.951431|77.371269| | | |1|",
			"STP2|12|1303|13|188555|20120608|04|RT3-HERN-000404|AC00001675|Lf-5|1760 Business Center Dr|Reston|VA|201900000|0000000000|0000000000|1403|1407|0000|2359|1|0| | RS ||    |||1||1.00|0.00|0.00|0.00|017VAN||38.949238|77.325966| | | |1|",
			"STP2|12|1328|14|188556|20120608|04|RT3-HERN-000405|AC00001665|Hqs|380 Dolley Madison Blvd|Mclean|VA|221010000|0000000000|0000000000|1428|1432|0000|2359|1|0| | RS ||    |||1||1.00|0.00|0.00|0.00|017VAN||38.953423|77.143539| | | |1|",
			"STP2|12|1424|15|188326|20120608|12|151d1.01.4ab4069||CHECK IN OUT VEHICLE|930 Dolley Madison Blvd|Mclean|VA|221010000|0000000000|0000000000|0000|2359|0000|2359|5|0| |X   || |||0||0.00|0.00|0.00|0.00|079MARQU||38.949184|77.148613| | | |1|",
	};
	
	/**
	 * The fourth field of these rows runs 1, 4, 6, 5, 7, 10 and so on, so it is neither contiguous
	 * nor sorted in array order. Stops 8106564 and 8106565 share the field-7 value 072100199A and
	 * carry identical item lines in itemData2.
	 */
	public String[] stopData2 = {
			"STP2|DFW1000A|0730|1|8106784|20120823|485617|8fe55.01.ffd274a|1|Dallas Tx Cpc|13940 N Stemmons Fwy|Dallas|TX|752340000|0000000000|0000000000|0500|0530|0000|2359|1|0| |S   || |||0||0|0|0|0|||32.9353|96.9025| | | |1|",
			"STP2|DFW1000A|0830|4|8106556|20120823|485617|10030583|1|Dallas T|13940 N Stemmons Fwy|Dallas|TX|752340000|9722437586|9722437586|0800|2100|0730|2100|5|0| |PPUD||    |CONTACT: LPC  KELLY /||3||3|122|0|3||R3|32.9353|96.9025| | | |1|",
			"STP2|DFW1000A|1030|6|8106564|20120823|485617|072100199A|1|Rob Roy Inc|13940 N Stemmons Fwy|Dallas|TX|752340000|2145555475|2145555475|0730|2100|0730|2100|5|0| |PPUD||APT 222    |CONTACT: JAY / PARK BY THE YELLOW AWNING; RING DOORBELL TWICE||3||3|45|0|3||R3|32.9353|96.9025| | | |1|",
			"STP2|DFW1000A|1130|5|8106747|20120823|485617|002f3.50.ffd2748|1|Meal Break|      |                    |||          |          |0900|1000|0000|2359|30|0| |b   || |||0||0|0|0|0|||32.9353|96.9025| | | |1|",
			"STP2|DFW1000A|1300|7|8106565|20120823|485617|072100199A|0|Reagan Carrollton Inc|2104 Reagan Blvd|Carrollton|TX|752060000|2145555475|2145555475|0800|1700|0000|2359|5|7200| |DPUD||APT 222    |CONTACT: JAY / PARK BY THE YELLOW AWNING; RING DOORBELL TWICE||3||3|45|0|3||R3|32.951|96.8842| | | |1|",
			"STP2|DFW1000A|1330|10|8106568|20120823|485617|113000204|1|What's Cookin|1305 Ross Ave|Dallas|TX|752030000|2145551212|2145551212|0800|2100|0700|2300|5|0| |PPUD||    |CONTACT: IMA BAKER / PARK IN THE LOT NEXT TO THE CHEF HAT STATUE||4||2|24|0|2||R3|32.7836|96.8032| | | |1|",
			"STP2|DFW1000A|1415|12|8106557|20120823|485617|10030583|1|Irving Tx West Air|3201 W Airport Fwy|Dallas|TX|752340000|9722437586|9722437586|0800|1700|0000|2359|5|0| |DPUD||    |CONTACT: LPC  KELLY /||3||3|122|0|3||R3|32.8368|96.9865| | | |1|",
			"STP2|DFW1000A|1415|13|8106569|20120823|485617|113000204|1|1130 Irving Tx West Air|3201 W Airport Fwy|Dallas|TX|752030000|2145551212|2145551212|0800|1700|0000|2359|5|0| |DPUD||    |CONTACT: IMA BAKER / PARK IN THE LOT NEXT TO THE CHEF HAT STATUE||4||2|24|0|2||R3|32.8368|96.9865| | | |1|",
			"STP2|DFW1000A|1500|17|8110787|20120823|485617|072100800|0|Nora Lane|300 Sample Dr|Flower Mound|TX|750220000|9725551212|9725551212|1743|1200|0000|2359|5|0| |PPUD||    |CONTACT: NORA LANE /||2||2|10|0|2||R2|33.0349|97.0954| | | |1|",
			"STP2|DFW1000A|1600|18|8110788|20120823|485617|072100800|1|Half Shell's|2701 Cross Timbers Rd|Flower Mound|TX|750280000|9725551212|9725551212|0730|2100|0730|2100|5|0| |DPUD||    |CONTACT: NORA LANE /||2||2|10|0|2||R2|33.036|97.0705| | | |1|",
			"STP2|DFW1000A|1630|23|8106785|20120823|485617|8fe55.01.ffd274a|1|Dallas Tx Cpc|13940 N Stemmons Fwy|Dallas|TX|752340000|0000000000|0000000000|0500|1300|0000|2359|1|0| |F   || |||0||0|0|0|0|||32.9353|96.9025| | | |1|",
	};
	
	/**
	 * Indexed by cusDataType, so the row order must stay DEMO, TSC_DEMO, FXO_DEMO. Its elements
	 * are the same array objects as stopData0 to stopData2, which is why getStopData's rewrites
	 * show up in those fields.
	 */
	public String[][] stops = {stopData0, stopData1, stopData2};
	
	/**
	 * ITM2 rows with 16 fields each. The second field is a stop number from stopData0, and every
	 * stop number used here appears there. The third field numbers the items within that stop
	 * starting at 001.
	 */
	public String[] itemData0 = {
		"ITM2|423510|001|655538874|SWP HAND TOOLS| |1.00| |1.00|285.00|1.00|0.00|P||1.00|1|",
		"ITM2|423510|002|668139751|PLT STEEL FITTINGS| |1.00| |1.00|244.00|1.00|0.00|P||1.00|1|",
		
		"ITM2|423511|001|660843491|PLT FREIGHT TRAILER PARTS| |1.00| |1.00|338.00|1.00|0.00|P||1.00|1|",
		"ITM2|423511|002|665668307|PLT RUBBER GOODS| |1.00| |1.00|3210.00|1.00|0.00|P||1.00|1|",
		"ITM2|423511|003|644548562|PLT STC 1 CTN COPY MACHIN| |1.00| |1.00|66.00|1.00|0.00|P||1.00|1|",
		
		"ITM2|423512|001|654666239|PLTS STC 24 PCS KITS OR S| |1.00| |2.00|730.00|1.00|0.00|P||1.00|1|",
		"ITM2|423512|002|633499819|PLT AUTO PARTS I OR S| |1.00| |2.00|239.00|1.00|0.00|P||1.00|1|",
		"ITM2|423512|003|654666361|BXS KITS OR SETS,VISUAL T| |1.00| |10.00|310.00|1.00|0.00|P||1.00|1|",
		"ITM2|423512|004|658343371|PLT STC OILFIELD EQUIPMEN| |1.00| |2.00|1209.00|1.00|0.00|P||1.00|1|",
		
		"ITM2|423513|001|668139900|990^91362^P^Check Box^Y|Ref-0123456789|1.00| |5.00|5450.00|1.00|1.00|P|P|1.00|1|",
		"ITM2|423513|002|666166442|990^C91362^1^Heavy|Ref-abcdefg|1.00| |1.00|280.00|1.00|1.00|P|L|1.00|1|",
		
		"ITM2|423514|001|666885579|PCS HAND CARTS OR TRUCKS| |1.00| |10.00|200.00|1.00|0.00|P||1.00|1|",
		"ITM2|423514|002|666705223|PLTS TOOLS DRILLING NOI| |1.00| |2.00|2620.00|1.00|0.00|P||1.00|1|",
		"ITM2|423514|003|664344074|CRT FLANGES WELDNECK| |1.00| |1.00|1935.00|1.00|0.00|P||1.00|1|",
		
		"ITM2|423515|001|644652497|SWP STC 2 PCS PIPE FITTIN| |1.00| |1.00|414.00|1.00|0.00|P||1.00|1|",
		"ITM2|423515|002|668943467|PLT STEEL FITTINGS| |1.00| |1.00|1475.00|1.00|0.00|P||1.00|1|",
		"ITM2|423515|003|659564348|PLT WITH DRUM| |1.00| |1.00|1500.00|1.00|0.00|P||1.00|1|",
		
		"ITM2|423516|001|662444447|REFER TO DWC| |1.00| |1.00|1.00|1.00|0.00|P||1.00|1|",
		"ITM2|423516|002|1564490|NON STACKABLE/LIFT GATE @| |1.00| |3.00|2700.00|1.00|0.00|P||1.00|1|",
		
		"ITM2|424139|003|1565188|WIRE, PLAIN OR PAINTED, I| |1.00| |3.00|3256.00|1.00|0.00|P||1.00|1|",
	};
	
	/**
	 * Every stop number in the second field matches a stop in stopData1. Stops 188552 to 188556
	 * each have a single item.
	 */
	public String[] itemData1 = {
			"ITM2|188245|001|P060703133432-OP|1&#059; MARY| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			"ITM2|188246|001|P060703133432-OD|1&#059; MARY| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			
			"ITM2|188247|001|P060703133432-RP|1&#059; MARY| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			"ITM2|188248|001|P060703133432-RD|1&#059; MARY| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			
			"ITM2|188125|001|060628114158-OP|COL HARPER| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			"ITM2|188126|001|060628114158-OD|COL HARPER| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			
			"ITM2|188127|001|060628114158-RP|COL HARPER| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			"ITM2|188128|001|060628114158-RD|COL HARPER| |1.00| |0.00|0.00|0.00|1.00|P||1.00|1|",
			
			"ITM2|188552|001|RT3-HERN-000401|ANONYMOUS PASSENGER| |1.00| |0.00|0.00|0.00|0.10|P||1.00|1|",
			
			"ITM2|188553|001|RT3-HERN-000402|ANONYMOUS PASSENGER| |1.00| |0.00|0.00|0.00|0.00|P||1.00|1|",
			"ITM2|188554|001|RT3-HERN-000403|ANONYMOUS PASSENGER| |1.00| |0.00|0.00|0.00|0.00|P||1.00|1|",
			"ITM2|188555|001|RT3-HERN-000404|ANONYMOUS PASSENGER| |1.00| |0.00|0.00|0.00|0.00|P||1.00|1|",
			"ITM2|188556|001|RT3-HERN-000405|ANONYMOUS PASSENGER| |1.00| |0.00|0.00|0.00|0.00|P||1.00|1|",
	};
	
	/**
	 * These rows have 19 fields against 16 in the other two item sets, because they end with three
	 * extra fields holding the literal text null rather than empty fields.
	 */
	public String[] itemData2 = {
		"ITM2|8106556|001|1000008431|SP=YES,DIM =X62 X 35 X 2| |1|FXP100000843110000084316|0|25|0|0|P||1|1|null|null|null|",
		"ITM2|8106556|002|1000008449|SP=YES,DIM =X62 X 35 X 2| |1|FXP100000843110000084498|0|72|0|0|P||1|1|null|null|null|",
		"ITM2|8106556|003|1000008456|SP=YES,DIM =X62 X 35 X 2| |1|FXP100000843110000084563|0|25|0|0|P||1|1|null|null|null|",
		
		"ITM2|8106564|001|1000008282|SP=NO| |1|FXP100000828210000082820|0|5|0|0|P||1|1|null|null|null|",
		"ITM2|8106564|002|1000008290|SP=NO| |1|FXP100000828210000082903|0|35|0|0|P||1|1|null|null|null|",
		"ITM2|8106564|003|1000008308|SP=NO| |1|FXP100000828210000083083|0|5|0|0|P||1|1|null|null|null|",
		
		"ITM2|8106565|001|1000008282|SP=NO| |1|FXP100000828210000082820|0|5|0|0|P||1|1|null|null|null|",
		"ITM2|8106565|002|1000008290|SP=NO| |1|FXP100000828210000082903|0|35|0|0|P||1|1|null|null|null|",
		"ITM2|8106565|003|1000008308|SP=NO| |1|FXP100000828210000083083|0|5|0|0|P||1|1|null|null|null|",
		
		"ITM2|8106568|001|1000008506|SP=NO| |1|FXP100000849810000085064|0|12|0|0|P||1|1|null|null|null|",
		"ITM2|8106568|002|1000008522|SP=NO| |1|FXP100000849810000085221|0|12|0|0|P||1|1|null|null|null|",
		
		"ITM2|8106557|001|1000008431|SP=YES,DIM =X62 X 35 X 2| |1|FXP100000843110000084316|0|25|0|0|P||1|1|null|null|null|",
		"ITM2|8106557|002|1000008449|SP=YES,DIM =X62 X 35 X 2| |1|FXP100000843110000084498|0|72|0|0|P||1|1|null|null|null|",
		"ITM2|8106557|003|1000008456|SP=YES,DIM =X62 X 35 X 2| |1|FXP100000843110000084563|0|25|0|0|P||1|1|null|null|null|",
		
		"ITM2|8106569|001|1000008506|SP=NO| |1|FXP100000849810000085064|0|12|0|0|P||1|1|null|null|null|",
		"ITM2|8106569|002|1000008522|SP=NO| |1|FXP100000849810000085221|0|12|0|0|P||1|1|null|null|null|",
		
		"ITM2|8110787|001|1000008779|SP=NO| |1|FXP100000877910000087790|0|5|0|0|P||1|1|null|null|null|",
		"ITM2|8110787|002|1000008787|SP=NO| |1|FXP100000877910000087873|0|5|0|0|P||1|1|null|null|null|",
		
		"ITM2|8110788|001|1000008779|SP=NO| |1|FXP100000877910000087790|0|5|0|0|P||1|1|null|null|null|",
		"ITM2|8110788|002|1000008787|SP=NO| |1|FXP100000877910000087873|0|5|0|0|P||1|1|null|null|null|",
	};
	
	/**
	 * Indexed like stops. getItemData checks only the upper bound of this array's length before
	 * returning the inner array itself, not a copy.
	 */
	public String[][] items = {itemData0, itemData1, itemData2};
	
	public String[] rtcData0 = {
		"idx|1|B||Completed OK|",
		
		"idx|2|S|NH|Not Home|",
		"idx|3|S|RE|Refused - Partial|",
		"idx|4|S|BA|Bad Address|",
		"idx|5|S|RS|Reschedule|",
		"idx|6|S|R3|Reschedule - 3 men|",
		"idx|7|S|CN|Cancellation|",
		"idx|8|S|RA|Refused All|",
		"idx|9|S|DD|Delivery Damaged|",
		"idx|10|S|NF|Does Not Fit|",
		"idx|11|S|PD|Pullback Dmg|",
		"idx|12|S|PN|Pullback NoFit|",
		"idx|13|S|RT|Re-Attempt|",
		"idx|14|S|IE|ITEM EX|",
		
		"idx|2|I|NR|Not Ready|",
		"idx|3|I|RW|Refused - Wrong Merc|",
		"idx|4|I|RP|Refused - Partial|",
		"idx|5|I|DM|Damaged|",
		"idx|6|I|SL|Short Load|",
		"idx|7|I|IF|Item Does Not Fit|",
	};
	
	public String[] rtcData1 = {
			"idx|1|B||Completed OK|",
			
			"idx|2|I|IT|Item Problem|",
			"idx|2|S|NH|Not Home|",
			"idx|3|S|WA|Wrong Address|",
			"idx|4|S|CN|Cancelled|",
			"idx|5|S|RS|Reschedule|",
		};
	
	public String[] rtcData2 = {
			"idx|1|B||Completed OK|",
			
			"idx|9|I|PN|No Package|",
			
			"idx|2|S|BA|Bad Address/FAIL|",
			"idx|3|S|NO|Business Closed|",
			"idx|4|S|CR|Refused      S/R|",
			"idx|5|S|RD|RFSD-Damaged S/R|",
			"idx|6|S|NA|DO NOT USE - DSP|",
			"idx|7|S|NP|DO NOT USE - NP|",
			"idx|8|S|IE|ITEM EX|",
		};
	
	/**
	 * Indexed like stops and items. No bounds check is made before getRetCodeData reads it.
	 */
	public String[][] retCodes = {rtcData0, rtcData1, rtcData2};
	
	/**
	 * Despite the trailing 0, this holds one GRP1 packet per data set and is indexed by
	 * cusDataType like the arrays above. Inside a packet, the numbered message entries are
	 * separated by ^. The first packet's text is wrapped as ~CNM1 ... ~, while the other two have
	 * no closing ~.
	 */
	public String[] canMsgData0 = {
		"GRP1|1|~CNM1|DE58F973|1|In Service^2|Out of Service^3|Lunch Break^4|On break^5|Delay - Running Late^6|Contact customer^7|Broken down^8|Accident(will contact)^9|Delay - Warehouse^10|Fuel Stop^11|10-4~|",
		"GRP1|1|~CNM1|A0FF19BB|1|In Service^2|Out of Service^3|On break^4|Delay - Running Late^5|Contact customer^6|Broken down^7|Accident(will contact)^8|Fuel Stop^9|10-4|",
		"GRP1|1|~CNM1|E9EEBC3B|1|Security Delay^2|Package/Person Delay^3|Bad Address - Completed^4|Call Customer - ASAP^5|Breakown - will contact^6|Accident - will contact|",
	};
	
	/**
	 * Re-dates every stop row of the selected set to today and returns that same array. The rows
	 * are rewritten in place, so repeated calls simply restamp the date.
	 */
	public String[] getStopData() {
		String[] rows = stops[cusDataType];
		Date today = new Date();
		
		// Uses the deprecated Date getters in the default time zone. getYear counts years from
		// 1900 and getMonth is zero-based, hence the +1900 and +1; %04d and %02d pad to an
		// eight-digit yyyyMMdd string.
		String todayStr = String.format("%04d%02d%02d", today.getYear() + 1900, today.getMonth() + 1, today.getDate());
		
		int rLen = rows.length;
		for (int i = 0; i < rLen; i++) {
			// The index-5 assignment below needs at least six columns, which every stop row in the
			// three sets has.
			String[] tmpCols = M4Util.splitString(rows[i], "|");
			// stamp each stop with today's date
			tmpCols[5] = todayStr;
			
			int cLen = tmpCols.length;
			
			// Rejoining appends | after every column, including the last, so the rebuilt row ends
			// with a pipe like the literal rows do.
			StringBuffer tmp = new StringBuffer();
			for (int j = 0; j < cLen; j++) {
				tmp.append(tmpCols[j] + "|");
			}
			
			// Writes back into stops[cusDataType], the same array as stopData0, stopData1 or
			// stopData2, so the instance field now holds the dated rows.
			rows[i] = tmp.toString();
		}
		return rows;
	}
	
	public String[] getItemData() {
		// Only the upper bound is tested: 3 or more gives null, while a negative index still
		// throws.
		if (cusDataType < items.length) {
			return items[cusDataType];
		}
		return null;
	}
	
	public String[] getRetCodeData() {
		// Returns the shared inner array without copying or bounds checking.
		return retCodes[cusDataType];
	}
	
	public String getCanMessageData() {
		// Picks one packet string, not an array. The index range is 0..2, the same as for the
		// other getters.
		return canMsgData0[cusDataType];
	}
	
	/**
	 * Builds five message rows timed relative to now. It does not depend on cusDataType, so every
	 * data set gets the same messages.
	 */
	public String[] getMessages() {
		Date now = new Date();
		long currentTime = now.getTime();
		
		String[] msgData = new String[5];
		for (int i = 1; i <= 5; i++) {
			// The time is now plus i minutes in epoch milliseconds. For i = 3 that is now +
			// 180000, and the last field of the row is that plus 1800000, giving now + 1980000.
			long time = currentTime + (i * 60 * 1000L);
			String row = "msg|" + i + "|" + time + "|Company AAA|Delayed|Delayed abcdefghijklmnopqrstuvwxyz1234567890|" + (time + (30 * 60 * 1000L)) + "|";
			// The loop counts from 1 so the row number in the text starts at 1, while the array
			// slot is i - 1, filling indexes 0 to 4.
			msgData[i -1] = row;
		}
		
		return msgData;
	}
	
	/**
	 * Stores the set index without validation. Every getter relies on it being 0, 1 or 2.
	 */
	public DbTestData(int cusData) {
		this.cusDataType = cusData;
	}
	
	/**
	 * Loads the selected set in a fixed order: stops, items, return codes, the canned-message
	 * packet, messages, the static route names and profile values, then forms and fields. One
	 * DbTestData instance supplies all the row data.
	 */
	public static void initDemo(int cusData) {
		DbTestData tmp = new DbTestData(cusData);
		
		// getStopData stamps today's date into the rows before they are passed to populate.
		String[] stopData = tmp.getStopData();
		StopManager stopMgr = new StopManager();
		stopMgr.populate(stopData);
		
		String[] itemData = tmp.getItemData();
		ItemManager itemMgr = new ItemManager();
		// Items are cleared first and then added one row at a time through replace, instead of a
		// single populate call as used for stops.
		itemMgr.empty();
		
		for (String data : itemData) {
			itemMgr.replace(data);
		}
		
		String[] rtcData = tmp.getRetCodeData();
		RetCodeManager rtcMgr = new RetCodeManager();
		rtcMgr.populate(rtcData);
		
		String cmData = tmp.getCanMessageData();
		MobilReceive rec = new MobilReceive();
		// The canned-message packet goes through the same processPacket entry point as received
		// data, with an empty first argument, rather than through a store class.
		rec.processPacket("", cmData);
		
		String[] msgData = tmp.getMessages();
		MessageManager msgMgr = new MessageManager();
		// Messages are emptied before populate. Stops and return codes get no empty call here.
		msgMgr.empty();
		msgMgr.populate(msgData);
		
		String[] routeData = {"Demo-Route1", "Demo-Route2"};
		// RouteNames is a static field, so this assignment replaces the route list for all M4Stop
		// users in the process.
		M4Stop.RouteNames = routeData;
		// The CRT value matches the first entry of routeData, Demo-Route1.
		M4Profile.setData("CRT", "Demo-Route1", false);
		M4Profile.setData("MFDD", "0", false);
		
		// DFM1 form rows. The second field is a form id (52, 53, 54, 103), and each of these ids
		// also appears in the second field of rows in fieldData.
		String[] formData = {
			"DFM1|52|1|Customer Survey|B|",
			"DFM1|53|1|Vehicle Check|R|",
			"DFM1|54|1|Product Survey|S|",
			"DFM1|103|1|Break|X|",
		};
		
		// Field rows for the forms above. The third field numbers the fields within a form
		// starting at 1; form 53, for example, has fields 1 to 4. Rows of kind C end with their
		// choices separated by ^, such as Lunch^Personal^Idle, while other kinds leave that last
		// field empty.
		String[] fieldData = {
			"DFM1|52|1|Name|T|A|16|Y|0|||",
			"DFM1|52|2|PHONE|T|F|10|Y|0|||",
			"DFM1|52|3|e-MAIL|T|M|20|Y|0|||",
			"DFM1|52|4|Comments|T|F|10|Y|0|||",
			"DFM1|52|5|Overall Rating|C|A|3|Y|0|10|1^2^3^4^5^6^7^8^9^10|",
			"DFM1|52|6|DATE|B|Y|16|Y|0|||",
			"DFM1|53|1|VECHICLE|T|A|16|Y|0|||",
			"DFM1|53|2|LICENSE|T|R|16|Y|0|||",
			"DFM1|53|3|Mileage|T|N|5|Y|0|||",
			"DFM1|53|4|Tank Usage|C|A|3|Y|0|10|Full^3-Quarter^half^QUARTER^EMPTY|",
			"DFM1|54|1|Product|T|A|16|Y|0|||",
			"DFM1|54|2|MODEL|T|R|16|Y|0|||",
			"DFM1|54|3|QUANTITY|T|N|4|Y|0|||",
			"DFM1|54|4|ITEMS IN UNIT OR OCC?|C|A|3|Y|0|UNIT|UNIT^OCC|",
			"DFM1|54|5|VISUAL INSPECTION?|C|A|3|Y|0|NONE|YES^NO^NONE^MINOR|",
			"DFM1|103|1|Break Type|C|AN|16|Y|0|Yes|Lunch^Personal^Idle|",
			"DFM1|103|2|Duration|C|AN|16|Y|0|Yes|30 Mins^1-Hour^2-Hour^3-Hour^4-Hour|",
			"DFM1|103|3|From|B|N|12|Y|0|||",
		};
		
		FormManager formMgr = new FormManager();
		FieldManager fieldMgr = new FieldManager();
		// Both form and field stores are emptied before either is populated, so the field rows are
		// loaded after their forms in the same pass.
		formMgr.empty();
		fieldMgr.empty();
		
		formMgr.populate(formData);
		fieldMgr.populate(fieldData);
	}
}
