package br.com.albeto.projection;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int albeto_presence_cdm = 2130968579;
    }

    public static final class id {
        private id() {}

        public static int sos_close = 2131231178;
        public static int sos_countdown = 2131231179;
        public static int sos_im_ok = 2131231180;
        public static int sos_info = 2131231181;
        public static int sos_send = 2131231182;
        public static int sos_test = 2131231183;
        public static int sos_title = 2131231184;
    }

    public static final class layout {
        private layout() {}

        public static int sos_alert = 2131427444;
    }

    public static final class raw {
        private raw() {}

        public static int aa_cert = 2131689472;
        public static int aa_privkey = 2131689473;
    }
}
