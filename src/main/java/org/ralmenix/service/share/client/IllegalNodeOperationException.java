/*
 * Unchecked exception with the four usual constructors. The tests below expect it when copying
 * onto a same-name node or downloading a folder.
 */
package org.ralmenix.service.share.client;

public class IllegalNodeOperationException extends RuntimeException {

	public IllegalNodeOperationException() {
	}

	public IllegalNodeOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalNodeOperationException(String message) {
		super(message);
	}

	public IllegalNodeOperationException(Throwable cause) {
		super(cause);
	}

}
