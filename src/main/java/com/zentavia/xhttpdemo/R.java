package com.zentavia.xhttpdemo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int log_debug = 2131034207;
        public static int log_error = 2131034208;
        public static int log_info = 2131034209;
        public static int log_primary_text = 2131034210;
        public static int log_row_surface = 2131034211;
        public static int log_secondary_text = 2131034212;
        public static int log_stroke = 2131034213;
        public static int log_surface = 2131034214;
        public static int log_verbose = 2131034215;
        public static int log_warning = 2131034216;
        public static int preview_surface = 2131035044;
        public static int seed = 2131035059;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 2131165331;
        public static int log_background = 2131165342;
        public static int log_level_badge = 2131165343;

        private drawable() {
        }
    }

    public static final class id {
        public static int back = 2131230811;
        public static int clear_logs = 2131230838;
        public static int copy_logs = 2131230854;
        public static int dns_primary = 2131230882;
        public static int dns_secondary = 2131230883;
        public static int enable_ipv6 = 2131230902;
        public static int enable_udpgw = 2131230903;
        public static int follow_logs = 2131230926;
        public static int log_card = 2131230974;
        public static int log_level = 2131230975;
        public static int log_list = 2131230976;
        public static int log_message = 2131230977;
        public static int log_time = 2131230978;
        public static int logs_root = 2131230979;
        public static int main_root = 2131230981;
        public static int open_logs = 2131231063;
        public static int open_settings = 2131231081;
        public static int open_vpn_settings = 2131231082;
        public static int password = 2131231092;
        public static int password_layout = 2131231093;
        public static int port = 2131231101;
        public static int save_settings = 2131231121;
        public static int save_vpn_settings = 2131231122;
        public static int server = 2131231144;
        public static int settings_root = 2131231145;
        public static int show_debug_logs = 2131231152;
        public static int sni = 2131231161;
        public static int start_stop = 2131231180;
        public static int status = 2131231183;
        public static int summary_server = 2131231188;
        public static int summary_sni = 2131231189;
        public static int summary_tls_mode = 2131231190;
        public static int summary_username = 2131231191;
        public static int summary_xhttp_host = 2131231192;
        public static int summary_xhttp_path = 2131231193;
        public static int summary_xhttp_tls = 2131231194;
        public static int udpgw_address = 2131231248;
        public static int use_custom_dns = 2131231254;
        public static int username = 2131231255;
        public static int vpn_settings_root = 2131231266;
        public static int xhttp_host = 2131231276;
        public static int xhttp_path = 2131231277;
        public static int xhttp_tls = 2131231278;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_logs = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_settings = 2131427358;
        public static int activity_vpn_settings = 2131427359;
        public static int item_log = 2131427378;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int authentication = 2131689502;
        public static int back_arrow = 2131689503;
        public static int clear_logs = 2131689522;
        public static int connection_method = 2131689526;
        public static int copy_logs = 2131689527;
        public static int current_configuration = 2131689528;
        public static int disabled = 2131689530;
        public static int dns = 2131689531;
        public static int dns_1 = 2131689532;
        public static int dns_2 = 2131689533;
        public static int enable_ipv6 = 2131689534;
        public static int enable_udpgw = 2131689535;
        public static int enabled = 2131689536;
        public static int error_dns_primary_required = 2131689538;
        public static int error_password_required = 2131689540;
        public static int error_path_required = 2131689541;
        public static int error_port_invalid = 2131689542;
        public static int error_server_required = 2131689545;
        public static int error_udpgw_invalid = 2131689546;
        public static int error_username_required = 2131689547;
        public static int follow_logs = 2131689552;
        public static int home_subtitle = 2131689554;
        public static int ipv6 = 2131689556;
        public static int ipv6_help = 2131689557;
        public static int logs = 2131689561;
        public static int logs_copied = 2131689562;
        public static int no_logs_to_copy = 2131689670;
        public static int password = 2131689672;
        public static int password_loaded_for_session = 2131689673;
        public static int password_needed_for_session = 2131689674;
        public static int password_storage_notice = 2131689675;
        public static int port = 2131689681;
        public static int save = 2131689683;
        public static int server = 2131689688;
        public static int server_help = 2131689689;
        public static int settings = 2131689690;
        public static int settings_saved = 2131689691;
        public static int show_debug_logs = 2131689692;
        public static int sni = 2131689695;
        public static int sni_help_simple = 2131689696;
        public static int ssh_tunnel = 2131689697;
        public static int start = 2131689698;
        public static int status_disconnected = 2131689718;
        public static int status_starting = 2131689719;
        public static int stop = 2131689720;
        public static int tls_mode = 2131689723;
        public static int tls_mode_automatic = 2131689724;
        public static int tls_mode_disabled = 2131689725;
        public static int udpgw = 2131689726;
        public static int udpgw_address = 2131689727;
        public static int udpgw_help_simple = 2131689728;
        public static int use_custom_dns = 2131689730;
        public static int username = 2131689731;
        public static int vpn_permission_required = 2131689732;
        public static int vpn_udpgw = 2131689733;
        public static int xhttp = 2131689735;
        public static int xhttp_host = 2131689736;
        public static int xhttp_host_help_simple = 2131689737;
        public static int xhttp_path = 2131689738;
        public static int xhttp_path_help_simple = 2131689739;
        public static int xhttp_ssh = 2131689740;
        public static int xhttp_tls = 2131689741;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_ZentaViaXHttpDemo = 2131755627;

        private style() {
        }
    }
}
