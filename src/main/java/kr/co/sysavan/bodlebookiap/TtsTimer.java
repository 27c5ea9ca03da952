/*
 * Reports the seconds between consecutive report calls as an analytics "tts" event. The first call
 * only records the time; each later call sends the gap since the previous call and moves the mark
 * forward.
 */
package kr.co.sysavan.bodlebookiap;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Analytics;

class TtsTimer {
    public static long lastTickTime = 0;

    public static void report() {
        if (lastTickTime == 0) {
            lastTickTime = System.currentTimeMillis();
        }
        else {
            long tick = System.currentTimeMillis();
            long interval = tick - lastTickTime;
            // The mark moves before sending, so a failed event still restarts the interval.
            lastTickTime = tick;
            try {
                JSONObject log = new JSONObject();
                log.put("event", "tts");
                log.put("time", Analytics.getTimestamp());
                // Integer division truncates, e.g. 2500 ms is sent as 2 and under 1000 ms as 0.
                log.put("stime", interval / 1000);
                Analytics.getInstance().sendEvent(log.toString());
            } catch (JSONException je) {
                // ignore.
            }
        }
    }
}
