package com.mivorio.dev746621.app857611;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ad, and leaves the screens'
 * ad area empty so that they run as they would without a network.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the container with a content ad. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen comes back. */
    public static void onActivityRestart() {
    }
}
