package com.lorrelin.musikdjasmara;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getThemeResId( Context context, int attr ) {
        TypedValue value = new TypedValue();
        if ( context.getTheme().resolveAttribute( attr, value, true )) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemedContext( Context context, int themeResId ) {
        return new ContextThemeWrapper( context, themeResId );
    }

    static int getPrimaryTextColor( Context context ) {
        return getTextColor( context, android.R.attr.textColorPrimary, 0xdfffffff );
    }

    static int getSecondaryTextColor( Context context, int fallback ) {
        return getTextColor( context, android.R.attr.textColorSecondary, fallback );
    }

    /**
     * The colour a theme attribute holds, or 0 when the theme does not set it.
     */
    static int getThemeColor( Context context, int attr ) {
        TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
        try {
            return a.getColor( 0, 0 );
        }
        finally {
            a.recycle();
        }
    }

    private static int getTextColor( Context context, int attr, int fallback ) {
        TypedArray a = context.obtainStyledAttributes( new int[] { attr } );
        try {
            ColorStateList colors = a.getColorStateList( 0 );
            return colors != null ? colors.getDefaultColor() : fallback;
        }
        finally {
            a.recycle();
        }
    }
}
