/*
 * Static helpers that read and update a stop and its linked tickets: splitting fixed-length scan
 * strings into fields, deciding which captures a stop requires (signature, picture, door tag,
 * labels), spreading wait times across tickets, choosing the door-tag center, locating the next
 * stop, and deriving stop status from item scans. Almost every ticket walk uses one convention:
 * index 0 is the parent M4Stop, index x > 0 is stops.get(x - 1), and numTickets is the bound.
 * Several methods call VStop.initCurStop() when VStop.curStop or its stop is null, so they all act
 * on that one shared current stop. Most static methods are synchronized on the class; the
 * service-stopping helpers and orderStopsByNumOfItems are not. stopWaitTimeService writes
 * "WaitTime" and then calls setWaitTimePerStop to fill "PerStopWtTime".
 */
package com.zallevio.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4ItemID;
import com.zallevio.model.M4RelayCenter;
import com.zallevio.model.M4RetCode;
import com.zallevio.model.M4Stop;
import com.zallevio.models.FXOExtraDataModel;
import com.zallevio.services.CustomerWaitService;
import com.zallevio.services.TimerService;
import com.zallevio.ui.R;
import com.zallevio.util.M4Util;
import com.zallevio.utils.Constants;
import com.zallevio.view.VStop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;

public class FlashDefsManager {
    public static final int Logo = R.drawable.img_fedexorange_med;

    /**
     * Fixed at class load to the number of entries in Constants.PackageInfos.
     */
    public static final int MAX_PKGTYPES = Constants.PackageInfos.length;

    /**
     * Weights for get11DigitCheckDigit, where digit i is multiplied by entry i; the 11 entries
     * match the 11-digit input that method requires.
     */
    private static final List<Integer> mod11WgtDigits = Arrays.asList(3, 1, 7, 3, 1, 7, 3, 1, 7, 3, 1);

    public FlashDefsManager() {
    }

    /**
     * The layout is chosen only by the exact length of data, tested in the order SDC, PUD, SOA,
     * ALL, then 15, so the first match wins. Null or any other length returns null. For a
     * 15-character input "ABC123456789012" the result is {"ABC", "123456789012"}.
     */
    public synchronized static String[] getDefs(String data)
    {
        String[] newData = null;
        if (data != null && data.length() == Constants.MAX_SDC_LEN)
        {
            // The fourth field takes everything from index 27 to the end, so this layout keeps
            // trailing characters that the SOA and ALL layouts drop.
            newData = new String[] {
                    data.substring(0, 3),// ServiceType
                    data.substring(3, 15),// TrackAir#
                    data.substring(15, 27),// TrackNonAir#
                    data.substring(27), // Exception Code
            };
        }
        else if (data != null && data.length() == Constants.MAX_PUD_LEN)
        {
            // The PUD layout uses 10-character tracking fields (indices 3-13 and 13-23) rather
            // than the 12-character fields of the other layouts; anything past index 23 is
            // dropped.
            newData = new String[]
                    {
                            data.substring(0, 3), // Service Type
                            data.substring(3, 13), // TrackAir#
                            data.substring(13, 23), //	TrackNonAir#
                    };
        }
        else if (data != null && data.length() == Constants.MAX_SOA_LEN)
        {
            newData = new String[] {
                    data.substring(0, 3), //ServiceType
                    data.substring(3, 15), //TrackAir#
                    data.substring(15, 27), // TrackNonAir#
            };
        }
        else if (data != null && data.length() == Constants.MAX_ALL_LEN)
        {
            newData = new String[]{
                    data.substring(0, 3), // ServiceType
                    data.substring(3, 15), // TrackAir#
                    data.substring(15, 27), // TrackNonAir#
            };
        }
        else if (data != null && data.length() == 15)
        {
            // A 3-character service type followed by a 12-character item id, with no second
            // tracking number.
            newData = new String[]
                    {
                            data.substring(0, 3),// ServiceType
                            data.substring(3, 15),// ItemID
                    };
        }
        return newData;
    }

    public synchronized static int getCurStopStatus(VStop stop){
        // -2 when there is no stop to read a status from
        int stopStatus = -2;

        // Starts from the parent's status and checks whether every ticket agrees with it.
        if (stop != null && stop.stop != null) {
            stopStatus = stop.stop.getStatus();

            if (stop.stop.stops != null) {
                // The bound numTickets - 1 covers stops.get(0) through stops.get(numTickets - 2),
                // which are the tickets after the parent. With numTickets 1 nothing is compared
                // and the parent's status is returned.
                for (int i = 0; i < (stop.stop.numTickets - 1); i++) {
                    // Once any ticket differs, the result becomes RCT_ICODE_IE and stays IE. For
                    // example, parent 5 with tickets 5 and 7 gives IE.
                    if (stop.stop.stops.get(i).getStatus() != stopStatus)
                        stopStatus = M4RetCode.RCT_ICODE_IE;
                }
            }
        }
        return stopStatus;
    }

    // Decide whether user can do 'Scan Package' action or not.
    public synchronized static void updateScanPackageActionState(VStop stop){
        // Only stop is null-checked; stop.stop must also be non-null or the next line throws.
        if(stop != null) {
            int numTickets = stop.stop.numTickets;
            int tkt = 0;
            boolean scanned = true;
            // Tickets are walked in order. The walk ends at the first ticket with a positive
            // status, or at the first item that is neither scanned nor given a status.
            while (scanned && tkt < numTickets) { // Once we get an un-scanned item, we can wind up.
                M4Stop m4Stop = stop.stop;
                if (tkt > 0)
                    m4Stop = m4Stop.stops.get(tkt - 1);

                int status = m4Stop.getStatus();
                // A ticket that already has a positive status ends the walk without changing
                // scanned. If the parent's items are all scanned and ticket 1 has status 3, the
                // action is enabled and later tickets are never checked.
                if (status > 0)
                    break;

                if (m4Stop.getItems() != null) {
                    int items = m4Stop.getItems().size();
                    for (int x = 0; x < items; x++) {
                        M4Item item = m4Stop.getItems().get(x);
                        // An item with a positive status counts as handled even though it was
                        // never scanned.
                        if (!item.isScanned() && item.getStatus() <= 0) {
                            scanned = false;
                            break;
                        }
                    }
                }
                tkt++;
            }
            // So, if there aren't any un-scanned items, enable this option (action 38 is 'Scan Package').
            stop.setActionState(38, scanned ? 1 : 0);
        }
    }

    /**
     * The base answer comes from the "SigRequired" extra data. Only istoptype 1 is adjusted
     * further: CR or RD forces a signature, and then BA, TE, BC, RU, DNA or an HLD order clears
     * it. The clearing test runs second, so it wins.
     */
    public synchronized static boolean signatureRequired(M4Stop stop){
        boolean required = false;

        if(stop !=  null) {
            required = isSigRequired(stop);

            if(stop.istoptype == 1){
                if(!required && (stop.getStatus() == M4RetCode.RCT_ICODE_CR || stop.getStatus() == M4RetCode.RCT_ICODE_RD))
                    required = true;

                if(required && (stop.getStatus() == M4RetCode.RCT_ICODE_BA || stop.getStatus() == M4RetCode.RCT_ICODE_TE || stop.getStatus() == M4RetCode.RCT_ICODE_BC
                        || stop.getStatus() == M4RetCode.RCT_ICODE_RU || stop.getStatus() == M4RetCode.RCT_ICODE_DNA
                        || stop.isHLDOrder()))
                    required = false;
            }
        }

        return required;
    }

    /**
     * The initial true is always overwritten. The result is true only for an istoptype 1 stop with
     * status OK whose "FLASHSigService" is "SR" or "NSR" (case-insensitive). A null stop gives
     * false.
     */
    public synchronized static boolean pictureRequired(M4Stop stop){
        boolean required = true;

        if(stop !=  null && stop.istoptype == 1 && stop.getStatus() == M4RetCode.RCT_ICODE_OK) {
            String sigService = stop.getExtraData("FLASHSigService", false);
            required = (sigService != null && (sigService.equalsIgnoreCase("SR") || sigService.equalsIgnoreCase("NSR")));
        }
        else required = false;

        return required;
    }

    /**
     * A null stop requires a contact time. Otherwise it is required unless the status is one of
     * BC, BA, RU, DNA or TE.
     */
    public synchronized static boolean customerContactTimeRequired(M4Stop stop){
        boolean required = true;

        if(stop !=  null)
            required = stop.getStatus() != M4RetCode.RCT_ICODE_BC && stop.getStatus() != M4RetCode.RCT_ICODE_BA &&
                    stop.getStatus() != M4RetCode.RCT_ICODE_RU && stop.getStatus() != M4RetCode.RCT_ICODE_DNA &&
                    stop.getStatus() != M4RetCode.RCT_ICODE_TE;

        return required;
    }

    /**
     * Only the exact string "3" counts. A missing stopExtraData, a missing key or any other value
     * gives false.
     */
    private synchronized static boolean isSigRequired(M4Stop stop){
        boolean required = false;

        if(stop != null && stop.stopExtraData != null) {
            String str = stop.stopExtraData.getData("SigRequired");
            if(str != null && str.length() > 0)
                if(str.equals("3"))
                    required = true;
        }

        return required;
    }

    /**
     * Returns the "SigService" value, with a blank or whitespace-only value treated as absent.
     * When none is set, a non-center istoptype 1 stop on a static run falls back to "ISR".
     * Otherwise the result is null.
     */
    public synchronized static String getSignatureService(M4Stop stop){
        String sigService = null;

        if(stop != null) {

            String sig;

            if (stop.stopExtraData != null) {
                sig = stop.stopExtraData.getData("SigService");

                if (sig != null) {
                    if (sig.trim().length() == 0)
                        sig = null;
                }

                sigService = sig;
            }

            // The fallback still applies when stopExtraData is null, because sigService is then
            // still null.
            if (sigService == null && !isCenter(stop) && stop.istoptype == 1 && stop.isStaticRun())
                sigService = "ISR";
        }

        return sigService;
    }

    public synchronized static ArrayList<M4RelayCenter> getRelayCenters(){
        ArrayList<M4RelayCenter> returnVals;

        // Ensures the shared current stop exists, since its market id and door-tag data drive the
        // lookup.
        if(VStop.curStop == null || VStop.curStop.stop == null) VStop.initCurStop();
        VStop stop = VStop.curStop;
        returnVals = M4RelayCenter.get(stop.stop.getMarketID(), stop.stop);
        String[] doorTagAddrPhone = getDoorTagAddrPhone(stop.stop);
        // Move the door tag's center to the front of the list
        if(returnVals != null && returnVals.size() > 0)
            if (!doorTagAddrPhone[0].equals(returnVals.get(0).getStringData(2)))
                for (int i = 0; i < returnVals.size(); i++) {
                    if (returnVals.get(i).getStringData(2).equals(doorTagAddrPhone[0])) {
                        M4RelayCenter myCenter = returnVals.get(i);
                        // The center is removed and reinserted at index 0, so the others keep
                        // their relative order: [A, B, C] with door tag C becomes [C, A, B]. The
                        // break prevents further iteration over the shifted list.
                        returnVals.remove(i);
                        returnVals.add(0, myCenter);
                        break;
                    }
                }

        return returnVals;
    }

    /**
     * "WaitEnd" and "WaitStart" are parsed as whole minutes, and their difference is split evenly
     * across tickets with integer division. For example, start 600, end 725 and 2 tickets give 62,
     * written as "01:02".
     */
    public synchronized static void updateWaitTimePerStop(){
        if(VStop.curStop == null || VStop.curStop.stop == null) VStop.initCurStop();
        M4Stop stop = VStop.curStop.stop;

        int numTickets = stop.numTickets;
        int perStopWtTimeInMin = 0;

        try{
            String wtEnd = stop.getExtraData("WaitEnd", false);
            String wtStart = stop.getExtraData("WaitStart", false);

            // A missing key makes Integer.valueOf throw NumberFormatException, and numTickets 0
            // makes the division throw. The empty catch then leaves 0, which is written as
            // "00:00".
            int endmins = Integer.valueOf(wtEnd);
            int startmins = Integer.valueOf(wtStart);
            perStopWtTimeInMin = (endmins - startmins) / numTickets;
        }
        catch (Exception e){}

        for (int x = 0; x < numTickets; x++) {
            M4Stop m4Stop = VStop.curStop.stop;
            if (x != 0)
                m4Stop = m4Stop.stops.get(x - 1);

            m4Stop.putExtraData("PerStopWtTime", String.format("%02d:%02d", perStopWtTimeInMin / 60, perStopWtTimeInMin % 60));
        }
    }

    /**
     * Converts "HH:mm" to minutes and divides by the ticket count. For example, "01:30" with 3
     * tickets gives 90 / 3 = 30, written as "00:30". Null input, input without a colon, or a
     * non-numeric part leaves 0 ("00:00"). With extra colons, only the first two parts are used.
     */
    public synchronized static void setWaitTimePerStop(VStop vStop, String wtInHHmm){
        int numTickets = vStop.stop.numTickets;
        int perStopWtTimeInMin = 0;

        try {
            if (wtInHHmm != null && wtInHHmm.contains(":")) {
                int min = (Integer.valueOf(wtInHHmm.split(":")[0]) * 60) + Integer.valueOf(wtInHHmm.split(":")[1]);
                perStopWtTimeInMin = min / numTickets;
            }
        }
        catch(Exception e){}

        for (int x = 0; x < numTickets; x++) {
            M4Stop m4Stop = vStop.stop;
            if (x != 0)
                m4Stop = m4Stop.stops.get(x - 1);

            m4Stop.putExtraData("PerStopWtTime", String.format("%02d:%02d", perStopWtTimeInMin / 60, perStopWtTimeInMin % 60));
        }
    }

    /**
     * Writes the same key and value to the parent and to every ticket.
     */
    public synchronized static void setWaitStartEndTimesPerStop(VStop vStop, String key, String time){
        int numTickets = vStop.stop.numTickets;

        for (int x = 0; x < numTickets; x++) {
            M4Stop m4Stop = vStop.stop;
            if (x != 0)
                m4Stop = m4Stop.stops.get(x - 1);
            m4Stop.putExtraData(key, time);
        }
    }

    /**
     * Returns {center id, address + "\n" + city/state/zip, phone}. When there is no stop or no
     * extra data, it returns three empty strings. Values are read from the raw data map.
     */
    public synchronized static String[] getDoorTagAddrPhone(M4Stop stop){
        String[] retVal = new String[]{"", "", ""};
        // The 24 hour center is only used once the arrival is past its cutoff time
        boolean useClosestCenter = true;
        if(stop != null && stop.stopExtraData != null){

            String cutOffTime = stop.stopExtraData.data.get("FLASHClosest24HrCenterCutoffHHMM");
            if(cutOffTime != null){
                // The cutoff may be written "HH:MM" or "HHMM"; only a 4-digit result is used. Four
                // non-numeric characters make Integer.valueOf throw, and nothing here catches it.
                cutOffTime = cutOffTime.replace(":", "");
                if(cutOffTime != null && cutOffTime.length() == 4){
                    // The cutoff is applied to the current date, using the current seconds and the
                    // default time zone. For example, a cutoff of "17:30" and an arrival today at
                    // 18:05 selects the 24-hour center. An arrival on another day is compared
                    // against today's cutoff.
                    Date dateTime = new Date();
                    dateTime.setHours(Integer.valueOf(cutOffTime.substring(0, 2)));
                    dateTime.setMinutes(Integer.valueOf(cutOffTime.substring(2, 4)));

                    Date arrivalTime = new Date(stop.tArrive);

                    if(dateTime.before(arrivalTime))
                        useClosestCenter = false;
                }
            }

            String centerId = null;
            String centerAddr = null;
            String centerCityStZip = null;
            String centerPhone = null;

            if(useClosestCenter){
                centerId = stop.stopExtraData.data.get("FLASHClosestCenterNumber");
                centerAddr = stop.stopExtraData.data.get("FLASHClosestCenterAddress");
                centerCityStZip = stop.stopExtraData.data.get("FLASHClosestCenterCityStateZip");
                centerPhone = stop.stopExtraData.data.get("FLASHClosestCenterPhone");
            }
            else{
                centerId = stop.stopExtraData.data.get("FLASHClosest24HrCenterNumber");
                centerAddr = stop.stopExtraData.data.get("FLASHClosest24HrCenterAddress");
                centerCityStZip = stop.stopExtraData.data.get("FLASHClosest24HrCenterCityStateZip");
                centerPhone = stop.stopExtraData.data.get("FLASHClosest24HrCenterPhone");
            }

            // Missing parts become empty strings, so a stop with no address still yields "\n" as
            // the middle entry.
            if(centerAddr == null) centerAddr = "";
            if(centerCityStZip == null) centerCityStZip = "";
            if(centerPhone == null) centerPhone = "";

            retVal[0] = centerId == null ? "" : centerId;
            retVal[1] = centerAddr + "\n" + centerCityStZip;
            retVal[2] = centerPhone;
        }

        return retVal;
    }

    public synchronized static boolean isCenter(M4Stop stop){
        boolean isCenter = false;
        if(stop != null){
            // A stop is a center only when string field 8 is exactly "1". A null stop is not a
            // center.
            String centerCd = stop.getStringData(8);
            isCenter = centerCd.equals("1");
        }

        return isCenter;
    }

    public synchronized static boolean requirePrintLabels(VStop vStop){
        boolean required = false;
        // Labels are only considered for pickups. They are required when the stop's own flag says
        // so or when either edited address line is filled in. vStop and its stop must be non-null.
        if(vStop.stop.isPickup()){
            required = vStop.stop.requirePrintLabels();
            if(!required)
                required = hasAddressChanged(vStop.stop);
        }

        return required;
    }

    private synchronized static boolean hasAddressChanged(M4Stop stop){
        boolean hasChanged = false;
        // Either edited address line that is non-blank after trimming counts as a change. The
        // second lookup passes true to getExtraData where the first passes false.
        String addr1 = stop.getExtraData("EditedAddr1", false);
        if(addr1 != null && addr1.trim().length() > 0)
            hasChanged = true;

        if(!hasChanged){
            addr1 = stop.getExtraData("EditedAddr2", true);
            if(addr1 != null && addr1.trim().length() > 0)
                hasChanged = true;
        }

        return hasChanged;
    }
    /**
     * Verifies a number using the Luhn algorithm.	Assumes	that you are
     * passing in a String that is all numeric.
     *
     * @param number A numeric string composed exclusively of digits in the range 0-9.
     * @return		 Whether or not the final digit of the <code>number</code>
     * 				 passes the Luhn checksum test.
     */
    private synchronized boolean isLuhnCheck(String number) {

        // get digits in reverse order
        int[][] sumTable = {{0,1,2,3,4,5,6,7,8,9},{0,2,4,6,8,1,3,5,7,9}};
        // Row 1 of sumTable holds the doubled digit with its digits summed (7 gives 14, which
        // gives 5). It is applied to every second digit, starting with the second from the right.
        // For "18": 8 + 2 = 10, so the check passes. A non-digit makes Character.digit return -1,
        // and the table lookup throws.
        int sum = 0;
        int odd = 0;
        for (int x = number.length()-1; x >= 0; x--) {
            char c = number.charAt(x);
            int n = Character.digit(c, 10);
            sum += sumTable[odd++ & 0x1][n];
        }
        return (sum % 10 == 0);
    }

    /**
     * Only the length is checked: 10 or 12 characters is valid, and null is invalid.
     */
    public synchronized boolean isValidKeyin(String input){
        boolean isValid = false;
        int length = 0;

        if(input != null)
            length = input.length();

        if(length == 10 || length == 12)
            isValid = true;

        return isValid;
    }

    /**
     * Validates that the consignee id entered by the user has the length expected for the service type.
     * @param servicetype the service type of the stop
     * @param code the consignee id
     * @return whether the id has the expected length
     */
    public synchronized boolean isValid(String servicetype ,String code){

        boolean valid = false;
        // Service types FXF, FXO and FXA need 12 characters, and every other type needs
        // MAX_PUD_TRACKING_LEN. Only the length is checked, and a null argument gives false.
        int length = Constants.MAX_PUD_TRACKING_LEN;
        if (code !=null && servicetype !=null){
            if(servicetype.equals("FXF") || servicetype.equals("FXO") || servicetype.equals("FXA")){
                length = 12;
            }
            if (code.length() == length) {
                valid = true;
            }
        }
        return valid;
    }

    public synchronized static boolean isOKAddPackage(M4Stop stop){
        return stop!= null && stop.isPickup() && !stop.isRelay() && !stop.isHazmat();
    }

    /**
     * stop must be non-null. Route-work stops get the route-work limit; all other stops get the
     * PUD limit.
     */
    public synchronized static int getMaxPkgCount(M4Stop stop){
        int maxPkgCount = Constants.MAX_PUD_PKGCOUNT;
        if(stop.isRouteWork())
            maxPkgCount = Constants.MAX_RW_PKGCOUNT;

        return maxPkgCount;
    }

    public synchronized static boolean isOKRedo(M4Stop stop){
        // The global redo flag is checked first, and a stop that has already done a redo is
        // refused.
        return M4Flag.showRedo() && stop!= null && stop.isDelivery() && !stop.hasDoneRedo();
    }

    public synchronized static String getNextPkgTrk(){
        return M4ItemID.getItemId();
    }

    /**
     * vStop and its stop must be non-null. A stop for which isSDRTS() is true never needs a door
     * tag. Otherwise one is needed only for BC or RU status with an OrderType containing "PR",
     * "S2" or "EC" as a substring, and only for the original pickup/delivery record.
     */
    public synchronized static boolean requireDoorTag(int status, VStop vStop){
        M4Stop stop = vStop.stop;
        boolean opt = false;
        String orderType = stop.getExtraData("OrderType", false);

        if(stop.isSDRTS())
            return opt;

        if(status == M4RetCode.RCT_ICODE_BC || status == M4RetCode.RCT_ICODE_RU){
            if(orderType != null && (orderType.contains("PR") || orderType.contains("S2") || orderType.contains("EC"))){
                if(VStop.isOriginalPD(stop.ticket, stop.serialno))
                    opt = true;
            }
        }

        return opt;
    }

    /**
     * Appends the mod-11 check digit to an 11-character number, giving 12 characters. Any other
     * length returns null, and a null number throws.
     */
    private synchronized String appendCheckDigit(String number) {
        String newTrkNum = null;
        if(number.length() == 11) {
            char checkChar = get11DigitCheckDigit(number);
            StringBuffer temp = new StringBuffer();
            temp.append(number);
            temp.append(checkChar);
            newTrkNum = new String(temp);
        }
        return newTrkNum;
    }

    /**
     * Each digit is multiplied by its weight, the sum is taken modulo 11, and a remainder of 10
     * becomes 0, so the result is always '0'-'9'. For "12345678901" the sum is 178 and 178 % 11 =
     * 2, giving '2'.
     */
    private synchronized char get11DigitCheckDigit(String trkNum) {
        int sum = 0;
        int checkDigit = 0;

        if(trkNum.length()!= 11) {
            throw new NumberFormatException("Tracking number size is not 11");
        }

        for(int position = 0; position < trkNum.length(); position++) {
            int mult = 0;
            int num = 0;
            try {
                String str = trkNum.substring(position, position + 1);
                num = Integer.valueOf(str);
                mult = mod11WgtDigits.get(position);
            }catch(Exception e){}
            sum += num*mult;
        }
        checkDigit = sum % 11;
        if( 10 == checkDigit)
            checkDigit = 0;
        return String.valueOf(checkDigit).charAt(0);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        // Matches the fully qualified class name against each running service's component class
        // name.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    public static void stopWaitTimers(Context context){
        // Both timers are stopped; each stop is skipped if its service is not running.
        stopCustomerWaitService(context);
        stopWaitTimeService(context);
    }

    public static void stopWaitTimers(Context context, String waitTime, boolean completeWtStatus){
        stopCustomerWaitService(context);
        stopWaitTimeService(context, waitTime, completeWtStatus);
    }

    public static void stopWaitTimeService(Context context, String wtInHHmm, boolean completeWtStatus){
        // "DisableWtTimeButton" is set even when the timer service is not running. The remaining
        // updates happen only while it runs.
        if(VStop.curStop == null || VStop.curStop.stop == null) VStop.initCurStop();
        VStop.curStop.stop.putExtraData("DisableWtTimeButton", "Y");
        if(FlashDefsManager.isMyServiceRunning(TimerService.class, context)) {

            if(completeWtStatus)
                VStop.curStop.completeAction(68);
            VStop.curStop.stop.putExtraData("WaitTime", wtInHHmm);
            int numTickets = VStop.curStop.stop.numTickets;

            // Index 0 is the parent again, so the parent's "WaitTime" is written a second time
            // along with each ticket's.
            for (int x = 0; x < numTickets; x++) {
                M4Stop m4Stop = VStop.curStop.stop;
                if (x != 0)
                    m4Stop = m4Stop.stops.get(x - 1);
                m4Stop.putExtraData("WaitTime", wtInHHmm);
            }
            // The service is stopped before the per-ticket split. The split runs
            // setWaitTimePerStop on the same "HH:mm" value, so each ticket also gets
            // "PerStopWtTime".
            context.stopService(new Intent(context, TimerService.class));
            setWaitTimePerStop(VStop.curStop, wtInHHmm);
        }
    }

    /**
     * Unlike the overload above, this one writes no extra data; it only stops the service if it is
     * running.
     */
    public static void stopWaitTimeService(Context context){
        if(FlashDefsManager.isMyServiceRunning(TimerService.class, context))
            context.stopService(new Intent(context, TimerService.class));
    }

    public static void stopCustomerWaitService(Context context){
        if(FlashDefsManager.isMyServiceRunning(CustomerWaitService.class, context))
            context.stopService(new Intent(context, CustomerWaitService.class));
    }

    /**
     * Collects the parent and its tickets, filling each one's "DeliveryCustName" from field 3 of
     * its "TOSTOP" data. It returns them sorted by item count. A null stop makes stop.numTickets
     * throw, and the outer catch then returns null.
     */
    public static Vector<M4Stop> orderStopsByNumOfItems(M4Stop stop)
    {
        Vector<M4Stop> vStops = null;
        try {
            vStops = stop != null? new Vector<>() : null;
            int count = stop.numTickets;

            String TOSTOP = null;

            try {
                // Appending "\n\n" means TOSTOP is never null here. A missing value becomes
                // "null\n\n" (6 characters) and fails the length test, so only values longer than
                // 8 characters are parsed.
                TOSTOP = stop.getExtraData("TOSTOP", false) + "\n" + "\n";
                if (TOSTOP != null && TOSTOP.length() > 10) {
                    FXOExtraDataModel fxoData = new FXOExtraDataModel(TOSTOP);
                    stop.putExtraData("DeliveryCustName", (M4Util.changeStringCase(fxoData.data[3])).trim());
                }
            } catch (Exception e) {
                // Do nothing
            }
            vStops.add(stop);
            for (int s = 1; s < count; s++) {

                try {
                    TOSTOP = stop.stops.get(s - 1).getExtraData("TOSTOP", false) + "\n" + "\n";
                    if (TOSTOP != null && TOSTOP.length() > 10) {
                        FXOExtraDataModel fxoData = new FXOExtraDataModel(TOSTOP);
                        stop.stops.get(s - 1).putExtraData("DeliveryCustName", (M4Util.changeStringCase(fxoData.data[3])).trim());
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                vStops.add(stop.stops.get(s - 1));
            }

            // Sort vStops in descending order by the number of Items
            try{
                Collections.sort(vStops, new Comparator<M4Stop>() {
                    public int compare(M4Stop o1, M4Stop o2) {
                        // A stop without items makes this comparator throw; the empty catch
                        // swallows it and the method carries on.
                        return o2.getItems().size() - o1.getItems().size();
                    }
                });
            }catch (Exception e){}

            boolean isSameSize = true;
            try{
                // Every stop is compared with every other stop from index 1 on, so isSameSize ends
                // true only when all item counts are equal. Counts 4, 4, 4 give true, 5, 4 give
                // false, and a single stop gives true.
                for ( int i = 0; i < vStops.size() - 1; i++) {
                    for ( int j = 1; j < vStops.size(); ) {
                        if ( vStops.get(i).getItems().size() == vStops.get(j).getItems().size() )  {
                            j++;
                        } else {
                            isSameSize = false;
                            break;
                        }
                    }
                }
            }catch(Exception e){}

            // With equal item counts, group the stops by delivery customer name instead
            if(isSameSize){
                // TreeMap keys put customer names in ascending order, and stops keep their current
                // order within each name. Names Zed, Abe, Zed become Abe, Zed, Zed. A null name
                // makes groupingBy throw, and the outer catch returns the count-sorted list
                // instead.
                Map<String, Long> result = vStops.stream().collect(Collectors.groupingBy(M4Stop::getDeliveryCustName, TreeMap::new, Collectors.counting()));
                Vector<M4Stop> copy = new Vector<>();
                for (Map.Entry<String, Long> entry : result.entrySet()) {
                    for(int i=0; i<vStops.size(); i++){
                        if(vStops.get(i).getDeliveryCustName().equals(entry.getKey())){
                            copy.add(vStops.get(i));
                        }
                    }
                }
                return copy;
            }
        } catch (Exception e) {
            // do nothing
        }
        return vStops;
    }

    public synchronized static String getNextStopSerialNo() {
        String itemSerialNo = "";

        List<VStop> visibleStops = VStop.getDisplayStops();
        VStop activeStop = VStop.getActiveStop();

        try {
            // With no active stop the index defaults to 1, the second visible stop. An
            // arrived-but-not-departed stop points to the stop after it; otherwise the active stop
            // itself is used.
            int activeStopIndex = 1;

            if (activeStop != null) {
                if (activeStop.stop.hasArrived() && !activeStop.stop.hasDeparted()) {
                    activeStopIndex = visibleStops.indexOf(activeStop);
                    // A stop that is not found stays at -1 without being incremented, so the
                    // search below runs.
                    if (activeStopIndex >= 0)
                        activeStopIndex++;
                } else {
                    activeStopIndex = visibleStops.indexOf(activeStop);
                }
            }

            // The search looks for the visible stop whose tickets include the active stop's serial
            // number. The break only leaves the inner loop, so the last matching visible stop
            // wins.
            if (activeStopIndex < 0) {
                for (int i = 0; i < visibleStops.size(); i++) {
                    VStop vStop = visibleStops.get(i);
                    if (vStop.stop.stops == null)
                        continue;
                    for (M4Stop subStop : vStop.stop.stops) {
                        if (subStop.serialno.equals(activeStop.stop.serialno)) {
                            activeStopIndex = visibleStops.indexOf(vStop);
                            break;
                        }
                    }
                }
            }
            // An index that is still -1, or one past the end, throws here, and the catch turns
            // that into "".
            activeStop = visibleStops.get(activeStopIndex);

            itemSerialNo = activeStop.stop.serialno;
        } catch (Exception e) {
            itemSerialNo = "";
        }

        return itemSerialNo;
    }

    /**
     * Uses the same index rules as getNextStopSerialNo. It returns the chosen stop's serial number
     * plus those of all its tickets. Any exception is printed and null is returned.
     */
    public synchronized static List<String> getAllNextStopSerialNos(){
        int activeStopIndex;

        List<VStop> visibleStops = VStop.getDisplayStops();
        VStop activeStop = VStop.getActiveStop();

        try {
            activeStopIndex = 1;
            if (activeStop != null) {
                if (activeStop.stop.hasArrived() && !activeStop.stop.hasDeparted()) {
                    activeStopIndex = visibleStops.indexOf(activeStop);
                    if (activeStopIndex >= 0)
                        activeStopIndex++;
                } else {
                    activeStopIndex = visibleStops.indexOf(activeStop);
                }
            }

            if (activeStopIndex < 0) {
                for (int i = 0; i < visibleStops.size(); i++) {
                    VStop vStop = visibleStops.get(i);
                    if (vStop.stop.stops == null)
                        continue;
                    for (M4Stop subStop : vStop.stop.stops) {
                        if (subStop.serialno.equals(activeStop.stop.serialno)) {
                            activeStopIndex = visibleStops.indexOf(vStop);
                            break;
                        }
                    }
                }
            }

            List<String> resp = new ArrayList<>();

            M4Stop mainStop = visibleStops.get(activeStopIndex).stop;
            Vector<M4Stop> subItemStops = visibleStops.get(activeStopIndex).stop.stops;

            resp.add(mainStop.serialno);
            if(subItemStops != null)
                for(M4Stop subStop : subItemStops){
                    resp.add(subStop.serialno);
                }
            // Serial numbers are sorted as strings, so "0012" and "0003" become ["0003", "0012"].
            Collections.sort(resp);
            return resp;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public synchronized static boolean areItemsScanned(M4Stop curStop){
        boolean scanned = false;

        // True as soon as one item reports hasScanned(). Null items give false, and curStop must
        // be non-null.
        if(curStop.getItems() != null) {
            for (int i = 0; i < curStop.getItems().size(); i++) {
                M4Item item = curStop.getItems().elementAt(i);

                if (item.hasScanned()) {
                    scanned = true;
                    break;
                }
            }
        }

        return scanned;
    }

    public synchronized static boolean areAllItemsScanned(M4Stop curStop){
        boolean scanned = true;

        // Null or empty items count as all scanned, so a stop without items never blocks.
        if(curStop.getItems() != null){
            for (int i = 0; i < curStop.getItems().size(); i++) {
                M4Item item = curStop.getItems().elementAt(i);
                if (!item.hasScanned()) {
                    scanned = false;
                    break;
                }
            }
        }

        return scanned;
    }

    public synchronized static boolean areAllItemsScanned(){
        boolean scanned = true;

        // Uses VStop.curStop without initializing it, so callers must ensure it exists. An empty
        // stop list gives true.
        for(M4Stop tmpStop : VStop.curStop.listStops()){
            scanned = areAllItemsScanned(tmpStop);

            if(!scanned)
                break;
        }

        return scanned;
    }

    public synchronized static void setFlashStatus() {
        if (VStop.curStop == null || VStop.curStop.stop == null) VStop.initCurStop();
        VStop stop = VStop.curStop;
        M4Stop curstop = stop.stop;

        // Statuses are only raised when every item of every listed stop is scanned. Otherwise only
        // the parent is reset to -1, and the tickets keep their statuses.
        if(FlashDefsManager.areAllItemsScanned()){
            int numTickets = stop.stop.numTickets;
            for (int x = 0; x < numTickets; x++) {
                M4Stop m4Stop = curstop;
                if (x > 0)
                    m4Stop = stop.stop.stops.get(x - 1);

                boolean hasExcptn = false;
                if (m4Stop.getItems() != null) {
                    int items = m4Stop.getItems().size();
                    for (int i = 0; !hasExcptn && i < items; i++) {
                        // Any item with status PN marks its ticket RCT_ICODE_IE.
                        if (m4Stop.getItems().get(i).getStatus() == M4RetCode.RCT_ICODE_PN) {
                            hasExcptn = true;
                        }
                    }
                }

                if (hasExcptn) {
                    m4Stop.setStatus(M4RetCode.RCT_ICODE_IE, false);
                } else if (m4Stop.getStatus() < M4RetCode.RCT_ICODE_OK){
                    m4Stop.setStatus(M4RetCode.RCT_ICODE_OK, false);
                }
            }
        }
        else
            curstop.setStatus(-1, false);
    }
}
