/*
 * Keeps a list of packages waiting to be installed and reports the first matching install.
 * addPackageInfo appends an entry holding the package name, the current time and an execute URL.
 * The list is saved as one JSON array string under "package_infos" in the "appjump" preferences.
 * When a broadcast arrives, onReceive reads that array and drops entries older than one hour. If
 * the broadcast's package matches an entry, it removes that entry, writes the pruned array back
 * and passes the stored URL to AppJumper.trackEvent as an "installed" event.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import kr.co.sysavan.bodlebookiap.appjump.AppJumper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 앱 설치 체크
 *
 * 등록해 둔 패키지가 등록 후 한 시간 안에 설치되면
 * 목록에서 지우고 저장된 실행 주소와 함께 설치 이벤트를 보낸다.
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_ADDED_TIME = "added_time";
    private static final String KEY_EXECUTE_URL = "execute_url";

    /**
     * 3,600,000 ms. The age test in filterRecentEntries is strict, so an entry aged 3,599,999 ms
     * is kept and one aged exactly 3,600,000 ms is dropped.
     */
    private static final long EXPIRE_MILLIS = 1 * 60 * 60 * 1000;

    /**
     * Parses the whole stored array. With nothing saved yet, the default "[]" gives an empty
     * array; on a parse error the result is null.
     */
    private static JSONArray getPackageInfos(Context context) {
        SharedPreferences pref = getPreferences(context);
        JSONArray array = null;
        try {
            array = new JSONArray(pref.getString("package_infos", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Returns a new array holding only entries younger than EXPIRE_MILLIS, in their original
     * order, and leaves the input unchanged. If an entry has no readable added_time, the loop
     * stops there and only the entries kept before it are returned.
     */
    private static JSONArray filterRecentEntries(JSONArray originalArray) {
        JSONArray filtered = new JSONArray();
        long now = System.currentTimeMillis();
        try {
            int count = originalArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject obj = originalArray.getJSONObject(i);
                if (now - obj.getLong(KEY_ADDED_TIME) < EXPIRE_MILLIS) {
                    filtered.put(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return filtered;
    }

    /**
     * Reads, appends and saves the full array. Nothing checks for duplicates, so registering the
     * same package twice stores two entries.
     */
    public static void addPackageInfo(Context context, String packageName, String url) {
        try {
            JSONArray array = getPackageInfos(context);
            JSONObject obj = new JSONObject();
            obj.put(KEY_PACKAGE_NAME, packageName);
            obj.put(KEY_ADDED_TIME, System.currentTimeMillis());
            obj.put(KEY_EXECUTE_URL, url);
            array.put(obj);
            savePackageInfos(context, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void savePackageInfos(Context context, JSONArray array) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putString("package_infos", array.toString()).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("appjump", Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package broadcasts the data is a package: URI, so the scheme-specific part is the
        // bare package name.
        Uri data = intent.getData();
        String packageAdded = data.getSchemeSpecificPart();

        JSONArray infos = getPackageInfos(context);    // 등록 목록을 읽고, 한 시간 지난 항목은 정리
        infos = filterRecentEntries(infos);

        try {
            int count = infos.length();
            for (int i = 0; i < count; ++i) {
                JSONObject obj = infos.getJSONObject(i);
                if (packageAdded.equals(obj.getString(KEY_PACKAGE_NAME))) {
                    // Only the first matching entry is handled, and the break keeps the loop off
                    // the indexes that shift after remove. The array saved here is the pruned one,
                    // so expired entries leave storage only when some entry matches.
                    infos.remove(i);
                    savePackageInfos(context, infos);
                    AppJumper.trackEvent("installed", obj.getString(KEY_EXECUTE_URL));
                    break;
                }
            }
        } catch(Exception e){
            Log.e("bodlebook","install check error");
        }
    }
}
