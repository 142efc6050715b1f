package com.alsanex.activate;

public final class R {
    public static final class id {
        public static final int host = 2130903053;
        public static final int port = 2130903068;
        public static final int user = 2130903080;
        public static final int pass = 2130903065;
        public static final int statusChip = 2130903076;
        public static final int exclude = 2130903049;
        public static final int meta = 2130903060;
        public static final int days = 2130903047;
        public static final int preview = 2130903069;
        public static final int progress = 2130903070;
        public static final int loadBtn = 2130903059;
        public static final int bulkBtn = 2130903044;
        public static final int reportBtn = 2130903072;
        public static final int aboutBtn = 2130903040;
        public static final int web = 2130903081;
        public static final int strip = 2130903077;
        public static final int hiddenWeb = 2130903052;
        public static final int title = 2130903079;
        public static final int actionBtn = 2130903041;
        public static final int backBtn = 2130903043;
        public static final int reloadBtn = 2130903071;
        public static final int learnBtn = 2130903055;
        public static final int showPanel = 2130903074;
        public static final int listCounts = 2130903057;
        public static final int allBtn = 2130903042;
        public static final int invChip = 2130903054;
        public static final int exampleStatus = 2130903048;
        public static final int list = 2130903056;
        public static final int session = 2130903073;
        public static final int state = 2130903075;
        public static final int listHead = 2130903058;
        public static final int expBtn = 2130903050;
        public static final int pkg = 2130903066;
        public static final int minusBtn = 2130903061;
        public static final int plusBtn = 2130903067;
        public static final int name = 2130903062;
        public static final int fromDue = 2130903051;
        public static final int oneBtn = 2130903063;
        public static final int openBtn = 2130903064;
        public static final int summary = 2130903078;
        public static final int clearBtn = 2130903046;
        public static final int card = 2130903045;
    }

    public static final class layout {
        public static final int activity_splash = 2130968579;
        public static final int activity_main = 2130968577;
        public static final int activity_panel = 2130968578;
        public static final int activity_bulk = 2130968576;
        public static final int row_sub = 2130968580;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int host_hint = 2131099652;
        public static final int port_hint = 2131099660;
        public static final int user_hint = 2131099663;
        public static final int pass_hint = 2131099659;
        public static final int clear_btn = 2131099651;
        public static final int learn_btn = 2131099654;
        public static final int report_btn = 2131099662;
        public static final int open_panel = 2131099658;
        public static final int bulk_btn = 2131099649;
        public static final int no_example = 2131099657;
        public static final int learn_title = 2131099655;
        public static final int learn_body = 2131099653;
        public static final int privacy_note = 2131099661;
        public static final int bulk_title = 2131099650;
        public static final int login_card = 2131099656;
        public static final int update_url = 2131099664;
    }

    public static final class drawable {
        public static final int bg_screen = 2130837518;
        public static final int bg_splash_window = 2130837519;
        public static final int bg_card = 2130837509;
        public static final int bg_card_hi = 2130837510;
        public static final int bg_hi_line = 2130837514;
        public static final int bg_btn = 2130837504;
        public static final int bg_btn_primary = 2130837507;
        public static final int bg_btn_soft = 2130837508;
        public static final int bg_btn_amber = 2130837505;
        public static final int bg_btn_grad = 2130837506;
        public static final int bg_input = 2130837515;
        public static final int bg_chip = 2130837511;
        public static final int bg_chip_warn = 2130837513;
        public static final int bg_chip_bad = 2130837512;
        public static final int bg_row = 2130837517;
        public static final int bg_step = 2130837520;
        public static final int bg_inset = 2130837516;
        public static final int bg_topbar = 2130837522;
        public static final int bg_tag = 2130837521;
        public static final int chk = 2130837523;
        public static final int chk_off = 2130837524;
        public static final int chk_on = 2130837525;
        public static final int ic_check = 2130837526;
        public static final int splash_arc1 = 2130837527;
        public static final int splash_arc2 = 2130837528;
        public static final int splash_arc3 = 2130837529;
        public static final int splash_word = 2130837530;
        public static final int toggle = 2130837531;
        public static final int toggle_off = 2130837532;
        public static final int toggle_on = 2130837533;
    }

    public static final class color {
        public static final int bg0 = 2130771969;
        public static final int bg1 = 2130771970;
        public static final int neon = 2130771973;
        public static final int purple = 2130771975;
        public static final int text = 2130771977;
        public static final int muted = 2130771972;
        public static final int glass = 2130771971;
        public static final int stroke = 2130771976;
        public static final int warn = 2130771978;
        public static final int ok = 2130771974;
        public static final int bad = 2130771968;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
        public static final int SplashTheme = 2131165185;
    }
}
