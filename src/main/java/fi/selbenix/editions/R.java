package fi.selbenix.editions;

public final class R {
    private R() { }
    public static final class string {
        private string() { }
        public static int ui_error_generic_issue_open_error = 2131886462;

    }

}
