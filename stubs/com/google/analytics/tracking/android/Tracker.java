// Stand-in for the analytics SDK, which no registry here serves: it logs each hit it is given
// and sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", this.trackingId + " " + hit);
    }
}
