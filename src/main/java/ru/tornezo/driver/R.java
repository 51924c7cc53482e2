package ru.tornezo.driver;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f050000;
    }

    public static final class color {
        private color() {}

        public static int navy = 0x7f010000;
        public static int surface = 0x7f010001;
        public static int teal = 0x7f010002;
        public static int text_secondary = 0x7f010003;
        public static int white = 0x7f010004;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 0x7f020000;
        public static int field_background = 0x7f020001;
        public static int ic_beacon_notification = 0x7f020002;
        public static int ic_geotag = 0x7f020003;
        public static int ic_satellite = 0x7f020004;
        public static int ic_server = 0x7f020005;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f040000;
    }
}
