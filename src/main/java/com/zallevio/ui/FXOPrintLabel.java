/*
 * Builds shipping labels for delivery items and sends them to a Bluetooth label printer.
 * setPrinterAddr must succeed first, because it creates the shared connection that run writes to.
 * printLabel and printLabels turn each item into a list of PrintSpec entries: initItem starts from
 * the fixed template in initSpecs and fills slots by list position from the stop's FROMSTOP and
 * TOSTOP extra data. print then renders each list into a DocumentEZ on the calling thread. A
 * background thread writes the document bytes under the instance lock, using the printDocs and
 * labels fields and the static connBT as shared state.
 */
package com.zallevio.ui;

import android.bluetooth.BluetoothAdapter;

import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;

import welvatro.connection.Connection_Bluetooth;
import welvatro.printer.Document;
import welvatro.printer.DocumentEZ;
import welvatro.printer.ParametersEZ;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements Runnable so that the worker thread started in print can call run while it holds this
 * instance's lock.
 */
public class FXOPrintLabel extends PrintLabel implements ItfPrintLabel, Runnable
{
	/**
	 * Single shared instance, created lazily by get.
	 */
	private static FXOPrintLabel fxo = null;

	/**
	 * Each constant is the position of a PrintSpec in the list that initSpecs builds. For example,
	 * From_Phone 1 is S2, QR 23 is B1, and OTPL 38 and OTP 39 are A11 and A11b. Missing positions
	 * such as 11, 24 to 26, 29 and 31 hold fixed template text that is printed unchanged.
	 */
	private static final int	From_Phone     = 1;
	private static final int	From_Name1     = 2;
	private static final int	From_Name2     = 3;
	private static final int	From_Addr1     = 4;
	private static final int	From_Addr2     = 5;
	private static final int	From_Addr3     = 6;
	private static final int	From_Date      = 7;
	private static final int	ActWt          = 8;
	private static final int	Dims           = 9;
	private static final int	BillType       = 10;

	private static final int	To_Name1       = 12;
	private static final int	To_Name2       = 13;
	private static final int	To_Addr1       = 14;
	private static final int	To_Addr2       = 15;
	private static final int	To_Addr3       = 16;
	private static final int	To_Phone       = 17;

	private static final int	REF1           = 18;
	private static final int	REF2           = 19;
	private static final int	REF3           = 20;
	private static final int	REF4           = 21;
	private static final int	REF5           = 22;
	private static final int	QR             = 23;

	private static final int	QRCode         = 27;
	private static final int	PieceCoute     = 28;

	private static final int	Package        = 30;
	private static final int	Shipment       = 32;
	private static final int	To_Date        = 33;
	private static final int	Product        = 34;
	private static final int	SignSvc        = 35;
	private static final int	To_Zip         = 36;
	private static final int	To_State       = 37;
	private static final int	OTPL           = 38;
	private static final int	OTP            = 39;

	/**
	 * labels is replaced by every printLabels or printLabel call. printDocs is set by the worker
	 * thread under the instance lock just before run reads it.
	 */
	private List<Document>       printDocs = null;
	private List<List<PrintSpec>> labels = null;

	/**
	 * Static, so it is shared by every instance. setPrinterAddr creates it and run opens and
	 * writes through it.
	 */
	private static Connection_Bluetooth connBT;

	public static FXOPrintLabel get()
	{
		if (fxo == null)
			fxo = new FXOPrintLabel();

		return fxo;
	}

	/**
	 * Checks only that an address is stored. The connection is not opened or tested here.
	 */
	public boolean isOKToPrint()
	{
		if (printerAddr == null)
			return false;

		return true;
	}

	/**
	 * Returns true once the client is created. A malformed address changes nothing and returns
	 * false; when creating the client throws, no address is kept.
	 */
	public boolean setPrinterAddr(String pr)
	{
		boolean status = false;

		// A malformed address skips the block, so the previous address and connection stay as they
		// were.
		if ( BluetoothAdapter.checkBluetoothAddress(pr) == true )
		{
			printerAddr = pr;

			try
			{
				// Only creates the client. The link itself is opened later in run, if it is not
				// already open.
				connBT = Connection_Bluetooth.createClient(printerAddr);
				status = true;
			}
			catch (Exception e)
			{
				printerAddr = null;
				connBT = null;
			}
		}

		return status;
	}

	/**
	 * Items rejected by initItem are skipped, and the rest go out as one batch. A null list
	 * returns false and leaves labels untouched. The result is true when at least one label was
	 * built.
	 */
	public boolean printLabels(List<M4Item> items)
	{
		boolean hasSomethingToPrint = false;
		if ( items != null )
		{
			labels = new ArrayList<List<PrintSpec>>();
			for ( M4Item item : items )
			{
				List<PrintSpec> labelSpecs = initItem(item);
				if (labelSpecs != null)
				{
					labels.add(labelSpecs);
				}
			}
			
			if ( labels.size() > 0 )
			{
				hasSomethingToPrint = true;
				print();
			}
		}
		
		return hasSomethingToPrint;
    }

	/**
	 * Prints a single item as a one-label batch. Returns false, and leaves labels unchanged, when
	 * the item is null or initItem rejects it.
	 */
	public boolean printLabel(M4Item item)
	{
		boolean hasSomethingToPrint = false;
		if ( item != null )
		{
			List<PrintSpec> labelSpecs = initItem(item);
			if (labelSpecs != null)
			{
				hasSomethingToPrint = true;
				labels = new ArrayList<List<PrintSpec>>();
				labels.add(labelSpecs);
				print();
			}
		}

		return hasSomethingToPrint;
	}

	public void print()
    {
		final List<Document> docs = new ArrayList<Document>();

        Document doc;

		if (labels == null )
			return;

 		// Documents are rendered on the calling thread, so only the Bluetooth writes happen in the
 		// background.
 		for (List<PrintSpec> label : labels)
		{
			doc = printLabel(label);
			if ( doc != null )
				docs.add(doc);
		}

		if ( docs != null )
		{
			// The worker thread takes the instance lock, so concurrent print calls write their
			// batches one after another rather than interleaving bytes.
			Thread mythread = new Thread(new Runnable()
			{
				public void run()
				{
					synchronized (FXOPrintLabel.this)
					{
						printDocs = docs;
						FXOPrintLabel.this.run();
					}
				}
			}, "FXOPrint");
			mythread.start();
		}
	}

	/**
	 * Opens the connection if needed, then writes each document's bytes in list order.
	 */
	public void run()
	{
		byte[]	 data;
		Document doc;

		try
		{
			if (connBT.getIsOpen() == false)
				connBT.open();

			for ( Document dc : printDocs )
			{
				doc  = dc;
		        data = doc.getDocumentData();
		        connBT.write( data );
			}

			// The one-second sleep happens while the caller still holds the instance lock, so the
			// next waiting batch starts only after it.
			connBT.setIsClosing(true);
			Thread.sleep(1000);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the item is null, is not found among its stop's items, or the stop lacks
	 * FROMSTOP or TOSTOP data. Otherwise it returns a freshly filled copy of the template. A date
	 * or time field with non-digit characters throws NumberFormatException out of this method.
	 */
	private List<PrintSpec> initItem(M4Item item)
	{

		List<PrintSpec> label = null;

		if ( item == null )
			return label;

		M4Stop stop = item.stop;

		String	location = getItemOfCounts(stop, item);
		if(location == null)
			return label;

		String fromRaw   = stop.getExtraData("FROMSTOP", false);
		String toRaw     = stop.getExtraData("TOSTOP", false);

		if ( fromRaw == null || toRaw == null )
			return label;

		fromRaw += "\n\n";
		toRaw   += "\n\n";

		FXOExtraData fromEd  = new FXOExtraData(fromRaw);

		FXOExtraData toEd    = new FXOExtraData(toRaw);

		label = new ArrayList<PrintSpec>();
		// initSpecs creates new PrintSpec objects on each call, so filling this label never alters
		// another label in the same batch.
		label.addAll( initSpecs() );

		String fromName1	= toUpper( fromEd.data[3] );
		String fromName2	= toUpper( fromEd.data[4] );
		String fromAddr1	= toUpper( fromEd.data[5] );
		String fromAddr2	= toUpper( fromEd.data[6] );
		// City, state and zip are joined into one line; for example city "a", state "b" and zip
		// "c" give "A, B C", with the zip passed through toZip first.
		String fromAddr3	= toUpper( fromEd.data[7] ) + ", " + toUpper( fromEd.data[8] ) + " " + toUpper( stop.toZip( fromEd.data[9] ) );
		String fromPhone	= toPhone( fromEd.data[10] );
		String fromDate		= toDate(fromEd.data[11] );
		String actWt		= item.getActualWeight();
		String billType 	= fromEd.data[2];

		String toName1	 	= toUpper( toEd.data[3] );
		String toName2	 	= toUpper( toEd.data[4] );
		String toAddr1		= toUpper( toEd.data[5] );
		String toAddr2		= toUpper( toEd.data[6] );
		String toAddr3		= toUpper( toEd.data[7] ) + ", " + toUpper( toEd.data[8] ) + " " + toUpper( stop.toZip( toEd.data[9] ) );
		String toPhone	 	= toPhone(toEd.data[10]);

		// The destination date and time come from data[11] and data[12], padded by padToRight to
		// 20 characters.
		String toDate       = padToRight(20, toDateTime(toEd.data[11],toEd.data[12]));

		String toZip        = stop.toZip( toEd.data[9] );
		String toState      = toEd.data[8];

		String checkCode	= item.getScancode();

		// A null scancode prints as an empty QR value, but the null itself is still passed to
		// FlashDefs.getDefs.
		String qrCode		= (checkCode != null) ? checkCode : "" ;
		String[] flashDef	= FlashDefs.getDefs(checkCode);

		String shipment		= "";
		String packages		= "";

		// Element 1 of the definitions becomes the shipment number and element 2 the package
		// number. Without definitions both print blank.
		if ( flashDef != null )
		{
			shipment = flashDef[1];
			packages = flashDef[2];
		}

		String	product 	= null;
		String  otp			= null;
		String  otpl		= null;

		// Flash stops get no OTP value, so both OTP slots are removed below. Route work shows
		// fromEd.data[1] under the caption "ROUTE#". Any other stop shows the same value under the
		// template's default "OTP#" caption.
		if ( stop.isFlashStop() )
		{
			product = "       SAMEDAY CITY";
		}
		else if ( stop.isRouteWork() )
		{
			product = "       SAMEDAY CITY";
			otp     = fromEd.data[1];
			otpl    = "ROUTE#";
		}	
		else
		{
			product = "PICKUP & DELIVERY";
			otp     = fromEd.data[1];
		}

		// padToRight with a max of 3 puts spaces in front of a 1- or 2-character service code.
		String signSvc      = padToRight(3, toEd.data[13]);

		String ref1			= toEd.data[14];
		String ref2			= toEd.data[15];
		String ref3			= toEd.data[16];
		String ref4			= toEd.data[17];
		String ref5			= toEd.data[18];

		// Only non-empty references get a prefix, so an empty one prints as a blank field.
		if (ref1.length() > 0)
			ref1            = "REF-1: " + ref1;

		if (ref2.length() > 0)
			ref2            = "REF-2: " + ref2;

		if (ref3.length() > 0)
			ref3            = "REF-3: " + ref3;

		if (ref4.length() > 0)
			ref4            = "REF-4: " + ref4;

		if (ref5.length() > 0)
			ref5            = "REF-5: " + ref5;


		// These lookups depend on initSpecs order. Inserting or removing a template entry shifts
		// every later position, so the constants above must be changed to match.
		label.get(From_Phone).setLabel( fromPhone );
		label.get(From_Name1).setLabel( fromName1 );
		label.get(From_Name2).setLabel( fromName2 );
		label.get(From_Addr1).setLabel( fromAddr1 );
		label.get(From_Addr2).setLabel( fromAddr2 );
		label.get(From_Addr3).setLabel( fromAddr3 );

		label.get(From_Date).setLabel( "SHIP DATE: " + fromDate );
		label.get(ActWt).setLabel( "ACT WGT: " + actWt + " LB" );
		label.get(Dims).setLabel( getDims(item) );
		label.get(BillType).setLabel( billType );

		label.get(To_Name1).setLabel( toName1 );
		label.get(To_Name2).setLabel( toName2 );
		label.get(To_Addr1).setLabel( toAddr1 );
		label.get(To_Addr2).setLabel( toAddr2 );
		label.get(To_Addr3).setLabel( toAddr3);

		label.get(To_Phone).setLabel( toPhone );

		label.get(REF1).setLabel( ref1 );
		label.get(REF2).setLabel( ref2 );
		label.get(REF3).setLabel( ref3 );
		label.get(REF4).setLabel( ref4 );
		label.get(REF5).setLabel( ref5 );

		label.get(QR).setLabel( qrCode );

		label.get(QRCode).setLabel( qrCode );

		label.get(PieceCoute).setLabel( location );

		label.get(Package).setLabel( packages );
		label.get(Shipment).setLabel( shipment );

		label.get(To_Date).setLabel( toDate );

		label.get(Product).setLabel( product );

		label.get(SignSvc).setLabel( signSvc );

		label.get(To_Zip).setLabel( toZip );
		// The state code is printed with "-US" appended; for example, "TX" prints as "TX-US".
		label.get(To_State).setLabel( toState + "-US" );

		// OTP (39) is removed before OTPL (38). Removing 38 first would shift A11b down to 38, and
		// remove(39) would then drop the line spec L1.
		if (otp == null || otp.length() == 0)
		{
			label.remove(OTP);
			label.remove(OTPL);
		}
		else
		{
			label.get(OTP).setLabel( otp );
			if ( otpl != null)
				label.get(OTPL).setLabel( otpl );
		}

		return label;
	}

	/**
	 * Renders one filled spec list into a printer document. PrintSpec ids are ignored here; only
	 * each spec's type, coordinates, length, font name and size are used.
	 */
	private Document printLabel(List<PrintSpec> labelSpecs)
	{
        DocumentEZ doc = null;

		if ( labelSpecs == null )
			return doc;

        doc = new DocumentEZ("MF204");
        ParametersEZ parms = new ParametersEZ();

        // Clear out the document before writing the label
        doc.clear();

 		for (PrintSpec spec : labelSpecs)
		{
			int exil;
			int len;
			int x;
			int y;
			int t;

			String str = spec.getLabel();

			String fontName = spec.getFontName();

			t = spec.getType();		// type

			len  = spec.getLength();
			// The float size is truncated, so 7.5 becomes 7. It is used as the QR multiplier for
			// type 1 and as the last numeric argument for the two line types.
			exil = (int) spec.getFontSize();

			y = (int) spec.getY();
			x = (int) spec.getX();

			// Draw Labels, Text Fields, QR Code, Graphics
			
			switch (t)
			{
				case 0:
					// One ParametersEZ object is reused for every spec, so the font is set again
					// before each text entry.
					parms.setFont( fontName );
					doc.writeText(str, x, y, parms );
					break;

				case 1:
					ParametersEZ qr_parms = new ParametersEZ();
					qr_parms.setHorizontalMultiplier( exil );
					doc.writeBarCodeQR( str, x, y, qr_parms );
					break;
					
				case 2:
					doc.writeHorizontalLine( x, y, len, exil, parms );
					break;
					
				case 3:
					doc.writeVerticalLine( x, y, len, exil, parms );
					break;
					
				default:
					break;
			}
		}

 		return doc;
	}

	/**
	 * Builds the label template. List position is what initItem relies on, so new entries belong
	 * at the end. Entries that share their first coordinate, such as S1, S2 and M1 at 18, line up
	 * along one axis.
	 */
	private List<PrintSpec> initSpecs()
	{
		List<PrintSpec> specs = new ArrayList<PrintSpec>();

		PrintSpec spec = new PrintSpec( "S1", "FROM:",   18.0f,  40.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "S2", "from_phone",        18.0f, 236.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "S3", "from_name1",        36.0f,  40.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "S4", "from_name2",        54.0f,  40.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "S5", "from_addr1",        72.0f,  40.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "S6", "from_addr2",        90.0f,  40.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "S7", "from_addr3",       108.0f,  40.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "M1", "from_date",         18.0f, 488.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "M2", "actwt",             36.0f, 488.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "M3", "dims",              72.0f, 488.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "M4", "billType",         108.0f, 488.0f, "AMS07", 7.5f );
		specs.add(spec);

		spec = new PrintSpec( "R1", "TO",               160.0f,  40.0f, "TCB07", 7f );
		specs.add(spec);

		spec = new PrintSpec( "R2", "to_name1",         152.0f,  72.0f, "TCB12", 12f );
		specs.add(spec);

		spec = new PrintSpec( "R3", "to_name2",         188.0f,  72.0f, "TCB12", 12f );
		specs.add(spec);

		spec = new PrintSpec( "R4", "to_addr1",         224.0f,  72.0f, "TCB12", 12f );
		specs.add(spec);

		spec = new PrintSpec( "R5", "to_addr2",         260.0f,  72.0f, "TCB12", 12f );
		specs.add(spec);

		spec = new PrintSpec( "R6", "to_addr3",         296.0f,  72.0f, "TCB12", 12f );
		specs.add(spec);

		spec = new PrintSpec( "R7", "to_phone",         340.0f,  72.0f, "TCB08", 8f );
		specs.add(spec);

		spec = new PrintSpec( "R8", "REF-1",            394.0f,  72.0f, "AMS06", 5.75f );
		specs.add(spec);

		spec = new PrintSpec( "R9", "REF-2",            394.0f, 470.0f, "AMS06", 5.75f );
		specs.add(spec);

		spec = new PrintSpec( "R10", "REF-3",           376.0f,  72.0f, "AMS06", 5.75f );
		specs.add(spec);

		spec = new PrintSpec( "R11", "REF-4",           376.0f, 470.0f, "AMS06", 5.75f );
		specs.add(spec);

		spec = new PrintSpec( "R12", "REF-5",           358.0f, 370.0f, "AMS06", 5.75f );
		specs.add(spec);

		// Built with the constructor that takes an explicit type. Type 1 makes it a QR code, and
		// its 8f becomes a multiplier of 8.
		spec = new PrintSpec( "B1", "qrcode",	1,		450.0f,  44.0f, 8f );
		specs.add(spec);

		spec = new PrintSpec( "B21", "FedEx",  			440.0f, 652.0f, "TCB16", 16f );
		specs.add(spec);

		spec = new PrintSpec( "B22", "Office", 			492.0f, 736.0f, "TCB08", 8f );
		specs.add(spec);

		spec = new PrintSpec( "B3", "O", 		   		500.0f, 682.0f, "TCB40", 39.5f );
		specs.add(spec);

		spec = new PrintSpec( "B4", "qrCode",			678.0f,  40.0f, "TCB08", 8f );
		specs.add(spec);

		// FORMATTED TEXT FIELDS -Qty of Items, MasterTrk, Trk etc.   

		spec = new PrintSpec( "A1", "XXXX OF YYYY",     724.0f, 142.0f, "ZPL07", 10f );
		specs.add(spec);

		spec = new PrintSpec( "A2", "TRK#",             764.0f,  40.0f, "ZPL07", 8f );
		specs.add(spec);

		spec = new PrintSpec( "A3", "Package",          764.0f, 106.0f, "ZPL03", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A4", "MSTR#",            824.0f,  40.0f, "ZPL07", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A5", "Shipment",         824.0f, 136.0f, "ZPL07", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A6", "To_Date",			720.0f, 520.0f, "ZPL03", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A7", "productName",		770.0f, 560.0f, "ZPL03", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A8", "signSvc",			820.0f, 740.0f, "ZPL03", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A9", "to_Zip",			870.0f, 706.0f, "ZPL03", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A10", "to_State",		932.0f, 616.0f, "ZPL05", 16f );
		specs.add(spec);

		spec = new PrintSpec( "A11", "OTP#",            864.0f,  40.0f, "ZPL07", 16f );
		specs.add(spec);
		
		spec = new PrintSpec( "A11b", "OTP#",           864.0f, 136.0f, "ZPL07", 16f );
		specs.add(spec);

		// Drawing Lines           

		spec = new PrintSpec( "L1", 3,     28.0f, 476.0f, 120, "", 4.0f );
		specs.add(spec);

		spec = new PrintSpec( "L2", 2,    148.0f,  16.0f, 811, "", 6.0f );
		specs.add(spec);

		spec = new PrintSpec( "L3", 2,    418.0f,  16.0f, 811, "", 6.0f );
		specs.add(spec);

		spec = new PrintSpec( "L4", 2,    712.0f,  16.0f, 811, "", 6.0f );
		specs.add(spec);

		spec = new PrintSpec( "L5", 2,    532.0f, 680.0f, 106, "", 14.0f );
		specs.add(spec);

		spec = new PrintSpec( "L5", 2,    656.0f, 680.0f, 106, "", 14.0f );
		specs.add(spec);

		spec = new PrintSpec( "L5", 3,   532.0f, 680.0f, 124, "", 14.0f );
		specs.add(spec);

		spec = new PrintSpec( "L5", 3,   532.0f, 772.0f, 124, "", 14.0f );
		specs.add(spec);

		return specs;
	}
	
	
	/**
	 * With dimensions "12x10x4" this gives "DIMS: 12x10x4 IN". With no dimensions only the caption
	 * "DIMS: " prints.
	 */
	private String getDims(M4Item item)
	{
		String data = item.getItemExtraData( "ItemDimensions" );
		
		if ( data == null )  data = "DIMS: ";  else  data = "DIMS: " + data + " IN" ;
		
		return data;
	}

	/**
	 * Null becomes an empty string, so concatenated address lines never contain "null".
	 */
	private String toUpper(String in)
	{
		String out = "";

		if (in != null)
			out = in.toUpperCase();

		return out;
	}

	/**
	 * Formats the item's 1-based position among its stop's items, both numbers padded to four
	 * digits. Returns null when the stop or item is null, or the item is not in the list.
	 */
	public static String getItemOfCounts(M4Stop stop, M4Item item)
	{
		String ioc = null;

		if (stop == null || item == null)
			return ioc;

		List<M4Item> itemlist = stop.getAllItems();

		// Remove SPECIAL manifest item (On Static Runs only)

		if (stop.isStaticRun())
		{
			M4Item tItem = itemlist.get(0);
			String scan  = null;

			if (tItem != null)
				scan = tItem.getScancode();

			if (scan == null)
				itemlist.remove(0);
		}

		// indexOf returns -1 for an absent item, which makes loc 0 and leaves the result null.
		int loc = itemlist.indexOf(item) + 1;

		if ( loc > 0 )
		{
			int cnt = itemlist.size();
			// The third item of five gives "0003 OF 0005".
			ioc = String.format("%04d OF %04d", loc, cnt);
		}

		return ioc;
	}

	/**
	 * Reads year, month and day from the first eight characters, as yyyyMMdd. A null or shorter
	 * input prints today's date.
	 */
	private String toDate(String inD)
	{
		Date d 	= new Date();

		if (inD != null && inD.length() >= 8)
		{
			// Start from day 1 so changing year/month cannot roll over
			d.setDate(1);
			d.setYear( Integer.valueOf(inD.substring(0, 4)) - 1900);
			d.setMonth( Integer.valueOf(inD.substring(4, 6)) - 1 );
			d.setDate( Integer.valueOf(inD.substring(6, 8)) );
		}

		// Prints the day without a leading zero, a three-letter month and a two-digit year, all
		// uppercase.
		SimpleDateFormat sf = new SimpleDateFormat("dMMMyy", Locale.US);
		String oDate = toUpper( sf.format(d) );

		return oDate;
	}

	/**
	 * Same date rule as toDate, plus an optional HHmm time, printed as a 12-hour time with AM/PM.
	 */
	private String toDateTime(String inD, String inT)
	{
		Date d 	= new Date();

		if (inD != null && inD.length() >= 8)
		{
			// Start from day 1 so changing year/month cannot roll over
			d.setDate(1);
			d.setYear( Integer.valueOf(inD.substring(0, 4)) - 1900);
			d.setMonth( Integer.valueOf(inD.substring(4, 6)) - 1 );
			d.setDate( Integer.valueOf(inD.substring(6, 8)) );
		}

		// The time is read as HHmm. For example, "1430" sets 14 hours and 30 minutes, which prints
		// as "2:30PM".
		if (inT != null && inT.length() >= 4)
		{
			d.setHours( Integer.valueOf(inT.substring(0, 2)) );
			d.setMinutes( Integer.valueOf(inT.substring(2, 4)) );
		}

		// Gives a weekday abbreviation, the day, the month and a 12-hour time with AM or PM, all
		// uppercased by toUpper.
		SimpleDateFormat sf = new SimpleDateFormat("E - d MMM h:mma",Locale.US);
		String ofields = toUpper( sf.format(d) );

		return ofields;
	}

	/**
	 * A trimmed 10-character value is grouped, so "0123456789" becomes "(012) 345-6789". Any other
	 * length is returned trimmed but otherwise unchanged, and null becomes "".
	 */
	private String toPhone(String inP)
	{
		String oPhone = "";

		if (inP != null)
		{
			String iPhone = inP.trim();

			if (iPhone.length() == 10)
			{
				oPhone = "(" + iPhone.substring(0, 3) + ") " + iPhone.substring(3, 6) + "-" + iPhone.substring(6, 10);
			}
			else
			{
				oPhone = iPhone;
			}
		}

		return oPhone;
	}

	/**
	 * Spaces are added at the front, not the end. A string one short of max gets two spaces and
	 * one two short gets four, so "AB" with max 3 becomes "  AB". Null, strings at or over max,
	 * and strings three or more short are returned unchanged.
	 */
	private String padToRight(int max, String s)
	{
		String oStr = s;

		if (s == null || (s.length() >= max))
			return oStr;

		StringBuffer sB = new StringBuffer(s);

		int off = max - s.length();

		if (off == 1)
			sB.insert(0, "  ");
		else if (off == 2)
			sB.insert(0, "    ");

		oStr = sB.toString();

		return oStr;
	}


}
