package fr.calvirel.happli_day;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f040000;
        public static final int black_translucent=0x7f040001;
        public static final int white=0x7f040002;
    }
    public static final class dimen {
        public static final int subtitleSize=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int splashscreen=0x7f020002;
    }
    public static final class id {
        public static final int progressBarVideo=0x7f090002;
        public static final int showsubtitle_settings=0x7f090004;
        public static final int textViewSubtitles=0x7f090003;
        public static final int videoView=0x7f090001;
        public static final int webView=0x7f090000;
    }
    public static final class layout {
        public static final int activity_sncservier=0x7f030000;
        public static final int activity_video_player_with_sub_titles=0x7f030001;
    }
    public static final class menu {
        public static final int activity_sncservier=0x7f080000;
        public static final int activity_video_player_with_sub_titles=0x7f080001;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060002;
        public static final int title_activity_sncservier=0x7f060003;
        public static final int title_activity_video_player_with_sub_titles=0x7f060004;
        public static final int showSubtitle=0x7f060005;
        public static final int showsubtitle_settings=0x7f060006;
        public static final int notification=0x7f060007;
        public static final int updater_service_started=0x7f060008;
        public static final int updater_service_update=0x7f060009;
        public static final int sur=0x7f06000a;
        public static final int updater_service_stopped=0x7f06000b;
        public static final int updater_service_label=0x7f06000c;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
    }
}
