package com.sydavo.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int app_background = 0x7f020002;
        public static int app_background_light = 0x7f020003;
        public static int icon_background = 0x7f020011;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_qoption_foreground = 0x7f04001b;
        public static int ic_qoption_monochrome = 0x7f04001c;
        public static int ic_qoption_status = 0x7f04001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int alerts_channel = 0x7f0a0000;
        public static int app_name = 0x7f0a0002;
        public static int gcm_defaultSenderId = 0x7f0a001d;
        public static int google_api_key = 0x7f0a001e;
        public static int google_app_id = 0x7f0a001f;
        public static int google_crash_reporting_api_key = 0x7f0a0020;
        public static int google_storage_bucket = 0x7f0a0021;
        public static int project_id = 0x7f0a0022;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }

    public static final class xml {
        private xml() {}
        public static int export_paths = 0x7f0d0000;
    }
}
