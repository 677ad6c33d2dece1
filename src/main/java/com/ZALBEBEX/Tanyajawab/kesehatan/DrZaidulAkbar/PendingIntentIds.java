package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents whose intents differ only in their extras: Android matches
 * those by intent and request code, so each one gets a code of its own.
 */
public class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    /** A request code no earlier call in this process returned. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
