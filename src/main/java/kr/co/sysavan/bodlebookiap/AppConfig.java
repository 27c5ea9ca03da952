package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.ssiap.Billing;

public class AppConfig {
    public static String SERVER_URL = "http://stats.example/q.php";
    public static String noticeUrl = "http://files.example/notices/";
    public static String counterUrl = "https://api.counter.example/counter/";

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
     * Null until set. AppBootstrap treats anything other than AmazonStore, null included, with the
     * default push setup.
     */
    public static Billing.StoreType store = null;

    public static String appName = "";
    public static String bookKey = "";
    public static String bookId = ""; 

    /**
     * Replaced at startup by the parsed package versionName.
     */
    public static double appVersion = 1.0;
    public static String adKey = "";
    public static String noticeName = "";
    public static String userId = "";
    public static int[] screenSizes = null;
    public static int[] layoutSizes = new int[] {};
    public static String[] labels = new String[] {};
    public static String couponKey = null;
    public static String displayMode = "normal";
    public static boolean tablet = false;
    public static String sessionId = EMPTY_VALUE;

    /**
     * Must be changed to SongMode or StoryMode before AppBootstrap.initialize, which throws on
     * NotDefine.
     */
    public static AppMode appMode = AppMode.NotDefine;

    public static String lastNotice = EMPTY_VALUE;
    public static String sessionToken = null;
    public static String pendingToken = null;

    public static String getNoticeUrl() {
        return noticeUrl + noticeName;
    }

    public enum AppMode {
        NotDefine,
        SongMode,
        StoryMode,
    }
}
