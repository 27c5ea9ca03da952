// Stand-in for the maker's push library (kr.co.sysavan.sspush): local pushes. Each one is kept in
// the "sslocalpush" preferences and set as an AlarmManager alarm that LocalPushReceiver turns into
// a notification opening the app.
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SSLocalPush {
    static final String PREFS = "sslocalpush";
    static final String EXTRA_ID = "sslocalpush_id";

    /** Schedules push id at time with message; imagePath ("" for none) is shown as a big picture. */
    public static void schedule(Context context, int id, Calendar time, String message, String imagePath) {
        schedulePush(context, new LocalPushItem(id, time, message, "", imagePath, false));
    }

    /** Schedules the item, replacing a push of the same id. */
    public static void schedulePush(Context context, LocalPushItem item) {
        JSONObject data = new JSONObject();
        try {
            data.put("id", item.id);
            data.put("time", item.time);
            data.put("message", item.message);
            data.put("title", item.title);
            data.put("image", item.imagePath);
            data.put("silent", item.silent);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(key(item.id), data.toString()).commit();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, item.time, pendingIntent(context, item.id));
    }

    public static void cancelPush(Context context, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(context, id));
        prefs(context).edit().remove(key(id)).commit();
    }

    /** The pushes scheduled and not yet posted. */
    public static List<LocalPushInfo> getScheduledPushes(Context context) {
        List<LocalPushInfo> list = new ArrayList<LocalPushInfo>();
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            try {
                list.add(new LocalPushInfo(new JSONObject(String.valueOf(e.getValue()))));
            } catch (JSONException ex) {
                // a broken entry is skipped
            }
        }
        return list;
    }

    static JSONObject take(Context context, int id) {
        String json = prefs(context).getString(key(id), null);
        prefs(context).edit().remove(key(id)).commit();
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static PendingIntent pendingIntent(Context context, int id) {
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction("sslocalpush." + id);
        intent.putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(int id) {
        return "push_" + id;
    }
}
