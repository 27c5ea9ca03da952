// Stand-in for Google Analytics v4 (com.google.android.gms.analytics), which the registries here
// do not serve. Nothing is sent anywhere: every hit a tracker is sent is kept in a list.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker set up from an XML configuration resource. */
    public Tracker newTracker(int configResId) {
        // This stub never reads the XML configuration resource and only keeps its id as text,
        // whereas the library loads the tracker's settings from that resource.
        return new Tracker(this, "res:" + configResId);
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Every hit sent through this instance's trackers, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (hits) {
            return new ArrayList<Map<String, String>>(hits);
        }
    }

    void record(Map<String, String> hit) {
        hits.add(hit);
    }
}
