/*
 * Describes the serial comm parameters query and turns the reply's coded fields into enums. Baud
 * rate, handshake and parity each return Unset when the key is absent, Unknown when the code is
 * not recognised, and otherwise the matching constant. Data bits is parsed as a number.
 */
package welvatro.printer.configuration;

public class SSP_CommParameters extends PrinterState
{
	public SSP_CommParameters()
	{
		m_QueryDescription = "SSP Comm Parameters";
		m_Query = "{S2?}";
		m_QueryResponseHeader = "{S2!";

		addName("B", "Baud Rate");
		addName("H", "RS232 Handshake");
		addName("N", "RS232 Data Bits");
		addName("P", "RS232 Parity");
	}

	public boolean getBaudRate_IsPresent()
	{
		return this.containsData("B") && this.isString("B");
	}

	public BaudValue getBaudRate()
	{
		BaudValue toReturn = BaudValue.Unset;

		if (this.containsData("B"))
		{
			// Baud codes are three characters compared exactly: '096' gives Baud_9600 and '115'
			// gives Baud_115200, while '96' or '9600' gives Unknown.
			if (this.queryResult("B").equals("012")) { toReturn = BaudValue.Baud_1200; }
			else if (this.queryResult("B").equals("024")) { toReturn = BaudValue.Baud_2400; }
			else if (this.queryResult("B").equals("048")) { toReturn = BaudValue.Baud_4800; }
			else if (this.queryResult("B").equals("096")) { toReturn = BaudValue.Baud_9600; }
			else if (this.queryResult("B").equals("192")) { toReturn = BaudValue.Baud_19200; }
			else if (this.queryResult("B").equals("384")) { toReturn = BaudValue.Baud_38400; }
			else if (this.queryResult("B").equals("576")) { toReturn = BaudValue.Baud_57600; }
			else if (this.queryResult("B").equals("115")) { toReturn = BaudValue.Baud_115200; }
			else if (this.queryResult("B").equals("230")) { toReturn = BaudValue.Baud_230400; }
			else if (this.queryResult("B").equals("460")) { toReturn = BaudValue.Baud_460800; }
			else if (this.queryResult("B").equals("921")) { toReturn = BaudValue.Baud_921600; }
			else { toReturn = BaudValue.Unknown; }
		}

		return toReturn;
	}

	public enum BaudValue
	{
		/**
		 * Unset and Unknown carry negative values, so value() cannot return them as if they were a
		 * real rate.
		 */
		Unset(-2),
		Unknown(-1),

		Baud_1200(1200),
		Baud_2400(2400),
		Baud_4800(4800),
		Baud_9600(9600),
		Baud_19200(19200),
		Baud_38400(38400),
		Baud_57600(57600),
		Baud_115200(115200),
		Baud_230400(230400),
		Baud_460800(460800),
		Baud_921600(921600);

		private int m_Value;

		BaudValue(int val)
		{
			this.m_Value = val;
		}

		/**
		 * Returns the rate in bits per second, e.g. 9600 for Baud_9600, or -2/-1 for the two
		 * non-rate states.
		 */
		public int value()
		{
			return this.m_Value;
		}
	}

	public boolean getRS232Handshake_IsPresent()
	{
		return this.containsData("H") && this.isString("H");
	}

	/**
	 * Reply letters N, H, S and B map to None, Hardware, Software and Both; any other text,
	 * including a lowercase letter, gives Unknown.
	 */
	public Handshake getRS232Handshake()
	{
		Handshake toReturn = Handshake.Unset;

		if (this.containsData("H"))
		{
			if (this.queryResult("H").equals("N")) { toReturn = Handshake.None; }
			else if (this.queryResult("H").equals("H")) { toReturn = Handshake.Hardware; }
			else if (this.queryResult("H").equals("S")) { toReturn = Handshake.Software; }
			else if (this.queryResult("H").equals("B")) { toReturn = Handshake.Both; }
			else { toReturn = Handshake.Unknown; }
		}

		return toReturn;
	}

	public enum Handshake
	{
		Unset(-2),
		Unknown(-1),

		/**
		 * Numeric codes 0 to 3 are what value() reports; they are not the letters sent by the
		 * printer.
		 */
		None(0),
		Hardware(1),
		Software(2),
		Both(3);

		private int m_Value;

		Handshake(int val)
		{
			this.m_Value = val;
		}

		public int value()
		{
			return this.m_Value;
		}
	}

	public boolean getRS232DataBits_IsPresent()
	{
		return this.containsData("N") && this.isInteger("N");
	}

	public long getRS232DataBits()
	{
		return this.parse_long("N");
	}

	public boolean getRS232Parity_IsPresent()
	{
		return this.containsData("P") && this.isString("P");
	}

	/**
	 * Follows the same pattern as the handshake: N, E and O map to None, Even and Odd, anything
	 * else maps to Unknown, and a missing P key leaves Unset.
	 */
	public Parity getRS232Parity()
	{
		Parity toReturn = Parity.Unset;

		if (this.containsData("P"))
		{
			if (this.queryResult("P").equals("N")) { toReturn = Parity.None; }
			else if (this.queryResult("P").equals("E")) { toReturn = Parity.Even; }
			else if (this.queryResult("P").equals("O")) { toReturn = Parity.Odd; }
			else { toReturn = Parity.Unknown; }
		}

		return toReturn;
	}

	public enum Parity
	{
		Unset(-2),
		Unknown(-1),

		None(0),
		Even(1),
		Odd(2);

		private int m_Value;

		Parity(int val)
		{
			this.m_Value = val;
		}

		public int value()
		{
			return this.m_Value;
		}
	}
}
