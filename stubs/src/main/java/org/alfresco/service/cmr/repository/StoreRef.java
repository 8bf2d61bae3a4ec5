/*
 * Stand-in for the content repository client library: the reference of a store,
 * e.g. "workspace://SpacesStore". The stand-in repository has a single store.
 */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

/**
 * Has no equals, unlike the library's StoreRef.
 */
public final class StoreRef implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String ref;

	public StoreRef(String ref) {
		this.ref = ref;
	}

	@Override
	public String toString() {
		return ref;
	}
}
