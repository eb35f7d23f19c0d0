package com.zallevio.interfaces;

public final class R
{
    private R() {}

    public static final class string
    {
        public static final int app_version = 0x7f0e00aa;

        private string() {}
    }
}
