package fi.selbenix.common;

@SuppressWarnings("unused")
public final class R {
    private R() {
    }

    public static final class color {
        public static int richieCommonCustomTabSecondaryToolbarColor = 2131100462;
        public static int richieCommonCustomTabToolbarColor = 2131100463;

        private color() {
        }
    }

    public static final class string {
        public static int ui_richie_no_internet_connection = 2131886505;
        public static int richie_http_event_device_type = 2131886408;
        public static int richiecommon_device_type = 2131886409;

        private string() {
        }
    }

    public static final class id {
        public static int tab_fragment_container = 2131362466;

        private id() {
        }
    }

    public static final class layout {
        public static int richie_tab_fragment = 2131558568;

        private layout() {
        }
    }
}
