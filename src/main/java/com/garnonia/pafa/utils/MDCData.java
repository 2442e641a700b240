/*
 * Reads and writes log4j MDC entries of the calling thread. Instances hold no state, so every
 * instance sees the same values.
 */
package com.garnonia.pafa.utils;

import org.apache.log4j.MDC;

/**
 * A view over the current thread's logging MDC (log4j).
 */
public class MDCData {

    public String getRequestId() {
        return get(MDCUtil.KEY_REQUEST_ID);
    }

    private String get(String key) {
        Object value = MDC.get(key);
        // A non-string MDC value comes back as its toString text.
        return value == null ? null : value.toString();
    }

    /** A null value removes the key. */
    public void set(String key, String value) {
        if (value == null) {
            MDC.remove(key);
        } else {
            MDC.put(key, value);
        }
    }
}
