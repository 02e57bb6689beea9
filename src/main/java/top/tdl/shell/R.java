package top.tdl.shell;

public final class R {
    private R() {}

    public static final class color {
        public static int bar = 2130837507;
        public static int ink = 2130837511;
        public static int muted = 2130837513;
        public static int accent = 2130837504;
        public static int line = 2130837512;
        public static int scrim = 2130837516;
        public static int sheet = 2130837517;
        public static int danger = 2130837510;
        private color() {}
    }

    public static final class id {
        public static int stage = 2131034190;
        public static int login_root = 2131034168;
        public static int login_form = 2131034166;
        public static int progress = 2131034177;
        public static int scrim = 2131034183;
        public static int sheet = 2131034185;
        public static int mode_password = 2131034170;
        public static int mode_code = 2131034169;
        public static int field_account = 2131034156;
        public static int field_secret = 2131034157;
        public static int send_code = 2131034184;
        public static int submit = 2131034191;
        public static int login_message = 2131034167;
        public static int root = 2131034182;
        public static int shell_bar = 2131034189;
        public static int web_host = 2131034213;
        public static int open_lattice = 2131034176;
        public static int open_forge = 2131034175;
        public static int sheet_detail = 2131034186;
        public static int sheet_logout = 2131034187;
        public static int sheet_name = 2131034188;
        public static int account_btn = 2131034145;
        public static int restoring = 2131034179;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131165184;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131230724;
        public static int sign_in = 2131230743;
        public static int subtitle = 2131230745;
        public static int account_password = 2131230722;
        public static int account_code = 2131230721;
        public static int account = 2131230720;
        public static int password = 2131230740;
        public static int code = 2131230732;
        public static int mode_password = 2131230737;
        public static int mode_code = 2131230736;
        public static int send_code = 2131230742;
        public static int lattice = 2131230734;
        public static int forge = 2131230733;
        public static int open_lattice = 2131230739;
        public static int open_forge = 2131230738;
        public static int logout = 2131230735;
        public static int restoring = 2131230741;
        private string() {}
    }

    public static final class style {
        public static int Theme_TdlShell = 2131296261;
        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2130968587;
        public static int bg_field = 2130968577;
        public static int bg_seg_active = 2130968578;
        public static int bg_seg_track = 2130968579;
        public static int bg_account = 2130968576;
        public static int bg_sheet = 2130968580;
        private drawable() {}
    }
}
