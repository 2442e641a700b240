/*
 * Static shortcut that delegates conversion of any throwable to ResponseCodeException.
 */
package com.pingan.pafa.papp.exception;

public class PAppExceptionUtils {

    public static ResponseCodeException toResponseCodeException(Throwable ex) {

        return ResponseCodeException.toResponseCodeException(ex);

    }

}
