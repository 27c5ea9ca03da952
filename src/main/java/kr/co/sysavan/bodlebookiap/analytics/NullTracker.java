/*
 * A do-nothing TrackerWrapper whose send methods ignore their input, so it can wrap null and stay
 * harmless.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import java.util.Map;

public class NullTracker extends TrackerWrapper {

    public NullTracker() {
        super(null);
    }

    @Override
    public void sendScreen(String title) {
    }

    @Override
    public void send(Map<String, String> collected) {
    }
}
