package cn.com.obrafen.ideat;

public final class R {
    public static final class attr {
        public static final int metaButtonBarButtonStyle=0x7f010001;
        public static final int metaButtonBarStyle=0x7f010000;
        public static final int riv_border_color=0x7f010004;
        public static final int riv_border_width=0x7f010003;
        public static final int riv_corner_radius=0x7f010002;
        public static final int riv_mutate_background=0x7f010005;
        public static final int riv_oval=0x7f010006;
        public static final int riv_tile_mode=0x7f010007;
        public static final int riv_tile_mode_x=0x7f010008;
        public static final int riv_tile_mode_y=0x7f010009;
        public static final int spbStyle=0x7f01000a;
        public static final int spb_color=0x7f01000b;
        public static final int spb_colors=0x7f010015;
        public static final int spb_generate_background_with_colors=0x7f010018;
        public static final int spb_gradients=0x7f010019;
        public static final int spb_interpolator=0x7f010012;
        public static final int spb_mirror_mode=0x7f010014;
        public static final int spb_progressiveStart_activated=0x7f010016;
        public static final int spb_progressiveStart_speed=0x7f010010;
        public static final int spb_progressiveStop_speed=0x7f010011;
        public static final int spb_reversed=0x7f010013;
        public static final int spb_sections_count=0x7f01000e;
        public static final int spb_speed=0x7f01000f;
        public static final int spb_stroke_separator_length=0x7f01000d;
        public static final int spb_stroke_width=0x7f01000c;
        public static final int spb_background=0x7f010017;
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060000;
        public static final int ga_reportUncaughtExceptions=0x7f060001;
        public static final int spb_default_mirror_mode=0x7f060002;
        public static final int spb_default_progressiveStart_activated=0x7f060003;
        public static final int spb_default_reversed=0x7f060004;
    }
    public static final class color {
        public static final int black_overlay=0x7f070000;
        public static final int close_button_red=0x7f070001;
        public static final int divider_white=0x7f070002;
        public static final int divider_white_a=0x7f070003;
        public static final int error_grey=0x7f070004;
        public static final int gray_background=0x7f070005;
        public static final int indicating_red=0x7f070006;
        public static final int information_green=0x7f070007;
        public static final int light_gray=0x7f070008;
        public static final int message_white=0x7f070009;
        public static final int profile_shadow=0x7f07000a;
        public static final int share_overlay=0x7f07000b;
        public static final int spb_default_color=0x7f07000c;
        public static final int success_red=0x7f07000d;
        public static final int title_black=0x7f07000e;
        public static final int warning_yellow=0x7f07000f;
        public static final int white_overlay=0x7f070010;
    }
    public static final class dimen {
        public static final int button_text_size=0x7f080000;
        public static final int list_item_text_size=0x7f080001;
        public static final int notification_message_text_size=0x7f080002;
        public static final int spb_default_stroke_separator_length=0x7f080003;
        public static final int spb_default_stroke_width=0x7f080004;
        public static final int title_bar_height=0x7f080005;
        public static final int title_bar_text_size=0x7f080006;
    }
    public static final class drawable {
        public static final int ic_close=0x7f020000;
        public static final int ic_collected=0x7f020001;
        public static final int ic_commit=0x7f020002;
        public static final int ic_fav_enter=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int ic_loading_indicator=0x7f020005;
        public static final int ic_location=0x7f020006;
        public static final int ic_message_error=0x7f020007;
        public static final int ic_message_success=0x7f020008;
        public static final int ic_navbar_close=0x7f020009;
        public static final int ic_navbar_fav=0x7f02000a;
        public static final int ic_setting_clear_cache=0x7f02000b;
        public static final int ic_setting_clear_cache_a=0x7f02000c;
        public static final int ic_setting_feedback=0x7f02000d;
        public static final int ic_setting_feedback_a=0x7f02000e;
        public static final int ic_setting_rate_me=0x7f02000f;
        public static final int ic_setting_rate_me_a=0x7f020010;
        public static final int ic_share=0x7f020011;
        public static final int ic_shopping=0x7f020012;
        public static final int ic_uncollected=0x7f020013;
        public static final int ic_weibo=0x7f020014;
        public static final int ic_weixin=0x7f020015;
        public static final int ic_weixin_quan=0x7f020016;
        public static final int ideat_logo=0x7f020017;
        public static final int ideat_logo_dev=0x7f020018;
        public static final int ilady_user=0x7f020019;
        public static final int ilady_user_center=0x7f02001a;
        public static final int ilady_user_selected=0x7f02001b;
        public static final int logout_button_bg_drawable_a=0x7f02001c;
        public static final int logout_button_bg_drawable_n=0x7f02001d;
        public static final int press_responsive_bg_transparent=0x7f02001e;
        public static final int progress_bar_thin=0x7f02001f;
        public static final int radius_button=0x7f020020;
        public static final int tabbar_btn_beauty=0x7f020021;
        public static final int tabbar_btn_buy=0x7f020022;
        public static final int tabbar_btn_club=0x7f020023;
        public static final int tabbar_btn_fashion=0x7f020024;
        public static final int tabbar_btn_fun=0x7f020025;
        public static final int tabbar_btn_home=0x7f020026;
        public static final int user_logout_bg_a=0x7f020027;
        public static final int user_logout_bg_hint_a=0x7f020028;
        public static final int user_logout_bg_hint_n=0x7f020029;
        public static final int user_logout_bg_n=0x7f02002a;
    }
    public static final class id {
        public static final int clamp=0x7f0c0000;
        public static final int mirror=0x7f0c0001;
        public static final int repeat=0x7f0c0002;
        public static final int spb_interpolator_accelerate=0x7f0c0003;
        public static final int spb_interpolator_acceleratedecelerate=0x7f0c0004;
        public static final int spb_interpolator_decelerate=0x7f0c0005;
        public static final int spb_interpolator_linear=0x7f0c0006;
        public static final int activity_fav_root_container=0x7f0c0007;
        public static final int content_frame=0x7f0c0008;
        public static final int ic_navbar_close=0x7f0c000b;
        public static final int ic_navbar_fav=0x7f0c000a;
        public static final int indexed_list_container_frame=0x7f0c000c;
        public static final int indexed_list_view_container=0x7f0c000d;
        public static final int indexed_list_view_title=0x7f0c000e;
        public static final int indexed_list_view=0x7f0c000f;
        public static final int indexed_list_view_indexer=0x7f0c0010;
        public static final int loading_indicator=0x7f0c0011;
        public static final int profile_activity_root_container=0x7f0c0012;
        public static final int profile_activity_fragment_container=0x7f0c0013;
        public static final int activity_root_root_container=0x7f0c0014;
        public static final int root_activity_logo=0x7f0c0015;
        public static final int root_activity_fav_center=0x7f0c0016;
        public static final int root_activity_label_bar=0x7f0c0009;
        public static final int activity_root_splash_ad_container=0x7f0c0017;
        public static final int splash_ad_web_view=0x7f0c0018;
        public static final int splash_root_container=0x7f0c0019;
        public static final int splash_web_view=0x7f0c001a;
        public static final int video_view=0x7f0c001b;
        public static final int ariticle_slide_show_view_pager=0x7f0c001c;
        public static final int article_details_widget_button_container=0x7f0c001d;
        public static final int cart_button=0x7f0c001e;
        public static final int location_button=0x7f0c001f;
        public static final int article_details_collect_button=0x7f0c0020;
        public static final int article_details_share_button=0x7f0c0021;
        public static final int resolver_grid=0x7f0c0022;
        public static final int image_loading_indicator=0x7f0c0023;
        public static final int indexed_list_item_view=0x7f0c0024;
        public static final int message_layout_root_container=0x7f0c0025;
        public static final int message_icon=0x7f0c0026;
        public static final int message_layout_msg_text=0x7f0c0027;
        public static final int setting_layout_container=0x7f0c0028;
        public static final int setting_title=0x7f0c0029;
        public static final int setting_divider_0=0x7f0c002a;
        public static final int setting_item_clear_cache=0x7f0c002b;
        public static final int setting_divider_1=0x7f0c002c;
        public static final int setting_item_feedback=0x7f0c002d;
        public static final int setting_divider_2=0x7f0c002e;
        public static final int setting_logout=0x7f0c002f;
        public static final int profile_web_view_trigger_button_icon=0x7f0c0030;
        public static final int widget_button_container=0x7f0c0031;
        public static final int profile_web_view_trigger_golden_button_icon=0x7f0c0032;
        public static final int recommended_app_item_container=0x7f0c0033;
        public static final int recommended_app_item_icon=0x7f0c0034;
        public static final int recommended_app_list_container=0x7f0c0035;
        public static final int recommended_app_list_loading_indicator=0x7f0c0036;
        public static final int icon=0x7f0c0038;
        public static final int item_subtitle=0x7f0c0037;
        public static final int item_title=0x7f0c0039;
        public static final int share_page_layout=0x7f0c003a;
        public static final int share_page_item_wechat=0x7f0c003b;
        public static final int share_page_item_moments=0x7f0c003c;
        public static final int share_page_item_weibo=0x7f0c003d;
        public static final int share_page_close=0x7f0c003e;
        public static final int tab_image=0x7f0c003f;
        public static final int tab_label=0x7f0c0040;
        public static final int titled_web_view_root_container=0x7f0c0041;
        public static final int titled_web_view_title_text=0x7f0c0042;
        public static final int titled_web_view_title_divider=0x7f0c0043;
        public static final int web_view_controller=0x7f0c0044;
        public static final int pull_to_refresh_indicator=0x7f0c0046;
        public static final int pull_to_refresh_state_description=0x7f0c0047;
        public static final int pull_to_refresh_loading_progress=0x7f0c0049;
        public static final int main_web_view=0x7f0c0048;
        public static final int indicator=0x7f0c004a;
        public static final int indicator_container=0x7f0c0045;
        public static final int collect_button=0x7f0c004b;
        public static final int share_button=0x7f0c004c;
        public static final int search_edittext=0x7f0c004d;
        public static final int clear_txt_button=0x7f0c004e;
    }
    public static final class integer {
        public static final int medium_animation_duration_in_ms=0x7f090000;
        public static final int setting_recommended_app_grid_column_count=0x7f090001;
        public static final int spb_default_interpolator=0x7f090002;
        public static final int spb_default_sections_count=0x7f090003;
    }
    public static final class anim {
        public static final int pop=0x7f040000;
        public static final int pop_in=0x7f040001;
        public static final int push=0x7f040002;
        public static final int push_out=0x7f040003;
        public static final int slide_down=0x7f040004;
        public static final int slide_up=0x7f040005;
    }
    public static final class animator {
        public static final int fade_in=0x7f050000;
        public static final int fade_out=0x7f050001;
    }
    public static final class layout {
        public static final int activity_favorites=0x7f030000;
        public static final int activity_indexed_list=0x7f030001;
        public static final int activity_profile=0x7f030002;
        public static final int activity_root=0x7f030003;
        public static final int activity_splash=0x7f030004;
        public static final int activity_video_player=0x7f030005;
        public static final int article_details=0x7f030006;
        public static final int article_slide_show=0x7f030007;
        public static final int dialog_share_grid=0x7f030008;
        public static final int image_loading_indicator=0x7f030009;
        public static final int indexed_list_item=0x7f03000a;
        public static final int message_layout=0x7f03000b;
        public static final int profile_setting=0x7f03000c;
        public static final int profile_web_view_with_confirm_button=0x7f03000d;
        public static final int profile_web_view_with_golden_confirm_button=0x7f03000e;
        public static final int recommended_app_item=0x7f03000f;
        public static final int recommended_app_list=0x7f030010;
        public static final int share_list_item=0x7f030011;
        public static final int share_page_dialog=0x7f030012;
        public static final int tabitem=0x7f030013;
        public static final int titled_web_view=0x7f030014;
        public static final int web_view_layout_base=0x7f030015;
        public static final int web_view_with_two_widget_buttons=0x7f030016;
        public static final int activity_search=0x7f030017;
    }
    public static final class string {
        public static final int app_logo_image=0x7f0a0000;
        public static final int app_name=0x7f0a0001;
        public static final int city_list_getting_location_message=0x7f0a0002;
        public static final int city_list_located_city_default_text_value=0x7f0a0003;
        public static final int clear_cache_succ_msg=0x7f0a0004;
        public static final int composer_share_content_message=0x7f0a0005;
        public static final int define_roundedimageview=0x7f0a0006;
        public static final int dummy_button=0x7f0a0007;
        public static final int dummy_content=0x7f0a0008;
        public static final int enable_location_dialog_button_cancel=0x7f0a0009;
        public static final int enable_location_dialog_button_enable=0x7f0a000a;
        public static final int enable_location_dialog_message=0x7f0a000b;
        public static final int enable_location_dialog_title=0x7f0a000c;
        public static final int function_not_available_offline=0x7f0a000d;
        public static final int ga_appName=0x7f0a000e;
        public static final int ga_logLevel=0x7f0a000f;
        public static final int ga_sampleFrequency=0x7f0a0010;
        public static final int ga_trackingId=0x7f0a0011;
        public static final int ilady_cancel=0x7f0a0012;
        public static final int ilady_update_cancel=0x7f0a0013;
        public static final int ilady_update_message=0x7f0a0014;
        public static final int ilady_update_ok=0x7f0a0015;
        public static final int ilady_update_tittle=0x7f0a0016;
        public static final int ilady_version_change=0x7f0a0017;
        public static final int ilady_version_change_message=0x7f0a0018;
        public static final int ilady_version_change_ok=0x7f0a0019;
        public static final int ilady_version_current=0x7f0a001a;
        public static final int ilady_version_dev=0x7f0a001b;
        public static final int ilady_version_editor=0x7f0a001c;
        public static final int indexed_list_activity_fetch_data_error_msg=0x7f0a001d;
        public static final int library_roundedimageview_author=0x7f0a001e;
        public static final int library_roundedimageview_authorWebsite=0x7f0a001f;
        public static final int library_roundedimageview_isOpenSource=0x7f0a0020;
        public static final int library_roundedimageview_libraryDescription=0x7f0a0021;
        public static final int library_roundedimageview_libraryName=0x7f0a0022;
        public static final int library_roundedimageview_libraryVersion=0x7f0a0023;
        public static final int library_roundedimageview_libraryWebsite=0x7f0a0024;
        public static final int library_roundedimageview_licenseId=0x7f0a0025;
        public static final int library_roundedimageview_repositoryLink=0x7f0a0026;
        public static final int loading_video=0x7f0a0027;
        public static final int main_tab_item_profile_title=0x7f0a0028;
        public static final int no_data=0x7f0a0029;
        public static final int photo_pick_failed=0x7f0a002a;
        public static final int profile_feedback_not_ready=0x7f0a002b;
        public static final int recommended_app_item_icon_desc=0x7f0a002c;
        public static final int recommended_app_list_title=0x7f0a002d;
        public static final int request_location_with_gps_provider=0x7f0a002e;
        public static final int setting_item_title_clear_cache=0x7f0a002f;
        public static final int setting_item_title_feedback=0x7f0a0030;
        public static final int setting_item_title_rate_me=0x7f0a0031;
        public static final int setting_item_title_subscribe=0x7f0a0032;
        public static final int setting_logout_msg=0x7f0a0033;
        public static final int setting_title=0x7f0a0034;
        public static final int setting_user_logout_button_text=0x7f0a0035;
        public static final int share_chooser_failed=0x7f0a0036;
        public static final int share_chooser_title=0x7f0a0037;
        public static final int share_dialog_title=0x7f0a0038;
        public static final int share_page_item_close_desc=0x7f0a0039;
        public static final int share_page_item_moments_text=0x7f0a003a;
        public static final int share_page_item_wechat_text=0x7f0a003b;
        public static final int share_page_item_weibo_text=0x7f0a003c;
        public static final int sina_bind_msg=0x7f0a003d;
        public static final int spb_default_speed=0x7f0a003e;
        public static final int upload_avatar_failed_msg=0x7f0a003f;
        public static final int upoading_avatar=0x7f0a0040;
    }
    public static final class style {
        public static final int AppTheme=0x7f0b0000;
        public static final int ButtonBar=0x7f0b0001;
        public static final int ButtonBarButton=0x7f0b0002;
        public static final int DialogAnimation=0x7f0b0003;
        public static final int FullscreenActionBarStyle=0x7f0b0009;
        public static final int FullscreenTheme=0x7f0b0004;
        public static final int ProgressBar_thin=0x7f0b0005;
        public static final int SmoothProgressBar=0x7f0b0006;
        public static final int Theme_PopUpDialog=0x7f0b0007;
        public static final int Theme_SmoothProgressBarDefaults=0x7f0b0008;
        public static final int SharePageDialogAnim=0x7f0b000a;
    }
    public static final class styleable {
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_metaButtonBarButtonStyle=1;
        public static final int ButtonBarContainerTheme_metaButtonBarStyle=0;
        public static final int[] RoundedImageView = {
            0x0101011d, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009
        };
        public static final int RoundedImageView_android_scaleType=0;
        public static final int RoundedImageView_riv_border_color=3;
        public static final int RoundedImageView_riv_border_width=2;
        public static final int RoundedImageView_riv_corner_radius=1;
        public static final int RoundedImageView_riv_mutate_background=4;
        public static final int RoundedImageView_riv_oval=5;
        public static final int RoundedImageView_riv_tile_mode=6;
        public static final int RoundedImageView_riv_tile_mode_x=7;
        public static final int RoundedImageView_riv_tile_mode_y=8;
        public static final int[] SmoothProgressBar = {
            0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015,
            0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019
        };
        public static final int SmoothProgressBar_spbStyle=0;
        public static final int SmoothProgressBar_spb_background=13;
        public static final int SmoothProgressBar_spb_color=1;
        public static final int SmoothProgressBar_spb_colors=11;
        public static final int SmoothProgressBar_spb_generate_background_with_colors=14;
        public static final int SmoothProgressBar_spb_gradients=15;
        public static final int SmoothProgressBar_spb_interpolator=8;
        public static final int SmoothProgressBar_spb_mirror_mode=10;
        public static final int SmoothProgressBar_spb_progressiveStart_activated=12;
        public static final int SmoothProgressBar_spb_progressiveStart_speed=6;
        public static final int SmoothProgressBar_spb_progressiveStop_speed=7;
        public static final int SmoothProgressBar_spb_reversed=9;
        public static final int SmoothProgressBar_spb_sections_count=4;
        public static final int SmoothProgressBar_spb_speed=5;
        public static final int SmoothProgressBar_spb_stroke_separator_length=3;
        public static final int SmoothProgressBar_spb_stroke_width=2;
    }
}
