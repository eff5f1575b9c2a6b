/*
 * Looks up a station's display name in the station_names array and falls back to the app name
 * outside its range. For example, index 3 of three names gives app_name. The default index is
 * always 0.
 */
package com.mivorio.dev746621.app857611;

import android.content.Context;

/** The station names the screens share under. */
public final class StationNames {

    private StationNames() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The station at index, or the app's name. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        return ((index >= 0) && (index < names.length)) ? names[index] : context.getString(R.string.app_name);
    }
}
