package com.elsalia.elsalia_phone;

public final class R {
    public static final class color {
        public static int widget_background = 2131099756;
        public static int widget_border = 2131099757;
        public static int widget_muted = 2131099758;
        public static int widget_overdue = 2131099759;
        public static int widget_text = 2131099760;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_shortcut_keypad = 2131230836;
        public static int ic_shortcut_new_lead = 2131230837;
        public static int ic_shortcut_search = 2131230838;
        public static int ic_stat_elsalia = 2131230839;
        public static int launch_background = 2131230840;
        public static int widget_background = 2131230857;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_empty = 2131296470;
        public static int widget_root = 2131296471;
        public static int widget_row0 = 2131296472;
        public static int widget_row0_detail = 2131296473;
        public static int widget_row0_title = 2131296474;
        public static int widget_row1 = 2131296475;
        public static int widget_row1_detail = 2131296476;
        public static int widget_row1_title = 2131296477;
        public static int widget_row2 = 2131296478;
        public static int widget_row2_detail = 2131296479;
        public static int widget_row2_title = 2131296480;
        public static int widget_rows = 2131296481;
        public static int widget_summary = 2131296482;
        public static int widget_updated = 2131296483;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_today = 2131492917;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int elsalia_ring = 2131623936;
        public static int elsalia_ring_teammate = 2131623937;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131689548;
        public static int google_api_key = 2131689552;
        public static int google_app_id = 2131689553;
        public static int google_crash_reporting_api_key = 2131689554;
        public static int google_storage_bucket = 2131689555;
        public static int project_id = 2131689556;
        public static int shortcut_keypad = 2131689558;
        public static int shortcut_new_lead = 2131689559;
        public static int shortcut_search = 2131689560;
        public static int shortcut_search_long = 2131689561;
        public static int widget_today_description = 2131689563;
        public static int widget_today_name = 2131689564;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;
        public static int WidgetRow = 2131755367;
        public static int WidgetRowDetail = 2131755368;
        public static int WidgetRowTitle = 2131755369;

        private style() {
        }
    }

    public static final class xml {
        public static int shortcuts = 2131886082;
        public static int widget_today_info = 2131886083;

        private xml() {
        }
    }

    private R() {
    }
}
