/*
 * Static helpers that read colours and resource ids from a context's theme, wrap a context in
 * another theme and derive a dimmed colour. Nothing is cached, so each call uses the theme as it
 * is then.
 */
package com.mivorio.dev746621.app857611;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and themes read from theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; if the attribute is absent, data
        // keeps its initial 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource an attribute of the context's theme names, or 0. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference itself, so data is the resource id named, not the
        // value behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = attributes.getColor(0, Color.BLACK);
        // Recycling returns the array after getColor has read the value.
        attributes.recycle();
        return color;
    }

    /** The colour at half strength, for controls that are off. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Only alpha is halved, by integer division: 255 becomes 127, and red, green and blue are
        // unchanged.
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
