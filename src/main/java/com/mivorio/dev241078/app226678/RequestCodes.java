/*
 * Gives out request codes from one counter that is shared by the whole process.
 */
package com.mivorio.dev241078.app226678;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so a later one never replaces an earlier
 * one that differs only in its extras.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The counter starts at 1000, so the first call returns 1001 and the next 1002. The atomic
        // increment keeps codes distinct across threads.
        return lastCode.incrementAndGet();
    }
}
