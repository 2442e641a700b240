/*
 * HashMap of named call parameters; set is put without returning the previous value.
 */
package com.garnonia.pafa.appclient;

import java.util.HashMap;

/**
 * Parameters of an ESA call; they become the request parameters.
 */
public class ServiceParams extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public void set(String name, Object value) {
        put(name, value);
    }
}
