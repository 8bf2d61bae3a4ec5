/*
 * Stand-in for the content repository client library: the person or group exists already.
 */
package com.rivetlogic.core.cma.exception;

public class AuthorityExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorityExistsException(String message) {
		super(message);
	}
}
