/*
 * Unchecked exception the container throws for lifecycle, lookup and routing failures, optionally
 * wrapping a cause.
 */
package com.pingan.pafa.papp;

public class PAppException extends RuntimeException {

	private static final long serialVersionUID = -6144475420830258875L;

	public PAppException(String msg) {
		super(msg);
	}

	public PAppException(String msg, Throwable th) {
		super(msg, th);
	}
}
