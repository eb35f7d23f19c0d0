/*
 * Synchronized wrapper around a Vector row of column values, which table classes extend and read
 * through their own column index constants.
 */
package com.zallevio.model;

import java.util.Vector;

public class DbObject {
	private Vector data;

	public DbObject(Vector p_data) {
		data = p_data;
	}

	public synchronized Vector get() {
		return data;
	}

	public synchronized void setData(Vector p_data) {
		data = p_data;
	}

	public synchronized Object getData(int p_index) {
		return data.elementAt(p_index);
	}

	/**
	 * Returns null for a null element instead of throwing, while an index outside the row still
	 * throws from elementAt.
	 */
	public synchronized String getStringData(int p_index) {
		String ret_data = null;
		Object obj = data.elementAt(p_index);
		if (obj != null)
			ret_data = obj.toString();
		return ret_data;
	}

	public synchronized void setData(int p_index, Object obj) {
		data.setElementAt(obj, p_index);
	}

	/**
	 * A row of 1, A, B prints as A|B| followed by a newline.
	 */
	public synchronized String toString() {
		StringBuffer buf = new StringBuffer();
		int size = data.size();
		for (int i = 1; i < size; i++) { // print data ignoreindex
			buf.append(data.elementAt(i) + "|");
		}
		buf.append("\n");

		return buf.toString();
	}

}
