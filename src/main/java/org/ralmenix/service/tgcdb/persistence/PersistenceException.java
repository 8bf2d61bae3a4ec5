/*
 * Unchecked data-layer error that carries either a message or an underlying cause.
 */
package org.ralmenix.service.tgcdb.persistence;

/**
 * Unchecked, so the DAOs throw it without declaring it.
 */
public class PersistenceException extends RuntimeException {

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
