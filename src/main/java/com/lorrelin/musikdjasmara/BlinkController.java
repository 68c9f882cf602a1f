package com.lorrelin.musikdjasmara;

import android.os.Handler;

/**
 * Runs a task every interval milliseconds while running is true. Callers post runnable to start
 * the cycle and remove it from handler to stop it.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final Runnable runnable;
    int interval = 500;
    boolean running;

    BlinkController( final Runnable task ) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if ( running ) {
                    handler.postDelayed( this, interval );
                }
            }
        };
    }
}
