/*
 * Defines a flat set of string labels as public static final String fields on one class, with no
 * methods and no runtime state. Most values are the field name rewritten in lower case with an
 * underscore before each capital, and no two fields share a value. Because every field is a
 * compile-time constant, Java copies the literal into any class that reads it, so changing a value
 * takes effect only in classes recompiled afterwards. Related labels mostly sit together, but some
 * groups are split and should be searched for by value prefix.
 */
package com.kk.union.log;

/**
 * Has only the implicit public no-argument constructor, and an instance carries nothing the static
 * fields do not, so callers read the fields statically.
 */
public class EventKeys {

    /**
     * Base of a family whose next ten values all begin with error_report_db1_key. The
     * errorReportDb value below is itself a prefix of this one, so telling the two families apart
     * needs the whole value, not a prefix test on error_report_db.
     */
    public static final String errorReportDb1 = "error_report_db1";
    /**
     * The bare key of the family; the suffixed keys after it add one more underscore segment, such
     * as _ciku, to this value.
     */
    public static final String errorReportDb1Key = "error_report_db1_key";
    /**
     * The name-to-value rule traced here: errorReportDb1KeyCiku splits at each capital into error,
     * report, db1, key, ciku, giving error_report_db1_key_ciku; the digit stays joined to the
     * letters before it.
     */
    public static final String errorReportDb1KeyCiku = "error_report_db1_key_ciku";
    public static final String errorReportDb1KeyCikuFull = "error_report_db1_key_ciku_full";
    public static final String errorReportDb1KeyDatum = "error_report_db1_key_datum";
    public static final String errorReportDb1KeyDict = "error_report_db1_key_dict";
    public static final String errorReportDb1KeyFangyan = "error_report_db1_key_fangyan";
    public static final String errorReportDb1KeyGuhanyu = "error_report_db1_key_guhanyu";
    public static final String errorReportDb1KeyKangxi = "error_report_db1_key_kangxi";
    public static final String errorReportDb1KeyMovie = "error_report_db1_key_movie";
    public static final String errorReportDb1KeyShuowen = "error_report_db1_key_shuowen";

    /**
     * Second family with no digit: base error_report_db plus five keys that append _key_ and a
     * variant word.
     */
    public static final String errorReportDb = "error_report_db";
    public static final String errorReportDbKeyMaterial = "error_report_db_key_material";
    public static final String errorReportDbKeySongben = "error_report_db_key_songben";
    public static final String errorReportDbKeyVoice = "error_report_db_key_voice";
    public static final String errorReportDbKeyXiangjie = "error_report_db_key_xiangjie";
    public static final String errorReportDbKeyZyzx = "error_report_db_key_zyzx";

    /**
     * These three begin error_db_key with no report segment, so they match neither family above
     * under a prefix test.
     */
    public static final String errorDbKeyDict = "error_db_key_dict";
    public static final String errorDbKeyBook = "error_db_key_book";
    public static final String errorDbKeyZero = "error_db_key_zero";

    /**
     * One base plus one Key value; the same two-field pattern repeats for service, activity,
     * network and machine labels further down.
     */
    public static final String errorReportDownload = "error_report_download";
    public static final String errorReportDownloadKey = "error_report_download_key";

    /**
     * Two keys extend error_report_provider_key, but errorProviderKeyDownload drops the report
     * segment, so its value does not start with this base.
     */
    public static final String errorReportProvider = "error_report_provider";
    public static final String errorReportProviderKey = "error_report_provider_key";
    public static final String errorReportProviderKeySetting = "error_report_provider_key_setting";
    public static final String errorProviderKeyDownload = "error_provider_key_download";

    /**
     * Trailing digit kept without an underscore: packageSignature4 becomes package_signature4.
     */
    public static final String packageSignature4 = "package_signature4";

    /**
     * Only open and cancel of the pass-through group are here; its arrive and time labels sit
     * further down beside xiaomiPushPassThroughArrive.
     */
    public static final String xiaomiPushPassThroughOpen = "xiaomi_push_pass_through_open";//小米push透传打开事件
    public static final String xiaomiPushPassThroughCannel = "xiaomi_push_pass_through_cannel";//小米push透传取消事件

    public static final String pushTimeKey = "push_time_key";

    /**
     * The splash labels split by prefix: splash_resume and splash_update_database, one splash_key_
     * label, then six values sharing splash_value_; code matching an outcome should compare
     * against those six exact strings.
     */
    public static final String splashResume = "splash_resume";
    public static final String splashUpdateDatabase = "splash_update_database";//闪屏更新数据库
    public static final String splashKeyResult = "splash_key_result";
    public static final String splashValueSucc = "splash_value_succ";//成功
    public static final String splashValueWithoutSdcard = "splash_value_without_sdcard";//没有sd卡
    public static final String splashValueSdcardFull = "splash_value_sdcard_full";//SD卡满
    public static final String splashValueUpdateDeleteError = "splash_value_update_delete_error";//删除错误
    public static final String splashValueUpdateException = "splash_value_update_exception";//更新中异常
    public static final String splashValueUpdateCrcError = "splash_value_update_crc_error";//校验错误

    /**
     * Main-screen labels end either in _resume or in _click; new labels in this class mostly
     * follow one of those two endings.
     */
    public static final String mainResume = "main_resume";
    public static final String mainYingyuResume = "main_yingyu_resume";
    public static final String mainYuwenResume = "main_yuwen_resume";
    public static final String mainSampleBookClick = "main_sample_book_click";
    public static final String mainAddBookClick = "main_add_book_click";//添加教材
    public static final String mainEnCnToolClick = "main_en_cn_tool_click";//中英互译
    public static final String mainDictToolClick = "main_dict_tool_click";//字典
    public static final String mainPoemToolClick = "main_poem_tool_click";//古诗文
    /**
     * Mirrored pairs: the yingyu and yuwen values differ only in that one segment, so the pair
     * must be changed together to stay parallel.
     */
    public static final String mainYingyuAllBookResume = "main_yingyu_all_book_resume";
    public static final String mainYuwenAllBookResume = "main_yuwen_all_book_resume";
    public static final String mainBookTypeYuwenClick = "main_book_type_yuwen_click";
    public static final String mainBookTypeYingyuClick = "main_book_type_yingyu_click";
    public static final String mainYingyuWordClick = "main_yingyu_word_click";
    public static final String mainYingyuVideoClick = "main_yingyu_video_click";

    /**
     * Service labels follow the base-plus-Key pattern.
     */
    public static final String errorReportService = "error_report_service";
    public static final String errorReportServiceKey = "error_report_service_key";

    public static final String errorReportActivity = "error_report_activity";
    public static final String errorReportActivityKey = "error_report_activity_key";
    /**
     * Extends the activity key value with _null, giving error_report_activity_key_null.
     */
    public static final String errorReportActivityKeyNull = "error_report_activity_key_null";

    /**
     * Unlike the database families, the six variants below put their word straight after the base
     * with no _key segment, as in error_report_other_typeface.
     */
    public static final String errorReportOther = "error_report_other";
    public static final String errorReportOtherTypeface = "error_report_other_typeface";
    public static final String errorReportOtherUtils = "error_report_other_utils";
    public static final String errorReportOtherView = "error_report_other_view";
    public static final String errorReportOtherPush = "error_report_other_push";
    public static final String errorReportOtherUser = "error_report_other_user";
    public static final String errorReportOtherPlay = "error_report_other_play";

    public static final String createShortcut = "create_shortcut";

    /**
     * The digit 3 is only on the base: the key is database_corruption_key, so appending _key to
     * the base gives database_corruption3_key, which matches nothing here.
     */
    public static final String databaseCorruption3 = "database_corruption3";
    public static final String databaseCorruptionKey = "database_corruption_key";

    /**
     * Distinct from settingResume further down; the values differ by the leading system_ segment.
     */
    public static final String systemSettingResume = "system_setting_resume";
    /**
     * Four counters in one pattern: a channel word, then push_notification_, then time or open.
     */
    public static final String umengPushNotificationTime = "umeng_push_notification_time";//友盟通知栏推送到达的个数
    public static final String umengPushNotificationOpen = "umeng_push_notification_open";//友盟通知栏推送打开的个数
    public static final String xiaomiPushNotificationTime = "xiaomi_push_notification_time";//小米通知栏推送到达的个数
    public static final String xiaomiPushNotificationOpen = "xiaomi_push_notification_open";//小米通知栏推送打开的个数

    /**
     * The custom-push group has four endings: arrive, time, open and cancel.
     */
    public static final String umengPushCustomArrive = "umeng_push_custom_arrive";//友盟自定义推送到达的事件
    public static final String umengPushCustomTime = "umeng_push_custom_time";
    public static final String umengPushCustomOpen = "umeng_push_custom_open";//友盟自定义推送打开的事件
    public static final String umengPushCustomCancel = "umeng_push_custom_cancel";

    /**
     * Completes the pass-through group started by xiaomiPushPassThroughOpen and
     * xiaomiPushPassThroughCannel above.
     */
    public static final String xiaomiPushPassThroughArrive = "xiaomi_push_pass_through_arrive"; //小米透传消息到达事件
    public static final String xiaomiPushPassThroughTime = "xiaomi_push_pass_through_time"; //小米透传消息到达个数

    /**
     * Standalone label; packageChannel and packageChannelKey sit apart from it further down.
     */
    public static final String packageInfo = "package_info";

    /**
     * The failure and cancel labels of the share_qqzone group sit here, while shareQqzone and
     * shareQqzoneSuccess sit below next to the shareQq group, so all four are found only by
     * searching the prefix.
     */
    public static final String shareQqzoneFaild = "share_qqzone_faild";//QQ空间分享失败
    public static final String shareQqzoneCancel = "share_qqzone_cancel";


    /**
     * Each share target below has four values: the base, then the base plus _success, _faild or
     * _cancel; the failure ending is spelled faild in every value, so string comparisons must use
     * that exact spelling.
     */
    public static final String shareWxzone = "share_wxzone";
    public static final String shareWxzoneSuccess = "share_wxzone_success";
    public static final String shareWxzoneFaild = "share_wxzone_faild";
    public static final String shareWxzoneCancel = "share_wxzone_cancel";

    public static final String shareWxfriend = "share_wxfriend";
    public static final String shareWxfriendSuccess = "share_wxfriend_success";
    public static final String shareWxfriendFaild = "share_wxfriend_faild";
    public static final String shareWxfriendCancel = "share_wxfriend_cancel";

    public static final String shareSinaweibo = "share_sinaweibo";
    public static final String shareSinaweiboSuccess = "share_sinaweibo_success";
    public static final String shareSinaweiboFaild = "share_sinaweibo_faild";
    public static final String shareSinaweiboCancel = "share_sinaweibo_cancel";

    public static final String userProtocolResume = "user_protocol_resume";

    /**
     * Only capitals split words: mediaplayer has no capital P, so the value begins mediaplayer_
     * rather than media_player_.
     */
    public static final String mediaplayerFinalizeTimeoutException = "mediaplayer_finalize_timeout_exception";

    /**
     * Different from the plain activityResume value further down; its value starts with true_.
     */
    public static final String trueActivityResume = "true_activity_resume";

    /**
     * Dictionary screen labels; the result screens insert _result before the closing _resume, as
     * in dict_pinyin_result_resume.
     */
    public static final String dictPinyinResume = "dict_pinyin_resume";
    public static final String dictPinyinResultResume = "dict_pinyin_result_resume";
    public static final String dictBushouResume = "dict_bushou_resume";
    public static final String dictBushouResultResume = "dict_bushou_result_resume";
    public static final String dictSearchPinyinResume = "dict_search_pinyin_resume";
    public static final String dictSearchPinyinResultResume = "dict_search_pinyin_result_resume";
    public static final String dictSearchHanziResultResume = "dict_search_hanzi_result_resume";
    public static final String dictSearchHanziListResume = "dict_search_hanzi_list_resume";
    public static final String dictHanziDetailResume = "dict_hanzi_detail_resume";

    /**
     * The picture labels mirror between yingyu and yuwen, while listen practise, book poem and
     * article exist only for yuwen.
     */
    public static final String mainYingyuPictureClick = "main_yingyu_picture_click";
    public static final String mainYuwenPictureClick = "main_yuwen_picture_click";
    public static final String mainYuwenListenPractiseClick = "main_yuwen_listen_practise_click";
    public static final String mainYuwenBookPoemClick = "main_yuwen_book_poem_click";
    public static final String mainYuwenArticleClick = "main_yuwen_article_click";

    /**
     * The improve groups are not mirrored: yingyu has video, picture and recommend, yuwen has
     * picture, article and recommend.
     */
    public static final String mainImproveYingyuResume = "main_improve_yingyu_resume";
    public static final String mainImproveYingyuVideoClick = "main_improve_yingyu_video_click";
    public static final String mainImproveYingyuPictureClick = "main_improve_yingyu_picture_click";
    public static final String mainImproveYingyuRecommendClick = "main_improve_yingyu_recommend_click";
    public static final String mainImproveYuwenResume = "main_improve_yuwen_resume";
    public static final String mainImproveYuwenPictureClick = "main_improve_yuwen_picture_click";
    public static final String mainImproveYuwenArticleClick = "main_improve_yuwen_article_click";
    public static final String mainImproveYuwenRecommendClick = "main_improve_yuwen_recommend_click";

    public static final String settingResume = "setting_resume";
    /**
     * Mobile-data on and off are separate labels rather than one label carrying a value, so each
     * state has its own string.
     */
    public static final String settingAllowMobileDataOn = "setting_allow_mobile_data_on";
    public static final String settingAllowMobileDataOff = "setting_allow_mobile_data_off";
    public static final String settingFeedbackClick = "setting_feedback_click";
    public static final String settingAboutClick = "setting_about_click";

    public static final String aboutResume = "about_resume";
    public static final String downloadPageResume = "download_page_resume";
    /**
     * This group holds both the QQ friend labels and the first two share_qqzone labels; the other
     * two share_qqzone labels sit near the top of the share section.
     */
    public static final String shareQq = "share_qq";//QQ好友分享事件
    public static final String shareQqSuccess = "share_qq_success";
    public static final String shareQqFaild = "share_qq_faild";
    public static final String shareQqCancel = "share_qq_cancel";
    public static final String shareQqzone = "share_qqzone";//QQ空间分享事件
    public static final String shareQqzoneSuccess = "share_qqzone_success";
    public static final String packageChannel = "package_channel";
    public static final String dictSearchContentItemClick = "dict_search_content_item_click";//点击搜索出来的汉字或者词汇
    public static final String dictSearchHistoryClearClick = "dict_search_history_clear_click";//清空搜索历史
    public static final String dictSearchCiyuListClick = "dict_search_ciyu_list_click";//点击搜索的汉字词汇列表中的词
    public static final String dictCizuDetailResume = "dict_cizu_detail_resume";//词组详情界面

    public static final String useMedia = "use_media";

    /**
     * All values below start with yyk_, then catalog, page or book_word, then the control and a
     * final _resume or _click.
     */
    public static final String yykUnitCatalogResume = "yyk_unit_catalog_resume";
    public static final String yykCatalogDownloadClick = "yyk_catalog_download_click";
    public static final String yykCatalogBookwordClick = "yyk_catalog_bookword_click";
    public static final String yykPageResume = "yyk_page_resume";
    public static final String yykPageSearchClick = "yyk_page_search_click";
    public static final String yykPageBookwordClick = "yyk_page_bookword_click";
    public static final String yykPageSettingClick = "yyk_page_setting_click";
    public static final String yykPageAbRepeatClick = "yyk_page_ab_repeat_click";
    public static final String yykPageSingleClick = "yyk_page_single_click";
    public static final String yykPageLianduClick = "yyk_page_liandu_click";
    public static final String yykPageFanyiClick = "yyk_page_fanyi_click";
    public static final String yykPagePlayClick = "yyk_page_play_click";
    public static final String yykPagePauseClick = "yyk_page_pause_click";
    public static final String yykPageAnchorClick = "yyk_page_anchor_click";
    public static final String yykBookWordResume = "yyk_book_word_resume";
    public static final String yykBookWordDetailClick = "yyk_book_word_detail_click";
    public static final String yykBookWordVocieClick = "yyk_book_word_vocie_click";
    public static final String yykBookWordPlayClick = "yyk_book_word_play_click";
    public static final String yykBookWordPauseClick = "yyk_book_word_pause_click";
    public static final String yykBookWordLianduClick = "yyk_book_word_liandu_click";
    public static final String yykBookWordSettingClick = "yyk_book_word_setting_click";

    /**
     * Download and upgrade labels come in pairs for xiangjie, guhanyu and zuci, each differing
     * only in the download or upgrade segment.
     */
    public static final String dictDetailVoiceClick = "dict_detail_voice_click";
    public static final String dictDetailMovieClick = "dict_detail_movie_click";
    public static final String dictDetailXiangjieDownloadClick = "dict_detail_xiangjie_download_click";
    public static final String dictDetailGuhanyuDownloadClick = "dict_detail_guhanyu_download_click";
    public static final String dictDetailXiangjieUpgradeClick = "dict_detail_xiangjie_upgrade_click";
    public static final String dictDetailGuhanyuUpgradeClick = "dict_detail_guhanyu_upgrade_click";
    public static final String dictDetailZuciDownloadClick = "dict_detail_zuci_download_click";
    public static final String dictDetailZuciUpgradeClick = "dict_detail_zuci_upgrade_click";
    public static final String dictDetailZuciClick = "dict_detail_zuci_click";
    public static final String dictDetailShiyiClick = "dict_detail_shiyi_click";
    public static final String dictDetailChengyuBtnClick = "dict_detail_chengyu_btn_click";
    public static final String dictDetailCiyuBtnClick = "dict_detail_ciyu_btn_click";
    public static final String dictDetailCiyuMoreClick = "dict_detail_ciyu_more_click";
    public static final String dictDetailChengyuMoreClick = "dict_detail_chengyu_more_click";

    /**
     * Stroke-count screens follow the same screen plus _result plus _resume shape as the pinyin
     * and bushou labels above.
     */
    public static final String dictBihuashuResume = "dict_bihuashu_resume";
    public static final String dictBihuashuResultResume = "dict_bihuashu_result_resume";

    public static final String dictBishunResume = "dict_bishun_resume";
    public static final String dictCiyuOnlineDetailResume = "dict_ciyu_online_detail_resume";
    public static final String dictCizuListResume = "dict_cizu_list_resume";

    /**
     * Search-screen clicks; dictSearchPinyinClick ends in _click and so is distinct from
     * dictSearchPinyinResume above, which ends in _resume.
     */
    public static final String dictSearchResume = "dict_search_resume";
    public static final String dictSearchSearchClick = "dict_search_search_click";
    public static final String dictSearchEditorClick = "dict_search_editor_click";
    public static final String dictSearchPinyinClick = "dict_search_pinyin_click";
    public static final String dictSearchBushouClick = "dict_search_bushou_click";
    public static final String dictSearchBihuashuClick = "dict_search_bihuashu_click";
    public static final String dictSearchHistoryItemClick = "dict_search_history_item_click";

    /**
     * Key counterpart of packageChannel, placed apart from it.
     */
    public static final String packageChannelKey = "package_channel_key";
    /**
     * Five detail tab labels differing only in the segment between poem_detail_ and _click.
     */
    public static final String poemDetailYuanwenClick = "poem_detail_yuanwen_click";
    public static final String poemDetailZhujieClick = "poem_detail_zhujie_click";
    public static final String poemDetailYiwenClick = "poem_detail_yiwen_click";
    public static final String poemDetailShangxiClick = "poem_detail_shangxi_click";
    public static final String poemDetailZuozheClick = "poem_detail_zuozhe_click";

    /**
     * The find screen and its news detail share the find_ prefix; only the detail screen has a
     * share click.
     */
    public static final String findMainResume = "find_main_resume";//发现界面
    public static final String findNewsResultClick = "find_news_result_click";

    public static final String findNewsDetailResume = "find_news_detail_resume";
    public static final String findNewsDetailShareClick = "find_news_detail_share_click";

    /**
     * One screen label plus four choice labels, one per identity option.
     */
    public static final String userIdentityResume = "user_identity_resume";
    public static final String userIdentityStudentClick = "user_identity_student_click";
    public static final String userIdentityParentClick = "user_identity_parent_click";
    public static final String userIdentityTeacherClick = "user_identity_teacher_click";
    public static final String userIdentityOtherClick = "user_identity_other_click";

    /**
     * The offline download click starts with offline_package rather than mine_, so a mine_ prefix
     * test misses it.
     */
    public static final String mineMainResume = "mine_main_resume";
    public static final String mineOfflinePackageClick = "mine_offline_package_click";
    public static final String offlinePackageStartDownloadClick = "offline_package_start_download_click";
    public static final String mineShareAppClick = "mine_share_app_click";

    public static final String thirdPartyLoginResume = "third_party_login_resume";

    public static final String mineInfoEditResume = "mine_info_edit_resume";
    public static final String pictureBookResume = "picture_book_resume";
    public static final String yuwenCategoryResume = "yuwen_category_resume";
    public static final String yuwenCategoryDownloadClick = "yuwen_category_download_click";
    public static final String yuwenKeweninfoResume = "yuwen_keweninfo_resume";
    public static final String yuwenKeweninfoKewenTabClick = "yuwen_keweninfo_kewen_tab_click";
    public static final String yuwenKeweninfoWriteTabClick = "yuwen_keweninfo_write_tab_click";
    /**
     * Search labels for the yyk area; yykSearchWordDetail has neither a _resume nor a _click
     * ending.
     */
    public static final String yykSearchActivityResume = "yyk_search_activity_resume";
    public static final String yykSearchActivityClick = "yyk_search_activity_click";
    public static final String yykSearchClearHistoryClick = "yyk_search_clear_history_click";
    public static final String yykSearchHistoryItemClick = "yyk_search_history_item_click";
    public static final String yykSearchItemClick = "yyk_search_item_click";
    public static final String yykSearchWordDetail = "yyk_search_word_detail";
    public static final String yykCatalogItemClick = "yyk_catalog_item_click";

    /**
     * Choice-flow labels; chooseGradeDialogClick and chooseBookChooseGradeDialogClick are
     * different strings though both end in grade_dialog_click.
     */
    public static final String chooseStageResume = "choose_stage_resume";
    public static final String chooseStageTellUsClick = "choose_stage_tell_us_click";
    public static final String chooseGradeResume = "choose_grade_resume";
    public static final String chooseSubjectResume = "choose_subject_resume";
    public static final String chooseGradeDialogClick = "choose_grade_dialog_click";
    public static final String chooseYykBookResume = "choose_yyk_book_resume";
    public static final String chooseYuwenBookResume = "choose_yuwen_book_resume";

    public static final String chooseBookChooseGradeDialogClick = "choose_book_choose_grade_dialog_click";

    /**
     * The poem search labels split into a search screen and a result screen, each with its own
     * _resume label.
     */
    public static final String poemSearchResume = "poem_search_resume";
    public static final String poemSearchClick = "poem_search_click";
    public static final String poemSearchHistoryClearClick = "poem_search_history_clear_click";
    public static final String poemSearchHistoryItemClick = "poem_search_history_item_click";
    public static final String poemSearchResultResume = "poem_search_result_resume";
    public static final String poemSearchResultAllClick = "poem_search_result_all_click";
    public static final String poemSearchResultTitleClick = "poem_search_result_title_click";
    public static final String poemSearchResultAuthorClick = "poem_search_result_author_click";
    public static final String poemSearchResultYuanwenClick = "poem_search_result_yuanwen_click";
    public static final String poemSearchResultItemClick = "poem_search_result_item_click";
    public static final String poemDetailResume = "poem_detail_resume";

    /**
     * activityPause, the matching pause label, sits further down, apart from this one.
     */
    public static final String activityResume = "activity_resume";
    public static final String pictureInfoFinishReplayClick = "picture_info_finish_replay_click";

    public static final String articleMainResume = "article_main_resume";
    public static final String articleHotDemoClick = "article_hot_demo_click";
    public static final String articleHotResClick = "article_hot_res_click";
    public static final String articleResourceDemoResume = "article_resource_demo_resume";
    public static final String articleResourceResResume = "article_resource_res_resume";
    public static final String articleSearchResume = "article_search_resume";
    public static final String articleSearchResultResume = "article_search_result_resume";
    public static final String articleSearchResResume = "article_search_res_resume";
    public static final String articleSearchDemoResume = "article_search_demo_resume";
    /**
     * More tab clicks for the keweninfo screen, continuing the kewen and write tab labels above.
     */
    public static final String yuwenKeweninfoReadTabClick = "yuwen_keweninfo_read_tab_click";
    public static final String yuwenKeweninfoExpressionTabClick = "yuwen_keweninfo_expression_tab_click";
    public static final String yuwenKeweninfoExpressClick = "yuwen_keweninfo_express_click";
    public static final String yuwenKeweninfoTransClick = "yuwen_keweninfo_trans_click";
    public static final String yuwenKeweninfoPlayClick = "yuwen_keweninfo_play_click";
    public static final String yuwenKeweninfoTipsClick = "yuwen_keweninfo_tips_click";
    /**
     * Contains resume but ends in _click, so classify it by its last segment.
     */
    public static final String yuwenKeweninfoTipsResumeClick = "yuwen_keweninfo_tips_resume_click";
    public static final String yuwenKeweninfoDictationResume = "yuwen_keweninfo_dictation_resume";
    public static final String yuwenKeweninfoDictationPlayClick = "yuwen_keweninfo_dictation_play_click";
    public static final String yuwenKeweninfoDictationLastClick = "yuwen_keweninfo_dictation_last_click";
    public static final String yuwenKeweninfoDictationNextClick = "yuwen_keweninfo_dictation_next_click";
    public static final String yuwenKeweninfoDictationSettingClick = "yuwen_keweninfo_dictation_setting_click";
    /**
     * Category controls: download, open, pause and continue, each its own value.
     */
    public static final String pictureCategoryResume = "picture_category_resume";
    public static final String pictureCategoryDownloadClick = "picture_category_download_click";
    public static final String pictureCategoryOpenClick = "picture_category_open_click";
    public static final String pictureCategoryPauseClick = "picture_category_pause_click";
    public static final String pictureCategoryContinueClick = "picture_category_continue_click";
    public static final String pictureMineOpenClick = "picture_mine_open_click";
    public static final String pictureMineDeleteClick = "picture_mine_delete_click";
    /**
     * Also ends in _click despite the resume segment, like yuwenKeweninfoTipsResumeClick.
     */
    public static final String pictureInfoResumeClick = "picture_info_resume_click";
    public static final String pictureInfoTransOnClick = "picture_info_trans_on_click";
    public static final String pictureInfoTurnOnClick = "picture_info_turn_on_click";
    public static final String pictureInfoShareClick = "picture_info_share_click";
    public static final String pictureInfoReplayClick = "picture_info_replay_click";
    public static final String pictureInfoFinishResume = "picture_info_finish_resume";
    public static final String pictureInfoFinishDoneClick = "picture_info_finish_done_click";

    public static final String activityPause = "activity_pause";

    public static final String decompile = "decompile";//统计反编译的包
    public static final String decompileKey = "decompile_key";//统计反编译包的key

    /**
     * Base-plus-Key pair, the same shape as the download and service pairs.
     */
    public static final String networkType = "network_type";//统计网络状态
    public static final String networkTypeKey = "network_type_key";

    /**
     * The key puts a variant, online_ciyu, between the base and _key.
     */
    public static final String networkRequest = "network_request";//统计网络请求
    public static final String networkRequestOnlineCiyuKey = "network_request_online_ciyu_key";

    public static final String networkMobileType = "network_mobile_type";//联网状态
    public static final String networkMobileTypeKey = "network_mobile_type_key";

    /**
     * Base-plus-Key pair.
     */
    public static final String machineCpu = "machine_cpu";//cpu
    public static final String machineCpuKey = "machine_cpu_key";

    /**
     * As with databaseCorruption3, the digit is only on the base; the key value is
     * error_report_key.
     */
    public static final String errorReport3 = "error_report3";//异常报告
    public static final String errorReportKey = "error_report_key";

    /**
     * The key drops the report segment: error_view_key, not error_report_view_key.
     */
    public static final String errorReportView = "error_report_view";//view层异常报告
    public static final String errorViewKey = "error_view_key";

    public static final String errorGsonException = "error_gson_exception";//Gson解析异常

    /**
     * The key drops report as well, giving error_login_key.
     */
    public static final String errorReportLogin = "error_report_login";//登录异常报告
    public static final String errorLoginKey = "error_login_key";

    /**
     * Extends error_login_key with _exception.
     */
    public static final String errorLoginKeyException = "error_login_key_exception";

    public static final String debugErrer = "debug_errer";
    /**
     * Breaks the name-to-value rule: the digit gets its own underscore, giving errer_key_1 where
     * packageSignature4 gives package_signature4.
     */
    public static final String errerKey1 = "errer_key_1";

}
