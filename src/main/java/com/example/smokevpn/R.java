package com.example.smokevpn;

public final class R {

    private R() {
    }

    public static final class color {
        public static int notif_accent = 2131034191;
        public static int wasel_ink_dark = 2131034218;
        public static int wasel_ink_light = 2131034219;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165306;
        public static int ic_launcher_foreground = 2131165307;
        public static int ic_launcher_monochrome = 2131165308;
        public static int ic_stat_app = 2131165309;
        public static int ic_stat_smoke = 2131165310;
        public static int ic_stat_wasel = 2131165311;
        public static int launch_background = 2131165312;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131558404;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623972;
        public static int gcm_defaultSenderId = 2131623997;
        public static int google_api_key = 2131623998;
        public static int google_app_id = 2131623999;
        public static int google_crash_reporting_api_key = 2131624000;
        public static int google_storage_bucket = 2131624001;
        public static int notif_action_connect = 2131624003;
        public static int notif_action_disconnect = 2131624004;
        public static int notif_channel_name = 2131624005;
        public static int notif_disconnected_title = 2131624006;
        public static int notif_text_connected = 2131624007;
        public static int notif_text_connecting = 2131624008;
        public static int notif_text_connecting_killswitch = 2131624009;
        public static int notif_text_disconnected = 2131624010;
        public static int notif_text_killswitch = 2131624011;
        public static int project_id = 2131624013;
        public static int vpn_session_killswitch = 2131624019;
        public static int vpn_session_name = 2131624020;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }
}
