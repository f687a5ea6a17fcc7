package info.mitalix.adboverlanswitcher;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int adb_with_usb=0x7f020000;
        public static final int adb_with_wifi=0x7f020001;
        public static final int ic_launcher=0x7f020002;
    }
    public static final class id {
        public static final int editTextDurationMinute=0x7f060007;
        public static final int editTextPort=0x7f060004;
        public static final int imageViewAdbWithUsb=0x7f060009;
        public static final int imageViewAdbWithWifi=0x7f060001;
        public static final int linearLayout1=0x7f060000;
        public static final int scrollView2=0x7f06000a;
        public static final int tableRow1=0x7f060002;
        public static final int tableRow2=0x7f060005;
        public static final int textView1=0x7f060003;
        public static final int textView2=0x7f060006;
        public static final int textView3=0x7f060008;
        public static final int textViewMain=0x7f06000b;
    }
    public static final class layout {
        public static final int activity_adb_over_lan_switcher=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int editTextDuration=0x7f040001;
        public static final int editTextPortHint=0x7f040002;
        public static final int textViewDuration=0x7f040003;
        public static final int textViewDurationUnit=0x7f040004;
        public static final int textViewPort=0x7f040005;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
    }
}
