/*
 * Stand-in for the content repository client library: a call came with no ticket or with one
 * that is not (or no longer) valid.
 */
package com.rivetlogic.core.cma.exception;

public class InvalidTicketException extends CmaRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidTicketException(String message) {
		super(message);
	}
}
