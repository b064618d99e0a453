/*
 * Maps between screens and station positions through one string array. getDefaultIndex finds a
 * screen by its runtime class's simple name, and getName turns a position back into a title looked
 * up by resource name.
 */
package com.mivorio.dev241078.app226678;

import android.content.Context;

/**
 * Station indexes are positions in R.array.activity_000_classes; a station's name is its screen's
 * title string, R.string.&lt;class name&gt;_activity_title.
 */
public final class StationNames {
    private StationNames() {
    }

    /**
     * The index of the given screen's class in the station list, or -1 when it is not listed.
     */
    public static int getDefaultIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Uses getClass() of the context, so it must be the screen itself; any other context class
        // gives -1 unless its simple name is listed.
        return java.util.Arrays.asList(classes).indexOf(context.getClass().getSimpleName());
    }

    /**
     * The title of the station at index, or the app name for an index outside the list.
     */
    public static String getName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return context.getString(R.string.app_name);
        }
        int titleId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        // getIdentifier returns 0 when no such string exists, and then the class name itself is
        // returned.
        return titleId != 0 ? context.getString(titleId) : classes[index];
    }
}
