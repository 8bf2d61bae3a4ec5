/*
 * Stand-in for the content repository client library: the permission service bean. Only
 * hasPermission checks anything: admin holds everything; others hold what is set for them, their
 * groups or GROUP_EVERYONE on the node or, while it inherits, its parents; a role covers the
 * lower ones (Consumer < Editor < Coordinator).
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.api.SecurityService;
import com.rivetlogic.core.cma.repo.Ticket;

import java.util.Set;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessPermission;
import org.alfresco.service.cmr.security.AccessStatus;

public class SecurityServiceImpl implements SecurityService {

	@Override
	public Set<AccessPermission> getAllSetPermissions(Ticket ticket, NodeRef nodeRef) {
		return Repository.of(ticket).getAllSetPermissions(nodeRef);
	}

	@Override
	public void setPermission(Ticket ticket, NodeRef nodeRef, String authority, String permission, boolean allow) {
		Repository.of(ticket).setPermission(nodeRef, authority, permission, allow);
	}

	@Override
	public void deletePermission(Ticket ticket, NodeRef nodeRef, String authority, String permission) {
		Repository.of(ticket).deletePermission(nodeRef, authority, permission);
	}

	@Override
	public AccessStatus hasPermission(Ticket ticket, NodeRef nodeRef, String permission) {
		return Repository.of(ticket).hasPermission(ticket.getUser(), nodeRef, permission);
	}

	@Override
	public boolean getInheritParentPermissions(Ticket ticket, NodeRef nodeRef) {
		return Repository.of(ticket).getInheritParentPermissions(nodeRef);
	}

	@Override
	public void setInheritParentPermissions(Ticket ticket, NodeRef nodeRef, boolean inherit) {
		Repository.of(ticket).setInheritParentPermissions(nodeRef, inherit);
	}
}
