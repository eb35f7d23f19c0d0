/*
 * Delimiter and label marker strings shared by the model classes; M4Field splits its definitions
 * on the column and value delimiters.
 */
package com.zallevio.model;

public class M4Defs {
    public static final String LABEL_TAG = ":";
    public static final String LABEL_TAG_CHOICE = "?";

    public static final String COLUMN_DELIMITER = "|";
    public static final String VALUE_DELIMITER = "^";
    public static final String SIGNER_DELIMITER = "+";
    public static final String GROUP_DELIMITER = "~";
}
