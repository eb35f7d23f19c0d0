/*
 * Reads the label settings a printer returns for the "{CL?}" query and exposes each one as a typed
 * getter. The constructor registers each short key with a readable description. After a response
 * has been applied, each X_IsPresent method reports whether its key arrived with a usable value,
 * and the matching getter converts that value. Numeric keys are read as long, Y/N keys as
 * booleans, and the sensor and stock-type letters as enum constants.
 */
package welvatro.printer.configuration;

public class LabelConfiguration extends PrinterState {
	public LabelConfiguration() {
		super();
		
		m_QueryDescription = "Label Related Configuration Values";
		m_Query = "{CL?}";
		m_QueryResponseHeader = "{CL!";
		
		// Keys are matched exactly and case-sensitively, and the order of these calls sets the
		// order of listed output.
		addName("B", "BackUp Distance");
		addName("BKO", "Backup Offset");
		addName("D", "QMark Stop Length");
		addName("I", "Additional Self Test Prints");
		addName("M", "Maximum QMark Advance");
		addName("MO", "Horizontal Offset");
		addName("P", "Use Presenter");
		addName("QBO", "QMARKB Offset");
		addName("QGO", "QMARKG Offset");
		addName("QTO", "QMARKT Offset");
		addName("QW", "White QMark");
		addName("S", "Paperout Sensor");
		addName("T", "Paper Stock Type");
		addName("U", "Presenter Timeout");
		addName("W", "Auto QMark Advance");
		addName("WB", "Auto QMark Backup");
	}

	/**
	 * Presence is tested first because isInteger reads the stored value and needs the key to
	 * exist. A value such as "30mm" still counts, since only its leading digits are examined.
	 */
	public boolean getBackUpDistance_IsPresent() {
		return containsData("B") && isInteger("B");
	}
	/**
	 * Gives 0 when the key is absent or has no leading digits, so use the _IsPresent check to tell
	 * a real 0 from a missing value.
	 */
	public long getBackUpDistance() {
		return parse_long("B");
	}

	public boolean getBackupOffset_IsPresent() {
		return containsData("BKO") && isInteger("BKO");
	}
	public long getBackupOffset() {
		return parse_long("BKO");
	}

	public boolean getQMarkStopLength_IsPresent() {
		return containsData("D") && isInteger("D");
	}
	public long getQMarkStopLength() {
		return parse_long("D");
	}
	
	public boolean getAdditionalSelfTestPrints_IsPresent() {
		return containsData("I") && isInteger("I");
	}
	public long getAdditionalSelfTestPrints() {
		return parse_long("I");
	}
	
	public boolean getMaximumQMarkAdvance_IsPresent() {
		return containsData("M") && isInteger("M");
	}
	public long getMaximumQMarkAdvance() {
		return parse_long("M");
	}
	
	public boolean getHorizontalOffset_IsPresent() {
		return containsData("MO") && isInteger("MO");
	}
	public long getHorizontalOffset() {
		return parse_long("MO");
	}
	
	/**
	 * The presenter, white QMark and auto advance/backup keys are checked as non-empty text, not
	 * as integers, because their values are the letters Y and N.
	 */
	public boolean getUsePresenter_IsPresent() {
		return containsData("P") && isString("P");
	}	
	/**
	 * Only an exact "Y" gives true and an exact "N" gives false.
	 */
	public boolean getUsePresenter() {
		return parse_boolean("P", "Y", "N");
	}

	public boolean getQMARKBOffset_IsPresent() {
		return containsData("QBO") && isInteger("QBO");
	}
	public long getQMARKBOffset() {
		return parse_long("QBO");
	}
	
	public boolean getQMARKGOffset_IsPresent() {
		return containsData("QGO") && isInteger("QGO");
	}
	public long getQMARKGOffset() {
		return parse_long("QGO");
	}
	
	public boolean getQMARKTOffset_IsPresent() {
		return containsData("QTO") && isInteger("QTO");
	}
	public long getQMARKTOffset() {
		return parse_long("QTO");
	}

	public boolean getWhiteQMark_IsPresent() {
		return containsData("QW") && isString("QW");
	}
	public boolean getWhiteQMark() {
		return parse_boolean("QW", "Y", "N");
	}

	public boolean getPaperoutSensor_IsPresent() {
		return containsData("S") && isString("S");
	}
	/**
	 * Gives Unset when S is absent, Bottom for "B", Top for "T", and Unknown for any other text.
	 * The comparison is exact, so "b" or "BT" give Unknown.
	 */
	public PaperOutSensorValue getPaperoutSensor() {
		PaperOutSensorValue result = PaperOutSensorValue.Unset;
		if (containsData("S")) {
			if (queryResult("S").equals("B")) {
				result = PaperOutSensorValue.Bottom;
			} else if (queryResult("S").equals("T")) {
				result = PaperOutSensorValue.Top;
			} else {
				result = PaperOutSensorValue.Unknown;
			}
		}
		
		return result;
	}

	public boolean getPaperStockType_IsPresent() {
		return containsData("T") && isString("T");
	}
	/**
	 * Maps T the same way: "B" gives BottomQMark, "G" InterLabelGap, "P" PlainPaper and "T"
	 * TopQMARK. Any other text gives Unknown, and absence gives Unset.
	 */
	public QMarkValue getPaperStockType() {
		QMarkValue result = QMarkValue.Unset;
		if (containsData("T")) {
			if (queryResult("T").equals("B")) {
				result = QMarkValue.BottomQMark;
			} else if (queryResult("T").equals("G")) {
				result = QMarkValue.InterLabelGap;
			} else if (queryResult("T").equals("P")) {
				result = QMarkValue.PlainPaper;
			} else if (queryResult("T").equals("T")) {
				result = QMarkValue.TopQMARK;
			} else {
				result = QMarkValue.Unknown;
			}
		}
		
		return result;
	}
	
	public boolean getPresenterTimeout_IsPresent() {
		return containsData("U") && isInteger("U");
	}
	public long getPresenterTimeout() {
		return parse_long("U");
	}
	
	public boolean getAutoQMarkAdvance_IsPresent() {
		return containsData("W") && isString("W");
	}
	public boolean getAutoQMarkAdvance() {
		return parse_boolean("W", "Y", "N");
	}
	
	public boolean getAutoQMarkBackup_IsPresent() {
		return containsData("WB") && isString("WB");
	}
	public boolean getAutoQMarkBackup() {
		return parse_boolean("WB", "Y", "N");
	}

	/**
	 * Each letter constant stores its response letter's character code, so Bottom.value() is 66
	 * ('B') and Top.value() is 84 ('T'). The negative values mark the two non-letter outcomes and
	 * cannot collide with a character code.
	 */
	public enum PaperOutSensorValue {
		Unset(-2),
		Unknown(-1),
		Bottom('B'),
		Top('T');

		private int m_Value;
		
		PaperOutSensorValue(int value) {m_Value = value;}

		public int value() {return m_Value;}
	}
	
	/**
	 * Uses the same scheme as PaperOutSensorValue; for example, InterLabelGap's value() is 71
	 * ('G').
	 */
	public enum QMarkValue {
		Unset(-2),
		Unknown(-1),
		BottomQMark('B'),
		InterLabelGap('G'),
		PlainPaper('P'),
		TopQMARK('T');

		private int m_Value;
		
		QMarkValue(int value) {m_Value = value;}

		public int value() {return m_Value;}
	}

}
