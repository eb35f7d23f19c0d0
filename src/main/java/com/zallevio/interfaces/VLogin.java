/*
 * Builds a VLabel from the "login" group and the given text, returning null instead when that
 * label's label field came back null.
 */
package com.zallevio.interfaces;

import com.zallevio.view.VLabel;

public interface VLogin {
    public static VLabel getLabel(String txt) {
        VLabel label = new VLabel("login", txt);
        if(label.label == null)
            label = null;
        return label;
    }
}
