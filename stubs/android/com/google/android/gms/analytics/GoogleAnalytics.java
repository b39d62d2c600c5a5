// Stand-in for the Google Analytics service, which can't run here: hands out Trackers that record their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The tracking ID is ignored; each call gives a new Tracker.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
