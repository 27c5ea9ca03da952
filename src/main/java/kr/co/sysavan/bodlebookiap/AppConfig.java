/*
 * Process-wide settings held in mutable static fields, written mostly at startup by AppBootstrap
 * and the caller, then read throughout the app. It groups server URLs, book identity and keys,
 * store type, app mode, screen size and scale values, and feature flags.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sscoupon.CouponSession;
import kr.co.sysavan.ssiap.Billing;

public class AppConfig {
    public static String statsUrl = "http://stats.example/q.php";
    public static String noticeUrl = "http://files.example/notices/";
    public static String counterUrl = "https://api.counter.example/counter/";

    /**
     * Default for sessionId and lastNotice below.
     */
    public static final String EMPTY_VALUE = "";

    public static final String PREFS_NAME = "bodlebookiap_pref";

    public static final String EULA_KEY = "eula";

    public static String bookAppIdKey = "book_app_id";

    public static boolean inTest = false;

    public static boolean useStaging = false;

    public static boolean hasPurchased = false;
    public static boolean showTutorial = false;
    public static boolean logEnabled = false;
    /**
     * Stays null until set; AppBootstrap passes it to Billing.init and compares it with the Amazon
     * store type.
     */
    public static Billing.StoreType store = null;

    public static String appName = "";
    /**
     * Used as all three billing keys and as the network monitor's app key.
     */
    public static String bookKey = "";
    public static String bookId = ""; 

    /**
     * Replaced at startup by the parsed package versionName.
     */
    public static double appVersion = 1.0;
    public static String dataFolder = "";
    public static String noticeName = "";
    public static String userId = "";
    /**
     * Unlike the two arrays below, this one starts as null rather than empty.
     */
    public static int[] bundledItemIds = null;
    public static int[] bundledRawIds = new int[] {};
    public static String[] bundledFileNames = new String[] {};
    public static String couponKey = null;
    public static String uiTheme = "normal";
    public static boolean tablet = false;
    public static String sessionId = EMPTY_VALUE;

    /**
     * AppBootstrap.initialize throws while this is still NotDefine.
     */
    public static AppMode appMode = AppMode.NotDefine;

    public static String lastNotice = EMPTY_VALUE;
    public static String language = null;
    public static String country = null;

    /**
     * Reference sizes used as divisors for the scale values; 1024 and 960 divide the long screen
     * side, 768 and 640 the short one.
     */
    public static final int SCREEN_WIDTH_1024 = 1024;
    public static final int SCREEN_WIDTH_960 = 960;
    public static final int SCREEN_WIDTH_768 = 768;
    public static final int SCREEN_WIDTH_640 = 640;

    public static final int MAX_IMAGE_SIZE = 2048;

    public static boolean downloadEnabled = true;
    public static boolean openStoreFirst = false;
    public static String noticeText = "";
    public static boolean flagD = true;
    public static boolean flagE = true;
    public static boolean flagF = true;

    public static CouponSession coupon = null;

    // Screen values written by AppBootstrap: screenWidth/screenHeight = real screen size in px,
    // scale = long side/1024, fitScale = min(long/1024, short/768), scale960 = long/960,
    // fitScale960 = min(long/960, short/640), scale2048 = long/2048.
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static float scale = 1;
    public static float fitScale = 1;

    public static float scale960 = 1;
    public static float fitScale960 = 1;
    public static float scale2048 = 1;

    public static boolean flagT = false;

    /**
     * Plain concatenation with no separator added, so the slash at the end of noticeUrl divides
     * the two; an empty noticeName gives the folder URL itself.
     */
    public static String getNoticeUrl() {
        return noticeUrl + noticeName;
    }

    public enum AppMode {
        NotDefine,
        SongMode,
        StoryMode,
    }
}
