/*
 * Stand-in for the content repository client library: access to a node was refused.
 * The stand-in repository refuses nothing, so nothing throws it; the share client catches it.
 */
package org.alfresco.repo.security.permissions;

public class AccessDeniedException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
