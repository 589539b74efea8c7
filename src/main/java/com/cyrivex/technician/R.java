package com.cyrivex.technician;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int hoshyar_symbol = 0x7f010000;
        public static int nav_home       = 0x7f010001;
        public static int nav_missions   = 0x7f010002;
        public static int nav_parts      = 0x7f010003;
        public static int nav_profile    = 0x7f010004;
        public static int nav_refresh    = 0x7f010005;
        public static int nav_wallet      = 0x7f010006;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f020000;

        private style() {
        }
    }
}
