/*
 * Checked exception with no state of its own; each constructor hands its message and cause
 * straight to Exception.
 */
package org.ralmenix.service.share.client;

public class NonUniqueNodeException extends Exception {

	public NonUniqueNodeException() {
	}

	public NonUniqueNodeException(String message) {
		super(message);
	}

	public NonUniqueNodeException(Throwable cause) {
		super(cause);
	}

	public NonUniqueNodeException(String message, Throwable cause) {
		super(message, cause);
	}

}
