/*
 * Checked exception that controllers use to report failures, built from either a message or a
 * wrapped cause.
 */
package com.garnonia.pafa.app.biz.ac;

/**
 * Checked failure of an ApplicationController.
 */
public class ApplicationControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationControllerException(String msg) {
        super(msg);
    }

    public ApplicationControllerException(Throwable cause) {
        super(cause);
    }
}
