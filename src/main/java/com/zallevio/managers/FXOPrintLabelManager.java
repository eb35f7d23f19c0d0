/*
 * Turns delivery items into shipping labels and prints them over Bluetooth. printLabels or
 * printLabel fills a fresh copy of the initSpecs template for each item in initItem, using the
 * stop's FROMSTOP and TOSTOP records. print() then renders each spec list into a DocumentEZ and
 * queues the batch, and a new thread runs run() to write it to the connection. setPrinterAddr must
 * succeed first, since it sets the inherited printerAddr and creates the shared static connBT. The
 * labels, printDocs and pendingDocs fields are guarded by the instance monitor, while the static
 * PRINT_LOCK keeps print threads from writing to the one connection at the same time.
 */
package com.zallevio.managers;

import android.bluetooth.BluetoothAdapter;

import com.zallevio.adapters.PrintLabelAdapter;
import com.zallevio.interfaces.ItfPrintLabel;
import com.zallevio.model.M4Item;
import com.zallevio.model.M4Stop;
import com.zallevio.models.FXOExtraDataModel;
import com.zallevio.models.PrintSpecModel;
import com.zallevio.utils.Constants;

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
 * Label printer manager for FXO labels on the MF204 (Datamax) printer.
 * This is a singleton.
 */
public class FXOPrintLabelManager extends PrintLabelAdapter implements ItfPrintLabel, Runnable
{
	// the one and only
	private static FXOPrintLabelManager fxo = null;
	/**
	 * Lazily creates the single instance; the method is synchronized so that concurrent first
	 * calls cannot create two managers.
	 */
	public static synchronized FXOPrintLabelManager get()
	{
		if (fxo == null)
		{
			fxo = new FXOPrintLabelManager();
		}
		return fxo;
	}

	// the Bluetooth connection
	private static Connection_Bluetooth connBT = null;

	// the stock printer
	private static final String STOCK = "MF204";

	//
	// other local vars
	//
	private List<List<PrintSpecModel>> labels = null;
	private List<Document> printDocs = null;
	/**
	 * Holds one batch per call to print(). Each worker thread removes exactly one entry, so the
	 * number of entries matches the number of threads that have not yet started writing.
	 */
	private final List<List<Document>> pendingDocs = new ArrayList<>();
	/**
	 * Static so that every print thread shares the one lock, one batch at a time, and the bytes
	 * from two batches never interleave on the connection.
	 */
	private static final Object PRINT_LOCK = new Object();

	//
	// label printer methods
	//

	@Override
	public synchronized boolean isOKToPrint()
	{
		// Becomes true only after setPrinterAddr has accepted a well-formed address and created
		// the client; a failed creation resets it to false.
		return (printerAddr != null);
	}

	public synchronized boolean setPrinterAddr(String printer)
	{
		boolean result = false;

		// An address that fails the format check leaves the previous address and connection in
		// place and returns false. False is also returned, with no address kept, when creating the
		// client throws.
		if (BluetoothAdapter.checkBluetoothAddress(printer))
		{
			printerAddr = printer;

			// just do it (could have exceptions)
			try
			{
				connBT = Connection_Bluetooth.createClient(printerAddr);
				result = true;
			}
			catch (Exception ignore)
			{
				printerAddr = null;
				connBT = null;
			}
		}

		return result;
	}

	/**
	 * Replaces any earlier labels. Items whose initItem returns null are skipped, so with three
	 * items where one stop has no FROMSTOP record, two labels print and true is returned. A null
	 * or empty list, or one where every item is skipped, returns false and starts no thread.
	 */
	public synchronized boolean printLabels(List<M4Item> items)
	{
		boolean result = false;

		if (items != null)
		{
			labels = new ArrayList<>();

			for (M4Item item : items)
			{
				List<PrintSpecModel> spec = initItem(item);

				// valid?
				if (spec != null)
				{
					labels.add(spec);
				}
			}

			// anything to print?
			if (labels.size() > 0)
			{
				result = true;
				print();
			}
		}

		return result;
	}

	/**
	 * Same as printLabels but for one item; returns false without printing when the item is null
	 * or initItem rejects it.
	 */
	public synchronized boolean printLabel(M4Item item)
	{
		boolean result = false;

		if (item != null)
		{
			List<PrintSpecModel> spec = initItem(item);

			// valid?
			if (spec != null)
			{
				result = true;

				labels = new ArrayList<>();
				labels.add(spec);
				print();
			}
		}

		return result;
	}

	/**
	 * Returns as soon as the worker thread is started, so a true result from printLabels means the
	 * batch was queued, not that it was printed. A thread is started whenever labels is non-null,
	 * even when no document was produced.
	 */
	@Override
	public synchronized void print()
	{
		// create the list of Document objects
		printDocs = new ArrayList<>();

		if (labels != null)
		{
			for (List<PrintSpecModel> spec : labels)
			{
				Document doc = printLabel(spec);
				if (doc != null)
				{
					printDocs.add(doc);
				}
			}

			// initiate the thread
			if (printDocs != null)
			{
				// The batch is queued while this monitor is still held and before the thread
				// starts, so the new worker always finds at least one entry to remove.
				pendingDocs.add(printDocs);
				Thread t = new Thread(this, "FXOPrint");
				t.start();
			}
		}
	}

	@Override
	public void run()
	{
		// The lock order is PRINT_LOCK, then this monitor. print() takes only the monitor, so
		// queuing new batches is never blocked behind a batch that is printing.
		synchronized (PRINT_LOCK)
		{
			List<Document> docs;
			synchronized (this)
			{
				// Takes the oldest batch, so batches print in the order they were queued, though a
				// thread may print a batch added by a different print() call.
				docs = pendingDocs.remove(0);
			}

			// Any exception, including a failure to open the connection or the absence of a
			// connection, ends this batch with a stack trace. The batch has already been dequeued,
			// so it is not retried.
			try
			{
				// open the connection if needed
				if (!connBT.getIsOpen())
				{
					connBT.open();
				}

				for (Document doc : docs)
				{
					// get the data and print it
					byte[] data = doc.getDocumentData();
					// Documents are written one after another on the same open connection, giving
					// one label per document.
					connBT.write(data);
				}

				// tell it we're closing
				connBT.setIsClosing(true);

				// sleep for 1 second
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	//
	// local methods
	//

	//
	// initialize the data model for this item
	//
	private synchronized List<PrintSpecModel> initItem(M4Item item)
	{
		// Returns null when the item is null, when getItemOfCounts finds no position for it, or
		// when either the FROMSTOP or TOSTOP record is missing; callers skip such items. The FROM
		// record is read at indexes 1 to 12 and the TO record at indexes 3 to 18.
		List<PrintSpecModel> specs = null;

		if (item != null)
		{
			M4Stop stop = item.stop;

			String ofstop = getItemOfCounts(stop, item);
			if (ofstop != null)
			{
				String fromString = stop.getExtraData("FROMSTOP", false);
				String toString = stop.getExtraData("TOSTOP", false);

				if ((fromString != null) && (toString != null))
				{
					fromString = fromString + "\n\n";
					toString = toString + "\n\n";

					FXOExtraDataModel from = new FXOExtraDataModel(fromString);
					FXOExtraDataModel to = new FXOExtraDataModel(toString);

					specs = new ArrayList<>();
					// Each call gets a fresh template, so filling labels never leaks into another
					// item. The Constants indexes and the literal indexes 38 to 44 below rely on
					// the entry order of initSpecs.
					specs.addAll(initSpecs());

					String fromName1 = toUpper(from.data[3]);
					String fromName2 = toUpper(from.data[4]);
					String fromAddr1 = toUpper(from.data[5]);
					String fromAddr2 = toUpper(from.data[6]);
					// Builds the city, state and zip line, for example "MEMPHIS, TN " followed by
					// the converted zip. A null part becomes empty through toUpper rather than the
					// text "null".
					String fromAddr3 = toUpper(from.data[7]) + ", " + toUpper(from.data[8]) + " " + toUpper(stop.toZip(from.data[9]));
					String fromPhone = toPhone(from.data[10]);
					String fromDate = toDate(from.data[11]);
					String dims = getDims(item);
					String actualWt = item.getActualWeight();
					String billType = from.data[2];

					String toName1 = toUpper(to.data[3]);
					String toName2 = toUpper(to.data[4]);
					String toAddr1 = toUpper(to.data[5]);
					String toAddr2 = toUpper(to.data[6]);
					String toAddr3 = toUpper(to.data[7]) + ", " + toUpper(to.data[8]) + " " + toUpper(stop.toZip(to.data[9]));
					String toPhone = toPhone(to.data[10]);
					// Only dates that are one or two characters short of 20 get padded on the
					// left; longer or shorter ones pass through unchanged.
					String toDate = padToRight(20, toDateTime(to.data[11], to.data[12]));
					String toZip = stop.toZip(to.data[9]);
					String toState = to.data[8];

					String scancode = item.getScancode();
					String scanLabel = scancode;
					if (scanLabel == null)
					{
						scanLabel = "";
					}
					// When there are no definitions for the scancode, the package and shipment
					// fields print blank.
					String[] defs = FlashDefsManager.getDefs(scancode);
					String sAlloc = "";
					String sDefinition = "";
					if (defs != null)
					{
						sAlloc = defs[1];
						sDefinition = defs[2];
					}

					String service = "";
					String fromRoute = null;
					String fromRouteTxt = null;
					// Flash stops get the same-day text and no route. Route work gets the route
					// number plus a "ROUTE#" caption. Any other stop gets the route number with no
					// caption and "PICKUP & DELIVERY".
					if (stop.isFlashStop())
					{
						service = "       SAMEDAY CITY";
					}
					else if (stop.isRouteWork())
					{
						fromRoute = from.data[1];
						fromRouteTxt = "ROUTE#";
						service = "       SAMEDAY CITY";
					}
					else
					{
						fromRoute = from.data[1];
						service = "PICKUP & DELIVERY";
					}

					// A hold flag is followed by " - ". Without one, nine spaces take its place,
					// so the service code is still preceded by a blank prefix.
					String orderFlagHld = stop.getOrderFlagHLD();
					if (orderFlagHld != null)
					{
						orderFlagHld += " - ";
					}
					else
					{
						orderFlagHld = "         ";
					}

					// Pads short service codes on the left, so "P1" becomes "  P1" and "P" becomes
					// "    P".
					String serviceCode = padToRight(3, to.data[13]);

					String ref1 = to.data[14];
					String ref2 = to.data[15];
					String ref3 = to.data[16];
					String ref4 = to.data[17];
					String ref5 = to.data[18];

					// An empty reference stays empty, so its slot prints nothing instead of a bare
					// "REF-n:" prefix.
					if (ref1.length() > 0)
					{
						ref1 = "REF-1: " + ref1;
					}
					if (ref2.length() > 0)
					{
						ref2 = "REF-2: " + ref2;
					}
					if (ref3.length() > 0)
					{
						ref3 = "REF-3: " + ref3;
					}
					if (ref4.length() > 0)
					{
						ref4 = "REF-4: " + ref4;
					}
					if (ref5.length() > 0)
					{
						ref5 = "REF-5: " + ref5;
					}

					specs.get(Constants.From_Phone).setLabel(fromPhone);
					specs.get(Constants.From_Name1).setLabel(fromName1);
					specs.get(Constants.From_Name2).setLabel(fromName2);
					specs.get(Constants.From_Addr1).setLabel(fromAddr1);
					specs.get(Constants.From_Addr2).setLabel(fromAddr2);
					specs.get(Constants.From_Addr3).setLabel(fromAddr3);
					specs.get(Constants.From_Date).setLabel("SHIP DATE: " + fromDate);
					specs.get(Constants.ActWt).setLabel("ACT WGT: " + actualWt + " LB");
					specs.get(Constants.Dims).setLabel(dims);
					specs.get(Constants.BillType).setLabel(billType);

					specs.get(Constants.To_Name1).setLabel(toName1);
					specs.get(Constants.To_Name2).setLabel(toName2);
					specs.get(Constants.To_Addr1).setLabel(toAddr1);
					specs.get(Constants.To_Addr2).setLabel(toAddr2);
					specs.get(Constants.To_Addr3).setLabel(toAddr3);
					specs.get(Constants.To_Phone).setLabel(toPhone);
					specs.get(Constants.REF1).setLabel(ref1);
					specs.get(Constants.REF2).setLabel(ref2);
					specs.get(Constants.REF3).setLabel(ref3);
					specs.get(Constants.REF4).setLabel(ref4);
					specs.get(Constants.REF5).setLabel(ref5);

					specs.get(Constants.QR).setLabel(scanLabel);
					specs.get(Constants.QRCode).setLabel(scanLabel);
					specs.get(Constants.PieceCoute).setLabel(ofstop);
					specs.get(Constants.Package).setLabel(sDefinition);
					specs.get(Constants.Shipment).setLabel(sAlloc);

					specs.get(Constants.To_Date).setLabel(toDate);
					specs.get(Constants.Product).setLabel(service);
					specs.get(Constants.SignSvc).setLabel(orderFlagHld + serviceCode);
					specs.get(Constants.To_Zip).setLabel(toZip);
					specs.get(Constants.To_State).setLabel(toState + "-US");

					// Indexes 39 and 38 are the blank A11b and A11 text entries of the template.
					// They are filled only when a route exists, and the caption only for route
					// work.
					if ((fromRoute != null) && (fromRoute.length() > 0))
					{
						specs.get(39).setLabel(fromRoute);

						if (fromRouteTxt != null)
						{
							specs.get(38).setLabel(fromRouteTxt);
						}
					}
				}
			}

			// add delivery zone?
			if (specs != null)
			{
				String deliveryZone = stop.getDeliveryZone();
				if (deliveryZone != null)
				{
					deliveryZone = deliveryZone.trim();
				}

				// The zone is trimmed first, so a value made only of spaces counts as absent.
				if ((deliveryZone != null) && (deliveryZone.length() > 0))
				{
					specs.get(40).setLabel(deliveryZone);
				}
				else
				{
					// else remove the spec
					specs.remove(44);
					// With no zone, entry 40 (the B5 zone text) and entries 41 to 44 (the four L6
					// box edges) are removed. Removing from the highest index down keeps each
					// lower index pointing at the intended entry; removing 40 first would shift
					// the box edges down.
					specs.remove(43);
					specs.remove(42);
					specs.remove(41);
					specs.remove(40);
				}
			}
		}

		return specs;
	}

	//
	// prints a single label based on specs
	//
	private synchronized Document printLabel(List<PrintSpecModel> specs)
	{
		// the label
		DocumentEZ doc = null;

		// create Parameters
		ParametersEZ params = null;

		// Only a null spec list yields null. One params object is shared by text and lines, so the
		// font set by the last text entry is still in it for later line entries. Floats are
		// truncated to int, so a font size of 7.5 becomes 7. Types other than 0 to 3 draw nothing.
		if (specs != null)
		{
			// create the document object
			doc = new DocumentEZ(STOCK);

			// for passing parameters
			params = new ParametersEZ();

			// clear the Document contents
			doc.clear();

			// walk specs
			for (PrintSpecModel spec : specs)
			{
				// get common fields
				String data = spec.getLabel();
				String fontName = spec.getFontName();
				int type = spec.getType();
				int cols = spec.getLength();
				int size = (int) spec.getFontSize();
				int y = (int) spec.getY();
				int x = (int) spec.getX();

				switch (type)
				{
				case 0:
					// set the fontname in parameters
					params.setFont(fontName);
					doc.writeText(data, x, y, params);
					break;

				case 1:
					// create Parameters
					ParametersEZ paramQR = new ParametersEZ();
					paramQR.setHorizontalMultiplier(size);
					doc.writeBarCodeQR(data, x, y, paramQR);
					break;

				case 2:
					doc.writeHorizontalLine(x, y, cols, size, params);
					break;

				case 3:
					doc.writeVerticalLine(x, y, cols, size, params);
					break;

				default:
					break;
				}
			}
		}

		// return it
		return doc;
	}

	//
	// builds the specs list
	//
	private synchronized List<PrintSpecModel> initSpecs()
	{
		// the specs
		List<PrintSpecModel> specs = new ArrayList<>();

		//
		// FROM information
		//
		specs.add(new PrintSpecModel("S1", "FROM:", 18.0f, 40.0f, "AMS07", 7.5f));
		// Entries are later read by position, so inserting or reordering an entry here shifts
		// every index that initItem uses.
		specs.add(new PrintSpecModel("S2", "from_phone", 18.0f, 236.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("S3", "from_name1", 36.0f, 40.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("S4", "from_name2", 54.0f, 40.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("S5", "from_addr1", 72.0f, 40.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("S6", "from_addr2", 90.0f, 40.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("S7", "from_addr3", 108.0f, 40.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("M1", "from_date", 18.0f, 488.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("M2", "actwt", 36.0f, 488.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("M3", "dims", 72.0f, 488.0f, "AMS07", 7.5f));
		specs.add(new PrintSpecModel("M4", "billType", 108.0f, 488.0f, "AMS07", 7.5f));

		//
		// TO information
		//
		specs.add(new PrintSpecModel("R1", "TO", 160f, 40f, "TCB07", 7f));
		specs.add(new PrintSpecModel("R2", "to_name1", 152f, 72f, "TCB12", 12f));
		specs.add(new PrintSpecModel("R3", "to_name2", 188f, 72f, "TCB12", 12f));
		specs.add(new PrintSpecModel("R4", "to_addr1", 224f, 72f, "TCB12", 12f));
		specs.add(new PrintSpecModel("R5", "to_addr2", 260f, 72f, "TCB12", 12f));
		specs.add(new PrintSpecModel("R6", "to_addr3", 296f, 72f, "TCB12", 12f));
		specs.add(new PrintSpecModel("R7", "to_phone", 340f, 72f, "TCB08", 8f));
		specs.add(new PrintSpecModel("R8", "REF-1", 394f, 72f, "AMS06", 5.75f));
		specs.add(new PrintSpecModel("R9", "REF-2", 394f, 470f, "AMS06", 5.75f));
		specs.add(new PrintSpecModel("R10", "REF-3", 376f, 72f, "AMS06", 5.75f));
		specs.add(new PrintSpecModel("R11", "REF-4", 376f, 470f, "AMS06", 5.75f));
		specs.add(new PrintSpecModel("R12", "REF-5", 358f, 370f, "AMS06", 5.75f));

		//
		// box data
		//
		specs.add(new PrintSpecModel("B1", "qrcode", 1, 450f, 44f, 8f));
		specs.add(new PrintSpecModel("B21", "FedEx", 440f, 652f, "TCB16", 16.0f));
		specs.add(new PrintSpecModel("B22", "Office", 492f, 736f, "TCB08", 8.0f));
		specs.add(new PrintSpecModel("B3", "O", 500f, 682f, "TCB40", 39.5f));
		specs.add(new PrintSpecModel("B4", "qrCode", 678f, 40f, "TCB08", 8f));

		//
		// FedEx Label
		//
		specs.add(new PrintSpecModel("A1", "XXXX OF YYYY", 724f, 142f, "ZPL07", 10f));
		specs.add(new PrintSpecModel("A2", "TRK#", 764f, 40f, "ZPL07", 8f));
		specs.add(new PrintSpecModel("A3", "Package", 764f, 106f, "ZPL03", 16f));
		specs.add(new PrintSpecModel("A4", "MSTR#", 824f, 40f, "ZPL07", 16f));
		specs.add(new PrintSpecModel("A5", "Shipment", 824f, 136f, "ZPL07", 16f));
		specs.add(new PrintSpecModel("A6", "To_Date", 720f, 520f, "ZPL03", 16f));
		specs.add(new PrintSpecModel("A7", "productName", 770f, 560f, "ZPL03", 16.0f));
		specs.add(new PrintSpecModel("A8", "signSvc", 820f, 680f, "ZPL03", 16.0f));
		specs.add(new PrintSpecModel("A9", "to_Zip", 870f, 706f, "ZPL03", 16.0f));
		specs.add(new PrintSpecModel("A10", "to_State", 932f, 616f, "ZPL05", 16.0f));
		specs.add(new PrintSpecModel("A11", "", 864f, 40f, "ZPL07", 16f));
		specs.add(new PrintSpecModel("A11b", "", 864f, 136f, "ZPL07", 16f));

		specs.add(new PrintSpecModel("B5", "Z3", 998f, 616f, "TCB40", 39.5f));

		//
		// box horizontal edges
		//
		specs.add(new PrintSpecModel("L6", 2, 1014, 616f, 158, "", 14.0f));
		specs.add(new PrintSpecModel("L6", 2, 1168, 616f, 158, "", 14.0f));

		//
		// box vertical edges
		//
		specs.add(new PrintSpecModel("L6", 3, 1014, 616f, 158, "", 14.0f));
		specs.add(new PrintSpecModel("L6", 3, 1014, 772f, 168, "", 14.0f));

		//
		// separator lines
		//
		specs.add(new PrintSpecModel("L1", 3, 28f, 476f, 120, "", 4f));
		specs.add(new PrintSpecModel("L2", 2, 148f, 16f, 811, "", 6f));
		specs.add(new PrintSpecModel("L3", 2, 418f, 16f, 811, "", 6f));
		specs.add(new PrintSpecModel("L4", 2, 712f, 16f, 811, "", 6f));
		specs.add(new PrintSpecModel("L5", 2, 532f, 680f, 106, "", 14f));
		specs.add(new PrintSpecModel("L5", 2, 656f, 680f, 106, "", 14f));
		specs.add(new PrintSpecModel("L5", 3, 532f, 680f, 124, "", 14f));
		specs.add(new PrintSpecModel("L5", 3, 532f, 772f, 124, "", 14f));

		return specs;
	}

	//
	// get the dimensions if any
	//
	private synchronized String getDims(M4Item item)
	{
		// Gives, for example, "DIMS: 12X10X4 IN", or just "DIMS: " when the item has no
		// dimensions.
		String dims = item.getItemExtraData("ItemDimensions");

		if (dims != null)
		{
			dims = "DIMS: " + dims + " IN";
		}
		else
		{
			dims = "DIMS: ";
		}

		return dims;
	}

	// upper case
	private synchronized String toUpper(String upper)
	{
		// Turns null into an empty string, so the label builders can concatenate results without
		// printing "null".
		if (upper != null)
		{
			upper = upper.toUpperCase();
		}
		else
		{
			upper = "";
		}

		return upper;
	}

	//
	// get the "of the rest of the stop" status
	//
	public static synchronized String getItemOfCounts(M4Stop stop, M4Item currentItem)
	{
		// Returns a position such as "0002 OF 0003", or null when the stop or item is null or the
		// item is not in the stop. On a static run, a first item without a scancode is removed
		// before counting. For example, with items dummy, A, B and C, item B gives "0002 OF 0003".
		String ofCount = null;

		// items list
		if ((stop != null) && (currentItem != null))
		{
			List<M4Item> itemList = stop.getAllItems();

			// remove dummy item if any
			if (stop.isStaticRun())
			{
				M4Item dummy = itemList.get(0);
				String scancode = dummy != null ? dummy.getScancode() : null;
				if (scancode == null)
				{
					// remove
					itemList.remove(0);
				}
			}

			// the current tracking within the stop
			int current = itemList.indexOf(currentItem) + 1;

			// adjust current by 1 since index starts at 0
			if (current > 0)
			{
				// the of count
				int ofcount = itemList.size();

				ofCount = String.format("%04d OF %04d", current, ofcount);
			}
		}

		return ofCount;
	}

	//
	// converts the date string to label format
	//
	private synchronized String toDate(String yyyymmdd)
	{
		// date format
		SimpleDateFormat sdf = new SimpleDateFormat("dMMMyy", Locale.US);

		// the return date
		Date returnDate = new Date();

		// Starts from the current date, so input shorter than 8 characters prints today. The day
		// is set to 1 before the year and month change, which keeps a current day of 31 from
		// rolling into the next month when the target month is shorter. Input ending 0305 prints
		// as 5MAR followed by the two-digit year.
		if ((yyyymmdd != null) && (yyyymmdd.length() >= 8))
		{
			// set the date
			returnDate.setDate(1);
			returnDate.setYear(Integer.valueOf(yyyymmdd.substring(0, 4)) - 1900);
			returnDate.setMonth(Integer.valueOf(yyyymmdd.substring(4, 6)) - 1);
			returnDate.setDate(Integer.valueOf(yyyymmdd.substring(6, 8)));
		}

		// get the date in appropriate format
		String date = sdf.format(returnDate);
		return toUpper(date);
	}

	//
	// converts the date and time to label format
	//
	private synchronized String toDateTime(String yyyymmdd, String hhmm)
	{
		// date format
		SimpleDateFormat sdf = new SimpleDateFormat("E - d MMM h:mma", Locale.US);

		// the return date
		Date returnDate = new Date();

		// Built the same way as toDate, then the hours and minutes are taken from HHMM when there
		// are at least 4 characters. "1430" gives 2:30PM, for a result like "WED - 5 MAR 2:30PM".
		// A missing part keeps the current date or time.
		if ((yyyymmdd != null) && (yyyymmdd.length() >= 8))
		{
			// set the date
			returnDate.setDate(1);
			returnDate.setYear(Integer.valueOf(yyyymmdd.substring(0, 4)) - 1900);
			returnDate.setMonth(Integer.valueOf(yyyymmdd.substring(4, 6)) - 1);
			returnDate.setDate(Integer.valueOf(yyyymmdd.substring(6, 8)));
		}

		if ((hhmm != null) && (hhmm.length() >= 4))
		{
			// set the time
			returnDate.setHours(Integer.valueOf(hhmm.substring(0, 2)));
			returnDate.setMinutes(Integer.valueOf(hhmm.substring(2, 4)));
		}

		// get the date in appropriate format
		String date = sdf.format(returnDate);
		return toUpper(date);
	}

	//
	// converts a 10 digit phone number to (xxx) xxx-xxxx
	//
	private synchronized String toPhone(String phone)
	{
		// Only a trimmed 10-character value is reformatted, so "1234567890" becomes "(123)
		// 456-7890". Other lengths come back trimmed but unchanged, and null becomes an empty
		// string.
		String returnPhone = "";

		if (phone != null)
		{
			returnPhone = phone.trim();

			if (returnPhone.length() == 10)
			{
				StringBuffer sb = new StringBuffer();
				sb.append('(');
				sb.append(returnPhone.substring(0, 3));
				sb.append(')');
				sb.append(' ');
				sb.append(returnPhone.substring(3, 6));
				sb.append('-');
				sb.append(returnPhone.substring(6, 10));
				returnPhone = sb.toString();
			}
		}

		return returnPhone;
	}

	//
	// pads a short string on the left, two spaces per missing character (up to two)
	//
	private synchronized String padToRight(int longest, String s)
	{
		// Strings that are null, already long enough, or three or more characters short come back
		// unchanged.
		String padded = s;

		if ((s != null) && (s.length() < longest))
		{
			StringBuffer sb = new StringBuffer(s);
			int delta = longest - s.length();

			if (delta == 1)
			{
				sb.insert(0, "  ");
			}
			else if (delta == 2)
			{
				sb.insert(0, "    ");
			}

			padded = sb.toString();
		}

		return padded;
	}
}
