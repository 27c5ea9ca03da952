/*
 * Groups integer resource IDs by kind: layouts, raw text, views and drawables. AgreeDialog passes
 * them to inflate, openRawResource and findViewById. Each value is a compile-time constant, so it
 * must equal the ID the app's packaged resources use. If it does not, lookups return the wrong
 * resource or none.
 */
package kr.co.sysavan.sspagree;

public final class AgreeResourceIds {


    /**
     * Layout IDs. AgreeDialog inflates agree and casts the root to RelativeLayout.
     */
    public static final class AgreeLayoutIds {

        public static final int agree = 2130968606;

        public static final int simple_agree = 2130968658;
    }


    /**
     * Raw resource IDs whose whole contents AgreeDialog reads as text for the service and privacy
     * views.
     */
    public static final class AgreeTextIds {

        public static final int privacy = 2131165197;

        public static final int service = 2131165199;

        public static final int simple_privacy = 2131165200;

        public static final int simple_service = 2131165201;
    }


    /**
     * View IDs looked up inside an inflated layout with findViewById.
     */
    public static final class AgreeViewIds {

        public static final int agree_bg = 2131689578;

        public static final int agree_dialog = 2131689741;

        public static final int agree_root = 2131689740;

        public static final int btn_agree = 2131689743;

        public static final int button_cancel = 2131689587;

        public static final int button_ok = 2131689586;

        public static final int check_privacy_policy = 2131689584;

        public static final int check_service_policy = 2131689581;

        public static final int ibtn_agree = 2131689744;

        public static final int privacy_text = 2131689582;

        public static final int rl_eula_bottom = 2131689742;

        public static final int service_text = 2131689579;

        public static final int sv_eula = 2131689745;

        public static final int title = 2131689523;

        public static final int title_desc = 2131689585;

        public static final int title_privacy_policy = 2131689583;

        public static final int title_service_policy = 2131689580;

        public static final int tv_privacy = 2131689749;

        public static final int tv_privacy_title = 2131689748;

        public static final int tv_service = 2131689747;

        public static final int tv_service_title = 2131689746;
    }


    /**
     * Drawable resource IDs.
     */
    public static final class AgreeDrawableIds {

        public static final int black_top_rounded_corner = 2130837640;

        public static final int com_rounded_corner = 2130837659;

        public static final int simple_agree_back = 2130837808;

        public static final int white_rounded_corner = 2130837876;
    }
}
