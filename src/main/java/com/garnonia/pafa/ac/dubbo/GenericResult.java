/*
 * Serializable holder that wraps the raw model map returned by a generic Dubbo call;
 * DubboAsyncFuture converts it to a ServiceResponse.
 */
package com.garnonia.pafa.ac.dubbo;

import java.io.Serializable;
import java.util.Map;

/**
 * The result of a generic Dubbo ESA call: the response model.
 */
@SuppressWarnings("rawtypes")
public class GenericResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Raw map held as given; it stays null when the default constructor is used and no setter is
     * called.
     */
    private Map result;

    public GenericResult() {
    }

    public GenericResult(Map result) {
        this.result = result;
    }

    public Map getResult() {
        return result;
    }

    public void setResult(Map result) {
        this.result = result;
    }
}
