/*
 * Static helpers over log4j's thread-local MDC: set writes both keys through an MDCData view, and
 * clear wipes the thread's whole MDC.
 */
package com.garnonia.pafa.utils;

import java.util.UUID;

import org.apache.log4j.MDC;

/**
 * Sets the request id (and user id) of the current thread in the logging MDC (log4j), as
 * %X{requestId} and %X{userId}.
 */
public class MDCUtil {

    public static final String KEY_REQUEST_ID = "requestId";

    public static final String KEY_USER_ID = "userId";

    /** Starts a new request on this thread: a new request id, no user. */
    public static void set() {
        set(generateRequestId(), null);
    }

    /** Continues a request: txnId is the caller's request id. */
    public static void set(String txnId, String userId) {
        MDCData data = peek();
        // Null arguments remove the key instead of storing null, so set(id, null) clears a user id
        // left from an earlier request on the same thread.
        data.set(KEY_REQUEST_ID, txnId);
        data.set(KEY_USER_ID, userId);
    }

    public static MDCData peek() {
        return new MDCData();
    }

    public static String generateRequestId() {
        // A random UUID with its hyphens removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Removes every MDC value of this thread. */
    public static void clear() {
        MDC.clear();
    }
}
