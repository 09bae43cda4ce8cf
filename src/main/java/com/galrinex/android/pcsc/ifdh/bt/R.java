package com.galrinex.android.pcsc.ifdh.bt;

public final class R {
    public static final class drawable {
        public static final int galrinex3000mp=0x7f020000;
        public static final int ic_launcher=0x7f020003;
    }
    public static final class layout {
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
        public static final int service_name=0x7f050002;
    }
}
