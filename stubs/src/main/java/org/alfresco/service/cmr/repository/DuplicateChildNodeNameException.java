/*
 * Stand-in for the content repository client library: a sibling already holds the name.
 */
package org.alfresco.service.cmr.repository;

public class DuplicateChildNodeNameException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The library's constructor takes parent node, association type, name and cause.
	 */
	public DuplicateChildNodeNameException(String message) {
		super(message);
	}
}
