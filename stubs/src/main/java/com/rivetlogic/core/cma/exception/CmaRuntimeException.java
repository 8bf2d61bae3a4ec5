/*
 * Stand-in for the content repository client library: a failed repository call.
 */
package com.rivetlogic.core.cma.exception;

public class CmaRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CmaRuntimeException(String message) {
		super(message);
	}

	public CmaRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
