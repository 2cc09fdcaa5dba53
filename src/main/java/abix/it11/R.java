package abix.it11;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f05001e;
        public static int gray = 0x7f050045;
        public static int selector_txt_btn_unlock = 0x7f05006b;
        public static int white = 0x7f050081;
        public static int yellow = 0x7f050082;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 0x7f06004b;
        public static int activity_vertical_margin = 0x7f06004c;
    }

    public static final class drawable {
        private drawable() {}

        public static int foto = 0x7f07009d;
        public static int ic_launcher = 0x7f0700c4;
        public static int selector_bg_btn_unlock = 0x7f07017f;
    }

    public static final class id {
        private id() {}

        public static int webView1 = 0x7f080116;
    }

    public static final class layout {
        private layout() {}

        public static int web = 0x7f0b0040;
    }

    public static final class raw {
        private raw() {}

        public static int alarm = 0x7f0c0000;
        public static int alarm2 = 0x7f0c0001;
        public static int beep = 0x7f0c0002;
        public static int h = 0x7f0c0003;
        public static int h2 = 0x7f0c0004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0d0027;
        public static int default_web_client_id = 0x7f0d0063;
        public static int firebase_database_url = 0x7f0d0065;
        public static int gcm_defaultSenderId = 0x7f0d0066;
        public static int google_api_key = 0x7f0d0068;
        public static int google_app_id = 0x7f0d0069;
        public static int google_crash_reporting_api_key = 0x7f0d006a;
        public static int google_storage_bucket = 0x7f0d006b;
        public static int project_id = 0x7f0d0082;
    }

    public static final class style {
        private style() {}

        public static int OverlayDialog = 0x7f0e00a4;
    }

    public static final class xml {
        private xml() {}

        public static int accessibilityservice = 0x7f100000;
        public static int device_filter = 0x7f100001;
        public static int my_admin = 0x7f100002;
    }
}
