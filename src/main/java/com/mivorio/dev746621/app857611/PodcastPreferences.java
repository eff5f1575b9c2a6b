/*
 * Reads the player type from a private preferences file, with STREAM when none is stored.
 */
package com.mivorio.dev746621.app857611;

import android.content.Context;

/** The player settings kept in the app's preferences. */
public final class PodcastPreferences {
    private static final String PREFERENCES = "com.mivorio.dev746621.app857611.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no PlayerType constant.
        return PlayerType.valueOf(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
