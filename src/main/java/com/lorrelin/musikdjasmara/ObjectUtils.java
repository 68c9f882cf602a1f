package com.lorrelin.musikdjasmara;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal( Object a, Object b ) {
        return a == null ? b == null : a.equals( b );
    }
}
