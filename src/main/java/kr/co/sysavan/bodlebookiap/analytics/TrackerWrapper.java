/*
 * Thin delegate to a Google Analytics Tracker. Callers work through this type, so a subclass such
 * as NullTracker can replace the real one.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class TrackerWrapper {

    private final Tracker tracker;

    public TrackerWrapper(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Only sets the screen name and sends no hit. Later hits carry the name.
     */
    public void sendScreen(String title) {
        tracker.setScreenName(title);
    }

    public void send(Map<String, String> collected) {
        tracker.send(collected);
    }
}
