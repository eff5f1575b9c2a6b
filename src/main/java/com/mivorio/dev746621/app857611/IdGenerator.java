/*
 * Hands out increasing request codes from an atomic counter that starts at the clock's low 24 bits
 * (at most 16777215), so concurrent callers each get a distinct value.
 */
package com.mivorio.dev746621.app857611;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the process uses. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger((int) (System.currentTimeMillis() & 0xffffff));

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
