// Stand-in for Google Play Services analytics hit builders: each builds a plain map of fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Keys are plain words here, unlike the real builders, which store Measurement Protocol
     * parameter keys such as &t for the hit type.
     */
    static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> hit = new HashMap<String, String>();

        HitBuilder(String type) {
            hit.put("type", type);
        }

        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            hit.put(key, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public EventBuilder setValue(long value) {
            return set("value", Long.toString(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            super("timing");
            set("category", category);
            set("variable", variable);
            set("value", Long.toString(value));
        }

        public TimingBuilder setLabel(String label) {
            return set("label", label);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }
    }
}
