package com.nornelia.android.pktoutbox.lib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 2131230887;
    }

    public static final class layout {
        private layout() {}

        public static final int main = 2131492967;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131624105;
        public static final int app_version = 2131624106;
        public static final int hello = 2131624261;
    }
}
