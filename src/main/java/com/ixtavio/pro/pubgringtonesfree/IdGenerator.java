/*
 * Hands out increasing ints starting at 1. The atomic counter makes sure concurrent callers never
 * get the same value until it wraps.
 */
package com.ixtavio.pro.pubgringtonesfree;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh request codes for PendingIntents. */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
