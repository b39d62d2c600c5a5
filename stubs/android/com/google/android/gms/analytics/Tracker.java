// Stand-in for the Google Analytics tracker, which can't run here: records the hits it is sent so tests can read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    /** Every hit sent, in order; each holds the built fields plus "&cd" = the screen name at send time. */
    public final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Keeps hits in mHits; the real Tracker dispatches them to Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        if (mScreenName != null) {
            sent.put("&cd", mScreenName);
        }
        mHits.add(sent);
    }
}
