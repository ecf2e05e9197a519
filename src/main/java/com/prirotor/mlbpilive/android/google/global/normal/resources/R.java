package com.prirotor.mlbpilive.android.google.global.normal.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_c2s_notification_small_icon = 2131231137;
        public static final int push_icon = 2131231203;

        private drawable() {
        }
    }

    public static final class raw {
        public static final int hive_config = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886590;
        public static final int gms_app_id = 2131886700;
        public static final int hive_permission_calendar_desc = 2131886855;
        public static final int hive_permission_calendar_title = 2131886856;
        public static final int hive_permission_camera_desc = 2131886857;
        public static final int hive_permission_camera_title = 2131886858;
        public static final int hive_permission_common_desc = 2131886859;
        public static final int hive_permission_common_title = 2131886860;
        public static final int hive_permission_contacts_desc = 2131886861;
        public static final int hive_permission_contacts_title = 2131886862;
        public static final int hive_permission_location_desc = 2131886864;
        public static final int hive_permission_location_title = 2131886865;
        public static final int hive_permission_microphone_desc = 2131886866;
        public static final int hive_permission_microphone_title = 2131886867;
        public static final int hive_permission_phone_desc = 2131886869;
        public static final int hive_permission_phone_title = 2131886870;
        public static final int hive_permission_sensors_desc = 2131886896;
        public static final int hive_permission_sensors_title = 2131886897;
        public static final int hive_permission_sms_desc = 2131886900;
        public static final int hive_permission_sms_title = 2131886901;
        public static final int hive_permission_storage_desc = 2131886902;
        public static final int hive_permission_storage_title = 2131886903;
        public static final int hive_permission_ui_ok = 2131886904;
        public static final int hive_permission_ui_title = 2131886905;

        private string() {
        }
    }
}
