package jp.miletra.ugokasutonaru;

public final class R {
    public static final class anim {
        public static final int anim_scale_050=0x7f040000;
        public static final int anim_scale_080=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int blank=0x7f020000;
        public static final int border_1=0x7f020001;
        public static final int border_2=0x7f020002;
        public static final int border_dark_1=0x7f020003;
        public static final int button_click_close=0x7f020004;
        public static final int button_click_info=0x7f020005;
        public static final int button_click_set=0x7f020006;
        public static final int delete=0x7f020007;
        public static final int enabled=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int ic_launcher_21=0x7f02000a;
        public static final int info=0x7f02000b;
        public static final int pressed=0x7f02000c;
        public static final int star=0x7f02000d;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class id {
        public static final int CheckBox_helpMessage=0x7f090013;
        public static final int CheckBox_lockOver=0x7f090012;
        public static final int SeekBar_delayTime=0x7f09000c;
        public static final int SeekBar_kandoInt=0x7f090004;
        public static final int SeekBar_safeTime=0x7f09000e;
        public static final int SeekBar_soundId=0x7f090008;
        public static final int SeekBar_soundTime=0x7f09000a;
        public static final int SeekBar_vibratorTime=0x7f090010;
        public static final int SeekBar_volume=0x7f090006;
        public static final int TextView_delayTitle=0x7f09000d;
        public static final int TextView_kandoTitle=0x7f090005;
        public static final int TextView_safeTitle=0x7f09000f;
        public static final int TextView_soundIdTitle=0x7f090009;
        public static final int TextView_soundTimeTitle=0x7f09000b;
        public static final int TextView_vibratorTitle=0x7f090011;
        public static final int TextView_volumeTitle=0x7f090007;
        public static final int linearLayout1=0x7f090000;
        public static final int main_close=0x7f090002;
        public static final int main_set=0x7f090001;
        public static final int main_info=0x7f090014;
        public static final int overlay_textView=0x7f090015;
        public static final int scrollView1=0x7f090003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_overlay=0x7f030001;
    }
    public static final class raw {
        public static final int sound_1=0x7f050000;
        public static final int sound_2=0x7f050001;
        public static final int sound_3=0x7f050002;
        public static final int sound_4=0x7f050003;
        public static final int sound_5=0x7f050004;
        public static final int sound_6=0x7f050005;
        public static final int sound_7=0x7f050006;
        public static final int sound_8=0x7f050007;
        public static final int sound_9=0x7f050008;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int image_exception_text=0x7f080003;
        public static final int common_permission_BATTERY_OPTIMIZATIONS=0x7f080001;
        public static final int common_permission_SYSTEM_ALERT_WINDOW=0x7f080002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
