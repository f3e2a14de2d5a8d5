package tv.ixvitro.android.gtv;

public final class R {
    public static final class anim {
        public static final int fast_fade_in=0x7f040000;
        public static final int fast_fade_out=0x7f040001;
        public static final int nend_adview_in=0x7f040002;
        public static final int nend_adview_out=0x7f040003;
        public static final int slide_in_from_bottom=0x7f040004;
        public static final int slide_in_from_top=0x7f040005;
        public static final int slide_in_up=0x7f040006;
        public static final int slide_out_down=0x7f040007;
        public static final int slide_out_to_bottom=0x7f040008;
        public static final int slide_out_to_top=0x7f040009;
        public static final int webview_down=0x7f04000a;
        public static final int webview_up=0x7f04000b;
    }
    public static final class array {
        public static final int web_settings_allow_hosts_create_new=0x7f080000;
        public static final int web_settings_allow_hosts_tv_site=0x7f080001;
    }
    public static final class attr {
        public static final int ptrAdapterViewBackground=0x7f010010;
        public static final int ptrAnimationStyle=0x7f01000c;
        public static final int ptrDrawable=0x7f010006;
        public static final int ptrDrawableBottom=0x7f010012;
        public static final int ptrDrawableEnd=0x7f010008;
        public static final int ptrDrawableStart=0x7f010007;
        public static final int ptrDrawableTop=0x7f010011;
        public static final int ptrHeaderBackground=0x7f010001;
        public static final int ptrHeaderSubTextColor=0x7f010003;
        public static final int ptrHeaderTextColor=0x7f010002;
        public static final int ptrListViewExtrasEnabled=0x7f01000e;
        public static final int ptrMode=0x7f010004;
        public static final int ptrOverScroll=0x7f010009;
        public static final int ptrRefreshableViewBackground=0x7f010000;
        public static final int ptrRotateDrawableWhilePulling=0x7f01000f;
        public static final int ptrScrollingWhileRefreshingEnabled=0x7f01000d;
        public static final int ptrShowIndicator=0x7f010005;
        public static final int ptrSubHeaderTextAppearance=0x7f01000b;
        public static final int ptrHeaderTextAppearance=0x7f01000a;
    }
    public static final class color {
        public static final int black=0x7f090000;
        public static final int geolocation_permissions_prompt_background=0x7f090001;
        public static final int hyper_link=0x7f090002;
        public static final int password_edit=0x7f090003;
        public static final int password_text=0x7f090004;
        public static final int ssl_text_label=0x7f090005;
        public static final int ssl_text_value=0x7f090006;
        public static final int username_edit=0x7f090007;
        public static final int username_text=0x7f090008;
        public static final int white=0x7f090009;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int header_footer_left_right_padding=0x7f060002;
        public static final int header_footer_top_bottom_padding=0x7f060003;
        public static final int indicator_corner_radius=0x7f060004;
        public static final int indicator_internal_padding=0x7f060005;
        public static final int indicator_right_padding=0x7f060006;
    }
    public static final class drawable {
        public static final int app_splash=0x7f020000;
        public static final int bg_setting_category_holo=0x7f020001;
        public static final int bg_setting_list=0x7f020002;
        public static final int bg_setting_list_no_arrow=0x7f020003;
        public static final int bg_wvc=0x7f020004;
        public static final int default_ptr_flip=0x7f020005;
        public static final int default_ptr_rotate=0x7f020006;
        public static final int default_video_poster=0x7f020007;
        public static final int garabackward=0x7f020008;
        public static final int garaforward=0x7f020009;
        public static final int garapause=0x7f02000a;
        public static final int garaplay=0x7f02000b;
        public static final int ixvitro_logo=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int indicator_arrow=0x7f02000e;
        public static final int indicator_bg_bottom=0x7f02000f;
        public static final int indicator_bg_top=0x7f020010;
        public static final int tab_dark_cog=0x7f020011;
        public static final int tab_dark_gtvterm=0x7f020012;
        public static final int tab_dark_tvsite=0x7f020013;
        public static final int tab_indicator_holo=0x7f020014;
        public static final int tab_light_cog=0x7f020015;
        public static final int tab_light_gtvterm=0x7f020016;
        public static final int tab_light_tvsite=0x7f020017;
        public static final int tab_selected_focused_holo=0x7f020018;
        public static final int tab_selected_holo=0x7f020019;
        public static final int tab_selected_pressed_holo=0x7f02001a;
        public static final int tab_unselected_focused_holo=0x7f02001b;
        public static final int tab_unselected_holo=0x7f02001c;
        public static final int tab_unselected_pressed_holo=0x7f02001d;
        public static final int wvc_back=0x7f02001e;
        public static final int wvc_house=0x7f02001f;
        public static final int wvc_refresh=0x7f020020;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f0a007b;
        public static final int activity_streaming_video_videoview=0x7f0a0010;
        public static final int activity_video_button_info=0x7f0a001b;
        public static final int activity_video_button_subtitle=0x7f0a001c;
        public static final int activity_video_button_subtitleworning_minus=0x7f0a0018;
        public static final int activity_video_button_subtitleworning_plus=0x7f0a0017;
        public static final int activity_video_layout_audio_worning=0x7f0a0012;
        public static final int activity_video_layout_movie_control=0x7f0a001d;
        public static final int activity_video_layout_movie_control_1=0x7f0a001e;
        public static final int activity_video_layout_movie_control_2=0x7f0a001f;
        public static final int activity_video_layout_movie_info=0x7f0a0024;
        public static final int activity_video_layout_movie_info2=0x7f0a0029;
        public static final int activity_video_layout_subtitle=0x7f0a002c;
        public static final int activity_video_layout_subtitleworning=0x7f0a0014;
        public static final int activity_video_text_audioworning_message=0x7f0a0013;
        public static final int activity_video_text_description=0x7f0a0028;
        public static final int activity_video_text_fps=0x7f0a002b;
        public static final int activity_video_text_startdate=0x7f0a002a;
        public static final int activity_video_text_subtitle=0x7f0a002d;
        public static final int activity_video_text_subtitleworning_delay=0x7f0a0016;
        public static final int activity_video_text_subtitleworning_message=0x7f0a0015;
        public static final int app_content=0x7f0a000e;
        public static final int both=0x7f0a0003;
        public static final int delete_button=0x7f0a0057;
        public static final int dialog_bc_tV=0x7f0a0049;
        public static final int dialog_cancel_bt=0x7f0a0051;
        public static final int dialog_delete_bt=0x7f0a004f;
        public static final int dialog_description_tV=0x7f0a004b;
        public static final int dialog_detail_bt=0x7f0a0050;
        public static final int dialog_downcount_tV=0x7f0a004c;
        public static final int dialog_download_bt=0x7f0a004d;
        public static final int dialog_dulation_tV=0x7f0a004a;
        public static final int dialog_sdate_tV=0x7f0a0048;
        public static final int dialog_title_tV=0x7f0a0047;
        public static final int disabled=0x7f0a0004;
        public static final int dlcount_textView=0x7f0a0055;
        public static final int download_limit_warn=0x7f0a004e;
        public static final int downloadprogress=0x7f0a0056;
        public static final int duration=0x7f0a0027;
        public static final int error_console=0x7f0a0081;
        public static final int fl_inner=0x7f0a002e;
        public static final int flash_main_view=0x7f0a000c;
        public static final int flash_video_view=0x7f0a000d;
        public static final int flip=0x7f0a000a;
        public static final int fullscreen_custom_content=0x7f0a0080;
        public static final int gridview=0x7f0a0000;
        public static final int imageView1=0x7f0a000f;
        public static final int listView1=0x7f0a0045;
        public static final int listheader=0x7f0a0043;
        public static final int listheaderwarning=0x7f0a0044;
        public static final int main_content=0x7f0a0082;
        public static final int manualOnly=0x7f0a0005;
        public static final int mc_btn_ff=0x7f0a0023;
        public static final int mc_btn_pause=0x7f0a0022;
        public static final int mc_btn_play=0x7f0a0021;
        public static final int mc_btn_rew=0x7f0a0020;
        public static final int mc_seekBar=0x7f0a0026;
        public static final int movie_title=0x7f0a001a;
        public static final int nend=0x7f0a003a;
        public static final int playworning_browser_player_btn=0x7f0a008a;
        public static final int playworning_detail0=0x7f0a0083;
        public static final int playworning_detail1=0x7f0a0033;
        public static final int playworning_detail2=0x7f0a0035;
        public static final int playworning_detail3=0x7f0a0085;
        public static final int playworning_detail4=0x7f0a0087;
        public static final int playworning_external_player_btn=0x7f0a0089;
        public static final int playworning_flash_worning=0x7f0a008b;
        public static final int playworning_link1=0x7f0a0034;
        public static final int playworning_link2=0x7f0a0084;
        public static final int playworning_link2a=0x7f0a0036;
        public static final int playworning_link3=0x7f0a0086;
        public static final int playworning_link4=0x7f0a0088;
        public static final int playworning_nevershow=0x7f0a0037;
        public static final int playworning_ok_btn=0x7f0a0038;
        public static final int progress_indicator=0x7f0a008c;
        public static final int pullDownFromTop=0x7f0a0006;
        public static final int pullFromEnd=0x7f0a0007;
        public static final int pullFromStart=0x7f0a0008;
        public static final int pullUpFromBottom=0x7f0a0009;
        public static final int pull_to_refresh_image=0x7f0a002f;
        public static final int pull_to_refresh_progress=0x7f0a0030;
        public static final int pull_to_refresh_sub_text=0x7f0a0032;
        public static final int pull_to_refresh_text=0x7f0a0031;
        public static final int rotate=0x7f0a000b;
        public static final int scrollView1=0x7f0a0046;
        public static final int scrollview=0x7f0a0001;
        public static final int sdate_textView=0x7f0a0053;
        public static final int setting_flash_video=0x7f0a0074;
        public static final int setting_flash_video_switch=0x7f0a0075;
        public static final int setting_video_linkgoogleplay=0x7f0a0073;
        public static final int setting_video_notice=0x7f0a0072;
        public static final int size_textView=0x7f0a0054;
        public static final int tab_controllable_root=0x7f0a0039;
        public static final int tab_controllable_webview=0x7f0a003b;
        public static final int tab_controllable_webview_controller=0x7f0a003c;
        public static final int tab_controllable_webview_controller_back=0x7f0a003d;
        public static final int tab_controllable_webview_controller_home=0x7f0a003f;
        public static final int tab_controllable_webview_controller_reload=0x7f0a003e;
        public static final int tab_indicator_image=0x7f0a0040;
        public static final int tab_indicator_text=0x7f0a0041;
        public static final int tab_setting_additional_service_title=0x7f0a0065;
        public static final int tab_setting_connection_additional_service_link_layout=0x7f0a006c;
        public static final int tab_setting_connection_adview_layout=0x7f0a0068;
        public static final int tab_setting_connection_adview_text=0x7f0a0069;
        public static final int tab_setting_connection_downlimit_layout=0x7f0a0066;
        public static final int tab_setting_connection_download_limit_text=0x7f0a0067;
        public static final int tab_setting_connection_ixvitro_device_progress=0x7f0a0060;
        public static final int tab_setting_connection_ixvitro_device_text=0x7f0a005f;
        public static final int tab_setting_connection_ixvitro_id_text=0x7f0a005e;
        public static final int tab_setting_connection_help_layout=0x7f0a0078;
        public static final int tab_setting_connection_logout_layout=0x7f0a0064;
        public static final int tab_setting_connection_p2p_layout=0x7f0a006a;
        public static final int tab_setting_connection_p2p_text=0x7f0a006b;
        public static final int tab_setting_connection_status_layout=0x7f0a0061;
        public static final int tab_setting_connection_status_progress=0x7f0a0063;
        public static final int tab_setting_connection_status_text=0x7f0a0062;
        public static final int tab_setting_connection_version_text=0x7f0a005d;
        public static final int tab_setting_connection_video_layout=0x7f0a0070;
        public static final int tab_setting_connection_video_player_title=0x7f0a006d;
        public static final int tab_setting_connection_video_switch=0x7f0a0071;
        public static final int tab_setting_connection_video_worning=0x7f0a0076;
        public static final int tab_setting_connection_video_worning_switch=0x7f0a0077;
        public static final int tab_setting_do_connection_confirm_layout=0x7f0a0079;
        public static final int tab_setting_download_video=0x7f0a006f;
        public static final int tab_setting_init_create_new_account_layout=0x7f0a005a;
        public static final int tab_setting_init_help_layout=0x7f0a005c;
        public static final int tab_setting_init_login_layout=0x7f0a005b;
        public static final int tab_setting_init_version_text=0x7f0a0059;
        public static final int tab_setting_layout=0x7f0a0058;
        public static final int tab_setting_login_create_new_account_layout=0x7f0a007f;
        public static final int tab_setting_login_ixvitro_id=0x7f0a007c;
        public static final int tab_setting_login_login_layout=0x7f0a007e;
        public static final int tab_setting_login_password=0x7f0a007d;
        public static final int tab_setting_open_help_layout=0x7f0a007a;
        public static final int tab_setting_streaming_video=0x7f0a006e;
        public static final int tableheader=0x7f0a0042;
        public static final int textureView1=0x7f0a0011;
        public static final int time_current=0x7f0a0025;
        public static final int title_textView=0x7f0a0052;
        public static final int video_controller_layout=0x7f0a0019;
        public static final int webview=0x7f0a0002;
    }
    public static final class layout {
        public static final int activity_flash_video=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int activity_splash=0x7f030002;
        public static final int activity_streaming_video=0x7f030003;
        public static final int activity_video=0x7f030004;
        public static final int pull_to_refresh_header_horizontal=0x7f030005;
        public static final int pull_to_refresh_header_vertical=0x7f030006;
        public static final int start_alert_osworning=0x7f030007;
        public static final int tab_controllable_webview=0x7f030008;
        public static final int tab_indicator=0x7f030009;
        public static final int tab_program_conv=0x7f03000a;
        public static final int tab_program_conv_download_dialog=0x7f03000b;
        public static final int tab_program_conv_row=0x7f03000c;
        public static final int tab_saved_program=0x7f03000d;
        public static final int tab_saved_program_row=0x7f03000e;
        public static final int tab_setting=0x7f03000f;
        public static final int tab_setting_connction=0x7f030010;
        public static final int tab_setting_connction_comfirmation=0x7f030011;
        public static final int tab_setting_download_video=0x7f030012;
        /** ログイン画面. */
        public static final int tab_setting_login=0x7f030013;
        public static final int tab_setting_streaming_video=0x7f030014;
        public static final int tab_webview=0x7f030015;
        public static final int tab_webview_custom_screen=0x7f030016;
        public static final int video_alert_playworning=0x7f030017;
        public static final int video_loading_progress=0x7f030018;
    }
    public static final class menu {
        public static final int main=0x7f0b0000;
    }
    public static final class string {
        public static final int app_name=0x7f050006;
        public static final int button_cancel=0x7f050007;
        public static final int button_delete=0x7f050008;
        public static final int button_delete_convprog=0x7f050009;
        public static final int button_detail_convprog=0x7f05000a;
        public static final int button_download=0x7f05000b;
        public static final int button_finish=0x7f05000c;
        public static final int button_logout=0x7f05000d;
        public static final int button_ok=0x7f05000e;
        public static final int conv_state_converting=0x7f05000f;
        public static final int conv_state_fail=0x7f050010;
        public static final int conv_state_unsupported=0x7f050011;
        public static final int conv_state_wait=0x7f050012;
        public static final int delete_alert_message=0x7f050013;
        public static final int delete_alert_title=0x7f050014;
        public static final int developer_id=0x7f050097;
        public static final int dialog_versionup_late=0x7f050015;
        public static final int dialog_versionup_now=0x7f050016;
        public static final int download_alert_message=0x7f050017;
        public static final int download_alert_title=0x7f050018;
        public static final int download_fail=0x7f050019;
        public static final int download_finish=0x7f05001a;
        public static final int download_notification_text_done=0x7f05001b;
        public static final int download_notification_text_downloading=0x7f05001c;
        public static final int download_notification_text_fail=0x7f05001d;
        public static final int download_notification_title_doing=0x7f05001e;
        public static final int download_notification_title_done=0x7f05001f;
        public static final int download_notification_title_fail=0x7f050020;
        public static final int download_save=0x7f050021;
        public static final int download_start_wait=0x7f050022;
        public static final int download_wait=0x7f050023;
        public static final int dummy=0x7f050098;
        public static final int empty=0x7f050099;
        public static final int flash_load_error_dialog_msg=0x7f050024;
        public static final int flash_load_error_dialog_title=0x7f050025;
        public static final int ixvitro_product_id=0x7f05009a;
        public static final int ixvitro_release_date=0x7f05009b;
        public static final int gtv_api_http_scheme=0x7f05009c;
        public static final int gtv_api_method_auth=0x7f05009d;
        public static final int gtv_api_method_auth_V2=0x7f05009e;
        public static final int gtv_api_method_convert=0x7f05009f;
        public static final int gtv_api_method_download=0x7f0500a0;
        public static final int gtv_api_method_search=0x7f0500a1;
        public static final int gtv_api_method_stream=0x7f0500a2;
        public static final int gtv_api_method_subtitle=0x7f0500a3;
        public static final int list_header_warning=0x7f050026;
        public static final int loading_video=0x7f0500a4;
        public static final int mc_btn_pause=0x7f0500a5;
        public static final int mc_btn_play=0x7f0500a6;
        public static final int mediaplayer_error_dialog_title=0x7f050027;
        public static final int mediaplayer_local_error_dialog_message=0x7f050028;
        public static final int mediaplayer_streaming_error_dialog_message=0x7f050029;
        public static final int menu_button_back=0x7f05002a;
        public static final int menu_button_home=0x7f05002b;
        public static final int menu_button_reload=0x7f05002c;
        public static final int msg_audio_wait=0x7f05002d;
        public static final int msg_cannot_connect=0x7f05002e;
        public static final int msg_down_point=0x7f05002f;
        public static final int msg_down_point_ok=0x7f050030;
        public static final int msg_empty_login_info=0x7f050031;
        public static final int msg_finish=0x7f050032;
        public static final int msg_gtv_connection_failed=0x7f050033;
        public static final int msg_gtv_connection_global=0x7f050034;
        public static final int msg_gtv_connection_local=0x7f050035;
        public static final int msg_gtv_connection_none=0x7f050036;
        public static final int msg_gtv_connection_p2p=0x7f050037;
        public static final int msg_gtv_connection_success=0x7f050038;
        public static final int msg_loading=0x7f050039;
        public static final int msg_login_error=0x7f05003a;
        public static final int msg_logout=0x7f05003b;
        public static final int msg_network_error=0x7f05003c;
        public static final int msg_title_down_point=0x7f05003d;
        public static final int msg_title_finish=0x7f05003e;
        public static final int msg_title_login_error=0x7f05003f;
        public static final int msg_title_logout=0x7f050040;
        public static final int msg_title_version_error=0x7f050041;
        public static final int msg_version_error=0x7f050042;
        public static final int osworning_detail1=0x7f050043;
        public static final int osworning_detail2=0x7f050044;
        public static final int osworning_link1=0x7f050045;
        public static final int osworning_link2=0x7f050046;
        public static final int osworning_nevershow=0x7f050047;
        public static final int osworning_title=0x7f050048;
        public static final int player_dvr_error_skip=0x7f050049;
        public static final int playworning_detail0_text=0x7f05004a;
        public static final int playworning_detail1_text=0x7f05004b;
        public static final int playworning_detail2_text=0x7f05004c;
        public static final int playworning_detail3_text=0x7f05004d;
        public static final int playworning_detail4_text=0x7f05004e;
        public static final int playworning_external_play_btn_text=0x7f05004f;
        public static final int playworning_flash_play_btn_text=0x7f050050;
        public static final int playworning_flash_worning=0x7f050051;
        public static final int playworning_link0_text=0x7f050052;
        public static final int playworning_link1_text=0x7f050053;
        public static final int playworning_link2_text=0x7f050054;
        public static final int playworning_link3_text=0x7f050055;
        public static final int playworning_link4_text=0x7f050056;
        public static final int playworning_ok_btn_text=0x7f050057;
        public static final int playworning_text_kitkat=0x7f050058;
        public static final int playworning_title=0x7f050059;
        public static final int playworning_title_kitkat=0x7f05005a;
        public static final int pull_to_refresh_from_bottom_pull_label=0x7f050003;
        public static final int pull_to_refresh_from_bottom_refreshing_label=0x7f050004;
        public static final int pull_to_refresh_from_bottom_release_label=0x7f050005;
        public static final int pull_to_refresh_pull_label=0x7f050000;
        public static final int pull_to_refresh_refreshing_label=0x7f050001;
        public static final int pull_to_refresh_release_label=0x7f050002;
        public static final int release=0x7f0500a7;
        public static final int review_alert_cancel=0x7f05005b;
        public static final int review_alert_message=0x7f05005c;
        public static final int review_alert_ok=0x7f05005d;
        public static final int review_alert_title=0x7f05005e;
        public static final int saved_dialog_delete_btn=0x7f05005f;
        public static final int saved_dialog_move_terminal_btn=0x7f050060;
        public static final int saved_dialog_move_tvsite_btn=0x7f050061;
        public static final int setting_account=0x7f050062;
        public static final int setting_ad_view=0x7f050063;
        public static final int setting_ad_view_hidden=0x7f050064;
        public static final int setting_ad_view_show=0x7f050065;
        public static final int setting_additional_service_link=0x7f050066;
        public static final int setting_additional_service_title=0x7f050067;
        public static final int setting_app_version_name=0x7f050068;
        public static final int setting_connection_confirmation=0x7f050069;
        public static final int setting_connection_status=0x7f05006a;
        public static final int setting_create_new_account=0x7f05006b;
        public static final int setting_desc_connection_confirmation=0x7f05006c;
        public static final int setting_desc_open_help=0x7f05006d;
        public static final int setting_do_connection_confirmation=0x7f05006e;
        public static final int setting_download_limit=0x7f05006f;
        public static final int setting_download_video_title=0x7f050070;
        public static final int setting_flash_switch_change=0x7f050071;
        public static final int setting_flash_switch_change_message=0x7f050072;
        public static final int setting_flash_video_use=0x7f050073;
        public static final int setting_flash_video_use_disable=0x7f050074;
        public static final int setting_flash_video_use_enable=0x7f050075;
        public static final int setting_ixvitro_device=0x7f050076;
        public static final int setting_help=0x7f050077;
        public static final int setting_information=0x7f050078;
        public static final int setting_login=0x7f050079;
        public static final int setting_login_ixvitro_id=0x7f05007a;
        public static final int setting_login_password=0x7f05007b;
        public static final int setting_logout=0x7f05007c;
        public static final int setting_open_help=0x7f05007d;
        public static final int setting_p2p=0x7f05007e;
        public static final int setting_p2p_ng=0x7f05007f;
        public static final int setting_p2p_ok=0x7f050080;
        public static final int setting_show_help=0x7f050081;
        public static final int setting_streaming_video_title=0x7f050082;
        public static final int setting_title_video=0x7f050083;
        public static final int setting_video_linkgoogleplay=0x7f050084;
        public static final int setting_video_notice=0x7f050085;
        public static final int setting_video_player_off=0x7f050086;
        public static final int setting_video_player_on=0x7f050087;
        public static final int setting_video_playworning=0x7f050088;
        public static final int setting_video_playworning_hidden=0x7f050089;
        public static final int setting_video_playworning_show=0x7f05008a;
        public static final int setting_video_switch_change=0x7f05008b;
        public static final int setting_video_switch_change_message=0x7f05008c;
        public static final int setting_video_switch_text=0x7f05008d;
        public static final int setting_video_text=0x7f05008e;
        public static final int slash=0x7f0500a8;
        public static final int tab_indicator_tag=0x7f0500a9;
        public static final int tab_menu_g_device=0x7f05008f;
        public static final int tab_menu_program_conv=0x7f050090;
        public static final int tab_menu_saved_program=0x7f050091;
        public static final int tab_menu_setting=0x7f050092;
        public static final int tab_menu_tv_site=0x7f050093;
        public static final int time_default=0x7f0500aa;
        public static final int title_activity_streaming_video=0x7f0500ab;
        public static final int tv_site_apikey=0x7f0500ac;
        public static final int tv_site_gtv_resume=0x7f0500ad;
        public static final int tv_site_http_host=0x7f0500ae;
        public static final int tv_site_http_scheme=0x7f0500af;
        public static final int tv_site_method_gtvlogin_v2=0x7f0500b0;
        public static final int video_control_button_info=0x7f050094;
        public static final int video_control_button_substring=0x7f050095;
        public static final int video_subtitle_worning_message=0x7f050096;
        public static final int video_subtitle_worning_minus=0x7f0500b1;
        public static final int video_subtitle_worning_plus=0x7f0500b2;
        public static final int web_api_http_host=0x7f0500b3;
        public static final int web_api_http_scheme=0x7f0500b4;
        public static final int web_api_method_getgtvaddress=0x7f0500b5;
        public static final int web_api_method_getgtvaddress_staging=0x7f0500b6;
        public static final int web_setting_uri_googleplay_mxplayer=0x7f0500b7;
        public static final int web_setting_uri_point_service=0x7f0500b8;
        public static final int web_settings_uri_create_new_account=0x7f0500b9;
        public static final int web_settings_uri_help=0x7f0500ba;
        public static final int web_settings_uri_porthelp=0x7f0500bb;
        public static final int web_settings_uri_tv_site=0x7f0500bc;
        public static final int web_uri_help_flashplayer_install=0x7f0500bd;
        public static final int web_uri_help_player_kakukaku=0x7f0500be;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int CustomTab=0x7f070002;
        public static final int CustomTabText=0x7f070003;
        public static final int DefaultTheme=0x7f070004;
        public static final int WebViewController=0x7f070005;
    }
    public static final class styleable {
        /**
         * <p>Attributes that can be used with a PullToRefresh.
         * @see #PullToRefresh_ptrAdapterViewBackground
         * @see #PullToRefresh_ptrAnimationStyle
         * @see #PullToRefresh_ptrDrawable
         * @see #PullToRefresh_ptrDrawableBottom
         * @see #PullToRefresh_ptrDrawableEnd
         * @see #PullToRefresh_ptrDrawableStart
         * @see #PullToRefresh_ptrDrawableTop
         * @see #PullToRefresh_ptrHeaderBackground
         * @see #PullToRefresh_ptrHeaderSubTextColor
         * @see #PullToRefresh_ptrHeaderTextColor
         * @see #PullToRefresh_ptrListViewExtrasEnabled
         * @see #PullToRefresh_ptrMode
         * @see #PullToRefresh_ptrOverScroll
         * @see #PullToRefresh_ptrRefreshableViewBackground
         * @see #PullToRefresh_ptrRotateDrawableWhilePulling
         * @see #PullToRefresh_ptrScrollingWhileRefreshingEnabled
         * @see #PullToRefresh_ptrShowIndicator
         * @see #PullToRefresh_ptrSubHeaderTextAppearance
         * @see #PullToRefresh_ptrHeaderTextAppearance
         */
        public static final int[] PullToRefresh={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010011, 0x7f010012
        };
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrAdapterViewBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrAdapterViewBackground=16;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrAnimationStyle}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrAnimationStyle=12;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrDrawable}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrDrawable=6;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrDrawableBottom}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrDrawableBottom=18;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrDrawableEnd}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrDrawableEnd=8;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrDrawableStart}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrDrawableStart=7;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrDrawableTop}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrDrawableTop=17;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrHeaderBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrHeaderBackground=1;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrHeaderSubTextColor}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrHeaderSubTextColor=3;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrHeaderTextColor}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrHeaderTextColor=2;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrListViewExtrasEnabled}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrListViewExtrasEnabled=14;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrMode}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrMode=4;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrOverScroll}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrOverScroll=9;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrRefreshableViewBackground}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrRefreshableViewBackground=0;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrRotateDrawableWhilePulling}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling=15;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrScrollingWhileRefreshingEnabled}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled=13;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrShowIndicator}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrShowIndicator=5;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrSubHeaderTextAppearance}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrSubHeaderTextAppearance=11;
        /**
          <p>This symbol is the offset where the {@link R.attr#ptrHeaderTextAppearance}
          attribute's value can be found in the {@link #PullToRefresh} array.
        */
        public static final int PullToRefresh_ptrHeaderTextAppearance=10;
    }
}
