/*
 * Stand-in for the content repository client library: the answer to a permission check.
 */
package org.alfresco.service.cmr.security;

/**
 * Lacks the library's UNDETERMINED.
 */
public enum AccessStatus {
	ALLOWED,
	DENIED
}
