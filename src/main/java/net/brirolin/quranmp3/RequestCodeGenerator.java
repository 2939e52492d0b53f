/*
 * Hands out increasing ints from one shared atomic counter, so codes requested from any thread of
 * a process are distinct.
 */
package net.brirolin.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes. The counter starts from the clock in seconds, so codes of a
 * later process do not repeat those of an earlier one.
 */
final class RequestCodeGenerator {

    /**
     * Masking with Integer.MAX_VALUE clears the sign bit of the truncated seconds, so the first
     * code is never negative.
     */
    private static final AtomicInteger NEXT =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & Integer.MAX_VALUE));

    private RequestCodeGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
