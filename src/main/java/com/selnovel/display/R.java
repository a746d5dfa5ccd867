package com.selnovel.display;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
    }

    public static final class id {
        private id() {}
        public static int videoView = 2131362043;
        public static int status = 2131362007;
        public static int statusChip = 2131362008;
        public static int frame = 2131361938;
        public static int deviceName = 2131361873;
        public static int spinner = 2131362001;
        public static int version = 2131362042;
        public static int rename = 2131361974;
        public static int servers = 2131361993;
        public static int splash = 2131362002;
    }

    public static final class drawable {
        private drawable() {}
        public static int status_chip = 2131230911;
        public static int tv_banner = 2131230915;
        public static int menu_item = 2131230895;
        public static int menu_item_off = 2131230896;
        public static int menu_item_on = 2131230897;
        public static int ic_launcher = 2131230894;
    }

    public static final class style {
        private style() {}
        public static int SelnovelDialogButton = 2131820737;
        public static int Theme_SelnovelDisplay_Dialog = 2131820849;
        public static int Theme_SelnovelDisplay = 2131820848;
    }

    public static final class string {
        private string() {}
        public static int video_opening = 2131755122;
        public static int back_saved = 2131755039;
        public static int pick_monitor = 2131755110;
        public static int video_downloading = 2131755121;
        public static int mirror = 2131755107;
        public static int approve = 2131755038;
        public static int app_name = 2131755037;
        public static int waiting = 2131755124;
        public static int pick = 2131755109;
        public static int new_monitor = 2131755108;
        public static int full = 2131755105;
        public static int dropped = 2131755052;
        public static int rename = 2131755111;
        public static int connect = 2131755049;
        public static int splash_hint = 2131755116;
        public static int state_ready = 2131755117;
        public static int denied = 2131755051;
        public static int change_server = 2131755048;
        public static int cancel = 2131755047;
        public static int video_preparing = 2131755123;
        public static int searching = 2131755115;
        public static int state_saved = 2131755118;
        public static int identity = 2131755106;
        public static int add_ip = 2131755035;
        public static int save_name = 2131755113;
        public static int connecting = 2131755050;
        public static int retry = 2131755112;
        public static int taken = 2131755120;
    }
}
