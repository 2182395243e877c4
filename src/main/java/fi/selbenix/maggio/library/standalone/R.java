package fi.selbenix.maggio.library.standalone;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int m_fade_in = 2130772009;

        public static int m_fade_out = 2130772010;

        public static int m_slide_fade_in_up = 2130772011;

        public static int m_slide_out_down = 2130772012;
    }

    public static final class array {
        private array() {
        }

        public static int m_config_accepted_locales = 2130903041;

        public static int m_config_additional_event_loggers = 2130903042;

        public static int m_config_default_event_loggers = 2130903043;
    }

    public static final class bool {
        private bool() {
        }

        public static int audiobooks_hide_toc_if_only_one_track = 2131034114;

        public static int audiobooks_hide_track_title_if_only_track = 2131034115;

        public static int booklibraryui_book_detail_view_transparent_action_bar = 2131034116;

        public static int booklibraryui_download_management_only_via_book_actions = 2131034117;

        public static int booklibraryui_enable_continuous_podcast_playback = 2131034118;

        public static int booklibraryui_show_book_icons = 2131034119;

        public static int booklibraryui_show_podcast_episode_play_icon = 2131034120;

        public static int booklibraryui_show_track_title_in_miniplayer = 2131034121;

        public static int m_allow_dark_mode = 2131034123;

        public static int m_config_no_auth_dialog_enabled = 2131034124;

        public static int m_show_app_logo = 2131034125;

        public static int m_tab_bar_selected_title_bold = 2131034126;

        public static int m_use_compact_tab_navigator = 2131034127;

        public static int m_use_single_column_in_news_list = 2131034128;
    }

    public static final class color {
        private color() {
        }

        public static int delete_button = 2131099710;

        public static int edit_button = 2131099753;

        public static int ic_launcher_background = 2131099767;

        public static int m_accent_primary_background = 2131100181;

        public static int m_accent_secondary_background = 2131100182;

        public static int m_app_update_button_color = 2131100183;

        public static int m_app_version_text_color = 2131100184;

        public static int m_bottom_tab_bar_item_color = 2131100185;

        public static int m_button_background = 2131100186;

        public static int m_button_text = 2131100187;

        public static int m_button_text_disabled = 2131100188;

        public static int m_card_background_activated = 2131100189;

        public static int m_card_background_normal = 2131100190;

        public static int m_card_background_pressed = 2131100191;

        public static int m_card_issue_text_title = 2131100192;

        public static int m_default_color_accent = 2131100193;

        public static int m_default_color_primary = 2131100194;

        public static int m_default_color_primary_dark = 2131100195;

        public static int m_delete_issues_bar_background = 2131100196;

        public static int m_delete_issues_bar_separator = 2131100197;

        public static int m_edit_button_default = 2131100198;

        public static int m_edit_button_disabled = 2131100199;

        public static int m_edit_button_pressed = 2131100200;

        public static int m_edit_delete_button_default = 2131100201;

        public static int m_edit_delete_button_pressed = 2131100202;

        public static int m_edition_header_section_background = 2131100203;

        public static int m_edition_header_section_title = 2131100204;

        public static int m_empty_list_text_color = 2131100205;

        public static int m_image_view_background = 2131100206;

        public static int m_issue_grid_item_background = 2131100207;

        public static int m_issues_group_separator = 2131100208;

        public static int m_issues_group_title = 2131100209;

        public static int m_latest_issue_background = 2131100210;

        public static int m_latest_issues_news_title_color = 2131100211;

        public static int m_launch_window_background = 2131100212;

        public static int m_library_background = 2131100213;

        public static int m_list_item_news_big_text_only_background_color = 2131100214;

        public static int m_list_item_news_big_text_only_bottom_line_separator_color = 2131100215;

        public static int m_main_latest_issues_gradient_background_1 = 2131100216;

        public static int m_main_latest_issues_gradient_background_2 = 2131100217;

        public static int m_main_latest_issues_issue_title_color = 2131100218;

        public static int m_paywall_meter_strip_background = 2131100219;

        public static int m_paywall_meter_strip_text = 2131100220;

        public static int m_push_notification_settings_ui_background = 2131100221;

        public static int m_push_notification_settings_ui_darkening = 2131100222;

        public static int m_secondary_latest_issues_gradient_background_1 = 2131100223;

        public static int m_secondary_latest_issues_gradient_background_2 = 2131100224;

        public static int m_secondary_latest_issues_issue_title_color = 2131100225;

        public static int m_secondary_latest_issues_title_color = 2131100226;

        public static int m_special_button_background = 2131100227;

        public static int m_special_button_text = 2131100228;

        public static int m_splash_screen_background_color = 2131100229;

        public static int m_spread_selection_frame_color = 2131100230;

        public static int m_tab_bar_background = 2131100231;

        public static int m_tab_bar_indicator = 2131100232;

        public static int m_tab_bar_title = 2131100233;

        public static int m_tab_bar_title_unselected = 2131100234;

        public static int m_top_bar_separator = 2131100235;

        public static int m_window_bg_color = 2131100236;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int booklibraryui_top_tab_bar_height = 2131165266;

        public static int button_default_text_size = 2131165269;

        public static int design_bottom_navigation_active_text_size = 2131165286;

        public static int design_bottom_navigation_text_size = 2131165295;

        public static int featured_kicker_container_horizontal_padding = 2131165371;

        public static int featured_kicker_container_vertical_padding = 2131165372;

        public static int m_activity_horizontal_margin = 2131165764;

        public static int m_activity_vertical_margin = 2131165765;

        public static int m_alert_font_size = 2131165766;

        public static int m_applogo_bottom_margin = 2131165767;

        public static int m_applogo_centered_max_height = 2131165768;

        public static int m_applogo_left_margin_when_aligned_to_the_center = 2131165769;

        public static int m_applogo_left_margin_when_aligned_to_the_left = 2131165770;

        public static int m_applogo_left_margin_when_aligned_to_the_left_with_buttons = 2131165771;

        public static int m_applogo_max_height = 2131165772;

        public static int m_applogo_top_margin = 2131165773;

        public static int m_articles_top_bar_horizontal_padding = 2131165774;

        public static int m_articles_top_bar_title_left_padding = 2131165775;

        public static int m_button_corner_radius = 2131165776;

        public static int m_button_horizontal_margin = 2131165777;

        public static int m_button_stroke_width = 2131165778;

        public static int m_button_vertical_spacing = 2131165779;

        public static int m_card_background_radius = 2131165780;

        public static int m_card_button_horizontal_margin = 2131165781;

        public static int m_card_button_vertical_margin = 2131165782;

        public static int m_card_footer_padding_horizontal = 2131165783;

        public static int m_card_footer_padding_vertical = 2131165784;

        public static int m_card_margin_bottom = 2131165785;

        public static int m_card_margin_left = 2131165786;

        public static int m_card_margin_right = 2131165787;

        public static int m_card_margin_top = 2131165788;

        public static int m_delete_items_toolbar_height = 2131165789;

        public static int m_editions_grid_cell_target_width = 2131165790;

        public static int m_editions_grid_view_spacing = 2131165791;

        public static int m_latest_issues_views_spacing = 2131165792;

        public static int m_list_news_big_text_only_bottom_padding = 2131165793;

        public static int m_list_news_big_text_only_horizontal_padding = 2131165794;

        public static int m_list_news_big_text_only_top_padding = 2131165795;

        public static int m_list_news_horizontal_margin = 2131165796;

        public static int m_list_news_left_right_image_spacing = 2131165797;

        public static int m_list_news_right_image_overlay_text_padding = 2131165798;

        public static int m_list_news_right_image_overlay_width = 2131165799;

        public static int m_list_news_right_image_overlay_width_float = 2131165800;

        public static int m_list_news_small_item_lists_header_vertical_spacing = 2131165801;

        public static int m_list_news_small_top_image_vertical_spacing = 2131165802;

        public static int m_list_news_toc_vertical_group_spacing_margin = 2131165803;

        public static int m_list_news_vertical_spacing = 2131165804;

        public static int m_list_small_items_group_bottom_spacing = 2131165805;

        public static int m_news_default_cell_top_spacing = 2131165806;

        public static int m_news_image_height = 2131165807;

        public static int m_news_image_width = 2131165808;

        public static int m_paywall_meter_strip_height = 2131165809;

        public static int m_push_notification_description_right_padding = 2131165810;

        public static int m_push_notification_settings_padding = 2131165811;

        public static int m_recycler_grid_view_full_padding = 2131165812;

        public static int m_recycler_grid_view_reduced_padding = 2131165813;

        public static int m_recycler_grid_view_spacing = 2131165814;

        public static int m_remote_data_loading_indicator_start_position = 2131165815;

        public static int m_springboard_grid_view_spacing = 2131165816;

        public static int m_tab_bar_indicator_bottom_margin = 2131165817;

        public static int m_tab_bar_indicator_height = 2131165818;

        public static int m_top_bar_buttons_spacing = 2131165819;

        public static int m_view_spacing_default = 2131165820;

        public static int settings_cancel_button_height = 2131166072;

        public static int settings_item_progress_bar_container_margin = 2131166073;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_logo = 2131230839;

        public static int baseline_keyboard_arrow_left_black_24 = 2131230842;

        public static int fallback_top_bar_icon_bookmark = 2131230957;

        public static int fallback_top_bar_icon_bookmark_filled = 2131230958;

        public static int fallback_top_bar_icon_notifications = 2131230959;

        public static int fallback_top_bar_icon_search = 2131230960;

        public static int fallback_top_bar_icon_settings = 2131230961;

        public static int fallback_top_bar_icon_share = 2131230962;

        public static int ic_archive_black_24dp = 2131230966;

        public static int ic_arrow_back_black_24dp = 2131230968;

        public static int ic_bookmark_black_24dp = 2131230969;

        public static int ic_check_circle_white_48dp = 2131230978;

        public static int ic_launcher = 2131230982;

        public static int ic_podcasts_24 = 2131230991;

        public static int ic_settings_black_24dp = 2131230993;

        public static int ic_top_bar_download = 2131230996;

        public static int image_loading_error = 2131230997;

        public static int image_loading_indicator = 2131230998;

        public static int image_loading_loading = 2131230999;

        public static int issue_download_notification_small_icon = 2131231000;

        public static int m_actionbar_action_mode_background = 2131231013;

        public static int m_actionbar_background = 2131231014;

        public static int m_bottom_tab_bar_background = 2131231015;

        public static int m_bottom_tab_bar_item_background = 2131231016;

        public static int m_card_issue_background = 2131231017;

        public static int m_editions_section_header_indicator = 2131231018;

        public static int m_ic_stat_av_download = 2131231019;

        public static int m_ic_stat_navigation_cancel = 2131231020;

        public static int m_multi_toggle_separator = 2131231021;

        public static int m_news_overlay_horizontal_gradient = 2131231022;

        public static int m_news_overlay_vertical_gradient = 2131231023;

        public static int m_news_small_items_divider = 2131231024;

        public static int manage_items_background = 2131231027;

        public static int video_volume_off = 2131231095;

        public static int video_volume_on = 2131231096;
    }

    public static final class id {
        private id() {
        }

        public static int app_version_text_view = 2131361882;

        public static int appbar = 2131361883;

        public static int article_content_container = 2131361885;

        public static int button = 2131361910;

        public static int cancel_button = 2131361915;

        public static int compose_view = 2131361935;

        public static int divider = 2131361976;

        public static int edition_opener_close_button = 2131361993;

        public static int edition_opener_cover = 2131361994;

        public static int edition_opener_spinner = 2131361995;

        public static int editions_refresh_container = 2131361996;

        public static int extra_settings_button_container = 2131362057;

        public static int extra_settings_title = 2131362058;

        public static int issue_loading_progress = 2131362111;

        public static int latest_edition_cover = 2131362117;

        public static int latest_edition_description = 2131362118;

        public static int latest_edition_download_read_button = 2131362119;

        public static int latest_edition_title = 2131362120;

        public static int launch_activity_connection_error = 2131362121;

        public static int launch_activity_progress_bar = 2131362122;

        public static int legalInformationTextView = 2131362127;

        public static int library_top_bar = 2131362128;

        public static int loadContentFromLinkIndicator = 2131362135;

        public static int local_news_toolbar = 2131362136;

        public static int m_alternate_view_container = 2131362140;

        public static int m_app_logo = 2131362141;

        public static int m_appbar_back_button = 2131362142;

        public static int m_appbar_bookmark_button = 2131362143;

        public static int m_appbar_downloads_button = 2131362144;

        public static int m_appbar_notifications_button = 2131362145;

        public static int m_appbar_search_button = 2131362146;

        public static int m_appbar_settings_button = 2131362147;

        public static int m_appbar_share_button = 2131362148;

        public static int m_appbar_title = 2131362149;

        public static int m_articles_swiperview_container = 2131362150;

        public static int m_articles_toolbar_scrollindicator = 2131362151;

        public static int m_articles_top_bar_container = 2131362152;

        public static int m_articles_top_scroll_bar_back_button = 2131362153;

        public static int m_articles_top_scroll_bar_close_button = 2131362154;

        public static int m_articles_top_scroll_bar_share_article_button = 2131362155;

        public static int m_articles_top_scroll_bar_title = 2131362156;

        public static int m_bottom_navigation_bar = 2131362157;

        public static int m_card_view_wrapper = 2131362158;

        public static int m_centered_app_logo = 2131362159;

        public static int m_closeable_webview_close_button = 2131362160;

        public static int m_closeable_webview_toolbar = 2131362161;

        public static int m_content_container = 2131362162;

        public static int m_delete_items_toolbar = 2131362163;

        public static int m_empty = 2131362164;

        public static int m_extra_settings_card_view_container = 2131362165;

        public static int m_gallery_photo = 2131362166;

        public static int m_gallery_photo_caption = 2131362167;

        public static int m_gallery_photo_caption_container = 2131362168;

        public static int m_group_separator_text = 2131362169;

        public static int m_image = 2131362170;

        public static int m_info_area = 2131362171;

        public static int m_issue_loading_progress = 2131362172;

        public static int m_issues_refresh_container = 2131362173;

        public static int m_latest_issues_scroll_view = 2131362174;

        public static int m_library_content_view = 2131362175;

        public static int m_library_fragment_container = 2131362176;

        public static int m_loading = 2131362177;

        public static int m_local_news_content = 2131362178;

        public static int m_local_news_edit_button = 2131362179;

        public static int m_local_news_title = 2131362180;

        public static int m_n3k_content_scroll_view = 2131362181;

        public static int m_n3k_content_view = 2131362182;

        public static int m_name = 2131362183;

        public static int m_news_list_refresh_container = 2131362184;

        public static int m_news_loading_failed = 2131362185;

        public static int m_news_progressbar = 2131362186;

        public static int m_overlay_container = 2131362187;

        public static int m_paywall_meter_separator = 2131362188;

        public static int m_paywall_meter_strip = 2131362189;

        public static int m_paywall_meter_strip_button = 2131362190;

        public static int m_paywall_meter_strip_text = 2131362191;

        public static int m_paywall_overlay_web_view = 2131362192;

        public static int m_photo_gallery_close_button = 2131362193;

        public static int m_photo_gallery_count_indicator = 2131362194;

        public static int m_photo_gallery_toolbar = 2131362195;

        public static int m_photo_gallery_view_pager = 2131362196;

        public static int m_progress = 2131362197;

        public static int m_progress_text = 2131362198;

        public static int m_purchase_flow_web_view = 2131362199;

        public static int m_push_notification_settings_close_button = 2131362200;

        public static int m_push_notification_settings_ui_dark_background = 2131362201;

        public static int m_recycler_view = 2131362202;

        public static int m_remote_data_loading_indicator = 2131362203;

        public static int m_scroll_indicator = 2131362204;

        public static int m_scroll_indicator_background = 2131362205;

        public static int m_search_close_button = 2131362206;

        public static int m_search_news_search_view = 2131362207;

        public static int m_search_toolbar = 2131362208;

        public static int m_section_indicator = 2131362209;

        public static int m_section_title = 2131362210;

        public static int m_selected_issue_overlay = 2131362211;

        public static int m_sliding_tabs = 2131362212;

        public static int m_splash_background_view = 2131362213;

        public static int m_splash_logo_image_view = 2131362214;

        public static int m_sticky_content_view = 2131362215;

        public static int m_sticky_view_container = 2131362216;

        public static int m_tab_entry_title_label = 2131362217;

        public static int m_tab_title_image_view = 2131362218;

        public static int m_tab_title_view = 2131362219;

        public static int m_tabbar_content = 2131362220;

        public static int m_tabs_menu_drawer = 2131362221;

        public static int m_tabs_toc_button = 2131362222;

        public static int m_tabs_toc_list_view = 2131362223;

        public static int m_toolbar_delete_items_button = 2131362224;

        public static int m_toolbar_delete_items_delete_button = 2131362225;

        public static int m_toolbar_delete_items_done_button = 2131362226;

        public static int m_toolbar_delete_items_edit_active = 2131362227;

        public static int m_toolbar_delete_items_edit_inactive = 2131362228;

        public static int m_toolbar_delete_items_select_all_button = 2131362229;

        public static int m_top_bar_container = 2131362230;

        public static int m_top_bar_miniplayer_container = 2131362231;

        public static int m_top_scroll_bar = 2131362232;

        public static int m_viewpager = 2131362233;

        public static int main_issues_card_view = 2131362243;

        public static int main_issues_view = 2131362244;

        public static int progress_bar = 2131362363;

        public static int progress_container = 2131362365;

        public static int push_notification_topic_description = 2131362367;

        public static int push_notification_topic_switch = 2131362368;

        public static int push_notifications_ui_master_switch = 2131362369;

        public static int push_notifications_ui_topics_description = 2131362370;

        public static int push_notifications_ui_topics_list = 2131362371;

        public static int recycler_view = 2131362375;

        public static int secondary_date_issues_card_view = 2131362405;

        public static int secondary_date_issues_title = 2131362406;

        public static int secondary_date_issues_view = 2131362407;

        public static int secondary_issues_card_view = 2131362408;

        public static int secondary_issues_title = 2131362409;

        public static int secondary_issues_view = 2131362410;

        public static int settings_busy_view = 2131362414;

        public static int settings_close_button = 2131362415;

        public static int settings_item_group_description = 2131362416;

        public static int settings_item_toggle_description = 2131362417;

        public static int settings_item_toggle_title = 2131362418;

        public static int settings_item_toggle_toggle = 2131362419;

        public static int settings_recycler_view = 2131362420;

        public static int settings_toolbar = 2131362421;

        public static int title = 2131362502;

        public static int top_bar_button_container = 2131362509;

        public static int top_bar_content_container = 2131362510;
    }

    public static final class integer {
        private integer() {
        }

        public static int m_buttons_style = 2131427369;

        public static int m_fragment_transition_duration = 2131427370;

        public static int m_richie_log_level = 2131427371;
    }

    public static final class layout {
        private layout() {
        }

        public static int bookmark_cell = 2131558429;

        public static int editions_latest_edition_view = 2131558448;

        public static int fragment_downloaded_editions = 2131558459;

        public static int fragment_edition_bookmarks = 2131558460;

        public static int fragment_editions_springboard = 2131558461;

        public static int fragment_latest_editions = 2131558462;

        public static int fragment_settings_development_screen = 2131558464;

        public static int m_activity_launch = 2131558472;

        public static int m_activity_legal_information = 2131558473;

        public static int m_activity_library = 2131558474;

        public static int m_articles_top_bar_content = 2131558475;

        public static int m_buttons_tabbar_content = 2131558476;

        public static int m_closeable_webview_with_toolbar = 2131558477;

        public static int m_custom_activity_launch = 2131558478;

        public static int m_delete_items_toolbar = 2131558479;

        public static int m_editions_section_header = 2131558480;

        public static int m_editorial_pick = 2131558481;

        public static int m_fragment_books = 2131558482;

        public static int m_fragment_edition_opener = 2131558483;

        public static int m_fragment_editions_product = 2131558484;

        public static int m_fragment_n3k_list = 2131558485;

        public static int m_fragment_push_notification_settings_ui = 2131558486;

        public static int m_fragment_search_news = 2131558487;

        public static int m_fragment_settings_page = 2131558488;

        public static int m_library_swiper = 2131558489;

        public static int m_library_swiper_buttons = 2131558490;

        public static int m_library_swiper_compact = 2131558491;

        public static int m_local_n3k_container = 2131558492;

        public static int m_local_news_toolbar = 2131558493;

        public static int m_news_swiper = 2131558494;

        public static int m_paywall_meter_strip = 2131558495;

        public static int m_photo_gallery = 2131558496;

        public static int m_photo_gallery_item = 2131558497;

        public static int m_push_notification_topic_setting = 2131558498;

        public static int m_recycler_grid_item_issue = 2131558499;

        public static int m_scroll_indicator_view = 2131558500;

        public static int m_springboard_group_separator = 2131558501;

        public static int m_tab_entry = 2131558502;

        public static int m_top_bar_view = 2131558503;

        public static int m_view_extra_settings_card = 2131558504;

        public static int news_list_progressbar_and_error = 2131558552;

        public static int settings_item_app_version = 2131558572;

        public static int settings_item_button = 2131558573;

        public static int settings_item_toggle = 2131558574;

        public static int springboard_editorial_products_header = 2131558576;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131689472;

        public static int ic_launcher_foreground = 2131689473;

        public static int ic_launcher_round = 2131689474;
    }

    public static final class raw {
        private raw() {
        }

        public static int licenses = 2131820548;
    }

    public static final class string {
        private string() {
        }

        public static int default_notification_channel_id = 2131886149;

        public static int default_web_client_id = 2131886151;

        public static int device_size = 2131886152;

        public static int device_type = 2131886153;

        public static int downloads_notification_channel_id = 2131886154;

        public static int gcm_defaultSenderId = 2131886218;

        public static int google_api_key = 2131886219;

        public static int google_app_id = 2131886220;

        public static int google_crash_reporting_api_key = 2131886221;

        public static int google_storage_bucket = 2131886222;

        public static int grid_item_issue_cover = 2131886223;

        public static int m_app_name = 2131886301;

        public static int m_authorization_identifier = 2131886302;

        public static int m_config_encryption_key = 2131886303;

        public static int m_config_no_auth_dialog_ok_uri = 2131886304;

        public static int m_config_preferred_locale = 2131886305;

        public static int m_distribution_service_endpoint = 2131886306;

        public static int m_external_cmp = 2131886307;

        public static int m_login_url_scheme = 2131886308;

        public static int m_sentry_id = 2131886309;

        public static int m_universal_links_host = 2131886310;

        public static int old_default_notification_channel_id = 2131886398;

        public static int project_id = 2131886405;

        public static int ui_alpha_build_settings = 2131886423;

        public static int ui_app_update_snackbar_button = 2131886424;

        public static int ui_app_update_snackbar_title = 2131886425;

        public static int ui_article_news_updated_data_placeholder = 2131886426;

        public static int ui_article_not_available_in_offline_mode = 2131886427;

        public static int ui_back_button = 2131886428;

        public static int ui_bookmark_description_template = 2131886429;

        public static int ui_bookmarks_empty_msg = 2131886430;

        public static int ui_close_button = 2131886431;

        public static int ui_data_storage_alert_message = 2131886432;

        public static int ui_data_storage_alert_negative = 2131886433;

        public static int ui_data_storage_alert_positive = 2131886434;

        public static int ui_data_storage_alert_title = 2131886435;

        public static int ui_data_storage_description = 2131886436;

        public static int ui_data_storage_external = 2131886437;

        public static int ui_data_storage_internal = 2131886438;

        public static int ui_data_storage_missing_sd_alert_message = 2131886439;

        public static int ui_data_storage_missing_sd_alert_title = 2131886440;

        public static int ui_data_storage_title = 2131886441;

        public static int ui_date_format_date_only = 2131886442;

        public static int ui_date_format_this_year = 2131886443;

        public static int ui_date_format_today_12h = 2131886444;

        public static int ui_date_format_today_24h = 2131886445;

        public static int ui_default_news_section_title = 2131886446;

        public static int ui_default_notification_channel_name = 2131886447;

        public static int ui_delete = 2131886448;

        public static int ui_delete_bookmarks = 2131886449;

        public static int ui_delete_issues = 2131886450;

        public static int ui_detail_error_restore = 2131886451;

        public static int ui_development_tools = 2131886452;

        public static int ui_display_settings_button_title = 2131886453;

        public static int ui_display_settings_description = 2131886454;

        public static int ui_done = 2131886455;

        public static int ui_download_issue_button_title = 2131886456;

        public static int ui_downloads_notification_channel_name = 2131886457;

        public static int ui_enable_push_notifications = 2131886458;

        public static int ui_error_adding_bookmark = 2131886459;

        public static int ui_error_downloading_edition = 2131886460;

        public static int ui_error_downloading_edition_no_entitlements = 2131886461;

        public static int ui_error_generic_issue_open_error = 2131886462;

        public static int ui_error_issue_open_error = 2131886463;

        public static int ui_error_loading_app_data = 2131886464;

        public static int ui_error_removing_bookmark = 2131886465;

        public static int ui_issues_empty_text = 2131886466;

        public static int ui_jwt_received_alert_button = 2131886467;

        public static int ui_jwt_received_alert_message = 2131886468;

        public static int ui_latest_issues_supplements_title = 2131886469;

        public static int ui_latest_issues_today_supplements_title = 2131886470;

        public static int ui_legal_notices = 2131886471;

        public static int ui_local_news_edit_button = 2131886472;

        public static int ui_manage_push_notifications = 2131886473;

        public static int ui_menu_title_settings = 2131886474;

        public static int ui_my_library_empty_msg = 2131886475;

        public static int ui_neutral_button_title = 2131886476;

        public static int ui_news_download_cache_size = 2131886477;

        public static int ui_news_download_delete_cache = 2131886478;

        public static int ui_news_download_deleting = 2131886479;

        public static int ui_news_download_start_download = 2131886480;

        public static int ui_news_download_stop = 2131886481;

        public static int ui_news_download_stopping = 2131886482;

        public static int ui_news_download_title = 2131886483;

        public static int ui_news_loading_failed_text = 2131886484;

        public static int ui_news_saved_articles_reason_busy = 2131886485;

        public static int ui_news_saved_articles_reason_internal_error = 2131886486;

        public static int ui_news_saved_articles_reason_network_error = 2131886487;

        public static int ui_news_saved_articles_removal_failed = 2131886488;

        public static int ui_news_saved_articles_retrieval_failed = 2131886489;

        public static int ui_news_saved_articles_save_failed = 2131886490;

        public static int ui_news_search_empty_result = 2131886491;

        public static int ui_news_search_hint = 2131886492;

        public static int ui_no_bookmarks_message = 2131886493;

        public static int ui_no_downloads_message = 2131886494;

        public static int ui_no_subscription_to_restore = 2131886495;

        public static int ui_notif_download_action_cancel = 2131886496;

        public static int ui_ok = 2131886497;

        public static int ui_paymeter_get_access_button_title = 2131886498;

        public static int ui_previous_issues_title = 2131886499;

        public static int ui_purchases_card_title = 2131886500;

        public static int ui_push_notifications_title = 2131886501;

        public static int ui_read_issue_button_title = 2131886502;

        public static int ui_register_button_title = 2131886503;

        public static int ui_restore_button_title = 2131886504;

        public static int ui_select_all = 2131886506;

        public static int ui_select_none = 2131886507;

        public static int ui_send_debug_info_button = 2131886508;

        public static int ui_show_debug_info_button = 2131886509;

        public static int ui_sign_in_button_title = 2131886510;

        public static int ui_sign_in_card_title = 2131886511;

        public static int ui_sign_out_button_title = 2131886512;

        public static int ui_subscription_restored = 2131886513;

        public static int ui_tab_title_bookmarks = 2131886514;

        public static int ui_tab_title_downloads = 2131886515;

        public static int ui_unable_to_load_article = 2131886516;

        public static int ui_web_view_media_upload = 2131886517;

        public static int ui_web_view_media_upload_permission_not_granted = 2131886518;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131951627;

        public static int LibraryActionBar = 2131951942;

        public static int LibraryActionBarTab = 2131951943;

        public static int Maggio_Button = 2131951944;

        public static int Maggio_Detail_MaxWidth = 2131951945;

        public static int Maggio_EditButton = 2131951946;

        public static int Maggio_EditDeleteButton = 2131951947;

        public static int Maggio_EditDoneButton = 2131951948;

        public static int Maggio_GroupCard = 2131951949;

        public static int Maggio_GroupCardLayout = 2131951950;

        public static int Maggio_News_TitleTextSize = 2131951951;

        public static int Maggio_Search = 2131951952;

        public static int Maggio_Settings_DescriptionText = 2131951953;

        public static int Maggio_Settings_MaxWidth = 2131951954;

        public static int Maggio_Switch = 2131951955;

        public static int Maggio_TitleGroupCard = 2131951956;

        public static int Theme_Maggio = 2131952223;

        public static int Theme_Maggio_Launch = 2131952224;

        public static int Theme_Maggio_NoActionBar = 2131952225;

        public static int Widget_Maggio_Card = 2131952502;

        public static int Widget_Maggio_Text = 2131952503;

        public static int Widget_Maggio_Text_CardTitle = 2131952504;

        public static int Widget_Maggio_Text_EditionSectionHeaderTitle = 2131952505;
    }

    public static final class xml {
        private xml() {
        }

        public static int maggiolibrary_network_security_config = 2132082691;

        public static int richie_data_extraction_rules = 2132082692;

        public static int richie_full_backup_content = 2132082693;
    }
}
