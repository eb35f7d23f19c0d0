/*
 * Models one route stop as a database row that is read by column number. Derived fields hold the
 * stop type, times, location and status, and a key/value extra-data record is loaded by serial
 * number. listStops groups rows that isMultiTicket judges to belong together: the first row
 * becomes the head, the others go into stops, and numTickets is one plus their count. Most column
 * writes go through update, which saves through the shared StopManager, changes the in-memory row,
 * refreshes derived fields and, for a head, repeats the write on its sub stops; extra-data writes
 * go through putExtraData. Many getters and setters walk the head and its sub stops together, so
 * callers normally act on the head.
 */
package com.zallevio.model;

import com.zallevio.db.ItemManager;
import com.zallevio.db.StopDataManager;
import com.zallevio.db.StopManager;
import com.zallevio.util.M4Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Equality is by serialno, which lets Vector.indexOf and remove find a stop in the lists built
 * here. Ordering by compareTo uses the drop number from column 3.
 */
public class M4Stop extends DbObject
                    implements Comparable<M4Stop>
{
    /**
     * Numeric stop type decoded by the constructor from the first character of column 23. The
     * predicates below read it: 1 and 7 count as delivery, 2 and 8 as pickup, 0 as hook and 4 as
     * drop.
     */
    public int istoptype;
    /**
     * Display form of column 5, made by M4Util.formatDateYYYYMMDD and refreshed whenever column 5
     * is updated.
     */
    public String sDate;
    /**
     * Display form of the ETA in column 2; isMultiTicket compares these strings directly.
     */
    public String sEta;
    /**
     * 1 for embedded FLA or RW rows or when isFXOOrder holds, otherwise 4. initStopExtraData may
     * change it to 2 or 3 from the OrderType extra data.
     */
    public int orderType;
    /**
     * Tickets in this group, counting the head. addStop, removeStop and removeAllStop keep it at
     * one plus the size of stops. Loops use it to index the head as 0 and sub stop i-1 as i.
     */
    public int numTickets=1;
    public String serialno, ticket;
    /**
     * Epoch milliseconds at minute resolution, taken from columns 38 and 39; 0 means not yet
     * arrived or not yet departed.
     */
    public long tArrive = 0, tDepart = 0;
    /**
     * ETA as epoch milliseconds, built from the date in column 5 and the HHMM in column 2.
     */
    public long tEta = 0;
    /**
     * 1 for embedded FLA rows, 3 for RW rows and 2 when VICNotes extra data exists; isFlashStop
     * tests for 1.
     */
    public int priority;
    /**
     * Latitude and longitude times one million, truncated to int; 0 when the column is absent or
     * cannot be parsed.
     */
    public int lat, lon;
    public String sPsvc;
    public int tPsvc, tSvc; // minutes
    /**
     * Service window limits in epoch milliseconds; getEarlyTime and getLateTime combine them
     * across the tickets of a group.
     */
    private long tEarly=0, tLate=0;
    /**
     * Date used to order stops; initDateTime shares this object with its working Date.
     */
    public Date stopDate;
    /**
     * Other tickets grouped under this head; null when the stop stands alone.
     */
    public Vector<M4Stop> stops = null;
    
    /**
     * Items loaded by serial number; each one holds a back reference to this stop.
     */
    private Vector<M4Item> items = null;
    /**
     * Key/value data for this serial number. initStopExtraData reloads it, putExtraData creates it
     * on demand, and it is null while no record exists.
     */
    public M4StopData stopExtraData = null;
    /**
     * Names split from column 40; set only when the column lists two or more signers joined by
     * '+'.
     */
    public String[] signers;
    /**
     * Value of column 0, the key that StopManager.update and delete use for this row.
     */
    private String index;
    /**
     * Shared by every instance. listAllStops and delete create it, and every column write in
     * update uses it.
     */
    private static StopManager stopMgr;
    public M4Form form;
    /**
     * Number of stops from the last listAllStops, counted before they are grouped into tickets.
     */
    public static int TotalStops;
    public static String[] RouteNames;
    /**
     * Cached attachment flag. It is set from M4Media at construction and later by the signature,
     * photo and attachment setters.
     */
    private boolean hasAttachment;
    /**
     * Text of column 23 after its first character, or FLA or RW for embedded rows; getOneOrderType
     * returns its first three characters.
     */
    private String sOrderType;
    private static final String KEY_SCANCODE = "ScanCode";
    private static final String StatusNote_NoOrder = "NoOrder";
    private static final String StatusNote_TempDepart = "TempDepart";
    /**
     * Path stored under the signfile key; hasSigned tests it for null.
     */
    public String signatureFilePath;
    /**
     * Cached recipient address; an empty string means it was already looked up and not found.
     */
    private String email;
    
    /**
     * Ticket numbers chosen by barcode or by the user, which splitTickets uses to partition the
     * group. Null or empty means nothing is selected.
     */
    public ArrayList<String> selectedTickets;
    
    /**
     * Builds the derived fields in a fixed order. Times come before initStatus because the status
     * depends on tArrive. Extra data loads last so that its EARLYTIME, LATETIME, OrderType and
     * VICNotes override the values taken from columns. Column 23 must not be empty, since its
     * first character is read.
     */
    public M4Stop(Vector vs)
    {
        super(vs);
        this.index = getStringData(0);
        // Column 23 holds the stop type letter followed by order type text, e.g. "D COD" gives
        // type 1 and sOrderType "COD".
        String data = getStringData(23);
        switch (data.charAt(0))//column Inv
        {
        case 'D': istoptype = 1; break;
        case 'P': istoptype = 2; break;
        case 'M': istoptype = 9; break;
        case 'R': istoptype = 8; break;
        case 'H': istoptype = 0; break;
        case 'X': istoptype = 4; break;
        case 'F': istoptype = 6; break;
        case 'S': istoptype = 5; break;
        // A blank type letter gives type 3, the same as 'B', in a transit profile, and otherwise
        // 1.
        case ' ': istoptype = M4Profile.isTransit()? 3 : 1;
                break;
        case 'b':
        case 'B': istoptype = 3; break;
        case 'G': istoptype = 10; break;
        case 'E': istoptype = 7; break;
        case 's': istoptype = 3; break;
        // 'U' and unknown letters leave istoptype at its default 0, the value isHook tests for.
        case 'U':
        default:
        }
        //order type from the rest of column Inv
        if(data.indexOf("FLA")>0)
        {//embedded pickup stop
            orderType = 1;
            priority = 1;
            sOrderType = "FLA";
        }
        else if(data.indexOf("RW")>0)
        {//embedded routework stop
            orderType = 1;
            priority = 3;
            sOrderType = "RW";
        }
        else
        {
            sOrderType = data.substring(1).trim();
            // isFXOOrder depends only on the global flag, so every remaining row gets the same
            // orderType.
            orderType = isFXOOrder()? 1 : 4;
        }

        serialno = getStringData(4);
        ticket = getTicket();
        initDateTime();

        // Column 40 holds signer names joined by '+'; a leading '+' is dropped before splitting.
        String signature = getStringData(40).trim();//"BK+BB+ANN"
        if(signature!=null && signature.length()>0)
        {
            if(signature.startsWith("+"))
                signature=signature.substring(1);
            
          String[] parts = M4Util.splitString(signature, "+");
          // A single name leaves signers null, so only rows with several signers fill it; e.g.
          // "+BK+BB" yields two names.
          if(parts.length>1)
          {
            this.signers = new String[parts.length]; 
            for(int i=0;i<parts.length;i++)
                this.signers[i] = M4Util.toFirstUpper(parts[i]);
          }
        }

        // Runs before initItems, so items is still null and the status set here reaches neither
        // items nor sub stops.
        initStatus();
        initItems();
        getLocation();
        // Caches the media lookup; the setters below keep the field current after this.
        this.hasAttachment = hasAttachment();
        initStopExtraData();
    }
    
    /**
     * Reloads the row but recomputes only the time fields and the status. initDateTime re-reads
     * date, ETA, arrival and departure only while tArrive is 0, so an arrived stop keeps its
     * earlier values. Items and extra data are not reloaded.
     */
    public synchronized void replaceData(Vector vs)
    {
        setData(vs);
        initDateTime();
        initStatus();
    }
    
    public synchronized  Date getDateNoSecond()
    {
        // Also drops milliseconds, so callers that set only hours and minutes on the result get
        // zero seconds.
        long st = (new Date().getTime()/ 1000 / 60 * 60 * 1000);  // 19:22:23  = 19:22:00
        return new Date(st);
    }

    private synchronized void initDateTime()
    {//convert between time and string, and time_t
        // Once the stop has arrived, a copy of stopDate keeps the stored date. Otherwise the
        // current minute is the base, and column values overwrite its fields.
        Date tmp = (this.tArrive!=0 && this.stopDate!=null)? new Date(this.stopDate.getTime()) : getDateNoSecond();
        
        if(this.tArrive==0)
        {
            String date = getStringData(5);                              // YYYYMMDD
            this.sDate = M4Util.formatDateYYYYMMDD(date);
            String eta = getStringData(2);                               // HHMM
            this.sEta = M4Util.formatTimeHHMM(eta);
        
            // The day is set to 1 before the month so that a base day such as the 31st cannot roll
            // over into the next month when a shorter month is set.
            tmp.setYear(Integer.valueOf(date.substring(0, 4)).intValue()-1900);
            tmp.setDate(1);
            tmp.setMonth(Integer.valueOf(date.substring(4, 6)).intValue()-1);
            tmp.setDate( Integer.valueOf(date.substring(6, 8)));
        
            // stopDate is the same object as tmp, so the ETA, early and late hours set below also
            // land in it; the getters here read only its day fields.
            this.stopDate = tmp; // add date portion to stops for sequence sorting
            tmp.setHours( Integer.valueOf(eta.substring(0, 2)) );
            tmp.setMinutes( Integer.valueOf(eta.substring(2, 4)) );
            tEta = tmp.getTime();
        }

        // Columns 16 and 17 hold HHMM limits applied to the stop's date, e.g. "0830" gives 8:30 on
        // that day. initStopExtraData may replace them with full timestamps.
        String early = getStringData(16);                                // row 17
        String late = getStringData(17);                                 // row 18
        tmp.setHours( Integer.valueOf(early.substring(0, 2)) );
        tmp.setMinutes( Integer.valueOf(early.substring(2, 4)) );
        tEarly = tmp.getTime();

        tmp.setHours( Integer.valueOf(late.substring(0, 2)) );
        tmp.setMinutes( Integer.valueOf(late.substring(2, 4)) );
        tLate = tmp.getTime();

        // Planned service minutes from column 20; a blank value leaves tPsvc unchanged.
        String psvc = getStringData(20);
        if ( !(psvc == null || psvc.trim().length() <= 0) )
        {
            this.tPsvc = Integer.parseInt(psvc);
        }
        
        if(this.tArrive==0)
        {
            // Read only while tArrive is still 0; the times take their date from column 5, as
            // described at getTime.
            this.tArrive = getTime(38);
            this.tDepart = getTime(39);
            
            // The subtraction and divisions are integral, so the result is whole minutes; arrival
            // 10:05 and departure 10:47 give 42.
            if(this.tDepart > 0)
                this.tSvc = (int) Math.ceil((tDepart-tArrive)/1000/60);
        }
    }

    /**
     * Derives the status from columns 22, 39 and 41 and the stored StopStatus. A non-blank column
     * 22 gives RCT_ICODE_CN. A stop with no departure time keeps a stored StopStatus, or gets -1
     * when arrived and -2 otherwise. A departed stop takes the code that M4RetCode.getICode maps
     * from column 41.
     */
    private synchronized void initStatus()
    {
        if(getStringData(22).equals(" "))
        {
           String arr_tod = null;

           String tod = getStringData(39);
           if(tod!=null)
               arr_tod = tod.trim();
           
           if(arr_tod!=null && arr_tod.length()==0 || arr_tod.equals("0000"))
           {
               // Loaded here because initStopExtraData has not run yet during construction; a
               // stored StopStatus wins over the computed default.
               this.stopExtraData = (new StopDataManager()).getExtraData(this.serialno);
               if(stopExtraData!=null)
               {
                  String value = stopExtraData.getValue("StopStatus"); 
                  if(value==null)
                  {
                     this.setStatus(this.tArrive>0? -1 : -2);
                  }
               }
               else
               {
                   this.setStatus(this.tArrive>0? -1 : -2);
               }
           }
           else
           {
               int errcode = M4RetCode.getICode('S', getStringData(41));
               this.setStatus(errcode);
           }
        }
        else
           this.setStatus(M4RetCode.RCT_ICODE_CN);
    }

    /**
     * Orders the rows from StopManager in three passes: departed stops, then arrived stops not yet
     * listed, then the rest, each pass in database order. The duplicate check uses indexOf, which
     * relies on equals by serialno. Returns null when there are no rows, and TotalStops then keeps
     * its previous value.
     */
    private static synchronized Vector<M4Stop> listAllStops()
    {//current round stops from all rounds
        Vector<M4Stop> vs = null, tmp;
        M4Stop s;
        int size = 0, i;

        // Recreated on every listing; instance writes through update use this shared manager.
        stopMgr = new StopManager();
        tmp = stopMgr.listStops();
        size = tmp!=null? tmp.size() : 0;

        //departed stops first
        for (i = 0; i < size; i++)
        {
            s = tmp.elementAt(i);
            if(s.tDepart>0)
            {
                if(vs==null)
                    vs =  new Vector<M4Stop>();

                vs.add(s);
            }
        }

        //then arrived stops
        for (i = 0; i < size; i++)
        {
            s = tmp.elementAt(i);
            if(s.tArrive > 0)
            {
                if(vs==null)
                    vs =  new Vector<M4Stop>();
                
                if(vs.indexOf(s) < 0)//POD?
                    vs.add(s);
            }
        }

        //other stops
        for (i = 0; i < size; i++)
        {
            s = tmp.elementAt(i);
            
            if(vs==null)
                vs =  new Vector<M4Stop>();
            
            if(vs.indexOf(s) < 0)//POD or arrived
                vs.add(s);
        }

        if(vs!=null)
            TotalStops = vs.size();

        return vs;
    }

    /**
     * Groups the ordered rows into multi-ticket stops. Each row is compared with the current group
     * head, not with the previous row, and joins the group when isMultiTicket agrees; otherwise it
     * starts a new group. Only heads are returned, or null when there are no rows. E.g. rows A, B
     * and C, where B matches A and C does not, give [A with B, C].
     */
    public static synchronized  Vector<M4Stop> listStops()
    {
        M4Stop s1, tmp0 = null;
        Vector<M4Stop> vs, vs2 = null;
        int size, i;
        
        vs = listAllStops();//include arri/POD stops
        size = vs!=null? vs.size() : 0;

        for(i=0; i<size; i++)
        {
            s1 = vs.elementAt(i);
            if(vs2==null)
            	vs2 = new Vector<M4Stop>();   
            
            // tmp0 is null for the first row, and isMultiTicket returns false when an argument is
            // null, so the first row always starts a group.
            if(isMultiTicket(tmp0, s1))
            {
                tmp0.addStop(s1);
            }
            else
            {
                tmp0 = s1;
                vs2.add(s1);
            }
         }
        
        return vs2;
    }

    public synchronized boolean isMultiple()
    {
        return numTickets>1;
    }

    /**
     * Counts sub stops only; numTickets also counts the head.
     */
    public synchronized int getStopCount()
    {
        return stops!=null? this.stops.size() : 0;
    }

    /**
     * Returns a new list with the head first, so callers may change it without touching stops.
     */
    public synchronized List<M4Stop> getStops()
    {//include this
        List<M4Stop> list = new ArrayList<M4Stop>();
        list.add(this);
        if(stops!=null)
        
        for(M4Stop stop : stops)
        {
            list.add(stop);
        }
    
        return list;
    }
    
    /**
     * Live reference to the sub stops; may be null.
     */
    public synchronized Vector<M4Stop> getSubStops()
    {
        return stops;
    }
    
    /**
     * Ignores null, the head itself and any stop already present by serialno, so numTickets rises
     * only for a new ticket.
     */
    public synchronized void addStop(M4Stop stop)
    {
        if(stop!=null && stop!=this)
        {
            if((stops!=null? stops.indexOf(stop):-1) < 0)
            {
                if(stops==null)
                    stops = new  Vector<M4Stop>();
                
                stops.add(stop);
                numTickets++;
            }
        }
    }
    
    /**
     * numTickets is recomputed from the list rather than decremented, so removing a stop that is
     * not in the group leaves the count correct. An emptied list becomes null, with a count of 1.
     */
    public synchronized void removeStop(M4Stop stop)
    {
        if(stops!=null && stop!=null)
        {
            stops.remove(stop);
            if(stops.size()==0)
            {
                stops = null;
                numTickets=1;
            }
            else
            {
                numTickets = stops.size()+1;//this
            }
        }
    } 
    
    /**
     * Detaches every sub stop without touching their own data or the database.
     */
    public synchronized void removeAllStop()
    {
        this.stops = null;
        numTickets=1;
    }

    /**
     * Deletes the database row: by serial number in the isFlash mode, otherwise by the column 0
     * key.
     */
    public synchronized void delete()
    {
       if(stopMgr==null) stopMgr=new StopManager();
       
       //Flash: delete by column serialno
       if(M4Flag.isFlash())
       {
           stopMgr.deleteBySerialNo(serialno);
       }
       else
       {
           stopMgr.delete(this.index); 
       }
    }

    /**
     * Replaces the item list with the database items for this serial number, and calls init on
     * each so it links back to this stop.
     */
    public synchronized void initItems()
    {
        this.items = (Vector) (M4Item.mgr.listByField(M4Item.ITM_FIELD_SERIALNO, serialno));

        if(this.items != null)
        {
            int size = this.items.size();
            for(int i = 0; i < size; i++)
            {
               M4Item s = items.elementAt(i);
               s.init(this);
            }
        }
    }

    /**
     * Creates the list on first use and sets the back reference that initItems would otherwise
     * set.
     */
    public synchronized void addItem(M4Item item)
    {
        if(this.items == null)
            this.items = new Vector<M4Item>();

        this.items.add(item);
        item.stop = this;//added by new scancode, initItems not called
    }
    
    /**
     * Does nothing when no items are loaded or when index is at or past the current size.
     */
    public synchronized void replaceItem(int index, M4Item item)
    {
        if(this.items != null && index<this.items.size())
        {
            this.items.set(index, item);
        }
    }

    /**
     * Removes the first in-memory item whose line number column equals lineNo and deletes its
     * database row. The row for this serial number and line number is deleted even when no
     * in-memory item matched. Returns true only for an in-memory match.
     */
    public synchronized boolean removeItem(String lineNo)
    {
        boolean removed = false;
        
        if(this.items != null)
        {
            int size = this.items.size(), i;

            // The loop ends right after a removal, so the shifted positions of later items are
            // never read.
            for(i = 0; !removed && i < size; i++)
            {
               M4Item s = this.items.elementAt(i);

               if(s!=null && s.getStringData(M4Item.ITM_FIELD_LINENO).equals(lineNo))
               {
                  this.items.remove(i);
                  new ItemManager().delete(serialno, lineNo);
                  removed = true;
               }
            }
        }
        if (!removed)
        {
           new ItemManager().delete(serialno, lineNo);
        } 
            
        return removed;
    }
    
    /**
     * Matches on the lineno field, not on column 2 as removeItem does.
     */
    public synchronized M4Item getItem(String lineNo)
    {
    	// Returns the first match, or null when items are not loaded or nothing matches.
    	M4Item dbo = null;
    	
        if(this.items != null)
        {
            int size = this.items.size();

            for(int i = 0; dbo==null && i < size; i++)
            {
            	M4Item item = this.items.elementAt(i);   
            	
                if(item.lineno.equals(lineNo))
                {
                  dbo = item;
                }
            }
        }
            
        return dbo;
    }
    

    /**
     * Reloads extra data by serial number and lets it override fields taken from columns.
     * EARLYTIME and LATETIME of at least 12 characters replace tEarly and tLate. OrderType
     * containing MY sets orderType 2 (tested before BL, which sets 3), and VICNotes sets priority
     * 2.
     */
    public  synchronized void initStopExtraData()
    {
        this.stopExtraData = new StopDataManager().getExtraData(serialno);

        if(stopExtraData!=null)
        {
          String data = this.stopExtraData.getData("EARLYTIME");
          String data2= this.stopExtraData.getData("LATETIME");

          // Shorter values are ignored, so tEarly keeps its column 16 value.
          if(data != null && data.length() >= 12)
          {
            tEarly = M4Util.toUnixTime(data).getTime();
          }
          if(data2 != null && data2.length() >= 12)
          {
            tLate = M4Util.toUnixTime(data2).getTime();
          }
          
          data = this.stopExtraData.getData("OrderType");
          if(data!=null)
          {
              if(data.indexOf("MY")>=0)
                  orderType = 2;
              else if(data.indexOf("BL")>=0)
                  orderType = 3;
          }

          if(this.stopExtraData.getData("VICNotes")!=null) 
              priority = 2;

          // Restores the path written by setSignatureFile, so hasSigned gives the same answer
          // after a reload.
          this.signatureFilePath = this.stopExtraData.getData("signfile");
        }
    }

    /**
     * Index 0 is the head and index i is sub stop i-1; tickets without loaded items add nothing.
     * E.g. a head with 2 items and one sub stop with 3 gives 5.
     */
    public synchronized int getAllItemCount()
    {
    	Vector<M4Item> v; 
        int count=0;
        for(int i=0; i<numTickets; i++)
        {
            v = (i>0? stops.elementAt(i-1) : this).items;

            if(v!=null)
                count += v.size();
        }
        return count;
    }
    
    /**
     * Parses columns 36 and 37 as floats times one million, e.g. "40.5" gives 40500000. A parse
     * failure leaves 0 for that value and for any value not yet parsed after it.
     */
    private synchronized void getLocation()
    {
        String lat1 = getStringData(36);
        String lng1 = getStringData(37);
        
        this.lat = 0;
        this.lon = 0;
        
        try
        {
            if(lat1!=null)
                this.lat = (int) (Float.valueOf(lat1)*1e6f);
            if(lng1!=null)
                this.lon = (int) (Float.valueOf(lng1)*1e6f);
        }
        catch(Exception e) {}
    }

    /**
     * Returns latitude and negated longitude, e.g. columns "40.5" and "73.25" give {40.5, -73.25}.
     * Returns null when either value is zero or fails to parse.
     */
    public synchronized float[] getLatLon()
    {
        float[] loc = null;
        
        String lat1 = getStringData(36);
        String lng1 = getStringData(37);
        
        float f = 0, f1=0;
        
        try
        {
            f = Float.valueOf(lat1);
            f1 =Float.valueOf(lng1);
        }
        catch(Exception e) {}
        
        if ((f != 0) && (f1 != 0))
        {
            loc = new float[2];
            
            loc[0] = f;
            loc[1] = -f1;
        }
        
        return loc;
    } 
    
    public synchronized String getArriveMacro()
    {
        return null;
    }

    public synchronized boolean hasArrived()
    {
        return this.tArrive >0;
    }

    public synchronized boolean hasDeparted()
    {
        return this.tDepart >0;
    }
    
    /**
     * -1 before arrival; after arrival, the lateness class from getTypeStatus.
     */
    public synchronized int getArrTimeStatus()
    {
        return this.tArrive >0? getTypeStatus() : -1;
    }
    
    /**
     * Compares actual with planned service minutes: -1 with no service time, 0 within plan, 1 when
     * over by at most half the plan, 2 beyond that. With tPsvc 20 the half is 10, so tSvc 25 gives
     * 1 and tSvc 31 gives 2. A plan of 0 makes any service time 2.
     */
    public synchronized int getSvcTimeStatus()
    {
        int sta = -1;
        if(this.tSvc <=0)
            ;
        else if(this.tSvc > this.tPsvc)
            sta = (this.tSvc - this.tPsvc) >  Math.round(this.tPsvc*0.5)? 
                    2 : 1;
        else
            sta = 0;
        return sta;
    }

    /**
     * Re-derives each ticket's status from its items without cascading. An item above RCT_ICODE_OK
     * makes a ticket that is at or below OK, or already IE, become IE. Otherwise a ticket that is
     * IE or at or below OK becomes OK. Tickets without loaded items, and tickets already holding
     * another exception code, are left alone.
     */
    public synchronized void fixStatusFromItemStatus()
    {//fix stop status from the status of its items
        M4Stop stop;
        M4Item item;
        Vector<M4Item> items;
        boolean fix;
        int size;

        for(int i=0; i<this.numTickets; i++)
        {
            stop = i>0? this.stops.elementAt(i-1) : this;

            items = stop.items;
            
            if(items!=null)
            {
                fix = false;
                size = items.size();
                for (int j=0; !fix && j<size; j++)
                {
                    item = stop.items.elementAt(j);
                    if(item.getStatus() > M4RetCode.RCT_ICODE_OK && 
                            (stop.getStatus()<=M4RetCode.RCT_ICODE_OK || //incomp 
                              stop.getStatus()==M4RetCode.RCT_ICODE_IE)) 
                            fix = true;
                }
                if(fix)
                    stop.setLocalStatus(M4RetCode.RCT_ICODE_IE, false);
                else if(stop.getStatus()==M4RetCode.RCT_ICODE_IE)
                    stop.setLocalStatus(M4RetCode.RCT_ICODE_OK, false);
                else if(stop.getStatus()<=M4RetCode.RCT_ICODE_OK)
                    stop.setLocalStatus(M4RetCode.RCT_ICODE_OK, false);
            }
        }
    }

    /**
     * Resets arrival, departure, status (-2), signer, scan state and items. In the first branch
     * only this stop's in-memory fields, items and signer are reset, although update still copies
     * the cleared columns to sub stops and unScan covers every ticket. The other branch resets
     * each ticket fully.
     */
    public synchronized void uncomplete()//clear round / sub stops
    {
        M4Stop stop;
        if(M4Flag.isTB() || M4Flag.isFlash())//currentTickets only
        {
            undoItems();//all items
            clearSigner();
            unScan();
            // A blank arrival makes updateLocalData compute tArrive as 0 through getTime; the
            // assignments below set the same state directly.
            update(38, " ");
            update(39, " ");
            update(22, " ");
            this.sEta = getStringData(2);
            this.sEta = M4Util.formatTimeHHMM(this.sEta);
            this.setLocalStatus(-2, false);
            this.tArrive = this.tDepart = 0;
            this.tSvc = 0;
        }
        else //all tickets
        {
            int size =1+ (stops!=null? stops.size() : 0);
            
            for(int i=0; i<size; i++)
            {
                stop = i==0? this : this.stops.get(i-1);
                if(stop!=null)
                {
                    stop.undoItems();
                    stop.clearSigner();
                    stop.unScan();
                    stop.update(38, " ");
                    stop.update(39, " ");
                    stop.update(22, " ");
                    stop.sEta = M4Util.formatTimeHHMM(stop.getStringData(2));
                    stop.setLocalStatus(-2, false);
                    stop.tArrive = stop.tDepart = 0;
                    stop.tSvc = 0;
                }
            }
        }
    }

    public synchronized boolean inProcess()//arrived not completed
    {
        return this.tArrive>0 && this.tDepart==0;
    }
    
    /**
     * True only when the flag allows it and the type is 1, 2 or 8.
     */
    public synchronized boolean isOKLoadUnload()
    {
        return !M4Flag.isOKLoadUnload()?  false :
               (istoptype==2 || istoptype==8 || 
                istoptype==1);
    }
     
    /**
     * Returns the current time, except when the clock reads epoch 0. It then returns midnight on
     * the day after stopDate; adding 24 hours first means the last day of a month yields the first
     * of the next month.
     */
    public synchronized Date getCurTime()
    {
        Date t = new Date();
        try
        {
            if (t.getTime() == 0) // no system time: use the day after the stop date
            {
                Date tmp1 = new Date(this.stopDate.getTime()+(long)24*3600*1000);
                int year = tmp1.getYear();
                int month = tmp1.getMonth();
                int date = tmp1.getDate();
                
                t.setHours( 0 );
                t.setMinutes( 0 );
                t.setSeconds( 0 );
                t.setYear(year);
                t.setDate(1);
                t.setMonth(month);
                t.setDate(date);
            }
        }
        catch(Exception e) { }
            
        return t;
    } 

    /**
     * Writes HHMM into arrival (38) or departure (39) and t's date into column 5; other column
     * numbers are ignored. E.g. 9:07 gives "0907". Column 5 goes first because updateLocalData
     * rebuilds tArrive or tDepart through getTime, which reads the date from column 5.
     */
    public synchronized void setTime(int which, Date t)
    {//column 38,39
        if(which==38 || which==39)
        {
            try
            {
                String shh = String.format("%02d%02d", t.getHours(),t.getMinutes());
                
                String sDttm = String.format("%04d%02d%02d", t.getYear()+1900, t.getMonth()+1, t.getDate()); 
                //below must be in order: column 5 first, then 38/39!
                update(5, sDttm);
                update(which, shh);
            }
            catch(Exception ex) { }
        }
    }
    
    /**
     * Returns t as HHMM and, as a side effect, writes t's date into column 5 (and into sub stops).
     * A null t gives null, because the exception is swallowed before shh is set.
     */
    public synchronized String convertTime(Date t)
    {
        String shh = null;
        try
        {
            shh = String.format("%02d%02d", t.getHours(),t.getMinutes());
            
            String sDttm = String.format("%04d%02d%02d", t.getYear()+1900, t.getMonth()+1, t.getDate()); 
            update(5, sDttm);
        }
        catch(Exception ex) { }
        
        return shh;
    }
    
    /**
     * Same as setTime(int, Date), but the writes reach sub stops only when includeStops is true.
     */
    public synchronized void setTime(int which, Date t, boolean includeStops)
    {//column 38,39
        if(which==38 || which==39)
        {
            try
            {
                String shh = String.format("%02d%02d", t.getHours(),t.getMinutes());
                
                String sDttm = String.format("%04d%02d%02d", t.getYear()+1900, t.getMonth()+1, t.getDate()); 
                //below must be in order: column 5 first, then 38/39!
                update(5, sDttm , includeStops);
                update(which, shh , includeStops);
                
            }
            catch(Exception ex) { }
        }
    }
    
    /**
     * Writes any column, without the 38/39 check, and swallows exceptions from update.
     */
    public synchronized void setTime(int which, String t)
    {
            try
            {
                update(which, t);
            }
            catch(Exception ex) { }
    }
    
    /**
     * Unlike the overload above, lets exceptions from update propagate.
     */
    public synchronized void setTime(int which, String t, boolean includeStops)
    {
        update(which, t, includeStops);
    }

    /**
     * Records the signer and signature file on the head and then on each sub stop. In the retail
     * flag mode tested here, a sub stop is signed only when its getSignatureIDPhotoReq contains
     * SIG.
     */
    public synchronized void setSigner(String sig, String rimgfile)
    {
        setOneSigner(sig,  rimgfile);
        if(numTickets>1)
        {
            for(int i=0; i<numTickets-1; i++)
            {
                M4Stop subStop = this.stops.elementAt(i);
                
                if (M4Flag.isCVSRetail()) {
                    String idReq = subStop.getSignatureIDPhotoReq();
                    
                    //CVS requires one sigature.
                    if (idReq != null && idReq.contains("SIG"))
                        subStop.setOneSigner(sig,  rimgfile);
                }
                else
                {
                    subStop.setOneSigner(sig,  rimgfile);
                }
            }
        }
    }
    
    /**
     * Column 40 is written only while it is empty, so an existing multi-signer list stays. The
     * false flag keeps that write off sub stops, which setSigner handles itself. The name and file
     * always go to extra data.
     */
    public synchronized void setOneSigner(String sig, String rimgfile)
    {
        String mult = getStringData(40);//"BK+BB");
        if(mult==null || mult.trim().length()==0)
            update(40, sig, false);
 
        setSigner(sig);
        setSignatureFile(rimgfile); //The name of blob file. 
    }

    /**
     * Keeps the path, the attachment flag and the signfile key in step; a null file clears all
     * three.
     */
    private synchronized void setSignatureFile(String rimgfile)
    {
        this.signatureFilePath = rimgfile;
        this.hasAttachment = (rimgfile!=null);

        putExtraData("signfile", rimgfile);
    }

    /**
     * Static: sets name and file on each listed stop without touching column 40 or their sub
     * stops. A null list does nothing.
     */
    public static synchronized void setSigners(List<M4Stop> stops, String sig, String rimgfile)
    {
        if(stops!=null)
        for(M4Stop stop : stops)
        {
            stop.setSigner(sig);
            stop.setSignatureFile(rimgfile);
        }
    }

    public synchronized boolean hasSigned()
    {
        return this.signatureFilePath!=null;
    }
    
    /**
     * Also sets hasAttachment to false through setSignatureFile, including a flag set earlier by
     * setPhoto.
     */
    public synchronized void clearSigner()
    {
        setSigner(null);
        setSignatureFile(null);
    }
    
    private synchronized void setSigner(String signame)
    {
        putExtraData("signname", signame);
    }

    /**
     * In the US locale column 21 holds cents, so "1250" shows as "12.50"; elsewhere it is read as
     * an amount, so "12.5" shows as "12.50". Blank or unparsable text gives "0.00".
     */
    public synchronized String getCOD()
    {
            float cod = 0;
            
            String stringData = getStringData(21).trim();
            if(stringData!=null && stringData.length()>0)
            {
               try
               {
                  cod = Float.parseFloat(stringData);
                  if(M4Util.isLocaleUS())
                      cod /= 100;//US: integer, Card: float
               }
               catch(Exception ex) { }
            }
                
            return String.format("%.2f", cod);
    }
    
    public synchronized void setCOD(int type, String cod)
    {
        float ucod = 0;
        
        try
        {
            ucod = Float.parseFloat(cod);
        }
        catch(Exception ex) { }
            
        // Stored as whole cents, rounded, e.g. "12.5" gives "1250". A value that cannot be
        // parsed stores "0".
        update(21, String.valueOf( Math.round(ucod*100) ) );
        // The payment type goes to column 44, where isCompleted treats any non-empty value as done
        // for both the COD and payment checks.
        update(44, type);
    }

    /**
     * Stores the status under StopStatus, which getStatus reads, and its M4RetCode.getPriority
     * value in column 41. With includeStops each sub stop gets the same, without going further
     * down.
     */
    public synchronized void setLocalStatus(int status, boolean includeStops)
    {
        putExtraData("StopStatus", String.valueOf(status));
        update(41, M4RetCode.getPriority(status), includeStops);
        
        if(includeStops && stops!=null)
        {
            int size = stops.size();

            for(int i=0; i<size; i++)
            {
                M4Stop stop = this.stops.elementAt(i);
                
                stop.setLocalStatus(status, false);
            }
        }
    }

    public synchronized void setStatus(int status)
    {
        setStatus(status, true);
    }
    
    /**
     * Reads StopStatus from this stop only; -2 when absent, the same default initStatus uses for a
     * stop that has not arrived.
     */
    public synchronized int getStatus()
    {
        int status;
        String data = getExtraData("StopStatus", false);
        status = data!=null? Integer.valueOf(data) : -2;
        
        return status;
    }
    
    /**
     * True when any key does not contain StopStatus, meaning the record holds more than the
     * locally written status. Requires stopExtraData to be loaded.
     */
    public synchronized boolean hasServerExtradata()
    {//extra data other than the local stop status
        boolean has = false;

        if(stopExtraData.data != null)
        {
            Iterator iter = stopExtraData.data.keySet().iterator();
            
            String key = null;
            while (iter.hasNext()) 
            {
                key = (String)iter.next();
                
                if (!key.contains("StopStatus"))
                {
                    has = true;
                    break;
                }
            }
        }
        
        return has; 
    }

    public synchronized String getDeliveryCustName()
    {
        return this.getExtraData("DeliveryCustName", false);
    }
    
    /**
     * Builds one line per item of the given stop. The line starts with "SKU: s/VALE: v" when both
     * exist, otherwise whichever exists, then the description and size. E.g. SKU "12", no VALE,
     * description "Box" and size "L" give "SKU: 12 Box L". Lines are joined by newlines with no
     * trailing one, and JaulaAnt follows on its own line; with no items the result can start with
     * that newline.
     */
    public synchronized String getSingleStopItemsSummary(M4Stop stop)
    {
        M4Item item;
        String summary = "";
        String jaulaAnt = stop.getJaulaAnt();
        
        int i = 0;
        // The loop runs once per item and breaks after the last. When items is null it goes
        // straight to the JaulaAnt step.
        while (true)
        {
            if (stop.items != null)
            {
                if (i < stop.items.size())
                {
                    item = stop.items.elementAt(i);
                    String desc = item.getStringData(3);
                    String size = item.getStringData(4);
                    String vale = item.getVALE();
                    String sku = item.getSKU();
                    
                    if ((sku != null) && (vale != null)) {
                        summary = summary.concat(String.format("SKU: %s/VALE: %s", sku, vale));
                    }
                    else {
                        if (sku != null) {
                            summary = summary.concat(String.format("SKU: %s", sku));
                        }
                        if (vale != null) {
                            summary = summary.concat(String.format("VALE: %s", vale));
                        }
                    }
                    
                    if (desc != null) {
                        summary = summary.concat(String.format(" %s", desc));
                    }
                    if (size != null) {
                        summary = summary.concat(String.format(" %s", size));
                    }
                    if (i != (stop.items.size() - 1)) {
                        summary = summary.concat("\n");
                    }
                    
                    i++;
                    continue;
                }
            }
            
            if (jaulaAnt != null) {
                summary = summary.concat("\n").concat(String.format("JaulaAnt: %s", jaulaAnt));
            }
            
            break;
        }
        
        return summary;
    }
    
    /**
     * The head's summary followed by each sub stop's, separated by newlines.
     */
    public synchronized String getItemsSummary()
    {
        String summary = "";
        
        M4Stop stop;
        
        summary = summary.concat(getSingleStopItemsSummary(this));
        if (stops != null)
        {
            for (int i = 0; i < stops.size(); i++)
            {
                stop = stops.elementAt(i);
                summary = summary.concat("\n").concat(getSingleStopItemsSummary(stop));
            }
        }
            
        return summary;
    }
    
    /**
     * Sets this stop's status and cascades it. Column 41 reaches sub stops when includeStops is
     * true, then items are updated, then each sub stop repeats the item step through
     * setStatus(status, false). For OK or IE, items at or below OK, or whose status appears in
     * M4RetCode.StopRetCodes after its first position, become OK. Their delivered quantity is set
     * to the QTY column. Any other status is copied onto every item.
     */
    public synchronized void setStatus(int status, boolean includeStops)
    {//this and its sub stops, plus items

            this.setLocalStatus(status, false); // set extra data stop status
            // setLocalStatus already wrote column 41 for this stop; this second write is the one
            // that reaches sub stops when includeStops is set.
            update(41, M4RetCode.getPriority(status), includeStops);
            
            for(int i=0; items!=null && i<items.size(); i++)
            {
                M4Item item = items.elementAt(i);
                if(status==M4RetCode.RCT_ICODE_OK || status==M4RetCode.RCT_ICODE_IE)
                {
                    if(item.getStatus() <= M4RetCode.RCT_ICODE_OK)
                        item.setStatus(M4RetCode.RCT_ICODE_OK);
                    else if (M4RetCode.StopRetCodes.indexOf(item.getStatus()) > 0)
                        item.setStatus(M4RetCode.RCT_ICODE_OK);
                    
                    // The delivered quantity becomes the full QTY column value; a non-numeric QTY
                    // makes Float.parseFloat throw.
                    item.setQtyDel(Float.parseFloat(item.getStringData(M4Item.ITM_FIELD_QTY)));
                }
                else 
                {
                    item.setStatus(status);
                }
            }
                
            if(includeStops && numTickets>1)
            {
               for(int i=0; i<stops.size(); i++)
               {
                  M4Stop tkt = stops.elementAt(i);
                   tkt.setStatus(status, false);
               }
            }
    }

    /**
     * null for a missing or blank value.
     */
    public synchronized String getJaulaAnt()
    {
        String stringData = stopExtraData!=null? stopExtraData.getData("JaulaAnt") : null;
        
        return stringData==null || stringData.trim().length()<1? null : stringData;
    }
    
    /**
     * StatusNote holds one note at a time, so setNoOrder and tempDepart replace each other.
     */
    public synchronized void setStatusNote(String note)
    {
        putExtraData("StatusNote", note);
    }
    
    public synchronized String getStatusNote()
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("StatusNote") : null;
    }
    
    /**
     * Written by setSignatureExtraData; IDNumType and IDNumber are also written by setIDExtraData.
     */
    public synchronized String getKinship()
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("Kinship") : null;
    }
    
    public synchronized String getIdNumberType()
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("IDNumType") : null;
    }
    
    public synchronized String getIdNumber()
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("IDNumber") : null;
    }
    
    /**
     * FirstName, LastName and JurisdictionID are written only by setIDExtraData.
     */
    public synchronized String getIDFirstName()//from form of id capture
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("FirstName") : null;
    }
    
    public synchronized String getIDLastName()//from form of id capture
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("LastName") : null;
    }
    
    public synchronized String getJurisdictionID()
    {
        return this.stopExtraData!=null? this.stopExtraData.getValue("JurisdictionID") : null;
    }

    /**
     * Overrides the cached flag without storing anything.
     */
    public synchronized void setAttachmentFlag(boolean value)
    {
        this.hasAttachment = value;
    }    
    
    /**
     * Marks the head and each sub stop as having an attachment; nothing is stored.
     */
    public synchronized void setPhoto()
    {
        this.hasAttachment = true;
       
        if(numTickets>1)
        {
            for(int i=0; i<numTickets-1; i++)
            {
                M4Stop subStop = this.stops.elementAt(i);
                subStop.setPhoto();
            }
        }
    }    
    
    /**
     * Column 9 is what getCustomerName, isRelay and isUALLocation read; in a group the write
     * reaches sub stops too.
     */
    public synchronized void setStopName(String name)
    {
        update(9, name);
    }

    /**
     * Column 34 is the trailer that isMultiTicket compares and isTempTrailer tests; in a group
     * both writes reach sub stops.
     */
    public synchronized void setTrailer(String trailer, String socketnum)
    {
        update(34, trailer);
        update(35, socketnum);
    }
    
    /**
     * Formats both load times with M4Util.Dttm, or returns null unless both are set.
     */
    public synchronized String[] getLoadUnloadTime()
    {
        String[] bdtdt = null;
        
        long bTime = getBeginLoadTime();
        long eTime = getEndLoadTime();
        
        if(bTime>0 && eTime>0)
        {
            bdtdt = new String[2];
            bdtdt[0]= M4Util.Dttm(bTime);
            bdtdt[1]= M4Util.Dttm(eTime);
        }
        
        return bdtdt;
    }
    
    /**
     * Clears the BLOD and ELOD profile keys, not this stop's BeginLoadTime and EndLoadTime extra
     * data.
     */
    public synchronized void clearLoadUnloadTime()
    {
        M4Profile.setData("BLOD", "", true);
        M4Profile.setData("ELOD", "", true);
    }

    /**
     * Removes the edits, so getAddressLine1 and getAddressLine2 fall back to Address1 and
     * Address2, or to column 10.
     */
    public synchronized void clearEditAddress()
    {
        this.clearExtraData("EditedAddr1");
        this.clearExtraData("EditedAddr2");
    }
    

    /**
     * Returns the first non-empty value of EditedAddr1, Address1 and column 10.
     */
    public synchronized String getAddressLine1()
    {
        String addr = null;
        
        if(this.stopExtraData!=null)
        {
            addr = this.stopExtraData.getValue("EditedAddr1");
            if(addr==null || addr.length()<=0)
                addr = this.stopExtraData.getValue("Address1");
            if(addr==null || addr.length()<=0) addr = null;
        }
        
        if(addr==null)
            addr = this.getStringData(10);
        
        return addr;
    }
    
    /**
     * Returns EditedAddr2, then Address2, then null; there is no column fallback.
     */
    public synchronized String getAddressLine2()
    {
        String addr = null;
        
        if(this.stopExtraData!=null)
        {
            addr = this.stopExtraData.getValue("EditedAddr2");
            if(addr==null || addr.length()<=0)
                addr = this.stopExtraData.getValue("Address2");
            
            if(addr==null || addr.length()<=0) addr = null;    
        }
        
        return addr;
    }
    
    public synchronized String getAddress()
    {
        return toAddress(getAddressLine1(),
                         getStringData(11),//city
                         getStringData(12),//state
                         getStringData(13));//zip
    }
    
    /**
     * Builds number+name+city+state+zip from column 10, not from the edited line. It keeps the
     * part before '#' and splits at the first space, e.g. "7 X Y #2" gives number "7" and name "X
     * Y". Without a space the whole text is the name and the number is empty. Returns "" when
     * getAddress is blank, and getAddress itself on any exception.
     */
    public synchronized String formatAddressForWaypoint()
    {//street number+street name+city+state+zip
        String addr = "", stNum="", stName="";
        
        try
        {
         if(getAddress().trim().length()>0)
            {
                addr = getStringData(10);
                try{                           //only the part before '#' is used
                    if(addr.contains("#")){
                      addr =  addr.split("#")[0];       
                    }
                    }
                catch(Exception e){
                    
                }
                
                if (addr != null)
                {
                   int i = addr.indexOf(" ");
                   if(i >= 0)
                   {
                       stNum = addr.substring(0, i);
                       stName = addr.substring(i).trim();
                   }                               
                   else
                   {
                       stName = addr;
                   }
                }
                
                addr =  stNum+"+"+stName+"+"+
                       getStringData(11)+"+"+
                       getStringData(12)+"+"+
                       toZip(getStringData(13));
            }
        }
        catch(Exception ex)
        { 
            addr = getAddress();
        }
        
        return addr;
    }

    public synchronized String getAddressOneLine()
    {
        StringBuffer addr = new StringBuffer();
        
        String ad1 = getAddressLine1();
        String city= getStringData(11);
        String state=getStringData(12);
        String zip = getStringData(13);
        
        if(ad1 != null)  { addr.append(ad1+"\n");}
        if(city!=null && city.length()>0) { addr.append(city+", "); }  // add space
        if(state!=null && state.length()>0) { addr.append(state + " "); }
        if(zip!=null && zip.length()>0) { addr.append(toZip(zip)); }
        
        return addr.toString();
    }
    
    public synchronized String getDisplayAddress()
    {
        String full = getAddress();
        String caddr= getAddressLine2();

        if(caddr!=null)
        {
            int indx = full.indexOf("\n");
            if(indx<0)
                full = full+"\n"+caddr;
            else
            full = full.substring(0,indx)+"\n"+
                   caddr+"\n"+//alternate address
                   full.substring(indx+1);
        }
        
        return full;
    }

    /**
     * Empty string when there is no extra data.
     */
    public  synchronized String getChargeToName()
    {
        return this.stopExtraData!=null? this.stopExtraData.getData("ChargeTo") : "";
    }

    public  synchronized String getContactName()
    {
        return this.stopExtraData!=null? this.stopExtraData.getData("Contact") : "";
    }
    
    /**
     * Column 9, with the contact name on a second line when isFXOOrder holds; isMealBreakStop
     * searches this combined text.
     */
    public synchronized String getCustomerName()
    {
        String name = getStringData(9);
        
        String contactName = getContactName();
        
        if (isFXOOrder() && contactName != null && contactName.length() > 0)
       		name += ("\n" + contactName);
        
        return name;
    }
    
    /**
     * Rates lateness against this ticket's own late limit, using the arrival time once arrived: 0
     * up to 15 minutes past tLate, 1 above 15 and up to 30, 2 beyond. E.g. tLate 10:00 and ETA
     * 10:20 differ by 1,200,000 ms, giving 1.
     */
    public synchronized int getTypeStatus()
    {
        int type=0;
        
        long tEta = this.tEta;
        
        if (this.tArrive > 0) tEta = this.tArrive; // stop is arrived, let it use arrival time 4 first checking 
        
        long timeDiff = tEta > tLate? tEta-tLate : 0;
        
        if(timeDiff > 1800*1000)
            type = 2;
        else if(timeDiff > 900*1000 && timeDiff<=1800*1000)
            type = 1;
        
        return type;
    }

    /**
     * Cuts a zip longer than five characters to five, e.g. "123456789" to "12345", unless one of
     * the two flags asks for the full code. Shorter values are returned unchanged, so calling it
     * on its own output changes nothing.
     */
    public synchronized String toZip(String zip)
    {
        if(zip!=null && zip.length()>5) //called multiple times
        {
            if(M4Flag.isRosenau() || M4Flag.displayFullZipCode())
                return zip;
  
            zip = zip.substring(0,5);
        }
        
        return zip;
    }

    public synchronized String toAddress(String addr1, String city, String state, String zip)
    {
        StringBuffer bf = new StringBuffer();
        
        if(addr1.trim().length()>0)
             bf.append(addr1);
        
        if(city.trim().length()>0) bf.append("\n"+city);
        if(state.trim().length()>0)  bf.append(", " +state);
        if(zip.trim().length()>0) bf.append(" "+toZip(zip));    
        
        return bf.toString();
    }

    /**
     * In the UK locale, 10 or 11 characters get spaces before the last six and the last three,
     * e.g. "01234567890" gives "01234 567 890". Elsewhere exactly 10 characters become dotted
     * groups, e.g. "1234567890" gives "123.456.7890". Other lengths are returned trimmed, and null
     * gives "".
     */
    public synchronized String toPhone(String phonenum)
    {
        String phone = "";
        
        if (phonenum != null)
        {
            phone = phonenum.trim();
            
            if (M4Flag.isLocaleUK())
            {
                if (phone.length() == 10 || phone.length() == 11)
                {
                    String s1 = phone.substring(phone.length() - 3);
                    String s2 = phone.substring(phone.length() - 6, phone.length() - 3);
                    phone = phone.substring(0, phone.length()-6) + " " + s2 + " " + s1;
                }
            }
            else
                if (phone.length() == 10) // 10 digits => ddd.ddd.dddd
                {
                    phone = phone.substring(0, 3) + "." + phone.substring(3, 6) + "." + phone.substring(6, 10);
                }
        }
           
        return phone;
    }
    
    /**
     * Shows the combined window from getEarlyTime and getLateTime. Month and day are added in
     * parentheses to an end whose day of month differs from stopDate's.
     */
    public synchronized String getTimeWindow()
    {
        long earlyTime = getEarlyTime();
        long lateTime = getLateTime();
        
        Date early = new Date(earlyTime);
        Date late = new Date(lateTime);
        
        String earlyText = M4Util.toTime(earlyTime);
        String lateText = M4Util.toTime(lateTime);

        earlyText = early.getDate() != stopDate.getDate()? String.format("%s (%d/%d)", earlyText,early.getMonth()+1, early.getDate()) : earlyText;
        lateText = late.getDate()!= stopDate.getDate()? String.format("%s (%d/%d)", lateText,late.getMonth()+1, late.getDate()) : lateText;

        return earlyText + " - " + lateText;
    }
    
    /**
     * Takes the latest early limit among the tickets, e.g. a head at 8:00 and a sub stop at 9:00
     * give 9:00.
     */
    public synchronized long getEarlyTime()
    {
        long earlyTime = tEarly;
        if (numTickets > 1)
        {
            if (stops != null)
            {
                M4Stop ms;
                long eTime;
                for (int i=0; i < stops.size(); i++)
                {
                    ms = stops.get(i);
                    eTime = ms.tEarly;
                    
                    if (eTime>earlyTime)
                    {
                        earlyTime = eTime;
                    }
                }
            }
        }
        
        return earlyTime;
    }

    /**
     * Takes the earliest late limit, e.g. 12:00 and 11:00 give 11:00; together with getEarlyTime
     * this narrows the window to what every ticket allows.
     */
    public synchronized long getLateTime()
    {
        long lateTime = tLate;
        
        if (numTickets > 1)
        {
            if (stops != null)
            {
                M4Stop ms;
                long lTime;
                for (int i=0; i < stops.size(); i++)
                {
                    ms = stops.get(i);
                    lTime = ms.tLate;
                    
                    if (lTime<lateTime)
                    {
                        lateTime = lTime;
                    }
                }
            }
        }
        
        return lateTime;
    }
    
    /**
     * The late limit only, with the same month/day rule as getTimeWindow.
     */
    public synchronized String getLatestTime()
    {
        long lateTime = getLateTime();
        
        Date late = new Date(lateTime);
        
        String lateText = M4Util.toTime(lateTime);

        lateText = late.getDate()!= stopDate.getDate()? String.format("%s (%d/%d)", lateText,late.getMonth()+1, late.getDate()) : lateText;

        return lateText;
    }
    
    /**
     * Decides whether tk2 joins tk1's group. False when either is null or a special stop, and
     * always false in one flag mode. The first test needs tk1 arrived, equal sEta, or equal
     * uppercased addresses when the differing-ETA flag is set. It also needs equal stop types
     * unless a flag allows different ones.
     */
    public static synchronized boolean isMultiTicket(M4Stop tk1, M4Stop tk2)
    {//whether tk2 belongs to the same stop as tk1
        boolean match=false;
        float[] loc1=null, loc2=null;
        
        // Amazon LH: no multi-ticket stops
        if(M4Flag.isAmazonLH()) return false;

        if(tk1!=null && tk2!=null && 
           !tk1.isSpecialStop() &&
           !tk2.isSpecialStop())
        {
           String addr1 = tk1.getAddress().toUpperCase();
           String addr2 = tk2.getAddress().toUpperCase();
           loc1 = tk1.getLatLon();
           loc2 = tk2.getLatLon();
            
           boolean sameLocation = loc1!=null && loc2!=null && 
                            loc1.length==2 && loc2.length==2 &&
                            loc1[0]==loc2[0] && loc1[1]==loc2[1];
            
           match = (tk1.hasArrived() || 
                    tk1.sEta.equals(tk2.sEta) || 
                    (M4Flag.DblTktDifferntETA() && addr1.equals(addr2))) && 
                   ((tk1.istoptype==tk2.istoptype) || M4Flag.DblTktDifferntStopType());
            
            // In the two flag modes tested here, the same test passes with matching coordinates in
            // place of matching addresses, and can turn a failed first test into a match.
            if((M4Flag.isOmni() || M4Flag.isCVSRetail()) && 
               (tk1.hasArrived() || 
                tk1.sEta.equals(tk2.sEta) || 
                (M4Flag.DblTktDifferntETA() && sameLocation)) && 
               ((tk1.istoptype==tk2.istoptype) || M4Flag.DblTktDifferntStopType()))
            { // CXE or CVS specific multi-stop detection
                match = true;
            }
            
            // Arrival times must be equal, or both set and at most 60,000 ms apart. At minute
            // resolution, 10:00 and 10:01 match but 10:00 and 10:02 do not, and an arrived ticket
            // never matches one that has not arrived.
            if (match)
            {
                match = tk1.tArrive == tk2.tArrive || 
                        (tk1.tArrive > 0 && tk2.tArrive > 0 && Math.abs(tk1.tArrive - tk2.tArrive) <= 60*1000);
                // Departure times follow the same rule.
                if (match)
                {
                    match = tk1.tDepart == tk2.tDepart || 
                            (tk1.tDepart > 0 && tk2.tDepart > 0 && Math.abs(tk1.tDepart - tk2.tDepart) <= 60*1000);
                }
            }    
            
            // Two non-blank, different trailers in column 34 keep the tickets apart, unless a flag
            // allows it.
            if (match)
            {
                String trailer1 = tk1.getStringData(34);
                String trailer2 = tk2.getStringData(34);

                if (trailer1 != null && trailer2 != null && trailer1.trim().length() > 0 &&
                    trailer2.trim().length() > 0 && !trailer1.equals(trailer2) && !M4Flag.isOakHarborLineHaul())
                    match = false;
            }
            
            // In the same two modes, a NoOrder mark on either ticket prevents grouping.
            if (match && (M4Flag.isOmni() || M4Flag.isCVSRetail()) && (tk1.hasNoOrder() || tk2.hasNoOrder()))
                match = false;
            
            // In the isFlash mode the coordinates must also match exactly.
            if(M4Flag.isFlash()) 
            {//Flash also requires the same location
                return match && sameLocation;
            }
        }
        
        return match;
    }
    
    /**
     * Writes the number as decimal text, e.g. 1 as "1".
     */
    private synchronized void update(int pos, int d)
    {
        this.update(pos, String.valueOf(d));
    }

    /**
     * Float text keeps a decimal point, e.g. 5 becomes "5.0".
     */
    private synchronized void update(int pos, float f)
    {
        this.update(pos, String.valueOf(f));
    }

    /**
     * Central column writer. It saves to the database through the shared stopMgr under this row's
     * key, updates the in-memory row and refreshes derived fields. For a group head it repeats the
     * write on each sub stop through the includeStops overload, so a sub stop with its own sub
     * stops passes it further down.
     */
    private synchronized void update(int pos, String d)
    {
        // stopMgr must already exist; listAllStops and delete create it.
        stopMgr.update(this.index, pos, d);
        this.setData(pos, d);
        this.updateLocalData(pos, d);
        
        if(this.numTickets > 1)
        {
            for(int i=0; i<this.stops.size(); i++)
            {
                M4Stop tkt = this.stops.elementAt(i);
                tkt.update(pos, d, true);
            }
        }
    }
    
    /**
     * Same write, but passed to sub stops only when includeStops is true.
     */
    private synchronized void update(int pos, String d, boolean includeStops)
    {
        stopMgr.update(this.index, pos, d);
        this.setData(pos, d);
        this.updateLocalData(pos, d);
        
        if(includeStops && this.numTickets > 1)
        {
            for(int i=0; i<this.stops.size(); i++)
            {
                M4Stop tkt = this.stops.elementAt(i);
                tkt.update(pos, d);
            }
        }
    }
    
    /**
     * Keeps derived fields in step with the column just written. Column 2 rebuilds sEta and tEta
     * from column 5's date, and column 5 rebuilds sDate and stopDate. Columns 38 and 39 rebuild
     * arrival, departure and service minutes through getTime; other columns need nothing. Column 5
     * must hold a valid date before 2, 38 or 39 are written.
     */
    private synchronized void updateLocalData(int pos, String data)
    {
      switch(pos)
      {
        case 2://eta
          String date = this.getStringData(5);
          this.sEta = M4Util.toTime(data);
          Date tmp = this.getDateNoSecond();
          tmp.setYear(Integer.valueOf(date.substring(0, 4)).intValue()-1900);
          tmp.setDate(1);
          tmp.setMonth(Integer.valueOf(date.substring(4, 6)).intValue() - 1);
          tmp.setDate(Integer.valueOf(date.substring(6, 8)));
          tmp.setHours( Integer.valueOf(data.substring(0, 2)) );
          tmp.setMinutes( Integer.valueOf(data.substring(2, 4)) );
          
          this.tEta = tmp.getTime();
          break;
          
        // Builds a new Date at the current minute with this date, replacing stopDate rather than
        // changing the old object.
        case 5://stop date
          sDate = M4Util.formatDateYYYYMMDD(data);
          
          tmp = this.getDateNoSecond();
          tmp.setYear(Integer.valueOf(data.substring(0, 4)).intValue()-1900);
          tmp.setDate(1);
          tmp.setMonth(Integer.valueOf(data.substring(4, 6)).intValue() - 1);
          tmp.setDate(Integer.valueOf(data.substring(6, 8)));
          this.stopDate = tmp; // stopDate for stop sequence ordering by date
  
          break;

        case 38://arrival
            this.tArrive = this.getTime(pos);
            break;
        // Integer minutes, as in initDateTime.
        case 39://departure
            this.tDepart = this.getTime(pos);
            if(this.tDepart > 0)
                this.tSvc = Math.round((this.tDepart-this.tArrive)/1000/60);
        break;

       default:
      }//end switch
    }
    
    /**
     * Sums column 8 of this ticket's items only, skipping unparsable values; "3" and "2.5" give
     * "5.5", and no items give "0.0".
     */
    public synchronized String getQuantity()
    {//item.qty 
        float qty=0;
        String qty2;
        
        if(this.items!=null)
        {
            int size = this.items.size();
            
            for(int i=0; i<size; i++)
            {
                M4Item item = this.items.elementAt(i);
                //orig qty column 8
                qty2 = item.getStringData(8); 
                try {qty+=Float.valueOf(qty2);}
                catch(Exception e) {}
            }
        }
        
        return String.valueOf(qty);
    }
    
    public synchronized String getItemCount()
    {
        return ""+(this.items!=null? this.items.size() : 0);
    }
    
    /**
     * Sums getActualWeight of this ticket's items, counting null as 0 and skipping unparsable
     * values.
     */
    public synchronized String getWeight()
    {//sum of item actual weights
        float weight=0;
        M4Item item;
        String weight2;
        
        if(this.items!=null)
        {
            int size = this.items.size();

            for(int i=0; i<size; i++)
            {
                item = this.items.get(i);
                
                weight2 = item.getActualWeight();
                weight2 = weight2==null? "0" : weight2;
                try {weight+=Float.parseFloat(weight2);} 
                catch(Exception e) { }
            }
        }
        
        return String.valueOf(weight);
    }
    
    /**
     * Column 3 as an integer, 0 when missing or unparsable; compareTo sorts by it.
     */
    public synchronized int getDropno()
    {
        int seq=0;
        String str = this.getStringData(3);
        if(str!=null)
        {
           try
            {
              seq = Integer.valueOf(str);       
            }
            catch(Exception e) { }
        }    
        
        return seq;
    }
    
    /**
     * Prefers the signname extra data written by setSigner over the column 40 text.
     */
    public synchronized String getSigner()
    {
        //single results from one signature
        //multiple signature return concat of signames
        
        String signature = this.getExtraData("signname", false); 
        
        if (signature == null)
            signature = this.getStringData(40); 
        
        return signature;
    }
    
    /**
     * Converts HHMM or HMM text in column pos to epoch milliseconds on column 5's date, e.g.
     * "0930" and "930" both give 9:30. Blank text or any other length gives 0.
     */
    public synchronized long getTime(int pos)
    {//arrive, depart time
        long msec=0;
        
        String sDttm0 = this.getStringData(pos).trim();
        
        if(!sDttm0.equals(""))
        {
            Date t=null;
            
            t = this.getDateNoSecond();
            
            String sDate = this.getStringData(5);
   
            t.setYear(Integer.valueOf(sDate.substring(0, 4)).intValue()-1900);
            t.setDate(1);
            t.setMonth(Integer.valueOf(sDate.substring(4, 6)).intValue() - 1);
            t.setDate(Integer.valueOf(sDate.substring(6, 8)));
   
            if(sDttm0.length()==4)
            {
              t.setHours( Integer.parseInt( sDttm0 .substring(0, 2)));
              t.setMinutes( Integer.parseInt(sDttm0.substring(2, 4)));
              msec = t.getTime();
            }
            else if(sDttm0.length()==3)
            {
              t.setHours( Integer.parseInt(sDttm0.substring(0, 1)) );
              t.setMinutes( Integer.parseInt(sDttm0.substring(1, 3)) );
              msec = t.getTime();
            }
        }
        
        return msec;
    }
    
    /**
     * Consumes barcodes that equal a ticket of this group. Each match is added once to
     * selectedTickets, and one occurrence is removed from the caller's list. Returns the
     * leftovers, or null when none remain; e.g. [T1, X] against tickets T1 and T2 returns [X].
     */
    public synchronized ArrayList<String> getTicketsByBarcodes(ArrayList<String> barcodes)
    {//tickets include this stop 
        if (barcodes != null)
        {
            int existing = 0;
            
            for (int i=0; i < numTickets; i++)
            {
                M4Stop ms = (i==0? this : this.stops.elementAt(i-1)); 
                if((existing = barcodes.indexOf(ms.ticket))>=0)
                {
                    if(selectedTickets==null)
                        selectedTickets = new ArrayList<String>();
                    
                    if(selectedTickets.indexOf(ms.ticket)<0)
                        selectedTickets.add(ms.ticket);
                    
                    barcodes.remove(existing);
                }
            }
            
            //no barcodes left: all matched a ticket
            barcodes = barcodes.size()<=0? null : barcodes;
        }
        
        return barcodes;
    }

    /**
     * Asks M4Media by serial number on every call, unlike the cached field.
     */
    public synchronized boolean hasAttachment()
    {
        return M4Media.hasStop(this.serialno);
    }
    
    /**
     * Writes "1" to column 47 (and to sub stops in a group), which sets the bit hasAcknowledged
     * tests.
     */
    public synchronized void acknowledged()
    {
        update(47, 1);
    }

    /**
     * Reads column 47 as hex and tests bit 0: "1" and "3" count as acknowledged, "2" and "A" do
     * not, and unparsable text does not.
     */
    public synchronized boolean hasAcknowledged()
    {
        boolean acknowledged = false;
        String v = this.getStringData(47);
        if (v != null && v.length() > 0)
        {
            try
            {
                int changed = Integer.parseInt(v, 16);
                acknowledged = (changed & 0x0001) == 1;
            }
            catch(Exception ex) {}
        }
        
        return acknowledged; 
    }    
    
    public synchronized void setNoOrder()
    {
            setStatusNote(StatusNote_NoOrder);
    }
    
    /**
     * Stores an empty note, whereas clearTempDeparted stores null; both make hasNoOrder false.
     */
    public synchronized void clearNoOrder()
    {
            setStatusNote("");
    }
    
    public synchronized boolean hasNoOrder()
    {
            String note = this.getStatusNote();
            
            return note!=null && note.equals(StatusNote_NoOrder);
    }
    
    public synchronized void tempDepart()
    {
        setStatusNote(StatusNote_TempDepart);
    }
    
    public synchronized boolean hasTempDeparted()
    {
        String note = this.getStatusNote();
        
        return note!=null && note.equals(StatusNote_TempDepart);
    }

    /**
     * Needs at least three characters, the shortest HMM time that getTime accepts.
     */
    public synchronized boolean hasTempArrived()
    {
        String tmpArr = getExtraData("TempArrivalTime", false);
        return  tmpArr!=null && tmpArr.length()>=3;
    }
    
    public synchronized void clearTempDeparted()
    {
            setStatusNote(null);
    }
    
    //for recipient email address
    public synchronized void setEmail(String email)
    {
        // Cached and stored for the head and each sub stop; an empty string makes getEmail return
        // null.
        this.email = email;
        putExtraData("email", email);
        
        if(this.stops!=null)
        {
            int size = this.stops.size();
            
            for(int i=0; i<size; i++)
                this.stops.elementAt(i).putExtraData("email", email);
        }
    }
    
    /**
     * Uses the cached value first, an empty one meaning none. Otherwise only types 7 and 8 read
     * the email extra data. A missing key caches "", so later calls skip the lookup.
     */
    public synchronized String getEmail()
    {
        String value=null;
        
        if(email!=null)
        {
            value = email.length()>0? email : null;
        }
        else if(this.istoptype == 7 ||
                this.istoptype == 8)
        {
            if(stopExtraData!=null)
            {
                value = stopExtraData.getData("email");
                
                if(value==null)
                    email="";
            }
        }
        
        return value;
    }
    
    /**
     * Returns "", "SIG", "ID" or "SIGID" according to Y or y in SignatureRequired and IDRequired;
     * callers test it with contains.
     */
    public synchronized String getSignatureIDPhotoReq()
    {
        String value = "";
        
        if(stopExtraData!=null)
        {
            String part = stopExtraData.getData("SignatureRequired");
            if(part!=null && (part.contains("Y")||part.contains("y")))
                value += "SIG";
            
            part = stopExtraData.getData("IDRequired");
            if(part!=null && (part.contains("Y")||part.contains("y")))
                value += "ID";
        }
        
        return value;
    }

    /**
     * Sets the flag on the extra data of each ticket that has it; tickets without extra data are
     * skipped.
     */
    public synchronized void needEmailReceipt(boolean need)
    {
        if(stopExtraData!=null)//this
            stopExtraData.needEmailReceipt = need;
        
        if(this.stops!=null)
        {
            int size = this.stops.size();
            
            for(int i=0; i<size; i++)
            {
                M4Stop stop2 = this.stops.elementAt(i);
                if(stop2.stopExtraData!=null)
                    stop2.stopExtraData.needEmailReceipt = need;
            }
        }
    }

    /**
     * Checks one column, given by its number. 41 needs a status of 0 or more. 40 needs a signer
     * that is not blank or "-", has one '^' part and does not start with '+', so "A^B" fails. 21
     * needs a positive COD, a payment type in column 44 or order type COD. 44 needs a payment
     * type, and any other number returns false.
     */
    public synchronized boolean isCompleted(int which)
    {
       boolean done = false;

       String slist; 
       List lst;

       switch(which)
       {
        case 41:    //0x29 status
           if(getStatus() >= 0)
               done = true; 
           break;
        case 40:    //0x28 signer names
           slist = getSigner();
           if(slist==null)
               break;
           slist = slist.trim();
           if(slist.length()> 0 && !slist.equals("-"))
           {
               lst = M4Util.ParseString(slist, "^");
               if(lst.size()==1 && !slist.startsWith("+"))
                   done = true; //
           }
           break;
        case 21:    //0x15 COD
          slist = getStringData(44);
          float cod = 0;
          try
          {
            cod = Float.parseFloat(getStringData(21));
          }
          catch(Exception e) { }
          
          if(cod>0 || (slist!=null&& slist.length()>0))
            done = true; //
          
          String type = getOrderType();
          if(type!=null && type.equals("COD"))
            done = true;

           break;
        case 44:   //0x2C payment type
          slist = getStringData(which);
          if(slist!=null&& slist.length()>0)
                 done = true;                 
           break;
       }
               
       return done;
    }

    /**
     * Splits the group by selectedTickets. Sub stops whose selection differs from the head's are
     * moved into a new group headed by the first of them, and are removed from this one. E.g. A
     * (head) and B selected, C and D not, leaves A with B here and returns C with D. Returns null
     * when nothing is selected or every sub stop matches the head.
     */
    public synchronized M4Stop splitTickets()
    {//remove selected tickets from tickets, selected ones are all added
     //a new Stop object
        M4Stop split=null, stop2;
        boolean selected;
        String ticket = null;
        int i=0, indx;
        
        if(selectedTickets!=null)
        {
            selected = (indx=selectedTickets.indexOf(this.ticket))>=0;
            
            for(i=0; i<numTickets-1; i++)
            {
                stop2 = this.stops.elementAt(i);
                ticket = stop2.ticket;
                
                indx = selectedTickets.indexOf(ticket);
                
                if((selected && indx<0) || (!selected && indx>=0))
                {
                    if(split==null)
                    {
                        // The new head's earlier sub stops are dropped, so its group holds only
                        // the moved tickets.
                        if(stop2.stops!=null)
                        {
                            stop2.removeAllStop();
                        }
                        split = stop2;
                    }
                    else
                    {
                        split.addStop(stop2);//add 
                    } 
                }
            }
            //list now has selected tix, remove from this
            if(split!=null)
            {
                // removeStop recomputes numTickets, so after these removals it counts only the
                // remaining tickets.
                this.removeStop(split);
                
                i=0;
                int size = split.getStopCount();
                
                while (i < size)
                {
                	stop2 = split.stops.elementAt(i);
                    this.removeStop(stop2);
                    i++;//this for
                }
            }
        }
          
        return split;
    }
    
    /**
     * Adds split and its sub stops to this group; addStop ignores duplicates, and split keeps its
     * own list.
     */
    public synchronized void mergeStop(M4Stop split)
    {
        addStop(split);
        
        if (split != null && split.stops != null)
        {
            int size = split.getStopCount();
            
            for (int i = 0; i < size; i++)
            {
                M4Stop stop2 = split.stops.elementAt(i);
                addStop(stop2);
            }
        }
    }
    
    /**
     * Depends only on the global isFlash flag, not on this stop's data.
     */
    public synchronized boolean isFXOOrder()
    {
        return M4Flag.isFlash();
    }
    
    public synchronized boolean isRouteWork()
    {
        return sOrderType!=null && sOrderType.contains("RW");
    }
    
    public synchronized boolean isLastMile()
    {
        String value = this.getExtraData("OrderType", false);
        return value!=null && value.contains("LM");
    }
    
    /**
     * The SpecialServices checks are single-letter substring tests, so "OQ" makes both isORMD and
     * isSQE true.
     */
    public synchronized boolean isORMD()
    {
        String value = this.getExtraData("SpecialServices", false);
        return value!=null && value.contains("O");
    }
    
    public synchronized boolean isSQE()
    {
        String value = this.getExtraData("SpecialServices", false);
        return value!=null && value.contains("Q");
    }

    public synchronized boolean isHazmat()
    {
        String value = this.getExtraData("SpecialServices", false);
        return value!=null && value.contains("H");
    }
    
    /**
     * Joins open and close times with " - ", leaving a side empty when missing, e.g. open "0800"
     * alone gives "0800 - ".
     */
    public synchronized String getPUHrsOfOperation()
    {//pickup open,close time
        String htime = this.getExtraData("PickupOpenTime", false);
        
        htime = htime!=null? htime : "";
        String time4 = this.getExtraData("PickupCloseTime", false);
        htime = htime.concat(" - ");
        htime = time4!=null? htime.concat(time4) : htime;
    
        return htime;
    }
    
    public synchronized String getDELHrsOfOperation()
    {//delivery open,close time
        String htime = this.getExtraData("DeliveryOpenTime", false);
        htime = htime!=null? htime : "";
        String time4 = this.getExtraData("DeliveryCloseTime", false);
        htime = htime.concat(" - ");
        htime = time4!=null? htime.concat(time4) : htime;
        
        return htime;
    }
    
    public synchronized String getSpecialServices()
    {//pickup or deliver
        return this.getExtraData("SpecialServices", false);
    }
    
    public synchronized boolean isOversizedShipment()
    {
        String value = this.getExtraData("OversizeOrderFlag", false);
        return value!=null && value.contains("Y");
    }    
    
    public synchronized String getDeliveryZone()
    {
        return this.getExtraData("DeliveryZone", false);
    }
    
    public synchronized String getDeliveryType()
    {
        return this.getExtraData("CustomerSpecificDeliveryType", false);
    }
    
    public synchronized boolean isAssetMove()
    {
        return sOrderType!=null && sOrderType.contains("AST");
    }
    
    /**
     * Case-sensitive substring tests on LoadType.
     */
    public synchronized boolean isFullLoad()
    {
        String value = this.getExtraData("LoadType", false);
        return value!=null && value.contains("load");
    }
    
    public synchronized boolean isEmptyLoad()
    {
        String value = this.getExtraData("LoadType", false);
        return value!=null && value.contains("empty");
    }
    
    /**
     * True only in the isFlash mode, when the uppercased stop name contains "FOR:".
     */
    public synchronized boolean isRelay()
    {
        String stopName = getStringData(9);
        if (stopName != null)
            stopName = stopName.toUpperCase();
        
        return M4Flag.isFlash() && stopName!=null && 
               stopName.contains("FOR:");
    }
    
    /**
     * In the isFlash mode, true when the trimmed, uppercased stop name contains the trimmed,
     * uppercased RWUndelivLocCustName value.
     */
    public synchronized boolean isUALLocation()
    {//according to stop name
        String stopName = getStringData(9);
        if (stopName != null)
            stopName = stopName.toUpperCase().trim();
        
        String retCustName = getExtraData("RWUndelivLocCustName", false);
        if (retCustName != null)
            retCustName = retCustName.toUpperCase().trim();
        
        return M4Flag.isFlash() && stopName!=null && retCustName != null &&
               stopName.contains(retCustName);
    }
    
    /**
     * The same blank-letter condition the constructor uses for type 3 in a transit profile, plus
     * at least one character after the blank.
     */
    public synchronized boolean isBusStop()
    { 
        String inv = getStringData(23);
        return M4Profile.isTransit() && inv!=null && 
               inv.length()>1 && inv.charAt(0)==' ';
    }
    
    /**
     * Type 3 stops whose customer name contains unch, eal or inner in all lower or all upper case;
     * "Lunch" matches and "lUnch" does not.
     */
    public synchronized boolean isMealBreakStop()
    { 
        String name = getCustomerName();
        return  
               this.istoptype == 3 && 
              (name.contains("unch") || name.contains("UNCH") ||
               name.contains("eal")  || name.contains("EAL") || 
               name.contains("inner")|| name.contains("INNER"));
    }
    
    public synchronized boolean isHook()
    {
        return this.istoptype == 0;
    }
    
    public synchronized boolean isDrop()
    {
        return this.istoptype == 4;
    }
    
    public synchronized boolean isPickup()
    {
        return this.istoptype == 2 ||
               this.istoptype == 8;
    }
    
    public synchronized boolean isDelivery()
    {
        return this.istoptype == 1 ||
               this.istoptype == 7;
    }
    
    public synchronized boolean isGoto()
    {
        return this.istoptype == 10;
    }
        
    public synchronized boolean isFinishStop()
    {
        return this.istoptype == 6;
    }
    
    /**
     * isMultiTicket never groups stops of these types.
     */
    public synchronized boolean isSpecialStop()
    {
        return this.istoptype == 0 ||
               this.istoptype == 4 ||
               this.istoptype == 5 ||
               this.istoptype == 6 ||
               this.istoptype == 3 ||
               this.istoptype == 9;
    }
    
    /**
     * Types 0, 4, 3 and 9 only; types 5 and 6 are special but not in this set.
     */
    public synchronized boolean canResequence()
    {
        return this.istoptype == 0 ||
               this.istoptype == 4 ||
               this.istoptype == 3 ||
               this.istoptype == 9;
    }
    
    /**
     * The constructor sets priority 1 for rows with FLA in column 23.
     */
    public synchronized boolean isFlashStop()
    {//Flash stops(priority 1)
        return this.priority == 1;
    }
    
    public synchronized boolean isReservation()
    {
        return this.stopExtraData!=null? 
               this.stopExtraData.getData("Reserved")!=null : 
               false;
    }
    
    public synchronized boolean hasDoneRedo()
    {
        boolean isDone = false;
        if (this.stopExtraData != null)
        {
            String flag = this.stopExtraData.getValue("Redo");
            isDone = flag != null && flag.equals("Y");
        }
        return isDone;
    }
    
    public synchronized void doneRedo()
    {
        putExtraData("Redo", "Y");
    }
    
    /**
     * Substring test for TMP in the trailer column that setTrailer writes.
     */
    public synchronized boolean isTempTrailer()
    {
        boolean isTemp = false;
        
        isTemp = this.getStringData(34).contains("TMP");
        
        return isTemp;
    }
    
    /**
     * Compares the raw column 2 text, unlike isMultiTicket, which compares sEta.
     */
    public synchronized boolean sameETA(M4Stop stop)
    {
        boolean same = false;
        
        String eta = this.getStringData(2);
        String eta2 = stop.getStringData(2);
        
        if (eta != null && eta2 != null) {
            same = eta.equals(eta2);
        }
        
        return same;
    }
    
    public synchronized int getSelectedTicketsCount()
    {
        return this.selectedTickets!=null? selectedTickets.size() : 0;
    }
    
    /**
     * No selection counts as everything selected, so each ticket passes until something is chosen.
     */
    public synchronized boolean isTicketSelected(String tktno)
    {
        return this.selectedTickets==null || 
               this.selectedTickets.size()<=0 ||
               (this.selectedTickets.indexOf(tktno)>=0);
    }
    
    /**
     * Positive codes other than IE; 0, -1 and -2 are not exceptions.
     */
    public synchronized boolean isException()
    {
        int status = this.getStatus();
        return status > 0 && status!=M4RetCode.RCT_ICODE_IE;
    }
    
    /**
     * Live vector of this ticket's items only; may be null.
     */
    public synchronized Vector<M4Item>  getItems()
    {
        return items;
    }
    
    /**
     * Never null: the head's items first, then each sub stop's in group order.
     */
    public synchronized ArrayList<M4Item>  getAllItems()
    {
        ArrayList<M4Item> list = new ArrayList<M4Item>();
        M4Stop stop;
        
        for(int i=0; i<this.numTickets; i++)
        {
            stop = i>0? stops.elementAt(i-1) : this;
            
            if(stop.items!=null)
            {
                for (int j=0; j < stop.items.size(); j++)
                {
                    M4Item item = stop.items.elementAt(j);
                    list.add(item); 
                }
            }
        }
        
        return list;
    }
    
    
    /**
     * Only tickets whose requireScanItem holds contribute, and only items with a scancode; null
     * when none qualify.
     */
    public synchronized ArrayList<M4Item>  getItemsRequiredScan()
    {
        ArrayList<M4Item> list = null;
        M4Stop stop;
        
        for(int i=0; i<this.numTickets; i++)
        {
            stop = i>0? stops.elementAt(i-1) : this;
            
            if(stop.requireScanItem())
            {
                if(stop.items!=null)
                {
                    for (M4Item item : stop.items)
                    if (item.hasScancode())
                    {
                        if (list == null)
                            list = new ArrayList<M4Item>();
                           
                        list.add(item); 
                    }
                }
            }
        }
        
        return list;
    }
    
    /**
     * Compares barcode with column 3 of every item in the group, skipping the given item by
     * identity; a null item checks every item.
     */
    public synchronized boolean existItem(M4Item item, String barcode)
    {//another item of this stop with the same barcode
        ArrayList<M4Item> list = getAllItems();
        M4Item item2;
        boolean exist = false;
        
        int size = list.size();
        for (int i=0; !exist && i < size; i++)
        {
            item2 = list.get(i);
            if(barcode.equals(item2.getStringData(3)) && (item==null || item!=item2))
                exist = true;
        }
        
        return exist;
    }
    
    /**
     * Adds or removes one ticket number, creating the list on the first selection; deselecting
     * with no list does nothing.
     */
    public synchronized void updateSelectedTickets(String tktno, boolean selected)
    {
        if(selectedTickets!=null)
        {
            int indx = this.selectedTickets.indexOf(tktno);
            if(selected && indx<0) 
                this.selectedTickets.add(tktno);
            else if(!selected && indx>=0)
                this.selectedTickets.remove(indx);
        }
        else if(selected)
        {
            this.selectedTickets = new ArrayList<String>();
            this.selectedTickets.add(tktno);
        }
    }
    
    /**
     * Keeps the caller's list itself, so later changes to that list show here.
     */
    public synchronized void updateSelectedTickets(ArrayList<String> list)
    {
        this.selectedTickets = list;
    }
    
    /**
     * With includeStops, joins the head's value with each sub stop's value for key, separated by a
     * blank line: head "X" and sub "Y" give "X\n\nY". Returns null when nothing is found; a
     * missing head value leaves a leading blank line.
     */
    public  synchronized String getExtraData(String key, boolean includeStops)
    {//key/value of extra data
        String strData = null;
        String str2, str3;
        StringBuffer buffer = new StringBuffer();
        
        if (stopExtraData!=null)//this
        {
            str2 = stopExtraData.getValue(key);
            
            if(str2!=null) buffer.append(str2);
        }
        
        if(includeStops && stops!=null)
        {
            int size = stops.size();
            
            for(int i=0; i<size; i++)
            {
                M4StopData data2 = stops.elementAt(i).stopExtraData;
                
                if(data2!=null)
                {
                    str3 = data2.getData(key);
                    
                    if(str3!=null) 
                    {
                        buffer.append("\n\n"+str3);
                    }
                }
            }
        }
        
        if(buffer.length()>0)
            strData = buffer.toString();
        
        return strData;
    }    
    
    /**
     * When no extra data exists yet, creates the record through StopDataManager.add and reloads
     * it, so later writes go to the cached object.
     */
    public synchronized void putExtraData(String key, String val)
    {//key/value of extra data
        if (stopExtraData!=null)//this
        {
            stopExtraData.putData(key, val);
        }
        else
        {
            StopDataManager stopData = new StopDataManager();
            stopData.add(serialno, key, val);
            stopExtraData = stopData.getExtraData(serialno);
        }
    }
    
    /**
     * Does nothing when there is no extra data; otherwise stores null for the key.
     */
    public synchronized void clearExtraData(String key)
    {//key/value of extra data
        if (stopExtraData!=null)//this
        {
            stopExtraData.putData(key, null);
        }
    }
    
    /**
     * Checks the head, then the sub stops until one has add-ons.
     */
    public synchronized boolean hasAddOns(boolean includeStops)
    {
        boolean hasPlan = this.hasAddOns();
        
        if (hasPlan == false && (stops != null && includeStops))
        {
            M4Stop stop;
            for (int i=0; hasPlan == false && i < numTickets-1; i++)  
            {
                stop = stops.elementAt(i);
                hasPlan = stop.hasAddOns();
            }
        }
        
        return hasPlan;
    }        
    
    /**
     * Requires WNMSckFsEligbl to equal "N" and WNMSno to be non-empty.
     */
    private synchronized boolean hasAddOns()
    {
        boolean hasPlan = false;
        if (stopExtraData != null)
        {
            //not eligible and has a WNMSno
            String str = stopExtraData.getData("WNMSckFsEligbl");
            if (str != null && str.equals("N"))
            {
               str = stopExtraData.getData("WNMSno");
               if(str!=null && str.length()>0)
               {
                   hasPlan = true;
               }
            }
        }
        
        return hasPlan;
    }    

    /**
     * For each pass i from 1 to the entry count, adds every key that contains the digits of i, as
     * the text after those digits plus " $" and the value. E.g. key "K1X" with value "5" gives "X
     * $5" on pass 1. A key is added again on each later pass whose number it contains. Returns
     * null when there is no extra data or no WNMPlan entries.
     */
    public synchronized ArrayList<String> getAddOnPlans()
    {//this
        ArrayList<String> plans = null;
        String key=null;
        int pos;
        Map<String, String > ascData=null;
        
        if(stopExtraData != null)
        {
             ascData = stopExtraData.listKeyValues("WNMPlan");

            if (ascData!= null)
            {
              int size = ascData.size();
              plans = new ArrayList<String>();
              
              for(int i=1; i <= size; i++)//each
              {
                  Iterator<Map.Entry<String, String>> iter = ascData.entrySet().iterator();
                  while (iter.hasNext()) 
                 {
                    Map.Entry<String, String> e = iter.next();
              
                    key = e.getKey();
                    pos = key.indexOf(String.valueOf(i));//1,2,3,4..
                    if(pos>=0)
                       plans.add(key.substring(pos+1)+" $"+e.getValue());
                }
              }
            }
        }

        return plans;
    }
    
    /**
     * True when departed or when WNMSell is set; requires stopExtraData when not departed.
     */
    public synchronized boolean hasAddOnsCompleted()
    {
        return tDepart > 0
                || stopExtraData.getData("WNMSell") != null;
    }    
    
    /**
     * True when any item in the group has a SKU.
     */
    public synchronized boolean hasSKU()
    {
        ArrayList<M4Item> list = getAllItems();
        boolean hasSKU = false;
        
        M4Item item;
        
        if (list != null)
        {
            int size = list.size();
            int i=0;
            
            for (; !hasSKU && i < size; i++)
            {
                item = list.get(i);
                hasSKU = item.hasSKU();
            }
        }
        
        return hasSKU;
    }    
    
    /**
     * True in the isFXOOrder mode, when M4Flag.requireScanItem accepts this stop, or when the
     * extra data requires it.
     */
    public synchronized boolean requireScanItem()
    {
        boolean required = isFXOOrder() || M4Flag.requireScanItem(this);
        
        if(!required)
        {
            required = stopExtraData!=null && 
                       stopExtraData.requireScanItem();
        }
        
        return required;
    }
    
    /**
     * Null rather than empty when no item in the group has a SKU.
     */
    public synchronized ArrayList<M4Item> getSKUItems()
    {
        ArrayList<M4Item> list = getAllItems(); 
        M4Item item;
        ArrayList<M4Item> skuList = new ArrayList<M4Item>();
        
        if (list != null)
        {
            int size = list.size();
            for (int i=0; i < size; i++)
            {
                item = list.get(i);
                if (item.hasSKU())
                    skuList.add(item);
            }
        }
        
        return skuList.size() == 0 ? null : skuList;
    }

    /**
     * Starts from this ticket's three-character type. Outside the two flag modes excluded here,
     * each sub stop with a different non-blank type replaces it, so the last such sub stop
     * decides. E.g. head "", then sub stops "COD" and "FTG", gives "FTG".
     */
    public synchronized String getOrderType()
    {//"FTG","COD","BLD"...
        String type = getOneOrderType();
        String type2;
        M4Stop stop;
        
        if(!M4Flag.isJoerns() && !M4Flag.isCoppel())
        {
           if(numTickets>1 && stops!=null)
            {
               int size = stops.size();
               
               for(int i=0; i<size; i++)
               {
                   if((stop = stops.elementAt(i))!=null)
                   {
                       type2 = stop.getOneOrderType();
                       if((type2!=null) && (type2.trim().length()>0) && (!type2.equals(type)))
                           if(
                                   !M4Flag.isOakHarbor() || 
                                   (
                                           !type2.equals("") && 
                                           type2.trim().length() >= 1
                                   )
                           ) {
                               
                               type = type2;
                           }
                   }
               }
            }
        }
        
        return type;
    }   
    
    /**
     * Like getOrderType, but outside the mode tested in the condition a sub stop's type is taken
     * only while the current type is blank. The first non-blank type therefore fills it in, and
     * the same example gives "COD".
     */
    public synchronized String getOrderType2()
    {//"FTG","COD","BLD"...
        String type = getOneOrderType();
        String type2;
        M4Stop stop;
        
        if(!M4Flag.isJoerns() && !M4Flag.isCoppel())
        {
           if(numTickets>1 && stops!=null)
            {
               int size = stops.size();
               
               for(int i=0; i<size; i++)
               {
                   if((stop = stops.elementAt(i))!=null)
                   {
                       type2 = stop.getOneOrderType();
                       if((type2!=null) && (type2.trim().length()>0) && (!type2.equals(type)))
                           if (
                                 M4Flag.isOakHarbor() ? (
                                       !type2.equals("") && 
                                       type2.trim().length() >= 1
                                 ) : (type == null || type.trim().equals("") ) 
                               )
                               type = type2;
                   }
               }
            }
        }
        
        return type;
    }   

    /**
     * First three characters of sOrderType, e.g. "CODX" gives "COD"; shorter or null values are
     * returned as they are.
     */
    public synchronized String getOneOrderType()
    {//"FTG","COD","BLD"...
        String type = this.sOrderType;
        
        String substype = type!=null && type.length()>3?
                           type.substring(0,3) : type;
        
        return substype;
    }
    
    
    /**
     * True only in the flag mode tested, for type 3 stops whose group order type is DRK.
     */
    public synchronized boolean noGPS()
    {
        String type = getOrderType();
        
        return M4Flag.isTSC() && 
               istoptype==3 &&
               type!=null && type.equals("DRK");
    }
    
    /**
     * Also requires sOrderType to lack "03".
     */
    public synchronized boolean requireScanStopID()
    {
        return M4Flag.requireScanStopID() && M4Flag.isCardinalHealth() && !this.sOrderType.contains("03");   //order state
    }         

    /**
     * Compares the barcode with column 8.
     */
    public synchronized boolean isValidStopID(String barcode)
    {
        return barcode!=null && 
               barcode.equals(this.getStringData(8));
    }  
    
    public synchronized String getScanCodeKey() {
        return stopExtraData != null &&  //some stops use FusionContainerID instead
               stopExtraData.hasKey("FusionContainerID")
             ? "FusionContainerID" : KEY_SCANCODE;
    }
    
    public synchronized boolean hasKey(String key)
    {//look at first official stop only
        return stopExtraData!=null? stopExtraData.hasKey(key) : false;
    }
    
    /**
     * Returns the value under the key that getScanCodeKey picks.
     */
    public synchronized String getScanCode()
    {//look at first official stop only
        return stopExtraData!=null? 
               stopExtraData.getData(getScanCodeKey()) : null;
    }
    
    /**
     * Splits the comma list in AddedStopScanCode; null when none were added.
     */
    public synchronized List<String> getAddedScanCodes()
    {
        String addedScancode = getExtraData("AddedStopScanCode", false);
        
        List<String> addedScancodes = null;
        
        if(addedScancode!=null)
        {
            String[] values = M4Util.splitString(addedScancode, ",");
            if(values!=null)
            for(String value : values)
            {
                if(addedScancodes==null)
                    addedScancodes = new ArrayList<String>();
                
                addedScancodes.add(value);
            }
        }
        
        return addedScancodes;
    }

    /**
     * Skips a code found anywhere in the stored string, so "3" is not added to "12,34"; otherwise
     * appends it after a comma.
     */
    public synchronized void setAddedScanCode(String code)
    {
        String prevCodes = getExtraData("AddedStopScanCode", false);
        
        boolean add = true;
        
        if(prevCodes!=null)
        {
            if(prevCodes.contains(code))
                add = false;
            else
               code = prevCodes+","+code;
        }
        
        if(add)
            putExtraData("AddedStopScanCode", code);
    }
    
    /**
     * Removes one exact entry and rewrites the list; removing the last entry stores null.
     */
    public synchronized void removeAddedScanCode(String code)
    {
        List<String> addedCodes = this.getAddedScanCodes();
        
        if(addedCodes!=null)
        {
            int indx = addedCodes.indexOf(code);
            if(indx>=0)
            {
                addedCodes.remove(indx);
                
                String newcode = null;
                
                if(addedCodes.size()>0)
                for(String added : addedCodes)
                {
                    if(newcode!=null)
                     newcode = newcode+","+added;
                    else
                     newcode = added;
                }
                
                putExtraData("AddedStopScanCode", newcode);
            }
        }
    }
    
    /**
     * Joins the scan methods of this ticket's items with no separator. Returns null unless the
     * flag requires scan methods and items are loaded.
     */
    public synchronized String getItemScanMethods()
    {
        String scanMethod = null;
        
        if(M4Flag.requireScanMethod() && items!=null)
        {
            StringBuffer buffer = new StringBuffer();
            for(M4Item item : items)
            {
                buffer.append(item.getScanMethod());
            }
            
            scanMethod = buffer.toString();
        }
        
        return scanMethod;
    }
    
    /**
     * False without extra data; true when there is no scancode to scan; otherwise true only when
     * scanned is "Y".
     */
    public synchronized boolean isScanned()
    {//by stop scan, or item scan
        boolean scanned = false;
        
        if(stopExtraData!=null)//this
        {
            String scancode = getScanCode();
            
            if(scancode==null || scancode.trim().length()<=0)
            {
                scanned = true;//no scancode to scan
            }
            else 
            {
                String scanFlag = stopExtraData.getValue("scanned");
                scanned = scanFlag!=null && scanFlag.equals("Y");
            }
        }
        
        return scanned;//
    }

    /**
     * Resets scanned to "N" and clears ScanMethod for every ticket; putExtraData creates extra
     * data for tickets that have none.
     */
    public synchronized void unScan()
    {
        M4Stop stop;
        
        for(int i=0; i<numTickets; i++)
        {
            stop = i==0? this : (stops!=null? stops.get(i-1) : null);
            if(stop!=null)
            {
                stop.putExtraData("scanned", "N");
                stop.putExtraData("ScanMethod", null);
            }
        }
    }
    
    /**
     * Marks only this ticket, and only when its extra data exists; a null method keeps the stored
     * one.
     */
    public synchronized void scanned(String scanMethod)
    {
        if(stopExtraData!=null)//this
        {
           stopExtraData.putData("scanned", "Y");
           
           if(scanMethod!=null)
            stopExtraData.putData("ScanMethod", scanMethod);
        }
    }    

    /**
     * 0 unless the head requires item scans; otherwise counts the unscanned items of the tickets
     * that require them.
     */
    public synchronized int getUnscannedItemCount()
    {
        int unscanned=0;
        
        if(requireScanItem())
        {
            ArrayList<M4Item> list = getUnscannedItems();
            
            if(list!=null)
                unscanned = list.size();
        }
        
        return unscanned;
    }
    
    public synchronized ArrayList<M4Item> getUnscannedItems()
    {
        ArrayList<M4Item> unscannedItem = null;
        ArrayList<M4Item> items = getItemsRequiredScan();
        
        M4Item item;
        if(items!=null)
        {
            int size = items.size();
            for (int i=0; i < size; i++)
            {
                item = items.get(i);
                if(!item.isScanned())
                {
                    if(unscannedItem==null)
                    {
                        unscannedItem = new ArrayList<M4Item>();
                    }
                    
                    unscannedItem.add(item);//~scanned
                }
            }
        }
        
        return unscannedItem;
    }

    public synchronized int getUnRescannedItemCount()
    {
        ArrayList<M4Item> list = getUnRescannedItems();
        
        return list!=null? list.size() : 0; 
    }
    
    /**
     * Every item in the group that has not been rescanned, with no scan-requirement filter; null
     * when none.
     */
    public synchronized ArrayList<M4Item> getUnRescannedItems()
    {
        ArrayList<M4Item> unscannedItem = null;
        ArrayList<M4Item> items = getAllItems();
        
        M4Item item;
        if(items!=null)
        {
            int size = items.size();
            for (int i=0; i < size; i++)
            {
                item = items.get(i);
                if(!item.isRescanned())
                {
                    if(unscannedItem==null)
                    {
                        unscannedItem = new ArrayList<M4Item>();
                    }
                    
                    unscannedItem.add(item);
                }
            }
        }
        
        return unscannedItem;
    }
    
    /**
     * Clears only this ticket's items.
     */
    public synchronized void undoItems()
    {
        List<M4Item> items = this.getItems();
        if (items != null)
        {
            for(M4Item item : items)
            {
                item.clearAll();
            }
        }
    }

    /**
     * Drops the leading 'S' of a static run's ticket, e.g. "S123" gives "123".
     */
    public synchronized String getShipment()
    {
       //static ticket: drop the leading 'S'
         String shipment = ticket;
         if(isStaticRun()) shipment = ticket.substring(1);
         
         return shipment;
    }

    /**
     * Works only in the isFXOOrder mode. Scancodes of three characters or fewer are skipped, and
     * "ABC123" gives "ABC".
     */
    public synchronized String getScanType() 
    {//first 3 chars of the first item scancode
       String lastScanType=null;
       ArrayList<M4Item> mitems;
       M4Item item;
       String value;

       if (isFXOOrder()) 
       {
           mitems = getAllItems();
           if(mitems!=null)
           {
               int size = mitems.size();
               for(int i=0; lastScanType==null && i<size; i++)
               {
                   item = mitems.get(i);
                   value = item.getScancode();
                   if (value!=null && value.length()>3)
                   {
                       lastScanType = value.substring(0, 3);
                   }
               }
           }
       }
       return lastScanType;
    }

    /**
     * Same scan, but the scancode must also contain scanType.
     */
    public synchronized String getScanType(String scanType) 
    {//first 3 chars of the first item scancode containing scanType
       String lastScanType=null;
       ArrayList<M4Item> mitems;
       M4Item item;
       String value;

       if (isFXOOrder()) 
       {
           mitems = getAllItems();
           if(mitems!=null)
           {
               int size = mitems.size();
               for(int i=0; lastScanType==null && i<size; i++)
               {
                   item = mitems.get(i);
                   value = item.getScancode();
                   if (value!=null && value.length()>3)
                   {
                       if (value.contains(scanType))
                           lastScanType = value.substring(0, 3);
                   }
               }
           }
       }
       return lastScanType;
    }

    /**
     * True in the isFXOOrder mode when the ticket starts with 'S'.
     */
    public synchronized boolean isStaticRun() 
    {
      return isFXOOrder() && 
            (ticket.charAt(0)=='S');
    }
    
    /**
     * True only when every ticket has EditedQuantity "Y"; the loop stops at the first ticket that
     * does not.
     */
    public synchronized boolean hasEditedQuantity()
    {
        M4Stop stop = this;
        M4StopData stopData;
        
        boolean allEdited=true;
        String data;
        
        for(int i=0; allEdited && i<numTickets; i++)
        {
            if(i>0) { stop=stops.elementAt(i-1);} 
            
            stopData = stop.stopExtraData;
            
            if(stopData!=null && (data=stopData.getData("EditedQuantity"))!=null && 
                    data.equals("Y"))
            {
                allEdited = true;//
            }
            else{
                allEdited = false;
            }
        }
        
        return allEdited;
    }

    /**
     * Stores the number in column 30 as float text, e.g. "5" as "5.0", then flags EditedQuantity.
     * Unparsable input changes nothing, because the exception skips both steps.
     */
    public synchronized void setEditedQuantity(String str)
    {
        try
        {
            update(30, Float.valueOf(str));
            
            putExtraData("EditedQuantity", "Y");
        }
        catch(Exception ex) {}
    }
    
    /**
     * Keeps the form on the head only, unlike setForm.
     */
    public synchronized void formSubmitted(M4Form form)
    {
        this.form = form;
        putExtraData("FormSubmitted", "Y");
    }
    
    public synchronized boolean  hasFormSubmitted()
    {
        String value = getExtraData("FormSubmitted", false);
        return value!=null && value.contains("Y");
    }
    
    public synchronized void setForm(M4Form form)
    {
        this.form = form;
        
        if(stops!=null)
        {
            int size = numTickets-1;
            
            for(int i=0; i<size; i++)
            {
                M4Stop stop = this.stops.get(i);            
                stop.form = form;
            }
        }
    }
    
    /**
     * In the mode tested first, form ids come from column 29 after '^', comma separated, and index
     * picks one; "X^12,15" with index 1 gives form 15. Missing, non-numeric or non-positive ids
     * give null. Otherwise the stop type picks one of two fixed ids: the first for index 0, the
     * second for any other index. Types with no branch return null.
     */
    public synchronized M4Form getForm(int index)
    {
        int form_id = 0;
        M4Form form = null;
        String cod_text = "";
        String form_ids = null;
        int pos = -1;
        int cod_pos = 0;
        if(M4Flag.isJSL()) {
            //form ids listed after '^' in column 29
            String order_type1 = getStringData(29);
            if (order_type1 != null) {
                pos = order_type1.indexOf("^");
                if(pos >=0){
                    cod_pos = pos+1;
                    if (cod_pos < order_type1.length()){
                        cod_text =  order_type1.substring(cod_pos);
                        if (cod_text != null)  {
                            String[] cod_list = cod_text.split(",");
                            if (cod_list != null)  {
                                if (index < cod_list.length)
                                    form_ids = cod_list[index];
                                if (form_ids != null) {
                                    try {
                                        form_id = Integer.valueOf(form_ids).intValue();
                                    } 
                                    catch (Exception ex) {
                                        form_id = 0; 
                                    }
                                    if (form_id>0) 
                                        form = M4Form.get(form_id);
                                }
                            }
                        }
                    }
                }
            }
        }
        else if((istoptype == 2) || (istoptype == 8)) {
            form_id = (index == 0) ? 208 : 210;
            form = M4Form.get(form_id);
        }
        else if((istoptype == 1) || (istoptype == 7)) {
            form_id = (index == 0) ? 207 : 209;
            form = M4Form.get(form_id);
        }
        else if((istoptype == 5) || (istoptype == 0)) {
            form_id = (index == 0) ? 203 : 204;
            form = M4Form.get(form_id);
        }
        else if((istoptype == 6) || (istoptype == 4)) {
            form_id = (index == 0) ? 205 : 206;
            form = M4Form.get(form_id);
        }
        return form;
    }
    
    /**
     * Column 32 truncated to an integer, plus the PieceType text, e.g. "3.7" and "BOX" give "3
     * BOX"; "0 " when both are missing.
     */
    public synchronized String getPieceCount()
    { //piececount updated by count
        String pieRow = "";
        M4StopData stopdata = this.stopExtraData;
        if(stopdata!=null)
        {
            pieRow = stopdata.getData("PieceType");
            pieRow = pieRow==null? "" : pieRow;
        }
        
        int piececount = 0;
        try
        {
            piececount = (int) Float.valueOf(getStringData(32)).floatValue();
        } 
        catch (Exception ex) {}
        
        return piececount + " " + pieRow;
    }
    
    public synchronized boolean canAddItemScancode()
    {
        return stopExtraData!=null && stopExtraData.canAddItemScancode();
    }

    /**
     * Appends with '^' and returns how many codes existed before, e.g. "A^B" plus "C" returns 2
     * and stores "A^B^C"; the first code returns 0.
     */
    public synchronized int addItemScanCode(String scancode)
    {//for scancode added to stop
        int count=0;
        if(stopExtraData!=null)
        {
          String prev = stopExtraData.getData("ItemScancode");
          if(prev!=null)
          {
             String[] list = M4Util.splitString(prev, "^");
             count = list.length;
             
             scancode = prev+"^"+scancode;
          }
        }
        
        putExtraData("ItemScancode", scancode);
        
        return count;
    }

    public synchronized void removeItemScanCode(String scanCode)
    {
        M4StopData data = this.stopExtraData;
        String prev = null;

        if(data!=null && scanCode!=null)
        {
          prev = data.getData("ItemScancode");
          if(prev!=null)
          {
              // Only entries equal to the code are removed; an empty result clears the key.
              String[] list = M4Util.splitString(prev, "^");
              if(list!=null)
              {
                  StringBuffer kept = new StringBuffer();
                  for(String code : list)
                  {
                      if(!code.equals(scanCode))
                      {
                          if(kept.length()>0) kept.append("^");
                          kept.append(code);
                      }
                  }
                  
                  prev = kept.length()>0? kept.toString() : null;
              }
          }
        }
        
        // With no extra data or a null scanCode, prev is still null here, so the key is written as
        // null, and putExtraData creates extra data if needed.
        putExtraData("ItemScancode", prev);
    }

    /**
     * Null when no codes were added.
     */
    public synchronized String[] getAddedItemScancodes()
    {//for scancode added to stop
        String[] scancodes = null;
        if(stopExtraData!=null)
        {
          String data = stopExtraData.getData("ItemScancode");
          if(data!=null)
          {
             scancodes = M4Util.splitString(data, "^");
          }
        }
        
        return scancodes;
    }

    /**
     * Stores "Y" or null, so requirePrintLabels reads false after clearing.
     */
    public synchronized void setRequirePrintLabels(boolean yes_no)
    {
        String data = !yes_no? null : "Y";
        
        putExtraData("Reprint", data);
    }
    
    public synchronized boolean requirePrintLabels()
    {
        String data = getExtraData("Reprint", false);
        return data!=null && data.equals("Y");
    }
    
    /**
     * True when any item in the group has ItemPkgTrackingNumber item extra data.
     */
    public synchronized boolean hasAddedItems()
    {//items with a package tracking number
        List<M4Item> items = this.getAllItems();
        
        boolean added = false;
        if(items!=null)
        {
            for (M4Item item : items)
            {
                if(item.getItemExtraData("ItemPkgTrackingNumber")!=null)
                {
                    added = true;
                    break;
                }
            }
        }
        
        return added;
    }

    /**
     * Stored as millisecond text; the getters return 0 when the value is missing or unparsable.
     */
    public synchronized void setBeginLoadTime(long miltime)
    {
        this.putExtraData("BeginLoadTime", String.valueOf(miltime));
    }
    
    public synchronized void setEndLoadTime(long miltime)
    {
        this.putExtraData("EndLoadTime", String.valueOf(miltime));
    }
    
    public synchronized long getBeginLoadTime()
    {
        String data = this.getExtraData("BeginLoadTime", false);
        
        long loadtime = 0;
        if(data!=null)
        {
            try
            {
                loadtime = Long.valueOf(data);
            }
            catch(Exception ex) { }
        }
        
        return loadtime;
    }
    
    public synchronized long getEndLoadTime()
    {
        String data = this.getExtraData("EndLoadTime", false);
        
        long loadtime = 0;
        if(data!=null)
        {
            try
            {
                loadtime = Long.valueOf(data);
            }
            catch(Exception ex) { }
        }
        
        return loadtime;
    }
    
    public synchronized boolean hasBeginLoaded()
    {
        return this.getBeginLoadTime()>0;
    }
    
    public synchronized boolean hasEndLoaded()
    {
        return this.getEndLoadTime()>0;
    }
    
    /**
     * Minutes rounded up after adding 5 seconds: 55 s gives 1 and 61 s gives 2, and equal times
     * give 1.
     */
    public synchronized double getLoadDuration()
    {
        long bTime = this.getBeginLoadTime();
        long eTime = this.getEndLoadTime();
        
        return Math.ceil((eTime-bTime+5000)/60000.0);
    }

    public synchronized String getSecureNotes()
    {
        return this.getExtraData("SecureNotes", false);
    }
    
    /**
     * First comma-separated token of column 7, e.g. "T1,T2" gives "T1".
     */
    public synchronized String getTicket()
    {
        String ticket = getStringData(7);
        
        if(ticket!=null && ticket.contains(","))
        {
            String[] tokens = ticket.split(",");
            if(tokens!=null)
            ticket = tokens[0];
        }
        
        return ticket;
    }

    /**
     * 0 when missing or not an integer.
     */
    public synchronized int getOdometer()
    {
        int odometer=0;
        
        String data = this.getExtraData("Odometer", false);
        
        if(data!=null)
        {
            try
            {
                odometer = Integer.valueOf(data);
            }
            catch(Exception ex) { }
        }
        
        return odometer;
    }
    
    /**
     * Stores the date on every ticket. A non-null fullname also becomes the signer through
     * setSigner(String, String) with a null file, which clears each signed stop's signature path
     * and attachment flag.
     */
    public synchronized void setReschedule(String date, String fullname)
    {
        this.putExtraData("Reschedule", date);
        
        if(fullname!=null)
           this.setSigner(fullname, null);
        
        if(this.stops!=null)
        {
            M4Stop stop;
            
            Iterator it= stops.iterator();
            
            while (it.hasNext())
            {
                stop = (M4Stop) it.next();
                
                if(stop!=null)
                {
                    stop.putExtraData("Reschedule", date);
                    if(fullname!=null)
                       stop.setSigner(fullname, null);
                }
            }
        }
    }
    
    /**
     * Removes the date and the signer from every ticket.
     */
    public synchronized void clearReschedule()
    {
        clearExtraData("Reschedule");
        clearSigner();
        
        if(this.stops!=null)
        {
            M4Stop stop;
            
            Iterator it= stops.iterator();
            
            while (it.hasNext())
            {
                stop = (M4Stop) it.next();
                
                if(stop!=null)
                {
                    stop.clearExtraData("Reschedule");
                    stop.clearSigner();
                }
            }
        }
    }
    
    /**
     * Writes the three values on every ticket without checking requirements.
     */
    public synchronized void setSignatureExtraData(String kinship, String idtype, String idnum)
    {
        putExtraData("Kinship", kinship);
        putExtraData("IDNumType", idtype);
        putExtraData("IDNumber", idnum);

        if(this.stops!=null)
        {
            M4Stop stop;
            
            Iterator it= stops.iterator();
            
            while (it.hasNext())
            {
                stop = (M4Stop) it.next();
                
                if(stop!=null)
                {
                    stop.putExtraData("Kinship", kinship);
                    stop.putExtraData("IDNumType", idtype);
                    stop.putExtraData("IDNumber", idnum);
                }
            }
        }
    }
    
    /**
     * Writes ID data only on tickets whose getSignatureIDPhotoReq includes ID; the head is checked
     * like the others.
     */
    public synchronized void setIDExtraData(String idtype, String idnum, String firstname, String lastname, String stateid)
    {
        if (this.getSignatureIDPhotoReq().contains("ID")) {
            putExtraData("IDNumType", idtype);
            putExtraData("IDNumber", idnum);
            putExtraData("FirstName", firstname);
            putExtraData("LastName", lastname);
            putExtraData("JurisdictionID", stateid);
        }
        
        if(this.stops!=null)
        {
            M4Stop stop;
            
            Iterator it= stops.iterator();
            
            while (it.hasNext())
            {
                stop = (M4Stop) it.next();
                
                if(stop!=null && stop.getSignatureIDPhotoReq().contains("ID"))
                {
                    stop.putExtraData("IDNumType", idtype);
                    stop.putExtraData("IDNumber", idnum);
                    stop.putExtraData("FirstName", firstname);
                    stop.putExtraData("LastName", lastname);
                    stop.putExtraData("JurisdictionID", stateid);
                }
            }
        }    }
    
    public synchronized String getOrderFlag()
    {
        return getExtraData("OrderFlag", false);
    }
    
    public synchronized String getMarketID()
    {
        return this.getExtraData("MarketID", false);
    }
    
    /**
     * Returns the fixed text HLD when OrderFlag contains it, else null.
     */
    public synchronized String getOrderFlagHLD()
    {
        String data = getExtraData("OrderFlag", false);
        return data!=null && data.contains("HLD")? "HLD" : null;
    }
    
    public synchronized boolean isHLDOrder()
    {
        String data = getExtraData("OrderFlag", false);
        return data!=null && data.contains("HLD");
    }
    
    public synchronized boolean isDIUOrder()
    {
        String data = getExtraData("OrderFlag", false);
        return data!=null && data.contains("DIU");
    }
 
    public synchronized boolean isSDRTS()
    {
        String data = this.getExtraData("SDRTS", false);
        return data!=null && data.contains("Y");
    }

   /**
    * Splits DisplayRetCodes on '^'. String.split drops trailing empty parts, so "A^^B" gives [A,
    * "", B] and "A^" gives [A]. Null when the key is absent.
    */
   public synchronized List<String> getReturnCodes()
   {
       String codes =  getExtraData("DisplayRetCodes", false);
       
       List<String> list = null;
       
       if(codes!=null)
       {
          String codes4[] = codes.split("\\^");
          if(codes4!=null)
          
          for(String code : codes4)
          {
              code = code==null? "" : code;
              
              if(list==null)
                  list = new ArrayList<String>();
              
              list.add(code);
          }
       }
       
       return list;
   }

   /**
    * Union of every ticket's codes in first-seen order, without duplicates.
    */
   public synchronized List<String> getReturnCodesForMultiTickets()
   {
       String codes;
       
       List<String> list = null;
       
       String codes4[];
       
       M4Stop stop;
       
       int size = this.numTickets;
       for(int i=0; i<size; i++)
       {
           stop = i==0? this : this.stops.elementAt(i-1);
           
           codes = stop.getExtraData("DisplayRetCodes", false);
           if(codes!=null)
           {
              codes4 = codes.split("\\^");
              if(codes4!=null)
              for(String code : codes4)
              {
                  code = code==null? "" : code;
                  
                  if(list==null)
                      list = new ArrayList<String>();
                  
                  if(!list.contains(code))
                     list.add(code);
              }
           }
       }
    
       return list;
   }

   /**
    * Needs CX somewhere in DestinationScanCodeID and at least two '+' parts, e.g. "CX1+2".
    */
   public synchronized boolean isJSOmniOrder()
   {
       boolean isJSOmni = false;
       
       String str = getExtraData("DestinationScanCodeID", false);
       
       if(str!=null && str.contains("CX"))
       {// at least two '+' separated parts
           String[] dids = str.split("\\+");
           
           isJSOmni = dids!=null && dids.length>=2;
       }
       
       return isJSOmni;
   }
   
   public synchronized String getDesitnationScanCodeID()
   {
       return getExtraData("DestinationScanCodeID", false);
   }
   
   /**
    * Stores only the time of day, as HHMM.
    */
   public synchronized void setTripStarted(Date date_)
   {
       int hour = date_.getHours();
       int minute= date_.getMinutes();
       String time = String.format("%02d%02d", hour, minute);

       putExtraData("TripStarted", time);
   }
   
   public synchronized String getTripStarted()
   {
       return getExtraData("TripStarted", false);
   }
   
   /**
    * True for a positive integer OrderChangeCount; blank or non-numeric text counts as no change.
    */
   public synchronized boolean hasOrderChanged()
   {
      String count;
      int num = 0;
      
      if(((count=getExtraData("OrderChangeCount", false))!=null) && (count.trim().length()>0))
      {
         try
         {
            num = Integer.valueOf(count);
         }
         catch(Exception ex) { }
      }
            
      return num > 0;
   }

   public synchronized String getOrderChangedNotes()
   {
       return getExtraData("ChangesDescription", false);
   }
   
   public synchronized String getNeighborhood()
   {
       return getExtraData("Neighborhood", false);
   }
   

    public synchronized String getIndex()
    {
        return index;
    }

@Override
public synchronized   boolean equals(Object obj)
{
    // Stops are equal when their serial numbers match; null is unequal.
    M4Stop ms = (M4Stop)obj;
    
    return ms!=null?
            this.serialno.equals(ms.serialno) : false;
}

/**
 * One debug line with drop number, type, serial, ticket, status, date and ETA.
 */
@Override
public synchronized  String toString()
{
   StringBuffer bf = new StringBuffer();
   bf.append(this.getDropno()+" ");
   bf.append("stp " + this.istoptype + " ");
   bf.append(this.serialno + " ");
   bf.append(this.ticket +" ");
   bf.append(this.getStatus() + " ");
   bf.append(this.sDate + " ");
   bf.append(this.sEta + "\n");
          
   return bf.toString();
}

/**
 * Sorts by drop number; stops with the same drop number compare as 0 even when equals is false.
 */
@Override
public int compareTo(M4Stop ms1)
{//order by drop number
    int  dp1 = this.getDropno(),
         dp2 = ms1.getDropno();
         
        return  dp1 < dp2? -1 :
                dp1 > dp2?  1 :
                0;
}

}
