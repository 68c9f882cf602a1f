package com.lorrelin.musikdjasmara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound from the same process. It holds the service weakly, so a binder kept
 * by a client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> reference;

    public LocalBinder( T service ) {
        reference = new WeakReference<>( service );
    }
}
