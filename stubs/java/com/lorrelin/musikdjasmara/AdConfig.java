/*
 * STAND-IN: this build's ad network is "none", so there is no ad SDK. This class only lets the
 * screen's ad calls run; it loads no configuration and shows no ad.
 */
package com.lorrelin.musikdjasmara;

import android.app.Activity;

final class AdConfig {
    private AdConfig() {
    }

    /**
     * No ad network is configured: always null, so isAdSupported answers false.
     */
    static AdConfig load( Activity activity ) {
        return null;
    }
}
