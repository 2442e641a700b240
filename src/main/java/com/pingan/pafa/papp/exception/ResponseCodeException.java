/*
 * Pairs a response code with the message, so callers can read both through getResponseCode and
 * getResponseMsg; the static converter gives every Throwable such a pair.
 */
package com.pingan.pafa.papp.exception;

/**
 * 带响应码(responseCode)的运行时异常, 可直接转为ESA的响应.
 */
public class ResponseCodeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 未知异常的响应码 */
    public static final String DEF_ERROR_CODE = "-1";

    private final String responseCode;

    public ResponseCodeException(String responseCode, String responseMsg) {
        super(responseMsg);
        this.responseCode = responseCode;
    }

    public ResponseCodeException(String responseCode, String responseMsg, Throwable cause) {
        super(responseMsg, cause);
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    /**
     * The response message is the exception message; no separate field is kept.
     */
    public String getResponseMsg() {
        return getMessage();
    }

    /**
     * Returns the first ResponseCodeException in the cause chain of ex; any other exception is
     * wrapped with DEF_ERROR_CODE and its message. Null gives null.
     */
    public static ResponseCodeException toResponseCodeException(Throwable ex) {
        if (ex == null) {
            return null;
        }
        Throwable cause = ex;
        while (cause != null) {
            if (cause instanceof ResponseCodeException) {
                return (ResponseCodeException) cause;
            }
            // Stops on an exception that is its own cause, which would otherwise loop forever.
            if (cause.getCause() == cause) {
                break;
            }
            cause = cause.getCause();
        }
        String msg = ex.getMessage();
        // Falls back to the class name when the message is null, e.g. a bare NullPointerException
        // gives code "-1" with message "java.lang.NullPointerException"; the original stays as the
        // cause.
        return new ResponseCodeException(DEF_ERROR_CODE, (msg == null ? ex.getClass().getName() : msg), ex);
    }

}
