/*
 * Unchecked exception for Redis access or configuration failures, with an optional cause, so
 * callers need not declare it.
 */
package com.pingan.pafa.redis;

/**
 * Redis访问或配置异常(非受检).
 */
public class RedisException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RedisException(String message) {
        super(message);
    }

    public RedisException(String message, Throwable cause) {
        super(message, cause);
    }

}
