/*
 * Stand-in for Google Analytics' HitBuilders, which no registry here serves (analytics is an outside service).
 * Only the members the app calls: an AppViewBuilder builds a screen-view hit's parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("&t", "screenview");
            return params;
        }
    }
}
