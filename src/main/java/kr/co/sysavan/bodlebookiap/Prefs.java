/*
 * Static helpers that share one application context. init or load must run first, since the
 * preference getters and setters use the SharedPreferences it opens and showToast uses the stored
 * context, and both are null until then. load also picks the bold sans-serif typeface that
 * applyFont sets on every TextView below a view; until it runs the font is Typeface.DEFAULT.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

import kr.co.sysavan.sspatcher.NetworkMonitor;

/**
 * 앱 전체에서 쓰는 정적 도우미: AppConfig.PREFS_NAME 설정 파일, 토스트, 전체 화면, 글꼴,
 * 네트워크 종류, 설치된 패키지 목록.
 */
public class Prefs {

    private static Context context;
    private static SharedPreferences prefs;
    private static Typeface font = Typeface.DEFAULT;

    public static void init(Context ctx) {
        // Only the application context is kept, so these statics hold no Activity.
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 설정을 열고 화면 글자에 쓸 글꼴을 정한다.
     */
    public static void load(Application app) {
        init(app);
        font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    // ----- SharedPreferences -----

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after already sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // ----- messages -----

    public static void showToast(int resId) {
        showToast(context.getString(resId));
    }

    public static void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // ----- screen -----

    /**
     * 액티비티 창을 전체 화면으로 만든다 (상태 표시줄, 내비게이션 바 숨김).
     */
    public static void applyToActivity(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_FULLSCREEN hides the status bar at window level; the decor view flags add the
        // hidden navigation bar.
        applyFullscreen(activity.getWindow().getDecorView());
    }

    /**
     * 창의 decor view 에 몰입형 전체 화면을 다시 건다. 대화상자나 포커스 변경 뒤에 바가 다시
     * 나타나므로 onResume, onStart, onWindowFocusChanged 에서 부른다.
     */
    public static void applyFullscreen(View decorView) {
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing these flags;
        // the LAYOUT flags keep content laid out at full size so it does not jump when the bars
        // appear.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 뷰 트리의 모든 TextView 에 앱 글꼴을 건다.
     */
    public static void applyFont(View view) {
        // Checked before ViewGroup, and a TextView subclass such as Button or EditText gets the
        // font too.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i));
            }
        }
    }

    // ----- device -----

    public static NetworkMonitor.NetworkType getNetworkType() {
        return NetworkMonitor.getInstance().getNetworkType();
    }

    /**
     * 이 기기에 설치된 (앱에서 보이는) 패키지 이름들.
     */
    public static HashSet<String> getInstalledPackages(Context ctx) {
        HashSet<String> names = new HashSet<String>();
        // Flags 0 returns basic PackageInfo; the list holds only packages the platform lets this
        // app see.
        for (PackageInfo info : ctx.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }
}
