package com.valsanex.ancall;

public final class R {
    public static final class string {
        public static final int loading = 0x7f030000;
        public static final int loading_go_auth = 0x7f030001;
        public static final int loading_go_pay = 0x7f030002;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
        public static final int settings_icons_v1 = 0x7f020001;
    }

    public static final class attr {
    }
}
