/*
 * Groups the generated R ids by resource type, so code can name a resource as
 * AppResources.RawIds.bgm and similar instead of reaching into R directly. Every field holds the
 * same int as the R field of the same name, and the nested classes only sort these aliases by
 * type. The file takes no part in loading resources; it passes the ids on as they are. Renaming or
 * deleting a resource breaks compilation here, so such a change must also touch this file.
 */
package kr.co.sysavan.bodlebookiap;

/**
 * 코드에서 쓰는 리소스 id 모음 (R 값과 같음).
 */
public final class AppResources {

    /**
     * Private, so the holder is never instantiated; the nested classes are reached only through
     * their static fields.
     */
    private AppResources() {
    }

    /** 효과음/배경음 (res/raw) */
    public static final class RawIds {
        /**
         * Ids of raw audio resources, passed on as sound ids; EventTypes.navigate picks
         * enter_playground or mainbutton from this group.
         */
        public static final int balloon = R.raw.balloon;
        /**
         * bgm, bgm2 and bgm3 are three separate resources; code choosing between them by number
         * has to map the number to the field itself, since the ids are not consecutive by
         * contract.
         */
        public static final int bgm = R.raw.bgm;
        public static final int bgm2 = R.raw.bgm2;
        public static final int bgm3 = R.raw.bgm3;
        public static final int enter_playground = R.raw.enter_playground;
        public static final int mainbutton = R.raw.mainbutton;
        public static final int push_sound = R.raw.push_sound;
        public static final int tv_warp = R.raw.tv_warp;
    }

    /** 이미지 (res/drawable) */
    public static final class DrawableIds {
        /**
         * Ids of image resources; several come in families that differ only by suffix, and code
         * choosing one by season, day or device has to pick the field explicitly.
         */
        public static final int aesop_cn_promote_dialog = R.drawable.aesop_cn_promote_dialog;
        public static final int aesop_promote_dialog = R.drawable.aesop_promote_dialog;
        public static final int album_section = R.drawable.album_section;
        public static final int bar_btn_unlock = R.drawable.bar_btn_unlock;
        public static final int bar_btn_unlock_50 = R.drawable.bar_btn_unlock_50;
        /**
         * cover_song and cover_story each have _christmas and _halloween variants; code that
         * builds one from the other must keep all three names in step.
         */
        public static final int cover_song = R.drawable.cover_song;
        public static final int cover_song_christmas = R.drawable.cover_song_christmas;
        public static final int cover_song_halloween = R.drawable.cover_song_halloween;
        public static final int cover_story = R.drawable.cover_story;
        public static final int cover_story_christmas = R.drawable.cover_story_christmas;
        public static final int cover_story_halloween = R.drawable.cover_story_halloween;
        public static final int gift_bg_song = R.drawable.gift_bg_song;
        public static final int gift_bg_story = R.drawable.gift_bg_story;
        /**
         * gift_day1 to gift_day3 are separate images; gift_noti_ ids exist only for day1 and day2,
         * so day 3 has no notification image in this set.
         */
        public static final int gift_day1 = R.drawable.gift_day1;
        public static final int gift_day2 = R.drawable.gift_day2;
        public static final int gift_day3 = R.drawable.gift_day3;
        public static final int gift_noti_day1_song = R.drawable.gift_noti_day1_song;
        public static final int gift_noti_day1_story = R.drawable.gift_noti_day1_story;
        public static final int gift_noti_day2_song = R.drawable.gift_noti_day2_song;
        public static final int gift_noti_day2_story = R.drawable.gift_noti_day2_story;
        public static final int kakaotalk_gift_song = R.drawable.kakaotalk_gift_song;
        public static final int kakaotalk_gift_story = R.drawable.kakaotalk_gift_story;
        public static final int menu_bg_bottom_pad = R.drawable.menu_bg_bottom_pad;
        public static final int menu_bg_middle_pad = R.drawable.menu_bg_middle_pad;
        public static final int musical_promote_dialog = R.drawable.musical_promote_dialog;
        /**
         * The bottom backgrounds carry different suffixes (my_bg_bottom_1024 next to
         * my_bg_bottom_christmas and my_bg_bottom_halloween_1024), so the seasonal variant can't
         * be derived from the plain name by adding a suffix.
         */
        public static final int my_bg_bottom_1024 = R.drawable.my_bg_bottom_1024;
        public static final int my_bg_bottom_christmas = R.drawable.my_bg_bottom_christmas;
        public static final int my_bg_bottom_halloween_1024 = R.drawable.my_bg_bottom_halloween_1024;
        public static final int my_bg_top_christmas = R.drawable.my_bg_top_christmas;
        public static final int my_bg_top_halloween = R.drawable.my_bg_top_halloween;
        public static final int my_bg_top_song = R.drawable.my_bg_top_song;
        public static final int my_bg_top_story = R.drawable.my_bg_top_story;
        public static final int package_preview_btn_close = R.drawable.package_preview_btn_close;
        public static final int package_preview_song_icon_select = R.drawable.package_preview_song_icon_select;
        public static final int package_preview_story_icon_select = R.drawable.package_preview_story_icon_select;
        public static final int pg_app_appdown_bg = R.drawable.pg_app_appdown_bg;
        public static final int pg_app_icon_empty = R.drawable.pg_app_icon_empty;
        public static final int pinkfong_notification_icon = R.drawable.pinkfong_notification_icon;
        public static final int pkg108_promote_dialog = R.drawable.pkg108_promote_dialog;
        public static final int preview_circle = R.drawable.preview_circle;
        public static final int recommend_buy = R.drawable.recommend_buy;
        public static final int recommend_dialog_close = R.drawable.recommend_dialog_close;
        public static final int selector_btn_pause = R.drawable.selector_btn_pause;
        public static final int selector_btn_play = R.drawable.selector_btn_play;
        public static final int shadow_mybook = R.drawable.shadow_mybook;
        public static final int share_gift_song = R.drawable.share_gift_song;
        public static final int share_gift_story = R.drawable.share_gift_story;
        public static final int slider_thumb = R.drawable.slider_thumb;
        public static final int songalbum_add_songs = R.drawable.songalbum_add_songs;
        public static final int songalbum_add_songs_d = R.drawable.songalbum_add_songs_d;
        public static final int songalbum_empty = R.drawable.songalbum_empty;
        public static final int songalbum_play_selected = R.drawable.songalbum_play_selected;
        public static final int songalbum_select_songs = R.drawable.songalbum_select_songs;
        public static final int songalbum_select_songs_all = R.drawable.songalbum_select_songs_all;
        public static final int songalbum_select_songs_complete = R.drawable.songalbum_select_songs_complete;
        public static final int talealbum_add_songs = R.drawable.talealbum_add_songs;
        public static final int talealbum_add_songs_d = R.drawable.talealbum_add_songs_d;
        public static final int talealbum_empty = R.drawable.talealbum_empty;
        /**
         * Illustrations 1 to 5 exist in both _pad and _phone forms, but 6 only as _phone; code
         * that picks the pad form by number has no id for 6.
         */
        public static final int talealbum_illust1_pad = R.drawable.talealbum_illust1_pad;
        public static final int talealbum_illust1_phone = R.drawable.talealbum_illust1_phone;
        public static final int talealbum_illust2_pad = R.drawable.talealbum_illust2_pad;
        public static final int talealbum_illust2_phone = R.drawable.talealbum_illust2_phone;
        public static final int talealbum_illust3_pad = R.drawable.talealbum_illust3_pad;
        public static final int talealbum_illust3_phone = R.drawable.talealbum_illust3_phone;
        public static final int talealbum_illust4_pad = R.drawable.talealbum_illust4_pad;
        public static final int talealbum_illust4_phone = R.drawable.talealbum_illust4_phone;
        public static final int talealbum_illust5_pad = R.drawable.talealbum_illust5_pad;
        public static final int talealbum_illust5_phone = R.drawable.talealbum_illust5_phone;
        public static final int talealbum_illust6_phone = R.drawable.talealbum_illust6_phone;
        public static final int talealbum_play_selected = R.drawable.talealbum_play_selected;
        public static final int talealbum_select_songs = R.drawable.talealbum_select_songs;
        public static final int touched = R.drawable.touched;
    }

    /** 색상 (res/values) */
    public static final class ColorIds {
        /**
         * Ids of colour resources; the three background colours match the normal, christmas and
         * halloween image families above.
         */
        public static final int background_color_christmas = R.color.background_color_christmas;
        public static final int background_color_halloween = R.color.background_color_halloween;
        public static final int background_color_normal = R.color.background_color_normal;
        public static final int pinkfong_notification_background_color = R.color.pinkfong_notification_background_color;
    }

    /** 애니메이션 (res/anim) */
    public static final class AnimIds {
        /**
         * Ids of animation resources; each slide animation comes as a show and hide pair per
         * direction, and the fade pair is meant for activity transitions.
         */
        public static final int activity_fade_in = R.anim.activity_fade_in;
        public static final int activity_fade_out = R.anim.activity_fade_out;
        public static final int movie_touched = R.anim.movie_touched;
        /**
         * The three appdown rotations are separate resources, numbered 1 to 3.
         */
        public static final int pg_appdown_rotate_1 = R.anim.pg_appdown_rotate_1;
        public static final int pg_appdown_rotate_2 = R.anim.pg_appdown_rotate_2;
        public static final int pg_appdown_rotate_3 = R.anim.pg_appdown_rotate_3;
        public static final int slide_down_hide = R.anim.slide_down_hide;
        public static final int slide_down_show = R.anim.slide_down_show;
        public static final int slide_up_hide = R.anim.slide_up_hide;
        public static final int slide_up_show = R.anim.slide_up_show;
    }

    /** 문자열 (res/values) */
    public static final class StringIds {
        /**
         * Ids of string resources; texts are resolved through a Context at run time, so the shown
         * text follows the device locale.
         */
        public static final int ad_message = R.string.ad_message;
        public static final int app_name = R.string.app_name;
        public static final int cancel = R.string.cancel;
        public static final int confirm = R.string.confirm;
        public static final int download_data = R.string.download_data;
        public static final int download_data_hold = R.string.download_data_hold;
        public static final int external_storage_exceed_for_download = R.string.external_storage_exceed_for_download;
        public static final int free = R.string.free;
        public static final int gift_day2_alarm_msg_song = R.string.gift_day2_alarm_msg_song;
        public static final int gift_day2_alarm_msg_story = R.string.gift_day2_alarm_msg_story;
        public static final int gift_day3_alarm_msg_song = R.string.gift_day3_alarm_msg_song;
        public static final int gift_day3_alarm_msg_story = R.string.gift_day3_alarm_msg_story;
        public static final int giftpushmsg_song = R.string.giftpushmsg_song;
        public static final int giftpushmsg_story = R.string.giftpushmsg_story;
        /**
         * A format string; it has to be filled with getString(id, args) rather than used as plain
         * text.
         */
        public static final int like_count_string_format = R.string.like_count_string_format;
        public static final int network_not_connected = R.string.network_not_connected;
        public static final int no = R.string.no;
        /**
         * The 7-day and 14-day texts each exist in a song and a story form, as do the gift day2
         * and day3 alarm texts and the push texts.
         */
        public static final int no_visit_14days_song = R.string.no_visit_14days_song;
        public static final int no_visit_14days_story = R.string.no_visit_14days_story;
        public static final int no_visit_7days_song = R.string.no_visit_7days_song;
        public static final int no_visit_7days_story = R.string.no_visit_7days_story;
        public static final int package_item_include_other_item_warning = R.string.package_item_include_other_item_warning;
        public static final int recommend_close_message = R.string.recommend_close_message;
        public static final int share = R.string.share;
        public static final int sharegiftdlg_later = R.string.sharegiftdlg_later;
        public static final int sharegiftdlg_share = R.string.sharegiftdlg_share;
        public static final int store_buy_freeitem = R.string.store_buy_freeitem;
        public static final int threeg_download_alert = R.string.threeg_download_alert;
        public static final int yes = R.string.yes;
    }

    /** 레이아웃 (res/layout) */
    public static final class LayoutIds {
        /**
         * Ids of layout resources, to be inflated; album_item and album_item_song are separate
         * layouts for the two kinds of album row.
         */
        public static final int album_item = R.layout.album_item;
        public static final int album_item_song = R.layout.album_item_song;
        public static final int event_dialog = R.layout.event_dialog;
        public static final int gift_dialog = R.layout.gift_dialog;
        public static final int gift_dialog_item = R.layout.gift_dialog_item;
        public static final int layout_package_preview = R.layout.layout_package_preview;
        public static final int package_promotion_dialog = R.layout.package_promotion_dialog;
        public static final int playground_item_view = R.layout.playground_item_view;
        public static final int recommend_dialog = R.layout.recommend_dialog;
        public static final int row_playground = R.layout.row_playground;
        public static final int row_playground_banner = R.layout.row_playground_banner;
        public static final int row_playground_section_label = R.layout.row_playground_section_label;
        public static final int store_item_package = R.layout.store_item_package;
        public static final int store_item_single = R.layout.store_item_single;
        public static final int talepreview_dialog = R.layout.talepreview_dialog;
        public static final int translation_or_play_dialog = R.layout.translation_or_play_dialog;
        public static final int translation_view_dialog = R.layout.translation_view_dialog;
    }

    /** 뷰 id (res/values/ids.xml, 레이아웃) */
    public static final class ViewIds {
        /**
         * Ids of views inside the layouts above; findViewById with one of these only finds the
         * view in a tree inflated from a layout that declares it, and returns null otherwise.
         */
        public static final int btn_buy = R.id.btn_buy;
        public static final int btn_buy_pkg108 = R.id.btn_buy_pkg108;
        public static final int btn_buy_single_item = R.id.btn_buy_single_item;
        public static final int btn_close = R.id.btn_close;
        public static final int btn_event_dialog_close_button = R.id.btn_event_dialog_close_button;
        public static final int btn_event_dialog_share_button = R.id.btn_event_dialog_share_button;
        public static final int btn_freedownload = R.id.btn_freedownload;
        public static final int btn_translation_play = R.id.btn_translation_play;
        public static final int btn_translation_show = R.id.btn_translation_show;
        /**
         * first_row_items and second_row_items name two separate containers; code that fills rows
         * by index has to map the index to the field itself.
         */
        public static final int first_row_items = R.id.first_row_items;
        public static final int items = R.id.items;
        public static final int iv_albumitem = R.id.iv_albumitem;
        public static final int iv_close = R.id.iv_close;
        public static final int iv_dialog_background = R.id.iv_dialog_background;
        public static final int iv_gift_bg = R.id.iv_gift_bg;
        public static final int iv_gift_check = R.id.iv_gift_check;
        public static final int iv_gift_day = R.id.iv_gift_day;
        public static final int iv_gift_icon_song = R.id.iv_gift_icon_song;
        public static final int iv_gift_icon_story = R.id.iv_gift_icon_story;
        public static final int iv_home = R.id.iv_home;
        public static final int iv_icon_arrow = R.id.iv_icon_arrow;
        public static final int iv_icon_shade = R.id.iv_icon_shade;
        public static final int iv_lock = R.id.iv_lock;
        public static final int iv_next = R.id.iv_next;
        public static final int iv_pg_app_best_btn = R.id.iv_pg_app_best_btn;
        public static final int iv_pg_app_event_btn = R.id.iv_pg_app_event_btn;
        public static final int iv_pg_app_new_btn = R.id.iv_pg_app_new_btn;
        public static final int iv_pg_app_ready_btn = R.id.iv_pg_app_ready_btn;
        public static final int iv_pg_appdown_bg = R.id.iv_pg_appdown_bg;
        public static final int iv_pg_appdown_btn = R.id.iv_pg_appdown_btn;
        public static final int iv_pg_itemicon = R.id.iv_pg_itemicon;
        public static final int iv_pg_itemicon_bg = R.id.iv_pg_itemicon_bg;
        public static final int iv_play_pause = R.id.iv_play_pause;
        public static final int iv_prev = R.id.iv_prev;
        public static final int iv_price_arrow_line = R.id.iv_price_arrow_line;
        public static final int iv_ribbon_off = R.id.iv_ribbon_off;
        public static final int iv_ribbon_promotion = R.id.iv_ribbon_promotion;
        public static final int iv_screen_lock = R.id.iv_screen_lock;
        public static final int iv_select_mark = R.id.iv_select_mark;
        public static final int iv_shadow = R.id.iv_shadow;
        public static final int iv_share_gift_band = R.id.iv_share_gift_band;
        public static final int iv_storeitem = R.id.iv_storeitem;
        public static final int iv_touch = R.id.iv_touch;
        public static final int iv_unlock = R.id.iv_unlock;
        public static final int label_image = R.id.label_image;
        public static final int like_count = R.id.like_count;
        public static final int like_count_layout = R.id.like_count_layout;
        public static final int ll_control_unlocked = R.id.ll_control_unlocked;
        public static final int ll_page_indicator = R.id.ll_page_indicator;
        public static final int movie = R.id.movie;
        public static final int package_preview_recycler_view = R.id.package_preview_recycler_view;
        public static final int pb_current_playpos = R.id.pb_current_playpos;
        public static final int pb_download = R.id.pb_download;
        public static final int pb_spin = R.id.pb_spin;
        public static final int preview_end_message = R.id.preview_end_message;
        public static final int preview_store_image = R.id.preview_store_image;
        public static final int price = R.id.price;
        public static final int recommend_popup_buy_button = R.id.recommend_popup_buy_button;
        public static final int recommend_popup_close_button = R.id.recommend_popup_close_button;
        public static final int recommend_popup_image = R.id.recommend_popup_image;
        public static final int recommend_popup_price = R.id.recommend_popup_price;
        public static final int recommend_popup_price_layout = R.id.recommend_popup_price_layout;
        public static final int rl_body = R.id.rl_body;
        public static final int rl_control = R.id.rl_control;
        public static final int rl_control_locked = R.id.rl_control_locked;
        public static final int rl_dialog = R.id.rl_dialog;
        public static final int rl_download = R.id.rl_download;
        public static final int rl_movie_first = R.id.rl_movie_first;
        public static final int rl_movie_view_root = R.id.rl_movie_view_root;
        public static final int rl_navi_control = R.id.rl_navi_control;
        public static final int rl_price_layouts = R.id.rl_price_layouts;
        public static final int rl_touch = R.id.rl_touch;
        public static final int sb_current_playpos = R.id.sb_current_playpos;
        public static final int second_row_items = R.id.second_row_items;
        public static final int store_image_view = R.id.store_image_view;
        public static final int store_item_single_image = R.id.store_item_single_image;
        public static final int store_item_single_price = R.id.store_item_single_price;
        public static final int sv_movie = R.id.sv_movie;
        public static final int title_line1 = R.id.title_line1;
        public static final int title_line2 = R.id.title_line2;
        public static final int tv_book_text = R.id.tv_book_text;
        public static final int tv_book_title = R.id.tv_book_title;
        /**
         * tv_booktitle1 to tv_booktitle4 are four separate ids with no arithmetic relation, so
         * code filling them in a loop needs its own array of these fields.
         */
        public static final int tv_booktitle1 = R.id.tv_booktitle1;
        public static final int tv_booktitle2 = R.id.tv_booktitle2;
        public static final int tv_booktitle3 = R.id.tv_booktitle3;
        public static final int tv_booktitle4 = R.id.tv_booktitle4;
        public static final int tv_current_playtime = R.id.tv_current_playtime;
        public static final int tv_pg_itemtext = R.id.tv_pg_itemtext;
        public static final int tv_price_after = R.id.tv_price_after;
        public static final int tv_price_before = R.id.tv_price_before;
        public static final int tv_price_button = R.id.tv_price_button;
        public static final int tv_price_single = R.id.tv_price_single;
        public static final int tv_ribbon_off = R.id.tv_ribbon_off;
        public static final int tv_ribbon_promotion = R.id.tv_ribbon_promotion;
        public static final int tv_total_playtime = R.id.tv_total_playtime;
        public static final int vp_playground_banner = R.id.vp_playground_banner;
        public static final int vp_preview = R.id.vp_preview;
    }
}
