/*
 * Stand-in for the content repository client library: the reference of a node,
 * "workspace://SpacesStore/<id>".
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public final class NodeRef implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String ref;
	private final String id;

	public NodeRef(String ref) {
		int slash = ref.lastIndexOf('/');
		if (!ref.contains("://") || slash == ref.length() - 1) {
			// Throws IllegalArgumentException here; the library's NodeRef throws
			// AlfrescoRuntimeException instead.
			throw new IllegalArgumentException("Not a node reference: " + ref);
		}
		this.ref = ref;
		this.id = ref.substring(slash + 1);
	}

	public String getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NodeRef && ((NodeRef) other).ref.equals(ref);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return ref;
	}
}
