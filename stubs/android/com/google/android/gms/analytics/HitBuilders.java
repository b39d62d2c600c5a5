// Stand-in for the Google Analytics hit builders, which can't run here: build() gives the hit's fields as a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        protected final Map<String, String> mMap = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String dimension) {
            mMap.put("&cd" + index, dimension);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mMap);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            mMap.put("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            mMap.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mMap.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mMap.put("&ea", action);
            return this;
        }
    }
}
