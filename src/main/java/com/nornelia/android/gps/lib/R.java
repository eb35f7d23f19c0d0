package com.nornelia.android.gps.lib;

public final class R {
    /**
     * Utility classes don't need a public or default constructor.
     */
    private R() {
    }
}
