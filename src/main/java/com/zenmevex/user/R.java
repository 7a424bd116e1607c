package com.zenmevex.user;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_notify = 0x7f040015;  // status-bar glyph
        private drawable() {}
    }

    public static final class color {
        public static int brand            = 0x7f020002;
        public static int page             = 0x7f020011;
        public static int icon_background  = 0x7f02000e;
        private color() {}
    }

    public static final class string {
        public static int app_name       = 0x7f0a0000;
        public static int server_url     = 0x7f0a001a;
        public static int gcm_defaultSenderId            = 0x7f0a0014;
        public static int google_api_key                 = 0x7f0a0015;
        public static int google_app_id                  = 0x7f0a0016;
        public static int project_id                     = 0x7f0a0019;
        public static int google_crash_reporting_api_key = 0x7f0a0017;
        public static int google_storage_bucket          = 0x7f0a0018;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {}
    }
}
