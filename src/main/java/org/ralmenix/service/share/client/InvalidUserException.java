/*
 * Thrown for a user name the share client rejects, carrying only a message.
 */
package org.ralmenix.service.share.client;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class InvalidUserException extends Exception {

	public InvalidUserException(String message) {
		super(message);
	}

}
