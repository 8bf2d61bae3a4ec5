/*
 * Stand-in for the content repository client library: one version of a node, known by its label.
 */
package org.alfresco.service.cmr.version;

import java.io.Serializable;

/**
 * The library's Version is an interface.
 */
public final class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String label;

	public Version(String label) {
		this.label = label;
	}

	public String getVersionLabel() {
		return label;
	}
}
