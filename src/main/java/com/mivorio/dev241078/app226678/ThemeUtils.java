/*
 * Works in two steps. getAttributeResourceId resolves a theme attribute to a style id, and
 * getThemedContext wraps the context with that style. The colour getters then read from the
 * wrapped context, with their defaults as fallback.
 */
package com.mivorio.dev241078.app226678;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the toolbar theme that the app theme names through an attribute.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id the current theme gives the attribute, or 0 when it has none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so an attribute that points at another attribute
        // still yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour; white when it defines none.
     */
    public static int getTextColor(Context themedContext) {
        return getColor(themedContext, android.R.attr.textColorPrimary, 0xffffffff);
    }

    public static int getAccentColor(Context themedContext, int defaultColor) {
        return getColor(themedContext, android.support.v7.appcompat.R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Context themedContext, int attr, int defaultColor) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] {attr});
        try {
            // A missing attribute returns defaultColor, and recycle in finally releases the
            // TypedArray even if getColor throws.
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
