/*
 * Stand-in for the content repository client library: the version service.
 */
package com.rivetlogic.core.cma.api;

import com.rivetlogic.core.cma.repo.Ticket;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;

public interface VersionService {

	/**
	 * @return the version the node stands at, null when it is not versioned
	 */
	Version getCurrentVersion(Ticket ticket, NodeRef nodeRef);

	/**
	 * @return the versions of the node, null when it is not versioned
	 */
	VersionHistory getVersionHistory(Ticket ticket, NodeRef nodeRef);

	/**
	 * Adds the next version; the entry "description" of the map is its description.
	 */
	Version createVersion(Ticket ticket, NodeRef nodeRef, Map<String, Serializable> versionProperties);

	void revert(Ticket ticket, NodeRef nodeRef, Version version, boolean deep);

	/**
	 * Goes back to the newest version in the history.
	 */
	void revert(Ticket ticket, NodeRef nodeRef, boolean deep);
}
