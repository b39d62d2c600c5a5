/*
 * Keeps app-wide state: on start it sets up the shared network layer, lazily builds one analytics
 * tracker that every page shares, and holds a weak reference to the index page's context.
 */
package jy.DangMaLa;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

import jy.DangMaLa.utils.NetworkRequest;

public class App extends Application {

    private static final String TRACKING_ID = "UA-000000-1";

    private Tracker mTracker;
    private WeakReference<Context> mIndexContext;

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkRequest.init(this);
    }

    /**
     * 应用唯一的统计 Tracker
     */
    public synchronized Tracker getDefaultTracker() {
        // Synchronized so two first callers cannot each build a tracker; every later call returns
        // the same one.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }

    /**
     * 首页（MainActivity）打开时记下它
     */
    public void setIndexContext(WeakReference<Context> context) {
        mIndexContext = context;
    }

    public void clearIndexContext() {
        mIndexContext = null;
    }
}
