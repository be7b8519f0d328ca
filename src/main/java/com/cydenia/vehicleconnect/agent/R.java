package com.cydenia.vehicleconnect.agent;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_vehicle_connect = 2130968582;
        public static int jconnect_j7_shs_white_hero = 2130968583;
        public static int ms_apps = 2130968584;
        public static int ms_bluetooth = 2130968585;
        public static int ms_directions_car = 2130968586;
        public static int ms_directions_car_fill = 2130968587;
        public static int ms_info_outline = 2130968588;
        public static int ms_monitor_heart = 2130968589;
        public static int ms_qr_code_2 = 2130968590;
        public static int ms_refresh_outline = 2130968591;
        public static int ms_science_outline = 2130968592;
        public static int ms_settings = 2130968593;
        public static int ms_settings_fill = 2130968594;
        public static int ms_smartphone = 2130968595;
        public static int ms_smartphone_fill = 2130968596;
        public static int ms_wifi = 2130968597;

        private drawable() {}
    }

    public static final class font {
        public static int inter_400 = 2131034112;
        public static int inter_500 = 2131034113;
        public static int inter_600 = 2131034114;
        public static int inter_700 = 2131034115;

        private font() {}
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {}
    }

    public static final class style {
        public static int Theme_VehicleConnect = 2131361802;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;

        private xml() {}
    }
}
