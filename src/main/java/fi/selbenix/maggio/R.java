package fi.selbenix.maggio;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int fullWidthTocView = 2131034122;

        private bool() {
        }
    }

    public static final class color {
        public static int m_window_reader_bg_color = 2131100237;
        public static int maggioTocDefaultBackgroundColor = 2131100238;
        public static int maggio_default_spread_selection_color = 2131100239;

        private color() {
        }
    }

    public static final class dimen {
        public static int maggio_reader_navigation_bar_thickness = 2131165821;
        public static int maggio_selected_spread_frame_width = 2131165822;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int grid_button = 2131230965;
        public static int ic_bookmark_border_white_24dp = 2131230970;
        public static int ic_bookmark_border_white_36dp = 2131230971;
        public static int ic_menu_white_24dp = 2131230986;
        public static int ic_share_white_24dp = 2131230994;
        public static int ic_share_white_36dp = 2131230995;
        public static int maggio_toc_item_background = 2131231025;
        public static int maggio_toc_item_text = 2131231026;
        public static int spread_buttons_background = 2131231090;

        private drawable() {
        }
    }

    public static final class id {
        public static int bookmarkButton = 2131361898;
        public static int maggioReaderIssueContentLayout = 2131362234;
        public static int maggioReaderIssueReadingActivityDrawerLayout = 2131362235;
        public static int maggioReaderIssueTocListView = 2131362236;
        public static int maggioReaderSpreadsPager = 2131362237;
        public static int maggioTocEntryAuthorLabel = 2131362238;
        public static int maggioTocEntryDescriptionLabel = 2131362239;
        public static int maggioTocEntryKickerLabel = 2131362240;
        public static int maggioTocEntryPageNumberLabel = 2131362241;
        public static int maggioTocEntryTitleLabel = 2131362242;
        public static int shareButton = 2131362422;
        public static int show_thumbnail_grid_button = 2131362429;
        public static int thumbnail_grid_toc_button = 2131362498;
        public static int thumbnail_grid_toolbar_title = 2131362499;
        public static int thumbnail_grid_view = 2131362500;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_issue_reading = 2131558428;
        public static int fragment_pages = 2131558463;
        public static int maggio_toc_entry = 2131558505;
        public static int spread_buttons = 2131558575;
        public static int thumbnail_grid_fragment = 2131558578;

        private layout() {
        }
    }

    public static final class string {
        public static int fragment_pages_grid_toc = 2131886217;
        public static int ui_bookmark_description_template = 2131886429;
        public static int ui_error_adding_bookmark = 2131886459;
        public static int ui_error_removing_bookmark = 2131886465;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Maggio_Reader = 2131952226;

        private style() {
        }
    }
}
