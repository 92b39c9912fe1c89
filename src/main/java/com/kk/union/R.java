package com.kk.union;

// Resource identifier constants: styleable attribute indexes and arrays, style ids and string ids.
public final class R {
    public static final class string {
        public static final int about_bottom_detail2_text = 0x7f090002;
        public static final int about_bottom_detail_text = 0x7f090003;
        public static final int about_check_update = 0x7f090004;
        public static final int about_user_protocol = 0x7f090005;
        public static final int about_without_network = 0x7f090006;
        public static final int a = 0x7f090000;
        public static final int abbr = 0x7f090001;
        public static final int ad = 0x7f090007;
        public static final int add_book = 0x7f090008;
        public static final int add_book_failed = 0x7f090009;
        public static final int add_book_success = 0x7f09000a;
        public static final int adj = 0x7f09000b;
        public static final int adv = 0x7f09000c;
        public static final int app_name = 0x7f09000d;
        public static final int art = 0x7f09000e;
        public static final int aux = 0x7f09000f;
        public static final int book_exist = 0x7f090010;
        public static final int c = 0x7f090011;
        public static final int cancel = 0x7f090012;
        public static final int choose_book = 0x7f090013;
        public static final int choose_booko_yuwen_unselected = 0x7f090014;
        public static final int choose_english_subject_tips = 0x7f090015;
        public static final int choose_grade = 0x7f090016;
        public static final int choose_project_tips = 0x7f090017;
        public static final int choose_study_stage = 0x7f090018;
        public static final int choose_study_stage_high = 0x7f090019;
        public static final int choose_study_stage_junior = 0x7f09001a;
        public static final int choose_study_stage_primary = 0x7f09001b;
        public static final int choose_subject = 0x7f09001c;
        public static final int choose_yuwen_subject_tips = 0x7f09001d;
        public static final int clear_video_record_hint = 0x7f09001e;
        public static final int conj = 0x7f09001f;
        public static final int delete = 0x7f090020;
        public static final int det = 0x7f090021;
        public static final int dict_already_copy_shear_board = 0x7f090022;
        public static final int dict_already_copy_shear_board_rare = 0x7f090023;
        public static final int dict_bihaushu_popupwindow_title_text_bushou_selete = 0x7f090024;
        public static final int dict_bihua = 0x7f090025;
        public static final int dict_bihuashu_cha = 0x7f090026;
        public static final int dict_bihuashu_unit = 0x7f090027;
        public static final int dict_bihuashutype_1 = 0x7f090028;
        public static final int dict_bihuashutype_2 = 0x7f090029;
        public static final int dict_bihuashutype_3 = 0x7f09002a;
        public static final int dict_bihuashutype_4 = 0x7f09002b;
        public static final int dict_bishun_detail_text = 0x7f09002c;
        public static final int dict_bishun_download_finish = 0x7f09002d;
        public static final int dict_bishun_upgrade_finish = 0x7f09002e;
        public static final int dict_bushou_bu = 0x7f09002f;
        public static final int dict_bushou_cha = 0x7f090030;
        public static final int dict_bushou_result = 0x7f090031;
        public static final int dict_chengyu_detail = 0x7f090032;
        public static final int dict_ciku_detail_text = 0x7f090033;
        public static final int dict_ciku_download_finish = 0x7f090034;
        public static final int dict_ciku_full_detail_text = 0x7f090035;
        public static final int dict_ciku_full_download_finish = 0x7f090036;
        public static final int dict_ciku_full_upgrade_finish = 0x7f090037;
        public static final int dict_ciku_upgrade_finish = 0x7f090038;
        public static final int dict_ciyu_detail = 0x7f090039;
        public static final int dict_ciyu_detail_text = 0x7f09003a;
        public static final int dict_ciyu_online_fontsize_changed_network_disabled = 0x7f09003b;
        public static final int dict_ciyu_online_result_count_text = 0x7f09003c;
        public static final int dict_ciyu_online_result_type_all_button_text = 0x7f09003d;
        public static final int dict_ciyu_online_result_type_end_button_text = 0x7f09003e;
        public static final int dict_ciyu_online_result_type_middle_button_text = 0x7f09003f;
        public static final int dict_ciyu_online_result_type_start_button_text = 0x7f090040;
        public static final int dict_create_file_failed = 0x7f090041;
        public static final int dict_delete_cidian_prompt = 0x7f090042;
        public static final int dict_delete_ciku_full_prompt = 0x7f090043;
        public static final int dict_delete_guhanyu_prompt = 0x7f090044;
        public static final int dict_delete_kangxi_prompt = 0x7f090045;
        public static final int dict_delete_movie_prompt = 0x7f090046;
        public static final int dict_delete_search_history_all_click = 0x7f090047;
        public static final int dict_delete_search_history_item_longclick = 0x7f090048;
        public static final int dict_delete_shuowen_prompt = 0x7f090049;
        public static final int dict_delete_voice_prompt = 0x7f09004a;
        public static final int dict_delete_xiangjie_prompt = 0x7f09004b;
        public static final int dict_delete_zhujie_wys_prompt = 0x7f09004c;
        public static final int dict_detail_bihua = 0x7f09004d;
        public static final int dict_detail_bishun_name = 0x7f09004e;
        public static final int dict_detail_bushou = 0x7f09004f;
        public static final int dict_detail_buwai = 0x7f090050;
        public static final int dict_detail_chengyu = 0x7f090051;
        public static final int dict_detail_cidian = 0x7f090052;
        public static final int dict_detail_ciku_full = 0x7f090053;
        public static final int dict_detail_ciku_name = 0x7f090054;
        public static final int dict_detail_ciyu = 0x7f090055;
        public static final int dict_detail_ciyu_online = 0x7f090056;
        public static final int dict_detail_fanyici = 0x7f090057;
        public static final int dict_detail_guhanyu = 0x7f090058;
        public static final int dict_detail_jiegou = 0x7f090059;
        public static final int dict_detail_kangxi = 0x7f09005a;
        public static final int dict_detail_page = 0x7f09005b;
        public static final int dict_detail_pinyin = 0x7f09005c;
        public static final int dict_detail_shiyi = 0x7f09005d;
        public static final int dict_detail_shuowen = 0x7f09005e;
        public static final int dict_detail_suggest = 0x7f09005f;
        public static final int dict_detail_tongyici = 0x7f090060;
        public static final int dict_detail_voice_name = 0x7f090061;
        public static final int dict_detail_wys = 0x7f090062;
        public static final int dict_detail_xiangjie = 0x7f090063;
        public static final int dict_detail_zhujie = 0x7f090064;
        public static final int dict_detail_zhujie_wys = 0x7f090065;
        public static final int dict_download_guhanyu_prompt = 0x7f090066;
        public static final int dict_download_xiangjie_prompt = 0x7f090067;
        public static final int dict_duyin_detail_text = 0x7f090068;
        public static final int dict_footer_button_download_text = 0x7f090069;
        public static final int dict_footer_button_search_text = 0x7f09006a;
        public static final int dict_footer_button_update_text = 0x7f09006b;
        public static final int dict_footer_cizu_detail_baidusearch_text = 0x7f09006c;
        public static final int dict_footer_cizu_full_operation_download_text = 0x7f09006d;
        public static final int dict_footer_cizu_full_operation_text_downloading = 0x7f09006e;
        public static final int dict_footer_cizu_full_operation_update_text = 0x7f09006f;
        public static final int dict_footer_cizu_operation_download_text = 0x7f090070;
        public static final int dict_footer_cizu_operation_text_downloading = 0x7f090071;
        public static final int dict_footer_cizu_operation_update_text = 0x7f090072;
        public static final int dict_guhanyu_detail_text = 0x7f090073;
        public static final int dict_guhanyu_download_finish = 0x7f090074;
        public static final int dict_guhanyu_function_package_download_prompt = 0x7f090075;
        public static final int dict_guhanyu_upgrade_finish = 0x7f090076;
        public static final int dict_jiegou_all_rounded = 0x7f090077;
        public static final int dict_jiegou_grade = 0x7f090078;
        public static final int dict_jiegou_half_rounded = 0x7f090079;
        public static final int dict_jiegou_left_and_right = 0x7f09007a;
        public static final int dict_jiegou_left_right = 0x7f09007b;
        public static final int dict_jiegou_nest = 0x7f09007c;
        public static final int dict_jiegou_single = 0x7f09007d;
        public static final int dict_jiegou_up_down = 0x7f09007e;
        public static final int dict_jiegou_up_middle_down = 0x7f09007f;
        public static final int dict_kangxi_detail_text = 0x7f090080;
        public static final int dict_kangxi_download_finish = 0x7f090081;
        public static final int dict_kangxi_function_package_download_prompt = 0x7f090082;
        public static final int dict_kangxi_upgrade_finish = 0x7f090083;
        public static final int dict_list_pager_prompt_text = 0x7f090084;
        public static final int dict_loading_text = 0x7f090085;
        public static final int dict_lookup_with_bihuashu = 0x7f090086;
        public static final int dict_lookup_with_bushou = 0x7f090087;
        public static final int dict_lookup_with_chengyu_detail_online = 0x7f090088;
        public static final int dict_lookup_with_ciyu = 0x7f090089;
        public static final int dict_lookup_with_ciyu_detail_online = 0x7f09008a;
        public static final int dict_mobiledata_download_ciku_full_package = 0x7f09008b;
        public static final int dict_mobiledata_download_ciku_full_package_continue = 0x7f09008c;
        public static final int dict_mobiledata_download_ciku_package = 0x7f09008d;
        public static final int dict_mobiledata_download_ciku_package_continue = 0x7f09008e;
        public static final int dict_mobiledata_download_guhanyu_package = 0x7f09008f;
        public static final int dict_mobiledata_download_guhanyu_package_continue = 0x7f090090;
        public static final int dict_mobiledata_download_kangxi_package = 0x7f090091;
        public static final int dict_mobiledata_download_kangxi_package_continue = 0x7f090092;
        public static final int dict_mobiledata_download_movie = 0x7f090093;
        public static final int dict_mobiledata_download_movie_package_continue = 0x7f090094;
        public static final int dict_mobiledata_download_shuowen_package = 0x7f090095;
        public static final int dict_mobiledata_download_shuowen_package_continue = 0x7f090096;
        public static final int dict_mobiledata_download_voice_package = 0x7f090097;
        public static final int dict_mobiledata_download_voice_package_continue = 0x7f090098;
        public static final int dict_mobiledata_download_xiangjie_package = 0x7f090099;
        public static final int dict_mobiledata_download_xiangjie_package_continue = 0x7f09009a;
        public static final int dict_mobiledata_download_zhujie_wys_package = 0x7f09009b;
        public static final int dict_mobiledata_download_zhujie_wys_package_continue = 0x7f09009c;
        public static final int dict_mobiledata_upgrade_ciku_full_package = 0x7f09009d;
        public static final int dict_mobiledata_upgrade_ciku_package = 0x7f09009e;
        public static final int dict_mobiledata_upgrade_guhanyu_package = 0x7f09009f;
        public static final int dict_mobiledata_upgrade_kangxi_package = 0x7f0900a0;
        public static final int dict_mobiledata_upgrade_movie_package = 0x7f0900a1;
        public static final int dict_mobiledata_upgrade_shuowen_package = 0x7f0900a2;
        public static final int dict_mobiledata_upgrade_voice_package = 0x7f0900a3;
        public static final int dict_mobiledata_upgrade_xiangjie_package = 0x7f0900a4;
        public static final int dict_mobiledata_upgrade_zhujie_wys_package = 0x7f0900a5;
        public static final int dict_moment_save_success = 0x7f0900a6;
        public static final int dict_more_chengyu_button_text = 0x7f0900a7;
        public static final int dict_more_ciyu_button_text = 0x7f0900a8;
        public static final int dict_network_disabled = 0x7f0900a9;
        public static final int dict_network_disabled_1 = 0x7f0900aa;
        public static final int dict_news_detail_save_image = 0x7f0900ab;
        public static final int dict_offline_package_download_group = 0x7f0900ac;
        public static final int dict_offline_package_download_size = 0x7f0900ad;
        public static final int dict_package_download = 0x7f0900ae;
        public static final int dict_package_download_start = 0x7f0900af;
        public static final int dict_package_downloading = 0x7f0900b0;
        public static final int dict_package_downloading_before_dialog = 0x7f0900b1;
        public static final int dict_package_downloading_search_page = 0x7f0900b2;
        public static final int dict_package_downloading_voice = 0x7f0900b3;
        public static final int dict_pinyin_cha = 0x7f0900b4;
        public static final int dict_relevance_cizu = 0x7f0900b5;
        public static final int dict_replay = 0x7f0900b6;
        public static final int dict_search = 0x7f0900b7;
        public static final int dict_search_cizu_prompt_content = 0x7f0900b8;
        public static final int dict_search_cizu_prompt_name = 0x7f0900b9;
        public static final int dict_search_hanzi_count = 0x7f0900ba;
        public static final int dict_search_hanzi_item = 0x7f0900bb;
        public static final int dict_search_hanzi_prompt_name = 0x7f0900bc;
        public static final int dict_search_hint_text = 0x7f0900bd;
        public static final int dict_search_hint_text_2 = 0x7f0900be;
        public static final int dict_search_history = 0x7f0900bf;
        public static final int dict_search_input_max_prompt_text = 0x7f0900c0;
        public static final int dict_search_pinyin_item = 0x7f0900c1;
        public static final int dict_search_pinyin_not_exist = 0x7f0900c2;
        public static final int dict_search_result = 0x7f0900c3;
        public static final int dict_search_result_prompt = 0x7f0900c4;
        public static final int dict_search_without_result = 0x7f0900c5;
        public static final int dict_shuowen_detail_text = 0x7f0900c6;
        public static final int dict_shuowen_download_finish = 0x7f0900c7;
        public static final int dict_shuowen_function_package_download_prompt = 0x7f0900c8;
        public static final int dict_shuowen_upgrade_finish = 0x7f0900c9;
        public static final int dict_text_big_word_indicator = 0x7f0900ca;
        public static final int dict_upgrade_guhanyu_prompt = 0x7f0900cb;
        public static final int dict_upgrade_kangxi_prompt = 0x7f0900cc;
        public static final int dict_upgrade_shuowen_prompt = 0x7f0900cd;
        public static final int dict_upgrade_xiangjie_prompt = 0x7f0900ce;
        public static final int dict_voice_download_finish = 0x7f0900cf;
        public static final int dict_voice_upgrade_finish = 0x7f0900d0;
        public static final int dict_want_to_upgrade = 0x7f0900d1;
        public static final int dict_wifi_download_voice = 0x7f0900d2;
        public static final int dict_wifi_upgrade_voice = 0x7f0900d3;
        public static final int dict_without_content = 0x7f0900d4;
        public static final int dict_word_search_result_count_text = 0x7f0900d5;
        public static final int dict_xiangjie_detail_text = 0x7f0900d6;
    }

    public static final class style {
        public static final int AnimSlideUpDlgStyle = 0x7f0a0000;
        public static final int AppTheme = 0x7f0a0001;
        public static final int DialogSlideUpAnim = 0x7f0a0002;
        public static final int DialogStyle = 0x7f0a0003;
        public static final int Dialog_Float_Fullscreen = 0x7f0a0004;
        public static final int Dialog_Fullscreen = 0x7f0a0005;
        public static final int Dialog_SkinLoading = 0x7f0a0006;
        public static final int Dialog_Title_Style = 0x7f0a0007;
        public static final int Dialog_Top = 0x7f0a0008;
        public static final int Dialog_With_Title = 0x7f0a0009;
        public static final int DividerHStyle = 0x7f0a000a;
        public static final int DividerStyle = 0x7f0a000b;
        public static final int FullBleedTheme = 0x7f0a000c;
        public static final int SplashTheme = 0x7f0a000d;
        public static final int Text12Style = 0x7f0a000e;
        public static final int Text13Style = 0x7f0a000f;
        public static final int Text14Style = 0x7f0a0010;
        public static final int Text15Style = 0x7f0a0011;
        public static final int Text16Style = 0x7f0a0012;
        public static final int Text17Style = 0x7f0a0013;
        public static final int TextStyle = 0x7f0a0014;
        public static final int TextStyle3 = 0x7f0a0015;
        public static final int TextStyle4 = 0x7f0a0016;
        public static final int ThemeFlot = 0x7f0a0018;
        public static final int Theme_darkStatus = 0x7f0a0017;
        public static final int Transparent = 0x7f0a0019;
        public static final int Transparent50 = 0x7f0a001a;
        public static final int YuwenDictationAnim = 0x7f0a001b;
        public static final int YykVideoSubBarDividerStyle = 0x7f0a001c;
        public static final int YykVideoSubBarTextStyle = 0x7f0a001d;
        public static final int ali_feedback_common_title_left_btn_shadow = 0x7f0a001e;
        public static final int ali_feedback_common_title_style = 0x7f0a001f;
        public static final int ali_feedback_common_title_text_shadow = 0x7f0a0020;
        public static final int ali_feedback_commont_title_right_btn_shadow = 0x7f0a0021;
        public static final int ali_feedback_contentoverlay = 0x7f0a0022;
        public static final int cmmon_dialog_style = 0x7f0a0023;
        public static final int dialog = 0x7f0a0024;
        public static final int dialog_transparent = 0x7f0a0025;
        public static final int picture_title_bar_back_btn_style = 0x7f0a0026;
        public static final int style_viewpager_indicator = 0x7f0a0027;
        public static final int title_bar_back_btn_style = 0x7f0a0028;
        public static final int title_bar_title_style = 0x7f0a0029;
        public static final int union_title_bar_style = 0x7f0a002a;
        public static final int yuwen_dictation_anim = 0x7f0a002b;
        public static final int yuwen_style_viewpager_indicator = 0x7f0a002c;
    }

    public static final class styleable {
        public static final int[] CardContainer = {
            0x010100af, 0x7f010000
        };
        public static final int CardContainer_android_gravity = 0;
        public static final int CardContainer_orientation = 1;
        public static final int[] CircleImageView = {
            0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008
        };
        public static final int CircleImageView_bottomCircleOnColor = 0;
        public static final int CircleImageView_bottomCircleOffColor = 1;
        public static final int CircleImageView_bottomCircleIndent = 2;
        public static final int CircleImageView_middleCircleOnColor = 3;
        public static final int CircleImageView_middleCircleOffColor = 4;
        public static final int CircleImageView_middleCircleIndent = 5;
        public static final int CircleImageView_border_width = 6;
        public static final int CircleImageView_border_color = 7;
        public static final int[] CircleProgressView = {
            0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
            0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
        };
        public static final int CircleProgressView_defaultCenterImageResource = 0;
        public static final int CircleProgressView_clickedCenterImageResource = 1;
        public static final int CircleProgressView_bottomCycleWidth = 2;
        public static final int CircleProgressView_bottomCycleRadius = 3;
        public static final int CircleProgressView_progressCycleWidth = 4;
        public static final int CircleProgressView_bottomCycleColor = 5;
        public static final int CircleProgressView_progressCycleColor = 6;
        public static final int CircleProgressView_progress = 7;
        public static final int[] CircleSeekBar = {
            0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014
        };
        public static final int CircleSeekBar_radius = 0;
        public static final int CircleSeekBar_strokeWidth = 1;
        public static final int CircleSeekBar_circleColor = 2;
        public static final int CircleSeekBar_ringColor = 3;
        public static final int[] HorizontalListView = {
            0x010100e0, 0x01010129, 0x010103a5, 0x7f010015
        };
        public static final int HorizontalListView_android_fadingEdgeLength = 0;
        public static final int HorizontalListView_android_divider = 1;
        public static final int HorizontalListView_android_requiresFadingEdge = 2;
        public static final int HorizontalListView_dividerWidth = 3;
        public static final int[] LinearProgressBar = {
            0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019
        };
        public static final int LinearProgressBar_stroke = 0;
        public static final int LinearProgressBar_paintColor = 1;
        public static final int LinearProgressBar_paintBg = 2;
        public static final int LinearProgressBar_paintColorPaused = 3;
        public static final int[] LoadingView = {
            0x7f01001a, 0x7f01001b, 0x7f01001c
        };
        public static final int LoadingView_top = 0;
        public static final int LoadingView_bottom = 1;
        public static final int LoadingView_text = 2;
        public static final int[] MaxHeightScrollView = {
            0x7f01001d
        };
        public static final int MaxHeightScrollView_maxHeight = 0;
        public static final int[] RecyclerView = {
            0x010100c4, 0x7f01001e, 0x7f01001f, 0x7f010020, 0x7f010021
        };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int[] SlidingMenu = {
            0x7f010022, 0x7f010023, 0x7f010024, 0x7f010025, 0x7f010026,
            0x7f010027, 0x7f010028, 0x7f010029, 0x7f01002a, 0x7f01002b,
            0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f
        };
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int[] TagFlowLayout = {
            0x7f010030, 0x7f010031, 0x7f010032
        };
        public static final int TagFlowLayout_auto_select_effect = 0;
        public static final int TagFlowLayout_max_select = 1;
        public static final int TagFlowLayout_gravity = 2;
        public static final int[] TextViewBottomLine = {
            0x7f010033, 0x7f010034, 0x7f010035
        };
        public static final int TextViewBottomLine_bottomLineText = 0;
        public static final int TextViewBottomLine_bottomLineTextSize = 1;
        public static final int TextViewBottomLine_bottomLinePadding = 2;
        public static final int[] TianziView = {
            0x7f010036, 0x7f010037, 0x7f010038,
            0x7f010039
        };
        public static final int TianziView_textColor = 0;
        public static final int TianziView_textSize = 1;
        public static final int TianziView_backgroundLength = 2;
        public static final int TianziView_isBackgroundPressed = 3;
        public static final int[] ViewPagerIndicator = {
            0x7f01003a, 0x7f01003b, 0x7f01003c,
            0x7f01003d, 0x7f01003e, 0x7f01003f,
            0x7f010040, 0x7f010041, 0x7f010042,
            0x7f010043
        };
        public static final int ViewPagerIndicator_indicatorColor = 0;
        public static final int ViewPagerIndicator_underlineColor = 1;
        public static final int ViewPagerIndicator_dividerColor = 2;
        public static final int ViewPagerIndicator_indicatorHeight = 3;
        public static final int ViewPagerIndicator_underlineHeight = 4;
        public static final int ViewPagerIndicator_dividerPadding = 5;
        public static final int ViewPagerIndicator_tabPaddingLeftRight = 6;
        public static final int ViewPagerIndicator_scrollOffset = 7;
        public static final int ViewPagerIndicator_tabBackground = 8;
        public static final int ViewPagerIndicator_tabCount = 9;
    }
}
