package com.velsanex.phonelinkserver;

/* aapt-generated R.java — public resource IDs for PhoneLink. */
public final class R {

    public static final class attr {}

    public static final class drawable {
        public static final int activity_bg = 0x7f020000;
        public static final int button_setting = 0x7f020001;
        public static final int button_setting_p = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
        public static final int ic_launcher_yuan = 0x7f020004;
        public static final int manual_button = 0x7f020005;
        public static final int selector = 0x7f020006;
        public static final int shape_btn_down = 0x7f020007;
        public static final int shape_btn_up = 0x7f020008;

        // UMeng in-app update assets
        public static final int umeng_common_gradient_green = 0x7f020009;
        public static final int umeng_common_gradient_orange = 0x7f02000a;
        public static final int umeng_common_gradient_red = 0x7f02000b;
        public static final int umeng_update_btn_check_off_focused_holo_light = 0x7f02000c;
        public static final int umeng_update_btn_check_off_holo_light = 0x7f02000d;
        public static final int umeng_update_btn_check_off_pressed_holo_light = 0x7f02000e;
        public static final int umeng_update_btn_check_on_focused_holo_light = 0x7f02000f;
        public static final int umeng_update_btn_check_on_holo_light = 0x7f020010;
        public static final int umeng_update_btn_check_on_pressed_holo_light = 0x7f020011;
        public static final int umeng_update_button_cancel_bg_focused = 0x7f020012;
        public static final int umeng_update_button_cancel_bg_normal = 0x7f020013;
        public static final int umeng_update_button_cancel_bg_selector = 0x7f020014;
        public static final int umeng_update_button_cancel_bg_tap = 0x7f020015;
        public static final int umeng_update_button_check_selector = 0x7f020016;
        public static final int umeng_update_button_close_bg_selector = 0x7f020017;
        public static final int umeng_update_button_ok_bg_focused = 0x7f020018;
        public static final int umeng_update_button_ok_bg_normal = 0x7f020019;
        public static final int umeng_update_button_ok_bg_selector = 0x7f02001a;
        public static final int umeng_update_button_ok_bg_tap = 0x7f02001b;
        public static final int umeng_update_close_bg_normal = 0x7f02001c;
        public static final int umeng_update_close_bg_tap = 0x7f02001d;
        public static final int umeng_update_dialog_bg = 0x7f02001e;
        public static final int umeng_update_title_bg = 0x7f02001f;
        public static final int umeng_update_wifi_disable = 0x7f020020;
    }

    public static final class id {
        public static final int Button_setting = 0x7f0b0000;
        public static final int Button_manual = 0x7f0b0001;
        public static final int reinstall_app = 0x7f0b0002;
        public static final int auth_text = 0x7f0b0003;
        public static final int notificationImage = 0x7f0b0004;
        public static final int notificationTitle = 0x7f0b0005;
        public static final int notificationPercent = 0x7f0b0006;
        public static final int notificationProgress = 0x7f0b0007;

        // UMeng in-app update
        public static final int umeng_common_icon_view = 0x7f0b0008;
        public static final int umeng_common_notification_controller = 0x7f0b0009;
        public static final int umeng_common_rich_notification_continue = 0x7f0b000a;
        public static final int umeng_common_rich_notification_cancel = 0x7f0b000b;
        public static final int umeng_common_notification = 0x7f0b000c;
        public static final int umeng_common_title = 0x7f0b000d;
        public static final int umeng_common_progress_text = 0x7f0b000e;
        public static final int umeng_common_progress_bar = 0x7f0b000f;
        public static final int umeng_update_wifi_indicator = 0x7f0b0010;
        public static final int umeng_update_content = 0x7f0b0012;
        public static final int umeng_update_id_close = 0x7f0b0011;
        public static final int umeng_update_id_check = 0x7f0b0013;
        public static final int umeng_update_id_ok = 0x7f0b0014;
        public static final int umeng_update_id_cancel = 0x7f0b0015;
        public static final int umeng_update_id_ignore = 0x7f0b0016;

        public static final int action_settings = 0x7f0b0017;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }

    public static final class string {
        public static final int action_settings = 0x7f070001;
        public static final int app_name = 0x7f070000;
        public static final int display_method = 0x7f070004;
        public static final int force_landscape = 0x7f070003;
        public static final int hello_world = 0x7f070002;
        public static final int menu = 0x7f070005;
        public static final int version = 0x7f070006;
        public static final int update = 0x7f070007;
        public static final int app_version = 0x7f070008;
        public static final int client_version = 0x7f070009;
        public static final int version_ok = 0x7f07000a;
        public static final int app_update = 0x7f07000b;
        public static final int discover_version = 0x7f07000c;
        public static final int cancel = 0x7f07000d;
        public static final int close = 0x7f07000e;
        public static final int download_success = 0x7f07000f;
        public static final int downloading = 0x7f070010;
        public static final int download_fail = 0x7f070011;
        public static final int connect_landscape = 0x7f070012;
        public static final int connect_dim = 0x7f070013;
        public static final int power_save_mode = 0x7f070014;
        public static final int restall_app = 0x7f070015;
        public static final int landscape_lock = 0x7f070016;
        public static final int landscape_unlock = 0x7f070017;
        public static final int supported_mobiles = 0x7f070018;
        public static final int phones = 0x7f070019;
        public static final int not_found = 0x7f07001a;
        public static final int manual = 0x7f07001b;

        // UMeng in-app update strings
        public static final int umeng_common_action_info_exist = 0x7f07001c;
        public static final int umeng_common_info_interrupt = 0x7f07001d;
        public static final int umeng_common_action_pause = 0x7f07001e;
        public static final int umeng_common_action_continue = 0x7f07001f;
        public static final int umeng_common_action_cancel = 0x7f070020;
        public static final int umeng_common_download_notification_prefix = 0x7f070021;
        public static final int umeng_common_start_download_notification = 0x7f070022;
        public static final int umeng_common_start_patch_notification = 0x7f070023;
        public static final int umeng_common_network_break_alert = 0x7f070024;
        public static final int umeng_common_download_failed = 0x7f070025;
        public static final int umeng_common_download_finish = 0x7f070026;
        public static final int umeng_common_patch_finish = 0x7f070027;
        public static final int umeng_common_icon = 0x7f070028;
        public static final int UMBreak_Network = 0x7f070029;
        public static final int UMUpdateTitle = 0x7f07002a;
        public static final int UMNewVersion = 0x7f07002b;
        public static final int UMUpdateContent = 0x7f07002c;
        public static final int UMUpdateSize = 0x7f07002d;
        public static final int UMTargetSize = 0x7f07002e;
        public static final int UMGprsCondition = 0x7f07002f;
        public static final int UMUpdateNow = 0x7f070030;
        public static final int UMAppUpdate = 0x7f070031;
        public static final int UMNotNow = 0x7f070032;
        public static final int UMIgnore = 0x7f070033;
        public static final int UMToast_IsUpdating = 0x7f070034;
        public static final int UMDialog_InstallAPK = 0x7f070035;
        public static final int UMUpdateCheck = 0x7f070036;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int notification_item = 0x7f030001;

        // UMeng in-app update layouts
        public static final int umeng_common_download_notification = 0x7f030002;
        public static final int umeng_update_dialog = 0x7f030003;
    }

    public static final class menu {
        public static final int main = 0x7f0a0000;
    }

    public static final class array {
        public static final int display_mode_strings = 0x7f080000;
        public static final int display_mode_values = 0x7f080001;
    }

    public static final class xml {
        public static final int accessory_filter = 0x7f040000;
        public static final int preferences = 0x7f040001;
    }

    public static final class raw {
        public static final int libplagent = 0x7f050000;
        public static final int libplagent2 = 0x7f050001;
        public static final int libplagent2_15 = 0x7f050002;
        public static final int libplagent2x86 = 0x7f050003;
        public static final int libplagent_15 = 0x7f050004;
        public static final int libplagentx86 = 0x7f050005;
    }
}
