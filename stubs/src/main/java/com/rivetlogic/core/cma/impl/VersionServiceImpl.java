/*
 * Stand-in for the content repository client library: the version service bean. Versions are
 * labelled 1.0 (made when cm:versionable is added), then 1.1, 1.2, ... (one per content write to
 * the versionable node, or per createVersion).
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.api.VersionService;
import com.rivetlogic.core.cma.repo.Ticket;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;

public class VersionServiceImpl implements VersionService {

	@Override
	public Version getCurrentVersion(Ticket ticket, NodeRef nodeRef) {
		return Repository.of(ticket).getCurrentVersion(nodeRef);
	}

	@Override
	public VersionHistory getVersionHistory(Ticket ticket, NodeRef nodeRef) {
		return Repository.of(ticket).getVersionHistory(nodeRef);
	}

	@Override
	public Version createVersion(Ticket ticket, NodeRef nodeRef, Map<String, Serializable> versionProperties) {
		return Repository.of(ticket).createVersion(nodeRef, versionProperties);
	}

	@Override
	public void revert(Ticket ticket, NodeRef nodeRef, Version version, boolean deep) {
		if (version == null) {
			throw new IllegalArgumentException("No version given");
		}
		// The deep flag is ignored here; the library's revert also reverts child nodes when deep
		// is true.
		Repository.of(ticket).revert(nodeRef, version);
	}

	@Override
	public void revert(Ticket ticket, NodeRef nodeRef, boolean deep) {
		Repository.of(ticket).revert(nodeRef, null);
	}
}
