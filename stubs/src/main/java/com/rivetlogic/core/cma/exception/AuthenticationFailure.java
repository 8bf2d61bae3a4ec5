/*
 * Stand-in for the content repository client library: wrong user name or password.
 */
package com.rivetlogic.core.cma.exception;

public class AuthenticationFailure extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailure(String message) {
		super(message);
	}
}
