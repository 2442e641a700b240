/*
 * Unchecked exception for failures to obtain a password, optionally carrying the underlying cause,
 * so callers need not declare it.
 */
package com.pingan.pafa.common.security;

/**
 * 密码获取异常
 */
public class PasswordProviderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PasswordProviderException(String msg) {
        super(msg);
    }

    public PasswordProviderException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
