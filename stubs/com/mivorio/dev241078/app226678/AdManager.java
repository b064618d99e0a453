/*
 * Static no-op ad calls; no instances can be created.
 */
package com.mivorio.dev241078.app226678;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service: it loads and shows no ad, and only lets the screens' ad
 * calls run.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Leaves the ad container empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
