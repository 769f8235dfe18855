package com.E.L.I.lab.dev3939.andapps066;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Codes start at 1, and the atomic increment keeps concurrent callers from getting the
        // same code.
        return lastCode.incrementAndGet();
    }
}
