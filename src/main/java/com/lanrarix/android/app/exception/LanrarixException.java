/*
 * Unchecked base exception that takes an optional message or cause, so callers need not declare
 * it.
 */
package com.lanrarix.android.app.exception;

public class LanrarixException extends RuntimeException {
	public LanrarixException() {
		super();
	}

	public LanrarixException(String detailMessage) {
		super(detailMessage);
	}

	public LanrarixException(Throwable throwable) {
		super(throwable);
	}
}
