package com.evtenia.speed;

public final class R {
    public static final class drawable {
        public static final int tab_bg_selector = 2131231031;
    }

    public static final class layout {
        public static final int activity_pz_settings = 2131427371;
    }

    public static final class string {
        public static final int title_activity_pz_settings = 2131755324;
    }

    public static final class id {
        public static final int allow_https = 2131296290;
        public static final int dev_enable = 2131296398;
        public static final int ip_address = 2131296484;
        public static final int label = 2131296490;
        public static final int label_port = 2131296491;
        public static final int loglevelrdogrp = 2131296519;
        public static final int port = 2131296608;
        public static final int use_pz = 2131296818;
        public static final int save_button = 2131296670;
        public static final int cancel_button = 2131296340;
        public static final int btn1 = 2131296326;
        public static final int btn2 = 2131296327;
        public static final int btn3 = 2131296328;
        public static final int btn4 = 2131296329;
        public static final int btn5 = 2131296330;
        public static final int btn6 = 2131296331;
    }
}
