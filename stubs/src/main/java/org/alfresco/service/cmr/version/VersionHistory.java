/*
 * Stand-in for the content repository client library: the versions of a node, oldest first.
 */
package org.alfresco.service.cmr.version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Alfresco's VersionHistory is an interface; this stub is a concrete class.
 */
public final class VersionHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Collection<Version> versions;

	public VersionHistory(Collection<Version> versions) {
		this.versions = Collections.unmodifiableList(new ArrayList<Version>(versions));
	}

	public Collection<Version> getAllVersions() {
		return versions;
	}
}
