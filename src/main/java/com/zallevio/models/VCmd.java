package com.zallevio.models;

/// <summary>
/// VCmd value class
/// </summary>
public class VCmd {
	/**
	 * Fields are public and unvalidated, so any of them can be changed after construction.
	 */
	public int id;
	public String label;
	public Class cmd;
	public int icon;

    /**
     * Constructs a VCmd.
     *
     * @param id the id
     * @param label the label
     * @param icon the icon
     * @param cmd the cmd
     */
    public VCmd(int id, String label, int icon, Class cmd) {
		this.id = id;
		this.label = label;
		this.cmd = cmd;
		this.icon = icon;
	}
}
