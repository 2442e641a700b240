/*
 * Serializable holder that wraps a raw request-parameter map so it can travel as the single
 * argument of a generic Dubbo call.
 */
package com.garnonia.pafa.ac.dubbo;

import java.io.Serializable;
import java.util.Map;

/**
 * The one argument of a generic Dubbo ESA call: the request parameters.
 */
@SuppressWarnings("rawtypes")
public class GenericParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Raw map, held as given without copying; it may be null.
     */
    private Map params;

    public GenericParam() {
    }

    public GenericParam(Map params) {
        this.params = params;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
