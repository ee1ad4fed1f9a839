package com.pririvia.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background_gradient_end = 2130968578;
        public static int background_gradient_start = 2130968579;
        public static int default_background = 2130968582;
        public static int fastlane_background = 2130968583;
        public static int ic_launcher_background = 2130968584;
        public static int search_opaque = 2130968642;
        public static int selected_background = 2130968644;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon_sleep = 2131099648;
        public static int button_focused_background = 2131099649;
        public static int cancel_button_background = 2131099650;
        public static int card_background = 2131099651;
        public static int default_background = 2131099652;
        public static int dynamic_bg_afternoon = 2131099653;
        public static int dynamic_bg_dusk = 2131099654;
        public static int dynamic_bg_midnight = 2131099655;
        public static int dynamic_bg_morning = 2131099656;
        public static int dynamic_bg_night = 2131099657;
        public static int dynamic_bg_predawn = 2131099658;
        public static int dynamic_bg_sunrise = 2131099659;
        public static int dynamic_bg_sunset = 2131099660;
        public static int floating_action_button_background = 2131099661;
        public static int floating_button_background = 2131099662;
        public static int floating_cancel_button_background = 2131099663;
        public static int floating_timer_button_background = 2131099664;
        public static int floating_widget_background = 2131099665;
        public static int floating_widget_expanded_background = 2131099666;
        public static int gradient_background = 2131099667;
        public static int ic_floating_widget = 2131099674;
        public static int ic_launcher_background = 2131099675;
        public static int ic_launcher_foreground = 2131099676;
        public static int ic_screensaver = 2131099677;
        public static int ic_settings = 2131099678;
        public static int movie = 2131099729;
        public static int overlay_gradient = 2131099742;
        public static int sleep = 2131099743;
        public static int spinner_background = 2131099744;
        public static int spinner_popup_background = 2131099745;
        public static int timer_button_background = 2131099746;
        public static int timer_display_background = 2131099747;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_spinner = 2131230766;
        public static int add_10_min_button = 2131230770;
        public static int btn_15 = 2131230793;
        public static int btn_30 = 2131230794;
        public static int btn_45 = 2131230795;
        public static int btn_60 = 2131230796;
        public static int btn_90 = 2131230797;
        public static int cancel_button = 2131230801;
        public static int cancel_settings_button = 2131230802;
        public static int date_display = 2131230821;
        public static int details_fragment = 2131230825;
        public static int digital_clock = 2131230837;
        public static int dynamic_background = 2131230839;
        public static int floating_add_10_min = 2131230849;
        public static int floating_btn_15 = 2131230850;
        public static int floating_btn_30 = 2131230851;
        public static int floating_btn_60 = 2131230852;
        public static int floating_cancel_button = 2131230853;
        public static int floating_collapsed_layout = 2131230854;
        public static int floating_expand_button = 2131230855;
        public static int floating_expanded_layout = 2131230856;
        public static int floating_timer_display = 2131230857;
        public static int floating_timer_display_expanded = 2131230858;
        public static int floating_widget_button = 2131230859;
        public static int main_content = 2131230941;
        public static int manual_screensaver_button = 2131230944;
        public static int root_container = 2131230977;
        public static int save_settings_button = 2131230981;
        public static int screensaver_background = 2131230983;
        public static int screensaver_location = 2131230984;
        public static int screensaver_overlay = 2131230985;
        public static int screensaver_weather = 2131230986;
        public static int seconds_display = 2131230989;
        public static int settings_action_spinner = 2131230993;
        public static int settings_button = 2131230994;
        public static int settings_location_input = 2131230995;
        public static int settings_location_text = 2131230996;
        public static int settings_test_afternoon = 2131230997;
        public static int settings_test_dusk = 2131230998;
        public static int settings_test_midnight = 2131230999;
        public static int settings_test_morning = 2131231000;
        public static int settings_test_night = 2131231001;
        public static int settings_test_predawn = 2131231002;
        public static int settings_test_sunrise = 2131231003;
        public static int settings_test_sunset = 2131231004;
        public static int settings_weather_text = 2131231005;
        public static int support_button = 2131231009;
        public static int timer_container = 2131231027;
        public static int timer_display = 2131231028;
        public static int timer_overlay = 2131231029;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_details = 2131361792;
        public static int activity_main = 2131361793;
        public static int floating_timer_widget = 2131361795;
        public static int screensaver_layout = 2131361870;
        public static int settings_dialog = 2131361871;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558400;
        public static int browse_title = 2131558401;
        public static int buy_1 = 2131558402;
        public static int buy_2 = 2131558403;
        public static int dismiss_error = 2131558411;
        public static int error_fragment = 2131558412;
        public static int error_fragment_message = 2131558413;
        public static int grid_view = 2131558414;
        public static int movie = 2131558453;
        public static int personal_settings = 2131558455;
        public static int related_movies = 2131558456;
        public static int rent_1 = 2131558457;
        public static int rent_2 = 2131558458;
        public static int watch_trailer_1 = 2131558460;
        public static int watch_trailer_2 = 2131558461;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SleepTimer = 2131623981;

        private style() {
        }
    }

    public static final class xml {
        public static int dream_settings = 2131820544;

        private xml() {
        }
    }
}
