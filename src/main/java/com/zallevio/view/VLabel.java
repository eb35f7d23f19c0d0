/*
 * Parses the profile's LABEL value into per-panel definitions and answers lookups of one field's
 * label, mask, length range and required flag. Panels are separated by ";" with the panel name
 * before the first ":". Field definitions within a panel are separated by "+", and their parts by
 * "^". init must run first, or every lookup finds nothing.
 */
package com.zallevio.view;

import com.zallevio.model.M4Profile;
import com.zallevio.util.M4Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VLabel {

	public boolean isDefined=false;

	public String label = null;

	public char mask = 'R';

	public int min = 0;

	public int max = -1;

	public boolean required = false;

	public String value = null;

	private static String canadaZipMsg;

	private static Map<String, String> ViewLabels;

	public static synchronized void init() {
		initViewLabel(M4Profile.getData("LABEL"));
		VItem.initLayout();
		VStopLayout.initLayout();
		canadaZipMsg = VLabel.getLabel("item", "canadazip");
	}

	/**
	 * Stops at the first definition whose first part equals field, so fd then holds that
	 * definition's parts.
	 */
	public VLabel(String panel, String field) {
		String str = getPanelLabelDefs(panel);
		if (str != null) {
			Vector defs = M4Util.ParseString(str, "+");
			if (defs != null) {
				String fd[] = null;
				String frag;

				int size = defs.size();
				for (int i = 0; isDefined == false && i < size; i++) {
					str = (String) defs.elementAt(i);
					if (str == null)
						continue;

					fd = M4Util.splitString(str, "^");
					if (fd != null && fd.length >= 1 && fd[0] != null && fd[0].equals(field)) {
						isDefined = true;
					}
				} 

				if (isDefined) {
					size = fd.length;
					for (int i = 1; i < size; i++) {
						frag = fd[i];
						if (frag == null) 
							continue;

						switch (i) {
							case 1:
								label = fd[i];
								break;
							case 2:
								if (frag.length() == 1)
									mask = frag.charAt(0);
								break;
							// "2-10" gives min 2 and max 10. A single number sets min when the
							// text has a dash and max otherwise. Parse errors keep the defaults.
							case 3:
								try {
									String[] ss = M4Util.splitString(frag, "-");
									if (ss != null) {
										if (ss.length > 1) {
											if (ss[0] != null) {
												min = Integer.parseInt(ss[0]);
											}
											if (ss[1] != null) {
												max = Integer.parseInt(ss[1]);
											}
										} else {
											if (ss[0] != null) {
												if (frag.contains("-")) {
													min = Integer.parseInt(ss[0]);
												} else {
													max = Integer.parseInt(ss[0]);
												}
											}
										}
									}
								} catch (Exception ex) {} 
								break;

							case 4:
								if (frag.length() == 1) {
									char c = frag.charAt(0);
									// Only the single letter "Y" marks the field required.
									if (c == "Yes".charAt(0))
										required = true;
								}
								break;
						} 
					} 
				}
			} 
		} 
	}

	/**
	 * Loads only once; calls after ViewLabels exists, or with empty input, do nothing.
	 */
	private static synchronized void initViewLabel(String labels) {
		if (labels == null || labels.length() <= 0 || ViewLabels != null) {
			return;
		}

		ViewLabels = new HashMap<String, String>();

		String val, str;
		Vector defs = M4Util.ParseString(labels, ";");
		if (defs != null) {
			int size = defs.size();

			for (int i = 0; i < size; i++) {
				str = (String) defs.elementAt(i);
				int idx = str.indexOf(":");
				if (idx < 0)
					continue;
				String key = str.substring(0, idx);
				if (str.length() >= idx + 1) {
					val = str.substring(idx + 1);
				} else {
					val = null;
				}
				ViewLabels.put(key, val);
			}
		} 
	}

	/**
	 * Returns null when the field is undefined or has no label part.
	 */
	public static synchronized String getLabel(String panel, String field) {
		String ret = null;
		VLabel mfield = new VLabel(panel, field);
		if (mfield.isDefined && mfield.label != null) {
			ret = mfield.label;
		}
		return ret;
	}

	public static synchronized String getCanadaZipMsg() {
		return canadaZipMsg;
	}

	private synchronized String getPanelLabelDefs(String key) {
		String labelDefs = null;

		if (ViewLabels != null) {
			labelDefs = ViewLabels.get(key);
		}

		return labelDefs;
	}
}
