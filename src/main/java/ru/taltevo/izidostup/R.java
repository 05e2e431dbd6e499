package ru.taltevo.izidostup;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_shield = 0x7f07009f;
        public static int ic_shield = 0x7f0700ab;
        public static int ic_user = 0x7f0700ac;
        public static int ic_back = 0x7f070091;
        public static int ic_bell = 0x7f070092;
        public static int ic_plus = 0x7f0700a7;
        public static int ic_refresh = 0x7f0700a8;
        public static int ic_remove = 0x7f0700a9;
        public static int ic_globe = 0x7f07009d;
        public static int ic_external = 0x7f07009c;
        public static int ic_chevron = 0x7f070099;
        public static int avatar_bg = 0x7f070077;
        public static int badge_danger = 0x7f07007a;
        public static int badge_teal = 0x7f07007b;
        public static int btn_primary = 0x7f070081;
        public static int btn_gold = 0x7f070080;
        public static int card_bg = 0x7f070086;
        public static int card_bg_expired = 0x7f070087;
        public static int field_bg = 0x7f07008f;
        public static int note_bg = 0x7f0700ea;
        public static int dashed_bg = 0x7f070088;
        public static int segment_active = 0x7f0700fb;
        public static int segment_track = 0x7f0700fc;
        public static int plate_bg = 0x7f0700f8;
        public static int row_bg = 0x7f0700fa;
        public static int icon_button_bg = 0x7f0700ad;
        public static int dot_gold = 0x7f07008e;
        public static int progress_bar = 0x7f0700f9;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f050021;
        public static int surface = 0x7f050307;
        public static int surface2 = 0x7f050308;
        public static int surface3 = 0x7f050309;
        public static int border = 0x7f050022;
        public static int ink = 0x7f050065;
        public static int dim = 0x7f050059;
        public static int muted = 0x7f0502f4;
        public static int text = 0x7f050313;
        public static int teal = 0x7f050312;
        public static int gold = 0x7f050062;
        public static int danger = 0x7f050031;
        public static int warn = 0x7f050319;
        public static int purple = 0x7f0502ff;
        public static int danger_text = 0x7f050032;
        public static int warn_text = 0x7f05031a;
        public static int tint_teal = 0x7f050316;
        public static int tint_gold = 0x7f050315;
        public static int tint_danger = 0x7f050314;
        public static int ring_off = 0x7f050300;
        public static int switch_thumb = 0x7f05030a;
        public static int switch_track = 0x7f050311;
    }

    public static final class id {
        private id() {}
        public static int power = 0x7f080184;
        public static int title = 0x7f0801fd;
        public static int bell = 0x7f080063;
        public static int bellDot = 0x7f080064;
        public static int refreshButton = 0x7f08018c;
        public static int icon = 0x7f0800f3;
        public static int stateTitle = 0x7f0801d3;
        public static int stateHint = 0x7f0801d2;
        public static int error = 0x7f0800c9;
        public static int progress = 0x7f080186;
        public static int subtitle = 0x7f0801da;
        public static int back = 0x7f08005d;
        public static int ruDirectRow = 0x7f080198;
        public static int ruDirect = 0x7f080197;
        public static int exceptionsHint = 0x7f0800cb;
        public static int exceptionsRow = 0x7f0800cc;
        public static int devicesDivider = 0x7f0800a7;
        public static int devicesValue = 0x7f0800a9;
        public static int devicesRow = 0x7f0800a8;
        public static int coverage = 0x7f080094;
        public static int accessCard = 0x7f08000f;
        public static int expiresValue = 0x7f0800d2;
        public static int expiresLabel = 0x7f0800d1;
        public static int daysLeft = 0x7f08009b;
        public static int keyResult = 0x7f080105;
        public static int remove = 0x7f08018e;
        public static int accountName = 0x7f080031;
        public static int avatar = 0x7f08005c;
        public static int siteInput = 0x7f0801b7;
        public static int addSite = 0x7f080049;
        public static int sitesList = 0x7f0801b8;
        public static int sitesTab = 0x7f0801b9;
        public static int appsList = 0x7f080053;
        public static int badge = 0x7f08005e;
        public static int appsTab = 0x7f080054;
        public static int expiredNote = 0x7f0800d0;
        public static int tabSites = 0x7f0801de;
        public static int logout = 0x7f080111;
        public static int email = 0x7f0800c3;
        public static int tabApps = 0x7f0801dc;
        public static int password = 0x7f08017a;
        public static int registerLink = 0x7f08018d;
        public static int loginButton = 0x7f080110;
        public static int codeError = 0x7f080087;
        public static int keyButton = 0x7f080103;
        public static int keyInput = 0x7f080104;
        public static int payButton = 0x7f08017e;
        public static int codeButton = 0x7f080086;
        public static int code = 0x7f080085;
        public static int channelBackup = 0x7f080079;
        public static int channelBox = 0x7f08007a;
        public static int channelMain = 0x7f08007b;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001e;
        public static int activity_exceptions = 0x7f0b001c;
        public static int activity_login = 0x7f0b001d;
        public static int row_exception = 0x7f0b006b;
        public static int activity_profile = 0x7f0b001f;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f0028;
        public static int vpn_label = 0x7f0f00da;
        public static int profile_title = 0x7f0f00c7;
        public static int exceptions_title = 0x7f0f0046;
        public static int exceptions_subtitle = 0x7f0f0045;
        public static int apps_note = 0x7f0f002a;
        public static int sites_note = 0x7f0f00d2;
        public static int add = 0x7f0f0026;
        public static int back = 0x7f0f002b;
        public static int action_pick_app = 0x7f0f0025;
        public static int ru_direct_title = 0x7f0f00cb;
        public static int ru_direct_hint = 0x7f0f00ca;
        public static int access_title = 0x7f0f001c;
        public static int access_subtitle = 0x7f0f001b;
        public static int badge_active = 0x7f0f002c;
        public static int badge_expired = 0x7f0f002d;
        public static int line_expires = 0x7f0f0059;
        public static int line_expired = 0x7f0f0058;
        public static int line_devices = 0x7f0f0057;
        public static int coverage_note = 0x7f0f0042;
        public static int action_extend = 0x7f0f0020;
        public static int notices_title = 0x7f0f00c0;
        public static int expired_note = 0x7f0f0047;
        public static int account_subtitle = 0x7f0f001d;
        public static int label_channel = 0x7f0f0052;
        public static int label_code = 0x7f0f0053;
        public static int hint_code = 0x7f0f004c;
        public static int code_hint = 0x7f0f0041;
        public static int action_activate = 0x7f0f001e;
        public static int label_key = 0x7f0f0055;
        public static int key_hint = 0x7f0f0051;
        public static int action_logout = 0x7f0f0023;
        public static int channel_main = 0x7f0f003c;
        public static int channel_backup = 0x7f0f003b;
        public static int action_pay = 0x7f0f0024;
        public static int or = 0x7f0f00c1;
        public static int login_subtitle = 0x7f0f005a;
        public static int label_email = 0x7f0f0054;
        public static int action_login_busy = 0x7f0f0022;
        public static int action_login = 0x7f0f0021;
        public static int no_account = 0x7f0f00bf;
        public static int label_password = 0x7f0f0056;
        public static int action_check_busy = 0x7f0f001f;
        public static int action_check = 0x7f0f00db;
        public static int refresh = 0x7f0f00c8;
        public static int remove = 0x7f0f00c9;
        public static int state_off = 0x7f0f00d6;
        public static int state_off_hint = 0x7f0f00d7;
        public static int state_on = 0x7f0f00d8;
        public static int state_connecting = 0x7f0f00d3;
        public static int state_error = 0x7f0f00d4;
        public static int state_error_hint = 0x7f0f00d5;
        public static int hint_email = 0x7f0f004d;
        public static int hint_site = 0x7f0f004e;
    }

    public static final class style {
        private style() {}
        public static int Theme_IziDostup = 0x7f10022a;
        public static int Field = 0x7f100123;
        public static int FieldLabel = 0x7f100124;
        public static int CardTitle = 0x7f10011f;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 0x7f120000;
    }
}
