/*
 * Checked exception holding only a message and optional cause; being checked, it must be declared
 * or caught wherever it is thrown.
 */
package org.ralmenix.service.share.client;

public class ShareNodeNotFoundException extends Exception {

	public ShareNodeNotFoundException() {
	}

	public ShareNodeNotFoundException(String message) {
		super(message);
	}

	public ShareNodeNotFoundException(Throwable cause) {
		super(cause);
	}

	public ShareNodeNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

}
