package app.currencies;

public final class R {
    private R() {}
    public static final class color { private color() {} public static int ic_bg=0x7f020004; }
    public static final class string {
        private string() {}
        public static int about=0x7F090000;
        public static int about_tagline=0x7F090001;
        public static int ago_m=0x7F090002;
        public static int ago_w=0x7F090003;
        public static int ago_y=0x7F090004;
        public static int app_name=0x7F090006;
        public static int app_title=0x7F090007;
        public static int cancel=0x7F09000F;
        public static int chart_nodata=0x7F090010;
        public static int chart_note=0x7F090011;
        public static int chg_day=0x7F090012;
        public static int chg_week=0x7F090013;
        public static int close=0x7F090014;
        public static int contact_email=0x7F090015;
        public static int days_title=0x7F090016;
        public static int detail_note=0x7F090017;
        public static int good_time=0x7F090018;
        public static int help=0x7F090019;
        public static int help_text=0x7F09001A;
        public static int help_title=0x7F09001B;
        public static int last_30=0x7F09001C;
        public static int last_365=0x7F09001D;
        public static int last_7=0x7F09001E;
        public static int loading=0x7F09001F;
        public static int months_title=0x7F090020;
        public static int more_currencies=0x7F090021;
        public static int no_rates=0x7F090022;
        public static int pick_from=0x7F090023;
        public static int pick_to=0x7F090024;
        public static int range_1m=0x7F090025;
        public static int range_1w=0x7F090026;
        public static int range_1y=0x7F090027;
        public static int range_5y=0x7F090028;
        public static int rates_of=0x7F090029;
        public static int reload_all=0x7f09002A;
        public static int screen_auto=0x7F09002B;
        public static int screen_note=0x7F09002C;
        public static int screen_phone=0x7F09002D;
        public static int screen_tablet=0x7F09002e;
        public static int screen_title=0x7F09002f;
        public static int set_data=0x7f090030;
        public static int set_data_note=0x7f090031;
        public static int set_limit=0x7F090032;
        public static int set_limit_note=0x7F090033;
        public static int set_start_list=0x7f090034;
        public static int set_start_note=0x7f090035;
        public static int set_start_title=0x7F090036;
        public static int set_start_travel=0x7f090037;
        public static int set_update_note=0x7F090038;
        public static int set_update_title=0x7f090039;
        public static int settings=0x7F09003A;
        public static int sig_bad1=0x7f09003B;
        public static int sig_bad2=0x7f09003C;
        public static int sig_good1=0x7f09003D;
        public static int sig_good2=0x7f09003E;
        public static int sig_normal=0x7f09003F;
        public static int src_ecb=0x7F090040;
        public static int src_with_backup=0x7F090041;
        public static int terms=0x7F090043;
        public static int today=0x7F090044;
        public static int travel_title=0x7f09004C;
        public static int travel_recent=0x7f09004B;
        public static int travel_hint=0x7f090046;
        public static int travel_pick_top=0x7f090049;
        public static int travel_pick_bottom=0x7f090048;
        public static int travel_rates=0x7f09004A;
        public static int travel_clear=0x7f090045;
        public static int travel_old=0x7f090047;
        public static int update_failed=0x7f09004D;
        public static int update_failed_long=0x7f09004E;
        public static int updating=0x7f09004F;
        public static int weeks_title=0x7F090050;
        public static int years_title=0x7F090051;
        public static int yesterday=0x7F090052;
        public static int upd_none=0x7f090005;
        public static int upd_current=0x7f090008;
        public static int upd_newer=0x7f090009;
        public static int upd_failed=0x7f09000A;
        public static int upd_version=0x7f09000B;
        public static int upd_page=0x7f09000C;
        public static int upd_installed=0x7f09000D;
        public static int pay_swish=0x7f09000E;
        public static int pay_vipps=0x7f090042;
        public static int pay_missing=0x7f090053;
        public static int pay_failed=0x7f090054;
        public static int terms_text=0x7f090055;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_fg=0x7f040007;
        public static int ic_refresh=0x7f040008;
        public static int ic_settings=0x7f040009;
        public static int ic_swap=0x7f04000A;
        public static int ic_travel=0x7f04000B;
        public static int ic_back_arrow=0x7f040000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f080000;
    }
}
