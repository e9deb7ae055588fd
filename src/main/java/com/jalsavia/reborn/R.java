package com.jalsavia.reborn;

public final class R {
    private R() { }

    public static final class id {
        public static int play = 2131034167;
        public static int progress = 2131034168;
        public static int retry = 2131034169;
        public static int send_log = 2131034172;
        public static int status = 2131034173;
        public static int version = 2131034191;
        private id() { }
    }

    public static final class layout {
        public static int launcher = 2131165187;
        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() { }
    }

    public static final class string {
        public static int game_new_version = 2131296263;
        public static int launcher_checking = 2131296264;
        public static int launcher_checking_files = 2131296265;
        public static int launcher_downloading = 2131296266;
        public static int launcher_downloading_app = 2131296267;
        public static int launcher_error = 2131296268;
        public static int launcher_first_download = 2131296269;
        public static int launcher_game_error = 2131296270;
        public static int launcher_mobile_data = 2131296271;
        public static int launcher_new_version = 2131296272;
        public static int launcher_no = 2131296273;
        public static int launcher_no_log = 2131296274;
        public static int launcher_no_space = 2131296275;
        public static int launcher_play = 2131296276;
        public static int launcher_progress = 2131296277;
        public static int launcher_ready = 2131296278;
        public static int launcher_retry = 2131296279;
        public static int launcher_send_log = 2131296280;
        public static int launcher_version = 2131296281;
        public static int launcher_waiting_wifi = 2131296282;
        public static int launcher_yes = 2131296283;
        private string() { }
    }

    public static final class xml {
        public static int file_paths = 2131492864;
        public static int network_security_config = 2131492865;
        private xml() { }
    }
}
