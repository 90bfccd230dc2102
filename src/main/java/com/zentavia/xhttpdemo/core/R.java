package com.zentavia.xhttpdemo.core;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_cloud_black_24dp = 2131165327;
        public static int ic_power_settings_new_black_24dp = 2131165340;
    }

    public static final class raw {

        private raw() {
        }

        public static int pdnsd_local = 2131623936;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131689500;
        public static int cancel = 2131689516;
        public static int channel_description_background = 2131689517;
        public static int channel_name_background = 2131689518;
        public static int compressg = 2131689524;
        public static int conectssh = 2131689525;
        public static int dataerror = 2131689529;
        public static int error_request_permission =2131689543;
        public static int error_server_ip_invalid = 2131689544;
        public static int failedvpn = 2131689551;
        public static int log_conection_lost = 2131689559;
        public static int log_server_banner = 2131689560;
        public static int ok = 2131689671;
        public static int reconecti = 2131689682;
        public static int starting_service_ssh = 2131689699;
        public static int state_add_routes=2131689700;
        public static int state_assign_ip=2131689701;
        public static int state_auth=2131689702;
        public static int state_auth_pending=2131689703;
        public static int state_auth_success=2131689704;
        public static int state_connected=2131689705;
        public static int state_connecting=2131689706;
        public static int state_disconnected=2131689707;
        public static int state_get_config=2131689708;
        public static int state_nonetwork=2131689709;
        public static int state_noprocess=2131689710;
        public static int state_reconnecting=2131689711;
        public static int state_resolve=2131689712;
        public static int state_starting=2131689713;
        public static int state_stopping=2131689714;
        public static int state_tcp_connect=2131689715;
        public static int state_waitconnectretry=2131689716;
        public static int stop = 2131689720;
        public static int stopping_service_ssh = 2131689721;
        public static int stpssh = 2131689722;
        public static int unknown_state=2131689729;
        public static int wnetwork = 2131689734;
    }
}
