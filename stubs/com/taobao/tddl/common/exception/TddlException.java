/*
 * Stand-in for TDDL's checked exception: not the real library; a plain checked exception.
 */
package com.taobao.tddl.common.exception;

public class TddlException extends Exception {

    private static final long serialVersionUID = 1L;

    public TddlException(String message) {
        super(message);
    }

    public TddlException(Throwable cause) {
        super(cause);
    }
}
