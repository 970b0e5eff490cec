/*
 * Hands out increasing ints from one shared counter; the first call gives 1, and the count starts
 * again in a new process.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, unique within the process so that no two pending intents
 * replace each other.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code not handed out before in this process; safe from any thread. */
    public static int next() {
        // incrementAndGet is atomic, so two threads calling at once always get different values.
        return lastCode.incrementAndGet();
    }
}
