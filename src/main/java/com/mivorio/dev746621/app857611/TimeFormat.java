/*
 * Negative input counts as zero and the part below a second is dropped. For example, 3725000 gives
 * "1:02:05" and 59999 gives "0:59". Locale.US keeps ASCII digits.
 */
package com.mivorio.dev746621.app857611;

import java.util.Locale;

/** Formats a position in milliseconds as m:ss, or h:mm:ss from an hour on. */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
