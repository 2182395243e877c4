package fi.selbenix.ads;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int default_dot = 2131230870;
        public static int selected_dot = 2131231089;
        public static int tab_pager_selector = 2131231091;

        private drawable() {
        }
    }
}
