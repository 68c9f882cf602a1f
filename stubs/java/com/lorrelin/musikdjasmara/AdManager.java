/*
 * STAND-IN: this build's ad network is "none", so there is no ad SDK. attach and refresh place no
 * ad and leave the layout empty.
 */
package com.lorrelin.musikdjasmara;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void attach( Activity activity, LinearLayout adLayout ) {
    }

    static void refresh() {
    }
}
