package com.zallevio.util;

public final class R {

    /**
     * The caller should not be able to create instances of this class. 
     */
    private R() {
        super();
    }
}
