package com.sytadex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_mic            = 2131165359;
        public static int ic_mic_off        = 2131165360;
        public static int ic_volume_up      = 2131165367;
        public static int ic_volume_off     = 2131165366;
        public static int ic_call           = 2131165344;
        public static int ic_call_end       = 2131165351;
        public static int ic_call_incoming  = 2131165352;
        public static int bg_call_button    = 2131165306;
        public static int bg_call_end_button= 2131165307;
        public static int bg_circle_secondary = 2131165308;
        public static int splash_background = 2131165441;
        public static int bg                = 2131165305;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main         = 2131427358;
        public static int activity_active_call  = 2131427356;
        public static int activity_incoming_call= 2131427357;
        public static int activity_splash       = 2131427359;
    }

    public static final class color {
        private color() {}
        public static int black               = 2131034146;
        public static int white               = 2131034910;
        public static int brand_primary       = 2131034147;
        public static int brand_primary_dark  = 2131034148;
        public static int brand_secondary     = 2131034149;
        public static int background         = 2131034141;
        public static int surface             = 2131034897;
        public static int surface_dark        = 2131034898;
        public static int success             = 2131034896;
        public static int warning             = 2131034909;
        public static int danger              = 2131034175;
        public static int danger_dark         = 2131034176;
        public static int text_primary        = 2131034906;
        public static int text_muted          = 2131034905;
        public static int overlay_dark        = 2131034881;
    }

    public static final class string {
        private string() {}
        public static int app_name              = 2131755037;
        public static int no_internet           = 2131755198;
        public static int retry                 = 2131755205;
        public static int loading               = 2131755096;
        public static int incoming_call         = 2131755094;
        public static int answer                = 2131755036;
        public static int decline               = 2131755078;
        public static int end_call              = 2131755080;
        public static int mute                  = 2131755197;
        public static int speaker               = 2131755212;
        public static int channel_calls         = 2131755052;
        public static int channel_calls_desc    = 2131755053;
        public static int channel_system        = 2131755054;
        public static int channel_system_desc   = 2131755055;
        public static int default_notification_channel_id = 2131755079;
        public static int gcm_defaultSenderId   = 2131755087;
        public static int google_api_key        = 2131755088;
        public static int google_app_id         = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int project_id            = 2131755204;
    }

    public static final class dimen {
        private dimen() {}
        public static int space_xs              = 2131100448;
        public static int space_sm              = 2131100446;
        public static int space_md              = 2131100445;
        public static int space_lg              = 2131100444;
        public static int space_xl              = 2131100447;
        public static int call_avatar_size      = 2131099730;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class id {
        private id() {}
        public static int webView         = 2131231226;
        public static int loadingOverlay  = 2131230973;
        public static int offlineOverlay  = 2131231053;
        public static int retryButton     = 2131231094;
        public static int callerName      = 2131230826;
        public static int callerNumber    = 2131230827;
        public static int callStatus      = 2131230825;
        public static int callDuration    = 2131230823;
        public static int endCallButton   = 2131230905;
        public static int declineButton   = 2131230868;
        public static int answerButton    = 2131230800;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131951618;
        public static int backup_rules            = 2131951616;
        public static int file_paths              = 2131951617;
    }

    public static final class style {
        private style() {}
        public static int Theme_SytaDex        = 2131821091;
        public static int Theme_SytaDex_Splash = 2131821093;
        public static int Theme_SytaDex_FullScreen = 2131821092;
        public static int CallEndButton        = 2131820832;
        public static int CallActionButton     = 2131820831;
    }
}
