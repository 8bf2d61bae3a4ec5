/*
 * Stand-in for the content repository client library: there is no such person.
 */
package com.rivetlogic.core.cma.exception;

public class AuthorityNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthorityNotFoundException(String message) {
		super(message);
	}
}
