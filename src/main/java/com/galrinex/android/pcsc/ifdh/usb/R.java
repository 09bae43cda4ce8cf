package com.galrinex.android.pcsc.ifdh.usb;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f020003;
    }

    public static final class layout {
        public static final int main = 0x7f030002;
    }

    public static final class string {
        public static final int app_name = 0x7f050001;
        public static final int hello = 0x7f050000;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
        public static final int Theme_Transparent = 0x7f060002;
    }

    public static final class xml {
        public static final int device_filter_usb = 0x7f040001;
    }
}
