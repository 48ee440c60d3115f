package com.talrazo.ragaaha;

public final class R {

    public static final class style {
        public static final int AppTheme = 0x7f070000;
        public static final int Body = 0x7f070001;
        public static final int GhostButton = 0x7f070002;
        public static final int H1 = 0x7f070003;
        public static final int H2 = 0x7f070004;
        public static final int PrimaryButton = 0x7f070005;
    }

    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int app_tagline = 0x7f060001;
        public static final int back = 0x7f060002;
        public static final int cancel = 0x7f060003;
        public static final int kind_cache = 0x7f060004;
        public static final int kind_hidden = 0x7f060005;
        public static final int kind_unindexed = 0x7f060006;
        public static final int ok = 0x7f060007;
        public static final int open = 0x7f060008;
        public static final int preview_none = 0x7f060009;
        public static final int preview_title = 0x7f06000a;
        public static final int preview_video = 0x7f06000b;
        public static final int privacy_note = 0x7f06000c;
        public static final int root_cancel = 0x7f06000d;
        public static final int root_carving = 0x7f06000e;
        public static final int root_checking = 0x7f06000f;
        public static final int root_consent_body = 0x7f060010;
        public static final int root_consent_ok = 0x7f060011;
        public static final int root_consent_title = 0x7f060012;
        public static final int root_devices = 0x7f060013;
        public static final int root_found = 0x7f060014;
        public static final int root_found_n = 0x7f060015;
        public static final int root_imaging = 0x7f060016;
        public static final int root_missing = 0x7f060017;
        public static final int root_no_root = 0x7f060018;
        public static final int root_none = 0x7f060019;
        public static final int root_pick_device = 0x7f06001a;
        public static final int root_refuse_write = 0x7f06001b;
        public static final int root_root_only = 0x7f06001c;
        public static final int root_space = 0x7f06001d;
        public static final int root_title = 0x7f06001e;
        public static final int scan_again = 0x7f06001f;
        public static final int scan_done = 0x7f060020;
        public static final int scan_intro = 0x7f060021;
        public static final int scan_none = 0x7f060022;
        public static final int scan_pick = 0x7f060023;
        public static final int scan_pick_dest = 0x7f060024;
        public static final int scan_restored = 0x7f060025;
        public static final int scan_restoring = 0x7f060026;
        public static final int scan_running = 0x7f060027;
        public static final int scan_title = 0x7f060028;
        public static final int sec_noroot = 0x7f060029;
        public static final int sec_noroot_btn = 0x7f06002a;
        public static final int sec_noroot_desc = 0x7f06002b;
        public static final int sec_root = 0x7f06002c;
        public static final int sec_root_btn = 0x7f06002d;
        public static final int sec_root_desc = 0x7f06002e;
        public static final int sec_scan_btn = 0x7f06002f;
        public static final int select_all = 0x7f060030;
        public static final int trash_cancelled = 0x7f060031;
        public static final int trash_days_left = 0x7f060032;
        public static final int trash_empty = 0x7f060033;
        public static final int trash_grant = 0x7f060034;
        public static final int trash_none_selected = 0x7f060035;
        public static final int trash_old_android = 0x7f060036;
        public static final int trash_perm = 0x7f060037;
        public static final int trash_restore = 0x7f060038;
        public static final int trash_restore_n = 0x7f060039;
        public static final int trash_restored = 0x7f06003a;
        public static final int trash_restoring = 0x7f06003b;
        public static final int trash_scanning = 0x7f06003c;
        public static final int trash_summary = 0x7f06003d;
        public static final int trash_title = 0x7f06003e;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }

    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int activity_preview = 0x7f040001;
        public static final int activity_root = 0x7f040002;
        public static final int activity_scan = 0x7f040003;
        public static final int activity_trash = 0x7f040004;
        public static final int dialog_consent = 0x7f040005;
        public static final int item_carved = 0x7f040006;
        public static final int item_device = 0x7f040007;
        public static final int item_hit = 0x7f040008;
        public static final int item_thumb = 0x7f040009;
    }

    public static final class id {
        public static final int badge = 0x7f030000;
        public static final int body = 0x7f030001;
        public static final int btn_again = 0x7f030002;
        public static final int btn_all = 0x7f030003;
        public static final int btn_back = 0x7f030004;
        public static final int btn_cancel = 0x7f030005;
        public static final int btn_pick = 0x7f030006;
        public static final int btn_restore = 0x7f030007;
        public static final int btn_root = 0x7f030008;
        public static final int btn_scan = 0x7f030009;
        public static final int btn_trash = 0x7f03000a;
        public static final int card_noroot = 0x7f03000b;
        public static final int card_root = 0x7f03000c;
        public static final int check = 0x7f03000d;
        public static final int chip_cache = 0x7f03000e;
        public static final int chip_hidden = 0x7f03000f;
        public static final int chip_unindexed = 0x7f030010;
        public static final int chips = 0x7f030011;
        public static final int days = 0x7f030012;
        public static final int devices = 0x7f030013;
        public static final int devices_title = 0x7f030014;
        public static final int empty = 0x7f030015;
        public static final int empty_box = 0x7f030016;
        public static final int empty_text = 0x7f030017;
        public static final int ext = 0x7f030018;
        public static final int grid = 0x7f030019;
        public static final int icon = 0x7f03001a;
        public static final int image = 0x7f03001b;
        public static final int list = 0x7f03001c;
        public static final int meta = 0x7f03001d;
        public static final int name = 0x7f03001e;
        public static final int offset = 0x7f03001f;
        public static final int path = 0x7f030020;
        public static final int progress_fill = 0x7f030021;
        public static final int progress_text = 0x7f030022;
        public static final int results_box = 0x7f030023;
        public static final int results_empty = 0x7f030024;
        public static final int results_title = 0x7f030025;
        public static final int root_badge = 0x7f030026;
        public static final int root_state = 0x7f030027;
        public static final int selected_ring = 0x7f030028;
        public static final int size = 0x7f030029;
        public static final int summary = 0x7f03002a;
        public static final int thumb = 0x7f03002b;
        public static final int title = 0x7f03002c;
        public static final int type_icon = 0x7f03002d;
        public static final int work_box = 0x7f03002e;
        public static final int work_text = 0x7f03002f;
    }

    public static final class drawable {
        public static final int bg_badge = 0x7f020000;
        public static final int bg_btn_ghost = 0x7f020001;
        public static final int bg_btn_primary = 0x7f020002;
        public static final int bg_card = 0x7f020003;
        public static final int bg_card_soft = 0x7f020004;
        public static final int bg_chip = 0x7f020005;
        public static final int bg_chip_amber = 0x7f020006;
        public static final int bg_progress = 0x7f020007;
        public static final int bg_row = 0x7f020008;
        public static final int bg_thumb = 0x7f020009;
        public static final int ic_back = 0x7f02000a;
        public static final int ic_check = 0x7f02000b;
        public static final int ic_file = 0x7f02000c;
        public static final int ic_launcher = 0x7f02000d;
        public static final int ic_lock = 0x7f02000e;
        public static final int ic_photo = 0x7f02000f;
        public static final int ic_shield = 0x7f020010;
        public static final int ic_video = 0x7f020011;
        public static final int progress_fill = 0x7f020012;
        public static final int ring_selected = 0x7f020013;
    }

    public static final class color {
        public static final int accent = 0x7f010000;
        public static final int accent_dark = 0x7f010001;
        public static final int amber = 0x7f010002;
        public static final int amber_dark = 0x7f010003;
        public static final int bg = 0x7f010004;
        public static final int btn_primary_text = 0x7f010005;
        public static final int card = 0x7f010006;
        public static final int card_soft = 0x7f010007;
        public static final int danger = 0x7f010008;
        public static final int ic_bg = 0x7f010009;
        public static final int stroke = 0x7f01000a;
        public static final int text = 0x7f01000b;
        public static final int text_dim = 0x7f01000c;
        public static final int thumb_bg = 0x7f01000d;
    }
}
