package com.lorrelin.musikdjasmara;

import android.content.Context;

/**
 * Names the screens listed in activity_000_classes: the screen at index i is titled by the string
 * "<class>_activity_title". An unknown index gives the application's label.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    static String getName( Context context, int index ) {
        String[] classes = context.getResources().getStringArray( R.array.activity_000_classes );
        if ( index >= 0 && index < classes.length ) {
            int resId = context.getResources().getIdentifier( classes[index] + "_activity_title", "string", context.getPackageName() );
            if ( resId != 0 ) {
                return context.getString( resId );
            }
        }
        return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }
}
