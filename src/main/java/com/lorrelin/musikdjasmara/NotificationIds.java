package com.lorrelin.musikdjasmara;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids, used as notification ids and PendingIntent request codes, that differ on each
 * call within the process.
 */
final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger( 1000 );

    private NotificationIds() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
