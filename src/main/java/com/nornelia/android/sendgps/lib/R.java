package com.nornelia.android.sendgps.lib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f0800a7;
    }

    public static final class layout {
        private layout() {}

        public static final int main = 0x7f0c0067;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0e00a9;
        public static final int app_version = 0x7f0e00aa;
        public static final int hello = 0x7f0e0145;
    }
}
