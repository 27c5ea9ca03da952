// Stand-in for Google Analytics v4 (com.google.android.gms.analytics): a tracker that keeps each
// hit it is sent (with its tracking id "&tid" and the current screen name "&cd") in
// GoogleAnalytics.getSentHits().
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics owner;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics owner, String trackingId) {
        this.owner = owner;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        hit.putAll(params);
        // The hit is only handed to the owner here; the real Tracker queues it for dispatch to
        // Analytics and adds fields such as the client id.
        owner.record(hit);
    }
}
