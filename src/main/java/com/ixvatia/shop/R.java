package com.ixvatia.shop;

/**
 * Resource identifiers for Shop.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int ixvatia_black = 2131034199;
        public static int ixvatia_teal  = 2131034200;
        public static int ixvatia_white = 2131034201;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165277;
        public static int ic_launcher_foreground = 2131165278;
        public static int ic_logo = 2131165279;
        public static int splash_background = 2131165293;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name              = 2131558429;
        public static int splash_logo           = 2131558441;
        public static int action_retry          = 2131558427;
        public static int error_server_unreachable = 2131558437;
        public static int error_webview_init    = 2131558438;
        public static int error_webview_missing = 2131558439;
        public static int update_available_title   = 2131558444;
        public static int update_available_message = 2131558443;
        public static int update_now               = 2131558449;
        public static int update_later             = 2131558448;
        public static int update_downloading       = 2131558446;
        public static int update_download_failed   = 2131558445;
        public static int update_install_permission = 2131558447;
        private string() {}
    }

    public static final class style {
        public static int Theme_IxvatiaShop = 2131624202;
        private style() {}
    }

    public static final class xml {
        public static int file_paths             = 2131755008;
        public static int network_security_config = 2131755009;
        private xml() {}
    }
}
