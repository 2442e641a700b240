/*
 * Unchecked exception raised when parsing ivy files or downloading from the ivy server fails.
 */
package com.pingan.pafa.papp.ivy;

/**
 * ivy客户端错误类<br>
 */
public class IvyClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IvyClientException(String msg) {
		super(msg);
	}

	public IvyClientException(String msg, Throwable th) {
		super(msg, th);
	}

}
