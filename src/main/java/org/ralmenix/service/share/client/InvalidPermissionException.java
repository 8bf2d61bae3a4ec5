/*
 * Checked exception that carries only a message and cause, each passed unchanged to Exception, so
 * any method throwing it must declare it.
 */
package org.ralmenix.service.share.client;

public class InvalidPermissionException extends Exception {

	public InvalidPermissionException() {
		super();
	}

	public InvalidPermissionException(String message) {
		super(message);
	}

	public InvalidPermissionException(Throwable cause) {
		super(cause);
	}

	public InvalidPermissionException(String message, Throwable cause) {
		super(message, cause);
	}

}
